package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPCustomDocument;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.ui.DHAHomeButtonController;
import com.syvirex.dmp.ui.DMPHomeButtonPlaceholder;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.Set;

/**
 * Home screen of the DHA client: a search entry, the home buttons from home_buttons.json (routed
 * by DHAHomeButtonController, the CME button with its available credits), the AI widget and a menu
 * button that opens the hamburger menu.
 */
public class DHAHomeFragment extends DMPBaseHomeFragment {

    public DHAHomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view made by the base class is not used. inflateHome builds the DHA layout.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflateHome(inflater, container, R.layout.fragment_dha_home);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Debounced, so a quick double tap does not present the AI widget twice.
        view.findViewById(R.id.homeWatsonEntry).setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                showWatson();
            }
        });

        // buildButtons returns early until buttonsContainer exists, so the buttons are built here
        // and again in homeDidAppear.
        buildButtons();
    }

    @Override
    protected void homeDidAppear() {
        // Built again each time: custom documents may have arrived, and the activity re-reads the
        // CME restriction on resume.
        buildButtons();

        // A tap on a changes notification opens the screen that lists the recent changes.
        DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();
        // The flag is cleared and the intent extra removed before pushing. This keeps a later
        // resume, or a recreated activity reading the same intent, from pushing the changes screen
        // again.
        if (accountHelper.isNeedToShowChangesFragment() && activity != null) {
            accountHelper.setNeedToShowChangesFragment(false);
            activity.getIntent().removeExtra("showChangesFragment");
            // DMPHomeFragment is the screen that holds the recent changes list.
            activity.getNavigationController().push(new DMPHomeFragment(), false);
        }
    }

    private void buildButtons() {
        // Nothing to fill before the view exists.
        if (buttonsContainer == null) {
            return;
        }
        // Cleared first, so rebuilding does not add a second set of rows.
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

            LinearLayout row = addButtonRow(inflater, button);

            // The credits are fetched only after the row exists, because the row is the view they
            // are shown in.
            if (button.identifier.equals(getString(R.string.uuid_home_button_cme))) {
                homeButtonController.fetchAvailableCMECreditsForButton(row);
            }
        }
    }

    /** CME, the drug interaction checker and custom skills are DHA's own; the others are routed as on every home. */
    @Override
    protected void onButtonClick(DMPHomeButtonPlaceholder button) {
        String uuid = button.identifier;
        if (uuid.equals(getString(R.string.uuid_home_button_cme))) {
            homeButtonController.startCME();
        } else if (uuid.equals(getString(R.string.uuid_home_button_drug_interaction_checker))) {
            homeButtonController.startDrugInteractionChecker();
        } else if (uuid.equals(getString(R.string.uuid_home_button_dha_custom_skills))) {
            homeButtonController.startDHACustomSkills();
        } else {
            super.onButtonClick(button);
        }
    }

    /**
     * The AI widget needs the network; offline the user is told it is unavailable.
     */
    private void showWatson() {
        // Checked at tap time, not when the home appears.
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
}
