/*
 * Flattens a tree of NLevelItem rows into the rows an Android list shows: filterItems keeps every
 * item whose ancestors are all expanded, in the order of list, and the result in filtered backs
 * getCount, getItem and getView. Opening or closing items changes only their state, so filtered
 * must be rebuilt afterwards. NLevelFilter rebuilds it on a background thread and notifies the
 * list, while expandParentForSection rebuilds it synchronously. Row indexes passed to getItem,
 * toggle and selectSection refer to filtered, not to list.
 */
package com.syvirex.dmp.ui.controls.expandableListView;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class NLevelAdapter extends BaseAdapter{

    /**
     * Every item of the tree, parents and children alike; filtering reads it but never modifies
     * it.
     */
    List<NLevelItem> list = null;
    List<NLevelListItem> filtered;

    public NLevelAdapter(List<NLevelItem> list) {
        this.list = list;
        filtered = filterItems();
    }

    public void setFiltered(ArrayList<NLevelListItem> filtered) {
        this.filtered = filtered;
    }

    public class NLevelFilter {

        public void filter() {
            // Each call starts a new AsyncTask; its result replaces filtered and the list is
            // notified on the main thread in onPostExecute.
            new AsyncFilter().execute();
        }

        class AsyncFilter extends AsyncTask<Void, Void, ArrayList<NLevelListItem>> {

            @Override
            protected ArrayList<NLevelListItem> doInBackground(Void ... params) {

                return (ArrayList<NLevelListItem> ) filterItems();
            }
            @Override
            protected void onPostExecute(ArrayList<NLevelListItem> values){
                setFiltered(values);
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getCount() {
        return filtered.size();
    }

    @Override
    public NLevelListItem getItem(int position) {
        return filtered.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView();
    }

    public NLevelFilter getFilter(){
        return new NLevelFilter();
    }

    /**
     * open parent items for display item
     * @param name anchor name of the section
     */
    public void expandParentForSection(String name) {
        // Only the first item whose section has this anchor name is handled: its ancestors are
        // opened from the nearest upward, and reaching the root breaks out of the outer loop too.
        // For C under B under A, B and then A are opened.
        outer: for (NLevelItem item : list) {
            if (item.getWrappedObject() != null && name.equals(item.getWrappedObject().getAnchorName())) {
                NLevelListItem current = item;
                do {
                    current = current.getParent();
                    if (current == null) {
                        break outer;
                    }
                    current.open();
                } while (true);
            }
        }
        // Rebuilds the visible rows synchronously without notifying the list, so the caller must
        // refresh it.
        setFiltered((ArrayList<NLevelListItem>) filterItems());
    }

    /**
     * close all items in tree view
     */
    public void closeAllItems( ){
        for( NLevelItem item : list ){
            // reset font for un selected items
            item.setDefaultFont();
            if( item.isExpanded() ){
                item.close();
            }
        }
    }

    /**
     * mark the section with the given anchor name as selected
     * @param name anchor name of the section
     */
    public void selectSection(String name) {
        // Only visible rows get a font here; the cast holds because filtered is built from list,
        // which holds NLevelItem objects.
        for (int i = 0; i < getCount(); i++) {
            if (((NLevelItem) getItem(i)).getWrappedObject() != null && name.equals(((NLevelItem) getItem(i)).getWrappedObject().getAnchorName())) {
                // bold font for selected item and its top-level parent
                ((NLevelItem) getItem(i)).setSelectedFont();
            } else {
                // default font for other items
                ((NLevelItem) getItem(i)).setDefaultFont();
            }
        }
    }

    public List<NLevelListItem> filterItems(){
        List<NLevelListItem> partial = new ArrayList<NLevelListItem>();
        // Example: for C under B under A, C is added only when B and A are both expanded; if B is
        // closed the walk stops at B and C is skipped. Roots are always added.
        for( NLevelListItem item : list ){
            if( item.getParent() == null ){
                partial.add( item );
            } else{
                NLevelListItem current = item;
                // we are interested in an item only when all its parents are expanded
                while(true){
                    current = current.getParent();
                    if( current == null ){
                        partial.add(item);
                        break;
                    }
                    if(!current.isExpanded()){
                        break;
                    }
                }
            }
        }
        return partial;
    }

    public void toggle( int pos ){
        // pos is a visible-row index; the toggle changes state only, so the shown rows stay the
        // same until filtered is rebuilt.
        filtered.get(pos).toggle();
    }
}
