/*
 * Routes link taps inside a document web view by URL scheme. dmpe and dmpr links open another
 * document in the app. http and https links are probed on a background thread for their
 * Content-Type and handed back through a Handler to open either the PDF viewer or the in-app
 * browser. mailto, tel and video links launch system chooser intents. shouldOverrideUrlLoading
 * returns true for every scheme, so the web view never navigates on its own, and unknown schemes
 * are ignored.
 */
package com.syvirex.dmp.ui.controllers.vReader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.PdfViewActivity;
import com.syvirex.dmp.utils.AlertDialogHelper;
import com.zalnolin.fmslib.FMSLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentWebViewClient extends WebViewClient {
    public static final String TAG = "DocumentWebViewClient";

    private final DMPMainActivity activity;
    DMPTelemetry telemetry;
    AlertDialogHelper alertDialogHelper;
    DMPSQLiteDatabaseManager sqLiteDatabaseManager;
    boolean isSearchResultClient;

    private String title;

  /* Code to start Send Email activity */
    public static void startEmailAction(Context context, String url) {
        // Only the 'mailto:' prefix is removed, e.g. 'mailto:x' gives the recipient 'x'; any
        // failure to build or start the chooser shows an error dialog instead.
        try {
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{url.replace("mailto:", "")});
            context.startActivity(Intent.createChooser(emailIntent, "Choose Email Client"));
        } catch (Exception ex) {
            showMessageWindow(context, "Error", "Your device does not support email sending");
        }
    }

    /* Code to start Dial activity */
    public static void startDialActivity(Context context, String url) {
        try {
            // The tel: URL is used unchanged as the dial intent's data, which opens the dialer
            // with the number filled in but does not place the call.
            Intent dial_intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            context.startActivity(Intent.createChooser(dial_intent, "Phone call..."));
        } catch (Exception ex) {
            showMessageWindow(context, "Error", "Your device does not support phone calling");
        }
    }

    /* Code to show message window*/
    public static void showMessageWindow(Context context, String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(message).setTitle(title);
        // A null listener means Close just dismisses the dialog.
        alertDialog.setNegativeButton("Close", null);
        alertDialog.show();
    }

    /**
     * title and isSearchResultClient are stored as given; title can be replaced later through
     * setTitle.
     */
    public DocumentWebViewClient(DMPMainActivity activity, String title, boolean isSearchResultClient, DMPSQLiteDatabaseManager manager) {
        this.activity = activity;
        this.sqLiteDatabaseManager = manager;
        this.isSearchResultClient = isSearchResultClient;
        this.telemetry = DMPTelemetry.getInstance();
        this.alertDialogHelper = AlertDialogHelper.getInstance();
        this.title = title;
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        FMSLog.v("DocumentWebViewClient: shouldOverrideUrlLoading = " + url);

        switch (scheme) {
            case "dmpe":
                // dmpe links name the target by host; each known content id is tried in order and
                // the first whose packed id is non-zero is opened.
                String host = uri.getHost();
                Iterator<String> iterator = DMPApplication.getInstance().getContentIds().iterator();
                while (iterator.hasNext()) {
                    String contentId = iterator.next();
                    DMPDocumentId documentId = new DMPDocumentId(contentId, host);
                    if (documentId.getPackedId() != 0) {
                        String anchor = uri.getFragment();
                        if (anchor != null) {
                            anchor = "#" + anchor;
                        }
                        activity.openDocumentWithAnchorAndTitle(documentId, anchor, null, false);
                        // This break leaves only the while loop; the case then returns true.
                        break;
                    }
                }
                return true;
            case "dmpr":
                String path = url.replace("dmpr://", "");
                String anchor = "";
                // An empty number part opens nothing; a non-numeric one throws
                // NumberFormatException, which is caught and only printed.
                if (path.split("#")[0].length() > 0) {
                    try {
                        int docNumber = Integer.parseInt(path.split("#")[0]);
                        if (path.split("#").length > 1) {
                            anchor = path.split("#")[1];
                        }
                        DMPDocumentId documentId = new DMPDocumentId(DMPApplication.getInstance().getDefaultContentId(), docNumber);

                        activity.openDocumentWithAnchorAndTitle(documentId, anchor, null, false);

                        // LinkedHashMap keeps the telemetry properties in insertion order; the
                        // anchor is added only when it is non-empty.
                        Map<String, String> properties = new LinkedHashMap<>();
                        properties.put("document-id", String.valueOf(docNumber));
                        properties.put("content-id", documentId.getContentId());
                        properties.put("syvirex-id", documentId.getSyvirexId());
                        if (anchor != null && anchor.length() > 0) {
                            properties.put("anchor", anchor);
                        }
                        telemetry.addTelemetryEntry("dm-opened-from-results", properties);

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                break;
            case "http":
            case "https":
                // Network access is not allowed on the main thread, so the Content-Type probe runs
                // on a new thread and reports back through webViewHandler.
                new Thread(() -> checkContentType(url, view)).start();
                break;
            case "mailto":
                startEmailAction(view.getContext(), url);
                break;
            case "tel":
                startDialActivity(view.getContext(), url);
                break;
            case "video":
                Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                videoIntent.setDataAndType(Uri.parse(url.replace("video:", "")), "video/*");
                activity.startActivity(Intent.createChooser(videoIntent, "Video view"));
                break;
            default:
                break;

        }
        // Every handled or unknown scheme is reported as overridden, so the web view itself loads
        // none of them.
        return true;
    }

    /**
     * Created without a looper argument, so it binds to the looper of the thread that constructs
     * the client and handleMessage runs there, not on the probe thread.
     */
    Handler webViewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle messageData = msg.getData();
            String url = messageData.getString("url");
            String contentType = messageData.getString("contentType");
            WebView webView = (WebView) msg.obj;

            // Any type not ending in '/pdf', including a missing header, opens the in-app browser,
            // e.g. 'text/html' does while 'application/pdf' goes to the PDF viewer.
            if (contentType == null || !contentType.endsWith("/pdf")) {
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                activity.showBrowserFragment(bundle);
            } else {

                //if we detect that it is a pdf;
                startPDFActivity(activity, url);
            }
        }
    };

    private void checkContentType(String url, View webView) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so the Content-Type comes from the first response even
            // when that response is a redirect.
            connection.setInstanceFollowRedirects(false);
            // Reading a header opens the connection and sends the request.
            String contentType = connection.getHeaderField("Content-Type");
            connection.disconnect();

            Bundle messageData = new Bundle();
            messageData.putString("contentType", contentType);
            messageData.putString("url", url);
            Message message = new Message();
            message.obj = webView;
            message.setData(messageData);
            webViewHandler.sendMessage(message);

        } catch (Exception e) {
            // On any failure no message is sent, so tapping the link opens nothing.
            e.printStackTrace();
        }
    }

    public void startPDFActivity(Context activity, String url) {
        Intent intent = new Intent(activity, PdfViewActivity.class);
        Uri uri = Uri.parse(url);

        // The URL goes both as intent data with the 'jreader/pdf' type and as the 'remoteUrlOfPdf'
        // extra; CLEAR_TOP reuses a PdfViewActivity already in the task by closing the activities
        // above it.
        intent.setDataAndType(uri, "jreader/pdf");
        intent.putExtra("remoteUrlOfPdf", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }


    public void setTitle(String title) {
        this.title = title;
    }


}
