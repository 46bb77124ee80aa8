package com.syvirex.dmp.data.fragments.search;

import android.database.Cursor;

import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;

import java.util.ArrayList;

/**
 * A language the search can be run in, as listed by the content database's search_languages table
 * (code, name, placeholder).
 */
public class DMPSearchLanguage {
    public String code;
    public String name;

    public DMPSearchLanguage(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * @return the languages the database lists, in table order; empty when it lists none.
     */
    public static ArrayList<DMPSearchLanguage> searchLanguages(DMPSQLiteDatabaseManager database) {
        ArrayList<DMPSearchLanguage> languages = new ArrayList<>();
        // Ordering by rowid keeps the languages in the order they were inserted.
        Cursor cursor = database.executeRequest("SELECT code, name FROM search_languages ORDER BY rowid");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                languages.add(new DMPSearchLanguage(cursor.getString(0), cursor.getString(1)));
            }
            cursor.close();
        }
        return languages;
    }

    /**
     * @return the search field hint for the language, or null when the database has none for it.
     */
    public static String placeholderForCode(String code, DMPSQLiteDatabaseManager database) {
        // A null or empty code falls back to English ("en").
        if (code == null || code.isEmpty()) {
            code = "en";
        }

        String placeholder = null;
        Cursor cursor = database.executeRequest("SELECT placeholder FROM search_languages WHERE code = ?", new String[]{code});
        if (cursor != null) {
            // Only the first row is read if a code appears more than once.
            if (cursor.moveToFirst()) {
                placeholder = cursor.getString(0);
            }
            cursor.close();
        }
        return placeholder;
    }
}
