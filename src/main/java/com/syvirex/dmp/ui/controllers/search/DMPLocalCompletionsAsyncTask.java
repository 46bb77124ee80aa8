/*
 * Builds search-as-you-type suggestions and up to five matching article titles from a local SQLite
 * content database. onPreExecute picks, among the application's content ids, the database whose
 * concordance_wordmap has the most rows and stores it with its content id, so doInBackground
 * depends on that step running first. doInBackground splits the typed text into lowercase words
 * and looks up whole-phrase matches in the search table. When there are too few, it adds
 * concordance words matching the last word. It then gathers document ids from search_results and
 * from concordance_docmap and resolves them to article titles, skipping excluded categories. The
 * listener hears of the start, may get one or two intermediate suggestion callbacks from the
 * worker thread, and then gets the finished or cancelled callback on the main thread.
 */
package com.syvirex.dmp.ui.controllers.search;

import android.database.Cursor;
import android.text.TextUtils;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.data.DMPConcordanceDBRequestGetter;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.fragments.search.DMPSearchResultItem;
import com.zalnolin.fmslib.FMSLog;

import java.util.ArrayList;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Performs the suggestions search on the local database. When it runs,
 * it's done with high priority.
 */


public class DMPLocalCompletionsAsyncTask extends DMPCompletionsAsyncTask {

    /**
     * Caps both concordance word queries. Because the value is a positive constant, every
     * `LIMIT_VALUE > 0` check below passes, so each word query ends with ORDER BY title_count DESC
     * LIMIT 50.
     */
    public final static int LIMIT_VALUE = 50;

    /**
     * Stays null until onPreExecute chooses a database. If no content id yields a readable row
     * count, it remains null and doInBackground returns null.
     */
    DMPSQLiteDatabaseManager sqLiteDatabaseManager = null;

    private final String mSearchValue;
    private final iOnSearchListener mSearchListener;
    /**
     * Taken at construction, so every reported response time includes any wait before the executor
     * starts the task.
     */
    private final long startTime;
    /**
     * The content id of the chosen database. It tags each DMPDocumentId and scopes the concordance
     * document lookups.
     */
    private String mContentId;

    public DMPLocalCompletionsAsyncTask(String strSearchValue, iOnSearchListener searchCompleteListener) {
        mSearchValue = strSearchValue;
        mSearchListener = searchCompleteListener;
        startTime = System.currentTimeMillis();
    }

