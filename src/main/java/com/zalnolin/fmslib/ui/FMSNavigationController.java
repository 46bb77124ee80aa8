/*
 * Hosts a stack of FMSFragments in a child container under a navigation bar and above a toolbar,
 * with push and pop navigation. The fragments list is the stack: index 0 is the root and the last
 * entry is the top. push and popFragment change the list and send the will-appear and
 * will-disappear callbacks, then queue a child fragment transaction. On push, that transaction
 * adds the new fragment and hides the old top. On pop, it removes the popped fragment and shows
 * the one beneath. The did-appear and did-disappear callbacks run on commit. updateBars rebuilds
 * the bar contents from the top fragment's navigation item. No transaction runs while there is no
 * activity or after the activity's state has been saved.
 */
package com.zalnolin.fmslib.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.R;

import java.util.ArrayList;

public class FMSNavigationController extends FMSFragment {

    /**
     * These animations are static, loaded once on first use and shared by every controller.
     */
    private static Animation showNavigationBarAnimation = null;
    private static Animation hideNavigationBarAnimation= null;
    private static Animation showToolbarAnimation = null;
    private static Animation hideToolbarAnimation = null;

    /**
     * This is taken from the layout in onCreateView, or built lazily by getNavigationBar before
     * then.
     */
    private FMSNavigationBar navigationBar = null;
    private FMSToolbar toolbar = null;
    /**
     * The order is root first and top last. Every top lookup reads the last index.
     */
    private ArrayList<FMSFragment> fragments = new ArrayList<>();

    /**
     * If asked for before onCreateView while an activity exists, this builds a bar outside the
     * layout. onCreateView later replaces it. With no activity it returns null.
     */
    public FMSNavigationBar getNavigationBar() {
        if ( navigationBar == null ) {
            FMSFragmentActivity activity = getFragmentActivity();
            if ( activity != null ) {
                navigationBar = new FMSNavigationBar(activity);
            }
        }
        return navigationBar;
    }

    public void setNavigationBar(FMSNavigationBar navigationBar) {
        this.navigationBar = navigationBar;
    }

    /**
     * This only appends to the stack. It runs no transaction, callbacks or bar update, unlike
     * push.
     */
    public void addFragmentToList(final FMSFragment fragment ) {
        this.fragments.add( fragment );
    }


    private void updateBarsOnNewThread() {
        Thread thread = new Thread(this::updateBars);
        thread.start();
    }

    /**
     * Rebuilds the bars from the top fragment's navigation item. With no activity and no view
     * there is no navigation bar yet, and nothing is done; onViewCreated updates the bars.
     */
    private void updateBars() {

        FMSNavigationBar navigationBar = getNavigationBar();

        if ( navigationBar == null ) {
            return;
        }

        FMSFragment topFragment = getTopFragment();

        FMSNavigationItem navigationItem = null;

        if ( topFragment != null ) {
            navigationItem = topFragment.getNavigationItem();
        }

        // A fresh item has an empty title and no buttons, so a top fragment without an item leaves
        // the bar blank.
        if ( navigationItem == null ) {
            navigationItem = new FMSNavigationItem( this );
        }

        View titleView = navigationItem.getTitleView();

        // A custom title view takes priority over the title text.
        if ( titleView != null ) {
            navigationBar.setCustomTitleView( titleView );
        } else {
            navigationBar.setTitle( navigationItem.getTitle());
        }

        ArrayList<FMSBarButtonItem> leftItems = navigationItem.getLeftItems();

        // A back arrow is shown only when there is something below the top. For example, with two
        // fragments and no hidesBackButton, the arrow goes at position 0, ahead of the item's own
        // left items.
        if ( fragments.size() > 1 && !navigationItem.hidesBackButton() ) {
            FMSFragmentActivity activity = getFragmentActivity();

            if ( activity != null ) {
                // The list is copied because getLeftItems returns the item's own list. Inserting
                // into it would add a new arrow on every update.
                leftItems = new ArrayList<>( leftItems );
                leftItems.add( 0, new FMSBarButtonItem( activity,
                        ResourcesCompat.getDrawable(activity.getResources(), R.drawable.fms_back_arrow, null),
                        new FMSDebouncingOnClickListener() {
                            @Override
                            public void doClick(View view) {
                                // The arrow goes through handleBackButton instead of popping
                                // directly, so a presented fragment or the top fragment can handle
                                // it first.
                                FMSNavigationController.this.handleBackButton(true);
                            }
                        }));
            }
        }

        navigationBar.setLeftItems( leftItems );

        navigationBar.setRightItems( navigationItem.getRightItems());

        if ( toolbar != null && topFragment != null ) {
            toolbar.setItems( topFragment.getToolbarItems());
        }
    }

