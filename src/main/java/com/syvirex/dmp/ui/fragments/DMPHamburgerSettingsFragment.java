/*
 * Builds the top settings screen: each row in the layout, when tapped, pushes its own settings
 * fragment onto the navigation controller with a debounced listener. Text size and mobile data
 * rows are always shown; the storage row needs more than one install option, and the notifications
 * and dark mode rows each need their boolean resource. A hidden row is hidden together with its
 * separator line. The close button in the bar calls the main activity's handleHamburgerClose.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Front end hamburger menu settings fragment. Shows settings options on first
 * screen.  User selects one to open settings window.
 */

public class DMPHamburgerSettingsFragment extends DMPBaseFragment {

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.hamburger_settings_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        LinearLayout textSizeLayout = view.findViewById(R.id.textSizeLayout);
        textSizeLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Every row pushes a new fragment instance, passing true in each push call.
                getNavigationController().push(new DMPTextSizeSettingsFragment(), true);
            }
        });

        LinearLayout dataStorageOptionsLayout = view.findViewById(R.id.storageOptionsLayout);
        dataStorageOptionsLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                getNavigationController().push(new DMPStorageOptionsSettingsFragment(), true);
            }
        });

        // Hide the storage options when only one install option is defined
        String[] installOptions = getResources().getStringArray(R.array.install_options);
        // Only exactly one entry hides the row; its separator is hidden with it so no stray line
        // remains.
        if (installOptions.length == 1) {
            dataStorageOptionsLayout.setVisibility(View.GONE);
            View view1 = view.findViewById(R.id.storageOptionsSeparator);
            view1.setVisibility(View.GONE);
        }

        LinearLayout mobileDataLayout = view.findViewById(R.id.mobileDataLayout);
        mobileDataLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                getNavigationController().push(new DMPMobileDataSettingsFragment(), true);
            }
        });

        LinearLayout notificationsLayout = view.findViewById(R.id.notificationsLayout);
        notificationsLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                getNavigationController().push(new DMPNotificationsSettingsFragment(), true);
            }
        });

        // If disabled in config file this will hide the option from the main settings window
        if (!getResources().getBoolean(R.bool.dmp_supports_update_notifications)) {
            notificationsLayout.setVisibility(View.GONE);
            View view1 = view.findViewById(R.id.notificationsSeparator);
            view1.setVisibility(View.GONE);
        }

        LinearLayout darkModeLayout = view.findViewById(R.id.darkModeLayout);
        darkModeLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                getNavigationController().push(new DMPDarkModeSettingsFragment(), true);
            }
        });

        // If disabled in config file this will hide the option from the main settings window
        if (!getResources().getBoolean(R.bool.dmp_supports_dark_mode)) {
            darkModeLayout.setVisibility(View.GONE);
            View view1 = view.findViewById(R.id.darkModeSeparator);
            view1.setVisibility(View.GONE);
        }

        // The title is a fixed string rather than a string resource.
        setTitle("Settings");
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    @Override
    public List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> rightItems = new ArrayList<>();
        // Close is handed to the main activity's handleHamburgerClose; the cast assumes the host
        // is DMPMainActivity.
        rightItems.add(newCloseBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                ((DMPMainActivity) getActivity()).handleHamburgerClose();
            }
        }));
        return rightItems;
    }
}
