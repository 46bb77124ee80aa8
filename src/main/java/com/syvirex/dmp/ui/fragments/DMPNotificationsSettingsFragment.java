/*
 * Shows a single switch for recent-update notifications, backed by DMPUserSettings, and records
 * every toggle in telemetry. The toolbar title is set in onViewCreated, and the right bar's close
 * button calls the main activity's close handler. The inflated view is kept on the fragment and
 * reused each time the view is created again.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages notification settings.
 */
public class DMPNotificationsSettingsFragment extends DMPBaseFragment {

    /**
     * Inflated once and reused, so the view and its switch survive while the fragment instance
     * lives.
     */
    protected View mInflateView;
    DMPTelemetry telemetry;
    Switch receiveUpdateNotifications;
    public DMPUserSettings mUserSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserSettings = DMPUserSettings.getInstance();
        telemetry = DMPTelemetry.getInstance();
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A view can have only one parent, so a reused view is removed from its old container
        // first; adding it while it is still attached would throw IllegalStateException.
        if (mInflateView == null) {
            mInflateView = LayoutInflater.from(getActivity()).
                    inflate(R.layout.fragment_notifications_settings, null, false);
        } else {
            ViewGroup parent = (ViewGroup) (mInflateView.getParent());
            if (parent != null) {
                parent.removeView(mInflateView);
            }
        }

        receiveUpdateNotifications = mInflateView.findViewById(R.id.settings_update_notifications_toggle);
        // On first inflation this runs before any listener is attached, so loading the stored
        // value is neither saved again nor logged.
        receiveUpdateNotifications.setChecked(this.mUserSettings.getRecentUpdateNotifications());
        receiveUpdateNotifications.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mUserSettings.setRecentUpdateNotifications(isChecked);
            // Log settings change to Telemetry
            telemetry.addTelemetryEntry("recent-update-notify-toggled",
                    "state",
                    isChecked ? "on" : "off");
        });

        return mInflateView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.getNavigationItem().setTitle(getString(R.string.hamburger_notifications));
    }

    @Override
    public List<FMSBarButtonItem> getRightItems(){
        List<FMSBarButtonItem> rightButtons = new ArrayList<>();
        // The close action casts the host activity to DMPMainActivity and calls its
        // handleHamburgerClose.
        rightButtons.add(this.newCloseBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                ((DMPMainActivity) DMPNotificationsSettingsFragment.this.getActivity()).handleHamburgerClose();
            }
        }));
        return rightButtons;
    }
}
