/*
 * Drives the bookmarks screen: a two-segment control switches one ListView between bookmarks and
 * history, and sortByDate and sortAlphabetical pick the order. Both choices live in two int
 * fields, and every change rebuilds the adapter through showDataAccordingToConfigs, which sorts
 * the storage lists in place and shows a one-line message adapter when a list is empty. Tapping a
 * row opens its document in the main activity and logs a telemetry entry. The constructor starts a
 * bookmark download, selects bookmarks sorted newest first and fills the list once.
 */
package com.syvirex.dmp.ui.controllers.bookmark;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmark;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmarkStorage;
import com.syvirex.dmp.data.fragments.bookmark.DMPHistoryStorage;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.DMPBookmarksFragment;
import com.zalnolin.fmslib.ui.FMSSegmentedControl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class DMPBookmarkUIController {

    /**
     * Sort modes and list modes share the values 0 and 1 but are held in separate fields, so they
     * must not be mixed up.
     */
    private static final int SORT_AZ = 0;
    private static final int SORT_DATE = 1;
    private static final int BOOKMARKS = 0;
    private static final int HISTORY = 1;

    DMPTelemetry telemetry;

    ListView mListView;
    FMSSegmentedControl bookmarksHistorySegmentedControl;

    DMPBookmarkStorage mBookmarksManager;
    DMPHistoryStorage mHistoryManager;

    private final DMPMainActivity activity;

    /**
     * Current list mode (BOOKMARKS or HISTORY) and sort mode; -1 only until the constructor sets
     * them.
     */
    private int mSwitcherTopFilters = -1;
    private int mSwitcherBottomFilters = -1;

    public DMPBookmarkUIController(DMPBookmarksFragment fragment, View view) {
        // set up the UI
        bookmarksHistorySegmentedControl = view.findViewById(R.id.bookmarks_history);
        mListView = view.findViewById(R.id.bookmark_listview_view);
        mListView.setOnItemClickListener(this::onListViewClick);
        activity = (DMPMainActivity) fragment.getActivity();

        //connect to bookmarks and history
        mBookmarksManager = DMPBookmarkStorage.getInstance();
        mHistoryManager = DMPHistoryStorage.getInstance();
        telemetry = DMPTelemetry.getInstance();

        // fetch bookmarks
        mBookmarksManager.downloadBookmarks();

        // Add Control List
        mSwitcherTopFilters = BOOKMARKS;
        mSwitcherBottomFilters = SORT_DATE;

        bookmarksHistorySegmentedControl.insertSegment(activity.getString(R.string.bookmark_button_title_bookmark), BOOKMARKS);
        bookmarksHistorySegmentedControl.insertSegment(activity.getString(R.string.bookmark_button_title_history), HISTORY);

        // The listener flips the mode instead of reading the selected index, which matches the
        // control only while it has exactly these two segments and each change moves to the other
        // one.
        bookmarksHistorySegmentedControl.setOnValueChangedListener(control -> switchTopFilterMode());

        bookmarksHistorySegmentedControl.setSelectedSegmentIndex(BOOKMARKS);
        // Fills the list for the initial state: bookmarks, newest first.
        showDataAccordingToConfigs();
    }

    @SuppressWarnings("unused")
    public void onListViewClick(AdapterView<?> parent, View view, int pos, long id) {

        String telemetryEvent = "";
        DMPDocumentId documentId = null;

        // Each case checks that its storage list is non-empty before casting, because an empty
        // list is shown through a plain ArrayAdapter message row that would fail the cast.
        switch (mSwitcherTopFilters) {
            case BOOKMARKS: {
                int size = mBookmarksManager.getBookmarks().size();
                if (size > 0) {
                    DMPBookmarkAdapter mAdapter = (DMPBookmarkAdapter) mListView.getAdapter();
                    documentId = mAdapter.getDocumentIdForBookmarkAt(pos);
                    telemetryEvent = "dm-opened-from-bookmarks";
                    activity.openDocumentWithAnchorAndTitle(documentId, null, null, false);
                }

                break;
            }
            case HISTORY: {
                if (!mHistoryManager.getHistory().isEmpty()) {
                    DMPHistoryAdapter mAdapter = (DMPHistoryAdapter) mListView.getAdapter();
                    documentId = mAdapter.getDocumentIdAt(pos);
                    telemetryEvent = "dm-opened-from-history";
                    activity.openDocumentWithAnchorAndTitle(documentId, null, null, false);
                }

                break;
            }
        }

        // Telemetry is sent only when a document was opened; the packed id is turned into a
        // string, and the LinkedHashMap keeps the two extras in insertion order.
        if (documentId != null) {
            String syvirexId = documentId.getSyvirexId();
            LinkedHashMap<String, String> extras = new LinkedHashMap<>();
            extras.put("document-id", (documentId.getPackedId() + ""));
            extras.put("syvirex-id", syvirexId);

            telemetry.addTelemetryEntry(telemetryEvent, extras);
        }
    }

    /**
     * Both sort methods do nothing when that order is already selected, so repeated taps log no
     * telemetry and do not rebuild the list.
     */
    public void sortByDate() {
        if (mSwitcherBottomFilters != SORT_DATE) {
            mSwitcherBottomFilters = SORT_DATE;
            String sortMethod = "date";
            telemetry.addTelemetryEntry("dm-bookmarks-set-sort-order", "sort-order", sortMethod);
            showDataAccordingToConfigs();
        }
    }

    public void sortAlphabetical() {
        if (mSwitcherBottomFilters != SORT_AZ) {
            mSwitcherBottomFilters = SORT_AZ;
            String sortMethod = "alpha";
            telemetry.addTelemetryEntry("dm-bookmarks-set-sort-order", "sort-order", sortMethod);
            showDataAccordingToConfigs();
        }
    }

    public void switchTopFilterMode() {
        if (mSwitcherTopFilters != HISTORY) {
            mSwitcherTopFilters = HISTORY;
            showDataAccordingToConfigs();
        } else {
            mSwitcherTopFilters = BOOKMARKS;
            showDataAccordingToConfigs();
        }
    }

    public void showDataAccordingToConfigs() {
        BaseAdapter currentListAdapter = null;

        List<DMPHistoryStorage.DMPHistoryItem> historyItems;

        switch (mSwitcherTopFilters) {
            case BOOKMARKS: {
                // Sort
                switch (mSwitcherBottomFilters) {
                    case SORT_DATE: {
                        // Newest first, because the comparator compares c2's date with c1's; the
                        // sort reorders the list getBookmarks returns in place.
                        Collections.sort(mBookmarksManager.getBookmarks(), (c1, c2) -> c2.getDate().compareTo(c1.getDate()));
                        break;
                    }
                    case SORT_AZ: {
                        // Case-sensitive order from String.compareTo, so a title starting with an
                        // uppercase letter comes before one starting with a lowercase letter, e.g.
                        // "Zinc" before "aspirin".
                        Collections.sort(mBookmarksManager.getBookmarks(), (c1, c2) -> c1.getTitle().compareTo(c2.getTitle()));
                        break;
                    }
                }

                // Set list
                int size = mBookmarksManager.getBookmarks().size();
                if (size > 0) {
                    // The adapter copies and filters this sorted list in order, so its rows follow
                    // the sort above.
                    currentListAdapter = new DMPBookmarkAdapter(this.activity, mBookmarksManager.getBookmarks());
                } else {
                    String[] values = {activity.getString(R.string.bookmark_no_bookmarks)};
                    currentListAdapter = new ArrayAdapter<>(this.activity, R.layout.list_item, R.id.list_item_bookmark_title, values);
                }

                break;
            }
            case HISTORY: {
                historyItems = mHistoryManager.getHistory();
                // Sort
                switch (mSwitcherBottomFilters) {
                    case SORT_AZ: {
                        Collections.sort(historyItems, (c1, c2) -> c1.getTitle().compareTo(c2.getTitle()));
                        break;
                    }

                }

				if (historyItems.isEmpty()) {
					String[] values = {activity.getString(R.string.bookmark_no_history)};
					currentListAdapter = new ArrayAdapter<>(this.activity, R.layout.list_item, R.id.list_item_bookmark_title, values);
				} else {
					currentListAdapter = new DMPHistoryAdapter(this.activity, historyItems);
                }

                break;
            }
        }

        // A new adapter is set on every call, so the view reflects the current mode and order
        // after each change.
        mListView.setAdapter(currentListAdapter);
    }
}
