package com.syvirex.dmp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.ui.DMPMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opening the app from an access link: its token is validated; refused shows the server's reason, accepted passes sign-in. */
@RunWith(RobolectricTestRunner.class)
public class DMPAccessLinkTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
    }

    @Test
    public void refusedLinkShowsTheServersReasonAndAnAcceptedOnePassesSignIn() throws Exception {
        Intent refused = new Intent(Intent.ACTION_VIEW, Uri.parse("dmp://access/unknown-token"));
        // Flags 0 ask the package manager which activity the manifest's intent filters give this
        // link; a null result means no filter matches.
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(refused, 0);
        assertNotNull("no activity takes access links", handler);
        assertEquals(DMPMainActivity.class.getName(), handler.activityInfo.name);

        DMPMainActivity activity = DMPSignIn.start(refused).get();
        // The start screen asks for "Allow" first, as in DMPStart.TO_HOME; the token's refusal
        // only shows after it.
        DMPStart.walk(activity, "Allow");
        String screen = DMPSignIn.screen();
        assertTrue(screen, screen.contains("The login token is not valid"));
        assertTrue(screen, screen.contains("Continue as Guest"));
        DMPAccountHelper account = DMPAccountHelper.getInstance();
        assertTrue(account.isAccountExpired());
        // Dismisses the refusal before the second launch.
        DMPStart.walk(activity, "OK");

        // Registered before the launch, so the start's validation finds it and signs in as
        // acct-link.
        DMPStart.server.registerLoginToken("link-token-1", "acct-link", "cust-link");
        activity = DMPSignIn.start(new Intent(Intent.ACTION_VIEW, Uri.parse("dmp://access/link-token-1"))).get();
        DMPStart.settle();
        // Only the new activity's own window is read here.
        screen = DMPStart.texts(activity.getWindow().getDecorView());
        assertFalse(screen, screen.contains("Continue as Guest"));
        assertTrue(screen, screen.contains("Choose What to Install"));
        assertFalse(account.isAccountExpired());
        assertEquals("acct-link", account.getAccountName());
        assertEquals(DMPAccountHelper.kAuthMethodFMSToken, account.getAuthMethod());
    }
}
