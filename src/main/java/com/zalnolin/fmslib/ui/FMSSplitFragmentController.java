/*
 * Lays out a primary and an optional secondary navigation controller side by side, or only the
 * primary on compact width. A primary controller exists from onViewCreated onward, and a secondary
 * one exists only while width is regular. showFragment and showDetailFragment wrap plain fragments
 * in new controllers and queue child-fragment replace transactions, while compact width routes
 * detail fragments to the primary controller. setupForCurrentConfiguration runs on view creation
 * and on each configuration change, resizing the primary host and discarding the secondary
 * controller when compact. Back presses go first to a presented fragment, then to the secondary
 * controller, then to the primary one, and appearance callbacks are forwarded to both controllers.
 */
package com.zalnolin.fmslib.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.R;

import java.util.ArrayList;

/**
 * Presents either a single primary navigation controller on compact width, or a split between a
 * primary and secondary navigation controller on regular width.
 */
public class FMSSplitFragmentController extends FMSFragment {

    /**
     * Set by showFragment or created in onViewCreated; handleBackButton assumes it is non-null.
     */
    protected FMSNavigationController primaryNavigationController;
    /**
     * Null on compact width and until a detail fragment is shown on regular width.
     */
    protected FMSNavigationController secondaryNavigationController;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fms_split_fragment, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Keeps a controller set through showFragment before the view existed.
        if (primaryNavigationController == null) {
            primaryNavigationController = new FMSNavigationController();
        }
        setupForCurrentConfiguration();
    }

    @Override
    protected FMSFragment getTargetFragmentForAction(String actionName) {
        // Detail requests target this container so it can choose between the primary and secondary
        // hosts.
        if (actionName.equals(kActionShowDetailFragment)) {
            return this;
        } else {
            return super.getTargetFragmentForAction(actionName);
        }
    }

    /**
     * Sets the given fragment as the fragment to display in the secondary view. On compact width
     * it is shown by the primary navigation controller instead.
     * @param fragment the fragment to display.
     */
    @Override
    public void showDetailFragment(final FMSFragment fragment) {
        if (isCompactWidth()) {
            primaryNavigationController.showDetailFragment(fragment);
        } else {
            if (fragment instanceof FMSNavigationController) {
                // Showing the controller that is already secondary is a no-op, avoiding a needless
                // transaction.
                if (fragment == secondaryNavigationController) {
                    return;
                } else {
                    secondaryNavigationController = (FMSNavigationController) fragment;
                }
            } else {
                // If the fragment already tops the secondary stack nothing happens; otherwise a
                // new controller wraps it and the previous secondary stack is dropped.
                if (secondaryNavigationController != null &&
                        secondaryNavigationController.getTopFragment() == fragment) {
                    return;
                } else {
                    secondaryNavigationController = new FMSNavigationController();
                    secondaryNavigationController.push(fragment, false);
                }
            }

            // The transaction is queued and skipped when there is no activity or its state was
            // saved, so the field can change while the host keeps the old controller.
            queueRunnable(() -> {
                FragmentManager manager = getChildFragmentManager();
                FMSFragmentActivity activity = getFragmentActivity();
                if (activity != null && !activity.onSaveInstanceStateWasCalled()) {
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace(R.id.secondaryHost, secondaryNavigationController);
                    transaction.commitAllowingStateLoss();
                }
            });
        }
    }

    /**
     * Sets the given fragment as the fragment to display in the primary view.
     * @param fragment the fragment to display.
     */
    @Override
    public void showFragment(FMSFragment fragment) {
        // Every call replaces the primary controller, so the previous primary stack is dropped.
        if (fragment instanceof FMSNavigationController) {
            primaryNavigationController = (FMSNavigationController) fragment;
        } else {
            primaryNavigationController = new FMSNavigationController();
            primaryNavigationController.push(fragment, false);
        }

        // Same guard as the secondary host: no commit without an activity or after its state was
        // saved.
        queueRunnable(() -> {
            FragmentManager manager = getChildFragmentManager();
            FMSFragmentActivity activity = getFragmentActivity();
            if (activity != null && !activity.onSaveInstanceStateWasCalled()) {
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.primaryHost, primaryNavigationController);
                transaction.commitAllowingStateLoss();
            }
        });
    }

    /**
     * Dismisses the presented fragment if there is one; otherwise lets the secondary navigation
     * controller handle the back button, and if it does not, the primary navigation controller.
     * @param animated if true, animate the dismissal, if false, don't animate.
     * @return true if the back button was handled, otherwise false.
     */
    @Override
    public boolean handleBackButton(boolean animated) {
        // Example: with a presented fragment only it is dismissed; without one, a secondary
        // controller that returns false passes the press on to the primary controller.
        boolean handled = false;
        if (presentedFragment != null) {
            presentedFragment.dismiss(animated, null);
            handled = true;
        }

        if (!handled && secondaryNavigationController != null) {
            handled = secondaryNavigationController.handleBackButton(animated);
        }

        if (!handled) {
            handled = primaryNavigationController.handleBackButton(animated);
        }

        return handled;
    }

    @Override
    public void viewWillAppear(boolean animated) {
        // Each appearance callback runs the base behavior first, then forwards to whichever
        // controllers exist.
        super.viewWillAppear(animated);
        if (primaryNavigationController != null) {
            primaryNavigationController.viewWillAppear(animated);
        }
        if (secondaryNavigationController != null) {
            secondaryNavigationController.viewWillAppear(animated);
        }
    }

    @Override
    public void viewDidAppear(boolean animated) {
        super.viewDidAppear(animated);
        if (primaryNavigationController != null) {
            primaryNavigationController.viewDidAppear(animated);
        }
        if (secondaryNavigationController != null) {
            secondaryNavigationController.viewDidAppear(animated);
        }
    }

    @Override
    public void viewWillDisappear(boolean animated) {
        super.viewWillDisappear(animated);
        if (primaryNavigationController != null) {
            primaryNavigationController.viewWillDisappear(animated);
        }
        if (secondaryNavigationController != null) {
            secondaryNavigationController.viewWillDisappear(animated);
        }
    }

    @Override
    public void viewDidDisappear(boolean animated) {
        super.viewDidDisappear(animated);
        if (primaryNavigationController != null) {
            primaryNavigationController.viewDidDisappear(animated);
        }
        if (secondaryNavigationController != null) {
            secondaryNavigationController.viewDidDisappear(animated);
        }
    }

    private void setupForCurrentConfiguration() {
        // Needs a created view, which holds in onViewCreated and later configuration changes.
        View root = getView();
        View primary = root.findViewById(R.id.primaryHost);
        View separator = root.findViewById(R.id.separator);
        View secondary = root.findViewById(R.id.secondaryHost);
        if (isCompactWidth()) {
            // On compact width the primary host takes the full width and the separator and
            // secondary host are hidden.
            ViewGroup.LayoutParams params = primary.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            primary.setLayoutParams(params);
            separator.setVisibility(View.GONE);
            secondary.setVisibility(View.GONE);

            if (secondaryNavigationController != null) {
                // The secondary stack is emptied and its controller removed and nulled; its
                // fragments are not moved to the primary, and the next regular-width detail builds
                // a fresh controller.
                secondaryNavigationController.setFragments(new ArrayList<>(), false);
                FragmentManager manager = getChildFragmentManager();
                FMSFragmentActivity activity = getFragmentActivity();
                if (activity != null && !activity.onSaveInstanceStateWasCalled()) {
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.remove(secondaryNavigationController);
                    transaction.commitAllowingStateLoss();
                }
                secondaryNavigationController = null;
            }
        } else {
            ViewGroup.LayoutParams params = primary.getLayoutParams();
            // On regular width the primary host gets a fixed width from a dimension resource,
            // truncated to whole pixels.
            params.width = (int) getResources().getDimension(R.dimen.fmsSplitFragmentPrimaryWidth);
            primary.setLayoutParams(params);
            separator.setVisibility(View.VISIBLE);
            secondary.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FMSLog.v("FMSSplitFragmentController::onConfigurationChanged — " +
                "isCompactWidth = " + isCompactWidth());
        // Rotations and size changes re-run the layout, which can switch between compact and
        // regular width.
        setupForCurrentConfiguration();
    }
}
