/*
 * Drives the search result screen. It reads the search terms from the fragment's arguments,
 * collapses runs of spaces, and runs a full search on the thread pool executor. When the search
 * finishes, the listener hands the result to the top bar controller, which builds the tabs and
 * tells the content controller what to show. It then shows any translated term and the offline
 * indicator, and notifies the fragment last. Only one search task is held at a time: a new search
 * cancels the old one, and paging replaces a finished task with a follow-on task.
 */
package com.syvirex.dmp.ui.controllers.searchResult;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.search.DMPFullSearchResultItem;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controllers.search.DMPSearchFullAsyncTask;
import com.syvirex.dmp.ui.fragments.DMPSearchResultFragment;
import com.zalnolin.fmslib.FMSLog;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class DMPSearchResultsController {
	private static final String TAG = "DMPSearchResultsController";

	private final DMPMainActivity activity;
	private final DMPSearchResultFragment fragment;
	private final DMPSearchResultsTopBarController mTopbar;
    private final ContentController mContentController;

	TextView translatedSearchTermTextView;

	private String searchTerms;

	private DMPSearchFullAsyncTask searchFullAsyncTask;

	/**
	 * Receives the outcome of the task held in searchFullAsyncTask; the start callback does
	 * nothing.
	 */
	DMPSearchFullAsyncTask.iOnFullSearchListener fullSearchListener = new DMPSearchFullAsyncTask.iOnFullSearchListener() {
		@Override
		public void onSearchStart() {
		}

		@Override
		public void onSearchFinished(DMPFullSearchResultItem results) {
			// Update the "Search Results" values.
			mTopbar.initialiseTopBarWithResult(results);

			// show the translated search term
			String translatedTerm = results.getTranslatedSearchTerm();
			// A null or empty translated term leaves the search term and the translated-term view
			// as they were.
			if (translatedTerm != null && !translatedTerm.isEmpty()) {
			    mContentController.setSearchTerm(translatedTerm);


				translatedSearchTermTextView.setVisibility(View.VISIBLE);
				String message = String.format(activity.getString(R.string.search_translated_term_format), translatedTerm);
				translatedSearchTermTextView.setText(message);
			}

			// The offline check asks the currently held task, not the result object.
			if (searchFullAsyncTask.shouldShowOfflineSearchIndicator())
				showOfflineSearchIndicator();

			// The fragment is told last, after the top bar and content have been filled from the
			// same result.
			fragment.searchFinished(results);
		}
	};

	public DMPSearchResultsController(DMPSearchResultFragment activityFragment, View view) {
		activity = (DMPMainActivity) activityFragment.getActivity();
		fragment = activityFragment;

		translatedSearchTermTextView = view.findViewById(R.id.translated_search_term);

		// With no arguments, or no "searchTerms" key, the terms stay null and no search starts on
		// its own.
		searchTerms = null;
		if (activityFragment.getArguments() != null) {
			if (activityFragment.getArguments().containsKey("searchTerms"))
				searchTerms = trimString(activityFragment.getArguments().getString("searchTerms"));
		}

		// The content controller is built first because the top bar takes it as its content change
		// listener.
		mContentController = new ContentController(activity, this, view, searchTerms);
		mTopbar = new DMPSearchResultsTopBarController(activity, view, mContentController);

		if (searchTerms != null) {
			startFullSearch(null);
		}
	}

	/**
	 * A null map, as passed from the constructor, is handed unchanged to the task. Any earlier
	 * task is cancelled with interruption so its late result does not compete with the new one.
	 */
	public void startFullSearch(LinkedHashMap<String, LinkedHashSet<String>> fieldsToSearch) {
		if (searchFullAsyncTask != null) {
			searchFullAsyncTask.cancel(true);
		}

		searchFullAsyncTask = new DMPSearchFullAsyncTask(searchTerms, fieldsToSearch, fullSearchListener);
		searchFullAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[0]);
	}

	/**
	 * Does nothing while the held task is pending or running. An AsyncTask can execute only once,
	 * so more results come from a new task built from the finished one.
	 */
	public synchronized void requestMoreResults() {
	    if (searchFullAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            searchFullAsyncTask = new DMPSearchFullAsyncTask(searchFullAsyncTask);
            searchFullAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[0]);
        }
    }

	private void showOfflineSearchIndicator() {
        mContentController.showOfflineIndicator();
	}

	/**
	 * Splits on spaces only and rejoins with single spaces, so "  heart   rate " gives "heart" and
	 * "rate", then "heart rate " and, after trim, "heart rate". Tabs and other whitespace inside
	 * tokens are kept.
	 */
	public String trimString(String string) {
		StringTokenizer st = new StringTokenizer (string, " ");

		String result = "";
		while (st.hasMoreElements()) {
			result += st.nextToken() + " ";
		}

		result = result.trim();

		return result;
	}

	/**
	 * Cancels any running search before the child controllers release their resources.
	 */
	public void destroy() {
		if (searchFullAsyncTask != null) {
			searchFullAsyncTask.cancel(true);
			FMSLog.v(TAG + ": cancel previous asynctask");
		}
		if (mContentController != null) {
            mContentController.onDestroy();
        }
        if (mTopbar != null) {
		    mTopbar.onDestroy();
        }
	}

	public void onResume() {
        if (mContentController != null) {
            mContentController.onResume();
        }
    }
}
