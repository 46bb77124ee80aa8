/*
 * Lists every article of one publication type from the content's SQLite database, sorted by title
 * ignoring ASCII case, grouped under initial letters with a fast-scroll index bar, and narrowed by
 * a substring typed into the edit text. Each edit shows the progress bar and asks the adapter for
 * the full or the filtered query. The adapter runs the query on a new thread, then on the UI
 * thread rebuilds its letter sections from the cursor, hides the progress bar and refreshes the
 * list. As a SectionIndexer it maps flat positions to letters and back, and a tapped row opens its
 * article through the main activity.
 */
package com.syvirex.dmp.ui.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSTextChangedListener;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSTextView;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment for displaying a letter-indexed list of the articles of one publication type.
 *
 */

public class DMPDrugListFragment extends DMPBaseFragment {

    /**
     * Selects the database through DMPSQLiteDatabaseManager and is the content part of every
     * DMPDocumentId opened from a row.
     */
    private String contentId;
    /**
     * Bound as the first placeholder of both queries, so only articles of this publication type
     * are listed.
     */
    private String pubtype;
    private DrugListAdapter adapter;
    private IndexFastScrollRecyclerView recyclerView;
    private ProgressBar progressBar;
    private FMSEditText editText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(
                R.layout.fragment_drug_list,
                container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        contentId = args.getString("contentId");
        pubtype = args.getString("pubtype");


        editText = view.findViewById(R.id.editText);
        // The listener uses adapter, which is assigned further down in this method; it only runs
        // on edits made after that.
        editText.addTextChangedListener(new FMSTextChangedListener() {
            @Override
            public void afterTextChanged(@NonNull Editable s) {
                showProgress();

                // An empty box reloads the unfiltered query instead of filtering on an empty
                // string.
                if (s.length() == 0) {
                    adapter.generateFullDataSet();
                } else {
                    adapter.generateDataSetWithFilter(s.toString());
                }
            }
        });

        recyclerView = view.findViewById(R.id.fast_scroller_recycler);
        recyclerView.setIndexBarTextColor(R.color.fmsTextColor);
        recyclerView.setIndexBarTransparentValue((float) 0);
        recyclerView.setIndexBarStrokeVisibility(false);

        progressBar = view.findViewById(R.id.progress);

        /* recycler view */
        adapter = new DrugListAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter's constructor has already started the full query; its rows reach the list
        // later through notifyDataSetChanged.
        recyclerView.setAdapter(adapter);

        setTitle(args.getString("title"));
    }

    /**
     * The list is hidden while a query runs; hideProgress is called only from the UI-thread result
     * of the newest request.
     */
    void showProgress() {
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    void hideProgress() {
        recyclerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    /**
     * One row of a result: column 0 (article_id) becomes the document number of the DMPDocumentId,
     * column 1 is the shown title.
     */
    private static class Entry {
        int packedId;
        String title;

        Entry(int packedId, String title) {
            this.packedId = packedId;
            this.title = title;
        }
    }

    private class DrugListAdapter extends RecyclerView.Adapter<DrugListViewHolder>
            implements SectionIndexer {

        DMPSQLiteDatabaseManager sqLiteDatabaseManager;
        /**
         * sections maps each initial letter to its entries in result order, sectionTitles holds
         * the letters in the order first seen, sectionPositions holds each letter's first flat
         * position at the same index, and itemCount is the total number of entries.
         */
        HashMap<Character, ArrayList<Entry>> sections;
        int itemCount;
        ArrayList<Integer> sectionPositions;
        ArrayList<String> sectionTitles;
        // Counts the queries started on the UI thread; only the newest one's rows are shown.
        int requestCount;

        public DrugListAdapter() {
            // contentId must already be set, which holds because the adapter is built in
            // onViewCreated after the arguments are read.
            sqLiteDatabaseManager = DMPSQLiteDatabaseManager.getInstanceForContentId(contentId);

            sections = new HashMap<>();
            sectionTitles = new ArrayList<>();
            sectionPositions = new ArrayList<>();
            // Until this first load returns, all collections are empty and itemCount is 0.
            generateFullDataSet();
        }

        /**
         * Rebuilds all section state from scratch; runs on the UI thread right before the list is
         * notified, so a bind never sees a half-built set.
         */
        private synchronized void generateDataSetForCursor(Cursor cursor) {
            sections = new HashMap<>();
            sectionTitles = new ArrayList<>();
            sectionPositions = new ArrayList<>();
            // Resetting the count before the null check means a null cursor leaves an empty list.
            itemCount = 0;

            if (cursor == null) {
                return;
            }
            if (cursor.moveToFirst()) {
                // load groups
                do {
                    int packedId = cursor.getInt(0);
                    String title = cursor.getString(1);
                    Entry entry = new Entry(packedId, title);
                    // Lower-case ASCII letters are shifted to upper case and anything else goes
                    // under '#': "aspirin" gives 'a' - 'a' = 0, then 0 + 'A' = 'A'; "Zinc" stays
                    // 'Z'; "5-FU" gives '#'.
                    char c = title.charAt(0);
                    if (c >= 'a' && c <= 'z') {
                        c = (char) (c - 'a');
                        c = (char) (c + 'A');
                    } else if (c >= 'A' && c <= 'Z') {
                        // no change
                    } else {
                        c = '#';
                    }

                    // The first entry of a new letter creates its list and records the current
                    // itemCount as its start. For titles "Abc", "Acd", "Bcd", sectionTitles
                    // becomes [A, B], sectionPositions [0, 2] and itemCount 3.
                    ArrayList<Entry> sectionEntries = sections.get(c);
                    if (sectionEntries == null) {
                        sectionEntries = new ArrayList<Entry>();
                        sections.put(c, sectionEntries);
                        this.sectionTitles.add(c + "");
                        this.sectionPositions.add(itemCount);
                    }
                    sectionEntries.add(entry);
                    itemCount++;
                } while (cursor.moveToNext());
            }
            // The cursor is closed once its rows are copied into entries.
            cursor.close();
        }

        /**
         * The placeholder takes pubtype, and "collate nocase" orders titles without regard to
         * ASCII case.
         */
        void generateFullDataSet() {
            String sql =
                    "select "
                            + "a.article_id, "
                            + "a.title "
                            + "from article a, article_types at where a.article_type_id = at.article_type_id "
                            + "and at.pubtype = ? order by a.title collate nocase;";
            String[] selectionArgs = { pubtype };
            loadInBackground(sql, selectionArgs);
        }

        /**
         * A filter of "asp" is bound as "%asp%", so any title containing it matches; SQLite LIKE
         * ignores ASCII case, and a typed % or _ acts as a wildcard.
         */
        void generateDataSetWithFilter(String filter) {
            final String sql =
                    "select "
                            + "a.article_id, "
                            + "a.title "
                            + "from article a, article_types at where a.article_type_id = at.article_type_id "
                            + "and at.pubtype = ? "
                            + " and a.title like ? order by a.title collate nocase;";
            final String[] selectionArgs = {
                    pubtype, "%" + filter + "%",
            };

            loadInBackground(sql, selectionArgs);
        }

        /**
         * Runs the query off the main thread; the rows are read into the list on the UI thread,
         * and only if no newer query was started meanwhile.
         */
        private void loadInBackground(String sql, String[] selectionArgs) {
            // Callers run on the UI thread, so each load gets the next number here and the
            // UI-thread callback compares it with the latest one.
            final int request = ++requestCount;

            final Thread workerThread = new Thread(() -> {
                Cursor cursor = sqLiteDatabaseManager.executeRequest(sql, selectionArgs);
                // Counting runs the query here, off the UI thread; the rows are read into the list
                // on the UI thread.
                if (cursor != null) {
                    cursor.getCount();
                }
                final Activity activity = getActivity();
                // If the fragment has been detached by the time the query finishes, no refresh is
                // posted.
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        synchronized (DrugListAdapter.this) {
                            // A query that finishes after a newer one was started is dropped.
                            if (request == requestCount) {
                                generateDataSetForCursor(cursor);
                                hideProgress();
                                notifyDataSetChanged();
                            } else if (cursor != null) {
                                cursor.close();
                            }
                        }
                    });
                } else if (cursor != null) {
                    cursor.close();
                }
            });
            workerThread.start();
        }