    /**
     * AsyncTask runs this on the main thread, so the row count queries against every content
     * database happen there before the background work starts.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mSearchListener != null) {
            mSearchListener.onSearchStart();
        }
        // Selection runs only while the field is null, so a manager assigned beforehand by code in
        // this package is kept.
        if (sqLiteDatabaseManager == null) {
            // Pick the content with the biggest concordance
            int iLargestSize = -1;
            for (String contentId : DMPApplication.getInstance().getContentIds()) {
                DMPSQLiteDatabaseManager testManager = DMPSQLiteDatabaseManager.getInstanceForContentId(contentId);
                if (testManager != null) {
                    Cursor testCursor = testManager.executeRequest("select count(*) from concordance_wordmap;");
                    if (testCursor != null) {
                        if (testCursor.moveToFirst()) {
                            int iSize = testCursor.getInt(0);
                            // The comparison is strict, so on a tie the first content id in
                            // iteration order wins. Starting from -1 lets a database with zero
                            // rows still be chosen when it is the only readable one.
                            if (iSize > iLargestSize) {
                                sqLiteDatabaseManager = testManager;
                                mContentId = contentId;
                                iLargestSize = iSize;
                            }
                        }
                        testCursor.close();
                    }
                }
            }
        }
    }

    /**
     * Runs on the worker thread. It returns null on cancellation, on a missing database or on
     * input with no words; otherwise it returns the filled result item.
     */
    @Override
    protected DMPSearchResultItem doInBackground(Void... params) {
        FMSLog.v("DMPLocalCompletionsAsyncTask.doInBackground()");

        // cancel(true) from the search manager sets the cancelled flag and interrupts this thread.
        // The method therefore polls isCancelled between steps and gives up early.
        if (isCancelled()) {
            return null;
        }

        if (sqLiteDatabaseManager == null) {
            FMSLog.v("database manager was null \u2014 returning.");
            return null;
        }

        // Set our own thread to have a very high priority.

        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        if (isCancelled()) {
            return null;
        }

        final DMPSearchResultItem searchResultItem = new DMPSearchResultItem(mSearchValue, false);

        // A trailing space means the last word is complete. Below, this selects an exact match of
        // the final word, but only when more than one word was typed.
        boolean fSpaceAtEnd = (mSearchValue.endsWith(" ") ? true : false);

        // Space is the only delimiter, and empty tokens are dropped. For example, "Heart  Att"
        // yields ["heart", "att"]; tabs stay inside tokens.
        StringTokenizer st = new StringTokenizer(mSearchValue, " ");
        ArrayList<String> accumulatedWords = new ArrayList<>();
        while (st.hasMoreElements()) {
            accumulatedWords.add(st.nextElement().toString().toLowerCase());

            if (isCancelled()) {
                return null;
            }
        }

        // Empty or all-space input returns here, before the fallback suggestion at the end, so
        // onSearchFinished receives null.
        if (accumulatedWords.isEmpty()) {
            return null;
        }

        // Get the last accumulatedWord, we'll use this.
        String finalWord = accumulatedWords.get(accumulatedWords.size() - 1);

        if (!TextUtils.isEmpty(finalWord)) {
            // build the SQL search using what it typed so far
            String strSql = "";

            // Rejoins the words with single spaces and appends a wildcard. For example, "Heart
            // att" becomes "heart att%", which LIKE matches against any phrase starting with that
            // text; "heart " becomes "heart%".
            for (int i = 0; i < accumulatedWords.size(); i++) {
                if (i == accumulatedWords.size() - 1) {
                    strSql += accumulatedWords.get(i);
                } else {
                    strSql += accumulatedWords.get(i) + " ";
                }
            }
            strSql += "%"; // this adds on the wildcard to the search

            // These are parallel arrays sized to the cursor's row count. They stay null when the
            // phrase query returns no rows.
            int[] ids = null;
            String[] phrase = null;

            if (isCancelled()) {
                return null;
            }

            Cursor cursorSearch = sqLiteDatabaseManager.executeRequest(
                    "SELECT id,phrase FROM search WHERE phrase LIKE ?;", new String[]{strSql});
            if (cursorSearch != null) {
                if (cursorSearch.moveToFirst()) {
                    ids = new int[cursorSearch.getCount()];
                    phrase = new String[cursorSearch.getCount()];
                    int iIndex = 0;
                    do {
                        if (isCancelled()) {
                            break;
                        }

                        ids[iIndex] = cursorSearch.getInt(cursorSearch.getColumnIndex("id"));
                        phrase[iIndex] = cursorSearch.getString(cursorSearch.getColumnIndex("phrase"));
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }
                        iIndex++;
                        cursorSearch.moveToNext();
                    } while (!cursorSearch.isAfterLast());
                }
                cursorSearch.close();

                if (isCancelled()) {
                    return null;
                }
            }

            ArrayList<Integer> searchIds = new ArrayList<Integer>();

            // First suggestion pass: it takes at most five phrases in cursor order and records
            // their ids in searchIds, which later drive the search_results lookup. The listener is
            // told right away, on this worker thread.
            if (phrase != null) {
                ArrayList<String> suggested = new ArrayList<>();

                for (int iPhrase = 0; iPhrase < phrase.length; iPhrase++) {
                    if (isCancelled()) {
                        break;
                    }

                    if (suggested.size() >= 5) {
                        break;
                    }

                    suggested.add(phrase[iPhrase]);
                    searchIds.add(ids[iPhrase]);
                }

                searchResultItem.setSuggested(suggested);
                searchResultItem.setResponseTime(System.currentTimeMillis() - startTime);

                mSearchListener.onSearchSuggestedFinished(searchResultItem);
            }

            String[] words = null;
            int[] wordIds = null, tokenIds = null;

            // Falls back to the concordance only when fewer than five phrase ids were kept. For
            // example, three phrase hits leave room for two word suggestions.
            if (searchIds.size() < 5) {
                boolean matchFullWord;

                // For example, "heart attack " looks up exactly "attack". "heart " alone still
                // uses the prefix "heart%", because a single word always matches by prefix.
                if (fSpaceAtEnd && (accumulatedWords.size() > 1)) {
                    matchFullWord = true;
                } else {
                    matchFullWord = false;
                }

                String request = null;

                if (!matchFullWord) {
                    request = "SELECT word, word_id FROM concordance_wordmap where word LIKE ?";

                    if (LIMIT_VALUE > 0) {
                        request += " ORDER BY title_count DESC LIMIT " + LIMIT_VALUE + ";";
                    }
                } else {
                    request = "SELECT word, word_id FROM concordance_wordmap where word = ?";
                    if (LIMIT_VALUE > 0) {
                        request += " ORDER BY title_count DESC LIMIT " + LIMIT_VALUE + ";";
                    }
                }

                Cursor cursorWords = sqLiteDatabaseManager.executeRequest(request,
                        new String[]{matchFullWord ? finalWord : finalWord + "%"});
                if (cursorWords != null) {
                    if (cursorWords.moveToFirst()) {
                        words = new String[cursorWords.getCount()];
                        wordIds = new int[cursorWords.getCount()];
                        int iIndex = 0;
                        do {
                            if (isCancelled()) {
                                break;
                            }

                            words[iIndex] = cursorWords.getString(cursorWords.getColumnIndex("word"));
                            wordIds[iIndex] = cursorWords.getInt(cursorWords.getColumnIndex("word_id"));
                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }
                            iIndex++;
                            cursorWords.moveToNext();
                        }
                        while (!cursorWords.isAfterLast());
                    }
                    cursorWords.close();

                    if (isCancelled()) {
                        return null;
                    }
                }

                // If the first word query found nothing, the prefix query runs again. This widens
                // an exact match that failed to a prefix match; in the prefix case it repeats the
                // same query.
                if (wordIds == null) {
                    String finalStatement = "SELECT word, word_id FROM concordance_wordmap where word LIKE ?" +
                            " ORDER BY title_count DESC LIMIT " + LIMIT_VALUE + ";";
                    cursorWords = sqLiteDatabaseManager.executeRequest(finalStatement, new String[]{finalWord + "%"});

                    if (cursorWords != null) {
                        if (cursorWords.moveToFirst()) {
                            words = new String[cursorWords.getCount()];
                            wordIds = new int[cursorWords.getCount()];
                            int iIndex = 0;
                            do {
                                if (isCancelled()) {
                                    break;
                                }

                                words[iIndex] = cursorWords.getString(cursorWords.getColumnIndex("word"));
                                wordIds[iIndex] = cursorWords.getInt(cursorWords.getColumnIndex("word_id"));
                                if (Thread.currentThread().isInterrupted()) {
                                    break;
                                }
                                iIndex++;
                                cursorWords.moveToNext();
                            }
                            while (!cursorWords.isAfterLast());
                        }
                        cursorWords.close();

                        if (isCancelled()) {
                            return null;
                        }
                    }
                }

                Cursor curSearch;

                // Holds one slot per word before the last; a word missing from the wordmap leaves
                // its slot at 0. For single-word input the array is empty, and no document
                // intersection is built.
                tokenIds = new int[accumulatedWords.size() - 1];
                String strIDs = "";
                for (int iWordCount = 0; iWordCount < accumulatedWords.size() - 1; iWordCount++) {
                    curSearch = sqLiteDatabaseManager.executeRequest(
                             "SELECT word_id FROM concordance_wordmap WHERE word = ?;",
                            new String[]{accumulatedWords.get(iWordCount)});
                    if (curSearch != null) {
                        if (curSearch.moveToFirst()) {
                            tokenIds[iWordCount] = curSearch.getInt(curSearch.getColumnIndex("word_id"));
                        }

                        // Adds each preceding word whenever its cursor is non-null, whether or not
                        // an id was found. The result becomes the prefix of each word suggestion,
                        // e.g. "heart " + "attack".
                        strIDs += accumulatedWords.get(iWordCount) + " ";
                        curSearch.close();
                    }
                }

                // Add the suggestions from the concordance tables. First add in phrases from the stuff we
                // search for, then switch to words if there's more room to fill in.

                if (words != null && wordIds != null) {
                    if (isCancelled()) {
                        return null;
                    }

                    // Add in the phrases found above before we start filling in the final word
                    ArrayList<String> suggested = new ArrayList<>();

                    // Rebuilds the list from the start, phrases first, so this second callback
                    // replaces the first one's suggestions instead of adding to them.
                    if (phrase != null && phrase.length > 0) {
                        // Up to 5 is fine
                        for (int iPhrase = 0; iPhrase < phrase.length; iPhrase++) {
                            if (isCancelled()) {
                                break;
                            }

                            if (suggested.size() >= 5) {
                                break;
                            }

                            suggested.add(phrase[iPhrase]);
                            searchIds.add(ids[iPhrase]);
                        }
                    }

                    if (suggested.size() < 5) {
                        for (String word : words) {
                            if (isCancelled()) {
                                break;
                            }

                            if (suggested.size() >= 5) {
                                break;
                            }

                            // Joins the earlier words to a candidate last word. The contains check
                            // drops a candidate that equals a phrase already listed, e.g. phrase
                            // "heart attack" and word "attack" after "heart ".
                            String totalString = strIDs + "" + word;

                            if (!suggested.contains(totalString)) {
                                suggested.add(totalString);
                            }
                        }
                    }
                    searchResultItem.setSuggested(suggested);

                    mSearchListener.onSearchSuggestedFinished(searchResultItem);
                }
            }

