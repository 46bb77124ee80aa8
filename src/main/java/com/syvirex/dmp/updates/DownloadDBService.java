/*
 * Android started service that runs database, asset and asset zip downloads for each contentId. It
 * acts on the event code in each intent and keeps one manager per contentId in a map per download
 * kind. A start event replaces the map entry with a new manager unless the current one reports
 * isRunning. Stop and progress events go to the asset, asset zip, full and incremental database
 * managers. Static helpers hold and release a shared Wi-Fi lock.
 */
package com.syvirex.dmp.updates;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.syvirex.dmp.updates.model.AssetsDownloadManager;
import com.syvirex.dmp.updates.model.AssetsZipDownloadManager;
import com.syvirex.dmp.updates.model.ChangesDatabaseDownloadManager;
import com.syvirex.dmp.updates.model.FullDatabaseDownloadManager;
import com.syvirex.dmp.updates.model.IncrementalDatabaseDownloadManager;

import java.io.File;
import java.util.HashMap;

public class DownloadDBService extends Service {

    /**
     * Event codes read from the KEY_EVENT extra. An intent without that extra reads as 0, which
     * reaches the default case and does nothing.
     */
    public static final int EVENT_START_FULL_DATABASE_DOWNLOAD = 8344;
    public static final int EVENT_START_ASSETS_DOWNLOAD = 8345;
    public static final int EVENT_STOP_DOWNLOAD = 8346;
    public static final int EVENT_DOWNLOAD_PROGRESS = 8347;
    public static final int EVENT_START_INCREMENTAL_DATABASE_DOWNLOAD = 8348;
    public static final int EVENT_START_ASSET_ZIP_DOWNLOAD = 8349;
    public static final int EVENT_START_CHANGES_DATABASE_DOWNLOAD = 8350;
    public static final String KEY_EVENT = "key_event";

    // Wi-Fi lock shared between enableWakeMode and disableWakeMode
    private static WifiManager.WifiLock wifiLock;

    /**
     * Each map is keyed by contentId. A finished manager stays in its map until the next start
     * event for that contentId replaces it.
     */
    HashMap<String, ChangesDatabaseDownloadManager> changesDatabaseDownloadManagers = new HashMap<String, ChangesDatabaseDownloadManager>();
    //Database download manager
    HashMap<String, FullDatabaseDownloadManager> fullDatabaseDownloadManagers = new HashMap<String, FullDatabaseDownloadManager>();
    // Downloading assets manager
    HashMap<String, AssetsDownloadManager> assetDownloadManagers = new HashMap<String, AssetsDownloadManager>();
    // Download Asset zip manager
    HashMap<String, AssetsZipDownloadManager> assetZipDownloadManagers = new HashMap<String, AssetsZipDownloadManager>();
    HashMap<String, IncrementalDatabaseDownloadManager> incrementalDatabaseDownloadManagers = new HashMap<String, IncrementalDatabaseDownloadManager>();