        /* get sections */
        @Override
        public Object[] getSections() {
            // Copies the letters into an array whose index i is section i, as the index bar
            // expects.
            int s = sectionTitles.size();
            String[] a = new String[s];
            for (int i = 0; i < s; ++i) {
                a[i] = sectionTitles.get(i);
            }
            return a;
        }

        /* get Position For Section */
        @Override
        public int getPositionForSection(int sectionIndex) {
            // An index outside 0 to size minus 1 makes ArrayList.get throw.
            return sectionPositions.get(sectionIndex);
        }

        /* get Section for Position */
        @Override
        public int getSectionForPosition(int position) {

            // Scans backwards for the last section starting at or before the position: with starts
            // [0, 2, 5], position 3 stops at i = 1.
            for (int i = sectionPositions.size() - 1; i >= 0; --i) {
                if (sectionPositions.get(i) <= position) {
                    return i;
                }
            }

            // Reached when there are no sections, for example after a null cursor.
            return 0;
        }

        /* recycler view */
        @Override
        @NonNull
        public DrugListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = getLayoutInflater().inflate(R.layout.fms_table_view_cell, parent, false);

            return new DrugListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(
                final DrugListViewHolder holder,
                int position) {

            // Position 3 with starts [0, 2] gives section 1, start 2 and offset 1, so the second
            // entry of that letter's list is shown.
            int sectionIndex = getSectionForPosition(position);
            int headerPosition = sectionPositions.get(sectionIndex);
            int sectionPosition = position - headerPosition;

            char c = sectionTitles.get(sectionIndex).charAt(0);
            ArrayList<Entry> entryList = sections.get(c);

            // If the letter has no list, the text and click listener from an earlier bind stay on
            // the holder.
            if (entryList != null) {
                final Entry entry = entryList.get(sectionPosition);
                final String title = entry.title;
                holder.textView.setText(title);

                holder.itemView.setOnClickListener(view -> {
                    DMPMainActivity activity = (DMPMainActivity) getActivity();

                    if (activity != null) {
                        // The anchor is empty and the entry's title is passed as the document
                        // title.
                        activity.openDocumentWithAnchorAndTitle(
                                new DMPDocumentId(contentId, entry.packedId), "", title, false);
                    }
                });
            }

            // The disclosure arrow is hidden on every row, whether or not an entry was found.
            holder.disclosureIndicator.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }
    }

    /**
     * Caches the text view and disclosure indicator of the fms_table_view_cell layout.
     */
    private static class DrugListViewHolder extends RecyclerView.ViewHolder {
        public FMSTextView textView;
        ImageView disclosureIndicator;

        DrugListViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textView);
            disclosureIndicator = itemView.findViewById(R.id.disclosureIndicator);
        }
    }
}
