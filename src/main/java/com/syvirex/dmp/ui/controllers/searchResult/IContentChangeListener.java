package com.syvirex.dmp.ui.controllers.searchResult;

import com.syvirex.dmp.data.fragments.search.DMPFullSearchResultItem;

/**
 * Receives the search results chosen by the results tab strip, and the lifecycle of the screen
 * that shows them.
 */
public interface IContentChangeListener {

    /**
     * Lifecycle calls of the screen that shows the results, passed on to this listener.
     */
    void onResume();

    void onDestroy();

    /**
     * There is nothing to show for the current search.
     */
    void showWithEmptyResult();

    /**
     * Shows the results of the tab whose id is given, as a string.
     */
    void showWithDataResult(String uId, DMPFullSearchResultItem resultsItem);
}