    // Lock -> keep the Wi-Fi radio awake
    public static void enableWakeMode(Context context) {
        // The lock is created once per process, from the application context, and kept in a static
        // field shared by every caller.
        if (wifiLock == null) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, context.getPackageName());
        }
        // WifiLock counts acquires by default, so checking isHeld keeps repeated calls from
        // stacking acquires that a single release in disableWakeMode would not undo.
        if (wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    // Lock release
    public static void disableWakeMode(Context context) {
        // Does nothing if the lock was never created or is not held.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is ignored and falls through to the base return value.
        if (intent != null) {
            int event = intent.getIntExtra(KEY_EVENT, 0);
            String contentId = intent.getStringExtra("contentId");
            switch (event) {
                case EVENT_START_FULL_DATABASE_DOWNLOAD:

                    FullDatabaseDownloadManager fManager = fullDatabaseDownloadManagers.get(contentId);
                    // A new download starts only when no manager exists for the contentId or the
                    // previous one is no longer running; a repeat start for a running download is
                    // ignored. contentLength is -1 when the extra is absent.
                    if (fManager == null || !fManager.isRunning) {
                        String url = intent.getStringExtra("location");
                        File outputFile = new File(intent.getStringExtra("outputFile"));
                        String modelCheckSum = intent.getStringExtra("checksum");
                        long contentLength = intent.getLongExtra("contentLength", -1);

                        // Start database download
                        fManager = new FullDatabaseDownloadManager(this, url, contentLength, outputFile, modelCheckSum, contentId);
                        fullDatabaseDownloadManagers.put(contentId, fManager);
                        fManager.startDownload();
                    }
                    break;

                case EVENT_START_ASSETS_DOWNLOAD:
                    AssetsDownloadManager assetManager = assetDownloadManagers.get(contentId);
                    if (assetManager != null && assetManager.isRunning) {
                        // Gives the same return value as the end of the method, only without
                        // starting a second asset download.
                        return super.onStartCommand(intent, flags, startId);
                    }

                    // Start assets download
                    assetManager = new AssetsDownloadManager(this, contentId);
                    assetDownloadManagers.put(contentId, assetManager);
                    assetManager.startDownload();
                    break;
                case EVENT_START_ASSET_ZIP_DOWNLOAD:
                    AssetsZipDownloadManager assetZipManager = assetZipDownloadManagers.get(contentId);
                    if (assetZipManager != null && assetZipManager.isRunning) {
                        return super.onStartCommand(intent, flags, startId);
                    }
                    // start asset zip download
                    String assets = intent.getStringExtra("assets");
                    String caches = intent.getStringExtra("caches");
                    String cssId = intent.getStringExtra("cssId");
                    // Defaults to 0 when the extra is absent.
                    int categoriesToInstall = intent.getIntExtra("categoriesToInstall", 0);
                    assetZipManager = new AssetsZipDownloadManager(this, assets, caches, cssId, categoriesToInstall, contentId);
                    assetZipDownloadManagers.put(contentId, assetZipManager);
                    assetZipManager.startDownload();
                    break;
                case EVENT_START_INCREMENTAL_DATABASE_DOWNLOAD:
                    IncrementalDatabaseDownloadManager iManager = incrementalDatabaseDownloadManagers.get(contentId);
                    if (iManager == null || !iManager.isRunning) {
                        String url = intent.getStringExtra("location");
                        File outputFile = new File(intent.getStringExtra("outputFile"));
                        String modelCheckSum = intent.getStringExtra("checksum");

                        // Start database download
                        iManager = new IncrementalDatabaseDownloadManager(this, url, outputFile, modelCheckSum, contentId);
                        incrementalDatabaseDownloadManagers.put(contentId, iManager);
                        iManager.startDownload();
                    }
                    break;

                case EVENT_START_CHANGES_DATABASE_DOWNLOAD:

                    ChangesDatabaseDownloadManager chManager = changesDatabaseDownloadManagers.get(contentId);
                    if (chManager == null || !chManager.isRunning) {
                        String url = intent.getStringExtra("location");
                        File outputFile = new File(intent.getStringExtra("outputFile"));
                        String modelCheckSum = intent.getStringExtra("checksum");

                        // Start database download
                        chManager = new ChangesDatabaseDownloadManager(this, contentId, url, outputFile, modelCheckSum);
                        changesDatabaseDownloadManagers.put(contentId, chManager);
                        chManager.startDownload();
                    }
                    break;

                case EVENT_STOP_DOWNLOAD:
                    // Stops managers in four of the maps but keeps them in place; their entries
                    // stay until a later start event replaces them.
                    for (AssetsDownloadManager assetsManager : assetDownloadManagers.values()) {
                        assetsManager.stopDownload();
                    }
                    for (FullDatabaseDownloadManager dbManager : fullDatabaseDownloadManagers.values()) {
                        dbManager.stopDownload();
                    }
                    for (AssetsZipDownloadManager azipManager : assetZipDownloadManagers.values()) {
                        azipManager.stopDownload();
                    }
                    for (IncrementalDatabaseDownloadManager iDbManager : incrementalDatabaseDownloadManagers.values()) {
                        iDbManager.stopDownload();
                    }
                    break;

                case EVENT_DOWNLOAD_PROGRESS:
                    // Asks each manager in the same four maps to resend its current progress.
                    for (AssetsDownloadManager assetsManager : assetDownloadManagers.values()) {
                        assetsManager.sendCurrentProgressDownload();
                    }
                    for (FullDatabaseDownloadManager dbManager : fullDatabaseDownloadManagers.values()) {
                        dbManager.sendCurrentProgressDownload();
                    }
                    for (AssetsZipDownloadManager azipManager : assetZipDownloadManagers.values()) {
                        azipManager.sendCurrentProgressDownload();
                    }
                    for (IncrementalDatabaseDownloadManager iDbManager : incrementalDatabaseDownloadManagers.values()) {
                        iDbManager.sendCurrentProgressDownload();
                    }
                    break;
                default:
                    break;
            }
        }
        // Returns the start mode that the base Service class picks by default.
        return super.onStartCommand(intent, flags, startId);
    }
}
