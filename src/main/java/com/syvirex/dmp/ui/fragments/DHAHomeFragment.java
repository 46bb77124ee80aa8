package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPCustomDocument;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.ui.DHAHomeButtonController;
import com.syvirex.dmp.ui.DMPHomeButtonPlaceholder;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Home screen of the DHA client: a search entry, the home buttons from home_buttons.json (routed
 * by DHAHomeButtonController, the CME button with its available credits), the AI widget and a menu
 * button that opens the hamburger menu.
 */
public class DHAHomeFragment extends DMPBaseHomeFragment {

    private DMPMainActivity activity;
    private DHAHomeButtonController homeButtonController;
    private LinearLayout buttonsContainer;

    public DHAHomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        activity = (DMPMainActivity) requireActivity();
        homeButtonController = new DHAHomeButtonController(activity);
        return inflater.inflate(R.layout.fragment_dha_home, container, false);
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

        view.findViewById(R.id.homeWatsonEntry).setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                showWatson();
            }
        });

        buttonsContainer = view.findViewById(R.id.homeButtonsContainer);
        buildButtons();
    }

    /**
     * Called when the home is shown again, after the activity resumes or a pushed screen is popped.
     */
    @Override
    public void viewDidAppear(boolean animated) {
        super.viewDidAppear(animated);

        // Built again each time: custom documents may have arrived, and the activity re-reads the
        // CME restriction on resume.
        buildButtons();

        // A tap on a changes notification opens the screen that lists the recent changes.
        DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();
        if (accountHelper.isNeedToShowChangesFragment() && activity != null) {
            accountHelper.setNeedToShowChangesFragment(false);
            activity.getIntent().removeExtra("showChangesFragment");
            activity.getNavigationController().push(new DMPHomeFragment(), false);
        }

        // A menu item opened from the drawer marks this fragment, so coming back here shows the
        // menu again.
        if (showHamburgerOnNextResume && activity != null) {
            showHamburgerOnNextResume = false;
            activity.showMenu();
        }
    }

    private void buildButtons() {
        // Nothing to fill before the view exists.
        if (buttonsContainer == null) {
            return;
        }
        buttonsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);

        for (final DMPHomeButtonPlaceholder button : activity.getHomeButtonPlaceholders()) {
            // The custom skills button appears only when there are custom documents, and the CME
            // button only when the activity does not disable it.
            if (button.identifier.equals(getString(R.string.uuid_home_button_dha_custom_skills))) {
                Set<DMPCustomDocument> docs = DMPApplication.getInstance().getCustomDocuments();
                if (docs == null || docs.isEmpty()) {
                    continue;
                }
            } else if (button.identifier.equals(getString(R.string.uuid_home_button_cme))) {
                if (activity.shouldDisableCMEButton()) {
                    continue;
                }
            }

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

            if (button.identifier.equals(getString(R.string.uuid_home_button_cme))) {
                homeButtonController.fetchAvailableCMECreditsForButton(row);
            }
        }
    }

    /**
     * Buttons are routed by identifier to fixed screens; anything else opens a folded group or a
     * category list.
     */
    private void onButtonClick(DMPHomeButtonPlaceholder button) {
        String uuid = button.identifier;
        if (uuid.equals(getString(R.string.uuid_home_button_bookmarks))) {
            homeButtonController.startBookmarks();
        } else if (uuid.equals(getString(R.string.uuid_home_button_calculators))) {
            homeButtonController.startCalculatorsList();
        } else if (uuid.equals(getString(R.string.uuid_home_button_cme))) {
            homeButtonController.startCME();
        } else if (uuid.equals(getString(R.string.uuid_home_button_drug_interaction_checker))) {
            homeButtonController.startDrugInteractionChecker();
        } else if (uuid.equals(getString(R.string.uuid_home_button_drug_list))) {
            homeButtonController.startDrugListFragment(button.contentId, uuid, button.title, button.pubtype);
        } else if (uuid.equals(getString(R.string.uuid_home_button_dha_custom_skills))) {
            homeButtonController.startDHACustomSkills();
        } else if (button.isAFoldedCategory) {
            homeButtonController.startFoldedHomeButtonFragment(button.contentId, uuid, button.title);
        } else {
            homeButtonController.startCategoryListFragment(button.contentId, uuid, button.title);
        }
    }

    /**
     * The AI widget needs the network; offline the user is told it is unavailable.
     */
    private void showWatson() {
        if (FMSUtils.isOnline()) {
            activity.present(activity.getWatsonFragment(), true, null);
        } else {
            FMSAlertController alert = new FMSAlertController(activity,
                                                              R.string.dmp_watson_unavailable_offline_title,
                                                              R.string.dmp_watson_unavailable_offline_message,
                                                              FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
            alert.addAction(new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
            alert.show();
        }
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
