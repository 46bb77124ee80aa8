/*
 * Runs one signed-in account through bookmark and history sync against the local server. Before
 * launch it posts a follow and a history item as another device would. It then signs in with
 * preset web-auth credentials and checks two things: each local follow change uploads the queued
 * actions and downloads the server's list, and going to the background uploads only history the
 * server lacks before pulling the server's history. Losing the network is simulated by removing
 * both network infos; while offline, the server log must gain no bookmark or history request even
 * though local storage still changes. The ActivityController is kept so background can pause and
 * resume the same activity.
 */
package com.syvirex.dmp.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.result.Credentials;
import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.R;
import com.syvirex.dmp.account.DMPSignIn;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmark;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmarkStorage;
import com.syvirex.dmp.data.fragments.bookmark.DMPHistoryStorage;
import com.syvirex.dmp.ui.DMPMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Job 3: a web sign-in (PUA) account syncs bookmarks and history with the server; offline nothing is sent. */
@RunWith(RobolectricTestRunner.class)
public class DMPBookmarkSyncTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
        // Clears the static test credentials this test set.
        WebAuthProvider.setTestCredentials(null);
    }

    @Test
    public void signedInAccountUploadsQueuedActionsPushesUnsyncedHistoryAndPulls() throws Exception {
        // The account id pua-7 is the key under which the server's bookmarks, history and
        // historyUploads are read below; the token expires DMPSignIn.HOUR after now.
        String token = DMPSignIn.accessToken("pua-7", System.currentTimeMillis() + DMPSignIn.HOUR, "openid", "1", "cust-7|Northside Clinic|1");
        // the account's other device followed Hypertension and read Pneumonia
        post(token, "/bookmarks", "{\"topicId\":\"dha:t900003\",\"selectedOption\":\"FOLLOW_NO_EMAIL\"}");
        post(token, "/history", "{\"items\":[{\"article\":{\"id\":\"T900004\",\"title\":\"Community-Acquired Pneumonia\"},"
                + "\"eventType\":\"OPEN_ITEM\",\"timestamp\":\"2026-12-01T10:00:00Z\"}]}");

        DMPStart.device();
        // Built through a controller instead of DMPStart.launch, so background can pause and
        // resume this activity.
        ActivityController<DMPMainActivity> controller = Robolectric.buildActivity(DMPMainActivity.class).setup();
        DMPMainActivity activity = controller.get();
        DMPStart.settle();
        DMPStart.walk(activity, "Allow");
        // Set before the sign-in click, so the web sign-in that the click starts finds these
        // credentials; the access token also serves as the ID token, and the expiry is 3600_000 ms
        // ahead.
        WebAuthProvider.setTestCredentials(new Credentials(token, token, "Bearer", "refresh-1",
                new Date(System.currentTimeMillis() + 3600_000L), "openid offline_access"));
        activity.findViewById(R.id.btn_auth0_sign_in).performClick();
        DMPStart.settle();
        DMPStart.walk(activity, "Complete: all topics and images|Continue|OK");

        // the follow is queued, uploaded, then the server's list downloaded
        DMPBookmarksTest.open(activity, "T900001");
        DMPBookmarksTest.menu(activity, "Follow Topic");
        // Server ids are lower case with the content prefix (dha:t900001), while local ids are
        // upper case without it; both lists hold this device's follow plus the other device's.
        assertEquals(List.of("dha:t900001", "dha:t900003"), DMPStart.server.bookmarks("pua-7"));
        assertEquals(List.of("T900001", "T900003"), bookmarked());
        DMPBookmarksTest.home(activity);
        DMPStart.walk(activity, "Bookmarks");
        // Sorted because the screen's order depends on follow dates; only the set of titles is
        // compared.
        assertEquals(List.of("Atrial Fibrillation", "Hypertension in Adults"), sorted(DMPBookmarksTest.rows(activity)));

        // going to the background pushes the unsynced history only, then pulls the server's
        background(controller);
        // Each inner list is one upload. T900004 is the other device's post, and the app's single
        // upload holds only T900001, not the T900004 it had pulled.
        assertEquals(List.of(List.of("T900004"), List.of("T900001")), DMPStart.server.historyUploads("pua-7"));
        assertEquals(List.of("T900004", "T900001"), DMPStart.server.history("pua-7"));
        // Local history now matches the server's: the pulled item first, then the topic read here.
        assertEquals(List.of("T900004", "T900001"), history());
        background(controller);
        // A second trip to the background finds nothing unsynced and adds no upload.
        assertEquals(2, DMPStart.server.historyUploads("pua-7").size());

        // offline: nothing is sent, the local lists still change
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // The original infos are kept so connectivity can be restored later.
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // With both types set to null, the app sees no network at all.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // Log size before the offline steps, so only requests made after this point are checked.
        int requests = DMPStart.server.requests().size();
        DMPBookmarksTest.open(activity, "T900002");
        DMPBookmarksTest.menu(activity, "Follow Topic");
        background(controller);
        for (String request : DMPStart.server.requests().subList(requests, DMPStart.server.requests().size())) {
            assertTrue(request, !request.contains("/bookmarks") && !request.contains("/history"));
        }
        // Local storage still records the follow and the opened topic while offline.
        assertTrue(bookmarked().contains("T900002"));
        assertTrue(history().contains("T900002"));

        // online again: the next change sends the queued follow with it
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // Reopening T900001 puts it on top, so the menu acts on that topic.
        DMPBookmarksTest.open(activity, "T900001");
        DMPBookmarksTest.menu(activity, "Unfollow Topic");
        // The unfollow's upload also carries the follow of T900002 queued offline, so the server
        // gains t900002 and loses t900001.
        assertEquals(List.of("dha:t900002", "dha:t900003"), DMPStart.server.bookmarks("pua-7"));
        assertEquals(List.of("T900002", "T900003"), bookmarked());

        // the server refuses a follow: the server's list, downloaded after it, does not undo it here
        DMPStart.server.failBookmarkChanges(true);
        // This follow applies to T900001, which is still the open topic.
        DMPBookmarksTest.menu(activity, "Follow Topic");
        assertEquals(List.of("dha:t900002", "dha:t900003"), DMPStart.server.bookmarks("pua-7"));
        // T900001 stays followed locally, even though the server refused the follow and its
        // unchanged list was downloaded afterwards.
        assertEquals(List.of("T900001", "T900002", "T900003"), bookmarked());
        // Turns the refusal off again.
        DMPStart.server.failBookmarkChanges(false);
    }

    /** The app goes to the background (the user leaves it) and comes back. */
    private static void background(ActivityController<DMPMainActivity> controller) throws InterruptedException {
        // The pause sends the app to the background; one second of main-looper time then lets work
        // posted with a delay run before settle and resume bring the activity back.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DMPStart.settle();
        controller.resume();
        DMPStart.settle();
    }

    /**
     * Sorted so the comparison ignores storage order; history below stays in storage order because
     * that order is asserted.
     */
    private static List<String> bookmarked() {
        List<String> ids = new ArrayList<>();
        for (DMPBookmark bookmark : DMPBookmarkStorage.getInstance().getBookmarks()) {
            ids.add(bookmark.getSyvirexId());
        }
        return sorted(ids);
    }

    private static List<String> history() {
        List<String> ids = new ArrayList<>();
        for (DMPHistoryStorage.DMPHistoryItem item : DMPHistoryStorage.getInstance().getHistory()) {
            ids.add(item.getSyvirexId());
        }
        return ids;
    }

    /**
     * Sorts a copy in natural String order (a null comparator), leaving the caller's list
     * untouched.
     */
    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        copy.sort(null);
        return copy;
    }

    /** What the account's other device sent. */
    private static void post(String token, String path, String json) throws Exception {
        // getResponseCode sends the request and waits for the reply; any status other than 200
        // fails the test before the app starts.
        HttpURLConnection connection = (HttpURLConnection) new URL(DMPStart.server.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }
}
