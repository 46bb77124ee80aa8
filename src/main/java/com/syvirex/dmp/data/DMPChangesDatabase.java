/*
 * Keeps a per-content SQLite store of update notices. One cached instance per content id opens
 * topic_changes.db in that content's database folder, and builds the tables and indexes when the
 * first count query fails. update writes a server response into the changes, update_types and
 * metadata tables in one transaction, keeping each stored change's viewed and notified flags, and
 * then asks DMPDatabaseHelper to merge the old changes database. allChanges and
 * changesForDocumentIds read uid-to-priority maps newest first, demoting 'ppc' entries older than
 * the metadata 'ppc-threshold' days to 'standard'. dataForChange gathers one uid's rows into a
 * Change, and the two notify methods set has_notified.
 */
package com.syvirex.dmp.data;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.net.response.DMPChangesResponse;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DMPChangesDatabase {
    /**
     * One uid's entry as read by dataForChange: every matching row adds its syvirex id to
     * syvirexIds, while the other fields come from the first row.
     */
    public static class Change {
        public boolean hasNotified;
        public boolean isViewed;
        public String uid;
        public ArrayList<String> syvirexIds;
        public Date date;
        public String description;
        public String version;
        public String anchor;
        /**
         * When filled by dataForChange, this holds the label from update_types, not the
         * update_type key.
         */
        public String updateType;
        public String updatePriority;

        /**
         * Checks the stored priority as read by dataForChange, which skips the age demotion used
         * by allChanges, so an old 'ppc' change still returns true here while allChanges reports
         * it as 'standard'.
         */
        public boolean isPracticeChanging() {
            return "ppc".equals(this.updatePriority);
        }
    }

    private final SQLiteDatabase database;

    private final String contentId;
    /**
     * Cache of open databases keyed by content id. It is created lazily on the first lookup and
     * never emptied, so each database stays open for the life of the process.
     */
    private static HashMap<String, DMPChangesDatabase> instances;

    /**
     * Read in update: when it is false, changes seen for the first time are stored as already
     * notified.
     */
    DMPBooleanPreference recentUpdateNotifications;

    private DMPChangesDatabase(String cId) {
        this.contentId = cId;

        this.recentUpdateNotifications = DMPDataModule.getInstance().provideRecentUpdateNotifications();

        File dbDir = DMPStorageHelper.getInstance().getDatabaseFolderForContentId(cId);
        File dbPath = new File(dbDir,"topic_changes.db");

        this.database = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

        // The count query throws when the changes table is missing, which is taken as a new file
        // needing its schema; an existing file is left as it is.
        boolean dbReady = true;

        // Check for an empty database.
        try {
            Cursor result = database.rawQuery("select count(*) from changes", null);
            if(result != null) {
                result.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            dbReady = false;
        }

        if(!dbReady) {
            try {
                // The UNIQUE pair lets one uid span several syvirex ids while update replaces a
                // repeated pair; IF NOT EXISTS lets each statement skip tables or indexes that
                // already exist.
                database.execSQL(
                        "CREATE TABLE IF NOT EXISTS changes\t(" +
                                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                "uid TEXT NOT NULL, " +
                                "date TEXT NOT NULL, " +
                                "syvirex_id TEXT NOT NULL, " +
                                "description TEXT NOT NULL, " +
                                "version TEXT NOT NULL, " +
                                "anchor TEXT NOT NULL, " +
                                "is_viewed INT NOT NULL, " +
                                "has_notified INT NOT NULL, " +
                                "update_type TEXT NOT NULL, " +
                                "update_priority TEXT NOT NULL, " +
                                "UNIQUE (uid, syvirex_id));"
                );
                database.execSQL("CREATE TABLE IF NOT EXISTS metadata (key TEXT PRIMARY KEY, value TEXT NOT NULL);");
                database.execSQL("CREATE TABLE IF NOT EXISTS update_types (key TEXT PRIMARY KEY, label TEXT NOT NULL);");

                database.execSQL("CREATE INDEX IF NOT EXISTS changes_uid_idx ON changes (uid);");
                database.execSQL("CREATE INDEX IF NOT EXISTS changes_date_idx ON changes (date);");
                database.execSQL("CREATE INDEX IF NOT EXISTS changes_syvirex_id_idx ON changes (syvirex_id);");
                database.execSQL("CREATE INDEX IF NOT EXISTS changes_update_type_idx ON changes (update_type);");
                database.execSQL("CREATE INDEX IF NOT EXISTS changes_update_priority_idx ON changes (update_priority);");

            } catch (Exception e) {
                e.printStackTrace();
                // A failure is only logged and reported; the constructor still completes, so the
                // instance is cached even without its tables.
                Log.e(FMSApplication.APP_LOG_TAG, "Error creating changes database setup.");
                FMSAnalyticsManager.addEntry("dmp_android_changes_db_setup_failed");
            }
        }
    }

    public static DMPChangesDatabase getInstanceForContentId(String cId) {
        if(instances == null)
            instances = new HashMap<String, DMPChangesDatabase>();

        // A null entry means no instance yet, so only the first call for each content id opens or
        // creates the file.
        if(instances.get(cId) == null) {
            DMPChangesDatabase dmpChangesDatabase = new DMPChangesDatabase(cId);
            instances.put(cId, dmpChangesDatabase);
        }

        return instances.get(cId);
    }

    public void update(DMPChangesResponse response) {
        // Default notified flag for rows not stored before. With the preference on, get() gives
        // true, so new rows get has_notified 0 and can still be notified; with it off they start
        // at 1.
        boolean hasNotified = !recentUpdateNotifications.get();

        // All deletes and inserts commit together; endTransaction runs even when one of them throws,
        // so the connection is never left inside the transaction.
        database.beginTransaction();
        try {
            for(DMPChangesResponse.Change change : response.changes) {
                Object[] argsDeleteChange = new Object[] { change.uid, change.syvirex_id };

                // A change sent again keeps its viewed and notified flags, so it is notified only once.
                Cursor stored = database.rawQuery("select is_viewed, has_notified from changes where uid = ? and syvirex_id = ?",
                        new String[] { change.uid, change.syvirex_id });
                boolean known = stored.moveToFirst();
                boolean viewed = known && stored.getInt(0) == 1;
                // Example: a stored row with is_viewed 1 and has_notified 0 gives viewed true and
                // notified false whatever the preference says; an unknown pair gives viewed false
                // and the default from the preference.
                boolean notified = known ? stored.getInt(1) == 1 : hasNotified;
                stored.close();

                // Delete then insert replaces any row with the same (uid, syvirex_id) pair, which the
                // UNIQUE constraint would otherwise reject.
                database.execSQL("delete from changes where uid = ? and syvirex_id = ?", argsDeleteChange);

                Object[] argsInsertChange = new Object[] { change.uid,
                        change.date,
                        change.syvirex_id,
                        change.description,
                        change.version,
                        change.anchor,
                        notified ? 1 : 0,
                        change.update_type,
                        change.update_priority };

                // is_viewed is written as the literal 0 and has_notified as the seventh argument,
                // so the nine arguments line up with the nine placeholders; the next statement
                // restores the viewed flag.
                database.execSQL("insert into changes (uid,date,syvirex_id,description,version,anchor,is_viewed,has_notified,update_type,update_priority) values (?,?,?,?,?,?,0,?,?,?)", argsInsertChange);
                if (viewed) {
                    database.execSQL("update changes set is_viewed = 1 where uid = ? and syvirex_id = ?", argsDeleteChange);
                }
            }

            // Update type labels and metadata are replaced key by key; keys absent from the
            // response stay as stored.
            for(String key: response.update_types.keySet()) {
                Object[] argsDeleteType = new Object[] { key };

                database.execSQL("delete from update_types where key = ?", argsDeleteType);

                Object[] argsInsertType = new Object[] { key, response.update_types.get(key) };

                database.execSQL("insert into update_types(key,label) values (?,?)", argsInsertType);
            }

            // The 'ppc-threshold' entry read by the two query methods is stored through this
            // metadata map.
            for(String mKey: response.metadata.keySet()) {
               Object[] argsDeleteMeta = new Object[] { mKey };
               database.execSQL("delete from metadata where key = ?", argsDeleteMeta);

               Object[] argsInsertMeta = new Object[] { mKey, response.metadata.get(mKey) };
               database.execSQL("insert into metadata(key,value) values (?,?)", argsInsertMeta);
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        // Reached only when the transaction block did not throw, because an exception leaves the
        // method after the finally block runs.
        DMPDatabaseHelper.getInstanceForContentId(contentId).mergeAndRemoveOldChangesDatabase();
    }

    public Map<String,String> allChanges() {
        // Example: with ppc-threshold 30, printf gives '-30 days'; a 'ppc' row whose date text
        // sorts before date('now', '-30 days') is reported as 'standard', and a newer one stays
        // 'ppc'. Rows with any other priority are left out.
        final String query = "with changes_with_ppc_downgrade as (\n" +
                "  select uid, date, syvirex_id, description, version, anchor, is_viewed, has_notified, update_type, iif(\n" +
                "    update_priority = 'ppc',\n" +
                "    iif(\n" +
                "      date < date('now', (select printf('-%d days', value) from metadata where key = 'ppc-threshold')), \n" +
                "      'standard', \n" +
                "      'ppc'\n" +
                "    ), \n" +
                "    update_priority\n" +
                "  ) as update_priority \n" +
                "  from changes \n" +
                ")\n" +
                "  select uid, update_priority, date from changes_with_ppc_downgrade where update_priority in ('standard', 'ppc') order by date desc";

        Cursor result = database.rawQuery(query, null);

        if(result != null) {
            // LinkedHashMap keeps the newest-first order from the query. A uid repeated over
            // several syvirex ids keeps its first-inserted position, with the value from its last
            // row.
            Map<String, String> map = new LinkedHashMap<>(result.getCount());

            if(result.moveToFirst()) {
                do {
                    String uid = result.getString(0);
                    String updatePriority = result.getString(1);

                    // Rows with a null or empty uid are skipped here, unlike in
                    // changesForDocumentIds.
                    if (!TextUtils.isEmpty(uid)) {
                        map.put(uid, updatePriority);
                    }
                    result.moveToNext();
                } while (!result.isAfterLast());
            }

            result.close();
            return map;
        }

        return null;
    }

    public Map<String,String> changesForDocumentIds(Collection<String> docIds) {
        String[] docIdsArr = docIds.toArray(new String[0]);
        // One '?' per id, joined with commas, so the ids are bound as arguments rather than
        // written into the SQL; three ids give 'in (?,?,?)'.
        String[] placeholders = new String[docIdsArr.length];
        for(int i = 0; i < docIdsArr.length; i++) {
            placeholders[i] = "?";
        }

        // Applies the same age demotion as allChanges, but matches rows on syvirex_id and has no
        // priority filter, so other priorities are returned as stored.
        final String query = "with changes_with_ppc_downgrade as (\n" +
                "  select uid, date, syvirex_id, description, version, anchor, is_viewed, has_notified, update_type, iif(\n" +
                "    update_priority = 'ppc',\n" +
                "    iif(\n" +
                "      date < date('now', (select printf('-%d days', value) from metadata where key = 'ppc-threshold')), \n" +
                "      'standard', \n" +
                "      'ppc'\n" +
                "    ), \n" +
                "    update_priority\n" +
                "  ) as update_priority \n" +
                "  from changes \n" +
                ")\n" +
                "  select uid, update_priority, date from changes_with_ppc_downgrade where syvirex_id in (" + FMSUtils.join(placeholders, ",") + ") order by date desc;";

        Cursor result = database.rawQuery(query, docIdsArr);

        if(result != null) {
            Map<String, String> map = new LinkedHashMap<>(result.getCount());

            if(result.moveToFirst()) {
                do {
                    String uid = result.getString(0);
                    String updatePriority = result.getString(1);

                    // A uid matched by several of the given ids keeps one entry at its newest
                    // row's position, holding the priority of its oldest matching row, because
                    // later puts overwrite the value.
                    map.put(uid, updatePriority);
                    result.moveToNext();
                } while (!result.isAfterLast());
            }

            result.close();
            return map;
        }

        return null;
    }

    /**
     * Returns a Change even when no row matches; in that case uid and syvirexIds stay null. The
     * inner join drops rows whose update_type has no update_types entry.
     */
    public Change dataForChange(String uid) {
        String[] args = new String[] { uid };

        // The query has no ORDER BY, so which row supplies the shared fields depends on the order
        // in which SQLite returns the rows.
        Cursor result = database.rawQuery("select c.syvirex_id, c.date, c.description, c.version, c.anchor, c.is_viewed, c.has_notified, ut.label, c.update_priority from changes c, update_types ut where ut.key = c.update_type and c.uid = ?;", args);

        if(result != null) {
            // Built before the first row is checked, so a uid with no rows gives an empty Change;
            // null comes only from a null cursor.
            Change change = new Change();

            if(result.moveToFirst()) {
                change.uid = uid;
                while(true) {
                    // Shared fields are read once from the first row; each further row contributes
                    // only its syvirex id.
                    if(change.syvirexIds == null) {
                        change.syvirexIds = new ArrayList<String>();
                        change.date = FMSDate.dateFromISO8601String(result.getString(1), new Date());
                        change.description = result.getString(2);
                        change.version = result.getString(3);
                        change.anchor = result.getString(4);
                        change.isViewed = result.getInt(5) != 0;
                        change.hasNotified = result.getInt(6) != 0;
                        change.updateType = result.getString(7);
                        change.updatePriority = result.getString(8);
                    }

                    change.syvirexIds.add(result.getString(0));

                    result.moveToNext();
                    // moveToFirst already confirmed the first row, so the body runs once per row
                    // and the loop stops after the last one.
                    if(result.isAfterLast())
                        break;
                }
            }

            result.close();

            return change;
        }

        return null;
    }

    public void didNotifyForUid(String uid) {
        String[] args = new String[] { uid };

        // Marks every row of the uid, across all its syvirex ids; update keeps this flag when the
        // same change is sent again.
        database.execSQL("update changes set has_notified = 1 where uid = ?", args);
    }

    public void markAllAsNotified() {
        // Covers only rows stored now; changes first seen in a later update still take their
        // default from the preference.
        database.execSQL("update changes set has_notified = 1");
    }
}
