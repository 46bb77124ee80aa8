/*
 * Shows a remote PDF. onCreate takes the URL from the extra or the intent data, names a cache file
 * after the URL's last path segment, and downloads it on a background thread through the shared
 * HTTP client. Back on the UI thread, showPages renders each page to a screen-wide bitmap and
 * stacks the bitmaps as ImageViews. A missing URL, a failed download or a rendering error hides
 * the progress bar and shows the error text instead. On success the progress bar is hidden only
 * after all pages are added.
 */
package com.syvirex.dmp.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a PDF linked from a document: the file at the "remoteUrlOfPdf" extra (or the intent's
 * data) is downloaded into the cache and its pages are drawn one under the other.
 */
public class PdfViewActivity extends FMSActivity {

    private ProgressBar progressBar;
    private LinearLayout pagesLayout;
    private FMSTextView errorTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);

        progressBar = findViewById(R.id.pdf_progress);
        pagesLayout = findViewById(R.id.pdf_pages);
        errorTextView = findViewById(R.id.pdf_error);

        // When both are present, the extra wins over the intent data.
        String url = getIntent().getStringExtra("remoteUrlOfPdf");
        if (url == null && getIntent().getData() != null) {
            url = getIntent().getData().toString();
        }

        if (url == null) {
            showError();
            return;
        }

        // URLs with the same last path segment share one cache file, so a later download
        // overwrites an earlier one; for example, "/a/guide.pdf" and "/b/guide.pdf" are both saved
        // as pdf/guide.pdf.
        String fileName = Uri.parse(url).getLastPathSegment();
        if (fileName == null || fileName.isEmpty()) {
            fileName = "document.pdf";
        }
        setTitle(fileName);

        final String pdfUrl = url;
        final File pdfFile = new File(new File(getCacheDir(), "pdf"), fileName);

        // The download blocks, so it runs off the UI thread; the pages are drawn back on it.
        new Thread(() -> {
            boolean downloaded = download(pdfUrl, pdfFile);
            runOnUiThread(() -> {
                // If the activity was closed while downloading, the result is dropped and no view
                // is touched.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (!downloaded || !showPages(pdfFile)) {
                    showError();
                }
            });
        }).start();
    }

    private boolean download(String url, File file) {
        try {
            Request request = new Request.Builder().url(url).get().build();
            Response response = FMSApplication.getInstance().sharedHttpClient().newCall(request).execute();
            // A non-2xx answer counts as a failure; its body is closed to release the connection.
            if (!response.isSuccessful()) {
                FMSLog.e("PdfViewActivity: download of " + url + " failed with " + response.code());
                response.body().close();
                return false;
            }

            // Creates the cache's pdf folder on first use. Its result is ignored, so a folder that
            // cannot be made surfaces as an IOException from FileOutputStream.
            file.getParentFile().mkdirs();
            try (InputStream in = response.body().byteStream();
                 FileOutputStream out = new FileOutputStream(file)) {
                FMSFile.copyStream(in, out);
            }
            return true;
        } catch (IOException e) {
            FMSLog.e("PdfViewActivity: download of " + url + " failed", e);
            return false;
        }
    }

    /**
     * Draws every page at the width of the screen.
     */
    private boolean showPages(File file) {
        int width = getResources().getDisplayMetrics().widthPixels;
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // The height keeps the page's aspect ratio. A 612x792 page on a
                    // 1080-pixel-wide screen gives 1080*792/612 = 1397 pixels after integer
                    // division. The inner max keeps a zero-width page from dividing by zero, and
                    // the outer one keeps the bitmap at least one pixel tall.
                    int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // Pages have no background of their own, so they are drawn on white.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                    ImageView imageView = new ImageView(this);
                    imageView.setAdjustViewBounds(true);
                    imageView.setImageBitmap(bitmap);
                    pagesLayout.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        } catch (IOException | RuntimeException e) {
            // Unchecked exceptions are caught too, so any failure while opening or rendering
            // returns false and leads to the error view.
            FMSLog.e("PdfViewActivity: " + file + " could not be shown", e);
            return false;
        }

        progressBar.setVisibility(View.GONE);
        return true;
    }

    /**
     * Shared by the three failure paths: no URL, failed download and failed rendering.
     */
    private void showError() {
        progressBar.setVisibility(View.GONE);
        errorTextView.setVisibility(View.VISIBLE);
    }
}
