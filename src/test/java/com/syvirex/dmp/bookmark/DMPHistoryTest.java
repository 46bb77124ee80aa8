/*
 * Checks in one guest test that opening topics records them in history, and that the History
 * segment lists them and opens them again. Reopening a topic moves it to the end instead of adding
 * a second entry, and storage keeps at most forty entries, dropping the oldest first. The cap is
 * tested by adding entries straight to DMPHistoryStorage with distinct ids and titles, then
 * opening one real topic.
 */
package com.syvirex.dmp.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.fragments.bookmark.DMPHistoryStorage;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 2: every opened topic is recorded (newest kept, forty at most); the History segment lists and opens them. */
@RunWith(RobolectricTestRunner.class)
public class DMPHistoryTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
    }

    @Test
    public void openedTopicsAreListedInHistoryAndOpenAgain() throws Exception {
        DMPMainActivity activity = DMPStart.launch();
        DMPStart.walk(activity, DMPStart.TO_HOME);

        DMPBookmarksTest.open(activity, "T900002");
        DMPBookmarksTest.open(activity, "T900001");
        DMPBookmarksTest.open(activity, "T900002");
        // Storage lists the oldest entry first; reopening T900002 moved it behind T900001 without
        // a duplicate.
        assertEquals(List.of("T900001", "T900002"), history());

        DMPBookmarksTest.home(activity);
        DMPStart.walk(activity, "Bookmarks|History");
        // The segment shows titles in the same order as storage.
        assertEquals(List.of("Atrial Fibrillation", "Metformin"), DMPBookmarksTest.rows(activity));
        DMPBookmarksTest.tapRow(activity, "Atrial Fibrillation");
        assertTrue(DMPBookmarksTest.top(activity) instanceof DMPArticleFragment);
        assertEquals("T900001", DMPBookmarksTest.top(activity).getArguments().getString("syvirexId"));
        // Opening from the list records the topic again, moving T900001 to the end.
        assertEquals(List.of("T900002", "T900001"), history());

        // forty at most: the oldest go first
        DMPHistoryStorage storage = DMPHistoryStorage.getInstance();
        String content = DMPApplication.getInstance().getDefaultContentId();
        for (int i = 0; i < 40; i++) {
            // Entries are added about half a second apart, so their recorded times differ.
            Thread.sleep(510);
            // The ids are (1 << 24) | (500 + i): 16777716 for i = 0, up to 16777755 for i = 39,
            // all distinct.
            storage.addToHistory(new DMPDocumentId(content, (1 << 24) | (500 + i)), "Topic " + i);
        }
        // The sleeps around the open give its history write time to finish before storage is read.
        Thread.sleep(1000);
        DMPBookmarksTest.open(activity, "T900002");
        Thread.sleep(1000);
        List<DMPHistoryStorage.DMPHistoryItem> items = storage.getHistory();
        // Before the loop, storage held T900002 and T900001. The 40 adds make 42, so the cap drops
        // those two, and opening T900002 adds one more and drops Topic 0. That leaves Topic 1 as
        // the oldest and T900002 as the newest.
        assertEquals(40, items.size());
        assertEquals("Topic 1", items.get(0).getTitle());
        assertEquals("T900002", items.get(39).getSyvirexId());
    }

    private static List<String> history() {
        List<String> ids = new ArrayList<>();
        for (DMPHistoryStorage.DMPHistoryItem item : DMPHistoryStorage.getInstance().getHistory()) {
            ids.add(item.getSyvirexId());
        }
        return ids;
    }
}
