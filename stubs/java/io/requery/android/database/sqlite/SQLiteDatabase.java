/*
 * Stand-in for io.requery.android.database.sqlite.SQLiteDatabase (io.requery:sqlite-android,
 * which no registry here serves and whose native library cannot load on the JVM). It hands every
 * call the app makes on to the platform's android.database.sqlite.SQLiteDatabase.
 */
package io.requery.android.database.sqlite;

import android.database.Cursor;

import java.io.File;

public final class SQLiteDatabase {
    /** requery's open flags are SQLite's own: read-only 1, read-write 2, create 4. */
    public static final int OPEN_READONLY = 0x00000001;
    public static final int OPEN_READWRITE = 0x00000002;
    public static final int OPEN_CREATE = 0x00000004;

    private final android.database.sqlite.SQLiteDatabase database;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Opens the database at path with requery's flags, turned into the platform's. requery has no
     * localized collators, so neither has the platform database opened here.
     */
    public static SQLiteDatabase openDatabase(String path,
                                              android.database.sqlite.SQLiteDatabase.CursorFactory factory,
                                              int flags) {
        int platformFlags = android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS;
        if ((flags & OPEN_READONLY) != 0 && (flags & OPEN_READWRITE) == 0) {
            platformFlags |= android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
        } else {
            platformFlags |= android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
        }
        if ((flags & OPEN_CREATE) != 0) {
            platformFlags |= android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;
        }
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, platformFlags));
    }

    public static SQLiteDatabase openOrCreateDatabase(File file,
                                                      android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        return openDatabase(file.getPath(), factory, OPEN_READWRITE | OPEN_CREATE);
    }

    /**
     * Deletes the database file and its journal, WAL and other side files.
     */
    public static boolean deleteDatabase(File file) {
        return android.database.sqlite.SQLiteDatabase.deleteDatabase(file);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        database.execSQL(sql, bindArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public boolean inTransaction() {
        return database.inTransaction();
    }

    public void close() {
        database.close();
    }
}
