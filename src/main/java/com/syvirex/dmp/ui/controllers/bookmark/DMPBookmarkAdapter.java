/*
 * Backs the bookmarks list. The constructor copies the given bookmarks into its own list, leaving
 * out excluded ones, and every position used by getDocumentIdForBookmarkAt, getCount and getView
 * indexes that copy rather than the caller's list. Each row shows a title and a remove button that
 * deletes the bookmark from both the copy and bookmark storage, then refreshes the list.
 */
package com.syvirex.dmp.ui.controllers.bookmark;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmark;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmarkStorage;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;
import java.util.Set;

/**
 * List adapter for bookmarks that hides any bookmark whose SYVIREX id is in the app's category
 * exclusions.
 */
public class DMPBookmarkAdapter extends BaseAdapter {

    private final LayoutInflater mLayoutInflater;
    /**
     * Filtered copy owned by the adapter; adding to or removing from it leaves the list passed to
     * the constructor unchanged.
     */
    private final ArrayList<DMPBookmark> mDataList = new ArrayList<>();
    DMPBookmarkStorage bookmarkStorage = DMPBookmarkStorage.getInstance();

    // Constructor
    public DMPBookmarkAdapter(Context context, ArrayList<DMPBookmark> data) {
        // A bookmark is dropped when its getSyvirexId value is in the exclusion set, so getCount
        // can be lower than the size of the list passed in.
        final Set<String> excludedCategorySyvirexIds = DMPApplication.getInstance().getCategoryExclusions();

        for (DMPBookmark bookmark : data) {
            if (!excludedCategorySyvirexIds.contains(bookmark.getSyvirexId())) {
                mDataList.add(bookmark);
            }
        }
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Builds the id from the content id and document id of the bookmark at that position of the
     * filtered copy; a position past its end throws IndexOutOfBoundsException.
     */
    public DMPDocumentId getDocumentIdForBookmarkAt(int position) {
        DMPBookmark bookmark = mDataList.get(position);

        return new DMPDocumentId(bookmark.getContentId(), bookmark.getDocumentId());
    }

    // Adapter Methods
    @Override
    public int getCount() {
        return mDataList.size();
    }

    public ArrayList<DMPBookmark>  getArrayOfData() {
        return mDataList;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The row position serves as the id, so ids shift after a removal.
        return i;
    }

    static class ViewHolder {
        FMSTextView titleView;
        ImageView removeView;

        ViewHolder(View view) {
            titleView = view.findViewById(R.id.list_item_bookmark_title);
            removeView = view.findViewById(R.id.list_item_remove_button);
        }

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Inflates a row and caches its views in a holder on first use; recycled rows get their
        // holder back from the view tag.
        if (null == convertView) {

            convertView = mLayoutInflater.inflate(R.layout.bookmark_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final DMPBookmark bookmark = mDataList.get(position);

        // A literal "null" title is not shown; the row's title is cleared instead, so a recycled
        // row shows no text from an earlier bookmark.
        if (!bookmark.getTitle().equals("null")) {
            holder.titleView.setText(mDataList.get(position).getTitle());
        } else {
            holder.titleView.setText("");
        }
             
        // The listener captures this row's bookmark and is replaced each time the row is bound, so
        // a recycled row removes the bookmark it currently shows; notifyDataSetChanged redraws
        // from the shortened copy.
        holder.removeView.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                mDataList.remove(bookmark);

                bookmarkStorage.deleteFromBookmarks(bookmark);

                notifyDataSetChanged();
            }
        });
            
        return convertView;
    }
}
