/*
 * Drives the search-result content area: the constructor looks up its list, offline-indicator and
 * no-results views under the given parent and attaches an article adapter, after which
 * showWithEmptyResult or showWithDataResult chooses which single view is visible. The filter id
 * passed to showWithDataResult selects the article list or the image list, and the image
 * controller is built on the first image request and reused after. Once shown, the offline
 * indicator opens an explanatory alert when its info icon is tapped.
 */
package com.syvirex.dmp.ui.controllers.searchResult;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.search.DMPFullSearchResultItem;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSTextView;

public class ContentController implements IContentChangeListener
{
	private final DMPMainActivity activity;
	private String searchTerm;
	
	private int mSwitcherTopFilters = 0;
	private ResultsImageController mImagesController;
	private DMPFullSearchResultItem resultsItem;
	
	ListView mArticleListView;
	ListView mImageListView;
	LinearLayout llOfflineIndicator;
	ImageView ivDialogInfoOfflineIndicator;
	DMPArticleSearchResultsAdapter adapter;
	DMPSearchResultsController searchResultController;
	FMSTextView noResultsTextView;
	
	@SuppressWarnings("unused")
	private ContentController()
	{
		this.activity = null;
		
		throw new RuntimeException(
				"ContentController() called unexpectedly");
	}
	
	public ContentController(DMPMainActivity activity,
			DMPSearchResultsController searchResultController,
			View parentView, String searchString){
		this.activity = activity;
		this.mArticleListView = parentView.findViewById(R.id.searchresult_article_listview);
		this.mImageListView = parentView.findViewById(R.id.searchresult_listview);
		this.llOfflineIndicator = parentView.findViewById(R.id.offline_search_indicator);
		this.ivDialogInfoOfflineIndicator = parentView.findViewById(R.id.iv_info_offline_search);
		this.noResultsTextView = parentView.findViewById(R.id.searchresult_no_results);
		
		// A null or empty search string is stored as is; any other gets the prefix, e.g. "asthma"
		// becomes "ThisIsSearchTerm:asthma".
		setSearchTerm(searchString);
		this.searchResultController = searchResultController;
		adapter = new DMPArticleSearchResultsAdapter(activity, searchResultController);
		mArticleListView.setAdapter(adapter);
	}

	public void setSearchTerm(String searchString)
	{
		searchTerm = searchString;
		if(searchString != null && !searchString.isEmpty())
		{
			searchTerm = "ThisIsSearchTerm:" + searchTerm;
		}
	}
	
	@Override
	public void onResume()
	{
	}

	@Override
	public void onDestroy()
	{
	}

	@Override
	public void showWithEmptyResult()
	{
		mImageListView.setVisibility(View.GONE);
		mArticleListView.setVisibility(View.GONE);
		noResultsTextView.setVisibility(View.VISIBLE);
	}

	@Override
	public void showWithDataResult(String uId, DMPFullSearchResultItem resultsItem)
	{
		// uId must be a decimal number; a value such as "x" makes parseInt throw
		// NumberFormatException before any view changes.
		this.mSwitcherTopFilters = Integer.parseInt(uId);
		this.resultsItem = resultsItem;


		switch (this.mSwitcherTopFilters)
		{
			case DMPSearchResultsTopBarController.RESULTS:
				this.mImageListView.setVisibility(View.GONE);
				this.mArticleListView.setVisibility(View.VISIBLE);
				noResultsTextView.setVisibility(View.GONE);
				adapter.setSearchResponse(resultsItem);
				break;
			case DMPSearchResultsTopBarController.IMAGES:
				// Created lazily, so switching back to images reuses the same controller and list.
				if (mImagesController == null) {
					this.mImagesController = new ResultsImageController(activity, mImageListView);
				}
				this.mImageListView.setVisibility(View.VISIBLE);
				this.mArticleListView.setVisibility(View.GONE);
				noResultsTextView.setVisibility(View.GONE);
				mImagesController.loadData(this.resultsItem);
				break;
			// An unknown filter id still replaces the stored id and results but leaves every
			// view's visibility as it was.
			default:
				break;
		}
	}

	public void showOfflineIndicator()
	{
		llOfflineIndicator.setVisibility( View.VISIBLE );
		// setOnClickListener replaces any earlier listener, so repeated calls do not stack
		// handlers.
		ivDialogInfoOfflineIndicator.setOnClickListener(
				new FMSDebouncingOnClickListener()
				{
					@Override
					public void doClick( View v )
					{
						showDialogInfoOfflineIndicator();
					}
				} );
	}

	private void showDialogInfoOfflineIndicator()
	{
		FMSAlertController alertController = new FMSAlertController( activity, R.string.offline_search_title, R.string.offline_search_description,
				FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert );
		// The single cancel-style action has no handler, so tapping it only closes the alert.
		alertController.addAction( new FMSAlertAction( R.string.got_it, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null ) );
		alertController.show();
	}


}
