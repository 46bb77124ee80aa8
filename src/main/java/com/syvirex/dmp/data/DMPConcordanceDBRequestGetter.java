package com.syvirex.dmp.data;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Lookups on a content database's concordance (concordance_wordmap, concordance_docmap,
 * word_synonyms), document title and section tables.
 */
public class DMPConcordanceDBRequestGetter {

    /**
     * @return the ids of the concordance entries for the word (lower-cased), possibly several;
     * empty when the word is not in the concordance.
     */
    public static Collection<Integer> wordIdForSingleWord(String contentId, String word) {
        ArrayList<Integer> wordIds = new ArrayList<>();
        DMPSQLiteDatabaseManager database = DMPSQLiteDatabaseManager.getInstanceForContentId(contentId);
        Cursor cursor = database.executeRequest("SELECT word_id FROM concordance_wordmap WHERE word = ?",
                new String[]{word.toLowerCase(Locale.US)});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // One word can map to several ids; all of them are returned.
                wordIds.add(cursor.getInt(0));
            }
            cursor.close();
        }
        return wordIds;
    }

    /**
     * @return a new, modifiable set of the packed ids of the documents whose titles hold the word
     * or one of its synonyms.
     */
    public static Set<Integer> getAllDocIdsAccordingWordId(String contentId, String wordId) {
        Set<Integer> documentIds = new HashSet<>();
        DMPSQLiteDatabaseManager database = DMPSQLiteDatabaseManager.getInstanceForContentId(contentId);
        // Only rows with a nonzero title_count count, so only title hits are found. The same id is
        // bound twice, once for the word and once for its synonyms. DISTINCT and the set both drop
        // documents that match more than once.
        Cursor cursor = database.executeRequest("SELECT DISTINCT document_id FROM concordance_docmap WHERE title_count != 0 AND (word_id = ? OR word_id IN (SELECT synonym_word_id FROM word_synonyms WHERE word_id = ?))",
                new String[]{wordId, wordId});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                documentIds.add(cursor.getInt(0));
            }
            cursor.close();
        }
        return documentIds;
    }

    /**
     * @return the title of the document from the table of its type (image, calculator, otherwise
     * article), or an empty string when the database has none.
     */
    public static String getTitleForDocument(DMPDocumentId documentId) {
        String request;
        // Any type other than image or calculator is looked up in the article table.
        switch (documentId.getType()) {
            case DMPDocumentId.dtImage:
                request = "SELECT title FROM image WHERE image_id = ?";
                break;
            case DMPDocumentId.dtCalculatorDocument:
                request = "SELECT title FROM calculator WHERE calculator_id = ?";
                break;
            default:
                request = "SELECT title FROM article WHERE article_id = ?";
                break;
        }

        String title = null;
        DMPSQLiteDatabaseManager database = DMPSQLiteDatabaseManager.getInstanceForContentId(documentId.getContentId());
        // The packed id is bound as text.
        Cursor cursor = database.executeRequest(request, new String[]{String.valueOf(documentId.getPackedId())});
        if (cursor != null) {
            // When several rows match, only the first is read.
            if (cursor.moveToFirst()) {
                title = cursor.getString(0);
            }
            cursor.close();
        }
        // Empty rather than null, so callers can show the title without a null check.
        return title != null ? title : "";
    }

    /**
     * @return the document's section titles mapped to their anchor names, in section order.
     */
    public static LinkedHashMap<String, String> getAnchorsTitleRefs(DMPDocumentId documentId) {
        LinkedHashMap<String, String> titleRefs = new LinkedHashMap<>();
        DMPSQLiteDatabaseManager database = DMPSQLiteDatabaseManager.getInstanceForContentId(documentId.getContentId());
        // Sections are joined to their anchors on both article_id and anchor_id and ordered by
        // index_id. If two sections share a title, the later anchor replaces the earlier one, but
        // the title keeps its first position.
        Cursor cursor = database.executeRequest("SELECT afs.title, asa.anchor_name FROM article_full_section afs, article_section_anchor asa WHERE afs.article_id = ? AND asa.article_id = afs.article_id AND asa.anchor_id = afs.anchor_id ORDER BY afs.index_id",
                new String[]{String.valueOf(documentId.getPackedId())});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                titleRefs.put(cursor.getString(0), cursor.getString(1));
            }
            cursor.close();
        }
        return titleRefs;
    }
}
