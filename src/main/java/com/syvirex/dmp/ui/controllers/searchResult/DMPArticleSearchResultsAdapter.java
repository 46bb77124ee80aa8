/*
 * Feeds the article search-result list: setSearchResponse swaps in a result set and refreshes,
 * getCount sizes the list from its article items plus an optional trailing row, and getView fills
 * each recycled row. The trailing row, when bound, asks the search controller to fetch more
 * results. Regular rows show title, type label, leader text and section links; local results take
 * sections from JSON in the result's section table, while results with a remote API state take
 * them from that API's records. Every tap logs an analytics event from a per-row property map,
 * then opens the document, optionally at an anchor.
 */
package com.syvirex.dmp.ui.controllers.searchResult;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.syvirex.dmp.DMPAmplitudeAnalytics;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPArticleDocument;
import com.syvirex.dmp.data.DMPConcordanceDBRequestGetter;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.fragments.search.DMPFullSearchResultItem;
import com.syvirex.dmp.search.DHAMedsApiSearchResponse;
import com.syvirex.dmp.search.DMPMedsApiSearchResponse;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controls.DMPArticleSearchResultListItem;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DMPArticleSearchResultsAdapter extends BaseAdapter
{
	
	private final DMPMainActivity activity;
	private final DMPSearchResultsController searchResultController;
	/**
	 * Null until setSearchResponse runs; getCount then reports zero rows.
	 */
	private DMPFullSearchResultItem searchResponse;
	DMPApplication application = DMPApplication.getInstance();
	
	public DMPArticleSearchResultsAdapter(DMPMainActivity activity, DMPSearchResultsController searchResultController)
	{
		super();
		this.activity = activity;
		this.searchResultController = searchResultController;
	}
	public void setSearchResponse(DMPFullSearchResultItem searchResponse)
	{
		this.searchResponse = searchResponse;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		if (searchResponse != null)
		{
			int count = searchResponse.getArticleItems().size();
			
			if (searchResponse.medsApiState != null &&
					searchResponse.hasMoreResults())
			{
				count++; // One extra row that triggers loading more results
				
				// The extra row survives only if the API total allows it: 20 loaded articles with
				// more pending give 21, and a totalHits of 20 clamps it back to 20, so no loading
				// row appears.
				if (searchResponse.medsApiState instanceof DMPMedsApiSearchResponse)
  					count = Math.min(count, ((DMPMedsApiSearchResponse)searchResponse.medsApiState).searchInfo.totalHits);
				else if (searchResponse.medsApiState instanceof DHAMedsApiSearchResponse)
  					count = Math.min(count, ((DHAMedsApiSearchResponse)searchResponse.medsApiState).metadata.totalItems);
				else
					count = 0;
			}
			
			return count;
		}

		return 0;
	}

	/**
	 * Rows are built straight from searchResponse in getView, so no item object or id is exposed.
	 */
	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{		
		DMPArticleSearchResultListItem listItem;
		
		// A recycled view is reused only when it is the article row type; otherwise a row is
		// inflated and initialised once with init.
		if (convertView instanceof DMPArticleSearchResultListItem)
		{
			listItem = (DMPArticleSearchResultListItem) convertView;
		}
		else
		{
			listItem = null;
			
			LayoutInflater inflater = LayoutInflater.from(activity);
			if (inflater != null)
			{
				listItem = 
						(DMPArticleSearchResultListItem) inflater.inflate(R.layout.list_item_article_search_result,  
								parent, false);
				listItem.init();
			}
		}
		
		// Reached when no inflater could be obtained.
		if (listItem == null)
			return null;
		
		List<DMPArticleDocument> list = searchResponse.getArticleItems();

		int listSize = list.size();
		
		// Positions at or past the article count are the loading row; with 10 articles, position
		// 10 is last and also equals listSize, which the first flag of setVisibility reports.
		boolean last = position >= listSize;
		
		listItem.setVisibility(position == listSize, last);
		
		if (last)
		{
			// requestMoreResults is called on every bind of this row while more results remain.
			if (searchResponse.hasMoreResults())
				searchResultController.requestMoreResults();
		}
		else
		{
            // A non-null API state marks a remote search, which decides below where topic type,
            // leader text and sections come from.
            boolean isMedsApi = searchResponse.medsApiState != null;

			final FMSTextView title = listItem.getTitle();
			final DMPArticleDocument item = list.get(position);
			final String searchTerm = searchResponse.getSearchTerm();
            final String docId = item.getSyvirexId();
            final DMPDocumentId docUri = item.getDocumentId();
            final String docTitle = item.getTitle();
            title.setText(docTitle);
            // One map per row is shared by every click handler below; a tap that navigates to no
            // section drops the navigate_to key an earlier section tap left.
            final HashMap<String, Object> properties = new HashMap<>();
            properties.put("search_term", searchTerm);
            properties.put("position", position);
            properties.put("title", docTitle);
            // result_set_id comes from the page token for one API type and from the result set id
            // for the other; the cast treats any other state as the second type.
            if (isMedsApi)
            {
	            if (searchResponse.medsApiState instanceof DHAMedsApiSearchResponse)
		            properties.put("result_set_id", ((DHAMedsApiSearchResponse)searchResponse.medsApiState).metadata.pageToken);
	            else
		            properties.put("result_set_id", ((DMPMedsApiSearchResponse)searchResponse.medsApiState).searchInfo.resultSetId);
            }
			title.setOnClickListener(new FMSDebouncingOnClickListener(){
				@Override
				public void doClick(View v)
				{
                    properties.remove("navigate_to");
                    properties.put("affordance", "title");
                    properties.put("record_an", docId);
                    DMPAmplitudeAnalytics.logEvent("Search Results - topic_clicked", properties);
					activity.openDocumentWithAnchorAndTitle(docUri, null, docTitle, false);
				}
			});

            String topicType = "";
            String topicLeaderText = "";
            // The section text size is read in pixels and converted to dp before each setTextSize
            // call.
            float sectionsTextSize = application.getResources().getDimensionPixelSize(R.dimen.dmp_search_result_sections);
			sectionsTextSize = FMSDevice.pxToDp(application, sectionsTextSize);

			final LinearLayout sectionsList = listItem.getSections();
			// Clears views a recycled row left behind before sections are added again.
			sectionsList.removeAllViews();

			FMSDebouncingOnClickListener sectionsClick;
			listItem.getSectionsButton().setOnClickListener(sectionsClick =
					new FMSDebouncingOnClickListener()
			{
				@Override
				public void doClick(View v)
				{
					// The indicator stays up while anchor titles are read and navigation starts,
					// then is hidden.
					FMSActivityIndicator indicator = new FMSActivityIndicator(activity);
					indicator.show();
					final LinkedHashMap<String, String> titleRefs = DMPConcordanceDBRequestGetter.getAnchorsTitleRefs(docUri);
					properties.remove("navigate_to");
					properties.put("affordance", "toc");
					properties.put("record_an", docId);
					DMPAmplitudeAnalytics.logEvent("Search Results - topic_clicked", properties);
					// With anchors, the key-sections screen opens with the search term; with none,
					// the document opens at its start with no title.
					if (titleRefs.size() != 0)
					{
						activity.showDocumentKeySectionsFragment(docUri, docTitle,
								titleRefs, searchTerm);
					}
					else
					{
						activity.openDocumentWithAnchorAndTitle( docUri, null, null, false );
					}
					indicator.hide();
				}
			});

              if (!isMedsApi)
            {
	            try
				{
		            // Any exception in this block, such as a null type label, a missing "path" or
		            // "anchor" key, or an empty path array, is caught below and leaves the row
		            // with whatever sections were already added.
		            topicType = item.getTopicTypeLabel().trim();
					topicLeaderText = item.getTopicLeaderText();
					if (topicLeaderText != null && topicLeaderText.equals("TODO"))
						topicLeaderText = "";
		            Integer documentId = item.getDocumentId().getId();
		            // Section JSON is keyed by the numeric document id; a result with no entry
		            // shows no section links.
		            String sectionResult = searchResponse.searchTableSections.get(documentId);
		            if (sectionResult != null)
		            {
			            JSONObject sectionJson = new JSONObject(sectionResult);
						JSONArray pathArray = sectionJson.getJSONArray("path");
						String sectionWithoutLastOne = "";
						int sectionSize = pathArray.length();
						// Every path element but the last goes into the grey prefix: ["A","B","C"]
						// gives "A > B > ", and a one-element path gives an empty prefix that is
						// not added.
						for (int i = 0; i < sectionSize -1 ; i++)
						{
							sectionWithoutLastOne += pathArray.getString(i) +
									" > ";
						}
				        FMSTextView textItemBlack = new FMSTextView(activity);
				        textItemBlack.setText(sectionWithoutLastOne);
						textItemBlack.setTextSize(sectionsTextSize);
				        textItemBlack.setTextColor(activity.getResources().getColor(R.color.fmsTextColor));
						if (!sectionWithoutLastOne.isEmpty())
							sectionsList.addView(textItemBlack);
			            // The last element becomes the tappable primary-colour link that opens the
			            // document at the JSON's anchor.
			            String sectionBlueColorized = pathArray.getString(
	            		pathArray.length() -1);
				        FMSTextView textItemBlue = new FMSTextView(activity);
						textItemBlue.setText(sectionBlueColorized);
						textItemBlue.setTextSize(sectionsTextSize);
						textItemBlue.setTextColor(activity.getResources().getColor(R.color.dmpPrimaryColor));
						ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
			            		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			            int marginBot = 10;
			            params.bottomMargin = marginBot;
						textItemBlue.setLayoutParams(params);
			            final String anchor = sectionJson.getString("anchor");
			            textItemBlue.setOnClickListener(new FMSDebouncingOnClickListener()
						{
							@Override
							public void doClick(View v)
							{
								// Unlike the title and contents taps, this one sets navigate_to to
								// the anchor it opens.
								properties.put("navigate_to", anchor);
								properties.put("affordance", "subtitle");
								properties.put("record_an", docId);
								DMPAmplitudeAnalytics.logEvent("Search Results - topic_clicked", properties);
								activity.openDocumentWithAnchorAndTitle(docUri, anchor, null, false);
							}
						});
					     sectionsList.addView(textItemBlue);
		           }
	            	
	            
            }
            catch (Exception e)
            {
	            e.printStackTrace();
            }
            }
            else
            {
				if (searchResponse.medsApiState instanceof DHAMedsApiSearchResponse)
				{
					// Matches the row's Syvirex id against items of every loaded response page;
					// with no match, type and leader text stay empty.
					DHAMedsApiSearchResponse.Item dhaItem = itemForSyvirexId(docId);
					if (dhaItem != null)
					{
						topicType = item.getTopicTypeLabel();
						// Falls back to the API's publication type id when the document has no
						// type label.
						if (TextUtils.isEmpty(topicType))
							topicType = dhaItem.pubType.id;
						topicLeaderText = dhaItem.description;
                        properties.put("pub_type", dhaItem.pubType.id);
					}
				}
				else
				{
					DMPMedsApiSearchResponse.Record record = recordForSyvirexId(docId);
					if (record != null)
					{
                        properties.put("rr_score", record.rrScore);
						topicType = record.content.type;
						topicLeaderText = record.content.description;

						// Each API section gives a grey path line and a linked header: path
						// ["A","B","H"] with header "H" gives "A > B > ", while a last element "X"
						// unequal to the header gives "A > B > X".
						for (int i = 0; i < record.content.sections.length; i++)
						{
							final DMPMedsApiSearchResponse.Section section = record.content.sections[i];

							String name = section.header;
							StringBuilder detail = new StringBuilder();

							if (section.path.length > 0) {
								for (int j = 0; j < section.path.length - 1; j++) {
									detail.append(section.path[j]).append(" > ");
								}
								if (!section.path[section.path.length - 1].equals(name)) {
									detail.append(section.path[section.path.length - 1]);
								}
							}
							String sectionText = detail.toString();

							FMSTextView lightText = new FMSTextView(activity);
							FMSTextView boldText = new FMSTextView(activity);
							lightText.setText(sectionText);
							lightText.setTextSize(sectionsTextSize);
							lightText.setTextColor(activity.getResources().getColor(R.color.fmsTextColor));
							boldText.setText(name);
							boldText.setTextSize(sectionsTextSize);
							boldText.setTextColor(activity.getResources().getColor(R.color.dmpSearchResultLinkColor));
							ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							int marginBot = 10;
							params.bottomMargin = marginBot;
							boldText.setLayoutParams(params);
							boldText.setOnClickListener(new FMSDebouncingOnClickListener()
							{
								@Override
								public void doClick(View v)
								{
									// Only the text after the first '#' is kept and
									// re-prefixed; an anchor without '#' is taken whole.
									String hash = section.anchor.substring(section.anchor.indexOf('#') + 1);
									String anchor = "#" + hash;

									properties.put("navigate_to", anchor);
									properties.put("affordance", "subtitle");
									properties.put("record_an", docId);
									DMPAmplitudeAnalytics.logEvent("Search Results - topic_clicked", properties);
									activity.openDocumentWithAnchorAndTitle(docUri, anchor, null, false);
								}
							});
							// An empty path line is skipped, but the header link is always added.
							if (!sectionText.isEmpty())
								sectionsList.addView(lightText);
							sectionsList.addView(boldText);
						}
					}
				}

            }
            
            FMSTextView type = listItem.getType();
			
            // An empty type hides the view; otherwise it is shown upper-cased, e.g. "review"
            // becomes "REVIEW".
            if (TextUtils.isEmpty(topicType))
            	type.setVisibility(View.GONE);
            else
            	type.setText(topicType.toUpperCase());

            FMSTextView topicQuestion = listItem.getDescription();
            
            if (TextUtils.isEmpty(topicLeaderText))
            	topicQuestion.setVisibility(View.GONE);
            else
            	topicQuestion.setText(topicLeaderText);
		}
		
		return listItem;
	}

	/**
	 * Linear search over every item of every response page; each page is cast to the DHA type, so
	 * the list must hold only that type when this is called.
	 */
	private DHAMedsApiSearchResponse.Item itemForSyvirexId(String syvirexId)
	{
		for (int i = 0; i < searchResponse.medsApiSearchResponses.size(); i++)
		{
			DHAMedsApiSearchResponse response = (DHAMedsApiSearchResponse)searchResponse.medsApiSearchResponses.get(i);

			for (DHAMedsApiSearchResponse.Item item: response.items)
			{
				if (item.id.equals(syvirexId))
					return item;
			}
		}

		return null;
	}

	/**
	 * Searches only the first record set of each response, and only its first size records.
	 */
	private DMPMedsApiSearchResponse.Record recordForSyvirexId(String syvirexId)
	{
		for (int i = 0; i < searchResponse.medsApiSearchResponses.size(); i++)
		{
			DMPMedsApiSearchResponse response = (DMPMedsApiSearchResponse)searchResponse.medsApiSearchResponses.get(i);

			int count = response.recordSets[0].size;

			for (int j = 0; j < count; j++)
			{
				DMPMedsApiSearchResponse.Record record = response.recordSets[0].records[j];
				if (record.id.equals(syvirexId))
					return record;
			}
		}

		return null;
	}

}
