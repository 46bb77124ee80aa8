/*
 * Runs one full-text search off the UI thread and hands a weighted, sorted result item to a
 * listener. With an access token it first queries an online search service, either a JSON POST API
 * paged by "next" links or a GET API paged by result-set id and offset, chosen by a boolean
 * resource. When that yields nothing, it tries a precomputed phrase table in each content database
 * (only for an unset or English search language), then a word-by-word concordance query. Each
 * online call sets needToPerformOfflineSearch before sending and clears it on success, and
 * doInBackground reads that flag to decide whether the word search and phrase re-weighting run.
 * Received pages accumulate in two lists that the copy constructor shares with a new task, so
 * running the copy fetches the next page and rebuilds results from all pages so far.
 */
package com.syvirex.dmp.ui.controllers.search;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPConcordanceDBRequestGetter;
import com.syvirex.dmp.data.DMPDocument;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.data.fragments.search.DMPFullSearchResultItem;
import com.syvirex.dmp.data.fragments.search.DMPPerformanceMetrics;
import com.syvirex.dmp.search.DHAMedsApiSearchRequest;
import com.syvirex.dmp.search.DHAMedsApiSearchResponse;
import com.syvirex.dmp.search.DMPBaseMedsApiSearchResponse;
import com.syvirex.dmp.search.DMPMedsApiSearchResponse;
import com.syvirex.dmp.ui.controllers.searchResult.DMPFullSearchResultProvider;
import com.syvirex.dmp.utils.DMTimer;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import io.sentry.Breadcrumb;
import io.sentry.ITransaction;
import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.SpanStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JSONObject parameters are never read; the term and filters come from the constructor
 * instead.
 */
public class DMPSearchFullAsyncTask extends AsyncTask<JSONObject, Void, DMPFullSearchResultItem> {

    private final String TAG = DMPSearchFullAsyncTask.class.getSimpleName();
    /**
     * Shared singletons: telemetry receives the metrics and online-search counts, and
     * accountHelper supplies the bearer token that gates each online call.
     */
    DMPTelemetry telemetry = DMPTelemetry.getInstance();
    DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();
    private final iOnFullSearchListener mSearchListener;
    private final String searchTerm;
    /**
     * Facet filters sent only by the POST-based online search, each key mapping to its selected
     * values; a null map sends no filters at all.
     */
    LinkedHashMap<String, LinkedHashSet<String>> filters;
    /**
     * Each successfully parsed page of online document results, oldest first; the last entry is
     * the paging state for the next request, and the copy constructor hands this same list object
     * to the next task.
     */
    private ArrayList<DMPBaseMedsApiSearchResponse> medsApiSearchResponses;
    /**
     * Image-result pages, filled only by the GET-based search when called with imageSearch true;
     * paged independently of the document list.
     */
    private ArrayList<DMPBaseMedsApiSearchResponse> medsApiImageSearchResponses;
    /**
     * Starts true; an online call resets it to true before sending and clears it only on success,
     * and doInBackground clears it once any results exist.
     */
    private boolean needToPerformOfflineSearch;

    public String getSearchTerm() {
        return searchTerm;
    }

    /**
     * The term may hold several space-separated words, which doInBackground splits; the page lists
     * start empty, so the first run requests page one.
     */
    public DMPSearchFullAsyncTask(String term, LinkedHashMap<String, LinkedHashSet<String>> filters, iOnFullSearchListener listener) {
        this.searchTerm = term;
        this.mSearchListener = listener;
        this.filters = filters;
        this.needToPerformOfflineSearch = true;
        this.translatedSearchTerm = null;
        this.medsApiSearchResponses = new ArrayList<>();
        this.medsApiImageSearchResponses = new ArrayList<>();
    }

    /**
     * @return the most recently received page of document results, or null if none was received yet
     */
    private DMPBaseMedsApiSearchResponse medsApiState() {
        // Callers cast this to the response class of the active API variant, since the lists are
        // filled by only one variant per build setting.
        int size = this.medsApiSearchResponses.size();
        if (size == 0) {
            return null;
        }
        return this.medsApiSearchResponses.get(size - 1);
    }

