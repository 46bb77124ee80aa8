package com.syvirex.dmp.ui.controllers.search;

import com.syvirex.dmp.data.fragments.search.DMPSearchResultItem;

/**
 * Callbacks from DMPSearchManager to its UI.
 */
public interface iOnSearchListener {
    /**
     * The search has started
     */
    void onSearchStart();

    /**
     * The search is canceled
     */
    void onSearchCancelled();

    /**
     * The search has finished
     */
    void onSearchFinished(DMPSearchResultItem resultItem);

    /**
     * Delivers suggestion-only results, possibly before or apart from onSearchFinished.
     */
    void onSearchSuggestedFinished(DMPSearchResultItem resultItem);
}
