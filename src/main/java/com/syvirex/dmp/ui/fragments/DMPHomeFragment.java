package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmark;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmarkStorage;
import com.syvirex.dmp.ui.DMPHomeButtonPlaceholder;
import com.syvirex.dmp.ui.controllers.changes.DMPChangesListAdapter;
import com.zalnolin.fmslib.FMSLog;

import java.util.ArrayList;

/**
 * Home screen of the clients without the DHA home: a search entry, the home buttons from
 * home_buttons.json, a menu button that opens the hamburger menu and, when the changes database
 * is supported, the list of recent changes with its followed-only and practice-changing-only
 * filters.
 */
public class DMPHomeFragment extends DMPBaseHomeFragment {

    private DMPChangesListAdapter changesListAdapter;

    public DMPHomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflateHome(inflater, container, R.layout.fragment_dmp_home);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View changesLayout = view.findViewById(R.id.homeChangesLayout);
        // Without the changes database the adapter stays null, and updateUI skips the changes.
        if (getResources().getBoolean(R.bool.dmp_supports_changes_database)) {
            changesListAdapter = new DMPChangesListAdapter(this);
            ListView changesListView = view.findViewById(R.id.homeChangesListView);
            changesListView.setAdapter(changesListAdapter);

            Switch followedOnlySwitch = view.findViewById(R.id.homeChangesFollowedOnlySwitch);
            followedOnlySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Bookmarks may have changed since the last refresh, so the followed ids are read
                // again before the filter is applied.
                changesListAdapter.setMyUpdatesList(followedSyvirexIds());
                changesListAdapter.setFollowedOnly(isChecked);
            });

            Switch ppcOnlySwitch = view.findViewById(R.id.homeChangesPPCOnlySwitch);
            ppcOnlySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> changesListAdapter.setPPCOnly(isChecked));
        } else {
            changesLayout.setVisibility(View.GONE);
        }

        // The first fill, run once the buttons container and the adapter exist.
        updateUI();
    }

    /**
     * Rebuilds the home buttons from the activity's placeholders (which the activity clears when
     * the content sets change) and reloads the recent changes.
     */
    public void updateUI() {
        if (buttonsContainer == null) {
            return;
        }

        buttonsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (final DMPHomeButtonPlaceholder button : activity.getHomeButtonPlaceholders()) {
            addButtonRow(inflater, button);
        }

        if (changesListAdapter != null) {
            changesListAdapter.setMyUpdatesList(followedSyvirexIds());
            // Passes the current filter value back in, so the adapter applies it to the new
            // followed list.
            changesListAdapter.setFollowedOnly(changesListAdapter.isFollowedOnly());
        }
    }

    /**
     * The documents of the bookmarks, whose changes the followed-only filter keeps.
     */
    private ArrayList<String> followedSyvirexIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (DMPBookmark bookmark : DMPBookmarkStorage.getInstance().getBookmarks()) {
            // Bookmarks without a SYVIREX id are left out, so their documents' changes never pass
            // the followed-only filter.
            if (bookmark.getSyvirexId() != null) {
                ids.add(bookmark.getSyvirexId());
            }
        }
        return ids;
    }

    /**
     * Opens the document of a recent change, found by its SYVIREX id in the default content set
     * (the one the changes belong to).
     */
    public void loadDocumentFromUpdate(String syvirexId, String anchor, String title) {
        DMPDocumentId documentId = new DMPDocumentId(DMPApplication.getInstance().getDefaultContentId(), syvirexId);
        // A packed id of 0 means no document in the default content set has this SYVIREX id.
        // Nothing is opened.
        if (documentId.getPackedId() == 0) {
            FMSLog.e("DMPHomeFragment.loadDocumentFromUpdate: no document for " + syvirexId);
            return;
        }
        activity.openDocumentWithAnchorAndTitle(documentId, anchor, title, false);
    }
}