    /**
     * The push is queued until this controller can run it; the top it covers is read then, so
     * pushes queued before the view exists each cover the one pushed before.
     */
    public void push( final FMSFragment fragment, final boolean animated ) {

        queueRunnable(() -> {
            // The top is read when the queued work runs, not when push is called.
            FMSFragment topFragment = getTopFragment();

            if ( topFragment != null ) {
                topFragment.viewWillDisappear( animated );
            }

            fragment.viewWillAppear( animated );

            FMSFragmentActivity activity = getFragmentActivity();

            // The fragment is added to the list before wasPushedTo and any bar update, so
            // getTopFragment already returns it.
            this.fragments.add( fragment );

            fragment.setFragmentActivity( activity );

            fragment.wasPushedTo( this );

            // The bar rebuild is queued on the pushed fragment, not run here, so it waits until
            // that fragment can run queued work.
            fragment.queueRunnable(this::updateBars);

            FragmentManager fragmentManager = getChildFragmentManager();

            // With no activity, or after the state has been saved, the stack still grows. But no
            // transaction runs, so the fragment is not shown and no did-callbacks fire.
            if ( activity != null && !activity.onSaveInstanceStateWasCalled() ) {

                FragmentTransaction transaction = fragmentManager.beginTransaction();

                if ( animated ) {
                    transaction.setCustomAnimations( R.anim.fms_fragment_slide_left_enter, R.anim.fms_fragment_slide_left_exit );
                }

                // add keeps the covered fragment alive and only hides it, so a pop can show it
                // again without recreating it.
                transaction.add(R.id.fragmentHost, fragment );

                if ( topFragment != null ) {
                    transaction.hide ( topFragment );
                }

                // The did-callbacks and the toolbar state wait for the commit. The toolbar follows
                // the pushed fragment's hidesBottomBarWhenPushed.
                transaction.runOnCommit(() -> {
                    if ( topFragment != null ) {
                        topFragment.viewDidDisappear(animated);
                    }

                    setToolbarHidden( fragment.hidesBottomBarWhenPushed() );

                    fragment.viewDidAppear( animated );
                });

                transaction.commitAllowingStateLoss();
            }
        });
    }

    /**
     * The root at index 0 is never popped: with zero or one fragment this returns null. Removing
     * from the list and the will-callbacks happen at once, and the transaction is queued.
     */
    public FMSFragment popFragment(final boolean animated)
    {
        int index = getTopFragmentIndex();

        if ( index > 0 ) {
            final FMSFragment fragment = this.fragments.remove( index );
            final FMSFragment nextFragment = getTopFragment();

            fragment.viewWillDisappear( animated );

            if (nextFragment != null) {
                nextFragment.viewWillAppear( animated );

                queueRunnable(() -> {

                    // wasPoppedFrom and the bar rebuild run in the queued work, after the list has
                    // already lost the fragment.
                    fragment.wasPoppedFrom( this );

                    updateBars();

                    FragmentManager fragmentManager = getChildFragmentManager();

                    FMSFragmentActivity activity = getFragmentActivity();

                    if ( activity != null && !activity.onSaveInstanceStateWasCalled() ) {

                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                        if (animated) {
                            transaction.setCustomAnimations( R.anim.fms_fragment_slide_right_enter, R.anim.fms_fragment_slide_right_exit );
                        }

                        // Removing the popped fragment and showing the hidden one below reverses
                        // what push did.
                        transaction.remove( fragment );

                        transaction.show( nextFragment );

                        transaction.runOnCommit(() -> {
                            fragment.viewDidDisappear(animated);

                            setToolbarHidden( nextFragment.hidesBottomBarWhenPushed() );

                            nextFragment.viewDidAppear( animated );
                        });

                        transaction.commitAllowingStateLoss();
                    }
                });
            }

            return fragment;
        }

        return null;
    }

    /**
     * This pops one fragment at a time until the target is on top. Each popFragment shortens the
     * list right away, so the loop ends. For example, [A, B, C] with target A pops twice. A target
     * not on the stack changes nothing. The live list is returned.
     */
    public ArrayList<FMSFragment> popTo(FMSFragment target, boolean animated) {
        if ( this.fragments.contains( target ) ) {
            while ( this.getTopFragment() != target ) {
                popFragment( animated );
            }
        }

        return this.fragments;
    }

    public ArrayList<FMSFragment> popToRootFragment(boolean animated) {
        if ( this.fragments.isEmpty()) {
            return this.fragments;
        } else {
            // The root is the target, so everything above it is popped.
            return this.popTo( this.fragments.get( 0 ), animated );
        }
    }

