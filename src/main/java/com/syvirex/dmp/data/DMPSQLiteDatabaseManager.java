/*
 * Keeps one manager per content id and runs raw SQL against that content's database. Each call
 * returns the cursor to the caller, who must close it.
 */
package com.syvirex.dmp.data;

import android.database.Cursor;
import io.requery.android.database.sqlite.SQLiteDatabase;

import com.syvirex.dmp.utils.DMPDatabaseHelper;

import java.util.HashMap;

public class DMPSQLiteDatabaseManager {
    public static final String TAG = "SQLiteDatabaseManager";

    private final String contentId;

    DMPDatabaseHelper dbHelper;
    /**
     * Created on first use and keyed by content id. Entries are never removed, so each content id
     * keeps a single manager.
     */
    private static HashMap<String,DMPSQLiteDatabaseManager> instances;

    private DMPSQLiteDatabaseManager(String contentId) {
        this.contentId = contentId;
        dbHelper = DMPDatabaseHelper.getInstanceForContentId(contentId);
    }

    public static DMPSQLiteDatabaseManager getInstanceForContentId(String contentId) {
        if (instances == null)
            instances = new HashMap<>();

        if (instances.get(contentId) == null) {
            DMPSQLiteDatabaseManager manager = new DMPSQLiteDatabaseManager(contentId);
            instances.put(contentId,manager);
        }
        return instances.get(contentId);
    }

    public String getContentId() {
        return contentId;
    }

    public synchronized Cursor executeRequest(String request) {
        return executeRequest(request, null);
    }

    /**
     * Any exception is printed and null is returned, so callers must treat a null cursor as well
     * as an empty one. The lock covers opening the query, not reading the returned cursor.
     */
    public synchronized Cursor executeRequest(String request, String[] args) {
        Cursor c = null;

        try {
            SQLiteDatabase db = dbHelper.getDatabase();
            c = db.rawQuery(request, args);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return c;
    }
}
