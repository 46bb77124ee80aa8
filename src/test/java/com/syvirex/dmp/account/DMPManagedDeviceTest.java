package com.syvirex.dmp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.syvirex.dmp.DMPJWT;
import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.updates.model.categories.AssetCategoriesHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A managed device's app restrictions, applied on resume: enterprise token sign-in, preset storage, CE hidden. */
@RunWith(RobolectricTestRunner.class)
public class DMPManagedDeviceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
    }

    @Test
    public void restrictionsSignInWithTheEnterpriseTokenPresetStorageAndHideCE() throws Exception {
        // The token must be known to the server before the restrictions are read, because sign-in
        // happens as the activity resumes.
        DMPStart.server.registerLoginToken("emm-token-1", "acct-emm", "cust-emm");
        DMPStart.device();
        Bundle restrictions = new Bundle();
        restrictions.putString("fmstoken", "emm-token-1");
        restrictions.putString("storage_option", "full");
        restrictions.putBoolean("disable_ce", true);
        Context context = RuntimeEnvironment.getApplication();
        // The restrictions are set before the activity is built, since they are applied on resume
        // and setup() runs through resume.
        shadowOf((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);

        DMPMainActivity activity = Robolectric.buildActivity(DMPMainActivity.class).setup().get();
        DMPStart.settle();
        DMPAccountHelper account = DMPAccountHelper.getInstance();
        assertFalse(account.isAccountExpired());
        // For this sign-in the account name is the account id, not the customer id.
        assertEquals("acct-emm", account.getAccountName());
        assertEquals(DMPAccountHelper.kAuthMethodFMSToken, account.getAuthMethod());
        // The access token must name enterprise as its primary sign-in method.
        assertEquals("enterprise", new DMPJWT(account.getAuth0AccessToken()).getAuthMethodPrimary());
        // disable_ce set to true is what hides the CE button.
        assertTrue(activity.shouldDisableCMEButton());

        DMPStart.walk(activity, "Allow");
        DMPStart.settle();
        // storage_option=full presets a full database with every asset category and turns the install
        // choice off: past the mobile-data prompt the signed-in app is home.
        String screen = DMPSignIn.screen();
        assertFalse(screen, screen.contains("Continue as Guest"));
        assertFalse(screen, screen.contains("Choose What to Install"));
        assertTrue(screen, screen.contains("Browse Topics"));
        DMPDataModule data = DMPDataModule.getInstance();
        // storage_option "full" maps to the "full" database mode.
        assertEquals("full", data.provideDatabaseMode().get());
        assertEquals(AssetCategoriesHelper.ALL_CATEGORIES, data.provideLocalAssetCategories().get());
        assertFalse(data.provideIsNeedToShowInstallOptions().get());
        // It stores no operating mode: the one kept is what the first install chose from the content
        // sizes before the restrictions were read (the lite database, offered by the service).
        assertEquals(DMPOperatingMode.MINIMAL, data.provideNewOperatingMode().get());
        // Both the current and the next operating mode keep the first install's choice.
        assertEquals(DMPOperatingMode.MINIMAL, data.provideCurrentOperatingMode().get());
    }
}
