/*
 * Binds a finished search's images to the given list. Each load with images builds a new adapter,
 * and a load without images removes the adapter so no rows remain from an earlier search.
 */
package com.syvirex.dmp.ui.controllers.searchResult;

import android.content.Context;
import android.widget.ListView;

import com.syvirex.dmp.data.fragments.search.DMPFullSearchResultItem;

public class ResultsImageController {
    private final Context mContext;
    private final ListView mListView;

    public ResultsImageController(Context context, ListView listView) {
        this.mContext = context;
        this.mListView = listView;
    }

	public void loadData(DMPFullSearchResultItem results) {
		// A null result or an empty image list both clear the list.
		if (results != null && results.getImageItems().size() > 0) {
			ResultsImageAdapter mAdapter = new ResultsImageAdapter(mContext, results.getImageItems());
			mListView.setAdapter(mAdapter);
		} else {
		    mListView.setAdapter(null);
        }
	}
}
