package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmark;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmarkStorage;
import com.syvirex.dmp.ui.DHAHomeButtonController;
import com.syvirex.dmp.ui.DMPHomeButtonPlaceholder;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controllers.changes.DMPChangesListAdapter;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen of the clients without the DHA home: a search entry, the home buttons from
 * home_buttons.json, a menu button that opens the hamburger menu and, when the changes database
 * is supported, the list of recent changes with its followed-only and practice-changing-only
 * filters.
 */
public class DMPHomeFragment extends DMPBaseHomeFragment {

    private DMPMainActivity activity;
    private DHAHomeButtonController homeButtonController;
    private LinearLayout buttonsContainer;
    private DMPChangesListAdapter changesListAdapter;

    public DMPHomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        activity = (DMPMainActivity) requireActivity();
        homeButtonController = new DHAHomeButtonController(activity);
        return inflater.inflate(R.layout.fragment_dmp_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ArrayList<FMSBarButtonItem> leftItems = new ArrayList<>();
        leftItems.add(new FMSBarButtonItem(activity, getString(R.string.dmp_home_menu_button), new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                activity.showMenu();
            }
        }));
        getNavigationItem().setLeftItems(leftItems);

        view.findViewById(R.id.homeSearchEntry).setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                activity.showSearchFragment();
            }
        });

        buttonsContainer = view.findViewById(R.id.homeButtonsContainer);

        View changesLayout = view.findViewById(R.id.homeChangesLayout);
        if (getResources().getBoolean(R.bool.dmp_supports_changes_database)) {
            changesListAdapter = new DMPChangesListAdapter(this);
            ListView changesListView = view.findViewById(R.id.homeChangesListView);
            changesListView.setAdapter(changesListAdapter);

            Switch followedOnlySwitch = view.findViewById(R.id.homeChangesFollowedOnlySwitch);
            followedOnlySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                changesListAdapter.setMyUpdatesList(followedSyvirexIds());
                changesListAdapter.setFollowedOnly(isChecked);
            });

            Switch ppcOnlySwitch = view.findViewById(R.id.homeChangesPPCOnlySwitch);
            ppcOnlySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> changesListAdapter.setPPCOnly(isChecked));
        } else {
            changesLayout.setVisibility(View.GONE);
        }

        updateUI();
    }

    /**
     * Called when the home is shown again, after the activity resumes or a pushed screen is popped.
     */
    @Override
    public void viewDidAppear(boolean animated) {
        super.viewDidAppear(animated);

        // A menu item opened from the drawer marks this fragment, so coming back here shows the
        // menu again.
        if (showHamburgerOnNextResume && activity != null) {
            showHamburgerOnNextResume = false;
            activity.showMenu();
        }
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
            LinearLayout row = (LinearLayout) inflater.inflate(R.layout.home_button_row, buttonsContainer, false);
            ImageView iconView = row.findViewById(R.id.homeButtonIcon);
            if (button.icon != 0) {
                iconView.setImageResource(button.icon);
            } else {
                iconView.setVisibility(View.GONE);
            }
            ((FMSTextView) row.findViewById(R.id.textView)).setText(button.title);
            row.setOnClickListener(new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    onButtonClick(button);
                }
            });
            buttonsContainer.addView(row);
        }

        if (changesListAdapter != null) {
            changesListAdapter.setMyUpdatesList(followedSyvirexIds());
            changesListAdapter.setFollowedOnly(changesListAdapter.isFollowedOnly());
        }
    }

    private void onButtonClick(DMPHomeButtonPlaceholder button) {
        String uuid = button.identifier;
        if (uuid.equals(getString(R.string.uuid_home_button_bookmarks))) {
            homeButtonController.startBookmarks();
        } else if (uuid.equals(getString(R.string.uuid_home_button_calculators))) {
            homeButtonController.startCalculatorsList();
        } else if (uuid.equals(getString(R.string.uuid_home_button_drug_list))) {
            homeButtonController.startDrugListFragment(button.contentId, uuid, button.title, button.pubtype);
        } else if (button.isAFoldedCategory) {
            homeButtonController.startFoldedHomeButtonFragment(button.contentId, uuid, button.title);
        } else {
            homeButtonController.startCategoryListFragment(button.contentId, uuid, button.title);
        }
    }

    /**
     * The documents of the bookmarks, whose changes the followed-only filter keeps.
     */
    private ArrayList<String> followedSyvirexIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (DMPBookmark bookmark : DMPBookmarkStorage.getInstance().getBookmarks()) {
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
        if (documentId.getPackedId() == 0) {
            FMSLog.e("DMPHomeFragment.loadDocumentFromUpdate: no document for " + syvirexId);
            return;
        }
        activity.openDocumentWithAnchorAndTitle(documentId, anchor, title, false);
    }

    @Override
    protected List<FMSBarButtonItem> getRightItems() {
        ArrayList<FMSBarButtonItem> itemsArray = new ArrayList<>();
        itemsArray.add(newSearchBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                activity.showSearchFragment();
            }
        }));
        return itemsArray;
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }
}
