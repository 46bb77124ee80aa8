/*
 * Turns home-screen button choices into navigation. List-style targets get an argument Bundle and
 * a fragment pushed onto the main activity's navigation controller, while the drug interaction
 * checker and the CME pages open in a Custom Tab tinted with the app's primary colour. CME access
 * depends on the account type: some accounts go straight to the claim page, others see an alert
 * first. A separate method fetches the user's available CME credits on a worker thread and shows
 * them as a pill label inside a given button container.
 */
package com.syvirex.dmp.ui;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.browser.customtabs.CustomTabsIntent;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.ui.fragments.DHACustomSkillsListFragment;
import com.syvirex.dmp.ui.fragments.DHAFoldedHomeButtonFragment;
import com.syvirex.dmp.ui.fragments.DMPBaseFragment;
import com.syvirex.dmp.ui.fragments.DMPBookmarksFragment;
import com.syvirex.dmp.ui.fragments.DMPCalculatorListFragment;
import com.syvirex.dmp.ui.fragments.DMPCategoryTreeListFragment;
import com.syvirex.dmp.ui.fragments.DMPDrugListFragment;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

/**
 * Controller responsible for home button actions.
 */

public class DHAHomeButtonController {
	
	private final DMPAccountHelper accountHelper;
	private final DMPMainActivity activity;
	
	/**
	 * Holds the activity for navigation, resources and posting to the UI thread; the account
	 * helper is the shared instance from getInstance.
	 */
	public DHAHomeButtonController(DMPMainActivity activity) {
		this.activity = activity;
		accountHelper = DMPAccountHelper.getInstance();
	}
	
	/**
	 * Packs the three strings into the fragment's arguments under "identifier", "title" and
	 * "contentId", then pushes it; the category and drug list starters use the same keys, so one
	 * parsed button can be routed to any of them.
	 */
	public void startFoldedHomeButtonFragment(String contentId, String id, String title) {
		Bundle args = new Bundle();
		args.putString("identifier", id);
		args.putString("title", title);
		args.putString("contentId", contentId);
		DMPBaseFragment fragment = DMPBaseFragment.newInstance(DHAFoldedHomeButtonFragment.class, "", args);
		activity.getNavigationController().push(fragment, true);
	}

	public void startCategoryListFragment(String contentId, String id, String title) {
		Bundle args = new Bundle();
		args.putString("identifier", id);
		args.putString("title", title);
		args.putString("contentId", contentId);
		DMPBaseFragment fragment = DMPBaseFragment.newInstance(DMPCategoryTreeListFragment.class, "", args);
		activity.getNavigationController().push(fragment, true);
	}

	/**
	 * Same as the other list starters, plus the publication type stored under the lower-case key
	 * "pubtype".
	 */
	public void startDrugListFragment(String contentId, String id, String title, String pubTypeId) {
		Bundle args = new Bundle();
		args.putString("identifier", id);
		args.putString("title", title);
		args.putString("pubtype", pubTypeId);
		args.putString("contentId", contentId);
		DMPBaseFragment fragment = DMPBaseFragment.newInstance(DMPDrugListFragment.class, "", args);
		activity.getNavigationController().push(fragment, true);
	}


	public void startCalculatorsList() {
		DMPCalculatorListFragment fragment = new DMPCalculatorListFragment();
		activity.getNavigationController().push(fragment, true);
	}

	/**
	 * Opens the checker URL from string resources in a Custom Tab rather than pushing a fragment,
	 * so the page sits outside the fragment navigation stack.
	 */
	public void startDrugInteractionChecker() {
		String url = activity.getString(R.string.syvirex_drug_interaction_checker_url);
		CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

		builder.setToolbarColor(activity.getResources().getColor(R.color.dmpPrimaryColor));
		CustomTabsIntent customTabsIntent = builder.build();
		customTabsIntent.launchUrl(activity, Uri.parse(url));
	}

	public void startDHACustomSkills() {
		DHACustomSkillsListFragment fragment = new DHACustomSkillsListFragment();
		activity.getNavigationController().push(fragment, true);
	}

