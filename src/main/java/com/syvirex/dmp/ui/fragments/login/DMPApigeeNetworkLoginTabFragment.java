/*
 * Runs the network sign-in from one button: signIn shows a spinner and hands the main activity two
 * callbacks. One is for success; the other is for failure and carries a flag for missing scopes.
 * Each callback moves to the UI thread and hides the spinner. On success it then records the tab
 * type and advances the launch state; on failure it shows one of two alerts.
 */
package com.syvirex.dmp.ui.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.DMPAuthenticationFragment;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

/**
 * Login tab for signing in on an institution's network: its button asks the network login
 * endpoint for a token through the main activity. On success the tab type is remembered, so an
 * expired session is renewed the same way, and the launch flow moves on.
 */
public class DMPApigeeNetworkLoginTabFragment extends Fragment {

    private FMSActivityIndicator activityIndicator;

    public DMPApigeeNetworkLoginTabFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_apigee_network_tab, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.btn_apigee_network_sign_in).setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                signIn();
            }
        });
    }

    private void signIn() {
        final DMPMainActivity activity = (DMPMainActivity) getActivity();
        // getActivity is null once the fragment has left its activity; a tap arriving then does
        // nothing and shows no spinner.
        if (activity == null) {
            return;
        }

        // The indicator is created on the first tap and kept, so the callbacks of any later tap
        // hide the same indicator that tap showed.
        if (activityIndicator == null) {
            activityIndicator = new FMSActivityIndicator(activity);
        }
        activityIndicator.show();

        // Both callbacks arrive on the login thread.
        activity.attemptApigeeNetworkLogin(() -> activity.runOnUiThread(() -> {
            FMSLog.i("DMPApigeeNetworkLoginTabFragment: signed in on the institutional network");
            activityIndicator.hide();
            // The tab type is stored in its string form in the default preferences, under the key
            // constant of the authentication screen.
            FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME,
                                               DMPAuthenticationFragment.kLastAuthenticationTabType,
                                               DMPAuthenticationFragment.tabTypeToString(DMPAuthenticationFragment.APIGEE_INSTITUTIONAL_NETWORK));
            activity.updateLaunchState();
        }), showScopesPopup -> activity.runOnUiThread(() -> {
            FMSLog.i("DMPApigeeNetworkLoginTabFragment: network sign-in failed, scopes missing: " + showScopesPopup);
            activityIndicator.hide();
            // true means the login failed because scopes are missing, which gets its own title and
            // message. Any other failure gets the generic network-login alert.
            if (showScopesPopup) {
                showAlert(activity, R.string.dmp_auth0_required_scopes_missing_title, R.string.dmp_auth0_required_scopes_missing_message);
            } else {
                showAlert(activity, R.string.dmp_apigee_network_login_failed_title, R.string.dmp_apigee_network_login_failed_message);
            }
        }));
    }

    /**
     * The only action is OK, and it has no handler attached, so the alert carries no follow-up
     * step.
     */
    private void showAlert(DMPMainActivity activity, int titleId, int messageId) {
        FMSAlertController alert = new FMSAlertController(activity, titleId, messageId,
                                                          FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
        alert.addAction(new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, null));
        alert.show();
    }
}
