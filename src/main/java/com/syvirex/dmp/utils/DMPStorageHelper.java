/*
 * Resolves and creates the app's per-content and cache folders and copies bundled asset files into
 * them. The folder from getDatabaseFolderForContentId, under the app's files directory, is the
 * base for DMPDatabaseHelper's database paths and for category subfolders, while category caches
 * live under CACHE_FOLDER in the cache directory. Static helpers read asset text, report free
 * space and move files into a trash folder that a background thread empties.
 */
package com.syvirex.dmp.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.xml.plist.util.Stringer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class DMPStorageHelper {
    /**
     * Relative path under the cache directory; the category name is appended to it.
     */
    public static final String CACHE_FOLDER = "Library/Caches/dmpremier-data/";

    DMPApplication application = DMPApplication.getInstance();

    private static DMPStorageHelper instance;

    private DMPStorageHelper() {}

    public static DMPStorageHelper getInstance() {
        if (instance == null) {
            instance = new DMPStorageHelper();
        }
        return instance;
    }

    /**
     * Same folder as getDatabaseFolderForContentId for the default content id, created if missing,
     * returned as an absolute path.
     */
    public static String getvReaderDataPath() {
        DMPApplication application = DMPApplication.getInstance();
        File filesDir = application.getFilesDir();
        File internalDir = new File(filesDir, application.getDefaultContentId());
        if (!internalDir.exists()){
            internalDir.mkdirs();
        }
        return internalDir.getAbsolutePath();
    }

    /**
     * Renames the file into .tempTrash on external storage with the current time in milliseconds
     * as its name, then deletes the whole trash folder on a new thread so the caller does not
     * wait.
     */
    public static void deleteExistedFile(final File file) {

        final File fileTrash = new File(DMPStorageHelper.getSdCardPath(), ".tempTrash");
        fileTrash.mkdirs();

        final File tempFile = new File(fileTrash, String.valueOf(Calendar.getInstance().getTimeInMillis()));
        file.renameTo(tempFile);

        Thread deletionFilesThread = new Thread(){

            public void run(){
                FMSFile.deleteFiles(fileTrash);
            }
        };

        deletionFilesThread.start();
    }

    public static String getSdCardPath(){
        return Environment.getExternalStorageDirectory().getPath() + "/";
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Returns the text of a bundled asset, or "" when opening or reading throws an IOException.
     */
    public static String getStringFromAssetsFile(Context context, String fileName) {
        String baseString ="";
        InputStream assetsData = null;
        try {
            assetsData = context.getAssets().open(fileName);
            return Stringer.convert(assetsData, baseString).getBuilder().toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baseString;
    }

    /**
     * Creates the folder on demand, so callers get a directory even on first use.
     */
    public File getDatabaseFolderForContentId(String contentId) {
        Context context = this.application;
        File dataFolder = new File(context.getFilesDir(), contentId);

        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }

        return dataFolder;
    }

    public File getCategoryFolderForContentId(String contentId, AssetCategories category) {
        File dataFolder = this.getDatabaseFolderForContentId(contentId);

        File category_db_folder = new File(dataFolder, category.getName());

        if (!category_db_folder.exists()) {
            category_db_folder.mkdirs();
        }

        return category_db_folder;
    }

    public File getCachedCategoryFolder(AssetCategories category) {
        File category_cache_folder;

        category_cache_folder = new File(application.getCacheDir(), CACHE_FOLDER + category.getName());

        if (!category_cache_folder.exists()) {
            category_cache_folder.mkdirs();
        }

        return category_cache_folder;
    }

    /**
     * For each content id, copies the two placeholder images from bundled assets only when
     * missing, so repeated calls never overwrite them.
     */
    public void installPlaceholderIfNotExist() {
        for (String contentId : DMPApplication.getInstance().getContentIds()) {
            File placeholder = new File(getDatabaseFolderForContentId(contentId), "placeholder.png");
            if (!placeholder.exists()) {
                copyFileFromAsset("placeholder.png", placeholder.getAbsolutePath());
            }

            File placeholder_unavailable = new File(getDatabaseFolderForContentId(contentId), "placeholderImgUnavailable.png");
            if (!placeholder_unavailable.exists()) {
                copyFileFromAsset("placeholderImgUnavailable.png", placeholder_unavailable.getAbsolutePath());
            }
        }
    }

    public boolean isEnoughSpace(long requiredSpace) {
        // Strictly greater: free space equal to the requirement counts as not enough.
        return getFreeSpace() > requiredSpace;
    }

    private long getFreeSpace() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // blockSize is held as long so the product is computed in long; 1000 blocks of 4096 bytes
        // give 4,096,000.
        long blockSize = statFs.getBlockSize();
        return statFs.getAvailableBlocks() * blockSize;
    }

    /**
     * Returns false on any failure and prints the stack trace. On failure the streams are not
     * closed, and a partly written file is deleted so a later install copies it again.
     */
    private boolean copyFileFromAsset(String assetFileName, String distFilePath) {
        Context context = application;
        try {
            InputStream inputStream = context.getAssets().open(assetFileName);
            // createNewFile leaves an existing file alone; FileOutputStream then truncates it
            // before writing.
            new File(distFilePath).createNewFile();
            OutputStream outputStream = new FileOutputStream(distFilePath);
            copyFile(inputStream, outputStream);
            inputStream.close();
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            new File(distFilePath).delete();
            return false;
        }
        return true;
    }
}
