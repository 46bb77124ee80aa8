/*
 * Shows the results of a full search and a filter button for them. onCreateView builds the view
 * and a DMPSearchResultsController together once, and onViewCreated sets the toolbar title from
 * the "searchTerms" argument and shows a progress bar. setFilters copies the filter map it is
 * given and starts a new full search through the controller. searchFinished takes the finished
 * result: it hides the progress bar, stores the result, rebuilds the bar's right items through
 * viewDidAppear, and logs a "Search Results - viewed" analytics event. The filter button passes
 * the stored online state and the current filters to a filter fragment.
 */
package com.syvirex.dmp.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.syvirex.dmp.DMPAmplitudeAnalytics;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.search.DMPFullSearchResultItem;
import com.syvirex.dmp.search.DHAMedsApiSearchResponse;
import com.syvirex.dmp.search.DMPMedsApiSearchResponse;
import com.syvirex.dmp.ui.controllers.searchResult.DMPSearchResultsController;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class DMPSearchResultFragment extends DMPBaseFragment {

    private DMPSearchResultsController mController;
    protected View mInflateView;
    /**
     * Maps each filter key to its selected values in insertion order. The button counts filters as
     * active when at least one set is non-empty, and any active filter switches the button to the
     * accent tint.
     */
    private LinkedHashMap<String,LinkedHashSet<String>> filters = new LinkedHashMap<>();

    ProgressBar progressBar;
    /**
     * Null until searchFinished runs, and viewDidAppear adds no filter button while it is null.
     */
    private DMPFullSearchResultItem searchResultItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        // The view and its controller are built together once; later calls only detach the kept
        // view from any old parent before returning it.
        if (mInflateView == null) {
            mInflateView = inflater.inflate(R.layout.fragment_search_result_layout, container, false);
            mController = new DMPSearchResultsController(this, mInflateView);

        } else {
            ViewGroup parentView = (ViewGroup) mInflateView.getParent();
            if (parentView != null) {
                parentView.removeView(mInflateView);
            }
        }

        return mInflateView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getNavigationController() != null) {
            Bundle bundle = getArguments();
            // Setting search string as toolbar title
            if (bundle != null) {
                String mArg = bundle.getString("searchTerms");
                if (mArg != null) {
                    // The title is the search string after the controller's trimming, not the raw
                    // argument.
                    String trimmedSearchString = mController.trimString(mArg);
                    getNavigationItem().setTitle(trimmedSearchString);
                }
            }
        }

        // Visible from view creation until searchFinished hides it.
        progressBar = mInflateView.findViewById(R.id.progress);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Assumes onCreateView has already created the controller.
        mController.onResume();
        FMSLog.v("DMPSearchResultFragment: onStart");
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    public void onDestroyView() {
        super.onDestroyView();
        mController.destroy();
    }

    /**
     * Rebuilds the map and clones each value set, so later edits to the caller's sets, such as
     * those from the filter fragment, don't reach this map. A null set in the given map would
     * throw NullPointerException at the clone. This method needs the controller from onCreateView.
     */
    public void setFilters(LinkedHashMap<String, LinkedHashSet<String>> filters) {
        this.filters = new LinkedHashMap<>();
        for (String key: filters.keySet()) {
            LinkedHashSet<String> set = filters.get(key);
            this.filters.put(key, (LinkedHashSet<String>) set.clone());
        }
        // The search starts with this fragment's own copy, the same map the filter button later
        // passes on.
        mController.startFullSearch(this.filters);
    }

    public void searchFinished(DMPFullSearchResultItem searchResultItem) {
        progressBar.setVisibility(View.GONE);
        this.searchResultItem = searchResultItem;
        // The bar's filter button follows the state of these results.
        viewDidAppear(false);
        HashMap<String, Object> event = new HashMap<>();
        event.put("search_term", searchResultItem.getSearchTerm());
        String language = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode");
        // An empty preference is logged as "en", the same default the language picker falls back
        // to.
        event.put("language", language.isEmpty() ? "en" : language);
        // The event fields depend on which search produced the result. A first-kind response gives
        // affordance, hit count and result-set id; a second-kind response gives item count and
        // page token. Anything else is logged as an offline search.
        if (searchResultItem.medsApiState instanceof DMPMedsApiSearchResponse) {
            DMPMedsApiSearchResponse state = (DMPMedsApiSearchResponse) searchResultItem.medsApiState;
            event.put("affordance", state.searchInfo.presentedAs);
            event.put("result_count", state.searchInfo.totalHits);
            event.put("result_set_id", state.searchInfo.resultSetId);
            event.put("search_offline", false);
        } else if (searchResultItem.medsApiState instanceof DHAMedsApiSearchResponse) {
            DHAMedsApiSearchResponse state = (DHAMedsApiSearchResponse) searchResultItem.medsApiState;
            event.put("result_count", state.metadata.totalItems);
            event.put("result_set_id", state.metadata.pageToken);
            event.put("search_offline", false);
        } else {
            // Offline, the count is the number of article items; for example, 12 articles gives
            // result_count 12.
            event.put("result_count", searchResultItem.getArticleItems().size());
            event.put("search_offline", true);
        }
        DMPAmplitudeAnalytics.logEvent("Search Results - viewed", event);
    }

    @Override
    public void viewDidAppear(boolean animated) {
        super.viewDidAppear(animated);
        // A fresh list on every call. When the condition fails, the empty list still reaches
        // setRightItems and clears a button left from an earlier call.
        ArrayList<FMSBarButtonItem> rightItems = new ArrayList<>();
        try {
            // The filter button exists only when the build supports that search type, the
            // device is online and the finished search carries the online search's state (what the
            // filter works on). Any exception while building it is swallowed, leaving the bar
            // without the button.
            if (getResources().getBoolean(R.bool.dmp_supports_dha_medsapi_search) && FMSUtils.isOnline()
                    && searchResultItem != null && searchResultItem.medsApiState instanceof DHAMedsApiSearchResponse) {
                Drawable drawable = getResources().getDrawable(R.drawable.fms_filter);
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    FMSBarButtonItem button = new FMSBarButtonItem(activity, drawable, new FMSDebouncingOnClickListener() {
                        @Override
                        public void doClick(View view) {
                            DHASearchResultsFilterFragment fragment = new DHASearchResultsFilterFragment();
                            // Reads the result and filters at click time, so the fragment gets
                            // whatever the latest searchFinished and setFilters left.
                            fragment.searchState = (DHAMedsApiSearchResponse) DMPSearchResultFragment.this.searchResultItem.medsApiState;
                            fragment.setFilters(DMPSearchResultFragment.this.filters);
                            DMPSearchResultFragment.this.present(fragment, true, null);
                        }
                    });
                    rightItems.add(button);
                    // For example, {"type": {}, "source": {"x"}} has one non-empty set, so
                    // noSelectedFilters ends false and the button gets the accent color.
                    boolean noSelectedFilters = true;
                    for (String key: filters.keySet()) {
                        LinkedHashSet<String> filter = filters.get(key);
                        if (filter != null && !filter.isEmpty()) {
                            noSelectedFilters = false;
                        }
                    }
                    if (noSelectedFilters) {
                        button.setTintColor(getResources().getColor(R.color.fmsTintColor));
                    } else {
                        button.setTintColor(getResources().getColor(R.color.dmpAccentColor));
                    }
                }
            }
            getNavigationItem().setRightItems(rightItems);
        } catch (Exception ex) {}
    }
}
