/*
 * Fetches completions for the typed text from the completions endpoint in the background, with a
 * domains filter, and reports to a search listener. The response has separate "terms" and "topics"
 * arrays. Terms are parsed first and delivered through onSearchSuggestedFinished before topics are
 * resolved, so suggestions can appear before document matches. A topic becomes a document only if
 * it is not excluded and is found in a local content database. onSearchStart comes from
 * onPreExecute, and onSearchFinished receives the result, or null when the device is offline or
 * the request or parsing fails.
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

public class DMPCompletionsAPIAsyncTask extends DMPCompletionsAsyncTask {
    DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();
    String mSearchValue;
    iOnSearchListener mSearchListener;
    long startTime;

    public DMPCompletionsAPIAsyncTask(String searchValue, iOnSearchListener listener)  {
        super();
        mSearchValue = searchValue;
        mSearchListener = listener;
        // Taken at construction, so reported times include any wait before the background work
        // begins.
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

        FMSLog.v("DMPCompletionsAPIAsyncTask.doInBackground()");


        // When offline, returns null without making a request.
        if (!FMSUtils.isOnline()) {
            return null;
        }

        DMPApplication app = DMPApplication.getInstance();


        // Make the server request
        try {

            String accessToken = accountHelper.getAuth0AccessToken();
            OkHttpClient httpClient = app.sharedHttpClient();

            final Uri uri;

            // "term" carries the typed text, and "domains" takes its value from a string resource.
            // Both are percent-encoded by Uri.Builder.
            Uri.Builder builder = Uri.parse(app.getString(R.string.syvirex_completions_url)).buildUpon().appendQueryParameter("term", mSearchValue).appendQueryParameter("domains", app.getString(R.string.syvirex_completions_domains));
            uri = builder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.addHeader("Authorization", "Bearer " + accessToken);
            requestBuilder.url(uri.toString());
            requestBuilder.get();
            Response response = httpClient.newCall(requestBuilder.build()).execute();

            // If the task was cancelled while the call was running, the body is closed unread to
            // free the connection and parsing is skipped.
            if (isCancelled()) {
                response.body().close();
                return null;
            }

            // Parse the results
            DMPSearchResultItem searchResult = new DMPSearchResultItem(mSearchValue, true);
            // Read whatever the status. A non-success status skips parsing and returns null.
            final String json = response.body().string();

            if (response.isSuccessful()) {

                JSONObject rootObject = new JSONObject(json);
                // Both arrays are required. If either is missing, getJSONArray throws and no
                // result is produced, even when the other array is present.
                JSONArray topicsArray = rootObject.getJSONArray("topics");
                JSONArray termsArray = rootObject.getJSONArray("terms");
                ArrayList<String> titles = new ArrayList<>();
                ArrayList<DMPDocumentId> documentIds = new ArrayList<>();
                ArrayList<String> documentSlugs = new ArrayList<>();
                ArrayList<String> terms = new ArrayList<>();

                /* Terms */
                for (int i = 0; i < termsArray.length(); i++) {

                    JSONObject termObject = termsArray.getJSONObject(i);
                    String term = termObject.getString("suggestion");
                    terms.add(term);
                }

                // Checked before the suggested callback, so a cancelled search does not deliver
                // its terms.
                if (isCancelled()) {
                    return null;
                }

                searchResult.setSuggested(terms);
                if (mSearchListener != null) {
                    searchResult.setResponseTime(System.currentTimeMillis() - startTime);
                    // Runs on the background thread before topics are parsed. The same
                    // searchResult instance later receives the documents and a new response time.
                    mSearchListener.onSearchSuggestedFinished(searchResult);
                }

                /* Topics */
                Set<String> excludes = app.getCategoryExclusions();

                for (int i = 0; i < topicsArray.length(); i++) {

                    JSONObject topicObject = topicsArray.getJSONObject(i);

                    String documentTitle = topicObject.getString("suggestion");

                    String documentId = topicObject.getString("id");
                    // Keeps the part after the last colon and uppercases it, so "topic:xy9"
                    // becomes "XY9" before the exclusion check and the id lookup.
                    if (documentId.contains(":")) {
                        String[] docIdParts = documentId.split(":");
                        documentId = docIdParts[docIdParts.length - 1];
                    }
                    documentId = documentId.toUpperCase();

                    if (excludes.contains(documentId)) {
                        continue;
                    }

                    String documentSlug = topicObject.getString("slug");

                    DMPDocumentId docId;
                    // Uses the first content database whose packed id is nonzero and appends to
                    // the three parallel lists together. A topic found in none of the databases is
                    // dropped.
                    for (String databaseId:  // look for doc in all dbs
                            app.getContentIds()) {
                        docId = new DMPDocumentId(databaseId, documentId);
                            if(docId.getPackedId() != 0){
                                titles.add(documentTitle);
                                documentIds.add(docId);
                                documentSlugs.add(documentSlug);
                                break; // doc was found, exit the loop
                            }
                    }
                }

                // Results are ready
                searchResult.setDocumentIdsAndTitles(documentIds, titles);
                searchResult.setDocumentSlugs(documentSlugs);

                // If the task was cancelled during topic parsing, the filled result is discarded
                // and null is returned.
                if (!isCancelled()) {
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
        // The parent receives null, so the result reaches callers only through the listener's
        // onSearchFinished.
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