    /**
     * This gives -1 for an empty stack, which getTopFragment turns into null.
     */
    private int getTopFragmentIndex() {
        return this.fragments.size() - 1;
    }

    public FMSFragment getTopFragment() {
        int index = getTopFragmentIndex();

        if ( index < 0 ) {
            return null;
        }

        return this.fragments.get( index );
    }

    /**
     * A fragment presented over this controller wins. Otherwise the chain of presented fragments
     * is followed from the top to its last link. For example, top T presents P and P presents Q,
     * so the result is Q.
     */
    public FMSFragment getVisibleFragment() {
        FMSFragment fragment = this.presentedFragment;

        if ( fragment == null ) {
            fragment = getTopFragment();

            if ( fragment != null ) {
                FMSFragment nextFragment = fragment;

                while ( nextFragment != null ) {
                    fragment = nextFragment;

                    nextFragment = fragment.presentedFragment;
                }
            }
        }

        return fragment;
    }


    public ArrayList<FMSFragment> getFragments() {
        return fragments;
    }

    /**
     * The caller's list becomes the stack itself and is not copied. No transaction runs here;
     * onViewCreated places the top once the view exists. The bars are rebuilt only for a non-empty
     * list.
     */
    public void setFragments(ArrayList<FMSFragment> fragments, boolean animated) {
        this.fragments = fragments;

        if ( fragments.size() > 0 ) {
            for ( FMSFragment fragment : fragments ) {
                fragment.wasPushedTo( this );
            }

            updateBars();
        }
    }

    public void setNavigationBarHidden(final boolean hidden, final boolean animated) {
        // This runs on the UI thread. It does nothing while there is no bar.
        runOnUiThread( () -> {
            if ( navigationBar != null ) {
                // The animation plays only when the visibility really changes, so hiding an
                // already hidden bar just sets GONE again.
                if ( animated && hidden != isNavigationBarHidden() ) {
                    FMSApplication application = FMSApplication.getInstance();

                    if ( hidden ) {
                        if ( hideNavigationBarAnimation == null ) {
                            hideNavigationBarAnimation = AnimationUtils.loadAnimation( application, R.anim.fms_fragment_slide_up_exit );
                        }

                        navigationBar.startAnimation( hideNavigationBarAnimation );
                    } else {
                        if ( showNavigationBarAnimation == null ) {
                            showNavigationBarAnimation = AnimationUtils.loadAnimation( application, R.anim.fms_fragment_slide_down_enter );
                        }

                        navigationBar.startAnimation( showNavigationBarAnimation );
                    }
                }

                navigationBar.setVisibility( hidden ? View.GONE : View.VISIBLE );

                updateBars();
            }
        });
    }

    /**
     * A bar that does not exist yet counts as hidden.
     */
    public boolean isNavigationBarHidden() {
        return ( navigationBar == null || navigationBar.getVisibility() == View.GONE );
    }

    public void setNavigationBarHidden(boolean hidden) {
        setNavigationBarHidden( hidden, false);
    }

    public void setToolbarHidden(final boolean hidden, final boolean animated ) {
        // This mirrors setNavigationBarHidden: it does nothing without a toolbar and animates only
        // on a real change.
        runOnUiThread( () -> {
            if ( toolbar != null ) {
                if ( animated && hidden != isToolbarHidden() ) {
                    FMSApplication application = FMSApplication.getInstance();

                    if ( hidden ) {
                        if ( hideToolbarAnimation == null ) {
                            hideToolbarAnimation = AnimationUtils.loadAnimation( application, R.anim.fms_fragment_slide_down_exit );
                        }

                        toolbar.startAnimation( hideToolbarAnimation );
                    } else {
                        if ( showToolbarAnimation == null ) {
                            showToolbarAnimation = AnimationUtils.loadAnimation( application, R.anim.fms_fragment_slide_up_enter );
                        }

                        toolbar.startAnimation( showToolbarAnimation );
                    }
                }

                toolbar.setVisibility( hidden ? View.GONE : View.VISIBLE );

                updateBars();
            }
        });
    }

    public boolean isToolbarHidden() {
        return ( toolbar == null || toolbar.getVisibility() == View.GONE );
    }

    public void setToolbarHidden( boolean hidden ) {
        setToolbarHidden( hidden, false );
    }

    public FMSToolbar getToolbar() {
        return toolbar;
    }


    //----- Lifecycle ----------------------------------------------------------------------------------//


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate( R.layout.fms_navigation_controller, container, false);

