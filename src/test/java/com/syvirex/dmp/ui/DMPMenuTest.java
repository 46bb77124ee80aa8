/*
 * A test that opens the home drawer, checks its version line, and then taps each item in turn. For
 * each item it checks what appears: a web page with a given asset URL, a fragment type on top of
 * the navigation stack, or an outgoing VIEW intent. Between items it closes back to home. The
 * static helpers are package-visible and are used by the Feedback and Settings tests too. Taps
 * find items by their label, so each item is opened only after the drawer is open again, and
 * closeToHome checks that the drawer ends closed.
 */
package com.syvirex.dmp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.fragments.DMPBaseHomeFragment;
import com.syvirex.dmp.ui.fragments.DMPFeedbackFragment;
import com.syvirex.dmp.ui.fragments.DMPHamburgerAcknowledgementsFragment;
import com.syvirex.dmp.ui.fragments.DMPHamburgerSettingsFragment;
import com.syvirex.dmp.ui.fragments.DMPHamburgerWebBrowser;
import com.syvirex.dmp.ui.fragments.DMPUpdateStatusFragment;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The home screen's Menu button and what each item of the drawer opens. */
@RunWith(RobolectricTestRunner.class)
public class DMPMenuTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
    }

    @Test
    public void eachMenuItemOpensWhatItNamesAndClosingReturnsHome() throws Exception {
        DMPMainActivity activity = DMPStart.launch();
        DMPStart.walk(activity, DMPStart.TO_HOME);

        openMenu(activity);
        String menu = DMPStart.screen();
        // The expected version comes from FMSApplication, so the check follows the build's version
        // name.
        assertTrue(menu, menu.contains("Version " + FMSApplication.getInstance().getVersionName()));

        tap(activity, "About");
        // Tapping an item closes the drawer before the page is shown.
        assertFalse(drawer(activity).isDrawerOpen(Gravity.LEFT));
        assertEquals("file:///android_asset/files/about.html", page(activity, DMPHamburgerWebBrowser.class));
        closeToHome(activity);

        openMenu(activity);
        tap(activity, "Privacy Policy & Terms of Use");
        assertEquals("file:///android_asset/files/tos.html", page(activity, DMPHamburgerWebBrowser.class));
        closeToHome(activity);

        openMenu(activity);
        tap(activity, "Check for Updates");
        assertTrue(top(activity) instanceof DMPUpdateStatusFragment);
        closeToHome(activity);

        openMenu(activity);
        tap(activity, "Feedback");
        assertTrue(top(activity) instanceof DMPFeedbackFragment);
        // Feedback has Send in place of a close button: back returns home with the menu open again.
        activity.onBackPressed();
        DMPStart.settle();
        assertTrue(top(activity) instanceof DMPBaseHomeFragment);
        assertTrue(drawer(activity).isDrawerOpen(Gravity.LEFT));

        tap(activity, "Acknowledgements");
        assertTrue(top(activity) instanceof DMPHamburgerAcknowledgementsFragment);
        closeToHome(activity);

        openMenu(activity);
        tap(activity, "Settings");
        assertTrue(top(activity) instanceof DMPHamburgerSettingsFragment);
        closeToHome(activity);

        openMenu(activity);

        tap(activity, "Help");
        // Help pushes no fragment; it starts an ACTION_VIEW activity on the help URL. Robolectric
        // records that intent on the application's shadow, and getNextStartedActivity returns it.
        Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(activity.getString(R.string.dmp_hamburger_help_url), help.getDataString());
        // Home stays on top after Help, because the intent leaves the app's own stack untouched.
        assertTrue(top(activity) instanceof DMPBaseHomeFragment);
        // Location and Log out are the account items: DMPAccountMenuTest drives them.
    }

    static DrawerLayout drawer(DMPMainActivity activity) {
        return activity.findViewById(R.id.debug_drawer_layout);
    }

    /** Taps Menu on the home screen and lets the drawer slide in. */
    static void openMenu(DMPMainActivity activity) throws InterruptedException {
        // Checks that the drawer is open right after the tap, so later taps can find its items.
        tap(activity, activity.getString(R.string.dmp_home_menu_button));
        assertTrue(drawer(activity).isDrawerOpen(Gravity.LEFT));
    }

    static void tap(DMPMainActivity activity, String label) throws InterruptedException {
        // Each tap is followed by a settle, so callers can read the screen or the stack right
        // after the transition.
        DMPStart.perform(activity, label);
        DMPStart.settle();
    }

    static FMSFragment top(DMPMainActivity activity) {
        // The top fragment of the app's own navigation controller, not of the support
        // FragmentManager.
        return activity.getNavigationController().getTopFragment();
    }

    static String page(DMPMainActivity activity, Class<?> type) {
        FMSFragment top = top(activity);
        // If the top fragment has the wrong type, the test fails with that fragment's string form.
        // Otherwise it returns the last URL loaded into its R.id.webView, as the WebView shadow
        // recorded it.
        assertTrue(String.valueOf(top), type.isInstance(top));
        WebView web = top.getView().findViewById(R.id.webView);
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Taps the close button (the bar's right-most item): back home, the menu stays closed. */
    static void closeToHome(DMPMainActivity activity) throws InterruptedException {
        List<View> views = new ArrayList<>();
        DMPStart.collect(activity.getNavigationController().getNavigationBar(), views);
        View close = null;
        // The loop overwrites close on every match, so it ends on the last FMSBarButtonItem in
        // collect order.
        for (View view : views) {
            if (view instanceof FMSBarButtonItem) {
                close = view;
            }
        }
        close.performClick();
        DMPStart.settle();
        // Checks that home is on top and the drawer is closed. That closed drawer is what tells
        // closing apart from back on Feedback.
        assertTrue(String.valueOf(top(activity)), top(activity) instanceof DMPBaseHomeFragment);
        assertFalse(drawer(activity).isDrawerOpen(Gravity.LEFT));
    }
}
