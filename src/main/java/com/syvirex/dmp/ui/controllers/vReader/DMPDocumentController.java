/*
 * Drives one document screen. The constructor records the document in history, resolves the
 * per-content database, then sets up the web view, the title and the subclass hooks. loadContent
 * renders the document's HTML from that database with a file base URL and starts fetching any
 * image assets that are missing. While fetching runs, an RxBus subscription swaps image sources in
 * the page as assets arrive. When waiting for a connection it shows on-disk files or a
 * placeholder, and it restarts fetching when the connection returns. onDestroy must be called to
 * unsubscribe and stop the download manager, and onResume pushes the current font size into the
 * page.
 */
package com.syvirex.dmp.ui.controllers.vReader;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocument;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmark;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmarkStorage;
import com.syvirex.dmp.data.fragments.bookmark.DMPHistoryStorage;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.DMPDocumentFragment;
import com.syvirex.dmp.updates.model.OnDemandAssetsDownloadManager;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.syvirex.dmp.utils.rxbus.RxBus;
import com.syvirex.dmp.utils.rxbus.UpdateEvents;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSWebView;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import rx.Subscription;

/**
 * Base controller; subclasses supply the search bar and layout through initBottomSearchBar and
 * configureUI.
 */
public class DMPDocumentController {
    protected DMPMainActivity activity;
    protected DMPDocument mDocument;

    public FMSWebView mWebview;
    TextView mTitleTextView;
    DMPBookmarkStorage mBookmarksManager;
    DMPHistoryStorage mHistoryManager;
    RxBus rxBus;
    /**
     * Non-null only while subscribed to asset download events; startDownloadMissingAssets creates
     * it once and stopDownloadMissingAssets clears it.
     */
    Subscription subscribeToAssetsDownload;
    /**
     * Created lazily for the document's content id and reused while it is running; reset to null
     * on stop so the next start builds a fresh one.
     */
    private OnDemandAssetsDownloadManager assetDownloadManager;
    DMPSQLiteDatabaseManager sqLiteDatabaseManager;

    DMPStorageHelper storageHelper;
    DMPTelemetry telemetry;
    /**
     * Last value given to setSearchValue, kept so onConfigurationChanged can apply it again.
     */
    private String searchValue;

    /**
     * Order matters: activity and sqLiteDatabaseManager are assigned before initWebView because
     * the web view client is built from both. initBottomSearchBar and configureUI run from here,
     * so a subclass override executes before that subclass's own field initializers have run.
     */
    public DMPDocumentController(DMPDocumentFragment fragment, View fragmentView, DMPDocument document) {
        mDocument = document;
        DMPDocumentId docId = document.getDocumentId();
        mWebview = fragmentView.findViewById(R.id.document_article_webview);
        mTitleTextView = fragmentView.findViewById(R.id.document_title_textview);
        activity = (DMPMainActivity) fragment.getActivity();
        rxBus = RxBus.getInstance();
        long start, duration;
        mBookmarksManager = DMPBookmarkStorage.getInstance();
        mHistoryManager = DMPHistoryStorage.getInstance();

        // History insertion is timed and logged only above 10 ms, e.g. a 25 ms insert is logged
        // and an 8 ms one is not.
        start = System.currentTimeMillis();
        mHistoryManager.addToHistory(docId, mDocument.getTitle());
        duration = System.currentTimeMillis() - start;
        if (duration > 10) {
            FMSLog.i("DMPDocumentController() : addToHistory took " + duration + "ms");
        }
        sqLiteDatabaseManager = DMPSQLiteDatabaseManager.getInstanceForContentId(docId.getContentId());
        storageHelper = DMPStorageHelper.getInstance();
        telemetry = DMPTelemetry.getInstance();
        initWebView();
        initTitleBar();
        initBottomSearchBar();
        configureUI();

        DMPBookmark bookmark = new DMPBookmark(docId, mDocument.getTitle(), new Date());
        mBookmarksManager.contains(bookmark);
    }

