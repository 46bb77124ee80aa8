/*
 * Maps a seek bar one-to-one onto font sizes in sp between the two bounds, so the bar's progress
 * is always the size minus the minimum. The view is first set up from the stored size, pulled into
 * range, and only then is the change listener attached. From then on, each change resizes the
 * sample and stores the new size at once. The screen hides the bottom bar when pushed and offers a
 * single close item, which hands closing back to the main activity's hamburger handling.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user choose the text size of documents. The size is saved as it changes and applied
 * when a document is next shown; a sample line shows it meanwhile.
 */
public class DMPTextSizeSettingsFragment extends DMPBaseFragment {

    static final int MIN_FONT_SIZE = 12;
    static final int MAX_FONT_SIZE = 30;

    private DMPUserSettings userSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_text_size_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        userSettings = DMPUserSettings.getInstance();

        final FMSTextView sample = view.findViewById(R.id.textSizeSample);
        SeekBar seekBar = view.findViewById(R.id.textSizeSeekBar);

        // A stored size outside the range is pulled to the nearest bound, so 8 shows as 12 and 40
        // as 30. The stored value itself is rewritten only once the bar moves.
        int fontSize = Math.max(MIN_FONT_SIZE, Math.min(MAX_FONT_SIZE, userSettings.getFontSize()));
        // The bar has 30 − 12 = 18 steps, one per sp, so progress runs from 0 to 18.
        seekBar.setMax(MAX_FONT_SIZE - MIN_FONT_SIZE);
        seekBar.setProgress(fontSize - MIN_FONT_SIZE);
        sample.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        // The listener is attached only after the initial progress is set, so seeding the bar does
        // not write the setting back.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so a change made from code is stored as well as one
                // made by the user. For example, progress 6 gives 12 + 6 = 18 sp.
                int size = MIN_FONT_SIZE + progress;
                sample.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                userSettings.setFontSize(size);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        setTitle(getString(R.string.dmp_text_size_settings_title));
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    @Override
    public List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> rightItems = new ArrayList<>();
        rightItems.add(newCloseBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                ((DMPMainActivity) getActivity()).handleHamburgerClose();
            }
        }));
        return rightItems;
    }
}
