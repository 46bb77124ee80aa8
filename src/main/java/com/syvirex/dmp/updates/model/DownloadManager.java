package com.syvirex.dmp.updates.model;

import android.os.Handler;
import android.os.Looper;

import com.syvirex.dmp.utils.DMPStorageHelper;
import com.syvirex.dmp.utils.rxbus.RxBus;

/**
 * Base of the download managers DownloadDBService runs: one download job for one content id,
 * with its progress in bytes. Progress and results are sent on the RxBus, posted through the
 * main-thread handler where the subclass wants them on that thread.
 */
public abstract class DownloadManager {
    protected final String contentId;
    /** Set while the job runs; DownloadDBService reads it to avoid starting a job twice. */
    public volatile boolean isRunning;

    /**
     * Bound to the main looper, so posted work runs on the main thread whatever thread the
     * download uses.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final RxBus rxBus = RxBus.getInstance();
    protected final DMPStorageHelper storageHelper = DMPStorageHelper.getInstance();

    /**
     * Volatile so readers on other threads see the latest size. A volatile long is read and
     * written whole.
     */
    private volatile long loadedSize;
    private volatile long totalSize;

    public DownloadManager(String contentId) {
        this.contentId = contentId;
    }

    public long getLoadedSize() {
        return loadedSize;
    }

    /**
     * The two sizes are set separately, so a reader may see a new loaded size with the old total.
     */
    public void setLoadedSize(long loadedSize) {
        this.loadedSize = loadedSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public abstract void startDownload();

    public abstract void stopDownload();

    /** Sends the progress of the running job again, for a screen that has just appeared. */
    public abstract void sendCurrentProgressDownload();
}
