/*
 * Adapts a snapshot of history items to a list view. The constructor copies the given list, and
 * getView shows each item's title in a reused or freshly inflated row. getDocumentIdAt builds a
 * DMPDocumentId from the item's content id and document id, so the caller can open the entry at a
 * tapped position.
 */
package com.syvirex.dmp.ui.controllers.bookmark;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.fragments.bookmark.DMPHistoryStorage;
import com.syvirex.dmp.ui.DMPMainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for the history of opened documents, one title per row, in the order given.
 */
public class DMPHistoryAdapter extends BaseAdapter {

    private final LayoutInflater mLayoutInflater;
    private final ArrayList<DMPHistoryStorage.DMPHistoryItem> mDataList;

    public DMPHistoryAdapter(DMPMainActivity activity, List<DMPHistoryStorage.DMPHistoryItem> data) {
        mLayoutInflater = LayoutInflater.from(activity);
        // The list is copied, so later changes to the caller's list do not reach the adapter;
        // showing them needs a new adapter.
        mDataList = new ArrayList<>(data);
    }

    public DMPDocumentId getDocumentIdAt(int position) {
        DMPHistoryStorage.DMPHistoryItem item = mDataList.get(position);

        return new DMPDocumentId(item.getContentId(), item.getDocumentId());
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public DMPHistoryStorage.DMPHistoryItem getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id does not stay with its item once the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_item, parent, false);
        }

        TextView titleView = convertView.findViewById(R.id.list_item_bookmark_title);
        titleView.setText(mDataList.get(position).getTitle());

        return convertView;
    }
}
