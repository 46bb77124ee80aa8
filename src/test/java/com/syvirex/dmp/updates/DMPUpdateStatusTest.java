/*
 * Walks one installed app through the update status screen against a server that publishes
 * revision 1 of the content first and revision 2 partway through. It checks the status texts, that
 * a check with nothing newer reports up to date, and that Update Now on revision 2 fetches the
 * incremental file from R1, stores at least three changes and posts one notification for the
 * followed topic. Then Full Update must fetch the whole database and leave the force-full-download
 * preference off. The database helper and the server's request log are shared across steps, so the
 * order of steps is fixed.
 */
package com.syvirex.dmp.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPChangesDatabase;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmark;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmarkStorage;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.utils.DMPDatabaseHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

/**
 * The update status screen on an app installed with the first revision: versions, last update and app
 * version; "no update required"; "update available" once the second revision is published; Update now
 * runs the incremental update (migration, changes delta, notification of a followed topic's
 * practice-changing change); Full update downloads the whole database again.
 */
@RunWith(RobolectricTestRunner.class)
public class DMPUpdateStatusTest {

    /**
     * Revision names of the two publications; request paths and the stored database version are
     * compared against them, so they must match what the server serves for revisions 1 and 2.
     */
    static final String R1 = "20261102T080000Z";
    static final String R2 = "20261201T093000Z";

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
        // Only revision 1 is published at launch, so first run installs R1.
        DMPStart.server.publish("dha", 1);
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
    }

    @Test
    public void checkUpdateNowAndFullUpdateFromTheStatusScreen() throws Exception {
        DMPMainActivity activity = DMPStart.launch();
        DMPStart.walk(activity, DMPStart.TO_HOME);
        DMPDatabaseHelper db = DMPDatabaseHelper.getInstanceForContentId("dha");
        assertEquals(R1, db.getVersionDb());
        // The user follows the atrial fibrillation topic, with notifications of practice-changing updates on.
        DMPDataModule.getInstance().provideRecentUpdateNotifications().set(true);
        DMPBookmarkStorage.getInstance().addToBookmarks(new DMPBookmark(new DMPDocumentId("dha", "T900001"), "Atrial fibrillation", new Date()),
                DMPBookmarkStorage.PRACTICE_CHANGING_UPDATES);

        DMPStart.walk(activity, "Menu");
        // Opens the status screen from the menu's update entry.
        activity.findViewById(R.id.hamburgerUpdateLayout).performClick();
        DMPStart.settle();
        String status = DMPStart.screen();
        assertTrue(status, status.contains("v. 4.1-96-R"));
        assertTrue(status, status.contains(R1));
        // Either wording is accepted, since the time elapsed since install may cross from one to
        // the other.
        assertTrue(status, status.contains("less than a minute ago") || status.contains("a few minutes ago"));
        assertTrue(status, status.contains("A new version is available"));

        DMPStart.walk(activity, "Check for Updates");
        assertTrue(DMPStart.screen(), DMPStart.screen().contains("Content Up to Date"));
        DMPStart.walk(activity, "Cancel");

        // Publishing revision 2 makes the next check find an update.
        DMPStart.server.publish("dha", 2);
        DMPStart.walk(activity, "Check for Updates");
        assertTrue(DMPStart.screen(), DMPStart.screen().contains("Update Available"));
        // Request count so far, so only the requests made by Update Now are examined.
        int before = DMPStart.server.requests().size();
        DMPStart.walk(activity, "Update Now");
        DMPStart.settle();
        List<String> requests = DMPStart.server.requests().subList(before, DMPStart.server.requests().size());
        // The incremental path names the target revision's folder and the installed revision: from
        // R1 to R2 it is /files/dha/R2/incremental-R1.db.
        assertTrue(requests.toString(), requests.contains("GET /files/dha/" + R2 + "/incremental-" + R1 + ".db"));
        assertEquals(R2, db.getVersionDb());
        assertTrue(DMPChangesDatabase.getInstanceForContentId("dha").allChanges().size() >= 3);
        // Exactly one notification, for the followed topic; its text must mention CHA2DS2-VASc.
        assertEquals(1, notifications().size());
        assertTrue(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("CHA2DS2-VASc"));

        // After the incremental update the check again finds nothing newer.
        DMPStart.walk(activity, "Check for Updates");
        assertTrue(DMPStart.screen(), DMPStart.screen().contains("Content Up to Date"));
        before = DMPStart.server.requests().size();
        DMPStart.walk(activity, "Full Update");
        DMPStart.settle();
        requests = DMPStart.server.requests().subList(before, DMPStart.server.requests().size());
        // Full Update downloads the whole database file of the current revision even though the
        // content is up to date.
        assertTrue(requests.toString(), requests.contains("GET /files/dha/" + R2 + "/dmpremier.db"));
        assertEquals(R2, db.getVersionDb());
        // The force-full-download preference must be off once the full update is done.
        assertFalse(DMPDataModule.getInstance().provideForceFullDownloadNextUpdatePreferences().get());
    }

    /**
     * All notifications posted through the notification manager, as recorded by Robolectric's
     * shadow.
     */
    static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }
}
