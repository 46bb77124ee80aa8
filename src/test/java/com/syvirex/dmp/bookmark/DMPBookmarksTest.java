/*
 * Follows topics and drives the Bookmarks screen as a guest in one test, and supplies screen
 * helpers that the other bookmark tests call. open pushes an article for a topic id under the
 * default content. menu taps the navigation bar's last button and then a row by its label. tapRow
 * finds a laid-out list row that shows a label, and rows reads every title from the Bookmarks
 * list's adapter. After following, sorting, opening and removing, the test checks that no bookmark
 * or history request ever reached the server.
 */
package com.syvirex.dmp.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;
import com.syvirex.dmp.ui.fragments.DMPBookmarksFragment;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 1 of the bookmarks: follow/unfollow from a topic's menu; the Bookmarks screen lists, sorts, opens and removes. */
@RunWith(RobolectricTestRunner.class)
public class DMPBookmarksTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
    }

    @Test
    public void followedTopicsAreListedSortedOpenedAndRemoved() throws Exception {
        DMPMainActivity activity = DMPStart.launch();
        DMPStart.walk(activity, DMPStart.TO_HOME);

        // Follow, unfollow, then follow again: by the end the list must hold a single Metformin
        // row.
        open(activity, "T900002");
        menu(activity, "Follow Topic");
        menu(activity, "Unfollow Topic");
        open(activity, "T900001");
        menu(activity, "Follow Topic");
        open(activity, "T900002");
        menu(activity, "Follow Topic");
        home(activity);

        DMPStart.walk(activity, "Bookmarks");
        assertTrue(top(activity) instanceof DMPBookmarksFragment);
        // The default order puts the later follow first: T900002 (Metformin) was followed after
        // T900001.
        assertEquals(List.of("Metformin", "Atrial Fibrillation"), rows(activity));
        menu(activity, "Sort A–Z");
        assertEquals(List.of("Atrial Fibrillation", "Metformin"), rows(activity));
        menu(activity, "Sort by Date");
        assertEquals(List.of("Metformin", "Atrial Fibrillation"), rows(activity));

        tapRow(activity, "Atrial Fibrillation");
        assertTrue(top(activity) instanceof DMPArticleFragment);
        // The row opened the bookmarked topic itself.
        assertEquals("T900001", top(activity).getArguments().getString("syvirexId"));
        DMPStart.walk(activity, "back");

        DMPStart.walk(activity, "Remove bookmark");
        // One removal leaves only Metformin.
        assertEquals(List.of("Metformin"), rows(activity));
        DMPStart.walk(activity, "Remove bookmark|back|Bookmarks");
        // An empty list still has one row, which shows the no-bookmarks text.
        assertEquals(List.of(activity.getString(R.string.bookmark_no_bookmarks)), rows(activity));

        // a guest's bookmarks and history stay on the device
        for (String request : DMPStart.server.requests()) {
            // The request itself is the failure message.
            assertTrue(request, !request.contains("/bookmarks") && !request.contains("/history"));
        }
    }

    static void open(DMPMainActivity activity, String syvirexId) throws InterruptedException {
        activity.openDocumentWithAnchorAndTitle(new DMPDocumentId(DMPApplication.getInstance().getDefaultContentId(), syvirexId), null, null, false);
        DMPStart.settle();
    }

    static void home(DMPMainActivity activity) throws InterruptedException {
        // Goes back until only the root fragment is left on the navigation stack.
        while (activity.getNavigationController().getFragments().size() > 1) {
            DMPStart.walk(activity, "back");
        }
    }

    static FMSFragment top(DMPMainActivity activity) {
        return activity.getNavigationController().getTopFragment();
    }

    /** Opens the screen's "more" menu (the bar's right-most button) and taps one of its items. */
    static void menu(DMPMainActivity activity, String item) throws InterruptedException {
        // The last FMSBarButtonItem in collection order is taken as the menu button.
        List<View> views = new ArrayList<>();
        DMPStart.collect(activity.getNavigationController().getNavigationBar(), views);
        View more = null;
        for (View view : views) {
            if (view instanceof FMSBarButtonItem) {
                more = view;
            }
        }
        more.performClick();
        DMPStart.settle();
        tapRow(activity, item);
    }

    /** Taps the list row (a menu item or a list entry) that shows this label. */
    static void tapRow(DMPMainActivity activity, String label) throws InterruptedException {
        List<View> views = new ArrayList<>();
        // Views from every window root are gathered, so rows in a popup menu are found as well as
        // those in the activity.
        for (View root : DMPStart.roots()) {
            DMPStart.collect(root, views);
        }
        // Walks backwards, so a ListView collected later is tried first.
        for (int v = views.size() - 1; v >= 0; v--) {
            if (views.get(v) instanceof ListView) {
                ListView list = (ListView) views.get(v);
                // Only laid-out children are searched, so a row scrolled out of view is not found.
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (DMPStart.texts(list.getChildAt(i)).contains(label)) {
                        // The child index counts from the first visible row: a first visible
                        // position of 3 and child 1 give adapter position 4.
                        int position = list.getFirstVisiblePosition() + i;
                        list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                        DMPStart.settle();
                        return;
                    }
                }
            }
        }
        // Fails with the label that no row showed.
        throw new IllegalStateException("No row reads \"" + label + "\"");
    }

    /** The titles the Bookmarks screen lists, top to bottom. */
    static List<String> rows(DMPMainActivity activity) {
        // Reads the top fragment's list, so the Bookmarks screen must be on top when this is
        // called.
        ListView list = top(activity).getView().findViewById(R.id.bookmark_listview_view);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build every row, including rows off screen that
            // tapRow cannot see.
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.list_item_bookmark_title)).getText().toString());
        }
        return rows;
    }
}
