/*
 * Gives each content id one cached helper that lazily opens that content's main SQLite database
 * from its per-content folder and reads metadata and asset rows from it. getDatabase opens the
 * handle only when the file exists, and the version, base url and asset readers call it first,
 * returning "0", "" or an empty list when there is no file. replaceDatabaseWithFile closes the
 * handle, moves a new file into place and reopens it. isNewDbNeedDownload combines stored
 * preferences with the local version to decide on a full download. The changes databases are only
 * located here, apart from a one-off merge of the old file into the new one.
 */
package com.syvirex.dmp.utils;

import android.database.Cursor;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.zalnolin.fmslib.FMSLog;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DMPDatabaseHelper {

    /**
     * File names inside the per-content folder from DMPStorageHelper; the three database names are
     * resolved by getFileToDb, getFileToChangesDb and getFileToOldChangesDb.
     */
    public static final String dbname = "dmpremier.db";
    public static final String oldChangesDatabaseName = "changes.db";
    public static final String changesDatabaseName = "topic_changes.db";
    public static final String incrementalName = "incremental";

    DMPApplication application;
    DMPStorageHelper storageHelper;
    /**
     * Open handle, or null until the first successful open and again after destroySession.
     */
    SQLiteDatabase db;

    /**
     * Shared preferences from DMPDataModule; updateDataDone is cleared when the database file is
     * missing, and the other three feed isNewDbNeedDownload.
     */
    DMPBooleanPreference updateDataDone;
    DMPBooleanPreference forceFullDownloadNextUpdate;

    DMPIntPreference newOperatingMode;
    DMPIntPreference currentOperatingMode;


    private final String contentId;

    /**
     * Lazily created registry keyed by content id; entries are never removed here, so each helper
     * lives for the process.
     */
    private static HashMap<String, DMPDatabaseHelper> instances;

    public static DMPDatabaseHelper getInstanceForContentId(String contentId) {

        if (DMPDatabaseHelper.instances == null) {

            instances = new HashMap<>();
        }
        // HashMap accepts a null key, so a null content id also gets its own helper.
        if (DMPDatabaseHelper.instances.get(contentId) == null) {
            instances.put(contentId, new DMPDatabaseHelper(contentId));
        }

        return instances.get(contentId);
    }

    public String getContentId() {
        return this.contentId;
    }

    /**
     * Private so instances come only from getInstanceForContentId; it gathers singletons and
     * preferences but opens no database.
     */
    private DMPDatabaseHelper(String contentId) {
        this.contentId = contentId;
        this.application = DMPApplication.getInstance();
        this.storageHelper = DMPStorageHelper.getInstance();

        updateDataDone = DMPDataModule.getInstance().provideUpdateDataDone();

        forceFullDownloadNextUpdate = DMPDataModule.getInstance().provideForceFullDownloadNextUpdatePreferences();
        currentOperatingMode = DMPDataModule.getInstance().provideCurrentOperatingMode();
        newOperatingMode = DMPDataModule.getInstance().provideNewOperatingMode();


    }

    /**
     * Opens only an existing file, so a missing database is never created empty here; instead
     * updateDataDone is set to false.
     */
    private synchronized void initDatabaseConnection() {

        File f = this.getFileToDb();

        if (f.exists()) {

            if (this.db == null) {
                this.db = this.getDatabaseFromFile(f);
            }
        } else {
            updateDataDone.set(false);
        }
    }

    /**
     * Returns null when the database file does not exist, which is why callers test db for null
     * afterwards.
     */
    public synchronized SQLiteDatabase getDatabase() {

        if (this.db == null) {
            this.initDatabaseConnection();
        }

        return this.db;
    }


    public File getFileToDb() {

        File dataFolder = storageHelper.getDatabaseFolderForContentId(contentId);

        return new File(dataFolder, dbname);
    }

    public File getFileToChangesDb() {

        File dataFolder = storageHelper.getDatabaseFolderForContentId(contentId);

        return new File(dataFolder, changesDatabaseName);
    }

    public File getFileToOldChangesDb() {

        File dataFolder = storageHelper.getDatabaseFolderForContentId(contentId);

        return new File(dataFolder, oldChangesDatabaseName);
    }

    /**
     * Checks run in order and stop at the first true: force flag, missing local file, pending
     * operating mode change, then version mismatch. Example: no flag, file present, modes 1 and 1,
     * local version "12" against "13" gives true from the last check. s3Version must be non-null
     * because equals is called on it.
     */
    public boolean isNewDbNeedDownload(String s3Version) {

        boolean forceDownload = forceFullDownloadNextUpdate.get();

        if (forceDownload) {
            return true;
        }

        File vReaderDb = this.getFileToDb();

        if (!vReaderDb.exists()) {
            return true;
        }

        if (currentOperatingMode.get() != newOperatingMode.get()) {
            return true;
        }

        // A file that exists but has no version row yields "0", which differs from any other
        // remote version.
        String localDbVersion = this.getVersionDb();

        if (!s3Version.equals(localDbVersion)) {
            return true;
        }

        return false;
    }

    public String[] getColumnsForTable(String tableName) {

        // WHERE 0 matches no rows, so the query only yields the table's column names; it uses db
        // directly, so the handle must already be open.
        try (Cursor cursor = this.db.rawQuery("SELECT * FROM " + tableName + " WHERE 0", null)) {
            return cursor.getColumnNames();
        }
    }

    /**
     * Reads the version key from metadata; "0" is returned when there is no database, no row, or
     * the query throws, which is logged.
     */
    public String getVersionDb() {

        this.getDatabase();
        String result = "0";

        if (this.db != null) {

            Cursor cur = null;
            try {
                cur = this.db.rawQuery("select value from metadata where key = ?", new String[]{"version"});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        result = cur.getString(0);
                    }
                    cur.close();
                }
            } catch (Throwable ex) {
                FMSLog.e("DMPDatabaseHelper::getVersionDb: Exception thrown even though the handle appeared good.", ex);
            }
        }
        return result;
    }

    /**
     * query is appended as raw SQL after the fixed select, so it must start with a clause such as
     * where; null selects every row. Each row becomes a DMPAsset in the column order rowid,
     * category, asset_id, size, did_finish_download. With no database the list is empty, not null.
     */
    private List<DMPAsset> getAssetsWithQuery(String query) {
        List<DMPAsset> assets = new ArrayList<DMPAsset>();
        this.getDatabase();
        if (this.db != null) {
            Cursor cur = null;
            String queryString = "select rowid, category, asset_id, size, did_finish_download from assets ";
            if (query != null) {
                queryString += query;
            }
            cur = this.db.rawQuery(queryString, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        long rowId = cur.getLong(0);

                        int category = cur.getInt(1);

                        String assetId = cur.getString(2);

                        int size = cur.getInt(3);

                        int didFinishDownload = cur.getInt(4);

                        DMPAsset asset = new DMPAsset(rowId, category, assetId, size, didFinishDownload);
                        assets.add(asset);
                    } while (cur.moveToNext());
                }
                cur.close();
            }
        }

        return assets;
    }


    public List<DMPAsset> getAllAssetsNotInstalled() {

        return this.getAssetsWithQuery("where did_finish_download = 0");
    }

    public List<DMPAsset> getAllAssets() {

        return this.getAssetsWithQuery(null);
    }


    public List<DMPAsset> getAssetsByCategory(int categoryIndex) {

        // The int is concatenated into the SQL, so 3 gives "where category = 3".
        return this.getAssetsWithQuery("where category = " + categoryIndex);
    }

    public DMPAsset findAsset(int categoryIndex, String assetID) {

        // Double single quotes so the id stays inside the SQL string literal
        String escapedAssetID = assetID != null ? assetID.replace("'", "''") : null;

        // Example: category 2 and id a'b give where category = 2 and asset_id = 'a''b'. A null id
        // becomes the text 'null' and matches only that string.
        List<DMPAsset> assets = this.getAssetsWithQuery("where category = " + categoryIndex + " and asset_id = '" + escapedAssetID + "'");

        // Only the first match is returned; null means no match or no database.
        if (!assets.isEmpty()) {
            return assets.get(0);
        }

        return null;
    }

    /**
     * Writes every field of each asset back to its row in one transaction, so the batch is
     * committed together. It uses db as already opened and does nothing when it is null; an asset
     * whose id matches no row changes nothing.
     */
    public synchronized void updateAssetDownloaded(List<DMPAsset> assets) {

        if (this.db != null) {
            this.db.beginTransaction();
            for (DMPAsset asset : assets) {
                // One value for each of the five columns, then the row id for the where clause.
                Object[] bindArgs = {
                        asset.getId(),
                        asset.getCategory(),
                        asset.getAssetId(),
                        asset.getSize(),
                        asset.getDidFinishDownload(),
                        asset.getId()};
                this.db.execSQL("update assets set rowid=?, category=?, asset_id = ?, size = ?, did_finish_download = ? where rowid = ?", bindArgs);
            }
            this.db.setTransactionSuccessful();
            this.db.endTransaction();
        }
    }


    /**
     * Reads the asset-base value from metadata; "" when there is no database or no row.
     */
    public String getBaseUrl() {
        this.getDatabase();

        String result = "";

        if (this.db != null) {
            Cursor cur = this.db.rawQuery("select value from metadata where key = ?", new String[]{"asset-base"});
            if (cur != null) {
                if (cur.moveToFirst()) {
                    result = cur.getString(0);
                }
                cur.close();
            }
        }
        return result;
    }


    /**
     * Opens the file read-write, creating it if it does not exist.
     */
    public synchronized SQLiteDatabase getDatabaseFromFile(File file) {

        return SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.OPEN_CREATE);
    }


    /**
     * Order matters: the handle is closed before the old file is deleted, the new file is renamed
     * into place, then getDatabase reopens from it. Delete and rename failures are only logged and
     * the steps continue.
     */
    public synchronized void replaceDatabaseWithFile(File file) {

        FMSLog.i("+replaceDatabaseWithFile()");

        File destinationFile = this.getFileToDb();

        FMSLog.i("  destroying the old session");
        this.destroySession();

        FMSLog.i("  deleting the old database");
        if (SQLiteDatabase.deleteDatabase(destinationFile)) {
            FMSLog.i("    success");
        } else {
            FMSLog.e("    failure");
        }


        destinationFile = this.getFileToDb();
        FMSLog.i("  renaming " + file.getAbsolutePath() + " to " + destinationFile.getAbsolutePath());
        if (file.renameTo(destinationFile)) {
            FMSLog.i("    success");
        } else {
            FMSLog.e("    failure");
        }

        FMSLog.i("  re-opening the database");
        this.getDatabase();

        FMSLog.i("-replaceDatabaseWithFile()");
    }

    /**
     * Closes and forgets the handle so the next getDatabase reopens from disk; a second call does
     * nothing.
     */
    public synchronized void destroySession() {

        if (this.db != null) {
            this.db.close();
        }
        this.db = null;
    }


    /**
     * Runs only when both old and new changes databases exist. Viewed and notified marks from the
     * old database are copied into the new one by uid inside one transaction, then the old file is
     * deleted. The handle opened here is closed first.
     */
    public void mergeAndRemoveOldChangesDatabase() {
        File oldChangesDb = getFileToOldChangesDb();
        File changesDb = getFileToChangesDb();

        if (!oldChangesDb.exists() || !changesDb.exists()) {
            return;
        }

        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(changesDb, null);
        // Attaching lets one statement read the old file's rows as legacy_changes.changes while
        // updating the new file's changes table.
        db.execSQL("attach database '" + oldChangesDb.getAbsolutePath() + "' as legacy_changes");
        db.beginTransaction();
        // Flags are only set to 1, never cleared, so marks already in the new database are kept.
        db.execSQL("update changes set is_viewed = 1 where uid in (select uid from legacy_changes.changes where is_viewed != 0);");
        db.execSQL("update changes set has_notified = 1 where uid in (select uid from legacy_changes.changes where has_notified != 0);");
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        oldChangesDb.delete();
    }
}
