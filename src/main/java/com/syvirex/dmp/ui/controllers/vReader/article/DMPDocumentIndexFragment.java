/*
 * Shows a document's section index as a list and, when an entry is tapped, builds a javascript:
 * URL that scrolls the article's WebView to that section's anchor. It stores that URL in the
 * article fragment's arguments under "urlToLoad" and then dismisses itself. The caller passes in
 * the article fragment and WebView through setArguments(...) and the section items through
 * setExpandedList, which may run before or after the view exists because both onCreateView and
 * setExpandedList attach the adapter. With expansion support, items report clicks back through
 * onExpandItemClicked, which collapses other branches and refilters; without it, every item is
 * opened and filtered once. loadSectionsIntoView highlights and centres the entry for a given
 * anchor.
 */
package com.syvirex.dmp.ui.controllers.vReader.article;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.controllers.vReader.JavaScriptInterface;
import com.syvirex.dmp.ui.controls.expandableListView.ExpandListener;
import com.syvirex.dmp.ui.controls.expandableListView.NLevelAdapter;
import com.syvirex.dmp.ui.controls.expandableListView.NLevelItem;
import com.syvirex.dmp.ui.controls.expandableListView.NLevelListItem;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;
import com.syvirex.dmp.ui.fragments.DMPBaseFragment;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationBar;

import java.util.ArrayList;
import java.util.List;

public class DMPDocumentIndexFragment extends DMPBaseFragment implements ExpandListener {

	protected String TAG = "DMPDocumentIndexFragment";

	private DMPArticleFragment documentFragment;

	private FMSNavigationBar navigationBar;

	protected String documentTitle;
	protected String documentSyvirexId;
	protected WebView webView;
	protected boolean expandSupport = true;
	private boolean expandListExist = false;
	NLevelAdapter adapter;
	ListView listView;
	private String sectionToScroll;



	/**
	 * Saved WebView scroll offset as a percentage of the rendered content height, or -1 when
	 * nothing is saved. Being static, it is shared by every instance of this fragment.
	 */
	public static int currentPosWebView = -1;


	private void init() {
		// This runs from onViewCreated, so the resource value replaces the default of true only
		// from then on; setExpandedList reads the field at the moment it is called.
		expandSupport = DMPApplication.getInstance().getResources().getBoolean(R.bool.section_view_expand_support);
		if (listView != null) {
			listView.requestFocus();
		}
	}


	public void setArguments(DMPArticleFragment documentFragment, WebView webView, String textTitle, String documentSyvirexId) {
		this.documentFragment = documentFragment;
		this.documentTitle = textTitle;
		this.documentSyvirexId = documentSyvirexId;
		this.webView = webView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.document_choose_section, container, false);

		listView = view.findViewById(R.id.document_index_listview);


		if (listView != null) {
			// The adapter is still null here if setExpandedList has not run yet; in that case
			// setExpandedList attaches it to the list later.
			listView.setAdapter(adapter);
			listView.setOnItemClickListener((parent, view1, position, id) -> {
				@SuppressWarnings("unchecked")
				NLevelAdapter adapter = ((NLevelAdapter) listView.getAdapter());
				@SuppressWarnings("unchecked")
				NLevelItem item = (NLevelItem) adapter.getItem(position);
				// Rows without a wrapped section are ignored, so tapping them leaves the index
				// open.
				JavaScriptInterface.HtmlSections section = item.getWrappedObject();
				if (section != null) {
					String anchorToScroll = section.getAnchorName();
					showCurrentSection(section.getTitle(), anchorToScroll);
					// The scroll URL is already stored in the article fragment's arguments before
					// the index closes.
					dismiss(true, null);
				}
			});
		}

		navigationBar = view.findViewById(R.id.navigationBar);
		navigationBar.setRightItems(getRightItems());

		final FragmentActivity context = getActivity();

		ImageView titleImage = new ImageView(context);
		titleImage.setImageDrawable(getResources().getDrawable(R.drawable.dmp_logo));
		int tintColor = ContextCompat.getColor(context, R.color.fmsTintColor);
		titleImage.setColorFilter(tintColor);