    /**
     * Shows a one-button alert whose message depends on whether the bookmark was added (true) or
     * removed (false); the OK action closes it with no handler.
     */
    private void showBookmarkAlert(boolean added) {
        String message = activity.getString(added ? R.string.bookmark_dialog_message_added : R.string.bookmark_dialog_message_removed);
        FMSAlertController alertController = new FMSAlertController(activity, null, message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

        FMSAlertAction okAction = new FMSAlertAction(
                "OK",
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                null);
        alertController.addAction(okAction);
        alertController.show();
    }

    private void initWebView() {
        mWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Link taps are routed by DocumentWebViewClient, which receives the title and this
        // content's database manager; false marks it as not a search-result client.
        mWebview.setWebViewClient(new DocumentWebViewClient(activity, mDocument.getTitle(), false, sqLiteDatabaseManager));
        WebSettings settings = mWebview.getSettings();
        // JavaScript is required because the page functions setFontSize, changeImgSrc and
        // showAboutThisTopic are called through evaluateJavascript.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        settings.setDisplayZoomControls(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);

        // Returning true consumes every long press, so the web view's own long-press handling,
        // such as text selection, never starts.
        mWebview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        // Page alert() calls are shown as native dialogs titled with the document title.
        mWebview.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Not cancelable, so the OK button is the only way out and result.confirm() is
                // always reached, which releases the page script waiting on the alert.
                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .setTitle(mDocument.getTitle())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                (d, i) -> result.confirm())
                        .setCancelable(false)
                        .create();

                alertDialog.show();
                // true tells the web view the alert was handled here, so it shows no default
                // dialog.
                return true;
            }
        });

    }



    public void loadContent() {
        String content = mDocument.getHtmlContent(sqLiteDatabaseManager, null);
        // The base URL ends in '/' so relative paths such as 'placeholderImgUnavailable.png'
        // resolve inside the vReader data folder instead of replacing its last segment.
        mWebview.loadDataWithBaseURL("file:///" + DMPStorageHelper.getvReaderDataPath() + "/", content, "text/html", "utf-8", null);
        // Downloads begin right after loading so images missing from disk can be swapped in as
        // they arrive.
        startDownloadMissingAssets();
        mWebview.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                FMSLog.v("DMPDocumentController loadContent(): onKeyListener");
                mWebview.loadUrl("");
            }
            // Returning false leaves the key event to the web view's other handlers after this
            // listener runs.
            return false;
        });

    }

    protected void initTitleBar() {
        mTitleTextView.setText(mDocument.getTitle());
    }


    /**
     * Passes the saved search value back through setSearchValue before configureUI rebuilds the
     * layout for the new configuration.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (searchValue != null) {
            setSearchValue(searchValue);
        }
        configureUI();
    }


    public void onResume() {
        updateFontSize();
    }

    private void updateFontSize() {
        int fontSize = DMPUserSettings.getInstance().getFontSize();
        // The integer is quoted, so the page's setFontSize receives a string, e.g. 16 becomes
        // setFontSize('16');.
        mWebview.evaluateJavascript("setFontSize('" + fontSize + "');", null);
    }

    /**
     * Must be called when the screen goes away; otherwise the RxBus subscription stays active and
     * the download manager keeps running.
     */
    public void onDestroy() {
        FMSLog.v("DMPDocumentController onDestroy()");
        stopDownloadMissingAssets();
    }

    /**
     * Does nothing when the document has no missing assets. It subscribes before the download
     * starts so no progress event is missed, and subscribes only once even when called again from
     * the connection-restored event.
     */
    private void startDownloadMissingAssets() {
        if (mDocument.getAssetsToDownload().isEmpty()) {
            return;
        }

        if (subscribeToAssetsDownload == null) {
            subscribeToAssetsDownload = subscribeToAssetsDownload();
        }
        // A manager that is still running keeps its current job; calling again does not restart
        // it.
        if (assetDownloadManager != null && assetDownloadManager.isRunning) {
            return;
        }

        if (assetDownloadManager == null) {
            assetDownloadManager = new OnDemandAssetsDownloadManager(activity, mDocument.getDocumentId().getContentId());
        }
        // The item list is set on every start, so a restart after a connection pause fetches the
        // full current set of missing assets.
        assetDownloadManager.setItemsForDownload(mDocument.getAssetsToDownload());
        assetDownloadManager.startDownload();

    }



    /**
     * Each step is null-guarded, so repeated calls do nothing more; both fields are nulled so
     * startDownloadMissingAssets can build them again.
     */
    protected void stopDownloadMissingAssets() {
        if (subscribeToAssetsDownload != null) {
            subscribeToAssetsDownload.unsubscribe();
            subscribeToAssetsDownload = null;
        }

        if (assetDownloadManager != null) {
            assetDownloadManager.stopDownload();
            assetDownloadManager = null;
        }
    }

    /**
     * Called for each progress event; the image is swapped only when the document has a cached
     * source for the asset, and an empty result leaves the page unchanged.
     */
    private void updateImgSrc(Integer idInDoc, DMPAsset asset) {
        String imgSrc = mDocument.getCachedSrc(asset.getAssetId());
        if (!imgSrc.isEmpty()) {
            changeImgSrc(idInDoc, imgSrc);
        }
    }

    /**
     * idInDoc and src are inserted into the script inside single quotes.
     */
    private void changeImgSrc(Integer idInDoc, String src) {

        // Retry once after a delay if the page was not ready to handle the call
        final ValueCallback<String> callback = value -> {
            // evaluateJavascript reports a null or undefined script result as the string "null";
            // the repeat call is made once after 1000 ms with no callback, so no further retry
            // follows.
            if (value.equals("null")) {
                // new Handler() binds to the current thread's looper, so the delayed call runs on
                // the same thread as this callback.
                new Handler().postDelayed(() ->
                        mWebview.evaluateJavascript("changeImgSrc('" + idInDoc.toString() + "','" + src + "');", null), 1000L);
            }
        };
        mWebview.evaluateJavascript("changeImgSrc('" + idInDoc.toString() + "','" + src + "');", callback);

    }

    /**
     * Used while waiting for a connection: points each known asset image at whatever file exists
     * locally, or at the placeholder when none is found.
     */
    private void updateAllImagesSrc() {
        if (mDocument.getAssetsToDownload().isEmpty()) {
            return;
        }
        String contentId = mDocument.getDocumentId().getContentId();
        HashMap<Integer, DMPAsset> assets = mDocument.getAssetsToDownload();
        for (Integer idInDoc : assets.keySet()) {
            DMPAsset asset = assets.get(idInDoc);
            if (asset != null) {
                File contentFolder = storageHelper.getCategoryFolderForContentId(contentId, AssetCategories.AssetCategoryImage);
                File cachedFolder = storageHelper.getCachedCategoryFolder(AssetCategories.AssetCategoryImage);

                // Looks in the content's own image folder and in the shared image cache; an empty
                // result means neither folder has the file.
                String src = mDocument.findFileAndGetNewSrc(contentFolder, cachedFolder, asset.getAssetId());
                // E.g. an asset not yet downloaded yields '' and is shown as the placeholder,
                // resolved against the base URL set in loadContent.
                if (src.isEmpty()) {
                    src = "placeholderImgUnavailable.png";
                }
                changeImgSrc(idInDoc, src);
            } else {
                FMSLog.e("DMPDocumentController.updateAllImagesSrc: Asset for id " + idInDoc + " was null");
            }
        }
    }

    /**
     * Dispatches on event type: progress swaps one image, waiting-for-connection shows what is on
     * disk, and connection-restored restarts downloading; the other event types change nothing
     * here.
     */
    private Subscription subscribeToAssetsDownload() {
        return rxBus.toObserverable().subscribe(event -> {
            if (event instanceof UpdateEvents.UpdateOnDemandAssetsDownloadStart) {

            } else if (event instanceof UpdateEvents.UpdateOnDemandAssetsDownloadProgress) {
                UpdateEvents.UpdateOnDemandAssetsDownloadProgress progress = (UpdateEvents.UpdateOnDemandAssetsDownloadProgress) event;
                updateImgSrc(progress.idInDoc, progress.assets);
            } else if (event instanceof UpdateEvents.UpdateOnDemandAssetsDownloadError) {

            } else if (event instanceof UpdateEvents.UpdateOnDemandWaitingForConnectionStart) {
                updateAllImagesSrc();
            } else if (event instanceof UpdateEvents.UpdateOnDemandAssetsDownloadComplete) {
            } else if (event instanceof UpdateEvents.UpdateOnDemandWaitingForConnectionStop) {
               startDownloadMissingAssets();
            }
        }, error -> {
            // Stream errors are only recorded in telemetry; under RxJava rules the subscriber
            // receives no further events after onError.
            telemetry.addTelemetryEntry("dm-error-rx-throw", "document_controller_subscribe_to_assets_download", error);
        });
    }

    /**
     * Delegates to the page's showAboutThisTopic function.
     */
    public void showAboutThisTopic() {
        mWebview.evaluateJavascript("showAboutThisTopic();", null);
    }

    protected void initBottomSearchBar() {
        //should be reimplemented in child classes;
    }

    protected void configureUI() {
        //should be reimplemented in child classes;
    }

    /**
     * Only stores the value; onConfigurationChanged passes it back here after a configuration
     * change.
     */
    public void setSearchValue(String searchValue) {
        this.searchValue = searchValue;
    }
}
