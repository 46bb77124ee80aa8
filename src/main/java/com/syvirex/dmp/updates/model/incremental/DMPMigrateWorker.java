/*
 * Applies a downloaded diff database to the live database. doAttach attaches the diff file under
 * the schema name diff and opens a transaction, but only when the diff holds at least one table.
 * doDeletion, doInserting and doMigrateForSequence then run against the db field that doAttach
 * set. Deletions join the live table with diff.__deletions__<table>, inserts copy from
 * __insertions__<table>, and the sequence step replaces sqlite_sequence. setTransactionSuccess
 * must come before doDetach, or the transaction's changes are dropped when doDetach ends it and
 * deletes the diff file.
 */
package com.syvirex.dmp.updates.model.incremental;

import android.database.Cursor;

import com.syvirex.dmp.updates.model.DMPIncrementalMigration;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.zalnolin.fmslib.FMSLog;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Helper allows to apply diff from existing incremental db to live db
 */
public class DMPMigrateWorker {

    /**
     * Supplies the live database in doAttach, the content id and each table's column list for
     * inserts.
     */
    DMPDatabaseHelper _dbHelper;
    /**
     * Live database, assigned only in doAttach; every other method that runs SQL relies on it
     * being set first.
     */
    SQLiteDatabase db;
    DMPStorageHelper storageHelper;
    File tmpDb;
    String contentId;

    public DMPMigrateWorker(DMPDatabaseHelper dbHelper,
                            DMPStorageHelper storageHelper) {
        _dbHelper = dbHelper;
        this.storageHelper = storageHelper;
        contentId = dbHelper.getContentId();
    }

    public void setTransactionSuccess() {
        db.setTransactionSuccessful();
    }

    /**
     * The transaction, if doAttach opened one, is ended before the detach, since SQLite refuses to
     * detach a database while a transaction is open. Changes are kept only if
     * setTransactionSuccess was called first.
     */
    public void doDetach(File diffDb) {
        if (db.inTransaction()) {
            db.endTransaction();
        }
        db.execSQL("detach database diff");
        // Need to delete detached diff db every time
        diffDb.delete();

    }

    /**
     * Success means the attached file holds at least one table. Only then is a transaction begun,
     * so an empty diff leaves no transaction open and sets the error text instead.
     */
    public void doAttach(File diffDb, DMPIncrementalMigration.MigrateEvent event) {
        db = _dbHelper.getDatabase();

        db.execSQL("attach database '" + diffDb.getAbsolutePath() + "' as diff");

        event.success = getAllTablesDiff().size() > 0;

        if (event.success) {
            db.beginTransaction();
        } else {
            event.error = "can't attach incremental database";
        }
    }


    /**
     * Returns true even when no row matched, and false when the SQL throws, for example when the
     * deletions table is absent.
     */
    public boolean doDeletion(DMPIncrementalMigration.MigrateEvent event, final String tableName) {


        Calendar cal = Calendar.getInstance();
        long milis = cal.getTimeInMillis();

        int count = 0;
        try {
            String joinableCase = getJoinableCase(tableName);
            String format = "rowid in (select t.rowid from %s as t inner join diff.%s as d on (%s))";
            // For table items whose deletions table has columns id and lang, the clause becomes:
            // rowid in (select t.rowid from items as t inner join diff.__deletions__items as d on
            // (t.id=d.id and t.lang=d.lang)).
            String where = String.format(format, tableName, "__deletions__" + tableName, joinableCase);

            count = db.delete(tableName, where, null);

            FMSLog.i("Deleted " + count + " rows from " + tableName);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }


    public boolean doInserting(final DMPIncrementalMigration.MigrateEvent event, final String tableName) {

        Calendar cal = Calendar.getInstance();
        long milis = cal.getTimeInMillis();
        FMSLog.i("doInserting: for table " + tableName);

        // Uses the live table's columns on both sides of the insert, so the insertions table must
        // have at least those columns.
        String columns = getColumnListForTable(tableName);

        try {
            // The source table is unqualified; SQLite looks in main before attached databases, so
            // it resolves to the diff copy unless main has a table of that name.
            String sql = String.format("insert into %s (%s) select %s from %s", tableName, columns, columns, "__insertions__" + tableName);
            db.execSQL(sql);


            cal = Calendar.getInstance();
            milis = cal.getTimeInMillis() - milis;
            FMSLog.i("doInserting: for table " + tableName + " time:" + milis);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Empties the live sqlite_sequence and refills it from diff._sqlite_sequence, so tables with
     * no row in the diff copy lose their counter row.
     */
    public boolean doMigrateForSequence(final DMPIncrementalMigration.MigrateEvent event) {
        try {
            String sql = "delete from sqlite_sequence";
            db.execSQL(sql);
            sql = "insert into sqlite_sequence (name, seq) select name,seq from diff._sqlite_sequence";
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Pairs each key column of t and d, e.g. id and lang give t.id=d.id and t.lang=d.lang; with no
     * columns the result is null.
     */
    private String getJoinableCase(String tableName) {
        String pks[] = getPkForTable(tableName);
        String joinableCase = null;

        if (pks != null && pks.length > 0) {
            joinableCase = "";
            for (String pk : pks) {
                if (joinableCase.length() > 0) {
                    joinableCase += " and ";
                }
                joinableCase += String.format("t.%s=d.%s", pk, pk);
            }
        }

        return joinableCase;
    }

    private String[] getPkForTable(String tableName) {
        // The columns of the deletions table are the key columns used for the join
        try (Cursor cursor = db.rawQuery("SELECT * FROM diff." + "__deletions__" + tableName + " WHERE 0", null)) {
            return cursor.getColumnNames();
        }
    }

    /**
     * Joins the columns with a comma and space, e.g. id, name; returns null when the helper
     * reports no columns.
     */
    private String getColumnListForTable(String tableName) {
        String[] columns = _dbHelper.getColumnsForTable(tableName);
        String columnsJoin = null;

        if (columns != null && columns.length > 0) {
            columnsJoin = "";
            for (String columnName : columns) {
                if (columnsJoin.length() > 0) {
                    columnsJoin += ", ";
                }
                columnsJoin += columnName;
            }
        }
        return columnsJoin;
    }

    /**
     * Reads table names from the attached diff's schema; doAttach only checks whether the list is
     * empty.
     */
    private List<String> getAllTablesDiff() {
        List<String> tables = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM diff.sqlite_master WHERE type='table'", null);
        while (cursor.moveToNext()) {
            String tableName = cursor.getString(cursor.getColumnIndex("name"));
            tables.add(tableName);
        }
        cursor.close();
        return tables;
    }


}
