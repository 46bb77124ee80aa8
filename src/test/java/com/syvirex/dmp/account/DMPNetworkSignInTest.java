/*
 * Checks the institutional network sign-in tab against a network account registered on the test
 * server. The tab's button is clicked first while the account has no scopes, which is refused, and
 * again after "openid" is added, which signs in and remembers the tab. Finally the stored access
 * time is moved into the past, and a pause and resume show the remembered tab signing in again
 * without the expired alert.
 */
package com.syvirex.dmp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import contentservice.ContentServer;

/** The institutional network tab: a token with the required scopes signs in, and the tab renews the session later. */
@RunWith(RobolectricTestRunner.class)
public class DMPNetworkSignInTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
    }

    @Test
    public void networkTokenNeedsTheRequiredScopesSignsInAndIsUsedAgainWhenTheSessionExpires() throws Exception {
        ActivityController<DMPMainActivity> controller = DMPSignIn.start(null);
        DMPMainActivity activity = controller.get();
        DMPStart.walk(activity, "Allow");
        DMPAccountHelper account = DMPAccountHelper.getInstance();

        // The account's scopes start empty, so the first sign-in lacks the required scopes.
        ContentServer.Account network = new ContentServer.Account("acct-ip", "cust-ip");
        DMPStart.server.registerNetworkAccount(network);
        activity.findViewById(R.id.btn_apigee_network_sign_in).performClick();
        DMPStart.settle();
        String screen = DMPSignIn.screen();
        assertTrue(screen, screen.contains(activity.getString(R.string.dmp_auth0_required_scopes_missing_title)));
        // A refused sign-in leaves the account expired.
        assertTrue(account.isAccountExpired());
        DMPStart.walk(activity, "OK");

        // The scope is added to the same object the server holds, so the second click sees it
        // without registering again.
        network.scopes.add("openid");
        activity.findViewById(R.id.btn_apigee_network_sign_in).performClick();
        DMPStart.settle();
        assertFalse(account.isAccountExpired());
        assertEquals(DMPAccountHelper.kAuthMethodIP, account.getAuthMethod());
        // The account name is taken from the customer id, "cust-ip", and not from the account id.
        assertEquals("cust-ip", account.getAccountName());
        // The tab type is saved in the default preferences, and the renewal at the end depends on
        // it.
        assertEquals("APIGEE_INSTITUTIONAL_NETWORK",
                     FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, DMPAuthenticationFragment.kLastAuthenticationTabType));
        assertTrue(DMPSignIn.screen(), DMPSignIn.screen().contains("Choose What to Install"));

        // At home the session's time is up: the remembered tab signs in on the network again.
        DMPStart.walk(activity, "Complete: all topics and images|Continue|OK");
        // One second in the past is enough for the resume to find the session's time over.
        DMPDataModule.getInstance().provideAccountAccessThroughPreferences().set(System.currentTimeMillis() - 1000);
        controller.pause().resume();
        DMPStart.settle();
        assertFalse(account.isAccountExpired());
        assertEquals(DMPAccountHelper.kAuthMethodIP, account.getAuthMethod());
        assertFalse(DMPSignIn.screen(), DMPSignIn.screen().contains(activity.getString(R.string.dmp_session_expired_title)));
    }
}
