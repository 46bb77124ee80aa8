/*
 * Lists calculators read from the calculator table of the default content database, with a search
 * box that filters titles as the user types and a side index bar. A full adapter and sourceList
 * both come from one query, and sourceList feeds every filtered adapter, so initList must run
 * before any search text arrives. Tapping an item row opens the matching document in the main
 * activity, and cancelling the search clears the text, hides the cancel button and keyboard, and
 * moves focus to the list.
 */
package com.syvirex.dmp.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controllers.calculator.DMPAdapterItem;
import com.syvirex.dmp.ui.controllers.calculator.DMPCalculatorListAdapter;
import com.syvirex.dmp.ui.controls.ButtonTextView;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSTextChangedListener;
import com.zalnolin.fmslib.ui.FMSEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * This fragment shows the list of Calculators
 */
public class DMPCalculatorListFragment extends DMPBaseFragment {

    DMPSQLiteDatabaseManager sqLiteDatabaseManager;
    ButtonTextView cancelBtn;
    FMSEditText searchView;
    ListView listView;
    LinearLayout indexLayout;
    /**
     * Maps an uppercase first letter to the list position of the first title starting with it. It
     * is recreated on every onCreateView before initList refills it.
     */
    LinkedHashMap<String, Integer> mapIndex;
    DMPCalculatorListAdapter adapterFullList;
    ArrayList<DMPAdapterItem> sourceList;
    View mInflateView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sqLiteDatabaseManager = DMPSQLiteDatabaseManager.getInstanceForContentId(DMPApplication.getInstance().getDefaultContentId());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated view is kept across view recreation. A reused view is detached from its old
        // parent first, because Android refuses to add a view that already has a parent.
        if (mInflateView == null) {
            mInflateView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_calculator_list_fragment, container, false);
        } else if (mInflateView.getParent() != null) {
            ((ViewGroup) mInflateView.getParent()).removeView(mInflateView);
        }
        listView = mInflateView.findViewById(R.id.lv_calculator_list);
        searchView = mInflateView.findViewById(R.id.search_edittext);
        cancelBtn = mInflateView.findViewById(R.id.search_titlebar_button_cancel);
        cancelBtn.setOnClickListener(this::onCancelClick);
        indexLayout = mInflateView.findViewById(R.id.side_index);
        // An empty query restores the full adapter, building it if it is missing, and shows the
        // side index. Any other query builds a new adapter from sourceList and hides the index.
        searchView.addTextChangedListener((FMSTextChangedListener) editable -> {
            if (editable.length() == 0) {
                if (adapterFullList == null) {
                    initFullAdapter();
                }

                listView.setAdapter(adapterFullList);
                indexLayout.setVisibility(View.VISIBLE);
            } else {
                // Prefix matches come first, in sourceList order, which is the query's
                // UPPER(title) order. Titles that only contain the query follow, sorted by
                // case-sensitive compareTo. For query "ca", "Cardiac Output" falls in the first
                // group and "Dose Calculator" in the second.
                DMPCalculatorListAdapter adapterFilter = new DMPCalculatorListAdapter(getActivity(), editable.toString().toLowerCase());
                for (DMPAdapterItem adapterItem : sourceList) {
                    if (adapterItem.getTitle().toLowerCase().startsWith(editable.toString().toLowerCase())) {
                        adapterFilter.addItemWithAutoAlphabeticalSection(adapterItem);
                    }
                }
                List<DMPAdapterItem> listAuxSort = new ArrayList<>();
                for (DMPAdapterItem i : sourceList) {
                    String name = i.getTitle();
                    // The startsWith exclusion keeps a title already added as a prefix match from
                    // appearing twice.
                    if (name.toLowerCase().contains(editable.toString().toLowerCase()) && !name.toLowerCase().startsWith(editable.toString().toLowerCase())) {
                        listAuxSort.add(i);
                    }
                }
                Collections.sort(listAuxSort, (lhs, rhs) -> lhs.getTitle().compareTo(rhs.getTitle()));
                for (DMPAdapterItem i : listAuxSort) {
                    adapterFilter.addItemWithAutoAlphabeticalSection(i);
                }
                indexLayout.setVisibility(View.GONE);
                listView.setAdapter(adapterFilter);
            }
        });
        searchView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                cancelBtn.setVisibility(View.VISIBLE);
            }
        });
        mapIndex = new LinkedHashMap<>();
        initList();
        searchView.setHint(getString(R.string.search_filter_calculators_hint), false);
        // Runs once during setup so the screen starts with an empty query, no cancel button and no
        // keyboard.
        onCancelClick(cancelBtn);
        return mInflateView;
    }

    public void onCancelClick(View v) {
        searchView.setText("");
        v.setVisibility(View.GONE);
        closeVirtualKeyboard();
        listView.requestFocus();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.getNavigationItem().setTitle(getString(R.string.calculators_title));
    }

    private void initList() {
        // Replacing sourceList here means initFullAdapter appends to an empty list rather than
        // duplicating rows from an earlier view.
        sourceList = new ArrayList<>();
        initFullAdapter();
        listView.setAdapter(adapterFullList);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            DMPCalculatorListAdapter list = (DMPCalculatorListAdapter) parent.getAdapter();
            // Positions where isItemType is false are ignored. For item rows, the value from
            // getFileName becomes the document number of a DMPDocumentId in the default content.
            if (list.isItemType(position)) {
                String contentId = DMPApplication.getInstance().getDefaultContentId();
                int type = list.getItem(position).getFileName();
                String title = list.getItem(position).getTitle();
                DMPDocumentId docId = new DMPDocumentId(contentId, type);
                DMPMainActivity activity = (DMPMainActivity) getFragmentActivity();
                activity.openDocumentWithAnchorAndTitle(docId, null, title, false);
            }
        });
    }

    private void initFullAdapter() {
        Cursor cursorCalculatorTitleList = sqLiteDatabaseManager.executeRequest("SELECT title, calculator_id FROM calculator ORDER by UPPER(title);");
        int pos = 0;
        adapterFullList = new DMPCalculatorListAdapter(getActivity(), "");
        if (cursorCalculatorTitleList != null) {
            // The do-while advances until isAfterLast, so this moveToFirst check is what keeps an
            // empty cursor from being read.
            if (cursorCalculatorTitleList.moveToFirst() && cursorCalculatorTitleList.getCount() > 0) {
                do {
                    String title = cursorCalculatorTitleList.getString(cursorCalculatorTitleList.getColumnIndex("title"));
                    int id = cursorCalculatorTitleList.getInt(cursorCalculatorTitleList.getColumnIndex("calculator_id"));
                    sourceList.add(new DMPAdapterItem(title, id));
                    adapterFullList.addItemWithAutoAlphabeticalSection(new DMPAdapterItem(title, id));
                    // Because the query orders by UPPER(title), titles that share a first letter
                    // are contiguous, and only the first of them records a position. The stored
                    // value is the section count after the add, plus pos, minus one; for example,
                    // 2 sections and pos 3 give 4.
                    String ch = title.substring(0, 1);
                    ch = ch.toUpperCase();
                    if (!mapIndex.containsKey(ch)) {
                        mapIndex.put(ch, adapterFullList.getCountOfSections() + pos - 1);
                    }
                    pos++;
                    cursorCalculatorTitleList.moveToNext();
                } while (!cursorCalculatorTitleList.isAfterLast());
            }
        }
        if (cursorCalculatorTitleList != null) {
            cursorCalculatorTitleList.close();
        }
    }


    private void closeVirtualKeyboard() {
        if (searchView != null) {
            FMSDevice.hideVirtualKeyboard(searchView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard before the view is torn down so it does not stay over the next
        // screen.
        closeVirtualKeyboard();
        super.onDestroyView();
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }
}
