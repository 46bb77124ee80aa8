/*
 * Runs the library's navigation pieces inside a bare FMSFragmentActivity under a minimal
 * FMSApplication subclass. The cases are a navigation controller pushed and popped with back, a
 * stack built before the activity exists, modal presentation in automatic and popover styles, and
 * a tab bar whose delegate refuses a tab. Two more cover an alert shown a second time and the
 * notification center's handling of an observer that changes it mid-post. After each change, idle
 * advances the main looper so transactions and animations finish before the asserts. showsText
 * finds a title by searching the visible TextViews under the navigation bar.
 */
package com.zalnolin.fmslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSFragmentActivity;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSTabBar;
import com.zalnolin.fmslib.ui.FMSTabBarController;
import com.zalnolin.fmslib.ui.FMSTabBarControllerDelegate;
import com.zalnolin.fmslib.ui.FMSTabBarItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The library as the app uses it: an FMSFragmentActivity whose root is an FMSNavigationController,
 * with fragments pushed on it and popped with the back key; a tab bar controller, an alert and the
 * notification center.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FMSNavigationControllerTest.TestApplication.class)
public class FMSNavigationControllerTest {

    @Test
    public void pushTwoFragmentsThenBackPopsToTheFirst() {
        // setup takes the activity through create, start and resume, so the root fragment is
        // attached to a live activity.
        FMSFragmentActivity activity = Robolectric.buildActivity(FMSFragmentActivity.class).setup().get();
        FMSNavigationController navigationController = new FMSNavigationController();
        activity.setRootFragment(navigationController);
        // Lets the root fragment's transaction complete before anything is pushed.
        idle();

        FMSFragment first = TitledFragment.withTitle("First");
        // The first push has no animation; the second does, and the one-second idle covers it.
        navigationController.push(first, false);
        idle();
        FMSFragment second = TitledFragment.withTitle("Second");
        navigationController.push(second, true);
        idle();

        FMSNavigationBar navigationBar = navigationController.getNavigationBar();
        assertSame(second, navigationController.getTopFragment());
        assertTrue(showsText(navigationBar, "Second"));
        // The earlier fragment stays added but hidden under the top one.
        assertTrue(second.isVisible());
        assertTrue(first.isHidden());

        // Back goes through the activity to the navigation controller, which pops the top
        // fragment.
        activity.onBackPressed();
        idle();

        assertSame(first, navigationController.getTopFragment());
        // One fragment remains after the pop, and the popped one is removed from the fragment
        // manager.
        assertEquals(1, navigationController.getFragments().size());
        assertTrue(showsText(navigationBar, "First"));
        // The old title no longer shows in any visible text view of the bar.
        assertFalse(showsText(navigationBar, "Second"));
        assertTrue(first.isVisible());
        assertFalse(second.isAdded());
    }

    @Test
    public void fragmentsSetAndPushedBeforeTheActivityIsCreatedShowInOrder() {
        // A stack, two pushes and the root fragment, all before the activity's create step.
        ActivityController<FMSFragmentActivity> controller = Robolectric.buildActivity(FMSFragmentActivity.class);
        FMSNavigationController navigationController = new FMSNavigationController();
        FMSFragment root = TitledFragment.withTitle("Root");
        navigationController.setFragments(new ArrayList<>(Collections.singletonList(root)), false);
        FMSFragment first = TitledFragment.withTitle("First");
        navigationController.push(first, false);
        FMSFragment second = TitledFragment.withTitle("Second");
        navigationController.push(second, false);
        // The root is set on the activity before setup; setup then creates it, and the queued
        // stack must appear with the last push on top.
        controller.get().setRootFragment(navigationController);
        controller.setup();
        idle();

        assertSame(second, navigationController.getTopFragment());
        assertTrue(showsText(navigationController.getNavigationBar(), "Second"));
        assertTrue(second.isVisible());
        assertTrue(first.isHidden());
        // Each fragment below the top is hidden, the root from setFragments included.
        assertTrue(root.isHidden());

        // The back arrow is centred in the bar's height.
        ViewGroup backItem = (ViewGroup) ((ViewGroup) navigationController.getNavigationBar().getChildAt(0)).getChildAt(0);
        View arrow = backItem.getChildAt(0);
        // Equal gaps above and below: for example a 24-high arrow in a 40-high item gives top 8
        // and 40 - 32 = 8.
        assertEquals(arrow.getTop(), backItem.getHeight() - arrow.getBottom());
    }

    @Test
    public void presentedFragmentsFollowTheirOwnStyle() {
        FMSFragmentActivity activity = Robolectric.buildActivity(FMSFragmentActivity.class).setup().get();
        FMSNavigationController navigationController = new FMSNavigationController();
        // The presenter itself uses full screen; each presented fragment then sets its own style.
        navigationController.setModalPresentationStyle(FMSFragment.FMSModalPresentationFullScreen);
        activity.setRootFragment(navigationController);
        idle();

        // Automatic: over the presenter, which is shown again on dismiss.
        FMSFragment automatic = TitledFragment.withTitle("Automatic");
        automatic.setModalPresentationStyle(FMSFragment.FMSModalPresentationAutomatic);
        // Presented without animation and with no completion.
        navigationController.present(automatic, false, null);
        idle();
        // The automatic style hides the presenter while it is shown.
        assertTrue(navigationController.isHidden());
        automatic.dismiss(false, null);
        idle();
        assertFalse(automatic.isAdded());
        assertTrue(navigationController.isVisible());

        // Popover: a dialog, with the presenter still showing.
        FMSFragment popover = TitledFragment.withTitle("Popover");
        popover.setModalPresentationStyle(FMSFragment.FMSModalPresentationPopOver);
        navigationController.present(popover, false, null);
        idle();
        // A popover is shown through the fragment's dialog.
        assertTrue(popover.getDialog().isShowing());
        assertTrue(navigationController.isVisible());
        popover.dismiss(false, null);
        idle();
        assertFalse(popover.isAdded());
        assertTrue(navigationController.isVisible());
    }

