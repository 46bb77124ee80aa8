/*
 * Gives fragments a present-and-dismiss model in which a presented fragment is either added to the
 * shared root container, hiding its presenter, or, as a popover, shown as a dialog. Present and
 * dismiss work is queued with queueRunnable until onViewCreated runs the queue; after that, queued
 * work runs at once. The presentedFragment and presentingFragment fields link each presenter to
 * its child, and dismiss and handleBackButton walk those links. Completions are stored on the
 * presented fragment and run from onResume after presenting, and from onPause or onDismiss after
 * dismissing. Navigation, tab bar and split controllers are found by walking up the parent
 * fragments.
 */
package com.zalnolin.fmslib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.R;

import java.util.ArrayList;

/**
 * Provides basic Fragment support.
 */
@SuppressWarnings("unused")
public class FMSFragment extends DialogFragment implements View.OnLayoutChangeListener {

    /**
     * Set on every layout change of the root view; both stay 0 until the first layout pass after
     * onViewCreated registers this listener.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;

    public FMSFragment() {
        // A retained instance keeps its presentation links and queued runnables across activity
        // re-creation.
        setRetainInstance(true);
        // The default is copied once, at construction; later changes to the static field do not
        // affect fragments that already exist.
        modalPresentationStyle = FMSActivity.automaticModalPresentationStyle;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // For example, left 10 and right 330 give a width of 320.
        this.viewWidth = right - left;
        this.viewHeight = bottom - top;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    // Modal presentation styles
    public @interface FMSModalPresentationStyle {
    }

    /**
     * The shown code only tests for PopOver, so Automatic and FullScreen take the same
     * container-and-hide path.
     */
    public static final int FMSModalPresentationAutomatic = 0;
    public static final int FMSModalPresentationFullScreen = 1;
    public static final int FMSModalPresentationPopOver = 2;

    private @FMSModalPresentationStyle
    int modalPresentationStyle;

    public int getModalPresentationStyle() {
        return modalPresentationStyle;
    }

    public void setModalPresentationStyle(@FMSModalPresentationStyle int modalPresentationStyle) {
        this.modalPresentationStyle = modalPresentationStyle;
    }

    protected FMSTabBarItem tabBarItem = null;

    public FMSTabBarItem getTabBarItem() {
        // Built lazily from the title current at first call; setTitle keeps it in step only once
        // it exists.
        if (tabBarItem == null) {
            tabBarItem = new FMSTabBarItem(getContext(), this.title, null);
        }
        return tabBarItem;
    }

    public void setTabBarItem(FMSTabBarItem tabBarItem) {
        this.tabBarItem = tabBarItem;
    }

    private FMSFragmentActivity fragmentActivity;

    public FMSFragmentActivity getFragmentActivity() {
        // The activity is cached after the first successful lookup. If the host is not an
        // FMSFragmentActivity, this returns null until setFragmentActivity is called.
        if (this.fragmentActivity == null) {
            Activity activity = getActivity();
            if (activity instanceof FMSFragmentActivity) {
                fragmentActivity = (FMSFragmentActivity) activity;
            }
        }
        return fragmentActivity;
    }

    void setFragmentActivity(FMSFragmentActivity fragmentActivity) {
        this.fragmentActivity = fragmentActivity;
    }

    private String title;

    protected boolean wasPoppedFromNavigationController;
    FMSNavigationController navigationController;

    public final void wasPushedTo(FMSNavigationController navigationController) {
        this.navigationController = navigationController;
        // Clearing the item first forces getNavigationItem to build a new one bound to the new
        // controller instead of reusing one made for an earlier controller.
        navigationItem = null;
        navigationItem = this.getNavigationItem();
    }

    public final void wasPoppedFrom(FMSNavigationController navigationController) {
        this.navigationController = null;
        navigationItem = null;
        wasPoppedFromNavigationController = true;
    }

    /**
     * The lookup order is this fragment itself, then the controller that pushed it, then each
     * parent FMSFragment in turn; it returns null if none is found.
     */
    public FMSNavigationController getNavigationController() {
        if (this instanceof FMSNavigationController) {
            return ((FMSNavigationController) this);
        }
        if (navigationController != null) {
            return navigationController;
        }
        Fragment parent = getParentFragment();
        if (parent instanceof FMSFragment) {
            return ((FMSFragment) parent).getNavigationController();
        }
        return null;
    }

    public boolean hidesBottomBarWhenPushed() {
        return false;
    }

    /**
     * Uses the same upward walk as getNavigationController but skips the pushed-controller step.
     */
    public FMSTabBarController getTabBarController() {
        if (this instanceof FMSTabBarController) {
            return ((FMSTabBarController) this);
        }
        Fragment parent = getParentFragment();
        if (parent instanceof FMSFragment) {
            return ((FMSFragment) parent).getTabBarController();
        }
        return null;
    }