        // The layout's bar replaces any bar set before or built lazily.
        navigationBar = view.findViewById( R.id.navigationBar );
        toolbar = view.findViewById( R.id.toolbar);

        return view;
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {

        // This covers a stack set before the view existed, for example by setFragments. Only the
        // top fragment is placed into the host.
        if ( !fragments.isEmpty() ) {
            updateBars();

            FMSFragment topFragment = getTopFragment();

            if ( topFragment != null ) {
                FragmentManager fragmentManager = getChildFragmentManager();

                FMSFragmentActivity activity = getFragmentActivity();

                if ( activity != null && !activity.onSaveInstanceStateWasCalled() ) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    // replace clears whatever the host holds and puts the top fragment there.
                    transaction.replace(R.id.fragmentHost, topFragment );
                    transaction.show( topFragment );

                    // Both appear callbacks run unanimated on commit, because the top fragment
                    // shows up without a transition.
                    transaction.runOnCommit(() -> {
                        topFragment.viewWillAppear( false );
                        topFragment.viewDidAppear( false );

                    });

                    transaction.commitAllowingStateLoss();
                }
            }
        }

        // Super runs the work queued by push and pop before the view existed, so it comes after
        // the block above: the host then already shows the stack that work was queued against.
        super.onViewCreated( view, savedInstanceState );
    }

    @Override
    public void onResume() {

        // Each resume rebuilds the bars and sends both appear callbacks to the fragment the user
        // actually sees.
        if ( !fragments.isEmpty() ) {
            updateBars();

            FMSFragment visibleFragment = getVisibleFragment();

            if ( visibleFragment != null ) {
                visibleFragment.viewWillAppear( false );
                visibleFragment.viewDidAppear( false );
            }
        }

        super.onResume();
    }


    //----- Event Handling -------------------------------------------------------------------------//


    @Override
    public boolean handleBackButton(boolean animated) {

        // The order is: a presented fragment or the top fragment handles it first, then a pop,
        // then dismissing this controller if it was presented. With only a root that declines, in
        // an unpresented controller, this returns false.
        boolean handled = false;

        if ( presentedFragment != null ) {
            handled = presentedFragment.handleBackButton( animated );
        } else {
            FMSFragment topFragment = getTopFragment();

            if ( topFragment != null ) {
                handled = topFragment.handleBackButton( animated );
            }
        }

        if ( !handled ) {
            FMSFragment fragment = popFragment( animated );

            if ( fragment != null ) {
                handled = true;
            }
        }

        if ( !handled && presentingFragment != null ) {
            dismiss(animated, null);
            handled = true;
        }

        return handled;
    }

    /**
     * FMSNavigationItem setters call this, so edits to the top fragment's item show up at once.
     */
    void navigationItemWasUpdated() {
        updateBars();
    }


    //----- Delegate -------------------------------------------------------------------------- //


    @Override
    public void viewWillAppear(boolean animated) {
        super.viewWillAppear(animated);

        // Lifecycle callbacks reach the top fragment through its own queue, so they wait until it
        // can run them.
        FMSFragment topFragment = getTopFragment();

        if ( topFragment != null ) {
            topFragment.queueRunnable( () -> topFragment.viewWillAppear( animated ));
        }
    }

    @Override
    public void viewWillDisappear(boolean animated) {
        super.viewWillDisappear(animated);

        FMSFragment topFragment = getTopFragment();

        if ( topFragment != null ) {
            topFragment.queueRunnable( () -> topFragment.viewWillDisappear( animated ));
        }
    }

    @Override
    public void viewDidAppear( boolean animated ) {
        super.viewDidAppear(animated);

        FMSFragment topFragment = getTopFragment();

        if ( topFragment != null ) {
            topFragment.queueRunnable( () -> topFragment.viewDidAppear( animated ));
        }
    }

    @Override
    public void viewDidDisappear(boolean animated) {
        super.viewDidDisappear(animated);

        FMSFragment topFragment = getTopFragment();

        if ( topFragment != null ) {
            topFragment.queueRunnable( () -> topFragment.viewDidDisappear( animated ));
        }
    }


    //----- FMSBehaviour -------------------------------------------------------------------------- //


    @Override
    protected FMSFragment getTargetFragmentForAction(String action) {

        // Show-fragment actions stop at this controller, so showFragment pushes onto this stack.
        if ( action.equals( kActionShowFragment )) {
            return this;
        }

        return super.getTargetFragmentForAction( action );
    }

    @Override
    public void showFragment( FMSFragment fragment ) {
        push( fragment, true );
    }

    @Override
    public void showDetailFragment( FMSFragment fragment ) {
        push( fragment, true );
    }
}
