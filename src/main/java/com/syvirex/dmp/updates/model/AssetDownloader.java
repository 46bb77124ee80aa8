/*
 * Downloads one URL into a file with the given OkHttp client, blocking the calling thread, and
 * records the result as a state code plus the exception behind a failure. A caller runs
 * loadInBackground once, then reads getState and, on LOADER_ERROR, the e field. A reply other than
 * 200 is kept as a ResourceDownloadException carrying the response code, while network or file
 * errors are kept as the IOException itself.
 */
package com.syvirex.dmp.updates.model;

import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.utils.network.ResourceDownloadException;
import com.zalnolin.fmslib.FMSLog;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class AssetDownloader {
  // Download states reported by getState()
  public static final int LOADER_IDLE = 0;
  public static final int LOADER_STARTED = 1;
  public static final int LOADER_COMPLETE = 2;
  public static final int LOADER_ERROR = 3;

  private final DMPAsset assets;
  private final String url;
  private int state;
  private final File outFile;
   private final OkHttpClient okHttpClient;

  /**
   * Set only when state becomes LOADER_ERROR; it stays null on success or while idle.
   */
  public Exception e;

  public AssetDownloader(DMPAsset assets, String url, File outFile,OkHttpClient okHttpClient) {
    this.url = url;
    this.outFile = outFile;
    this.assets = assets;
    this.state = LOADER_IDLE;
    this.okHttpClient = okHttpClient;
  }

  public void loadInBackground() {
    FMSLog.v("AssetDownloader.loadInBackground(" + url + ")");
    InputStream is = null;
    try {
      state = LOADER_STARTED;

      // The old copy is removed and the stream opened before the request is made, so any earlier
      // content is gone even if the request then fails.
      if (outFile.exists()) {
        outFile.delete();
      }
      FileOutputStream os = new FileOutputStream(outFile);
      Request request = new Request.Builder().url(url).build();
      Response response = okHttpClient.newCall(request).execute();
      if (response.code() == HttpURLConnection.HTTP_OK) {
        is = response.body().byteStream();
        saveToFile(os, is);
      } else {
        state = LOADER_ERROR;
        os.close();
        this.e = new ResourceDownloadException(response.code());
      }
    } catch (IOException e) {
      e.printStackTrace();
      state = LOADER_ERROR;
      this.e = e;
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Copies in 1 KB chunks until read returns -1 at end of stream. LOADER_COMPLETE is set only
   * after the whole body is written and the stream closed, so an IOException here leaves the
   * caller's catch to set LOADER_ERROR.
   */
  private void saveToFile(FileOutputStream os, InputStream is) throws IOException {
    byte[] buf = new byte[1024];
    int i = 0;
    while ((i = is.read(buf)) > 0) {
      os.write(buf, 0, i);
    }
    os.close();

    state = LOADER_COMPLETE;
  }

  public String getUrl() {
    return url;
  }

  public File getOutFile() {
    return outFile;
  }

  public DMPAsset getAssets() {
    return assets;
  }

  public int getState() {
    return state;
  }
}
