/*
 * Hosts a web question-answering widget in a WebView and turns the messages it posts into in-app
 * navigation. On the first view creation, onViewCreated installs a delegating client, adds close
 * and reload buttons, and loads the widget URL carrying a token with this fragment bridged as
 * "DMX". Each onPageFinished injects a listener that relays window messages from the widget origin
 * into postMessage. postMessage parses the event and resolves the document id to an article id
 * over HTTP on a new thread. It then dismisses the fragment and opens the matching document, or on
 * an HTTP error falls back to search with the message title.
 */
package com.syvirex.dmp.ui.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syvirex.dmp.DMPAmplitudeAnalytics;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSDelegatingWebViewClient;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.FMSWebViewClientDelegate;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class DMXWatsonFragment extends DMPBaseFragment implements FMSWebViewClientDelegate {

    View rootView;
    FMSWebView webView;
    FMSNavigationBar navigationBar;
    /**
     * The view is cached in rootView, so onViewCreated can run again on the same WebView; this
     * flag keeps the client, first load and bar buttons from being set up twice.
     */
    boolean firstRun = true;

    public DMXWatsonFragment() { super(); }

    /**
     * Called by the WebView on a background thread, not the UI thread; expects JSON with at least
     * "name" and "title", and any missing key or bad JSON throws and is only printed, so the
     * message is ignored.
     */
    @JavascriptInterface
    public void postMessage(String data) {
        FMSLog.v(data);

        try {
            JSONObject jsonObj = new JSONObject(data);

            String eventName = jsonObj.getString("name");
            final String title = jsonObj.getString("title");
            if(eventName.equals("MDXWatsonExternalNavigate")){
                String navType = jsonObj.getString("navType");
                String docId = null;
                // The anchor is a JavaScript call handed to the opened document to select a tab;
                // navTypes other than the two handled leave docId null, so nothing is fetched.
                final String anchor;
                if(navType.equals("indepthAnswers")) {
                    docId = jsonObj.getString("indepthAnswersDocId");
                    anchor = "switchTab('in-depth');";
                    DMPAmplitudeAnalytics.logEvent("Watson - navigate_clicked", "affordance", "indepthAnswers");
                }
                else if(navType.equals("quickAnswers")) {
                    // getString throws when the key is absent, so even a quick-answers message
                    // must carry indepthAnswersDocId; the quick-answers id is used only when that
                    // value is empty.
                    docId = jsonObj.getString("indepthAnswersDocId");
                    if(TextUtils.isEmpty(docId)) {
                        docId = jsonObj.getString("quickAnswersDocId");
                    }
                    anchor = "switchTab('quick-answers');";
                    DMPAmplitudeAnalytics.logEvent("Watson - navigate_clicked", "affordance", "quickAnswers");
                }
                else {
                    anchor = null;
                }

                if(!TextUtils.isEmpty(docId)) {

                    // docId is reassigned above, so the lambda needs this final copy.
                    final String docIdToFetch = docId;
                    // Resolve the document id to an article id off the UI thread
                    Thread thread = new Thread(() -> {
                        try {
                            // appendPath encodes docIdToFetch as one path segment added after the
                            // base URL's path.
                            Uri.Builder builder = Uri.parse(getResources().getString(R.string.dmp_watson_widget_mmx_base_url)).buildUpon();
                            builder.appendPath(docIdToFetch);
                            String url = builder.build().toString();

                            com.squareup.okhttp.Request.Builder requestBuilder = new com.squareup.okhttp.Request.Builder();
                            requestBuilder = requestBuilder.url(url);
                            requestBuilder.addHeader("Authorization", "Bearer " + DMPAccountHelper.getInstance().getAuth0AccessToken());
                            Request request = requestBuilder.build();

                            OkHttpClient client = DMPApplication.getInstance().sharedHttpClient();
                            Call call = client.newCall(request);
                            // execute blocks until the response arrives, which is why this runs on
                            // its own thread rather than the WebView bridge thread.
                            Response response = call.execute();
                            if (response.isSuccessful()) {
                                String responseBody = response.body().string();
                                JSONObject responseObj = new JSONObject(responseBody);
                                JSONObject articleObj = responseObj.getJSONObject("article");
                                String articleId = articleObj.getString("id");

                                // Tries each content id in order and uses the first whose packed
                                // id is nonzero; if none match, nothing is opened and the fragment
                                // stays visible.
                                for (String contentId : DMPApplication.getInstance().getContentIds()) {
                                    DMPDocumentId documentId = new DMPDocumentId(contentId, articleId);
                                    if(documentId.getPackedId() != 0) {
                                        // The document opens only after dismissal completes,
                                        // inside the dismiss callback.
                                        dismiss(true, ()->{
                                            DMPMainActivity activity = (DMPMainActivity) getActivity();
                                            activity.openDocumentWithAnchorAndTitle(documentId, anchor, null, true);
                                        });
                                        break;
                                    }
                                }
                            }
                            else {
                                // The success path consumes the body through string(); here it is
                                // closed explicitly so the connection is released.
                                response.body().close();
                                dismiss(true, ()->{
                                    // Waits 200 ms after dismissal before showing search, and
                                    // checks for null because the fragment may already be detached
                                    // by then.
                                    new Handler().postDelayed(()->{
                                        DMPMainActivity activity = (DMPMainActivity) getActivity();
                                        if (activity != null) {
                                            activity.showSearchFragment(title, false);
                                        }
                                    }, 200);
                                });
                            }

                        } catch (Exception e) {
                            // Network, token and JSON failures are only printed; the widget stays
                            // open with no message to the user.
                            e.printStackTrace();
                        }
                    });
                    thread.start();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Reusing the inflated view keeps the WebView and its loaded page when the fragment's view
        // is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_dmx_watson, container, false);
        }

        return rootView;
    }

    /**
     * The widget receives the token as the "jws" query parameter. The bridge is registered before
     * loadUrl, so the page being loaded already has it.
     */
    private void fetchTokenAndLoadWebView() {
        DMPApplication app = DMPApplication.getInstance();
        Uri.Builder builder = Uri.parse(app.getString(R.string.dmx_watson_widget_base_url)).buildUpon();
        String mmxToken = app.getMMXToken(true);
        builder.appendQueryParameter("jws", mmxToken);
        String url = builder.build().toString();
        webView.addJavascriptInterface(this, "DMX");
        webView.loadUrl(url);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = view.findViewById(R.id.webView);
        navigationBar = view.findViewById(R.id.navigationBar);

        if (firstRun) {
            firstRun = false;

            FMSDelegatingWebViewClient webViewClient = new FMSDelegatingWebViewClient(this);
            // The delegating client must be set before the first load so onPageFinished reaches
            // this fragment and injects the message listener.
            webView.setWebViewClient(webViewClient);

            fetchTokenAndLoadWebView();

            WebSettings settings = webView.getSettings();
            if (settings != null) {
                settings.setDomStorageEnabled(true);
            }

            // Captured once here; both the close and reload listeners use this activity reference.
            final DMPMainActivity activity = (DMPMainActivity)getActivity();
            FMSBarButtonItem closeButton = new FMSBarButtonItem(
                activity,
                activity.getString(R.string.fms_close),
                new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View v) {
                        dismiss(true, null);
                    }
                }
            );

            ArrayList<FMSBarButtonItem> rightItems = new ArrayList<FMSBarButtonItem>();
            rightItems.add(closeButton);
            navigationBar.setRightItems( rightItems );


            FMSBarButtonItem reloadButton = new FMSBarButtonItem(
                activity,
                activity.getString(R.string.fms_reload),
                new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View v) {
                        if (FMSUtils.isOnline()) {
                            // Rebuilds the URL through fetchTokenAndLoadWebView instead of
                            // reloading the current page, so each reload asks for the token again.
                            fetchTokenAndLoadWebView();
                        }
                        else {
                            // Offline, the page is left as it is, and a single OK alert explains
                            // why nothing reloaded.
                            FMSAlertController alert = new FMSAlertController(
                                activity,
                                R.string.dmp_watson_unavailable_offline_title,
                                R.string.dmp_watson_unavailable_offline_message,
                                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

                            FMSAlertAction okAction = new FMSAlertAction(
                                R.string.fms_ok,
                                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                                null
                            );
                            alert.addAction(okAction);
                            alert.show();
                        }
                    }
                }
            );

            ArrayList<FMSBarButtonItem> leftItems = new ArrayList<FMSBarButtonItem>();
            leftItems.add(reloadButton);
            navigationBar.setLeftItems( leftItems );
        }
    }

    @Override
    public boolean hidesBottomBarWhenPushed()
    {
        // Returning true asks the host to hide its bottom bar while this fragment is shown.
        return true;
    }

    @Override
    public void onPageFinished(FMSDelegatingWebViewClient client, WebView webView, String url)
    {
        // Forward messages posted by the widget page (widget origin only) to the DMX JavaScript interface
        Uri widgetUri = Uri.parse(DMPApplication.getInstance().getString(R.string.dmx_watson_widget_base_url));
        String widgetOrigin = (widgetUri.getScheme() + "://" + widgetUri.getEncodedAuthority()).toLowerCase(Locale.ROOT);
        // JSONObject.quote yields a quoted, escaped JavaScript string literal; e.data is
        // stringified so postMessage always receives JSON text, and the listener is added again on
        // every finished page load.
        String js = "javascript:window.addEventListener('message',e => { if (e.origin === " + JSONObject.quote(widgetOrigin) + ") { DMX.postMessage(JSON.stringify(e.data)) } })";
        this.webView.evaluateJavascript(js, null);
    }
}