            ArrayList<Integer> documentIds = new ArrayList<Integer>();

            // The ids are integers, so they can go straight into the SQL. The query keeps only
            // types 1 and 4 and returns at most five distinct rows in ordinal order.
            String searchString = "WHERE search_id IN (";
            if (searchIds.size() > 0) {
                for (int i = 0; i < searchIds.size(); i++) {
                    searchString += searchIds.get(i);

                    if (i != searchIds.size() - 1) {
                        searchString += ", ";
                    }
                }

                searchString += ")";

                searchString += " AND type IN (1,4)";

                int[] documentId = null, type = null;

                String request = "SELECT DISTINCT document_id, type FROM search_results " + searchString
                        + " ORDER BY ordinal LIMIT 5";
                Cursor cursor = sqLiteDatabaseManager.executeRequest(request);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        documentId = new int[cursor.getCount()];
                        type = new int[cursor.getCount()];
                        int iIndex = 0;

                        do {
                            documentId[iIndex] = cursor.getInt(cursor.getColumnIndex("document_id"));
                            type[iIndex] = cursor.getInt(cursor.getColumnIndex("type"));

                            iIndex++;

                            cursor.moveToNext();
                        } while (!cursor.isAfterLast());
                    }
                    cursor.close();
                }

                if (documentId != null && documentId.length > 0) {
                    for (int i = 0; i < documentId.length; i++) {
                        // Packs the row's type into the high bits of its id, as the concordance
                        // query below expects through document_id >> 24.
                        int docId = getDocumentIdFromSearchResultTable(documentId[i], type[i]);

                        documentIds.add(docId);
                    }
                }
            }

            if (isCancelled()) {
                return null;
            }

            // now do a search on the concordance
            if (documentIds.size() < 5) {
                Set<Integer> documentIdsIntersect = null;

                if (tokenIds != null) {
                    for (int wordId : tokenIds) {
                        if (isCancelled()) {
                            return null;
                        }

                        // The first word's set becomes the running intersection, and retainAll
                        // then trims that same set in place for each later word. This leaves the
                        // documents that contain every preceding word.
                        Set<Integer> ids_for_word = DMPConcordanceDBRequestGetter.getAllDocIdsAccordingWordId(
                                mContentId, wordId + "");

                        if (documentIdsIntersect == null) {
                            documentIdsIntersect = ids_for_word;
                        } else {
                            documentIdsIntersect.retainAll(ids_for_word);
                        }
                    }
                }

                if (isCancelled()) {
                    return null;
                }

                // For each candidate last word, finds documents containing it or a synonym of it,
                // restricted to the intersection. Batches hold eight word ids per query.
                if (wordIds != null) {
                    // now, we may have a list of document IDs that have all the
                    // words
                    // that came before the last word you were typing. Now
                    // that we have that list, lets search in that list and
                    // see if any start with the last word. If so, add it to
                    // the result.

                    for (int i = 0; i < wordIds.length; i += 8) {

                        // The mask 0xFFFFFFF8 rounds the count down to a multiple of eight, which
                        // marks where the partial batch starts. With 19 ids, batches start at 0, 8
                        // and 16, and the one at 16 gets 19 & 7 = 3 ids. With 16 ids, both batches
                        // are full.
                        int len = 8;
                        if (i >= (wordIds.length & 0xFFFFFFF8)) {
                            len = (wordIds.length & 0x7);
                        }

                        // The shift reads the type packed into the top bits, keeping the same
                        // types 1 and 4 as the search_results query. Documents with a title_count
                        // of 0 are excluded.
                        String jointStr = "SELECT document_id FROM concordance_docmap WHERE title_count != 0 AND (document_id >> 24) IN (1,4) AND (";

                        for (int j = i; j < i + len; j++) {
                            jointStr += "( word_id = " + wordIds[j]
                                    + " OR word_id IN (SELECT synonym_word_id FROM word_synonyms WHERE word_id = "
                                    + wordIds[j] + "))";
                            if (j < i + len - 1) {
                                jointStr += " OR ";
                            }
                        }

                        jointStr += ")";

                        // For example, the set {10, 20} appends "AND (document_id = "10"  OR
                        // document_id = "20" )". A null or empty intersection adds no restriction,
                        // so only the last word filters.
                        if (documentIdsIntersect != null && documentIdsIntersect.size() > 0) {
                            jointStr += " AND (";

                            int iCount = 0;

                            for (int nId : documentIdsIntersect) {
                                if (isCancelled()) {
                                    break;
                                }

                                jointStr += "document_id = \"" + nId + "\" ";

                                if (iCount < documentIdsIntersect.size() - 1) {
                                    jointStr += " OR ";
                                } else {
                                    jointStr += ")";
                                }
                                iCount++;
                            }
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        cursorSearch = sqLiteDatabaseManager.executeRequest(jointStr);
                        if (cursorSearch != null) {
                            if (cursorSearch.moveToFirst()) {
                                if (isCancelled()) {
                                    cursorSearch.close();
                                    break;
                                }

                                do {
                                    int docId = cursorSearch.getInt(cursorSearch.getColumnIndex("document_id"));

                                    // Duplicates are skipped, but the list is not capped here; the
                                    // article query below returns at most five rows.
                                    if (!documentIds.contains(docId)) {
                                        documentIds.add(docId);
                                    }

                                    cursorSearch.moveToNext();
                                }
                                while (!cursorSearch.isAfterLast());
                            }
                            cursorSearch.close();
                        }

                        if (isCancelled()) {
                            return null;
                        }
                    }
                }
            }

            ArrayList<String> strTitles = new ArrayList<>();
            ArrayList<DMPDocumentId> finalDocumentIds = new ArrayList<DMPDocumentId>();
            ArrayList<String> documentSlugs = new ArrayList<>();

            // The collected ids, in the packed form built above, are listed in the article_id IN
            // clause. No ORDER BY is given, so the query does not fix which five rows come back.
            searchString = "article_id in (";
            if (documentIds.size() > 0) {
                for (int iCount = 0; iCount < documentIds.size(); iCount++) {
                    if (isCancelled()) {
                        return null;
                    }

                    searchString += documentIds.get(iCount);

                    if (iCount < documentIds.size() - 1) {
                        searchString += ", ";
                    } else {
                        searchString += ")";
                    }
                }

                String request = "SELECT title, article_id FROM article WHERE " + searchString + " LIMIT 5";

                Cursor cursor = sqLiteDatabaseManager.executeRequest(request);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Rows whose Syvirex id is in the exclusion set are skipped, so fewer than
                        // five titles can result. The three lists grow together and stay aligned
                        // by index.
                        Set<String> excludedDocs = DMPApplication.getInstance().getCategoryExclusions();

                        do {
                            if (isCancelled()) {
                                break;
                            }

                            int iDocID = cursor.getInt(cursor.getColumnIndex("article_id"));

                            DMPDocumentId documentId = new DMPDocumentId(mContentId, iDocID);
                            // article
                            documentId.setType(DMPDocumentId.dtArticle);

                            // If its category is hidden, just skip it
                            if (!excludedDocs.contains(documentId.getSyvirexId())) {
                                strTitles.add(cursor.getString(cursor.getColumnIndex("title")));
                                finalDocumentIds.add(documentId);
                                documentSlugs.add(documentId.getSyvirexId());
                            }

                            cursor.moveToNext();
                        }
                        while (!cursor.isAfterLast());
                    }
                    cursor.close();
                }
            }

            searchResultItem.setDocumentIdsAndTitles(finalDocumentIds, strTitles);
            searchResultItem.setDocumentSlugs(documentSlugs);
        }

        // When no suggestion pass ran, the raw typed text becomes the single suggestion, so the
        // result always carries a non-null list.
        if (searchResultItem.getSuggested() == null) {
            ArrayList<String> suggested = new ArrayList<>();
            suggested.add(mSearchValue);
            searchResultItem.setSuggested(suggested);
        }

        // This overwrites the time set in the first suggestion pass with the total elapsed time.
        searchResultItem.setResponseTime(System.currentTimeMillis() - startTime);

        return searchResultItem;
    }

    /**
     * Runs on the main thread. The result may be null when doInBackground stopped early, and it is
     * passed on to onSearchFinished as it is.
     */
    @Override
    protected void onPostExecute(DMPSearchResultItem other) {
        super.onPostExecute(null);

        if (this.isCancelled()) {
            if (mSearchListener != null) {
                mSearchListener.onSearchCancelled();
            }
        } else {
            if (mSearchListener != null) {
                mSearchListener.onSearchFinished(other);
            }
        }
    }

    /**
     * Puts the type in bits 24 and up and the id in the low 24 bits. For example, type 4 and id
     * 1234 give 67108864 + 1234 = 67110098. The id must fit in 24 bits for the two parts to stay
     * separate.
     */
    private static int getDocumentIdFromSearchResultTable(int documentId, int type) {
        return (type << 24) | documentId;
    }
}
