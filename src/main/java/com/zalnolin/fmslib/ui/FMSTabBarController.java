/*
 * Hosts a list of FMSFragments in a child container and switches between them with an FMSTabBar
 * whose delegate it becomes. setFragments must be called before the view is created, because
 * onViewCreated builds the tab items from each fragment and selects the stored fragment or the
 * first one. A selection fires viewWillAppear and viewWillDisappear at once, then queues a child
 * fragment transaction that hides the old fragment and adds or shows the new one. The
 * did-callbacks, mSelectedFragment and the tab highlight change only when that transaction
 * commits. A back press goes to super first and then to the selected fragment.
 */
package com.zalnolin.fmslib.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalnolin.fmslib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of a set of FMSFragments and provides a FMSTabBar for switching between them
 */
public class FMSTabBarController extends FMSFragment implements FMSTabBarDelegate {
    /**
     * Optional. It can veto tab taps and is told of selections made by tapping, but not of
     * selections made through the setters.
     */
    private FMSTabBarControllerDelegate mDelegate;
    private FrameLayout mFragmentHost;
    private List<FMSFragment> mFragments;
    private FMSTabBar mTabBar;
    /**
     * Set only in the commit callback, so between a selection call and its commit this still names
     * the previous fragment.
     */
    private FMSFragment mSelectedFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fms_tab_bar_controller, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFragmentHost = view.findViewById(R.id.fragmentHost);
        mTabBar = view.findViewById(R.id.tabBar);
        // From here on, tab taps arrive at tabBarDidSelectItem instead of selecting the item
        // directly.
        mTabBar.setDelegate(this);

        FMSFragmentActivity fragmentActivity = getFragmentActivity();
        ArrayList<FMSTabBarItem> tabBarItems = new ArrayList<>();
        // mFragments must be set by now; if it is null, this loop throws.
        for (FMSFragment fragment : mFragments) {
            fragment.setFragmentActivity(fragmentActivity);
            tabBarItems.add(fragment.getTabBarItem());
        }
        mTabBar.setItems(tabBarItems);

        // With no earlier selection, the first fragment is chosen, so fragments [A, B] give A. An
        // empty list gives null, and selectFragment then does nothing.
        FMSFragment selectedFragment = mSelectedFragment == null && !mFragments.isEmpty() ? mFragments.get(0) : mSelectedFragment;
        selectFragment(selectedFragment);
    }

    public List<FMSFragment> getFragments() {
        return mFragments;
    }

    public void setFragments(List<FMSFragment> fragments) {
        setFragments(fragments, false);
    }

    public void setFragments(List<FMSFragment> fragments, boolean animated) {
        // The list is stored as given and not copied. The tab bar reflects it only when the view
        // is next created.
        mFragments =  fragments;
    }

    public FMSTabBarControllerDelegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(FMSTabBarControllerDelegate delegate) {
        mDelegate = delegate;
    }

    public FMSTabBar getTabBar() {
        return mTabBar;
    }

    public FMSFragment getSelectedFragment() {
        return mSelectedFragment;
    }

    public void setSelectedFragment(FMSFragment fragment) {
        // A fragment that is not in the list is ignored.
        if (mFragments.contains(fragment)) {
            selectFragment(fragment);
        }
    }

    /**
     * Compares by identity. It returns -1 when nothing is selected, including before the first
     * transaction commits.
     */
    public int getSelectedIndex() {
        for (int i = 0; i < mFragments.size(); i++) {
            if (mFragments.get(i) == mSelectedFragment) return i;
        }
        return -1;
    }

    public void setSelectedIndex(int index) {
        // An index at or past the end is ignored. A negative index reaches List.get, which throws
        // IndexOutOfBoundsException.
        if (index < mFragments.size()) {
            selectFragment(mFragments.get(index));
        }
    }

    @Override
    public void tabBarDidSelectItem(FMSTabBar tabBar, FMSTabBarItem item) {
        // Finds the fragment that owns the tapped item by identity and stops at the first match.
        // An item that belongs to no fragment is ignored.
        for (FMSFragment fragment : mFragments) {
            if (fragment.getTabBarItem() == item) {
                // The delegate may veto the selection
                boolean shouldSelect = mDelegate != null ? mDelegate.tabBarControllerShouldSelectFragment(this, fragment) : true;
                if (shouldSelect) {
                    selectFragment(fragment);
                    if (mDelegate != null) {
                        mDelegate.tabBarControllerDidSelectFragment(this, fragment);
                    }
                }
                break;
            }
        }
    }

    private void selectFragment(FMSFragment fragment) {
        // The will-callbacks fire immediately, even when the queued transaction is later skipped.
        if (mSelectedFragment != null) mSelectedFragment.viewWillDisappear(false);
        if (fragment != null) {
            fragment.viewWillAppear(false);

            queueRunnable(() -> {
                FragmentManager fm = getChildFragmentManager();
                FMSFragmentActivity fragmentActivity = getFragmentActivity();
                // Skip the transaction once the activity has saved its state
                if (fragmentActivity != null && !fragmentActivity.onSaveInstanceStateWasCalled()) {
                    FragmentTransaction transaction = fm.beginTransaction();
                    if (mSelectedFragment != null) transaction.hide(mSelectedFragment);
                    // The first selection adds the fragment into fragmentHost. Later selections
                    // only hide and show it, so each fragment's view is kept instead of being
                    // recreated.
                    if (!fragment.isAdded()) {
                        transaction.add(R.id.fragmentHost, fragment);
                    } else {
                        transaction.show(fragment);
                    }
                    // runOnCommit runs after the transaction is applied, so mSelectedFragment
                    // still names the old fragment when its viewDidDisappear fires, and only then
                    // is it replaced.
                    transaction.runOnCommit(() -> {
                        if (mSelectedFragment != null) mSelectedFragment.viewDidDisappear(false);
                        fragment.viewDidAppear(false);
                        mSelectedFragment = fragment;
                        mTabBar.setSelectedItem(fragment.getTabBarItem());
                    });
                    transaction.commitAllowingStateLoss();
                }
            });
        }
    }

    @Override
    public boolean handleBackButton(boolean animated) {
        // Returns false when neither this fragment nor the selected one handles the press, or when
        // no fragment is selected.
        boolean handled = false;
        if (super.handleBackButton(animated)) {
            handled = true;
        } else if (mSelectedFragment != null) handled = mSelectedFragment.handleBackButton(animated);
        return handled;
    }

}
