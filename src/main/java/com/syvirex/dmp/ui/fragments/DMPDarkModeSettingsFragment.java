/*
 * Shows a three-option radio group set from the stored night mode. Each later change stores the
 * matching AppCompatDelegate mode and applies it as the default at once. The bar's close button
 * calls the main activity's handleHamburgerClose, and the screen asks for the bottom bar to be
 * hidden while it is pushed.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatDelegate;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user choose the app's dark mode: follow the system, always light or always dark. The
 * choice is saved in the "nightMode" preference, which the application applies at start, and is
 * applied at once.
 */
public class DMPDarkModeSettingsFragment extends DMPBaseFragment {

    /**
     * Holds an AppCompatDelegate night mode value, as the switch below compares it with those
     * constants and the listener stores them.
     */
    private final DMPIntPreference nightMode = DMPDataModule.getInstance().provideNightMode();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_dark_mode_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RadioGroup radioGroup = view.findViewById(R.id.darkModeRadioGroup);

        switch (nightMode.get()) {
            case AppCompatDelegate.MODE_NIGHT_NO:
                radioGroup.check(R.id.darkModeLight);
                break;
            case AppCompatDelegate.MODE_NIGHT_YES:
                radioGroup.check(R.id.darkModeDark);
                break;
            // Any stored value other than light or dark, including follow-system, checks the
            // system option.
            default:
                radioGroup.check(R.id.darkModeSystem);
                break;
        }

        // Set after the initial check, so showing the saved choice does not apply it again.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            int mode;
            if (checkedId == R.id.darkModeLight) {
                mode = AppCompatDelegate.MODE_NIGHT_NO;
            } else if (checkedId == R.id.darkModeDark) {
                mode = AppCompatDelegate.MODE_NIGHT_YES;
            } else {
                // The system button, and any id other than light or dark, fall back to following
                // the system.
                mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
            }
            // The mode is stored before it is applied, so a recreation caused by applying it
            // already finds the new value saved.
            nightMode.set(mode);
            AppCompatDelegate.setDefaultNightMode(mode);
        });

        setTitle(getString(R.string.dmp_dark_mode_settings_title));
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    @Override
    public List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> rightItems = new ArrayList<>();
        // The close button calls handleHamburgerClose, casting the host activity to
        // DMPMainActivity.
        rightItems.add(newCloseBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                ((DMPMainActivity) getActivity()).handleHamburgerClose();
            }
        }));
        return rightItems;
    }
}
