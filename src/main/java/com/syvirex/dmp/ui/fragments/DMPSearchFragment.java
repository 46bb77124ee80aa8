/*
 * Runs the search screen. onCreateView inflates the layout only once and builds one
 * DMPSearchUIController over it; the same view is returned on every later call. A language button
 * opens the search-language picker, or is hidden when the default content's database offers no
 * search languages. The later lifecycle callbacks pass work to the controller: speech-button state
 * after view creation, resume, and a placeholder refresh on each appearance. When the view is torn
 * down, the running search is stopped before the controller is destroyed.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.fragments.search.DMPSearchLanguage;
import com.syvirex.dmp.ui.controllers.search.DMPSearchUIController;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.ArrayList;

public class DMPSearchFragment extends DMPBaseFragment {
    public static final String KEY_SEARCH_TEXT = "key_search_text";
    public static final String KEY_VOICE_SEARCH = "key_voice_search";
    private DMPSearchUIController mSearchController;
    /**
     * Kept across onCreateView calls, so the same view tree and the controller bound to it survive
     * when the fragment's view is recreated.
     */
    protected RelativeLayout mInflateView;

    public DMPSearchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);

        // A reused view may still belong to its previous container, and Android lets a view have
        // only one parent. It is removed first, because returning it while attached would make
        // adding it again throw IllegalStateException.
        if (mInflateView == null) {
            mInflateView = (RelativeLayout) inflater.inflate(R.layout.fragment_search_layout, container, false);
        } else {
            ViewGroup parentView = (ViewGroup) mInflateView.getParent();
            if (parentView != null) {
                parentView.removeView(mInflateView);
            }
        }

        // Built only on the first pass and bound to that first inflated view, which is the one
        // every later call returns.
        if (mSearchController == null) {
            mSearchController = new DMPSearchUIController(this, mInflateView);
        }

        ImageView searchLanguageButton = mInflateView.findViewById(R.id.searchLanguageButton);
        if (searchLanguageButton != null) {
            // Languages come from the database for the app's default content id. An empty list
            // means there is nothing to pick, so the button is removed from the layout rather than
            // left doing nothing.
            ArrayList<DMPSearchLanguage> languages = DMPSearchLanguage.searchLanguages(DMPSQLiteDatabaseManager.getInstanceForContentId(DMPApplication.getInstance().getDefaultContentId()));
            if (languages.isEmpty()) {
                searchLanguageButton.setVisibility(View.GONE);
            } else {
                searchLanguageButton.setOnClickListener(new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        DMPSelectSearchLanguageFragment f = new DMPSelectSearchLanguageFragment();
                        // The picker saves its choice under the shared "kSearchLanguageCode"
                        // preference and dismisses itself; this screen reads nothing back
                        // directly.
                        DMPSearchFragment.this.present(f, true, null);
                    }
                });
            }
        }

        return mInflateView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Relies on onCreateView having already created the controller.
        mSearchController.updateSpeechRecognitionButtonState();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSearchController != null) {
            mSearchController.onResume();
        }
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    public void onDestroyView() {
        super.onDestroyView();
        // The search is stopped while the controller still exists, because destroy comes next.
        mSearchController.getSearchManager().stopSearch();
        mSearchController.destroy();
    }

    @Override
    public void dismiss(boolean animated, Runnable completion) {
        super.dismiss(animated, completion);
    }

    @Override
    public void viewDidAppear(boolean animated) {
        super.viewDidAppear(animated);
        // Refreshed on every appearance rather than once, so changes made while another screen was
        // on top can show.
        mSearchController.updateSearchPlaceholder();
    }
}
