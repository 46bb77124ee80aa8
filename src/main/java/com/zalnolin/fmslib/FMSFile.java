package com.zalnolin.fmslib;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * File helpers: reading and writing whole files as text, copying streams, clearing folders and
 * the application's cache and shareable folders.
 */
public class FMSFile {
    private static final String kAndroidAssetPath = "/android_asset/";
    private static final String kShareableDirectoryName = "shared";

    /**
     * Copies until the end of the input; neither stream is closed.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Flushed so everything written has reached the output before the caller closes or reads
        // it.
        out.flush();
    }

    /**
     * Deletes everything inside a folder, sub-folders included; the folder itself stays. A plain
     * file is deleted.
     */
    public static void deleteFiles(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles gives null when the folder cannot be listed, and then nothing inside is
            // deleted.
            if (children != null) {
                for (File child : children) {
                    // Emptied first, because File.delete fails on a folder that still has entries.
                    if (child.isDirectory()) {
                        deleteFiles(child);
                    }
                    // A failure is logged and the loop goes on with the next entry.
                    if (!child.delete()) {
                        FMSLog.e("FMSFile.deleteFiles: could not delete " + child.getPath());
                    }
                }
            }
        } else if (!file.delete()) {
            FMSLog.e("FMSFile.deleteFiles: could not delete " + file.getPath());
        }
    }

    public static File fileForCaches() {
        return FMSApplication.getInstance().getCacheDir();
    }

    /**
     * The part after the last "/", e.g. "a/b/c.zip" gives "c.zip".
     */
    public static String getLastPathComponent(String path) {
        if (path == null) {
            return null;
        }
        int index = path.lastIndexOf('/');
        // Without a "/" the whole path is returned. With a trailing "/" the result is empty:
        // "a/b/" gives "".
        return (index < 0) ? path : path.substring(index + 1);
    }

    /**
     * Opens file:///android_asset/... URLs from the application's assets, other file URLs from
     * the file system and content URLs through the content resolver.
     */
    public static InputStream inputStreamForURL(Uri url) throws IOException {
        String scheme = url.getScheme();
        String path = url.getPath();
        if ("file".equals(scheme) && path != null && path.startsWith(kAndroidAssetPath)) {
            return FMSApplication.getInstance().getAssets().open(path.substring(kAndroidAssetPath.length()));
        } else if ("file".equals(scheme) || scheme == null) {
            return new FileInputStream(path);
        } else if ("content".equals(scheme)) {
            return FMSApplication.getInstance().getContentResolver().openInputStream(url);
        }
        throw new IOException("Unsupported URL: " + url);
    }

    /**
     * Writes the string as UTF-8, replacing the file; a failure is logged.
     */
    public static void saveStringToFile(File file, String string) {
        // FileOutputStream truncates an existing file, and closing the writer at the end of the
        // block flushes it.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(string);
        } catch (IOException e) {
            FMSLog.e("FMSFile.saveStringToFile: could not write " + file.getPath(), e);
        }
    }

    /**
     * The whole file read as UTF-8, or null when it cannot be read.
     */
    public static String stringFromFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = FMSUtils.byteArrayFromInputStream(in);
            return (bytes == null) ? null : new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            FMSLog.e("FMSFile.stringFromFile: could not read " + file.getPath(), e);
            return null;
        }
    }

    /**
     * A file URL of the folder (under the cache folder) whose files may be shared with other
     * applications through the application's FileProvider; the folder is created if needed.
     */
    public static Uri urlForShareableDirectory() {
        File directory = new File(fileForCaches(), kShareableDirectoryName);
        // A failure is only logged; the URL is returned even when the folder does not exist.
        if (!directory.exists() && !directory.mkdirs()) {
            FMSLog.e("FMSFile.urlForShareableDirectory: could not create " + directory.getPath());
        }
        return Uri.fromFile(directory);
    }
}
