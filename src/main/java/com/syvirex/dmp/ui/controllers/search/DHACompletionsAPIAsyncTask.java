/*
 * Fetches search completions for the typed text from the completions endpoint in the background
 * and passes them to a search listener. The listener gets onSearchStart on the UI thread. It then
 * gets onSearchSuggestedFinished from the background thread with the suggested terms, and finally
 * onSearchFinished with the full result or null. The response's "items" array mixes "title" and
 * "term" suggestions. A title becomes a document only if it is not excluded and is found in a
 * local content database; a term becomes a plain suggested term. Cancellation is checked at
 * several points so that a stale search stops parsing.
 */
package com.syvirex.dmp.ui.controllers.search;

import android.net.Uri;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.data.fragments.search.DMPSearchResultItem;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DHACompletionsAPIAsyncTask extends DMPCompletionsAsyncTask {
    DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();
    String mSearchValue;
    iOnSearchListener mSearchListener;
    /**
     * Taken at construction, so reported response times include any wait before the task starts
     * running.
     */
    long startTime;

    public DHACompletionsAPIAsyncTask(String searchValue, iOnSearchListener listener)  {
        super();
        mSearchValue = searchValue;
        mSearchListener = listener;
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (mSearchListener != null) {
            mSearchListener.onSearchStart();
        }
    }

    @Override
    protected DMPSearchResultItem doInBackground(Void... params) {

        FMSLog.v("DHACompletionsAPIAsyncTask.doInBackground()");


        // When offline, returns null at once, which the listener receives as a finished search
        // with no result.
        if (!FMSUtils.isOnline()) {
            return null;
        }

        DMPApplication app = DMPApplication.getInstance();


        // Make the server request
        try {

            String accessToken = accountHelper.getAuth0AccessToken();
            OkHttpClient httpClient = app.sharedHttpClient();

            final Uri uri;

            // Sends the text as the "query" parameter, which Uri.Builder percent-encodes.
            Uri.Builder builder = Uri.parse(app.getString(R.string.syvirex_completions_url)).buildUpon().appendQueryParameter("query", mSearchValue);
            uri = builder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.addHeader("Authorization", "Bearer " + accessToken);
            requestBuilder.url(uri.toString());
            requestBuilder.get();
            Response response = httpClient.newCall(requestBuilder.build()).execute();

            // The request cannot be stopped once started, so cancellation is checked after it
            // returns to avoid parsing the response; the unread body is closed to release the
            // connection.
            if (isCancelled()) {
                response.body().close();
                return null;
            }

            // Parse the results
            DMPSearchResultItem searchResult = new DMPSearchResultItem(mSearchValue, true);
            // The body is read whatever the status. On a non-success status it is discarded and
            // the method falls through to return null.
            final String json = response.body().string();

            if (response.isSuccessful()) {

                JSONObject rootObject = new JSONObject(json);
                // Titles, ids and slugs are parallel lists: each accepted suggestion appends to
                // all three, so index i refers to the same document in each.
                ArrayList<String> titles = new ArrayList<>();
                ArrayList<DMPDocumentId> documentIds = new ArrayList<>();
                ArrayList<String> documentSlugs = new ArrayList<>();
                ArrayList<String> terms = new ArrayList<>();


                /* Skills */
                JSONArray itemsArray = rootObject.getJSONArray("items");

                for (int i = 0; i < itemsArray.length(); i++) {
                    JSONObject itemObject = itemsArray.getJSONObject(i);
                    // A missing key or other JSON error in any item throws and is caught below,
                    // which drops the whole result, not just that item.
                    if (itemObject.getString("suggestionType").equals("title")) {
                        Set<String> excludes = app.getCategoryExclusions();

                        JSONArray phrasesArray = itemObject.getJSONArray("suggestions");

                        for (int j = 0; j < phrasesArray.length(); j++) {
                            JSONObject phraseObject = phrasesArray.getJSONObject(j);

                            String title = phraseObject.getString("completedPhrase");

                            JSONObject resourceObject = phraseObject.getJSONObject("resource");

                            String publicationId = resourceObject.getString("id");
                            // Keeps only the part after the last colon and uppercases it, so
                            // "pub:ab12" becomes "AB12". This is the form checked against the
                            // exclusion set and used to build document ids.
                            if (publicationId.contains(":")) {
                                String[] pubIdParts = publicationId.split(":");
                                publicationId = pubIdParts[pubIdParts.length - 1];
                            }
                            publicationId = publicationId.toUpperCase();

                            if (excludes.contains(publicationId)) {
                                continue;
                            }

                            String documentSlug = resourceObject.getString("slug");

                            DMPDocumentId docId;
                            // Tries each content database in order and takes the first whose
                            // packed id is nonzero. A suggestion found in none of them is dropped.
                            for (String databaseId:  // look for doc in all dbs
                                    app.getContentIds()) {
                                docId = new DMPDocumentId(databaseId, publicationId);
                                if(docId.getPackedId() != 0){
                                    titles.add(title);
                                    documentIds.add(docId);
                                    documentSlugs.add(documentSlug);
                                    break; // doc was found, exit the loop
                                }
                            }
                        }
                    } else if (itemObject.getString("suggestionType").equals("term")) {

                        JSONArray phrasesArray = itemObject.getJSONArray("suggestions");

                        for (int j = 0; j < phrasesArray.length(); j++) {
                            JSONObject phraseObject = phrasesArray.getJSONObject(j);

                            String term = phraseObject.getString("completedPhrase");
                            terms.add(term);

                        }

                    }

                }

                if (isCancelled()) {
                    return null;
                }

                // Terms are set only after every item has been parsed, so the suggested callback
                // fires after the titles are processed too.
                searchResult.setSuggested(terms);
                if (mSearchListener != null) {
                    searchResult.setResponseTime(System.currentTimeMillis() - startTime);
                    // Called on the background thread. This same searchResult object is then given
                    // its documents and returned, so a listener that keeps it will see those later
                    // changes.
                    mSearchListener.onSearchSuggestedFinished(searchResult);
                }

                // Results are ready
                searchResult.setDocumentIdsAndTitles(documentIds, titles);
                searchResult.setDocumentSlugs(documentSlugs);

                if (!isCancelled()) {
                    // Overwrites the time set for the suggested callback, so the final result's
                    // time covers the whole parse.
                    searchResult.setResponseTime(System.currentTimeMillis() - startTime);
                    return searchResult;
                }
            }
        } catch (Exception e) {

        }

        return null;

    }

    @Override
    protected void onPostExecute(DMPSearchResultItem result) {
        // The parent receives null, so the result reaches callers only through the listener.
        // onSearchFinished may receive null when the device is offline or the response failed or
        // could not be parsed.
        super.onPostExecute(null);
        if (isCancelled()) {
            if (mSearchListener != null) {
                mSearchListener.onSearchCancelled();
            }
        } else {
            if (mSearchListener != null) {
                mSearchListener.onSearchFinished(result);
            }
        }
    }
}
