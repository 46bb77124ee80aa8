/*
 * Lets the user choose the language used for search. The constructor loads the languages from the
 * default content's database and reads the saved code, falling back to "en" when it is empty. Each
 * row shows a language name, and the row whose code matches the saved one is drawn in the accent
 * color. Tapping a row saves its code under "kSearchLanguageCode" and dismisses the screen. The
 * close button dismisses without saving anything.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.fragments.search.DMPSearchLanguage;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;
import java.util.List;

public class DMPSelectSearchLanguageFragment extends DMPBaseFragment {


    private final ArrayList<DMPSearchLanguage> languages;
    /**
     * Read once at construction, so the highlight reflects the code saved when the picker was
     * created.
     */
    private String selectedLanguageCode;

    public DMPSelectSearchLanguageFragment() {
        languages = DMPSearchLanguage.searchLanguages(DMPSQLiteDatabaseManager.getInstanceForContentId(DMPApplication.getInstance().getDefaultContentId()));
        selectedLanguageCode = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode");
        if (TextUtils.isEmpty(selectedLanguageCode)) {
            selectedLanguageCode = "en";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View inflateView = inflater.inflate(R.layout.fragment_select_search_language, container, false);

        final DMPMainActivity activity = (DMPMainActivity) getActivity();

        // The layout has its own navigation bar, so the title and close button are set on it
        // directly rather than through the navigation item.
        FMSNavigationBar navigationBar = inflateView.findViewById(R.id.navigationBar);
        navigationBar.setRightItems(getRightItems());
        navigationBar.setTitle(getString(R.string.dmp_select_search_language_title));

        ListView listView = inflateView.findViewById(R.id.listView);
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return languages.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Uses onCreateView's inflater parameter, which the anonymous adapter captures.
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dmp_select_search_language_row,
                        parent, false);
                FMSTextView textView = layout.findViewById(R.id.textView);
                textView.setText(languages.get(position).name);
                // Captured per row so each click handler saves its own row's code.
                String code = languages.get(position).code;
                // Only the matching row is recolored. Every row is freshly inflated, so the others
                // keep the layout's default color with no reused view to reset.
                if (selectedLanguageCode.equals(code)) {
                    textView.setTextColor(getResources().getColor(R.color.dmpAccentColor));
                }

                layout.setOnClickListener(new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View clickedView) {
                        // Writes the same preference that the search result fragment reads for its
                        // analytics language and that this picker reads as its initial selection.
                        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode", code);
                        dismiss(true, null);
                    }
                });

                return layout;
            }
        };

        listView.setAdapter(adapter);
        return inflateView;
    }

    @Override
    public List<FMSBarButtonItem> getRightItems() {
        ArrayList<FMSBarButtonItem> rightItems = new ArrayList<>();

        FMSBarButtonItem closeButton = newCloseBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                // Closes without touching the saved preference.
                dismiss(true, null);
            }

        });

        rightItems.add(closeButton);

        return rightItems;
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }
}