		// The logo is 100dp wide with a 2px margin on each side.
		ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(FMSDevice.dpToPx(context, 100f), ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(2, 2, 2, 2);
		titleImage.setLayoutParams(layoutParams);

		navigationBar.setCustomTitleView(titleImage);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		init();
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public List<FMSBarButtonItem> getRightItems() {
		List<FMSBarButtonItem> menu = new ArrayList<>();
		menu.add(newCloseBarButtonItem(new FMSDebouncingOnClickListener() {

			@Override
			public void doClick(View v) {
				dismiss(true, null);
			}
		}));
		return menu;
	}

	public void showCurrentSection(String sectionTitle, String anchorToScroll) {

		// A null or empty anchor leaves the article's arguments untouched.
		if (anchorToScroll != null && !anchorToScroll.isEmpty()) {
			String currentUrl;
			// expandListExist becomes true once setExpandedList has run. The page's scrollToDiv is
			// then called with the anchor as an id selector and 0. Otherwise an inline function
			// sets location.hash to the anchor.
			if (expandListExist) {
				currentUrl = "javascript:"
						+ "scrollToDiv('#" + anchorToScroll + "', 0);";
			} else {
				currentUrl = "javascript:"
						+ "var scrollTo = function (name) {"
						+ " window.location.hash='#" + anchorToScroll + "';"
						+ "};"
						+ "scrollTo('" + anchorToScroll + "');";
			}

			// The existing bundle is reused so that other arguments survive; only "urlToLoad" is
			// overwritten.
			Bundle bundle = documentFragment.getArguments();

			if (bundle == null) {
				bundle = new Bundle();
			}
			bundle.putString("urlToLoad", currentUrl);
			documentFragment.setArguments(bundle);
		}
	}

	@Override
	public void onDestroy() {

		FMSLog.v(TAG + ": DMPDocumentIndexFragment onDestroy");

		super.onDestroy();
	}

	/**
	 * Save WebView position
	 */
	public void savePosWebView() {
		if (webView != null) {
			// The content height in CSS pixels times the scale gives the on-screen height. For
			// example, 2000 × 1.5 = 3000, so scrollY 750 is saved as 25.
			float height = webView.getContentHeight() * webView.getScale();
			currentPosWebView = (int) (webView.getScrollY() / height * 100.0f);
		}
	}

	/**
	 * WebView return to current position
	 */
	public void setSavedPosWebView() {
		// A saved value of 0 is skipped as well as -1, since the top needs no scrolling. For
		// example, 25% of 3000 gives scrollY 750.
		if (webView != null && currentPosWebView > 0) {
			float height = webView.getContentHeight() * webView.getScale();
			float position = height * (currentPosWebView / 100.0f);
			webView.setScrollY((int) position);
		}
	}


	public boolean isPosWebViewSaved() {
		return (currentPosWebView != -1);
	}

	public void setSectionsByDefault(String anchorToScroll) {
		this.sectionToScroll = anchorToScroll;
	}

	/**
	 * Walks up the ancestors of the item but not the item itself, returning true at the first
	 * expanded one and false on reaching the root.
	 */
	protected boolean isParentsExpanded(NLevelItem item) {
		NLevelListItem parent = item;
		if (parent.getParent() != null) {
			while (true) {
				parent = parent.getParent();
				if (parent == null) {
					return false;
				}
				if (parent.isExpanded()) {
					return true;
				}
			}
		}
		return false;
	}

	public void setExpandedList(List<NLevelItem> items) {
		expandListExist = true;
		// With expansion support, each item reports its clicks to onExpandItemClicked. Without it,
		// every item is opened and marked as not expandable.
		if (expandSupport) {
			for (NLevelItem item : items) {
				item.setExpandListener(this);
			}
		} else {
			for (NLevelItem item : items) {
				item.open();
				item.setExpandSupport(expandSupport);
			}
		}

		adapter = new NLevelAdapter(items);
		if (!expandSupport) {
			// Runs the adapter's filter once after all items have been opened.
			adapter.getFilter().filter();
		}
		if (listView != null) {
			listView.setAdapter(adapter);
		}
	}

	private void expandItemAndCloseOthers(NLevelItem item) {
		// Close all items unless the selected one or one of its parents is already expanded, then toggle it
		if (!item.isExpanded() && !isParentsExpanded(item)) {
			// Closes every row the adapter currently holds, so only the toggled branch stays open.
			for (int j = 0; j < listView.getAdapter().getCount(); j++) {
				@SuppressWarnings("unchecked")
				NLevelItem i = (NLevelItem) ((NLevelAdapter) listView.getAdapter()).getItem(j);
				i.close();
			}
		}
		item.toggle();
	}

	@Override
	public void onExpandItemClicked(NLevelItem item) {
		// After toggling, the adapter's filter is run again so the list follows the new expansion
		// state.
		expandItemAndCloseOthers(item);
		((NLevelAdapter) listView.getAdapter()).getFilter().filter();
	}

	public void loadSectionsIntoView(String anchorLink) {
		// anchorLink must not be null; surrounding whitespace is removed before it is matched
		// against the items' anchor names.
		anchorLink = anchorLink.trim();
		setAdapterWithSelectedItem(anchorLink);
		scrollListToItem(anchorLink);
	}

	private void setAdapterWithSelectedItem(String anchorLink) {
		// Does nothing when there is no list or when its adapter is not an NLevelAdapter.
		if (listView != null && listView.getAdapter() != null && listView.getAdapter() instanceof NLevelAdapter) {
			NLevelAdapter adapter = (NLevelAdapter) listView.getAdapter();
			if (expandSupport) {
				adapter.closeAllItems();
				adapter.expandParentForSection(anchorLink);
			}
			adapter.selectSection(anchorLink);
			// Setting the same adapter again makes the list redraw with the new selection and
			// expansion.
			listView.setAdapter(adapter);
		}
	}

	private void scrollListToItem(String anchorLink) {
		if (listView != null && listView.getAdapter() != null && listView.getAdapter() instanceof NLevelAdapter) {
			for (int i = 0; i < listView.getAdapter().getCount(); i++) {
				@SuppressWarnings("unchecked")
				NLevelItem item = (NLevelItem) listView.getAdapter().getItem(i);
				if (item.getWrappedObject() != null && anchorLink.equals(item.getWrappedObject().getAnchorName())) {
					int position = i;
					// Posted so the selection is applied after layout. The offset places the row
					// at half the list height, for example 400px down on an 800px list. Any
					// exception is swallowed.
					listView.post(() -> {
                        try {
                            listView.setSelectionFromTop(position, listView.getHeight() / 2);
                        } catch (Exception ignored) {
                        }
                    });
					// Only the first row whose anchor matches is scrolled to.
					break;
				}
			}
		}
	}

}
