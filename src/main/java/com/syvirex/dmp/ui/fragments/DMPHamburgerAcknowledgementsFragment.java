/*
 * Once the view is created, this hides the acknowledgements screen's own navigation bar. It then
 * gives the navigation item a close button and the acknowledgements title. It does nothing when
 * there is no activity or no navigation controller.
 */
package com.syvirex.dmp.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.ui.FMSAcknowledgementsFragment;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationBar;

import java.util.ArrayList;

/**
 * Acknowledgements opened from the hamburger menu. It is pushed on the navigation controller, so
 * the controller's bar shows the title and a close button that returns to the menu, in place of
 * the fragment's own bar.
 */
public class DMPHamburgerAcknowledgementsFragment extends FMSAcknowledgementsFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Activity activity = getActivity();
        // Without a navigation controller no other bar would show the title, so the screen's own
        // bar is left in place.
        if (activity == null || getNavigationController() == null) {
            return;
        }

        FMSNavigationBar ownNavigationBar = view.findViewById(R.id.navigationBar);
        ownNavigationBar.setVisibility(View.GONE);

        ArrayList<FMSBarButtonItem> rightItems = new ArrayList<>();
        // The close button uses the activity captured here, not a fresh getActivity at click time,
        // and casts it to DMPMainActivity to call handleHamburgerClose.
        rightItems.add(new FMSBarButtonItem(activity,
                                            activity.getResources().getDrawable(R.drawable.fms_x),
                                            new FMSDebouncingOnClickListener() {
                                                @Override
                                                public void doClick(View v) {
                                                    ((DMPMainActivity) activity).handleHamburgerClose();
                                                }
                                            }));
        // The close item and the title go to the navigation item rather than to the hidden bar.
        getNavigationItem().setRightItems(rightItems);
        setTitle(getString(R.string.fms_acknowledgements_title));
    }
}
