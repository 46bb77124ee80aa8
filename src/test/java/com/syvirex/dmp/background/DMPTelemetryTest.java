/*
 * Checks in one test that telemetry and analytics events leave the app and reach the local server.
 * After the guest walk to home, it scans every telemetry entry the server received. Each entry
 * must carry the storage-option and recent-update-notify fields, the last mobile-auth-succeeded
 * entry must describe a guest sign-in from this package and device, and at least one entry must
 * carry a guest custid. The test then opens a topic and advances the main looper so the analytics
 * upload runs, and looks for a "Topic - viewed" event among the events the server received.
 */
package com.syvirex.dmp.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSDevice;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Telemetry entries reach the telemetry service with the app's additional information; analytics events
 * reach the analytics server through the Amplitude SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class DMPTelemetryTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
    }

    @Test
    public void telemetryAndAnalyticsReachTheirServices() throws Exception {
        DMPMainActivity activity = DMPStart.launch();
        DMPStart.walk(activity, DMPStart.TO_HOME);

        // The guest sign-in was reported, with the app, the device and the app's own information.
        JsonObject signIn = null;
        boolean sentAsGuest = false;
        for (JsonObject received : DMPStart.server.telemetry()) {
            // Each received object holds the telemetry entry under its json key.
            JsonObject entry = received.getAsJsonObject("json");
            if (entry.get("entry").getAsString().equals("mobile-auth-succeeded")) {
                signIn = entry;
            }
            JsonObject additional = entry.getAsJsonObject("additional");
            // The failure message is the entry itself, so a missing field shows which entry lacked
            // it.
            assertTrue(entry.toString(), additional.has("storage-option") && additional.has("recent-update-notify"));
            // The |= keeps the flag true once any entry carried custid "guest"; an entry without
            // custid leaves it unchanged.
            sentAsGuest |= additional.has("custid") && additional.get("custid").getAsString().equals("guest");
        }
        // If no sign-in entry matched, the failure message lists everything the server received.
        assertNotNull(DMPStart.server.telemetry().toString(), signIn);
        assertEquals("guest", signIn.getAsJsonObject("arguments").get("type").getAsString());
        assertEquals(activity.getPackageName(), signIn.get("app_id").getAsString());
        assertEquals(FMSDevice.getSubscriptionId(), signIn.get("device_id").getAsString());
        assertTrue(sentAsGuest);

        // Reading a topic is an analytics event; the SDK uploads its events after its upload period.
        activity.openDocumentWithAnchorAndTitle(new DMPDocumentId("dha", "T900001"), null, "Atrial Fibrillation", false);
        DMPStart.settle();
        // Advances the main looper's clock by 31 seconds so work the SDK scheduled for later runs
        // now; the settle calls around it let the topic finish opening and the upload complete.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        DMPStart.settle();
        JsonObject topicViewed = null;
        for (JsonObject event : DMPStart.server.amplitudeEvents()) {
            // If several events match, the last one is kept.
            if (event.get("event_type").getAsString().equals("Topic - viewed")) {
                topicViewed = event;
            }
        }
        assertNotNull(DMPStart.server.amplitudeEvents().toString(), topicViewed);
        assertEquals("Atrial Fibrillation", topicViewed.getAsJsonObject("event_properties").get("title").getAsString());
        assertEquals(activity.getString(R.string.dmp_amplitude_api_key), topicViewed.get("api_key").getAsString());
    }
}
