/*
 * Builds the result-type tabs for a finished search and tells a content change listener which kind
 * of data to show. Each load rebuilds tabs, whose entry i holds the type code of segment i, so a
 * segment selection maps straight to RESULTS or IMAGES. The segmented control is visible only when
 * both kinds exist. With neither kind, the listener gets an empty result and a no-results label
 * appears; otherwise the search term is saved to history.
 */
package com.syvirex.dmp.ui.controllers.searchResult;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.search.DMPFullSearchResultItem;
import com.syvirex.dmp.search.DMPSearchHistory;
import com.zalnolin.fmslib.ui.FMSSegmentedControl;

import java.util.ArrayList;

public class DMPSearchResultsTopBarController {
	public static final int RESULTS = 0;
	public static final int IMAGES = 1;

	FMSSegmentedControl segmentedControl;
	TextView mTitleNoResultsTextView;

	/**
	 * Kept parallel to the control's segments: an index into one is an index into the other.
	 */
	private ArrayList<Integer> tabs = new ArrayList<Integer>();
	private DMPFullSearchResultItem resultsItem;
	private final Context mContext;

	private final IContentChangeListener contentListener;

	public DMPSearchResultsTopBarController(Context mContext, View view, IContentChangeListener listener) {
		this.mContext = mContext;
		this.contentListener = listener;

		segmentedControl = view.findViewById(R.id.searchresult_segmented_control);
		mTitleNoResultsTextView = view.findViewById(R.id.searchresult_no_results);

        // Sends the selected type code as a string with the stored result; for example, segment 1
        // with tabs [0, 1] sends "1".
        segmentedControl.setOnValueChangedListener(control -> {
            if (contentListener != null) {
                contentListener.showWithDataResult("" + String.valueOf(tabs.get(control.getSelectedSegmentIndex())), resultsItem);
            }
        });

	}

	public void initialiseTopBarWithResult(DMPFullSearchResultItem resultsItem) {
		// Cleared together so that segments from a previous result cannot stay behind.
		tabs = new ArrayList<Integer>();
		segmentedControl.removeAllSegments();

		this.resultsItem = resultsItem;

		// A null result leaves the tabs and segments empty, but it does not change visibility or
		// call the listener.
		if (resultsItem != null) {
			if (resultsItem.getArticleItems().size() > 0) {
				tabs.add(RESULTS);
				// Segments are added in the same order as their tab codes, so the indexes line up.
				segmentedControl.insertSegment(mContext.getString(R.string.search_result_results), 99);
			}
			if (resultsItem.getImageItems().size() > 0) {
				tabs.add(IMAGES);
				segmentedControl.insertSegment(mContext.getString(R.string.search_result_images), 99);
			}

			// Hidden by default; only the two-tab case below shows it again.
			segmentedControl.setVisibility(View.GONE);

			if (tabs.isEmpty()) {
				if (contentListener != null) {
					contentListener.showWithEmptyResult();
				}
				mTitleNoResultsTextView.setVisibility(View.VISIBLE);
			} else {
				DMPSearchHistory.getInstance().saveToHistory(resultsItem.getSearchTerm());

				mTitleNoResultsTextView.setVisibility(View.GONE);

				// Display the search results
				if (tabs.size() > 1) {
					segmentedControl.setVisibility(View.VISIBLE);
					segmentedControl.setSelectedSegmentIndex(0);
				}

				if (contentListener != null) {
					// The first tab is shown at first, which matches selected index 0; for
					// example, an images-only result gives tabs [1] and sends "1".
					contentListener.showWithDataResult("" + String.valueOf(tabs.get(0)), resultsItem);
				}
			}
		}
	}

    public void onDestroy() {
    }
}
