/*
 * Base fragment for screens that run inside an FMSNavigationController. When a controller is
 * present, onViewCreated puts a tinted logo in the navigation bar as its title, makes a logo tap
 * pop back to the root screen, fills the right side from getRightItems and shows the bar. onResume
 * asks the activity to rebuild its options menu, and the newXxxBarButtonItem helpers build icon
 * buttons for subclasses' getRightItems.
 */
package com.syvirex.dmp.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSNavigationItem;

import java.util.ArrayList;
import java.util.List;

public abstract class DMPBaseFragment extends FMSFragment {

    protected String mFragmentTitle;

    /**
     * Creates the fragment by reflection, which needs a public no-argument constructor; on failure
     * it prints the stack trace and returns null, so callers must check the result.
     */
    public static DMPBaseFragment newInstance(Class<? extends DMPBaseFragment> fragmentClass, String title, Bundle bundle) {
        DMPBaseFragment fragment = null;
        try {
            fragment = fragmentClass.newInstance();
            fragment.setFragmentTitle(title);
            fragment.setArguments(bundle);
        } catch (java.lang.InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return fragment;
    }

    /**
     * Kept so newInstance and the framework can create subclasses without arguments.
     */
    public DMPBaseFragment() {
    }

    public String getFragmentTitle() {
        return mFragmentTitle;
    }

    public void setFragmentTitle(String mFragmentTitle) {
        this.mFragmentTitle = mFragmentTitle;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the activity rebuild its options menu each time a fragment of this kind returns to
        // the foreground.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        FMSNavigationController navigationController = getNavigationController();
        // With no navigation controller the bar is left untouched and only the superclass runs.
        if (navigationController != null) {
            FMSNavigationItem navigationItem = getNavigationItem();

            ImageView logoView = new ImageView(activity);
            logoView.setImageDrawable(getResources().getDrawable(R.drawable.dmp_logo));
            logoView.setColorFilter(ContextCompat.getColor(activity, R.color.fmsTintColor));

            int width = getResources().getDimensionPixelSize(R.dimen.dmp_logo_width_navigation_bar);
            int height = getResources().getDimensionPixelSize(R.dimen.dmp_logo_height_navigation_bar);

            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(width, height);
            // Margins are raw pixels, not dp, so they look thinner on denser screens.
            layoutParams.setMargins(2,2,2,2);
            logoView.setLayoutParams(layoutParams);

            logoView.setOnClickListener(new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    FMSNavigationController controller = getNavigationController();
                    if (controller != null) {
                        // A logo tap pops every pushed screen back to the root, animated.
                        controller.popToRootFragment(true);
                    }
                }
            });


            navigationItem.setTitleView(logoView);
            // Subclasses supply the right-hand buttons by overriding getRightItems.
            navigationItem.setRightItems(getRightItems());

            // Shows the bar without animation, whatever state the previous screen left it in.
            navigationController.setNavigationBarHidden(false, false);
        }

        super.onViewCreated(view, savedInstanceState);
    }

    protected List<FMSBarButtonItem> getRightItems() {
        // A fresh list on each call, so by default the bar has no right-hand buttons.
        return new ArrayList<>();
    }


    protected FMSBarButtonItem newCloseBarButtonItem(FMSDebouncingOnClickListener listener) {
        // Each helper reads resources from getActivity(), so it must run while the fragment is
        // attached.
        Activity activity = getActivity();
        FMSBarButtonItem buttonItem = new FMSBarButtonItem(activity, activity.getResources().getDrawable(R.drawable.fms_x), listener);
        return buttonItem;
    }

    protected FMSBarButtonItem newSearchBarButtonItem(FMSDebouncingOnClickListener listener) {
        Activity activity = getActivity();
        FMSBarButtonItem buttonItem = new FMSBarButtonItem(activity, activity.getResources().getDrawable(R.drawable.fms_search), listener);
        return buttonItem;
    }

    protected FMSBarButtonItem newVerticalMoreBarButtonItem(FMSDebouncingOnClickListener listener) {
        Activity activity = getActivity();
        FMSBarButtonItem buttonItem = new FMSBarButtonItem(activity, activity.getResources().getDrawable(R.drawable.fms_vertical_more_indicator), listener);
        return buttonItem;
    }
}
