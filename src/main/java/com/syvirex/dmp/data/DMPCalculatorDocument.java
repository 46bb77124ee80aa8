/*
 * Describes a calculator page whose content is an .htm file on disk rather than HTML from the
 * database. fillFullArticleViewData reads the title and filename from the calculator table,
 * fillSearchData reuses it, and getHtmlContent returns a file path instead of HTML.
 */
package com.syvirex.dmp.data;

import android.content.Context;
import android.database.Cursor;

import com.syvirex.dmp.utils.DMPStorageHelper;

public class DMPCalculatorDocument extends DMPDocument {
    private String mFullFilename;

    public DMPCalculatorDocument(DMPDocumentId documentId) {
        super(documentId);
    }

    /**
     * Builds the same path from a given name. Example: "bmi" gives the vReader data path plus
     * "/calculator/resources/bmi.htm".
     */
    public static String getHtmlContent(Context context, String name) {
        String dmpData = DMPStorageHelper.getvReaderDataPath();
        String htm = "/calculator/resources/" + name + ".htm";
        return dmpData + htm;
    }

    @Override
    public void fillFullArticleViewData(DMPSQLiteDatabaseManager db) {
        String request = "SELECT title, filename FROM calculator WHERE calculator_id = " + documentId.getPackedId() + ";";
        Cursor cursor = db.executeRequest(request);
        if (cursor != null) {
            if (cursor.moveToFirst() == true) {
                mTitle = cursor.getString(cursor.getColumnIndex("title"));
                mFullFilename = cursor.getString(cursor.getColumnIndex("filename"));
            }
            cursor.close();
        }
    }

    @Override
    public void fillSearchData(DMPSQLiteDatabaseManager db) {
        fillFullArticleViewData(db);
    }

    @Override
    public String getHtmlContent(DMPSQLiteDatabaseManager db, DMPStandardTopicNote dmpStandardTopicNote ) {
        // The calculator is loaded from its file path rather than from the database
        String dmpData = DMPStorageHelper.getvReaderDataPath();
        // Before fillFullArticleViewData has run, mFullFilename is null and the path ends in
        // "null.htm".
        String htm = "/calculator/resources/" + mFullFilename + ".htm";
        return dmpData + htm;
    }
}