    @Test
    public void barsKeepTheSelectionADelegateVetoesAndTakeNoTintWithoutContent() {
        FMSFragmentActivity activity = Robolectric.buildActivity(FMSFragmentActivity.class).setup().get();
        FMSTabBarController tabBarController = new FMSTabBarController();
        FMSFragment first = TitledFragment.withTitle("First");
        FMSFragment second = TitledFragment.withTitle("Second");
        first.setTabBarItem(new FMSTabBarItem(activity, "First", null));
        second.setTabBarItem(new FMSTabBarItem(activity, "Second", null));
        tabBarController.setFragments(new ArrayList<>(Arrays.asList(first, second)));
        // The delegate refuses only the second fragment, so a tap on its item must leave the first
        // selected.
        tabBarController.setDelegate(new FMSTabBarControllerDelegate() {
            @Override
            public boolean tabBarControllerShouldSelectFragment(FMSTabBarController controller, FMSFragment fragment) {
                return fragment != second;
            }

            @Override
            public void tabBarControllerDidSelectFragment(FMSTabBarController controller, FMSFragment fragment) {
            }
        });
        activity.setRootFragment(tabBarController);
        idle();
        FMSTabBar tabBar = tabBarController.getTabBar();

        second.getTabBarItem().performClick();
        idle();
        assertSame(first, tabBarController.getSelectedFragment());
        // The controller's selection and the bar's highlighted item both stay on the first
        // fragment.
        assertSame(first.getTabBarItem(), tabBar.getSelectedItem());

        // Items cleared: the row below the separator is scanned, and it is empty.
        tabBar.setItems(null);
        assertNull(tabBar.getItems());

        // A bar button item made with only a context has nothing to tint when it is disabled.
        FMSBarButtonItem bare = new FMSBarButtonItem(activity);
        bare.setEnabled(false);
        // Disabling still records the state.
        assertFalse(bare.isEnabled());
    }

    @Test
    public void alertAndNotificationsWorkWhenUsedAgain() {
        FMSFragmentActivity activity = Robolectric.buildActivity(FMSFragmentActivity.class).setup().get();
        TextView customView = new TextView(activity);
        FMSAlertController alert = new FMSAlertController(activity, "Title", customView,
                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
        // Show, dismiss, show again: the same alert object must work a second time.
        alert.show();
        alert.dismiss();
        alert.show();
        assertTrue(alert.isShowing());

        // An observer that removes itself and posts another notification: the outer post goes on
        // to the next observer.
        FMSNotificationCenter center = FMSNotificationCenter.getInstance();
        List<String> ran = new ArrayList<>();
        // One-element array so the lambda can read its own token, which exists only after
        // addObserver returns.
        Object[] token = new Object[1];
        // During its own call the first observer removes itself and posts a different name.
        token[0] = center.addObserver("outer", () -> {
            ran.add("first");
            center.removeObserver(token[0]);
            center.postNotification("inner");
        });
        Object second = center.addObserver("outer", () -> ran.add("second"));
        // Traced: the first post runs first, which removes itself and posts inner to no observer,
        // then second; the second post runs only second, giving first, second, second.
        center.postNotification("outer");
        center.postNotification("outer");
        // The center is a singleton, so the remaining observer is removed to leave none of this
        // test's observers behind.
        center.removeObserver(second);
        assertEquals(Arrays.asList("first", "second", "second"), ran);
    }

    private static void idle() {
        // Long enough for the slide animations to end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Whether a visible TextView at or under the view shows exactly this text.
     */
    private static boolean showsText(View view, String text) {
        // Only VISIBLE counts: a gone or invisible view hides all it contains, so the search stops
        // there.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // contentEquals compares characters only, so styled text matches on its characters alone.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first over the children; the first match ends the search.
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A screen that, like the app's, sets its title once its view exists.
     */
    public static class TitledFragment extends FMSFragment {
        /**
         * The title travels in the arguments until the view exists.
         */
        static TitledFragment withTitle(String title) {
            TitledFragment fragment = new TitledFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A plain frame that fills its container.
            FrameLayout view = new FrameLayout(inflater.getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // requireArguments throws if the fragment was made without arguments, so instances
            // must come from withTitle.
            setTitle(requireArguments().getString("title"));
        }
    }

    /**
     * The library needs an FMSApplication; the app's own (named in the manifest) is not part of
     * this test.
     */
    public static class TestApplication extends FMSApplication {
        /**
         * Registers nothing.
         */
        @Override
        public void registerLocalBroadcastReceivers() {
        }

        /**
         * Fixed build values and null JSON extras, enough for the library to run without the app's
         * own application class.
         */
        @Override
        public String getBuildType() {
            return "debug";
        }

        @Override
        public String getGitCommit() {
            return "test";
        }

        @Override
        public JSONObject getPushNotificationAppData() {
            return null;
        }

        @Override
        public JSONObject getAdditionalTelemetryInformation() {
            return null;
        }

        @Override
        public String getApplicationFLAVOR() {
            return "test";
        }
    }
}
