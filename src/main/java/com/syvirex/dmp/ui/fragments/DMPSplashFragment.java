/*
 * Shows the splash screen and decides when the activity moves past launch. On each resume that has
 * an activity, it checks whether the first mobile-data prompt has been shown. If not, it shows an
 * alert whose two choices enable or disable mobile data and then call updateLaunchState. Otherwise
 * it waits about one second on a background thread and then calls updateLaunchState on the UI
 * thread.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;

public class DMPSplashFragment extends DMPBaseFragment {

    @Override
    public void onResume() {
        super.onResume();

        final DMPMainActivity activity = (DMPMainActivity) getFragmentActivity();

        // Without an activity nothing happens, including no launch-state update.
        if (activity != null) {
            DMPUserSettings userSettings = DMPUserSettings.getInstance();
            if (!userSettings.wasInitialMobileDataPromptDisplayed()) {
                FMSAlertController controller = new FMSAlertController(activity, R.string.dmp_initial_mobile_data_alert_title,
                        R.string.dmp_initial_mobile_data_alert_message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                controller.addAction(new FMSAlertAction(R.string.dmp_initial_mobile_data_alert_enable, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, (action) -> {
                    // Both choices save the mobile-data setting before updating the launch state,
                    // so the update sees the new value.
                    FMSUtils.setMobileDataEnabled(true);
                    activity.updateLaunchState();
                }));
                controller.addAction(new FMSAlertAction(R.string.dmp_initial_mobile_data_alert_disable, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, (action) -> {
                    FMSUtils.setMobileDataEnabled(false);
                    activity.updateLaunchState();
                }));

                // Marked as displayed before the alert is shown, so any later resume takes the
                // delayed path instead of building a second prompt.
                userSettings.setInitialMobileDataPromptDisplayed(true);

                controller.show();
            } else {
                // Artificial delay for splash screen
                new Thread(() -> {
                    try {
                        // An interrupted sleep is ignored, so the launch-state update still runs,
                        // only sooner.
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                    }
                    // runOnUiThread moves the call from this worker thread back onto the main
                    // thread.
                    activity.runOnUiThread(() -> activity.updateLaunchState());
                }).start();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_splash_screen, container, false);
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }
}
