package com.syvirex.dmp.ui.controllers.search;

import android.content.Context;
import android.os.AsyncTask;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.search.DMPSearchHistory;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;

/**
 * This class handles all of the searching functions of the app. You can
 * instantiate the manager and it will create and run the
 * DMPCompletionsAsyncTask, either a local search or an online one.
 */
public class DMPSearchManager {
    DMPSearchHistory searchHistory;
    DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();
    private final String TAG = "DMPSearchManager";
    private final iOnSearchListener mSearchListener;
    private DMPCompletionsAsyncTask mSearchAsyncTask;

    /**
     * This constructor takes a {@link Context} and a
     * {@link iOnSearchListener}, and keeps the listener in a member var.
     */
    public DMPSearchManager(Context context, iOnSearchListener listener) {
        mSearchListener = listener;
    }

    /**
     * This starts the processing stage where it creates a
     * DMPCompletionsAsyncTask and set the stringToSearch
     */

    public void startSearch(String stringToSearch, boolean bLocalOnly) {
        FMSLog.v("DMPSearchManager: String to search = " + stringToSearch);

        // Only one task runs per manager. Starting a new search cancels the previous one with
        // interruption, and its loops check isCancelled and the interrupt flag to stop early.
        if (mSearchAsyncTask != null) {
            mSearchAsyncTask.cancel(true);
            FMSLog.v("DMPSearchManager: cancel previous asynctask");
        }

        // The online search is used only for Auth0 PUA accounts while online
        if (bLocalOnly || (!accountHelper.isAuth0PUAAccount() || !FMSUtils.isOnline())) {
            mSearchAsyncTask = new DMPLocalCompletionsAsyncTask(stringToSearch, mSearchListener) ;
        } else {
            // A resource flag chooses between the two online completion tasks.
            if (DMPApplication.getInstance().getResources().getBoolean(R.bool.dmp_supports_dha_medsapi_search)) {
                mSearchAsyncTask = new DHACompletionsAPIAsyncTask(stringToSearch, mSearchListener);
            } else {
                mSearchAsyncTask = new DMPCompletionsAPIAsyncTask(stringToSearch, mSearchListener);
            }

        }

        // This causes the task to be executed from the default pool THREAD_POOL_EXECUTOR.
        mSearchAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void stopSearch() {
        if (mSearchAsyncTask != null) {
            mSearchAsyncTask.cancel(true);
        }
    }

}
