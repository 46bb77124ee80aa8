/*
 * A test that reaches Settings with the DMPMenuTest helpers, checks the five row labels, and then
 * exercises each setting in one ordered pass. It toggles mobile data against FMSUtils' online
 * state. It toggles notifications against the stored flag and a telemetry entry. It moves the text
 * size slider against the stored font size and the reader's HTML. It picks Lite storage against
 * the new operating mode and an /updates request. It sets dark mode against AppCompat's default
 * and the stored night mode. Each section goes back to the settings list before the next one
 * starts.
 */
package com.syvirex.dmp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.gson.JsonObject;
import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.zalnolin.fmslib.FMSUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Menu → Settings: each row opens its screen and each setting changes what it says. */
@RunWith(RobolectricTestRunner.class)
public class DMPSettingsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
    }

    @Test
    public void eachSettingChangesWhatItSays() throws Exception {
        DMPMainActivity activity = DMPStart.launch();
        DMPStart.walk(activity, DMPStart.TO_HOME);
        DMPMenuTest.openMenu(activity);
        DMPMenuTest.tap(activity, "Settings");
        String rows = DMPStart.screen();
        for (String row : new String[]{"Text Size", "Storage Options", "Mobile Data", "Notifications", "Dark Mode"}) {
            assertTrue(rows, rows.contains(row));
        }

        // Mobile data: allowed at the first start; switched off, a mobile connection no longer counts as online.
        DMPMenuTest.tap(activity, "Mobile Data");
        assertTrue(FMSUtils.isOnline());
        DMPMenuTest.tap(activity, "Download content over mobile data");
        assertFalse(FMSUtils.isMobileDataEnabled());
        assertFalse(FMSUtils.isOnline());
        // Tapping the row a second time switches mobile data back on. This restores online state
        // for the later Lite change, which must reach /updates.
        DMPMenuTest.tap(activity, "Download content over mobile data");
        assertTrue(FMSUtils.isOnline());
        back(activity);

        // Update notifications: stored and reported to telemetry.
        boolean notify = DMPUserSettings.getInstance().getRecentUpdateNotifications();
        DMPMenuTest.tap(activity, "Notifications");
        DMPMenuTest.tap(activity, "Notify me about topic updates");
        assertEquals(!notify, DMPUserSettings.getInstance().getRecentUpdateNotifications());
        // The sleep gives the telemetry post time to reach the server. The loop keeps the last
        // matching entry, which is the one for this toggle.
        Thread.sleep(500);
        JsonObject toggled = null;
        for (JsonObject entry : DMPStart.server.telemetry()) {
            if (entry.get("json").getAsJsonObject().get("entry").getAsString().equals("recent-update-notify-toggled")) {
                toggled = entry.get("json").getAsJsonObject();
            }
        }
        assertEquals(notify ? "off" : "on", toggled.getAsJsonObject("arguments").get("state").getAsString());
        back(activity);

        // Text size: stored as the slider moves.
        DMPMenuTest.tap(activity, "Text Size");
        SeekBar slider = activity.findViewById(R.id.textSizeSeekBar);
        slider.setProgress(slider.getMax());
        // Moving the slider to its maximum stores a font size of 30.
        assertEquals(30, DMPUserSettings.getInstance().getFontSize());
        // The reader lays out the next topic at that size.
        DMPMenuTest.closeToHome(activity);
        DMPMenuTest.tap(activity, "Drugs A-Z");
        DMPMenuTest.tap(activity, "Metformin");
        List<View> views = new ArrayList<>();
        // Walks the topic's views and keeps the data of the last WebView loaded with a base URL.
        // If there is no such WebView, page stays "" and the contains check fails.
        DMPStart.collect(DMPMenuTest.top(activity).getView(), views);
        String page = "";
        for (View view : views) {
            if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
                page = shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
            }
        }
        assertTrue(page, page.contains("font-size: 30"));
        // Two backs pop the topic and the list to reach home; then the menu and Settings are
        // opened again.
        back(activity);
        back(activity);
        DMPMenuTest.openMenu(activity);
        DMPMenuTest.tap(activity, "Settings");

        // Storage options: installed complete; choosing Lite sets the new operating mode and updates.
        DMPMenuTest.tap(activity, "Storage Options");
        // The request count is taken first, so only the requests made by the storage change are
        // searched.
        int before = DMPStart.server.requests().size();
        DMPMenuTest.tap(activity, "Lite: text only, read images online");
        DMPMenuTest.tap(activity, "Continue");
        // Lite gives new operating mode 1. By contrast, the first-run test expects current mode 3
        // after Complete.
        assertEquals(1, DMPDataModule.getInstance().provideNewOperatingMode().get());
        String asked = String.join("\n", DMPStart.server.requests().subList(before, DMPStart.server.requests().size()));
        assertTrue(asked, asked.contains("/updates"));

        // Dark mode: stored and applied (AppCompat recreates the activity in night mode).
        DMPMenuTest.tap(activity, "Dark Mode");
        DMPMenuTest.tap(activity, activity.getString(R.string.dmp_dark_mode_dark));
        // Night mode is both applied globally through AppCompat and stored in the data module.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, DMPDataModule.getInstance().provideNightMode().get());
    }

    static void back(DMPMainActivity activity) throws InterruptedException {
        // Settles after back, so the popped screen is in place before the next tap.
        activity.onBackPressed();
        DMPStart.settle();
    }
}
