/*
 * Shows search aggregations as grouped, checkable rows so the user can pick filter values, and
 * refreshes the counts after each pick. The adapter flattens searchState's aggregations into one
 * header row plus one row per value for each group. A tap changes the filters map and calls
 * updateFilters, which posts the request on a worker thread and, on success, replaces searchState
 * and rebuilds the adapter on the UI thread. Done hands the map to the search result fragment.
 * searchState must be set before the view is created, and filters before value rows are drawn.
 */
package com.syvirex.dmp.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.search.DHAMedsApiSearchRequest;
import com.syvirex.dmp.search.DHAMedsApiSearchResponse;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class  DHASearchResultsFilterFragment extends DMPBaseFragment {
    private ListView listView;
    private DHASearchResultsFilterAdapter adapter;
    /**
     * Read by the adapter and by updateFilters, and replaced by each successful response.
     */
    public DHAMedsApiSearchResponse searchState;
    FMSNavigationBar navigationBar;
    /**
     * Maps an aggregation field name to its selected values, keeping insertion order.
     */
    private LinkedHashMap<String, LinkedHashSet<String>> filters;

    /**
     * Builds a new map and clones each value set, so toggles here leave the caller's sets alone
     * until Done. Keys mapped to null are dropped.
     */
    public void setFilters(LinkedHashMap<String, LinkedHashSet<String>> filters) {
        this.filters = new LinkedHashMap<>();
        for (String key : filters.keySet()) {
            LinkedHashSet<String> fieldValues = filters.get(key);
            if (fieldValues != null) {
                this.filters.put(key, (LinkedHashSet<String>) fieldValues.clone());
            }
        }
        // The adapter is null until onViewCreated runs, so filters set earlier are just stored.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_dha_search_results_filter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        navigationBar = view.findViewById(R.id.navigationBar);
        // These items are replaced by the Done button below whenever an activity is attached.
        navigationBar.setRightItems(getRightItems());
        navigationBar.setTitle(getString(R.string.dha_filter_results_title));
        Activity activity = getActivity();
        if (activity != null) {
            ArrayList<FMSBarButtonItem> leftItems = new ArrayList<>();
            leftItems.add(new FMSBarButtonItem(activity, activity.getString(R.string.fms_cancel), new FMSDebouncingOnClickListener() {

                @Override
                public void doClick(View v) {
                    // Cancel dismisses without passing filters on, so toggles made on this screen
                    // go nowhere.
                    dismiss(true, null);
                }
            }));
            navigationBar.setLeftItems(leftItems);

            ArrayList<FMSBarButtonItem> rightItems = new ArrayList<>();
            rightItems.add(new FMSBarButtonItem(activity, activity.getString(R.string.fms_done), new FMSDebouncingOnClickListener() {

                @Override
                public void doClick(View v) {
                    // Expects presentingFragment to be a navigation controller whose top fragment
                    // is the result screen; the map object itself is handed over.
                    DMPSearchResultFragment fragment = (DMPSearchResultFragment)((FMSNavigationController) presentingFragment).getTopFragment();
                    if (fragment != null) {
                        fragment.setFilters(filters);
                    }
                    dismiss(true, null);
                }
            }));
            navigationBar.setRightItems(rightItems);
        }


        listView = view.findViewById(R.id.listView);
        // The adapter constructor reads searchState right away.
        adapter = new DHASearchResultsFilterAdapter();
        listView.setAdapter(adapter);
    }

    private void updateFilters() {
        // When offline nothing is sent, so counts stay stale even though the filters map has
        // already changed.
        if (!FMSUtils.isOnline()) {
            return;
        }
        new Thread(() -> {
            // The request held in the current metadata is changed in place and sent again.
            DHAMedsApiSearchRequest request = searchState.metadata.request;
            DHAMedsApiSearchResponse.Link[] links = searchState.metadata.links;
            String selfHref = null;
            // No break, so if several links are "self" the last one wins.
            for (DHAMedsApiSearchResponse.Link link : links) {
                if (link.rel.equals("self")) {
                    selfHref = link.href;
                }
            }
            if (selfHref == null) {
                // Used when the response carried no "self" link.
                selfHref = getResources().getString(R.string.syvirex_search_url);
            }

            // With no filters, the request keeps whatever filters it already had.
            if (filters != null) {
                LinkedHashMap<String, String[]> updatedFilters = new LinkedHashMap<>();
                for (String key : filters.keySet()) {
                    LinkedHashSet<String> set = filters.get(key);
                    // The request uses plural names for these filter keys
                    if (key.equals("gender")) {
                        key = "genders";
                    } else if (key.equals("categoryPath")) {
                        key = "categoryPaths";
                    }
                    // For example, {"gender": {"female"}} is sent as {"genders": ["female"]}; the
                    // filters map itself keeps the singular key.
                    updatedFilters.put(key, set.toArray(new String[0]));
                }
                request.filters = updatedFilters;
            }

            String authToken = DMPAccountHelper.getInstance().getAuth0AccessToken();
            Gson gson = new Gson();
            String json = gson.toJson(request);
            MediaType mediaType = MediaType.parse("application/json");
            RequestBody requestBody = RequestBody.create(mediaType, json);
            Request.Builder builder = new Request.Builder();
            builder.url(selfHref);
            builder.addHeader("Authorization", "Bearer " + authToken);
            builder.post(requestBody);
            Request httpRequest = builder.build();

            OkHttpClient httpClient = new OkHttpClient();
            try {
                // A blocking call, which is why all of this runs on its own thread.
                Response response = httpClient.newCall(httpRequest).execute();
                String responseString = response.body().string();
                // The body is read before the status check; a non-success response changes
                // nothing.
                if (response.isSuccessful()) {
                    searchState = gson.fromJson(responseString, DHAMedsApiSearchResponse.class);
                    Activity activity = getActivity();
                    if (activity != null) {
                        // The adapter must be updated on the UI thread.
                        activity.runOnUiThread(() -> {
                            adapter.updateAggregations();
                            adapter.notifyDataSetChanged();
                        });
                    }
                }
            } catch (Exception e) {
            }

        }).start();
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    private class DHASearchResultsFilterAdapter extends BaseAdapter {
        /**
         * A sorted copy of searchState's aggregations, rebuilt by updateAggregations.
         */
        DHAMedsApiSearchResponse.Aggregation[] aggregations;

        private void updateAggregations() {
            ArrayList<DHAMedsApiSearchResponse.Aggregation> strings = new ArrayList<>();
            Collections.addAll(strings, searchState.metadata.aggregations);
            // Other fields rank 0, populations 1, specialties 2, and Collections.sort is stable,
            // so [specialties, contentType, populations] becomes [contentType, populations,
            // specialties].
            Collections.sort(strings, (o1, o2) -> {
                int s1 = sortOrderForField(o1.field);
                int s2 = sortOrderForField(o2.field);
                return s1 - s2;
            });
            this.aggregations = strings.toArray(new DHAMedsApiSearchResponse.Aggregation[0]);
        }

        DHASearchResultsFilterAdapter() {
            updateAggregations();
        }

        private int sortOrderForField(String field) {
            if (field.equals("populations")) {
                return 1;
            } else if (field.equals("specialties")) {
                return 2;
            }
            return 0;
        }

        // Each section takes one header row plus one row per count
        private int positionForSection(int section) {
            // Returns -1 for a section past the end. With count sizes 3 and 2, section 0 starts at
            // 0 and section 1 at 4.
            if (section >= aggregations.length) {
                return -1;
            }

            int pos = 0;
            for (int i = 0; i < section; i++) {
                pos += aggregations[i].counts.size() + 1;
            }

            return pos;
        }

        /**
         * With count sizes 3 and 2, positions 0 to 3 map to section 0, 4 to 6 to section 1, and
         * anything later to -1.
         */
        private int sectionForPosition(int position) {
            int pos = 0;
            for (int i = 0; i < aggregations.length; i++) {
                pos = pos + (aggregations[i].counts.size() + 1);
                if (position < pos) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getCount() {
            int size = 0;
            for (DHAMedsApiSearchResponse.Aggregation aggregation : aggregations) {
                size += aggregation.counts.size() + 1;
            }
            return size;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        private String titleForSection(int section) {
            String title;
            String field = aggregations[section].field;
            // Any field other than populations or specialties is titled "Content Type".
            if (field.equals("populations")) {
                title = "Patient Populations";
            } else if (field.equals("specialties")) {
                title = "Specialties";
            } else {
                title = "Content Type";
            }
            return title;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int section = sectionForPosition(position);
            int row = position - positionForSection(section);

            LayoutInflater inflater = LayoutInflater.from(getContext());
            LinearLayout cell;
            // Row 0 of each section is the header; later rows are shifted down by one to index the
            // values.
            if (row == 0) {
                cell = (LinearLayout) inflater.inflate(R.layout.fms_table_view_section_header, parent, false);
                FMSTextView textView = cell.findViewById(R.id.textView);
                textView.setAllCaps(true);
                String title = titleForSection(section);
                textView.setText(title);
            } else {
                row -= 1;
                ArrayList<String> keys = new ArrayList<>(aggregations[section].counts.keySet());
                // Keys are sorted on every call, so a row index always maps to the same key. With
                // counts {b:2, a:5}, value row 0 shows "a (5)".
                Collections.sort(keys);
                String key = keys.get(row);
                String text = key + " (" + String.valueOf(aggregations[section].counts.get(key)) + ")";
                cell = (LinearLayout) inflater.inflate(R.layout.dha_search_results_filter_cell, parent, false);
                ((FMSTextView)cell.findViewById(R.id.textView)).setText(text);
                ImageView imageView = cell.findViewById(R.id.filterCheck);
                // Selections are looked up by the aggregation's field name, not the plural request
                // key.
                LinkedHashSet<String> fieldValues = filters.get(aggregations[section].field);
                if (fieldValues == null) {
                    fieldValues = new LinkedHashSet<>();
                }
                boolean selected = fieldValues.contains(key);
                if (selected) {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.fms_checkbox_circle_checked));
                } else {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.fms_checkbox_circle_unchecked));
                }
                cell.setOnClickListener(new FMSDebouncingOnClickListener() {

                    @Override
                    public void doClick(View v) {
                        // The map is read again at click time, so the tap uses the map as it is
                        // then rather than when the row was drawn.
                        LinkedHashSet<String> fieldValues = filters.get(aggregations[section].field);
                        if (fieldValues == null) {
                            fieldValues = new LinkedHashSet<>();
                        }
                        if (!fieldValues.contains(key)) {
                            imageView.setImageDrawable(getResources().getDrawable(R.drawable.fms_checkbox_circle_checked));
                            fieldValues.add(key);
                        } else {
                            imageView.setImageDrawable(getResources().getDrawable(R.drawable.fms_checkbox_circle_unchecked));
                            fieldValues.remove(key);
                        }
                        // Stores the set back, which matters when it was newly created above.
                        filters.put(aggregations[section].field, fieldValues);

                        // Each toggle sends a new request; the counts refresh only when its
                        // response arrives.
                        updateFilters();
                    }
                });
            }
            return cell;
        }
    }

}
