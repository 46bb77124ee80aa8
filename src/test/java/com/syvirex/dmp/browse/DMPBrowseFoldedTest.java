package com.syvirex.dmp.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.auth0.android.provider.WebAuthProvider;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.DHAFoldedHomeButtonFragment;
import com.syvirex.dmp.ui.fragments.DMPDrugListFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

/** A folded group whose content sets are all installed, on a managed device that disables CME; log out keeps only the default set. */
@RunWith(RobolectricTestRunner.class)
public class DMPBrowseFoldedTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is started once for the class and shared by every step of the test.
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        // Credentials set by signIn are static; clearing them keeps a later test class in the same
        // JVM from starting signed in.
        WebAuthProvider.setTestCredentials(null);
        DMPStart.stopServer();
    }

    @Test
    public void foldedGroupLeavesOutTheDisabledCmeButton() throws Exception {
        // The extra scope is what adds the dha-extra content set, and with it installed "Clinical
        // Tools" folds.
        DMPBrowseAccountTest.signIn("folded-user", "openid search:dha-extra");
        DMPStart.device();
        Bundle restrictions = new Bundle();
        // The managed-device setting that leaves CME out. It is set before the activity is built,
        // so it is already in place when the app starts.
        restrictions.putBoolean("disable_ce", true);
        shadowOf((RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);
        DMPMainActivity activity = Robolectric.buildActivity(DMPMainActivity.class).setup().get();
        DMPStart.settle();
        DMPStart.walk(activity, DMPBrowseAccountTest.SIGN_IN_TO_HOME);
        // Installing the second content set can outlast the walk: finish the install screen and its alert.
        for (int i = 0; i < 4 && (DMPStart.screen().contains("[button] Next") || DMPStart.screen().contains("[button] OK")); i++) {
            // Next is tapped while the install screen shows, then OK for its alert. At most four
            // taps, so a screen that never clears falls through to the assertions instead of
            // looping.
            DMPStart.walk(activity, DMPStart.screen().contains("[button] Next") ? "Next" : "OK");
        }

        // With dha and dha-extra installed "Clinical Tools" is folded: its items are not on the home screen.
        String home = DMPStart.screen();
        assertTrue(home, home.contains("Clinical Tools") && home.contains("Browse Topics") && home.contains("Custom Skills"));
        // Drugs A-Z sits inside the folded group, so it is not on the home screen itself.
        assertFalse(home, home.contains("Drugs A-Z"));

        DMPBrowseTest.tap(activity, "Clinical Tools");
        assertTrue(String.valueOf(DMPBrowseTest.top(activity)), DMPBrowseTest.top(activity) instanceof DHAFoldedHomeButtonFragment);
        String group = DMPStart.screen();
        assertTrue(group, group.contains("Calculators") && group.contains("Drugs A-Z") && group.contains("Drug Interaction Checker"));
        // CME is missing even inside the group, because of the restriction set above.
        assertFalse(group, group.contains("CME"));

        DMPBrowseTest.tap(activity, "Drugs A-Z");
        assertTrue(String.valueOf(DMPBrowseTest.top(activity)), DMPBrowseTest.top(activity) instanceof DMPDrugListFragment);
        assertEquals("Drugs A-Z", DMPBrowseTest.top(activity).getTitle());

        // Logging out leaves only the default content set: dha-extra came with the token's scope.
        DMPAccountHelper.getInstance().makeLogOut();
        // Only dha is left; the token's extra set goes with the log out.
        assertEquals(Set.of("dha"), DMPApplication.getInstance().getContentIds());
    }
}
