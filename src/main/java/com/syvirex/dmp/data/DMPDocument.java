package com.syvirex.dmp.data;

import android.database.Cursor;

import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.data.fragments.search.DMPPerformanceMetrics;
import com.syvirex.dmp.utils.DMTimer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A base class for article-esque content. Should only be instantiated as a base
 * representation of the document.
 */

public class DMPDocument {
    /**
     * Base document with empty default behaviour; subclasses supply the content lookups.
     */
    protected String mTitle = "";
    protected DMPDocumentId documentId;


    protected HashMap<Integer, DMPAsset> assetsToDownload;
    protected int searchWeight;

    /**
     * Constructor for a base DMPDocument, should really only be sub-classed, rather than instantiated directly.
     *
     * @param doc The document ID.
     */
    public DMPDocument(DMPDocumentId doc) {
        documentId = doc;
    }

    /**
     * Get the SYVIREX document ID.
     *
     * @return The SYVIREX document ID, via the document object.
     */
    public String getSyvirexId() { return documentId.getSyvirexId(); }

    /**
     * Get the document's title.
     *
     * @return The title.
     */
    public String getTitle() {return mTitle; }

    /**
     * Get the document's DMPDocumentId.
     *
     * @return The DMPDocumentId associated with this document.
     */
    public DMPDocumentId getDocumentId() { return documentId; }
    /**
     * Created lazily so callers always receive a live, mutable map.
     */
    public HashMap<Integer, DMPAsset> getAssetsToDownload() {
        if (assetsToDownload == null) {
            assetsToDownload = new HashMap<>();
        }
        return assetsToDownload;
    }

    public int getSearchWeight() {
        return searchWeight;
    }

    public void setSearchWeight(int searchWeight) {
        this.searchWeight = searchWeight;
    }

    /**
     * Fills in the data shown in search results. Has an empty body in this base class;
     * subclasses override this method.
     *
     * @param m The DMPSQLiteDatabaseManager in which queries are executed.
     */
    public void fillSearchData(DMPSQLiteDatabaseManager m) {

    }

    /**
     * Fills in the data shown in the full article view. Has an empty body in this base class;
     * subclasses override this method.
     *
     * @param m The DMPSQLiteDatabaseManager in which queries are executed.
     */
    public void fillFullArticleViewData(DMPSQLiteDatabaseManager m) {

    }

    public String findFileAndGetNewSrc(File basePath, File dir, String origSrc) {
        return "";
    }

    /**
     * Get the HTML for this document's content.
     * @param m The DMPSQLiteDatabaseManager for the database.
     * @param note The standard topic note. Optional.
     * @return HTML String describing the document; empty in this base class.
     */
    public String getHtmlContent(DMPSQLiteDatabaseManager m, DMPStandardTopicNote note) {
        return "";
    }

    /**
     * Retrieve the cached src attribute for an asset in this document
     *
     * @param assetId The asset ID
     * @return The cached src attribute for this asset; empty in this base class.
     */
    public String getCachedSrc(String assetId) {
        return "";
    }

    /**
     * Given a byte array, this function returns the "inflated" form of the content String. I.e. you must pass in a
     * zipped byte array, then this function will return a String with the original non-zipped content.
     *
     * @param input : Byte array to be unzipped. Must have been zipped in compatible fashion for return to be of use.
     * @return Inflated content String, or an empty String on error.
     */
    public String unzipContent(byte[] input) {
        // Expects zlib/deflate data. Any format error yields an empty string, and so does
        // partially decoded output, because result is only set after decoding finishes.
        Inflater inflater = new Inflater();
        inflater.setInput(input);

        ByteArrayOutputStream stream = new ByteArrayOutputStream(input.length);
        byte[] buffer = new byte[1024];
        String result = "";

        try {
            // On truncated input, or input that needs a dictionary, inflate can keep returning 0
            // without ever reaching finished(), so this loop can spin forever.
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                stream.write(buffer, 0, count);
            }

            stream.close();

            byte[] output = stream.toByteArray();
            result = new String(output, StandardCharsets.UTF_8);
        } catch (DataFormatException | IOException e) {
            e.printStackTrace();
        }

        // Frees the native zlib memory on both success and error paths.
        inflater.end();
        return result;
    }

    /**
     * Takes in a search phrase and a DMP Query and returns a number representing a weighted value for that document
     * @return Number of weighted points for the query
     */
    public  int processFullPhraseSearch(DMPSQLiteDatabaseManager database,
                                        String query,
                                        boolean isCompressed,
                                        String searchPhrase,
                                        DMTimer timer,
                                        DMPPerformanceMetrics metric) {

        // Adds 10000 points per phrase match; zero matches, a missing row or a bad pattern give 0.
        int searchWeight = 0;
        double startTimer = timer.timeSinceStart();

        Cursor documentHTMLCursor = database.executeRequest(query, new String[]{Integer.valueOf(this.getDocumentId().getPackedId()).toString()});

        if(documentHTMLCursor != null) {
            if (documentHTMLCursor.moveToFirst()) {
                double endFetch = timer.timeSinceStart();
                // Running averages: new = (old*n + sample)/(n+1). For example, an old average of 2
                // ms over 3 documents plus a 6 ms sample gives 3 ms.
                metric.averageAmountForFetch = (metric.averageAmountForFetch * metric.documentCount + (endFetch - startTimer)) / (metric.documentCount + 1);
                double start = timer.timeSinceStart();
                String documentText;
                if (isCompressed) {
                    byte[] inflatedText = documentHTMLCursor.getBlob(0);
                    documentText = this.unzipContent(inflatedText);
                    double endUncompress = timer.timeSinceStart();
                    metric.averageAmountForUncompress = (metric.averageAmountForUncompress * metric.uncompressDocumentCount + (endUncompress - start)) / (metric.uncompressDocumentCount + 1);
                    metric.uncompressDocumentCount++;
                    start = timer.timeSinceStart();
                } else {
                    documentText = documentHTMLCursor.getString(0);
                }

                Pattern query1;
                int wordMatches = 0;
                try {
                    // Each run of whitespace in the phrase may match any mix of whitespace,
                    // punctuation or HTML tags, so "heart failure" also matches "heart</b>
                    // failure". The words themselves are quoted, so they match literally.
                    query1 = Pattern.compile(Pattern.quote(searchPhrase).replaceAll("\\s+", "\\\\E(\\\\s|[>,.\\(\\)-]|\\<[^\\>]+\\>)+\\\\Q"), Pattern.CASE_INSENSITIVE);
                    // With limit -1 trailing empty pieces are kept, so pieces minus one equals the
                    // number of matches.
                    wordMatches = query1.split(documentText, -1).length - 1;
                } catch (PatternSyntaxException e) {
                    e.printStackTrace();
                }
                double endSearch = timer.timeSinceStart();
                metric.averageAmountForSearch = (metric.averageAmountForSearch * metric.documentCount + (endSearch - start)) / (metric.documentCount + 1);
                start = timer.timeSinceStart();
                metric.documentCount++;
                if(wordMatches != 0) {
                    searchWeight += (wordMatches * 10000);
                }

            }

            documentHTMLCursor.close();
        }

        return searchWeight;
    }
}