    public FMSSplitFragmentController getSplitFragmentController() {
        if (this instanceof FMSSplitFragmentController) {
            return ((FMSSplitFragmentController) this);
        }
        Fragment parent = getParentFragment();
        if (parent instanceof FMSFragment) {
            return ((FMSFragment) parent).getSplitFragmentController();
        }
        return null;
    }

    /**
     * Subclasses override this to claim an action. The default defers to the parent, so a null
     * result at the top of the chain makes showFragment and showDetailFragment fall back to a
     * modal presentation.
     */
    protected FMSFragment getTargetFragmentForAction(String action) {
        // See if one of our parents might have a split fragment controller
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof FMSFragment) {
            return ((FMSFragment) parentFragment).getTargetFragmentForAction(action);
        }
        return null;
    }

    protected static final String kActionShowFragment = "showFragment";
    protected static final String kActionShowDetailFragment = "showDetailFragment";

    /**
     * For example, when no ancestor claims "showFragment", the fragment is presented animated with
     * no completion.
     */
    public void showFragment(FMSFragment fragment) {
        FMSFragment targetFragment = getTargetFragmentForAction(kActionShowFragment);
        if (targetFragment != null) {
            targetFragment.showFragment(fragment);
        } else {
            present(fragment, true, null);
        }
    }

    public void showDetailFragment(FMSFragment fragment) {
        FMSFragment targetFragment = getTargetFragmentForAction(kActionShowDetailFragment);
        if (targetFragment != null) {
            targetFragment.showDetailFragment(fragment);
        } else {
            present(fragment, true, null);
        }
    }


    // Runnables queued here are held until the view has been created, then run in order.
    // Once processed, further runnables run immediately.
    private ArrayList<Runnable> runnables = new ArrayList<>();

    /**
     * Synchronized so that queueing cannot interleave with processing. After processing, the
     * runnable runs on whichever thread calls this.
     */
    protected synchronized void queueRunnable(Runnable runnable) {
        if (runnables == null) {
            runnable.run();
        } else {
            runnables.add(runnable);
        }
    }

    /**
     * A null list marks the queue as processed, which is why this runs its runnables only once per
     * instance.
     */
    protected synchronized void processRunnables() {
        if (runnables != null) {
            for (Runnable runnable : runnables) {
                runnable.run();
            }
            runnables = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only dialog-shown fragments have a dialog to style here, and the title feature has to be
        // requested before the dialog gets its content.
        if (this.getShowsDialog()) {
            Dialog dialog = getDialog();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The listener is added before queued work runs, so sizes are tracked from the first
        // layout.
        view.addOnLayoutChangeListener(this);
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so that queued present and dismiss transactions find the view already
        // created.
        processRunnables();

        // Forces the root view to fill its container, or the dialog window.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(params);

        if (this.getShowsDialog()) {
            view.setBackgroundResource(R.drawable.fms_ios_styled_dialog_bg);

            Context context = view.getContext();
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

            // Dialogs are at least 320 by 480 dp, or half the screen in each direction if that is
            // larger. For example, on a 1080 by 1920 px screen at density 3, the width is max(960,
            // 540) = 960 and the height is max(1440, 960) = 1440.
            int width = FMSDevice.dpToPx(context, 320);
            int height = FMSDevice.dpToPx(context, 480);

            width = Math.max(width, displayMetrics.widthPixels / 2);
            height = Math.max(height, displayMetrics.heightPixels / 2);

            Window window = getDialog().getWindow();
            window.setLayout(width, height);
            WindowManager.LayoutParams windowParams = window.getAttributes();
            // Dims the content behind the dialog to 60 percent.
            windowParams.dimAmount = 0.6f;
            window.setAttributes(windowParams);
            window.setBackgroundDrawableResource(android.R.color.transparent);

            view.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The 8 dp radius is converted to pixels on every outline request.
                    float cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });
            // Without clipping, child views would paint over the rounded corners.
            view.setClipToOutline(true);
        }
    }

    /**
     * Set by present and dismiss, and cleared in onResume, onPause or onDismiss.
     */
    private boolean isBeingPresented, isBeingDismissed;

    public final boolean isBeingPresented() {
        return isBeingPresented;
    }

    public final boolean isBeingDismissed() {
        return isBeingDismissed;
    }

    public void viewWillAppear(boolean animated) {
    }

    public void viewWillDisappear(boolean animated) {
    }

    public void viewDidAppear(boolean animated) {
    }

    public void viewDidDisappear(boolean animated) {
    }

    protected FMSFragment presentedFragment;
    protected FMSFragment presentingFragment;
    private Runnable presentCompletion, dismissCompletion;

    @Override
    public void onDestroyView() {
        // When this fragment has nothing presented of its own, dismiss forwards to the presenter,
        // which removes this fragment without animation.
        super.onDestroyView();
        // If we're still presented by another fragment, dismiss ourselves
        if (presentingFragment != null && presentingFragment.presentedFragment == this) {
            dismiss(false, null);
        }
    }

    @Override
    public final void dismiss() {
        // Routes the platform dismiss call through the presentation chain instead of closing the
        // dialog directly.
        this.dismiss(true, null);
    }

    /**
     * Presentation always happens from the topmost FMSFragment ancestor, so the presented fragment
     * is added to that fragment's manager and, unless it is a popover, hides it. The presented
     * fragment's own style decides, as it does on dismiss. The will-appear callbacks fire at once,
     * while the transaction itself waits until the view exists.
     */
    public void present(FMSFragment fragment, boolean animated, Runnable completion) {
        // Only the topmost FMSFragment handles the request; each child forwards it to its parent.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof FMSFragment) {
            ((FMSFragment) parentFragment).present(fragment, animated, completion);
        } else {
            // A popover leaves its presenter visible, so the presenter gets no disappear
            // callbacks.
            if (fragment.modalPresentationStyle != FMSModalPresentationPopOver) {
                viewWillDisappear(animated);
            }
            fragment.viewWillAppear(animated);
            // The links and the transaction wait until this fragment's view exists.
            queueRunnable(() -> {
    
                presentedFragment = fragment;
                fragment.isBeingPresented = true;
                // Passes on the field, not getFragmentActivity(), so the child can check the
                // saved-state flag when it dismisses.
                fragment.setFragmentActivity(fragmentActivity);
                // Set a reference to ourselves so the presented fragment can find us
                presentedFragment.presentingFragment = this;
    
                presentedFragment.presentCompletion = completion;
    
                // The child joins this fragment's own manager, so it shares the root container.
                FragmentManager fragmentManager = getParentFragmentManager();
                // After onSaveInstanceState no transaction is committed, although the links and
                // the completion above are already set.
                if (!fragmentActivity.onSaveInstanceStateWasCalled()) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    if (fragment.modalPresentationStyle != FMSModalPresentationPopOver) {
                        if (animated) {
                            // Sets only an enter animation; 0 means the hidden presenter has no
                            // exit animation.
                            fragmentTransaction.setCustomAnimations(R.anim.fms_fragment_slide_up_enter, 0);
                        }
                        fragmentTransaction.add(R.id.fmsRootFragmentContainer, fragment);
                        fragmentTransaction.hide(this);
                    }
                    // Registered for both styles, because show() below also commits this
                    // transaction.
                    fragmentTransaction.runOnCommit(() -> {
                        fragment.viewDidAppear(animated);
                        if (fragment.modalPresentationStyle != FMSModalPresentationPopOver) {
                            viewDidDisappear(animated);
                        }
                    });
                    if (fragment.modalPresentationStyle == FMSModalPresentationPopOver) {
                        // DialogFragment.show adds the fragment and commits the given transaction,
                        // so a popover becomes a dialog instead of a container child.
                        fragment.show(fragmentTransaction, null);
                    } else {
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                }
            });
        }
    }

    /**
     * Call this on the presenter. Called on the presented fragment, it forwards to that fragment's
     * presenter; for example, if A presents B, B.dismiss reaches A, which removes B. With neither
     * link set, it does nothing.
     */
    public void dismiss(boolean animated, Runnable completion) {
        if (presentedFragment == null) {
            // Was the presented fragment assigned to our parent?
            if (presentingFragment != null) {
                presentingFragment.dismiss(animated, completion);
            }
            return;
        }

        queueRunnable(() -> {
            FragmentManager fragmentManager;
            try {
                // This throws IllegalStateException once the fragment is no longer attached, so
                // the queued work is dropped.
                fragmentManager = getParentFragmentManager();
            } catch (IllegalStateException e) {
                // Probably means App has been killed, keep it from crashing.
                FMSLog.e("User probably force-quit the app.", e);
                return;
            }
    
            // The child's will-disappear runs before the presenter's will-appear, mirroring the
            // order used in present.
            presentedFragment.viewWillDisappear(animated);
            if (presentedFragment.modalPresentationStyle != FMSModalPresentationPopOver) {
                viewWillAppear(animated);
            }
            presentedFragment.isBeingDismissed = true;
    
            // Stored on the child, which runs it from onPause for a container child or from
            // onDismiss for a dialog.
            presentedFragment.dismissCompletion = completion;
    
            if (!fragmentActivity.onSaveInstanceStateWasCalled()) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Full-screen and automatic presentations were added and hid this fragment, so
                // they are removed and this fragment is shown again.
                if (presentedFragment.modalPresentationStyle != FMSModalPresentationPopOver) {
                    if (animated) {
                        fragmentTransaction.setCustomAnimations(0, R.anim.fms_fragment_slide_down_exit);
                    }
                    fragmentTransaction.remove(presentedFragment);
                    fragmentTransaction.show(this);
                    // Captured in a local because presentedFragment is nulled at the end of this
                    // runnable, before the commit callback runs.
                    FMSFragment fragment = presentedFragment;
                    fragmentTransaction.runOnCommit(() -> {
                        fragment.viewDidDisappear(animated);
                        viewDidAppear(animated);
                    });
                    fragmentTransaction.commitAllowingStateLoss();
                } else {
                    // Popovers were shown as dialogs and are closed as dialogs; their completion
                    // runs from onDismiss.
                    presentedFragment.dismissAllowingStateLoss();
                }
            }
            // Cleared even when the transaction was skipped, so a later dismiss on this fragment
            // goes to its own presenter.
            presentedFragment = null;
        });
    }

    /**
     * Descends to the innermost presented fragment, which then dismisses itself. For example, if R
     * presents A and A presents B, B calls dismiss, A removes B, and the result is true. It
     * returns false only when this fragment neither presents nor is presented, so the activity
     * handles back.
     */
    public boolean handleBackButton(boolean animated) {
        if (presentedFragment != null) {
            return presentedFragment.handleBackButton(animated);
        }
        if (presentingFragment != null) {
            dismiss(animated, null);
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Container children run their dismiss completion when they pause on removal; dialogs use
        // onDismiss instead.
        if (!this.getShowsDialog()) {
            if (dismissCompletion != null) {
                dismissCompletion.run();
                dismissCompletion = null;
            }
            isBeingDismissed = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the present completion once, on the first resume after presenting; later resumes
        // find it null.
        if (presentCompletion != null) {
            presentCompletion.run();
            presentCompletion = null;
        }
        isBeingPresented = false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // viewDidDisappear is called here because the popover path in dismiss has no commit
        // callback.
        if (this.getShowsDialog()) {
            viewDidDisappear(false);
            if (dismissCompletion != null) {
                dismissCompletion.run();
                dismissCompletion = null;
            }
            isBeingDismissed = false;
        }
    }

    private FMSNavigationItem navigationItem = null;

    /**
     * Created lazily and bound to whichever controller is found on the first call; wasPushedTo and
     * wasPoppedFrom clear it so it is rebuilt.
     */
    public FMSNavigationItem getNavigationItem() {
        FMSNavigationController navigationController = getNavigationController();
        if (navigationItem == null) {
            navigationItem = new FMSNavigationItem(navigationController);
        }
        return navigationItem;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        // See if we have a navigation controller to send the title up to
        FMSNavigationController navigationController = getNavigationController();
        // With a controller that has a bar, the title goes to both the navigation item and the
        // bar. Otherwise, only direct children of the root view that are FMSNavigationBar get it.
        if (navigationController != null && navigationController.getNavigationBar() != null) {
            // We have a navigation controller, set the title within the nav bar
            getNavigationItem();
            if (navigationItem != null) navigationItem.setTitle(title);
            navigationController.getNavigationBar().setTitle(title);
        } else {
            // Check to see if we've created a navigation view
            View view = getView();
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                int count = viewGroup.getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = viewGroup.getChildAt(i);
                    if (child instanceof FMSNavigationBar) {
                        ((FMSNavigationBar) child).setTitle(title);
                    }
                }
            }
        }
        if (tabBarItem != null) {
            tabBarItem.setTitle(title);
        }
    }

    private ArrayList<FMSBarButtonItem> toolbarItems;

    public ArrayList<FMSBarButtonItem> getToolbarItems() {
        return this.toolbarItems;
    }

    public void setToolbarItems(ArrayList<FMSBarButtonItem> items) {
        this.toolbarItems = items;
    }

    /**
     * Treated as compact whenever no FMSFragmentActivity is known.
     */
    public boolean isCompactWidth() {
        FMSFragmentActivity activity = getFragmentActivity();
        return (activity == null || activity.getSizeClass() == FMSActivity.SIZE_CLASS_COMPACT);
    }

    public void runOnUiThread(Runnable runnable) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            // The new Exception only supplies a stack trace; the runnable is dropped.
            FMSLog.e("Attempt was made to run on UI thread, but we're not attached to an Activity!", new Exception());
        }
    }

    private void setDialogPosition() {
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
    }
}
