/*
 * Feeds key section rows from a Bundle. The constructor reads the ordered titles and looks up each
 * title's anchor under the title itself, and getView fills a recycled or newly inflated row with
 * the title and its anchor. Titles and anchors are parallel lists indexed by position.
 */
package com.syvirex.dmp.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.controls.DMPDocumentKeySectionsListItem;

import java.util.ArrayList;

/**
 * Lists the key sections handed over in the arguments of the key sections screen: "keys" holds the
 * section titles in order, and each title is also the key of its anchor.
 */
public class DMPDocumentKeySectionsAdapter extends BaseAdapter {

    private final ArrayList<String> titles;
    /**
     * Index-aligned with titles; an entry is null when the bundle holds no string under that
     * title.
     */
    private final ArrayList<String> anchors = new ArrayList<>();

    public DMPDocumentKeySectionsAdapter(Bundle args) {
        ArrayList<String> keys = args.getStringArrayList("keys");
        // Without a "keys" list, the adapter shows no rows rather than failing.
        titles = (keys != null) ? keys : new ArrayList<>();
        for (String title : titles) {
            anchors.add(args.getString(title));
        }
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public String getItem(int position) {
        return titles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DMPDocumentKeySectionsListItem row = (DMPDocumentKeySectionsListItem) convertView;
        if (row == null) {
            row = (DMPDocumentKeySectionsListItem) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.document_key_section_list_item, parent, false);
            // init runs only on newly inflated rows; a recycled convertView was initialised when
            // it was first inflated.
            row.init();
        }

        row.getTextView().setText(titles.get(position));
        row.setAnchor(anchors.get(position));

        return row;
    }
}
