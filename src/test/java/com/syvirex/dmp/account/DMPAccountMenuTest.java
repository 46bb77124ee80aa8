/*
 * Signs in through the Auth0 web flow with a token listing two profiles, installs the complete
 * content, then switches location from the menu. The switch is tried first with no network, where
 * an offline alert is expected, and then online, where it signs in again silently with the other
 * profile number. Logging out from the same menu expires the account, clears the access token and
 * starts the activity anew, and that fresh instance offers the guest option again.
 */
package com.syvirex.dmp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.auth0.android.provider.WebAuthProvider;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.ui.DMPMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

/** The menu's account items: switch location between the token's profiles, and log out. */
@RunWith(RobolectricTestRunner.class)
public class DMPAccountMenuTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
        // The test credentials are set on WebAuthProvider itself, not on an instance, so they are
        // cleared here, after this class's server has stopped.
        WebAuthProvider.setTestCredentials(null);
    }

    @Test
    public void switchLocationSignsInWithTheChosenProfileAndLogOutReturnsToSignIn() throws Exception {
        DMPMainActivity activity = DMPSignIn.start(null).get();
        DMPStart.walk(activity, "Allow");
        long inAnHour = System.currentTimeMillis() + DMPSignIn.HOUR;
        // Entries read custId|name|number: choosing Southside Hospital later sends profile number
        // 2 and leaves custId cust-s selected.
        String[] profiles = {"cust-n|Northside Clinic|1", "cust-s|Southside Hospital|2"};
        // The token names profile "1" as current, so the menu is expected to show Northside
        // Clinic.
        WebAuthProvider.setTestCredentials(DMPSignIn.credentials(DMPSignIn.accessToken(inAnHour, "openid", "1", profiles), "refresh-1", inAnHour));
        activity.findViewById(R.id.btn_auth0_sign_in).performClick();
        DMPStart.settle();
        // The rest of the first-run steps, after sign-in: the complete storage option and its
        // confirmations.
        DMPStart.walk(activity, "Complete: all topics and images|Continue|OK");
        // The menu shows the current location; tapping it lists the token's profiles, so the other
        // one must now appear.
        DMPStart.walk(activity, "Menu|Northside Clinic");
        assertTrue(DMPSignIn.screen(), DMPSignIn.screen().contains("Southside Hospital"));

        // Offline the switch cannot sign in: the user is told.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager connectivity = shadowOf(cm);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // With both network types set to null the app sees no connection; the originals saved
        // above are put back once the alert is dismissed.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        DMPStart.walk(activity, "Southside Hospital");
        assertTrue(DMPSignIn.screen(), DMPSignIn.screen().contains(activity.getString(R.string.dmp_select_location_offline_alert_title)));
        DMPStart.walk(activity, "OK");
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);

        // New credentials carrying profile "2" as current, ready before the switch is tapped.
        WebAuthProvider.setTestCredentials(DMPSignIn.credentials(DMPSignIn.accessToken(inAnHour, "openid", "2", profiles), "refresh-2", inAnHour));
        DMPStart.walk(activity, "Southside Hospital");
        assertEquals("2", WebAuthProvider.getLastParameters().get("eis-currentProfNum"));
        // prompt=none asks the login server to answer without showing any sign-in page.
        assertEquals("none", WebAuthProvider.getLastParameters().get("prompt"));
        DMPAccountHelper account = DMPAccountHelper.getInstance();
        assertEquals("cust-s", account.getAccountName());
        assertEquals("cust-s", DMPApplication.getInstance().getSelectedProfile().get("custId").getAsString());

        DMPStart.walk(activity, "Menu");
        assertTrue(DMPSignIn.screen(), DMPSignIn.screen().contains("Southside Hospital"));
        // The log-out label comes from the app's string resources, so the step matches whatever
        // text the menu shows.
        DMPStart.walk(activity, activity.getString(R.string.hamburger_log_out));
        assertTrue(DMPSignIn.screen(), DMPSignIn.screen().contains(activity.getString(R.string.dmp_log_out_message)));
        DMPStart.walk(activity, "OK");
        assertTrue(account.isAccountExpired());
        assertTrue(TextUtils.isEmpty(account.getAuth0AccessToken()));
        // Logging out starts the main activity again; the test builds that new instance itself, as
        // the system would.
        assertNotNull(DMPSignIn.nextStartedActivity());
        DMPMainActivity restarted = Robolectric.buildActivity(DMPMainActivity.class).setup().get();
        DMPStart.settle();
        assertTrue(DMPStart.texts(restarted.getWindow().getDecorView()).contains("Continue as Guest"));
    }
}