	public void startCME() {
		// Auth0 PUA accounts go straight to the claim page; any other account first sees an alert,
		// and only its continue action opens the about page, while the cancel action has no
		// handler.
		if (accountHelper.isAuth0PUAAccount()) {
			reallyStartCME(true);
		} else {
			FMSAlertController alert = new FMSAlertController(activity, R.string.dmp_cme_network_login_title, R.string.dmp_cme_network_login_message,
					FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
			alert.addAction(new FMSAlertAction(R.string.dmp_cme_network_login_continue, FMSAlertAction
					.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> reallyStartCME(false)));
			alert.addAction(new FMSAlertAction(R.string.fms_cancel, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
			alert.show();
		}

	}

	/**
	 * Launch specified URL from the string.xml resources
	 * @param isClaiming true to open the claim CME page, false to open the about CME page
	 */
	private void reallyStartCME(boolean isClaiming) {
		// Both CME pages use the same Custom Tab setup as the interaction checker, so only the URL
		// resource differs.
		String url = isClaiming ? activity.getString(R.string.syvirex_claim_cme_url) : activity.getString(R.string.syvirex_about_cme_url);

		CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
		builder.setToolbarColor(activity.getResources().getColor(R.color.dmpPrimaryColor));
		CustomTabsIntent customTabsIntent = builder.build();
		customTabsIntent.launchUrl(activity, Uri.parse(url));
	}

	public void fetchAvailableCMECreditsForButton(final LinearLayout container) {
		// Returns before any request or UI change when offline or when either Auth0 token is
		// empty, so the container keeps whatever credit label it already has.
		if (!FMSUtils.isOnline()) {
			return;
		}

		final String token = accountHelper.getAuth0AccessToken();
		final String eisIdToken = accountHelper.getAuth0IdToken();

		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(eisIdToken)) {
			return;
		}

		final FMSApplication application = FMSApplication.getInstance();
		final OkHttpClient client = application.sharedHttpClient();

		// The GET carries the access token as a bearer Authorization header and the ID token in
		// x-eis-id-token.
		Request.Builder rb = new Request.Builder();
		rb.addHeader("Authorization", "Bearer " + token);
		rb.addHeader("x-eis-id-token", eisIdToken);

		String urlStr = application.getString(R.string.syvirex_cme_credits_url);

		rb.url(urlStr);
		rb.get();

		final Request request = rb.build();

		// Making an http call blocks the UI, so spin up some background magic
		Thread thread = new Thread(() -> {
			try {
				// execute runs the request synchronously on this worker thread; the body is read
				// before the status check, and a non-successful status leaves the label untouched.
				Response response = client.newCall(request).execute();
				String body = response.body().string();

				if (response.isSuccessful()) {
					JSONObject json = new JSONObject(body);

					// A missing or non-numeric "available" value falls back to -1, which the check
					// below treats as nothing to show; zero credits still display as "0.0".
					double available = json.optDouble("available", -1);

					if (available >= 0) {
						// One decimal place in the default locale, e.g. 12 becomes "12.0".
						String credits = String.format("%.1f", available);

						if (activity != null) {
							// View changes have to run on the main thread, so the label update is
							// posted there.
							activity.runOnUiThread(() -> {
								// Find a tagged view with the credits (0.0 or positive), creating it if it doesn't exist yet.
								FMSTextView creditView = container.findViewWithTag("cme_count");
								// The tag lets repeated fetches reuse one label instead of adding
								// another view each time.
								if (creditView == null) {
									creditView = new FMSTextView(activity);
									creditView.setTag("cme_count");
									container.addView(creditView, LinearLayout.LayoutParams.WRAP_CONTENT, FMSDevice.dpToPx(activity, 29));
								}

								creditView.setText(credits);
								creditView.setBackground(activity.getResources().getDrawable(R.drawable.cme_background));
								int pillPadding = FMSDevice.dpToPx(activity, 10);
								creditView.setPadding(pillPadding, 0, pillPadding, 0);
								creditView.setTextSize(14);
								creditView.setGravity(Gravity.CENTER);
								creditView.setTextColor(activity.getResources().getColor(R.color.dmpHomeScreenDetailColor));
								// The new params copy the wrap-content width and 29 dp height set
								// when the view was added, then add a 23 dp right margin and
								// vertical centring within the container.
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(creditView.getLayoutParams());
								params.rightMargin = FMSDevice.dpToPx(activity, 23);
								params.gravity = Gravity.CENTER_VERTICAL;
								creditView.setLayoutParams(params);
								creditView.setTypeface(null, Typeface.BOLD);
							});
						}
					}

				}
			} catch (Exception e) {
				// Network, I/O and JSON errors are only logged; no label is added or updated.
				e.printStackTrace();
			}
		});

		thread.start();
	}

	public void startBookmarks() {
		DMPBaseFragment fragmentMember = DMPBaseFragment.newInstance(DMPBookmarksFragment.class, null, null);
		activity.getNavigationController().push(fragmentMember, true);
	}
}
