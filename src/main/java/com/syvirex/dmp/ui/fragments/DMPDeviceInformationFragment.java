/*
 * Shows the device identifier from the DeviceInfo singleton, with a button that sends a debug log
 * by email and a done button that acts as back. The view is inflated once and reused, and
 * setContentData fills the title and identifier text each time the view is created.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.device.DeviceInfo;

/**
 * This fragment shows information about the device
 *
 */
public class DMPDeviceInformationFragment extends DMPBaseFragment {

    protected View mInflateView;
    DeviceInfo deviceInfo;
    TextView textViewDeviceID;
    TextView mTitleText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceInfo = DeviceInfo.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A reused view is detached from its previous parent first, because Android will not add a
        // view that already has a parent.
        if (mInflateView == null) {
            mInflateView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_device_information_layout, container, false);
        } else if (mInflateView.getParent() != null) {
            ((ViewGroup) mInflateView.getParent()).removeView(mInflateView);
        }
        // The title is the third entry of the menu_settings array. setContentData reads it back,
        // so it must be set before that call.
        setFragmentTitle(getResources().getStringArray(R.array.menu_settings)[2]);
        mTitleText = mInflateView.findViewById(R.id.fragment_titlebar_titletext);
        textViewDeviceID = mInflateView.findViewById(R.id.textViewDeviceID);
        View button = mInflateView.findViewById(R.id.buttonSendDebugLog);
        button.setOnClickListener(view -> deviceInfo.sendDebugLogViaEmail(getActivity()));
        mInflateView.findViewById(R.id.fragment_titlebar_button_done).setOnClickListener(view -> {
            // Behaves the same as a system back press.
            getActivity().onBackPressed();
        });
        setContentData();
        return mInflateView;
    }

    private void setContentData() {
        mTitleText.setText(getFragmentTitle());
        String deviceID = deviceInfo.getDeviceID();
        textViewDeviceID.setText(deviceID);
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }
}
