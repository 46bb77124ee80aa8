/*
 * Downloads one URL into a file on its own thread, reporting progress, completion or an exception
 * through a DownloadProgressReport callback. run calls loadInBackground, which checks
 * connectivity, deletes any existing file and issues a blocking OkHttp request. On HTTP 200 it
 * streams the body to disk in 1 MiB chunks. Other threads steer the copy through pause and kill,
 * which set volatile flags that saveToFile polls between chunks.
 */
package com.syvirex.dmp.updates.model;

import com.syvirex.dmp.utils.network.NoConnectionException;
import com.syvirex.dmp.utils.network.ResourceDownloadException;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class Downloader extends Thread {

    private final String url;
    private final File outFile;
    private final DownloadProgressReport callback;
    private final OkHttpClient okHttpClient;
    /**
     * Cleared by pause(true); the copy loop then sleeps in 500 ms steps until the download is
     * resumed or killed.
     */
    private volatile boolean running = true;
    /**
     * Set by kill; once set, the copy loop stops and the partial file is removed.
     */
    private volatile boolean killed = false;
    private long totalSize;
    private long loadedSize;

    public Downloader(String url,
                      File outFile,
                      DownloadProgressReport callback,
                      OkHttpClient okHttpClient,
                      long totalSize) {
        this.url = url;
        this.outFile = outFile;
        this.callback = callback;
        this.okHttpClient = okHttpClient;
        this.totalSize = totalSize;
    }

    public void loadInBackground() {
        // When offline no request is made; the caller gets the missing connection as an
        // exception, as it would from a failed request.
        if (!FMSUtils.isOnline()) {
            callback.throwException(new NoConnectionException("No connection"));
            return;
        }

        try {
            if (outFile.exists()) {
                FMSLog.v(outFile.getAbsolutePath() + "exists. Deleting.");

                outFile.delete();
            }

            FileOutputStream outputStream = new FileOutputStream(outFile);

            Request request = new Request.Builder().url(url).build();
            Response response = okHttpClient.newCall(request).execute();
            if (response.code() == HttpURLConnection.HTTP_OK) {
                FMSLog.v("HTTP_OK");

                long contentLength = response.body().contentLength();
                if (contentLength != -1) {
                    // The server's length wins over the size given to the constructor. A value of
                    // -1 means the response gave no length, so the given value stays.
                    totalSize = contentLength;
                }
                loadedSize = 0;

                // Sends 0 of total once before any data arrives. This is the only report when
                // totalSize stays -1, since percent is then negative.
                reportProgress();

                saveToFile(outputStream, response.body().byteStream());
            } else {
                FMSLog.v("Bad response: " + response.code() + " " + response.message());
                outputStream.close();
                response.body().close();

                // The status code reaches the caller inside ResourceDownloadException.
                callback.throwException(new ResourceDownloadException(response.code()));
            }
        } catch (IOException e) {
            FMSLog.v("Caught an exception");
            e.printStackTrace();
            callback.throwException(e);
        }
    }

    private void saveToFile(FileOutputStream fileOutputStream, InputStream inputStream) throws IOException {
        int bufferSize = 1024 * 1024;

        byte[] buffer = new byte[bufferSize];

        int count;
        int lastPercent = 0;
        // The chunk is read before the pause check, so a paused download holds one unwritten chunk
        // until it resumes, and a killed one drops it.
        while (!killed && (count = inputStream.read(buffer)) > 0) {

            // Wait to be unpaused
            while (!running && !killed) {
                try {
                    FMSLog.v("sleeping 500ms");
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (killed) break;

            fileOutputStream.write(buffer, 0, count);
            loadedSize += count;
            // Progress goes out once per whole percent gained. With totalSize 200,000,000 bytes, a
            // 1 MiB chunk adds about 0.5 percent, so roughly every second chunk reports.
            int percent = (int) (loadedSize * 100 / totalSize);
            if (percent > lastPercent) {
                reportProgress();
                lastPercent = percent;
            }
        }

        fileOutputStream.close();
        inputStream.close();

        // complete is skipped only when the download was killed and the file still exists, so a
        // killed download whose file is deleted gets no callback at all.
        if (killed && outFile.exists()) {
            FMSLog.v("Got killed, deleting");
            outFile.delete();
        } else {
            callback.complete();
        }
    }

    private void reportProgress() {
        callback.reportProgress(loadedSize, totalSize);
    }

    @Override
    public void run() {
        loadInBackground();
    }


    public void pause(boolean pause) {
        running = !pause;
    }

    public void kill() {
        killed = true;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isKilled() {
        return killed;
    }

    public interface DownloadProgressReport {
        void reportProgress(long loadedBytes, long totalBytes);

        void complete();

        void throwException(Exception e);
    }
}
