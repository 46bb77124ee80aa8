/*
 * Checks the web sign-in tab as opened from a link with a cust parameter. WebAuthProvider's test
 * hooks record each sign-in's parameters and hand back whatever credentials were set. With no
 * credentials the sign-in is cancelled, and with a token lacking openid it is refused for scopes.
 * After a second link it succeeds with a token that lists no profiles.
 */
package com.syvirex.dmp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.auth0.android.provider.WebAuthProvider;
import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.ui.DMPMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The web sign-in tab, opened from a /pua?cust= link: refused until an account is handed in, scopes checked. */
@RunWith(RobolectricTestRunner.class)
public class DMPWebSignInTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
        // The test credentials are static, so they are cleared to keep them from reaching later
        // test classes.
        WebAuthProvider.setTestCredentials(null);
    }

    @Test
    public void signInCarriesTheLinksHintAndNeedsAnAccountWithTheRequiredScopes() throws Exception {
        // The link's cust value, cust-77, is what the sign-in must send as its login hint.
        ActivityController<DMPMainActivity> controller = DMPSignIn.start(new Intent(Intent.ACTION_VIEW, Uri.parse("dmp://access/pua?cust=cust-77")));
        DMPMainActivity activity = controller.get();
        DMPStart.walk(activity, "Allow");
        DMPAccountHelper account = DMPAccountHelper.getInstance();

        // No credentials are set yet, so this sign-in ends cancelled, and the toast says so.
        activity.findViewById(R.id.btn_auth0_sign_in).performClick();
        DMPStart.settle();
        assertEquals("cust-77", WebAuthProvider.getLastParameters().get("login_hint"));
        // A prompt of "login" is sent with every sign-in checked here.
        assertEquals("login", WebAuthProvider.getLastParameters().get("prompt"));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("canceled"));
        assertTrue(DMPSignIn.screen(), DMPSignIn.screen().contains("Continue as Guest"));
        assertTrue(account.isAccountExpired());

        long inAnHour = System.currentTimeMillis() + DMPSignIn.HOUR;
        // The scope is only "profile", without "openid". The expiry is an hour ahead, so the
        // refusal can come only from the missing scope.
        String noScopes = DMPSignIn.accessToken(inAnHour, "profile", "1", "cust-77|Northside Clinic|1");
        // The credentials expire in an hour, not in the past, so the credentials manager has no
        // reason to refresh them.
        WebAuthProvider.setTestCredentials(DMPSignIn.credentials(noScopes, "refresh-1", inAnHour));
        activity.findViewById(R.id.btn_auth0_sign_in).performClick();
        DMPStart.settle();
        String screen = DMPSignIn.screen();
        assertTrue(screen, screen.contains(activity.getString(R.string.dmp_auth0_required_scopes_missing_title)));
        assertTrue(account.isAccountExpired());
        // After the refusal the auth method stays unauthorized, and not a signed-in method.
        assertEquals(DMPAccountHelper.kAuthMethodUnauthorized, account.getAuthMethod());

        // A later link with another hint opens a new sign-in screen, whose sign-in carries that hint; an
        // account whose token names no profile is signed in all the same.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dmp://access/pua?cust=cust-88")));
        // The second link reaches the same activity through newIntent, and its hint replaces
        // cust-77.
        DMPStart.settle();
        // No profile strings are passed, so the token's profiles list is empty.
        String noProfile = DMPSignIn.accessToken(inAnHour, "openid", "1");
        WebAuthProvider.setTestCredentials(DMPSignIn.credentials(noProfile, "refresh-2", inAnHour));
        activity.findViewById(R.id.btn_auth0_sign_in).performClick();
        DMPStart.settle();
        // The hint comes from the latest link, cust-88, and not from the first.
        assertEquals("cust-88", WebAuthProvider.getLastParameters().get("login_hint"));
        assertFalse(account.isAccountExpired());
        assertTrue(DMPSignIn.screen(), DMPSignIn.screen().contains("Browse Topics"));
    }
}
