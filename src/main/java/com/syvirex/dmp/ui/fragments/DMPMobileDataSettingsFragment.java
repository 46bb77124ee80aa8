/*
 * Shows one switch that reflects and sets whether downloads may use mobile data, through static
 * FMSUtils calls. The state is read each time the view is created, and each toggle is written back
 * at once.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.zalnolin.fmslib.FMSUtils;

/**
 * Manages mobile data settings.
 */

public class DMPMobileDataSettingsFragment extends DMPBaseFragment {

    public DMPUserSettings userSettings;

    public DMPMobileDataSettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_mobile_data_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        userSettings = DMPUserSettings.getInstance();

        Switch receiveDownloadsMobileData = view.findViewById(R.id.settings_mobile_data_toggle);
        // The state is loaded before the listener is attached, so setting it does not trigger a
        // write.
        receiveDownloadsMobileData.setChecked(FMSUtils.isMobileDataEnabled());
        receiveDownloadsMobileData.setOnCheckedChangeListener((buttonView, isChecked) -> FMSUtils.setMobileDataEnabled(isChecked));
    }
}
