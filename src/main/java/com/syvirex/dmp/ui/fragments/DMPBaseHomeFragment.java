package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DHAHomeButtonController;
import com.syvirex.dmp.ui.DMPHomeButtonPlaceholder;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the home screens share: the menu button on the left of the bar, the search entry and search button, the
 * rows of home buttons and where they lead, and the menu shown again when the user comes back from one of its items.
 */
public class DMPBaseHomeFragment extends DMPBaseFragment {

    protected DMPMainActivity activity;
    protected DHAHomeButtonController homeButtonController;
    protected LinearLayout buttonsContainer;


    /**
     * Set through showHamburgerOnNextResume so it takes effect on the next resume.
     */
    protected boolean showHamburgerOnNextResume;

    public DMPBaseHomeFragment() {
    }

    public void showHamburgerOnNextResume(boolean showHamburgerOnNextResume) {
        this.showHamburgerOnNextResume = showHamburgerOnNextResume;
    }

    /** The home's layout, with the activity and the button controller ready. */
    protected View inflateHome(LayoutInflater inflater, ViewGroup container, int layout) {
        activity = (DMPMainActivity) requireActivity();
        homeButtonController = new DHAHomeButtonController(activity);
        return inflater.inflate(layout, container, false);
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
    }

    /**
     * Called when the home is shown again, after the activity resumes or a pushed screen is popped.
     */
    @Override
    public void viewDidAppear(boolean animated) {
        super.viewDidAppear(animated);
        homeDidAppear();

        // A menu item opened from the drawer marks this fragment, so coming back here shows the
        // menu again.
        if (showHamburgerOnNextResume && activity != null) {
            showHamburgerOnNextResume = false;
            activity.showMenu();
        }
    }

    /** What a home screen refreshes each time it is shown, before the menu is shown again. */
    protected void homeDidAppear() {
    }

    /** Adds the button's row (icon, title) to the buttons container; a tap goes where onButtonClick sends it. */
    protected LinearLayout addButtonRow(LayoutInflater inflater, final DMPHomeButtonPlaceholder button) {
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
        return row;
    }

    /**
     * Buttons are routed by identifier to fixed screens; anything else opens a folded group or a
     * category list.
     */
    protected void onButtonClick(DMPHomeButtonPlaceholder button) {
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
