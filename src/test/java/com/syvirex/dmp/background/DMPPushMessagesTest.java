package com.syvirex.dmp.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.JsonObject;
import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.data.DMPChangesDatabase;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmark;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmarkStorage;
import com.syvirex.dmp.net.response.DMPChangesResponse;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.updates.DMPUpdateHelper;
import com.syvirex.dmp.utils.notification.NotificationHelper;
import com.syvirex.dmp.utils.notification.NotificationReceiver;
import com.syvirex.dmp.utils.rxbus.RxBus;
import com.syvirex.dmp.utils.rxbus.UpdateEvents;
import com.zalnolin.fmslib.FMSFirebaseMessagingService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Subscription;

/**
 * Push messages as the messaging service receives them: the device is registered at the notifications URL,
 * a "changes" message notifies the practice-changing changes of followed topics and a tap shows them, a
 * "content" message checks for updates; the notification receiver's changes extra downloads changes;
 * a failed changes request is reported once, and a change that can't be stored leaves no transaction open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // a phone tall enough to show the list of changes below the home buttons
public class DMPPushMessagesTest {

    private static final String AFIB_CHANGE = "Anticoagulation threshold lowered to a CHA2DS2-VASc score of 1 in men.";
    private static final String METFORMIN_CHANGE = "Metformin now contraindicated below an eGFR of 30.";

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
    }

    @Test
    public void pushMessagesRegisterNotifyChangesAndCheckForUpdates() throws Exception {
        // The first revision is installed; the second, with practice-changing changes, comes out later.
        DMPStart.server.publish("dha", 1);
        DMPStart.device();
        ActivityController<DMPMainActivity> controller = Robolectric.buildActivity(DMPMainActivity.class).setup();
        DMPMainActivity activity = controller.get();
        DMPStart.settle();
        DMPStart.walk(activity, DMPStart.TO_HOME);

        // The device's messaging token was registered at the notifications URL when the app started.
        List<JsonObject> registrations = DMPStart.server.notificationRegistrations();
        // The token is registered once, when the app starts.
        assertEquals(1, registrations.size());
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals("/mobl-notifications/1/" + activity.getPackageName() + "/notifications",
                registrations.get(0).get("path").getAsString());
        // The registered token is the device's current messaging token.
        assertEquals(token, registrations.get(0).getAsJsonObject("json").get("token").getAsString());

        // The user turns update notifications on and follows two topics; then practice-changing changes of
        // both are published and downloaded.
        DMPDataModule.getInstance().provideRecentUpdateNotifications().set(true);
        DMPBookmarkStorage bookmarks = DMPBookmarkStorage.getInstance();
        bookmarks.addToBookmarks(new DMPBookmark(new DMPDocumentId("dha", "T900001"), "Atrial Fibrillation", new Date()),
                DMPBookmarkStorage.PRACTICE_CHANGING_UPDATES);
        bookmarks.addToBookmarks(new DMPBookmark(new DMPDocumentId("dha", "T900002"), "Metformin", new Date()),
                DMPBookmarkStorage.PRACTICE_CHANGING_UPDATES);
        DMPStart.server.publish("dha", 2);
        DMPUpdateHelper.getInstance().downloadChangesForContentId("dha", null, null);
        DMPStart.settle();

        deliver("changes");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        List<String> texts = new ArrayList<>();
        Notification summary = null;
        for (Notification notification : posted) {
            // Grouped notifications come as one summary plus one notification per change, and only
            // the children carry a change's text.
            if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
                summary = notification;
            } else {
                texts.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            }
        }
        // Two followed changes plus one group summary make 3.
        assertEquals(3, posted.size());
        assertTrue(texts.toString(), texts.contains(AFIB_CHANGE) && texts.contains(METFORMIN_CHANGE));
        assertEquals("Practice-Changing Updates", summary.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Each change is notified once: downloaded again (the service sends it again) and the same message
        // again post nothing new.
        manager.cancelAll();
        DMPUpdateHelper.getInstance().downloadChangesForContentId("dha", null, null);
        DMPStart.settle();
        deliver("changes");
        // Zero here shows that each change is notified once, even when downloaded and messaged
        // again.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // A tap on a notification brings the app back on the list of recent changes.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        // Before the tap, the changes are not on screen.
        assertFalse(DMPStart.screen().contains(AFIB_CHANGE));
        // Pause, new intent and resume are what the system does to bring back a running activity.
        controller.pause();
        controller.newIntent(tap);
        controller.resume();
        DMPStart.settle();
        String screen = DMPStart.screen();
        assertTrue(screen, screen.contains(AFIB_CHANGE) && screen.contains(METFORMIN_CHANGE));

        // A "content" message checks for updates.
        int updateChecks = count("POST /mobl-content/[^/]+/4/updates");
        deliver("content");
        assertEquals(updateChecks + 1, count("POST /mobl-content/[^/]+/4/updates"));

        // The notification receiver's changes extra downloads the changes (then notifies them).
        int changesRequests = count("POST /mobl-content/[^/]+/4/topic-changes");
        activity.sendBroadcast(new Intent(NotificationHelper.notificationAction())
                .putExtra(NotificationReceiver.NOTIFICATION_CHANGES_EXIST, true));
        DMPStart.settle();
        assertEquals(changesRequests + 1, count("POST /mobl-content/[^/]+/4/topic-changes"));

        // A failed changes request is reported once, downloaded alone or as an update's last step.
        DMPStart.server.setFault("changes");
        AtomicInteger errors = new AtomicInteger();
        Subscription errorCount = RxBus.getInstance().toObserverable()
                .filter(event -> event instanceof UpdateEvents.UpdateError).subscribe(event -> errors.incrementAndGet());
        DMPUpdateHelper.getInstance().downloadChangesForContentId("dha", null, null);
        DMPStart.settle();
        // A standalone download reports its failure once.
        assertEquals(1, errors.get());
        deliver("content");
        // An update whose last step is the changes download adds exactly one more error.
        assertEquals(2, errors.get());
        errorCount.unsubscribe();
        DMPStart.server.setFault(null);

        // A change sent without an anchor can't be stored: its update fails, and the changes can still be
        // read from another thread (the failed update left no transaction open).
        DMPChangesResponse.Change noAnchor = new DMPChangesResponse.Change();
        noAnchor.uid = "change-without-anchor";
        noAnchor.date = "2026-12-10T09:00:00Z";
        noAnchor.syvirex_id = "T900001";
        noAnchor.description = "Whole topic revised.";
        noAnchor.version = "3";
        noAnchor.update_type = "guideline";
        noAnchor.update_priority = "standard";
        DMPChangesResponse refused = new DMPChangesResponse();
        refused.changes = new DMPChangesResponse.Change[] {noAnchor};
        refused.update_types = new HashMap<>();
        refused.metadata = new HashMap<>();
        DMPChangesDatabase changes = DMPChangesDatabase.getInstanceForContentId("dha");
        // Storing a change with no anchor throws SQLException out of the update.
        assertThrows(SQLException.class, () -> changes.update(refused));
        // The read runs on another thread, which would block if the failed update had left a
        // transaction open.
        Thread reader = new Thread(changes::allChanges);
        reader.start();
        // The ten-second cap keeps a stuck reader from hanging the test, and isAlive tells whether
        // the read finished.
        reader.join(10_000);
        assertFalse("the changes database stayed inside the failed update", reader.isAlive());
    }

    /** What the messaging SDK does with a message for this app: starts its messaging service with the data. */
    private static void deliver(String category) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // The class is set explicitly, so the intent reaches the app's messaging service directly.
        context.startService(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .setClass(context, FMSFirebaseMessagingService.class)
                .putExtra("category", category));
        DMPStart.settle();
    }

    private static int count(String pattern) {
        int count = 0;
        for (String request : DMPStart.server.requests()) {
            if (request.matches(pattern)) {
                count++;
            }
        }
        return count;
    }
}
