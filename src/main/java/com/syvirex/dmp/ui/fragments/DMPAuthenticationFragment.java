/*
 * Login screen fragment that offers an institutional-network tab and/or a sign-in tab, plus
 * optional guest access. onViewCreated first fills tabTypes from the configured authentication
 * styles and reads any launch URL; a "pua" link only stores a login hint for the sign-in tab, and
 * any other link is sent to makeSignIn as a token link. setupViewPager,
 * tabLayout.setupWithViewPager and setupTabIcons then build pages and tab views in tabTypes order,
 * so a position means the same tab in tabTypes, the adapter and the TabLayout. Token validation
 * and guest login both end by updating stored authentication and asking DMPMainActivity to refresh
 * its launch state on the UI thread.
 */
package com.syvirex.dmp.ui.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syvirex.dmp.DMPConfig;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.DMPValidateLoginTokenResponseListener;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.data.fragments.device.DeviceInfo;
import com.syvirex.dmp.data.pref.DMPStringPreference;
import com.syvirex.dmp.net.DMPProtocol;
import com.syvirex.dmp.net.request.DMPValidateLoginTokenRequest;
import com.syvirex.dmp.net.response.DMPValidateLoginTokenResponse;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.login.DMPApigeeNetworkLoginTabFragment;
import com.syvirex.dmp.ui.fragments.login.DMPAuth0SignInTabFragment;
import com.syvirex.dmp.ui.fragments.login.iLoginFragmentsCommands;
import com.syvirex.dmp.utils.DMPKeyboardHelper;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.google.android.material.tabs.TabLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DMPAuthenticationFragment extends DMPBaseFragment implements iLoginFragmentsCommands {

    //Constants:
    @IntDef({AUTH0_SIGN_IN, APIGEE_INSTITUTIONAL_NETWORK})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TabType {}

    /**
     * Tab type values used in tabTypes and lastAuthenticationTabType; the TabType annotation
     * limits tabTypeToString's parameter to these two.
     */
    public static final int AUTH0_SIGN_IN = 0;
    public static final int APIGEE_INSTITUTIONAL_NETWORK = 1;

    /**
     * Preference key read in onViewCreated; its stored value is compared against the string that
     * tabTypeToString returns.
     */
    public static String kLastAuthenticationTabType = "LastAuthenticationTabType";


    //View Pager:
    static class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Parallel to mFragmentTitleList: index i of both lists describes the same page, and
         * addFragment is the only place that adds to them, so they stay the same length.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();

        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance that was added, so each page keeps the arguments set on it in
            // setupViewPager.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Feeds the tab text TabLayout sets in setupWithViewPager, before setupTab swaps in a
            // custom view.
            return mFragmentTitleList.get(position);
        }
    }

    // Progressbar to Display if you Need
    ProgressDialog pd;

    ViewPager vPager;

    TabLayout tabLayout;

    /**
     * Tab type that is styled as selected on first setup; defaults to AUTH0_SIGN_IN unless the
     * saved preference names the network tab.
     */
    private int lastAuthenticationTabType;

    /**
     * Order is fixed in onViewCreated, network first then sign-in, so with both styles configured
     * position 0 is the network tab and position 1 the sign-in tab.
     */
    ArrayList<Integer> tabTypes = new ArrayList<>();

    DeviceInfo deviceInfo = DeviceInfo.getInstance();
    DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();

    DMPStringPreference accountNamePref = DMPDataModule.getInstance().provideAccountNamePreferences();

    DMPTelemetry telemetry = DMPTelemetry.getInstance();

    /**
     * Set only from the "cust" query parameter of a "pua" launch link, and read by setupViewPager,
     * so it must be set before that call.
     */
    private String loginHint;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FMSLog.i("DMPAuthenticationFragment.onCreateView()");

        View rootView;

        // Both layouts must contain the viewpager, tabs and guest access views that onViewCreated
        // looks up by id, since those lookups are used without null checks.
        if (FMSDevice.isTablet()) {
            FMSLog.i("DMPAuthenticationFragment.onCreateView(): device is considered a tablet");
            rootView = inflater.inflate(R.layout.activity_login_tablet, container, false);
        } else {
            FMSLog.i("DMPAuthenticationFragment.onCreateView(): device is considered a phone");
            rootView = inflater.inflate(R.layout.fragment_login_layout, container, false);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String lastTabTypeString = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kLastAuthenticationTabType);

        // A missing or unrecognised saved value keeps the default; the constant string is the
        // receiver of equals, so a null preference simply fails the test.
        lastAuthenticationTabType = AUTH0_SIGN_IN;

        if (tabTypeToString(APIGEE_INSTITUTIONAL_NETWORK).equals(lastTabTypeString)) {
            lastAuthenticationTabType = APIGEE_INSTITUTIONAL_NETWORK;
        }

        // With guest access off, the whole guest container is hidden instead of wiring its button.
        if (getResources().getBoolean(R.bool.dmp_supports_guest_access)) {
            FMSButton guestAccess = view.findViewById(R.id.btn_guest_access);
            guestAccess.setOnClickListener(new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    accessAsGuest();
                }
            });
        } else {
            LinearLayout guestAccess = view.findViewById(R.id.ll_guest_access);
            guestAccess.setVisibility(View.GONE);
        }

        vPager = view.findViewById(R.id.viewpager);
        tabLayout = view.findViewById(R.id.tabs);

        // Both checks run independently, so the list can hold zero, one or both types depending on
        // the configured styles.
        if (DMPConfig.getInstance().getAuthenticationStyles().contains(DMPConfig.AUTHENTICATION_STYLE_NETWORK)) {
            FMSLog.i("DMPAuthenticationFragment.onCreateView(): adding apigee network tab");
            tabTypes.add(APIGEE_INSTITUTIONAL_NETWORK);
        }

        if (DMPConfig.getInstance().getAuthenticationStyles().contains(DMPConfig.AUTHENTICATION_STYLE_AUTH0)) {
            FMSLog.i("DMPAuthenticationFragment.onCreateView(): adding auth0 sign-in tab");
            tabTypes.add(AUTH0_SIGN_IN);
        }

        DMPMainActivity activity = (DMPMainActivity)getActivity();

        if (null != activity) {
            // Locks the host activity to portrait while the login screen is set up.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

            String url = activity.getIntent().getDataString();

            if (url != null) {
                FMSLog.i("DMPAuthenticationFragment.onCreateView(): we were launched with a url: " + url);

                Uri uri = Uri.parse(url);

                // Example: a link ending in "/pua?cust=abc" stores "abc" as the login hint; a link
                // ending in "/xyz" goes to makeSignIn, which sends "xyz" as the token hash.
                String identifier = uri.getLastPathSegment();

                if (null != identifier) {
                    if (identifier.equals("pua")) {
                        loginHint = uri.getQueryParameter("cust");
                    } else {
                        // this is a deep link to a magic url
                        makeSignIn(url);
                    }
                }
            }
        }

        // Order matters: the adapter needs tabTypes and loginHint, setupWithViewPager creates one
        // tab per page, and setupTabIcons can only style tabs that exist.
        setupViewPager(vPager);

        tabLayout.setupWithViewPager(vPager);

        setupTabIcons();

        initProgressDialog();

        showAlertDialogIfExist();

        // Registered after setupTabIcons, so the tab.select() calls made during initial styling do
        // not reach this listener.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                FragmentActivity activity = getActivity();
                if (null != activity) {
                    // Hides the keyboard a field on the previous page may have opened before
                    // moving the pager.
                    DMPKeyboardHelper.hideVirtualKeyboard(activity, vPager);
                    int position = tab.getPosition();
                    vPager.setCurrentItem(position);
                    setupTab(tab, true);
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setupTab(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Shows the expiry alert once: the message's number is the used count, max minus left, e.g.
     * max 3 and 1 left gives 2, and clearing the arguments stops it from showing again when the
     * view is recreated.
     */
    private void showAlertDialogIfExist() {
        Bundle args = getArguments();
        if (args != null) {
            if (args.getBoolean("login_session_was_expired")) {
                String msg = String.format(getString(R.string.guest_access_expired_message), accountHelper.getMaxGuestAccessAmount() - accountHelper.getGuestAccessAmountLeft());
                String title = getString(R.string.guest_access_expired_title);
                showOkAlert(title, msg);
                setArguments(null);
            }
        }
    }

    @Override
    public void makeSignIn(String urlStringWithToken) {
        // pd is null until initProgressDialog runs, so a call made from the deep-link branch of
        // onViewCreated, which runs earlier, shows no dialog.
        if (null != pd) {
            pd.show();
        }

        Uri uri = Uri.parse(urlStringWithToken);

        // The link's last path segment is the token hash sent for validation; the rest of the URL
        // is not used.
        String tokenHash = uri.getLastPathSegment();

        String macAddress = deviceInfo.getDeviceID();

        DMPValidateLoginTokenRequest validateLoginTokenRequest = new DMPValidateLoginTokenRequest(tokenHash, "access-link", macAddress);

        // The outcome arrives through the listener; each callback looks up the activity again
        // because the fragment may have been detached while waiting.
        DMPProtocol.sendValidateLoginTokenRequest(validateLoginTokenRequest, new DMPValidateLoginTokenResponseListener() {
            @Override
            public void validateLoginTokenWasSuccessful(DMPValidateLoginTokenRequest request, DMPValidateLoginTokenResponse response) {
                DMPMainActivity activity = (DMPMainActivity) getActivity();

                if (null != activity && !activity.isDestroyed()) {
                    // The value logged as the user comes from getAuth0AccessToken, not from the
                    // validation response.
                    String userName = accountHelper.getAuth0AccessToken();
                    FMSLog.i("DMPAuthenticationFragment.validateLoginTokenWasSuccessful");
                    dismissProgressDialog();
                    // A success response without an expiry date is logged as a failure.
                    if (!TextUtils.isEmpty(response.authen_expires_on)) {
                        telemetry.addTelemetryEntry("dm-auth-success", DMPConfig.authenticationStyleToString(DMPConfig.AUTHENTICATION_STYLE_ACCESS_LINK), "success");
                        DMPMainActivity.logMobileAuthenticationSucceededEvent(userName, response.access_token, null, "token");
                        // Authentication is stored before the launch state refresh is posted to
                        // the UI thread; on an empty expiry only the dialog is dismissed and a
                        // failure is logged, with no alert.
                        accountHelper.updateAuthentication(response, "fmstoken");
                        activity.runOnUiThread(() -> {
                            FMSLog.i("DMPAuthenticationFragment.validateLoginTokenWasSuccessful: updating launch state");
                            activity.updateLaunchState();
                        });
                    } else {
                        DMPMainActivity.logMobileAuthenticationFailedEvent(userName, "response.authen_expires_on was empty", "token");
                    }
                }
            }

            @Override
            public void validateLoginTokenDidFail(DMPValidateLoginTokenRequest request, FMSWebserviceCommonResponsePayload payload) {
                DMPMainActivity activity = (DMPMainActivity) getActivity();

                // The failure is logged even when the activity is gone; the dialog, telemetry
                // entry and alert only follow while the activity is alive.
                DMPMainActivity.logMobileAuthenticationFailedEvent(accountHelper.getAuth0AccessToken(), payload.error.description, "token");

                if (null != activity && !activity.isDestroyed()) {
                    dismissProgressDialog();
                    String message = "Request failure, message: " + payload.error.description;
                    telemetry.addTelemetryEntry("dm-auth-failed", "signin", message);
                    activity.runOnUiThread(() -> {

                        FMSAlertController alert = new FMSAlertController(activity, getString(R.string.error_), payload.error.description, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                        alert.addAction(new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, null));
                        alert.show();
                    });
                }
            }
        });
    }

    /**
     * Pages are added in the same order tabTypes was filled, keeping page index i equal to
     * tabTypes index i; with no activity no adapter is set, and the TabLayout gets no tabs.
     */
    private void setupViewPager(@NonNull ViewPager viewPager) {
        DMPMainActivity activity = (DMPMainActivity) getActivity();
        if (null != activity) {
            ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

            if (tabTypes.contains(APIGEE_INSTITUTIONAL_NETWORK)) {
                adapter.addFragment(new DMPApigeeNetworkLoginTabFragment(), getString(R.string.btn_apigee_network));
            }
            if (tabTypes.contains(AUTH0_SIGN_IN)) {
                Fragment signInFrag = new DMPAuth0SignInTabFragment();

                // The sign-in tab receives the hint under "login_hint" only when a "pua" link
                // supplied one.
                if (null != loginHint) {
                    Bundle loginHintBundle = new Bundle();
                    loginHintBundle.putString("login_hint", loginHint);
                    signInFrag.setArguments(loginHintBundle);
                }

                adapter.addFragment(signInFrag, getString(R.string.btn_auth0));
            }
            viewPager.setAdapter(adapter);
        }
    }

    private int getImageResourceForTabPosition(int position) {
        int imageResourceId;
        // Every type other than AUTH0_SIGN_IN gets the network icon.
        switch (tabTypes.get(position)) {
            case AUTH0_SIGN_IN:
                imageResourceId = R.drawable.dmp_login_pua;
                break;
            default:
                imageResourceId = R.drawable.dmp_login_network;
        }
        return imageResourceId;
    }


    private int getTextColorDependOnSelected(boolean isSelected) {
        return isSelected ? getResources().getColor(R.color.dmpLoginTabSelected) :
                getResources().getColor(R.color.dmpLoginTabDefault);
    }

    private String getTextForTabItem(int position) {
        // The custom tab text for the sign-in tab uses btn_signin, while its adapter page title
        // uses btn_auth0.
        return tabTypes.get(position) != AUTH0_SIGN_IN ? getString(R.string.btn_apigee_network) : getString(R.string.btn_signin);
    }

    /**
     * The first call for a tab inflates its custom view and stores it as the tab's tag; later
     * calls reuse that view and only change tint and text colour.
     */
    private void setupTab(TabLayout.Tab tab, boolean isSelected) {
        if (tab != null) {
            int position = tab.getPosition();
            View v;
            if (tab.getTag() == null) {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.tab_item_login_first, null);
                // Only the tab at position 1 gets border-width margins on its left, top and right
                // and none at the bottom, whichever tab type sits there.
                if (position == 1) {
                    RelativeLayout tabMain = v.findViewById(R.id.rl_tab_item_main);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tabMain.getLayoutParams();
                    lp.setMargins(getResources().getDimensionPixelOffset(R.dimen.tab_item_border_width), getResources().getDimensionPixelOffset(R.dimen.tab_item_border_width), getResources().getDimensionPixelOffset(R.dimen.tab_item_border_width), 0);
                    tabMain.setLayoutParams(lp);
                }
                tab.setCustomView(v);
            } else {
                v = (View) tab.getTag();
            }

            ImageView imageView = v.findViewById(R.id.tab_item_imageView);
            imageView.setImageResource(getImageResourceForTabPosition(position));

            if (isSelected) {
                imageView.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.dmpLoginTabSelected)));
            } else {
                imageView.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.dmpLoginTabDefault)));
            }


            TextView textView = v.findViewById(R.id.tab_item_tv_description);
            textView.setTextColor(getTextColorDependOnSelected(isSelected));
            // Text is set only while empty, so later restyling calls leave it as it is.
            if (textView.getText() == null || textView.getText().length() == 0) {
                textView.setText(getTextForTabItem(position));
            }

            tab.setTag(v);
            if (isSelected) {
                // On first setup this makes the saved tab current; from onTabSelected the tab is
                // already selected.
                tab.select();
            }
        }
    }

    private void setupTabIcons() {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // Example: tabTypes [network, sign-in] with the saved type sign-in styles tab 1 as
            // selected; if the saved type is not among the tabs, every tab is styled as
            // unselected.
            setupTab(tab, tabTypes.get(i).equals(lastAuthenticationTabType));
        }
    }

    /**
     * Reuses an existing dialog; it cannot be cancelled by the user and closes only through
     * dismissProgressDialog in the validation callbacks.
     */
    private void initProgressDialog() {
        if (null == pd) {
            pd = new ProgressDialog(getFragmentActivity());
        }
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setMessage(getString(R.string.dialog_authenticating));
        pd.setTitle(null);
    }

    private void dismissProgressDialog() {
        if (null != pd && pd.isShowing()) {
            pd.dismiss();
        }
    }

    /**
     * Does nothing without an activity; the listener, if given, receives the alert itself and 0
     * when OK is tapped.
     */
    public void showOkAlert(String title, String msg, final DialogInterface.OnClickListener listener) {
        FragmentActivity activity = getActivity();

        if (null == activity) return;

        FMSAlertController alert = new FMSAlertController(activity, title, msg, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

        alert.addAction(new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> {
            if (listener != null) {
                listener.onClick(alert, 0);
            }
        }));

        alert.show();
    }

    public void showOkAlert(String title, String msg) {
        showOkAlert(title, msg, null);
    }

    @Override
    public void accessAsGuest() {
        // Three cases: a guest session with minutes left resumes without using up an access, an
        // available access is granted and used, otherwise the limit alert is shown.
        if (accountHelper.isItGuestAccessAccount() && accountHelper.getGuestAccessTimeInMinutesLeft() != null) {
            String guestAccessMinutesLeft = String.format(getString(R.string.guest_access_min_left_message), accountHelper.getGuestAccessTimeInMinutesLeft());
            // The minutes string picks the unit: "1" gives " minute", and any other value such as
            // "5" gives " minutes".
            guestAccessMinutesLeft += accountHelper.getGuestAccessTimeInMinutesLeft().equals("1") ? " minute" : " minutes";
            FMSLog.i("Continuing as a guest: " + guestAccessMinutesLeft);

            showOkAlert(getString(R.string.guest_access_min_left_title), guestAccessMinutesLeft, ( 
                (dialogInterface, i) -> {
                    accountHelper.setIsGuestLogOut(false);
                    DMPMainActivity activity = (DMPMainActivity) getActivity();
                    if (null != activity) {
                        activity.runOnUiThread(() -> {
                            activity.updateLaunchState();
                        });
                    }
                }));
        } else if (accountHelper.isGuestAccessAvailable()) {
            // The number in the message is computed before reduceGuestAccessByOne runs, e.g. max 3
            // and 2 left gives 1.
            String msg = String.format(getString(R.string.guest_access_granted_message), accountHelper.getMaxGuestAccessAmount() - accountHelper.getGuestAccessAmountLeft());
            showOkAlert(getString(R.string.guest_access_granted_title), msg, (
                (dialogInterface, i) -> {
                    FMSLog.i("Logging in as a guest.");
                    accountHelper.reduceGuestAccessByOne();
                    accountHelper.setIsGuestLogOut(false);
                    // Guest login uses a locally built response in place of a server one, so
                    // updateAuthentication gets an expiry like any token login.
                    DMPValidateLoginTokenResponse response = setupForGuest();
                    DMPMainActivity.logMobileAuthenticationSucceededEvent(null, null, null, "guest");
                    accountHelper.updateAuthentication(response, "guest");
                    // The session time is computed again here, so the alarm falls a moment after
                    // the expiry stored by setupForGuest.
                    accountHelper.setUpAlarm(getSessionTimeInMillis());
                    DMPMainActivity activity = (DMPMainActivity) getActivity();
                    if (null != activity) {
                        activity.runOnUiThread(() -> {
                            activity.updateLaunchState();
                        });
                    }
                }));
        } else {
            // Logged as a failed guest authentication before the limit alert is shown.
            DMPMainActivity.logMobileAuthenticationFailedEvent(null, "Guest limit exceeded", "guest");
            FMSLog.i("Tried logging in as a guest, but the limit was exceeded.");
            showOkAlert(getString(R.string.guest_access_maximum_exceeded_title), getString(R.string.guest_access_maximum_exceeded_message));
        }
    }

    /**
     * Fills only expiry, alert days and account id; every other field keeps its default value.
     */
    private DMPValidateLoginTokenResponse setupForGuest() {
        DMPValidateLoginTokenResponse response = new DMPValidateLoginTokenResponse();
        response.authen_expires_on = FMSDate.stringFromDate(new Date(getSessionTimeInMillis()));
        response.alert_days = "0";
        response.account_id = "guest_access";
        return response;
    }

    private long getSessionTimeInMillis() {
        // 300 × 60 × 1000 = 18,000,000 ms, 300 minutes after now; the product fits in an int
        // before it is added to the long time.
        return System.currentTimeMillis() + 300 * 60 * 1000;
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        // The bottom bar is hidden while this screen is on top.
        return true;
    }

    public static String tabTypeToString(@TabType int tabType) {
        // Any value other than APIGEE_INSTITUTIONAL_NETWORK maps to "AUTH0_SIGN_IN", matching
        // onViewCreated's fallback to the sign-in tab.
        return tabType == APIGEE_INSTITUTIONAL_NETWORK ? "APIGEE_INSTITUTIONAL_NETWORK" : "AUTH0_SIGN_IN";
    }
}
