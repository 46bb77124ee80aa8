/*
 * Hosts a single root FMSFragment in fmsRootFragmentContainer and forwards present calls and back
 * presses to it. It tracks whether onSaveInstanceState has run. While that flag is set,
 * setRootFragment only records the fragment and fires its callbacks, and onStart commits the
 * recorded root later. FMSFragment reads the same flag to skip its own transactions.
 */
package com.zalnolin.fmslib.ui;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.zalnolin.fmslib.R;

/**
 * A handy class that is just an activity with a root fragment.
 */
public class FMSFragmentActivity extends FMSActivity {

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // The layout must be set before any commit, because setRootFragment looks up the container
        // view.
        this.setContentView(R.layout.fms_fragment_activity);

        // Clearing the flag here lets a root assigned before onCreate, which setRootFragment could
        // not commit then, be committed now.
        onSaveInstanceStateWasCalled = false;
        if (rootFragment != null) {
            setRootFragment(rootFragment);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A root set while the state was saved was never committed, so it is committed again once
        // the activity starts.
        if (onSaveInstanceStateWasCalled) {
            onSaveInstanceStateWasCalled = false;
            if (this.rootFragment != null) {
                setRootFragment(this.rootFragment);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private FMSFragment rootFragment = null;
    private boolean onSaveInstanceStateWasCalled = false;

    public FMSFragment getRootFragment() {
        return rootFragment;
    }

    public boolean onSaveInstanceStateWasCalled() {
        return onSaveInstanceStateWasCalled;
    }

    /**
     * Callbacks run in the order old will-disappear, new will-appear, commit, old did-disappear,
     * new did-appear. They are skipped when the same fragment is set again, but the commit still
     * happens. The argument must not be null.
     */
    public void setRootFragment(FMSFragment rootFragment) {
        FMSFragment oldFragment = this.rootFragment;
        if (oldFragment != null && oldFragment != rootFragment) {
            oldFragment.viewWillDisappear(false);
        }
        this.rootFragment = rootFragment;
        rootFragment.setFragmentActivity(this);
        if (oldFragment != rootFragment) {
            rootFragment.viewWillAppear(false);
        }
        // Skipped while the state is saved, to avoid committing after onSaveInstanceState; onStart
        // commits it later. Skipped too before onCreate has set the layout; onCreate commits it.
        if (!onSaveInstanceStateWasCalled && getWindow() != null && getWindow().peekDecorView() != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            LinearLayout rootFragmentContainer = this.findViewById(R.id.fmsRootFragmentContainer);
            // Replace instead of add if the container already holds a fragment.
            if (rootFragmentContainer.getChildCount() == 0) {
                fragmentTransaction.add(R.id.fmsRootFragmentContainer, rootFragment);
            } else {
                fragmentTransaction.replace(R.id.fmsRootFragmentContainer, rootFragment);
            }
            fragmentTransaction.commitAllowingStateLoss();
        }
        if (oldFragment != null && oldFragment != rootFragment) {
            oldFragment.viewDidDisappear(false);
        }
        if (oldFragment != rootFragment) {
            rootFragment.viewDidAppear(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveInstanceStateWasCalled = true;
    }

    public void present(FMSFragment viewController, boolean animated, Runnable completion) {
        // Does nothing until a root fragment has been set.
        if (rootFragment != null) {
            rootFragment.present(viewController, animated, completion);
        }
    }

    @Override
    public void onBackPressed() {
        FMSFragment rootFragment = getRootFragment();
        // The fragment chain gets the first chance to handle back; the platform default runs only
        // when it declines or there is no root.
        if (rootFragment == null || !rootFragment.handleBackButton(true)) {
            super.onBackPressed();
        }
    }
}
