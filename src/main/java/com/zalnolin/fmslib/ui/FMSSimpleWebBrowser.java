/*
 * A fragment that shows a web view with back, forward and refresh buttons, loading the "url"
 * argument and titled from the "title" argument. WebViewClient callbacks reach this class through
 * a delegating client, and each finished page refreshes whether back and forward are enabled.
 * Inside a navigation controller it hides its own bars and passes its toolbar items and title to
 * the controller. Otherwise it shows its own navigation bar with a close button that blanks the
 * web view and then finishes the host activity or dismisses the fragment.
 */
package com.zalnolin.fmslib.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.content.res.ResourcesCompat;

import com.zalnolin.fmslib.FMSDelegatingWebViewClient;
import com.zalnolin.fmslib.FMSWebViewClientDelegate;
import com.zalnolin.fmslib.R;

import java.util.ArrayList;

public class FMSSimpleWebBrowser extends FMSFragment implements FMSWebViewClientDelegate {

    private FMSWebView webView;
    private FMSNavigationBar navigationBar;
    /**
     * Back and forward items are kept as fields because onPageFinished toggles them after each
     * load.
     */
    private FMSBarButtonItem backButtonItem;
    private FMSBarButtonItem forwardButtonItem;

    public FMSSimpleWebBrowser() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fms_simple_web_browser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        navigationBar = view.findViewById(R.id.navigationBar);
        final FMSToolbar toolbar = view.findViewById(R.id.toolbar);

        final Activity activity = getActivity();
        // Toolbar items are built only while attached to an activity, since their images come from
        // its resources.
        if (activity != null) {
            ArrayList<FMSBarButtonItem> items = new ArrayList<>();

            Drawable image = ResourcesCompat.getDrawable(activity.getResources(),
                    R.drawable.ic_arrow_back_black_24dp, null);
            backButtonItem = new FMSBarButtonItem(activity, image, new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    webView.goBack();
                }
            });
            // Both history buttons start disabled until a finished page reports history in that
            // direction.
            backButtonItem.setEnabled(false);
            items.add(backButtonItem);

            image = ResourcesCompat.getDrawable(activity.getResources(),
                    R.drawable.ic_arrow_forward_black_24dp, null);
            forwardButtonItem = new FMSBarButtonItem(activity, image, new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    webView.goForward();
                }
            });
            forwardButtonItem.setEnabled(false);
            items.add(forwardButtonItem);

            image = ResourcesCompat.getDrawable(activity.getResources(),
                    R.drawable.ic_refresh_black_24dp, null);
            FMSBarButtonItem refreshButtonItem = new FMSBarButtonItem(activity, image, new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    webView.reload();
                }
            });
            items.add(refreshButtonItem);

            toolbar.setItems(items);
        }

        webView = view.findViewById(R.id.webView);
        // The delegating client forwards WebView callbacks to the methods of this class below.
        webView.setWebViewClient(new FMSDelegatingWebViewClient(this));

        final String title;
        Bundle args = getArguments();
        if (args != null) {
            String url = args.getString("url");
            // With no "url" argument nothing is loaded and the view stays empty.
            if (url != null) {
                webView.loadUrl(url);
            }

            title = args.getString("title");
        } else {
            title = null;
        }

        // Under a navigation controller the fragment's own bars are hidden and the controller
        // shows its toolbar items and title, an absent title becoming an empty string.
        if (getNavigationController() != null) {
            toolbar.setVisibility(View.GONE);
            navigationBar.setVisibility(View.GONE);
            setToolbarItems(toolbar.getItems());
            setTitle((title != null) ? title : "");
        } else {
            navigationBar.setTitle((title != null) ? title : "");
            ArrayList<FMSBarButtonItem> rightItems = new ArrayList<>();
            Drawable image = ResourcesCompat.getDrawable(activity.getResources(),
                    R.drawable.fms_x, null);
            rightItems.add(new FMSBarButtonItem(activity, image, new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    // Passing true also clears disk cache files; loading about:blank stops the
                    // current page before the fragment goes away.
                    webView.clearCache(true);
                    webView.clearHistory();
                    webView.loadUrl("about:blank");

                    // When hosted by its own activity it finishes that activity with a slide-down
                    // exit; otherwise it dismisses itself.
                    if (activity instanceof FMSSimpleWebBrowserActivity) {
                        activity.finish();
                        activity.overridePendingTransition(0, R.anim.fms_fragment_slide_down_exit);
                    } else {
                        dismiss(true, null);
                    }
                }
            }));
            navigationBar.setRightItems(rightItems);
        }
    }

    public FMSNavigationBar getNavigationBar() {
        return navigationBar;
    }

    @Override
    public boolean shouldOverrideUrlLoading(FMSDelegatingWebViewClient client,
                                            WebView view, WebResourceRequest request) {
        // Returning false lets the WebView load every requested URL itself.
        return false;
    }

    @Override
    public void onReceivedHttpError(FMSDelegatingWebViewClient client,
                                    WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

    }

    @Override
    public void onReceivedError(FMSDelegatingWebViewClient client,
                                WebView view, WebResourceRequest request, WebResourceError error) {

    }

    @Override
    public void onReceivedSslError(FMSDelegatingWebViewClient client,
                                   WebView view, SslErrorHandler handler, SslError error) {

    }

    @Override
    public void onPageFinished(FMSDelegatingWebViewClient client, WebView view, String url) {
        // Runs after every page load, including back, forward and reload, so the buttons track the
        // current history.
        backButtonItem.setEnabled(view.canGoBack());
        forwardButtonItem.setEnabled(view.canGoForward());
    }
}
