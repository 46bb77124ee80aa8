/*
 * A test of the first start on a fresh device. The mobile-data question shows on the splash while
 * guest access is hidden. Choosing disable dismisses the question, shows the guest access button
 * and leaves mobile data switched off.
 */
package com.syvirex.dmp.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DMPLaunchTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
    }

    @Test
    public void firstStartAsksAboutMobileDataThenOffersGuestAccess() throws Exception {
        DMPStart.device();
        // Builds the activity directly with Robolectric, not through DMPStart.launch, then settles
        // once so the splash and its alert can be read.
        DMPMainActivity activity = Robolectric.buildActivity(DMPMainActivity.class).setup().get();
        DMPStart.settle();

        String splash = DMPStart.screen();
        assertTrue(splash, splash.contains(activity.getString(R.string.dmp_initial_mobile_data_alert_title)));
        assertFalse(guestAccessShown(activity));

        // Taps the alert's disable button, found by its string-resource label.
        DMPStart.perform(activity, activity.getString(R.string.dmp_initial_mobile_data_alert_disable));
        DMPStart.settle();

        String signIn = DMPStart.screen();
        assertFalse(signIn, signIn.contains(activity.getString(R.string.dmp_initial_mobile_data_alert_title)));
        assertTrue(signIn, guestAccessShown(activity));
        // The choice persists, so FMSUtils then reports mobile data as disabled.
        assertFalse(FMSUtils.isMobileDataEnabled());
    }

    private static boolean guestAccessShown(DMPMainActivity activity) {
        // Returns false both when the button is missing from the layout and when it is present but
        // not shown.
        View guest = activity.findViewById(R.id.btn_guest_access);
        return guest != null && guest.isShown();
    }
}
