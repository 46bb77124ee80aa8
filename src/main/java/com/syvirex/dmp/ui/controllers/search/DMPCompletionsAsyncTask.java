package com.syvirex.dmp.ui.controllers.search;

import android.os.AsyncTask;

import com.syvirex.dmp.data.fragments.search.DMPSearchResultItem;

/**
 * Base of the search-as-you-type tasks (local, and the two online completion APIs), so
 * DMPSearchManager can run and cancel whichever one it picked. Each subclass does its lookup in
 * doInBackground and delivers the result to its own listener.
 */
public abstract class DMPCompletionsAsyncTask extends AsyncTask<Void, Void, DMPSearchResultItem> {

    /**
     * The result type DMPSearchResultItem is fixed here, so every subclass delivers the same kind
     * of result.
     */
    public DMPCompletionsAsyncTask() {
        super();
    }
}