    /**
     * @return the most recently received page of image results, or null if none was received yet
     */
    private DMPBaseMedsApiSearchResponse medsApiImageState() {
        int size = this.medsApiImageSearchResponses.size();
        if (size == 0) {
            return null;
        }
        return this.medsApiImageSearchResponses.get(size - 1);
    }

    /**
     * True after doInBackground when the search fell through to the word-by-word local search;
     * before the task runs it still reports the initial true.
     */
    public boolean shouldShowOfflineSearchIndicator() {
        return this.needToPerformOfflineSearch;
    }

    /**
     * Passed to the result provider and carried over by the copy constructor; this class otherwise
     * only sets it to null.
     */
    private String translatedSearchTerm;
    public String getTranslatedSearchTerm() {
        return this.translatedSearchTerm;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the listener can show progress before
        // any network or database work starts.
        super.onPreExecute();
        if (this.mSearchListener != null) {
            this.mSearchListener.onSearchStart();
        }
    }

    /**
     * Read from a boolean resource when the task is built: true selects the POST-based API, false
     * the GET-based API plus a separate image search.
     */
    private final boolean supportsDHAMedsApiSearch = DMPApplication.getInstance().getResources().getBoolean(R.bool.dmp_supports_dha_medsapi_search);

    @Override
    protected DMPFullSearchResultItem doInBackground(JSONObject... params) {
        // The transaction covers the whole search; the finally block finishes it on every exit,
        // including the early null returns on cancellation.
        ITransaction transaction = Sentry.startTransaction("DMPSearchFullAsyncTask", "task");
        try {
            if (isCancelled()) {
                return null;
            }

            // StringTokenizer skips runs of spaces, so "  heart  attack " becomes the words
            // [heart, attack] and the phrase "heart attack" with single spaces and no outer
            // spaces.
            StringTokenizer phraseWords = new StringTokenizer(searchTerm, " ");
            ArrayList<String> words = new ArrayList<>();
            String concatenated_string = "";

            while (phraseWords.hasMoreElements()) {
                String word = phraseWords.nextElement().toString();
                words.add(word);
                concatenated_string += word + (phraseWords.hasMoreElements() ? " " : "");
                // Cancellation is checked per word so a cancelled task stops before any network or
                // database work.
                if (isCancelled()) {
                    return null;
                }
            }

            // Records the normalized phrase as an INFO breadcrumb so later Sentry events show
            // which search was running.
            Breadcrumb breadcrumb = new Breadcrumb();
            breadcrumb.setLevel(SentryLevel.INFO);
            breadcrumb.setCategory("search");
            breadcrumb.setMessage("Initiated search for " + concatenated_string + ".");

            Sentry.addBreadcrumb(breadcrumb);

            // All counters start at zero; adjustWeightForFullPhraseSearch fills them in during
            // phrase re-weighting, and they are reported after the search.
            DMPPerformanceMetrics metrics = new DMPPerformanceMetrics();
            metrics.documentCount = 0;
            metrics.averageAmountForFetch = 0;
            metrics.averageAmountForUncompress = 0;
            metrics.averageAmountForSearch = 0;
            metrics.uncompressDocumentCount = 0;
            metrics.documentsFetchTime = 0;
            metrics.searchPhrase = concatenated_string;


            // One timer budgets both the fetch measurement and the phrase re-weighting loop below,
            // which stops as soon as it expires.
            DMTimer timer = DMTimer.createWithDuration(10);
            // Filled only by the search-table lookup with one JSON section per unpacked document
            // id, then attached to the result.
            final LinkedHashMap<Integer, String> searchTableSections = new LinkedHashMap<>();
            LinkedHashMap<DMPDocumentId, Integer> searchResults = null;

            // Online search is attempted only with a non-empty access token; without one
            // searchResults stays null and local searches decide everything.
            if (!TextUtils.isEmpty(this.accountHelper.getAuth0AccessToken())) {
                if (this.supportsDHAMedsApiSearch) {
                    searchResults = performDHAMedsApiSearch(concatenated_string);
                } else {
                    // Document and image hits are merged into one map; an id present in both keeps
                    // its image-search weight because putAll overwrites.
                    searchResults = performDMPMedsApiSearch(concatenated_string, false);
                    LinkedHashMap<DMPDocumentId, Integer> imageSearchResults = performDMPMedsApiSearch(concatenated_string, true);
                    if (searchResults == null) {
                        searchResults = imageSearchResults;
                    } else if (imageSearchResults != null) {
                        searchResults.putAll(imageSearchResults);
                    }
                }
            }

            final String searchLanguageCode = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode");
            // The precomputed phrase table is consulted only when online search gave nothing and
            // the search language is unset or "en", presumably because the table holds English
            // phrases.
            if ((searchResults == null || searchResults.size() == 0) && (TextUtils.isEmpty(searchLanguageCode) || searchLanguageCode.contentEquals("en"))) {
                for (String contentId : DMPApplication.getInstance().getContentIds()) {
                    LinkedHashMap<DMPDocumentId, Integer> partialConcordanceResults = getResultsFromSearchTable(contentId, concatenated_string, searchTableSections);
                    if (searchResults == null) {
                        searchResults = partialConcordanceResults;
                    } else {
                        // getResultsFromSearchTable never returns null, so putAll is safe here; a
                        // later content id overwrites equal keys from an earlier one.
                        searchResults.putAll(partialConcordanceResults);
                    }
                }
            }
            // Any result from any source suppresses the word search. Otherwise the flag keeps what
            // the last online call left: true if it failed or none ran, false if it succeeded,
            // even with zero hits.
            if (searchResults != null && searchResults.size() != 0) {
                this.needToPerformOfflineSearch = false;
            }
            if (this.needToPerformOfflineSearch) {
                for (String contentId : DMPApplication.getInstance().getContentIds()) {
                    LinkedHashMap<DMPDocumentId, Integer> partialResults = performSearchTerms(contentId, words);
                    if  (searchResults == null) {
                        searchResults = partialResults;
                    } else {
                        // performSearchTerms returns null only on cancellation, so that content id
                        // simply contributes nothing.
                        if (partialResults != null)
                            searchResults.putAll(partialResults);
                    }
                }
            }

            // The provider builds the result item from the merged id-to-weight map; all pages
            // received so far and the latest page of each kind are attached so the caller can
            // request more.
            DMPFullSearchResultItem result = DMPFullSearchResultProvider.provideSearchResultPerBuild(searchResults, searchTerm, this.translatedSearchTerm);
            result.medsApiSearchResponses = this.medsApiSearchResponses;
            result.medsApiImageSearchResponses = this.medsApiImageSearchResponses;
            result.searchTableSections = searchTableSections;
            // Same value medsApiState and medsApiImageState would return: the last page, or null
            // when none has arrived.
            if (this.medsApiSearchResponses.isEmpty()) {
                result.medsApiState = null;
            } else {
                result.medsApiState = this.medsApiSearchResponses.get(this.medsApiSearchResponses.size() - 1);
            }
            if (this.medsApiImageSearchResponses.isEmpty()) {
                result.medsApiImageState = null;
            } else {
                result.medsApiImageState = this.medsApiImageSearchResponses.get(this.medsApiImageSearchResponses.size() - 1);
            }

            // Measures fetch time up to here, before any phrase re-weighting, for the
            // "time-to-query-concordance" entry.
            metrics.documentsFetchTime = timer.timeSinceStart();

            if (isCancelled()) {
                return null;
            }

            ArrayList<DMPDocument> documentsResult = DMPFullSearchResultProvider.provideAllDocumentsResult(result);
            // Full-phrase re-weighting applies only to local word-search results for multi-word
            // phrases, and only while the timer has budget; online and search-table results keep
            // their weights.
            if (this.needToPerformOfflineSearch && !timer.isExpired() && words.size() > 1) {
                for (DMPDocument document : documentsResult) {
                    DMPSQLiteDatabaseManager database = DMPSQLiteDatabaseManager.getInstanceForContentId(document.getDocumentId().getContentId());
                    DMPFullSearchResultProvider.adjustWeightForFullPhraseSearch(document, database, concatenated_string, timer, metrics);

                    // Checked after each document so a slow database cannot push the search far
                    // past the timer's budget.
                    if (timer.isExpired())
                        break;
                }
            }

            // Logs the same figures that the telemetry entry below reports, with times formatted
            // as seconds.
            FMSLog.i(TAG + " " + String.format("Search performance metric: search phrase: %s; total search time:%fs; documents count: %d; fetch documents time: %fs; actually searched documents: %d; actually uncompressed documents: %d; average amount of time to perform fetch: %fs; average amount of time to perform uncompress: %fs; average amount of time to perform search: %fs", metrics.searchPhrase, timer.timeSinceStart(), documentsResult.size(), metrics.documentsFetchTime, metrics.documentCount, metrics.uncompressDocumentCount, metrics.averageAmountForFetch, metrics.averageAmountForUncompress, metrics.averageAmountForSearch));
            HashMap<String, String> telemetryParams = new HashMap<>();
            telemetryParams.put("average-document-fetch-time", ((Double)metrics.averageAmountForFetch).toString());
            telemetryParams.put("average-time-for-document-search", ((Double)metrics.averageAmountForSearch).toString());
            telemetryParams.put("time-to-query-concordance", ((Double)metrics.documentsFetchTime).toString());
            telemetryParams.put("average-time-to-uncompress-document", ((Double)metrics.averageAmountForUncompress).toString());
            telemetryParams.put("documents-actually-searched", metrics.documentCount.toString());
            telemetryParams.put("number-of-matches-that-required-uncompression", metrics.uncompressDocumentCount.toString());
            telemetryParams.put("number-of-matching-documents", ((Integer)documentsResult.size()).toString());
            telemetryParams.put("total-search-time", ((Double)timer.timeSinceStart()).toString());
            telemetryParams.put("search-phrase", metrics.searchPhrase);
            telemetry.addTelemetryEntry("full-text-search-metrics", telemetryParams);

            // Sorting happens last so weights changed by the phrase re-weighting are included.
            result = sortCollectionsByWeight(result);
            return result;
        } catch (Exception e) {
            // Marks the transaction failed before rethrowing, so the exception still reaches
            // AsyncTask while the finally block closes the span.
            transaction.setThrowable(e);
            transaction.setStatus(SpanStatus.INTERNAL_ERROR);
            throw e;
        } finally {
            transaction.finish();
        }
    }

