/*
 * A test that drives a fresh device through first run. It taps Allow and Continue as Guest, then
 * leaves and resumes the storage screen while its sizes load. It chooses Complete and compares the
 * size shown with the sum the server reports. It continues to the progress pages, sends a
 * changes-database progress event on RxBus, waits for the complete state and taps Next to reach
 * home. Last, it checks the database files and asset folders on disk, the update-done flag,
 * operating mode 3 and both cache downloads. settleHeld is used until progress starts, and
 * DMPStart.settle after that.
 */
package com.syvirex.dmp.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.updates.events.DownloadProgressEvent;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.rxbus.RxBus;
import com.syvirex.dmp.utils.rxbus.UpdateEvents;
import com.zalnolin.fmslib.FMSUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** First run: storage options with the stand-in's sizes, the progress pages, "complete", Next, home. */
@RunWith(RobolectricTestRunner.class)
public class DMPFirstRunTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
    }

    /** Idles the main looper but holds back the services the app starts, so the downloads wait. */
    static void settleHeld() throws InterruptedException {
        // Forty rounds of idling the main looper and sleeping 50 ms, about two seconds of wall
        // time. This lets posted work reach the main thread between steps.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @Test
    public void firstRunShowsSizesAndProgressThenCompleteAndHome() throws Exception {
        DMPStart.device();
        ActivityController<DMPMainActivity> controller = Robolectric.buildActivity(DMPMainActivity.class).setup();
        DMPMainActivity activity = controller.get();
        settleHeld();
        // The two labels are split on a pipe, escaped because split takes a regex.
        for (String step : "Allow|Continue as Guest".split("\\|")) {
            DMPStart.perform(activity, step);
            settleHeld();
        }
        // The storage options screen is left and resumed while its sizes are still being fetched.
        DMPStart.perform(activity, "OK");
        // Runs the tap's pending fragment transaction before pause and resume, so the storage
        // screen itself is left and resumed.
        activity.getSupportFragmentManager().executePendingTransactions();
        controller.pause().resume();
        settleHeld();
        DMPStart.perform(activity, "Complete: all topics and images");
        settleHeld();
        // Posts "{}" to the same content-sizes endpoint, so the expected number follows whatever
        // the server reports and is not hard-coded.
        JsonObject sizes = JsonParser.parseString(post("/mobl-content/app/4/content-sizes")).getAsJsonObject().getAsJsonObject("response");
        JsonObject assets = sizes.getAsJsonObject("assets");
        // Sums the full database and the five asset sizes, then formats the total with the same
        // FMSUtils call and flag the screen is expected to use.
        long all = sizes.getAsJsonObject("databases").get("full").getAsLong() + assets.get("calculator").getAsLong()
                + assets.get("css").getAsLong() + assets.get("script").getAsLong() + assets.get("thumbnail").getAsLong()
                + assets.get("image").getAsLong();
        assertEquals(FMSUtils.humanReadableByteCount(all, true),
                ((TextView) activity.findViewById(R.id.textViewFullSize)).getText().toString());

        DMPStart.perform(activity, "Continue");
        settleHeld();
        String progress = DMPStart.screen();
        // The first page of progress shows the first entry of install_progress_titles.
        assertTrue(progress, progress.contains(activity.getResources().getStringArray(R.array.install_progress_titles)[0]));
        // The first progress the resumed screen hears is the changes database's, which has no status of its own.
        UpdateEvents.UpdateChangesDownloadProgress changes = new UpdateEvents.UpdateChangesDownloadProgress();
        // The event is built and sent by hand with DownloadProgressEvent(0, 1), so the resumed
        // screen's first progress comes from the changes database.
        changes.downloadProgressEvent = new DownloadProgressEvent(0, 1);
        RxBus.getInstance().send(changes);

        // Up to five settle rounds, stopping early once the complete container is shown.
        for (int i = 0; i < 5 && !activity.findViewById(R.id.install_progress_complete_container).isShown(); i++) {
            DMPStart.settle();
        }
        assertTrue(DMPStart.screen(), activity.findViewById(R.id.install_progress_complete_container).isShown());
        // After completion, the status line reads the database-install status string.
        assertEquals(activity.getString(R.string.status_install_database), ((TextView) activity.findViewById(R.id.textViewStatus)).getText().toString());
        DMPStart.perform(activity, "Next");
        DMPStart.settle();
        String home = DMPStart.screen();
        assertTrue(home, home.contains("Drugs A-Z"));

        DMPDatabaseHelper db = DMPDatabaseHelper.getInstanceForContentId("dha");
        assertTrue(db.getFileToDb().isFile());
        assertTrue(db.getFileToChangesDb().isFile());
        // The six asset folders must sit beside the main database file.
        for (String folder : new String[]{"css", "templates", "script", "calculator", "thumbnail", "image"}) {
            assertTrue(folder, new File(db.getFileToDb().getParentFile(), folder).isDirectory());
        }
        assertTrue(DMPDataModule.getInstance().provideUpdateDataDone().get());
        // Choosing Complete leaves current operating mode 3.
        assertEquals(3, DMPDataModule.getInstance().provideCurrentOperatingMode().get());
        // Every cache the update lists is downloaded, not only the first.
        String requests = DMPStart.server.requests().toString();
        assertTrue(requests, requests.contains("/caches-offline.zip") && requests.contains("/caches-units.zip"));
    }

    static String post(String path) throws Exception {
        // POSTs the UTF-8 body "{}" to the server's base URL plus path and returns the response
        // body as a UTF-8 string. HttpURLConnection's getInputStream throws on an error status, so
        // a failed call surfaces as an exception.
        HttpURLConnection connection = (HttpURLConnection) new URL(DMPStart.server.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
