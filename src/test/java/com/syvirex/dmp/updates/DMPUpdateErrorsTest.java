/*
 * Checks that first-run download failures end in the app's error alerts rather than a crash. For
 * each fault the server is told to inject, startWithFault builds a fresh main activity, settles
 * until an error text appears, taps OK if it is shown and destroys the activity, so the next run
 * begins again from scratch. Last, with the fault cleared, the network is removed after launch and
 * the first-run no-connection message must appear.
 */
package com.syvirex.dmp.updates;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * The first download meets a wrong checksum, a missing file (404), an update answer with
 * success: false and a connection lost before the download: each reaches the app's own error
 * alert, without a crash.
 */
@RunWith(RobolectricTestRunner.class)
public class DMPUpdateErrorsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
    }

    @Test
    public void wrongChecksumMissingFileAndFailureReachTheErrorAlerts() throws Exception {
        DMPStart.device();
        String checksum = startWithFault("checksum");
        assertTrue(checksum, checksum.contains("Content could not be downloaded. Please try again later."));
        String missing = startWithFault("missing");
        assertTrue(missing, missing.contains("Content could not be downloaded. Response code:") && missing.contains("404"));
        String failure = startWithFault("failure");
        assertTrue(failure, failure.contains("Updates are unavailable"));

        // The connection drops after the update check, before the download begins.
        DMPStart.server.setFault(null);
        // A fresh activity with no fault, so the update check succeeds and only the lost
        // connection can stop the download.
        ActivityController<DMPMainActivity> controller = Robolectric.buildActivity(DMPMainActivity.class).setup();
        DMPFirstRunTest.settleHeld();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE));
        // Both wifi and mobile network infos are cleared, so the app sees no connection of either
        // type.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        String noConnection = controller.get().getString(R.string.dmp_no_connection_first_run_message);
        // At most 15 settle rounds, stopping as soon as the message is on screen; the assert then
        // reports the screen if it never appeared.
        for (int i = 0; i < 15 && !DMPStart.screen().contains(noConnection); i++) {
            DMPStart.settle();
        }
        assertTrue(DMPStart.screen(), DMPStart.screen().contains(noConnection));
    }

    /** Starts the app (first run: the initial download starts with the splash) and returns what the screen shows. */
    private static String startWithFault(String fault) throws Exception {
        // The fault stays set on the shared server until replaced, so each call sets its own.
        DMPStart.server.setFault(fault);
        ActivityController<DMPMainActivity> controller = Robolectric.buildActivity(DMPMainActivity.class).setup();
        String screen = "";
        // At most 10 settle rounds, stopping when either error text appears; if neither does, the
        // last screen text is returned and the caller's assert fails showing it.
        for (int i = 0; i < 10 && !screen.contains("Content could not") && !screen.contains("unavailable"); i++) {
            DMPStart.settle();
            screen = DMPStart.screen();
        }
        // Taps OK only when that label is on screen, so the alert is closed before the activity is
        // torn down.
        if (screen.contains(controller.get().getString(R.string.fms_ok))) {
            DMPStart.perform(controller.get(), controller.get().getString(R.string.fms_ok));
            DMPStart.settle();
        }
        // Tears the activity down so the next call starts again with a new activity.
        controller.pause().stop().destroy();
        return screen;
    }
}