    private DMPFullSearchResultItem sortCollectionsByWeight(DMPFullSearchResultItem item) {
        // Orders documents by search weight, highest first, by subtracting the first weight from
        // the second.
        return DMPFullSearchResultProvider.sortCollectionsByWeight(item,new Comparator<DMPDocument>() {
            @Override
            public int compare(DMPDocument o1, DMPDocument o2) {
                Integer o1Weight = o1.getSearchWeight();
                return o2.getSearchWeight() - o1Weight;
            }
        });
    }

    /**
     * Builds nested filters recursively, one per term, each requiring a document to contain that
     * word id or one of its synonyms. For 2 it yields " AND document_id IN (... ?2 ... AND
     * document_id IN (... ?1 ...))", and for 0 an empty string.
     */
    private String subqueryForTermCount(int termCount) {
        String result = "";

        if (termCount > 0) {
            String subResult = subqueryForTermCount(termCount - 1);
            result = String.format(" AND document_id IN (SELECT DISTINCT document_id FROM concordance_docmap WHERE (word_id = ?%d OR word_id IN (SELECT synonym_word_id FROM word_synonyms WHERE word_id = ?%d)) %s)", termCount, termCount, subResult);
        }

        return result;
    }

    /**
     *  Fetch a list of documents from the DM Online (MedsAPI).
     *
     * @param term The term, or search phrase, to search for.
     * @return a map of matching document IDs, along with the position of the document in the result list
     */
    private LinkedHashMap<DMPDocumentId, Integer> performDHAMedsApiSearch(String term) {
        // Returns null when offline or without a token, which callers treat the same as no
        // results.
        if (!FMSUtils.isOnline())
            return null;

        String accessToken = this.accountHelper.getAuth0AccessToken();
        if (TextUtils.isEmpty(accessToken)) {
            return null;
        }

        DMPApplication domeApp = DMPApplication.getInstance();
        // Pages are chained: the "next" link of the last received page becomes this request's URL,
        // so repeated runs through the copy constructor walk the result list.
        DHAMedsApiSearchResponse prevPage = (DHAMedsApiSearchResponse) this.medsApiState();

        String nextUrl = null;
        if (prevPage != null) {
            for (DHAMedsApiSearchResponse.Link link : prevPage.metadata.links) {
                if (link.rel.equals("next")) {
                    nextUrl = link.href;
                    break;
                }
            }
        }
        if (nextUrl == null) {
            // This is the first page, use the standard URL.
            nextUrl = domeApp.getString(R.string.syvirex_search_url);
        }

        DHAMedsApiSearchRequest searchReq = new DHAMedsApiSearchRequest();
        searchReq.query = term;

        // Requests only these item fields, relevance order, and facet counts for three groupings.
        searchReq.fields = new String[] {"title", "type", "description"};

        searchReq.sort = "relevancy";

        searchReq.aggregations = new String[] {"specialties", "populations", "categoryPath"};

        if (this.filters != null) {
            LinkedHashMap<String, String[]> requestFilters = new LinkedHashMap<>();
            for (String key : this.filters.keySet()) {
                // The request uses "categoryPaths" for the facet that the filter map names
                // "categoryPath"; other keys are sent unchanged.
                String newKey = key.equals("categoryPath") ? "categoryPaths" : key;
                requestFilters.put(newKey, this.filters.get(key).toArray(new String[0]));
            }
            searchReq.filters = requestFilters;
        }

        Gson gson = new Gson();
        String reqJson = gson.toJson(searchReq);

        MediaType JSON = MediaType.parse("application/json");

        RequestBody body = RequestBody.create(JSON, reqJson);

        Request.Builder requestBuilder = new Request.Builder().url(nextUrl);
        requestBuilder.addHeader("Authorization", "Bearer " + accessToken);
        requestBuilder.post(body);

        Request reqObject = requestBuilder.build();
        OkHttpClient client = new OkHttpClient();

        // Set before the call so that a thrown exception or non-success status leaves the
        // local-search fallback enabled.
        this.needToPerformOfflineSearch = true;

        try {
            Response resObject = client.newCall(reqObject).execute();
            // The body is read before checking the status; a non-success response falls through to
            // the null return.
            String resString = resObject.body().string();
            if (resObject.isSuccessful()) {
                DHAMedsApiSearchResponse searchRes = gson.fromJson(resString, DHAMedsApiSearchResponse.class);
                int totalRecordCount = searchRes.metadata.totalItems;
                int pageSize = searchRes.metadata.pageSize;

                LinkedHashMap<DMPDocumentId, Integer> documentIds = new LinkedHashMap<>();
                // The new page is appended, then the map is rebuilt over every page so far, so
                // page two yields the ids of pages one and two in list order.
                medsApiSearchResponses.add(searchRes);

                for (int x = 0; x < medsApiSearchResponses.size(); x++) {
                    for (DHAMedsApiSearchResponse.Item searchResult : ((DHAMedsApiSearchResponse) medsApiSearchResponses.get(x)).items) {
                        String id = searchResult.id;
                        boolean isDocumentFound = false;
                        for (String contentId : domeApp.getContentIds()) {
                            DMPDocumentId documentId = new DMPDocumentId(contentId, id);
                            // The first content id whose packed id is non-zero claims the item;
                            // later content ids are not tried.
                            if (documentId.getPackedId() != 0) {
                                // Earlier results get higher weights.
                                documentIds.put(documentId, Integer.MAX_VALUE - documentIds.size());
                                isDocumentFound = true;
                                break;
                            }
                        }

                        if (!isDocumentFound) {
                            // Items that no content id resolves are logged and left out of the
                            // returned map.
                            telemetry.addTelemetryEntry("dm-online-search", "not_found_documents", id);
                        }
                    }
                }

                Map<String, String> telemetryProperties = new HashMap<String, String>();
                telemetryProperties.put("documents_count", String.valueOf(documentIds.size()));
                telemetryProperties.put("term", searchTerm);
                telemetry.addTelemetryEntry("dm-online-search", telemetryProperties);

                // Cleared only on a parsed, successful response, even when it maps to zero
                // documents.
                this.needToPerformOfflineSearch = false;
                return documentIds;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Fetch a list of documents from the DMP Online (MedsAPI).
     *
     * @param searchPhrase The term, or search phrase, to search for.
     * @param imageSearch if true, only image documents are requested
     * @return a map of matching document IDs, along with the position of the document in the result list
     */
    private LinkedHashMap<DMPDocumentId, Integer> performDMPMedsApiSearch(String searchPhrase, boolean imageSearch) {
        if (!FMSUtils.isOnline())
            return null;
        // Check for the user's authentication credentials.
        String authToken = this.accountHelper.getAuth0AccessToken();
        if (TextUtils.isEmpty(authToken)) {
            return null;
        }

        DMPApplication domeApp = DMPApplication.getInstance();
        // The GET variant starts from the same configured URL for every page and carries paging
        // state in query parameters instead.
        Uri medsSearchUrl = Uri.parse(domeApp.getResources().getString(R.string.syvirex_search_url));
        Uri.Builder uriBuilder = medsSearchUrl.buildUpon();

        // The search term
        uriBuilder.appendQueryParameter("term", searchPhrase);

        if (imageSearch) {
            // Image search restricts results to the image type and asks for their content in the
            // response.
            uriBuilder.appendQueryParameter("types", "image");
            uriBuilder.appendQueryParameter("content", "true");
        }

        final String languageCode = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode");
        if (!TextUtils.isEmpty(languageCode)) {
            uriBuilder.appendQueryParameter("lang", languageCode);
        }

        // If we've performed a search before, use the result set ID parameter.
        DMPMedsApiSearchResponse prevSearch = imageSearch ? (DMPMedsApiSearchResponse) this.medsApiImageState() : (DMPMedsApiSearchResponse) this.medsApiState();
        if (prevSearch != null) {
            String resultSetId = prevSearch.searchInfo.resultSetId;
            if (resultSetId != null) {
                uriBuilder.appendQueryParameter("id", resultSetId);
            }

            // Only the first record set is read; an offset of 0 is taken to mean none and is
            // omitted, so the server starts from the beginning.
            int nextOffset = prevSearch.recordSets[0].nextOffset;
            if (nextOffset != 0) {
                uriBuilder.appendQueryParameter("offset", String.format("%d", nextOffset));
            }
        }

        Uri requestUrl = uriBuilder.build();

        Request.Builder requestBuilder = new Request.Builder().url(requestUrl.toString());
        requestBuilder.addHeader("Authorization", "Bearer " + authToken);
        requestBuilder.get();
        Request requestObject = requestBuilder.build();

        OkHttpClient client = new OkHttpClient();

        // Set before the call so a failure or non-200 status keeps the local-search fallback
        // enabled.
        this.needToPerformOfflineSearch = true;

        try {
            Response responseObject = client.newCall(requestObject).execute();
            String responseString = responseObject.body().string();
            if (responseObject.isSuccessful()) {
                Gson gson = new Gson();
                DMPMedsApiSearchResponse searchResponse = gson.fromJson(responseString, DMPMedsApiSearchResponse.class);
                // The body carries its own status; a successful HTTP response with any other value
                // is treated as failure and returns null.
                if (searchResponse.callStatus.status == 200) {
                    int totalRecordCount = searchResponse.searchInfo.totalHits;
                    int pageSize = searchResponse.recordSets[0].size;

                    LinkedHashMap<DMPDocumentId, Integer> documentIds = new LinkedHashMap<>();
                    // Pages go to the list matching the search kind, so document and image paging
                    // stay independent.
                    ArrayList<DMPBaseMedsApiSearchResponse> searchResponses = imageSearch ? this.medsApiImageSearchResponses : this.medsApiSearchResponses;
                    searchResponses.add(searchResponse);

                    for (int x = 0; x < searchResponses.size(); x++) {
                        for (DMPMedsApiSearchResponse.Record searchResult : ((DMPMedsApiSearchResponse) searchResponses.get(x)).recordSets[0].records) {
                            String id = searchResult.id;
                            boolean isDocumentFound = false;
                            for (String contentId : domeApp.getContentIds()) {
                                DMPDocumentId documentId = new DMPDocumentId(contentId, id);
                                if (documentId.getPackedId() != 0) {
                                    // Earlier results get higher weights.
                                    documentIds.put(documentId, Integer.MAX_VALUE - documentIds.size());
                                    isDocumentFound = true;
                                    break;
                                }
                            }
                            if (!isDocumentFound) {
                                telemetry.addTelemetryEntry("dm-online-search", "not_found_documents", id);
                            }
                        }
                    }

                    Map<String, String> telemetryProperties = new HashMap<String, String>();
                    telemetryProperties.put("documents_count", String.valueOf(documentIds.size()));
                    telemetryProperties.put("term", searchTerm);
                    telemetry.addTelemetryEntry("dm-online-search", telemetryProperties);

                    this.needToPerformOfflineSearch = false;
                    return documentIds;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Looks up the exact normalized phrase in the precomputed search tables of one content
     * database. It returns an empty map, never null, when the query fails or finds nothing.
     */
    private LinkedHashMap<DMPDocumentId, Integer> getResultsFromSearchTable(String contentId, String query, LinkedHashMap<Integer, String> searchTableSections) {
        LinkedHashMap<DMPDocumentId, Integer> result = new LinkedHashMap<>();
        Integer[] documentIds = null;
        Integer[] documentTypes = null;
        ArrayList<Integer> ordinals = null;
        DMPSQLiteDatabaseManager database = DMPSQLiteDatabaseManager.getInstanceForContentId(contentId);
        Cursor cursor = null;

        try {
            // Rows are ordered by ordinal, the precomputed rank, so the arrays filled below follow
            // that rank.
            String documentQuery = "SELECT search_results.search_id, search_results.document_id, search_results.type, search_results.ordinal\n" +
                    "FROM search, search_results  \n" +
                    "WHERE search_results.search_id = search.id \n" +
                    "AND search.phrase = ?" +
                    " ORDER BY search_results.ordinal;";
            String[] parameters = new String[] { query };

            // `search`: id, phrase
            // `search_results`: search_id, document_id, type, ordinal
            // `search_result_sections`: search_id, document_id, ordinal, path, anchor
            cursor = database.executeRequest(documentQuery, parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A failed query leaves the cursor null; the arrays then stay null and the method returns
        // the empty map.
        if (cursor != null && cursor.moveToFirst()) {
            documentIds = new Integer[cursor.getCount()];
            documentTypes = new Integer[cursor.getCount()];
            ordinals = new ArrayList<>(cursor.getCount());
            int x = 0;
            do {
                // The raw id here is not yet combined with the type; packing happens after the
                // cursor is closed.
                int documentId = cursor.getInt(cursor.getColumnIndex("document_id"));
                int searchId = cursor.getInt(cursor.getColumnIndex("search_id"));

                try {
                    String document_section_query = "select path, anchor from search_result_sections where search_id = ? and document_id = ? order by ordinal;";
                    String[] document_section_args = new String[] {Integer.toString(searchId), Integer.toString(documentId)};
                    Cursor document_section_cursor = database.executeRequest(document_section_query, document_section_args);
                    if (document_section_cursor != null) {
                        if (document_section_cursor.moveToFirst()) {
                            while (true) {
                                String document_section_path = document_section_cursor.getString(0);
                                String document_section_anchor = document_section_cursor.getString(1);
                                JSONArray document_json_array = new JSONArray(document_section_path);
                                JSONObject document_json = new JSONObject();
                                document_json.put("path", document_json_array);
                                document_json.put("anchor", document_section_anchor);
                                // Keyed by the unpacked document id, so when a document has
                                // several sections the last one by ordinal is the one kept.
                                searchTableSections.put(documentId, document_json.toString());
                                if (!document_section_cursor.moveToNext())
                                    break;
                            }
                        }
                        document_section_cursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The row is recorded even if its section lookup threw, so a bad section never
                // drops a document.
                documentIds[x] = documentId;
                documentTypes[x] = cursor.getInt(cursor.getColumnIndex("type"));
                ordinals.add(cursor.getInt(cursor.getColumnIndex("ordinal")));
                x++;
            } while (cursor.moveToNext() && !cursor.isAfterLast());
        }

        if (cursor != null) {
            cursor.close();
        }

        if (ordinals != null) {
            // Weights invert the rank: ordinals 1, 2 and 5 give weights 4, 3 and 0, so the
            // first-ranked document weighs most.
            int maxOrdinal = Collections.max(ordinals);
            for (int x = 0; x < documentIds.length; x++) {
                // The stored id and type are packed into one int before forming the document id.
                DMPDocumentId documentId = new DMPDocumentId(contentId, packedDocumentId(documentIds[x], documentTypes[x]));
                result.put(documentId, maxOrdinal - ordinals.get(x));
            }
        }

        return result;
    }

    /**
     * Falls back to the concordance tables: it resolves up to the first seven words to word ids,
     * then asks for documents containing every id or a synonym. It returns null if cancelled,
     * otherwise a map of at most 250 documents.
     */
    private LinkedHashMap<DMPDocumentId, Integer> performSearchTerms(String contentId, ArrayList<String> terms) {
        LinkedHashMap<DMPDocumentId, Integer> result = new LinkedHashMap<>();
        int numberOfRecords = Math.min(terms.size(), 7);
        ArrayList<Integer> wordIds = new ArrayList<>();

        for (int i = 0; i < numberOfRecords; i++) {
            if (isCancelled()) {
                return null;
            }

            // A word may yield several ids, and each becomes its own required filter; a word that
            // yields none adds no filter.
            wordIds.addAll(DMPConcordanceDBRequestGetter.wordIdForSingleWord(contentId, terms.get(i)));
        }

        if (isCancelled()) {
            return null;
        }

        int parentCount = wordIds.size();

        if (parentCount > 0) {
            // The outer clause matches the first word id (or its synonyms) as ?N, and the nested
            // subquery requires ?N-1 down to ?1. Weight sums title_count * 1000 + body_count for
            // that first word only, so title hits dominate.
            String subQuery = String.format("SELECT document_id, SUM((title_count * 1000 + body_count)) AS weight FROM concordance_docmap WHERE (concordance_docmap.word_id = ?%d OR word_id IN (SELECT synonym_word_id FROM word_synonyms WHERE word_id = ?%d)) %s GROUP BY document_id ORDER BY weight DESC LIMIT 250",
                    wordIds.size(), wordIds.size(), subqueryForTermCount(wordIds.size() - 1));

            DMPSQLiteDatabaseManager database = DMPSQLiteDatabaseManager.getInstanceForContentId(contentId);

            // Bound in reverse so that ?N gets the first word id and ?1 the last: ids [5, 9] give
            // args ["9", "5"], matching ?2 to 5 and ?1 to 9.
            String[] args = new String[parentCount];
            for (int i = 0; i < parentCount; ++i) {
                args[parentCount - (i + 1)] = String.format("%d", wordIds.get(i));
            }


            Cursor cursor = database.executeRequest(subQuery, args);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        int documentId = cursor.getInt(0);
                        Integer weight = cursor.getInt(1);
                        DMPDocumentId id = new DMPDocumentId(contentId, documentId);
                        // Keeps the first weight seen for an id; with GROUP BY each id arrives
                        // once.
                        if (!result.containsKey(id)) {
                            result.put(id, weight);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(DMPFullSearchResultItem results) {
        // Called on the UI thread with the search result; when the task is cancelled AsyncTask
        // calls onCancelled instead, so the null returned on cancellation does not arrive here.
        super.onPostExecute(null);
        if (this.mSearchListener != null) {
            this.mSearchListener.onSearchFinished(results);
        }
    }

    private int packedDocumentId(int documentId, int type) {
        // The type goes in the bits from 24 up, the id below: id 10 with type 2 gives 33554442.
        // The two stay apart only while the id fits in 24 bits.
        return documentId | (type << 24);
    }

    /**
     * Callback pair: onSearchStart before background work, onSearchFinished with the sorted result
     * afterwards, both on the UI thread.
     */
    public interface iOnFullSearchListener {
        void onSearchStart();

        void onSearchFinished(DMPFullSearchResultItem item);
    }

    /**
     * Builds a follow-up task for the same term, filters and listener. Since an AsyncTask runs
     * only once, this is how the next page of results is requested.
     */
    public DMPSearchFullAsyncTask(DMPSearchFullAsyncTask searchTask) {
        this(searchTask.searchTerm, searchTask.filters, searchTask.mSearchListener);

        this.translatedSearchTerm = searchTask.translatedSearchTerm;
        // The lists are shared, not copied, so the new task sees every earlier page, requests the
        // next one from the last page, and appends into the same lists.
        this.medsApiSearchResponses = searchTask.medsApiSearchResponses;
        this.medsApiImageSearchResponses = searchTask.medsApiImageSearchResponses;
    }
}
