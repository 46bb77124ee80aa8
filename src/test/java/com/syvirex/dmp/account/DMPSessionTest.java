package com.syvirex.dmp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.auth0.android.provider.WebAuthProvider;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.DMPAuthenticationFragment;
import com.zalnolin.fmslib.FMSPreferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A web sign-in's session: signed in and on, refreshed on the next launch, renewed or ended when it expires at home. */
@RunWith(RobolectricTestRunner.class)
public class DMPSessionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
        // The test credentials are static, so they are cleared before later test classes run.
        WebAuthProvider.setTestCredentials(null);
    }

    @Test
    public void webSignInIsKeptRefreshedOnLaunchAndEndsWhenItCannotBeRenewed() throws Exception {
        ActivityController<DMPMainActivity> first = DMPSignIn.start(null);
        DMPStart.walk(first.get(), "Allow");
        DMPAccountHelper account = DMPAccountHelper.getInstance();

        // Signed in on the web: the credentials are due for renewal, the token is good for an hour.
        long now = System.currentTimeMillis();
        // Good for an hour, with one profile whose number matches the current profile number 1.
        String tokenA = DMPSignIn.accessToken(now + DMPSignIn.HOUR, "openid profile", "1", "cust-a|Northside Clinic|1");
        // These credentials expired a second ago, so the credentials manager refreshes them rather
        // than using them as they are.
        WebAuthProvider.setTestCredentials(DMPSignIn.credentials(tokenA, "refresh-a", now - 1000));
        first.get().findViewById(R.id.btn_auth0_sign_in).performClick();
        DMPStart.settle();
        assertEquals(DMPAccountHelper.kAuthMethodPUA, account.getAuthMethod());
        assertEquals("cust-a", account.getAccountName());
        // The selected profile is the token's profile whose number is the current one.
        assertEquals("cust-a", DMPApplication.getInstance().getSelectedProfile().get("custId").getAsString());
        assertEquals("AUTH0_SIGN_IN", FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, DMPAuthenticationFragment.kLastAuthenticationTabType));
        assertTrue(DMPSignIn.screen(), DMPSignIn.screen().contains("Choose What to Install"));
        DMPStart.walk(first.get(), "Complete: all topics and images|Continue|OK");
        // The first launch is stopped so the next one starts as a fresh launch.
        first.pause().stop();

        // The next launch refreshes the stored credentials through the credentials manager and goes home.
        String tokenB = DMPSignIn.accessToken(now + 2 * DMPSignIn.HOUR, "openid profile", "1", "cust-a|Northside Clinic|1");
        WebAuthProvider.setTestCredentials(DMPSignIn.credentials(tokenB, "refresh-b", now - 1000));
        ActivityController<DMPMainActivity> second = DMPSignIn.start(null);
        DMPStart.settle();
        // The stored access token is the refreshed one.
        assertEquals(tokenB, account.getAuth0AccessToken());
        String home = DMPStart.texts(second.get().getWindow().getDecorView());
        assertTrue(home, home.contains("Menu"));

        // At home the session's time is up: it is renewed through the credentials manager.
        DMPDataModule.getInstance().provideAccountAccessThroughPreferences().set(System.currentTimeMillis() - 1000);
        second.pause().resume();
        DMPStart.settle();
        assertFalse(account.isAccountExpired());

        // Up again, and the renewal is refused: the expired alert, then log out back to sign-in.
        DMPDataModule.getInstance().provideAccountAccessThroughPreferences().set(System.currentTimeMillis() - 1000);
        // With no test credentials, the renewal is refused.
        WebAuthProvider.setTestCredentials(null);
        second.pause().resume();
        DMPStart.settle();
        String screen = DMPSignIn.screen();
        assertTrue(screen, screen.contains(second.get().getString(R.string.dmp_session_expired_title)));
        DMPStart.perform(second.get(), "OK");
        DMPStart.settle();
        assertTrue(TextUtils.isEmpty(account.getAuth0AccessToken()));
        // Logging out asks the system to start the activity again. Robolectric does not start it,
        // so the restarted activity is built by hand.
        assertNotNull(DMPSignIn.nextStartedActivity());
        DMPMainActivity restarted = Robolectric.buildActivity(DMPMainActivity.class).setup().get();
        DMPStart.settle();
        assertTrue(DMPStart.texts(restarted.getWindow().getDecorView()).contains("Continue as Guest"));

        // Signed in again, the next launch's renewal brings a token that names no profile: it goes home.
        String tokenC = DMPSignIn.accessToken(now + 2 * DMPSignIn.HOUR, "openid profile", "1", "cust-a|Northside Clinic|1");
        WebAuthProvider.setTestCredentials(DMPSignIn.credentials(tokenC, "refresh-c", now - 1000));
        restarted.findViewById(R.id.btn_auth0_sign_in).performClick();
        DMPStart.settle();
        // A token with no profiles at all, only the current profile number.
        String noProfile = DMPSignIn.accessToken(now + 2 * DMPSignIn.HOUR, "openid profile", "1");
        WebAuthProvider.setTestCredentials(DMPSignIn.credentials(noProfile, "refresh-d", now - 1000));
        DMPMainActivity renewed = DMPSignIn.start(null).get();
        // The renewed token is stored even though it names no profile.
        assertEquals(noProfile, account.getAuth0AccessToken());
        assertTrue(DMPStart.texts(renewed.getWindow().getDecorView()).contains("Menu"));

        // The launch after that, the renewal is refused: signed out at sign-in, not taken on.
        WebAuthProvider.setTestCredentials(null);
        DMPMainActivity refused = DMPSignIn.start(null).get();
        // A refused renewal on launch clears the stored token.
        assertTrue(TextUtils.isEmpty(account.getAuth0AccessToken()));
        assertTrue(DMPStart.texts(refused.getWindow().getDecorView()), DMPStart.texts(refused.getWindow().getDecorView()).contains("Continue as Guest"));
    }
}
