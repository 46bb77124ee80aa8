package com.syvirex.dmp.ui.controllers.calculator;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvirex.dmp.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Calculator list with a letter header row before the first item of each first letter. Items are
 * added in display order; a filter text, when given, is shown in bold inside the titles.
 */
public class DMPCalculatorListAdapter extends BaseAdapter {

    /**
     * The list reuses a recycled row only for a row of the same view type. Keeping headers and
     * items as separate types lets getView fill a recycled view without checking its layout.
     */
    private static final int TYPE_SECTION = 0;
    private static final int TYPE_ITEM = 1;

    private final LayoutInflater inflater;
    private final String filterLowercase;

    /**
     * One entry per row: a DMPAdapterItem for an item, a String for a section header.
     */
    private final ArrayList<Object> rows = new ArrayList<>();
    /**
     * Counts header rows, including one with empty text for an item whose title is empty.
     */
    private int countOfSections = 0;
    private String lastSection = null;

    public DMPCalculatorListAdapter(Context context, String filterLowercase) {
        inflater = LayoutInflater.from(context);
        this.filterLowercase = filterLowercase;
    }

    /**
     * A header row is added first whenever the item's upper-cased first letter differs from the
     * previous item's.
     */
    public void addItemWithAutoAlphabeticalSection(DMPAdapterItem item) {
        String title = item.getTitle();
        // Headers follow only consecutive items, so items must arrive sorted. For example,
        // "Apgar", "APACHE", "BMI" give rows "A", Apgar, APACHE, "B", BMI: 5 rows and 2 sections.
        // lastSection starts as null, so the first item always gets a header.
        String section = title.isEmpty() ? "" : title.substring(0, 1).toUpperCase(Locale.getDefault());
        if (!section.equals(lastSection)) {
            rows.add(section);
            countOfSections++;
            lastSection = section;
        }
        rows.add(item);
        notifyDataSetChanged();
    }

    public int getCountOfSections() {
        return countOfSections;
    }

    /**
     * True for an item row, false for a section header.
     */
    public boolean isItemType(int position) {
        return rows.get(position) instanceof DMPAdapterItem;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    /**
     * The item at the position, or null for a section header.
     */
    @Override
    public DMPAdapterItem getItem(int position) {
        Object row = rows.get(position);
        return (row instanceof DMPAdapterItem) ? (DMPAdapterItem) row : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever a row is added earlier in the list.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isItemType(position) ? TYPE_ITEM : TYPE_SECTION;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be tapped or selected.
        return isItemType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean isItem = isItemType(position);
        View view = convertView;
        // A recycled view already has the layout for this row's type, so it is only refilled.
        if (view == null) {
            view = inflater.inflate(isItem ? R.layout.fms_table_view_cell : R.layout.fms_table_view_section_header, parent, false);
        }

        TextView textView = view.findViewById(R.id.textView);
        if (isItem) {
            textView.setText(highlight(((DMPAdapterItem) rows.get(position)).getTitle()));
        } else {
            textView.setText((String) rows.get(position));
        }
        return view;
    }

    private CharSequence highlight(String title) {
        if (filterLowercase == null || filterLowercase.isEmpty()) {
            return title;
        }
        // The filter is expected to be lower-cased already. Only its first match in the title is
        // made bold.
        int start = title.toLowerCase().indexOf(filterLowercase);
        if (start < 0) {
            return title;
        }
        SpannableString text = new SpannableString(title);
        text.setSpan(new StyleSpan(Typeface.BOLD), start, start + filterLowercase.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }
}
