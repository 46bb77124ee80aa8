/*
 * Lists DMPCategoryItem titles in a RecyclerView. Items without a description become Category
 * rows, which show a disclosure indicator, and all others become Document rows, which hide it.
 * getItemViewType picks the type, onCreateViewHolder turns it into the indicator's visibility, and
 * onBindViewHolder only sets the title. A row click goes through the holder's
 * debouncingOnClickListener, which hands the view and adapter position to the listener given at
 * construction so the caller can fetch the item with getItem.
 */
package com.syvirex.dmp.ui.controllers.categories;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPCategoryItem;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class DMPCategoriesTreeRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final RecyclerViewCategoryClickListener listener;
    /**
     * Kept by reference. setmDataSet replaces it without notifying, so the caller must trigger a
     * notify method for the new items to appear.
     */
    private List<DMPCategoryItem> mDataSet;
    @ItemType
    public static final int Document = 0;
    @ItemType
    public static final int Category = 1;

    public DMPCategoriesTreeRecyclerAdapter(List<DMPCategoryItem> myDataset, RecyclerViewCategoryClickListener clickListener) {
        mDataSet = myDataset;
        listener = clickListener;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Indicator visibility is fixed once per holder at creation. This holds because
        // RecyclerView reuses a holder only for rows of the same view type, so a Category holder
        // keeps its indicator visible.
        return new SimpleCategoryViewHolder((LinearLayout) LayoutInflater.from(viewGroup.getContext())
            .inflate(R.layout.dmp_categories_tree_cell, viewGroup, false),
            listener,
                viewType == Category);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        DMPCategoryItem item = mDataSet.get(position);
        SimpleCategoryViewHolder holder = (SimpleCategoryViewHolder) viewHolder;
        holder.textViewTitle.setText(item.getTitle());
    }

    public DMPCategoryItem getItem(int pos){
        return mDataSet.get(pos);
    }

    public void setmDataSet(List<DMPCategoryItem> mDataSet) {
        this.mDataSet = mDataSet;
    }

    @ItemType
    @Override
    public int getItemViewType(int position) {
        // Example: an item whose getDescription() returns null is a Category row with the
        // indicator. Any non-null description makes it a Document row without one.
        return (mDataSet.get(position).getDescription() == null) ? Category : Document;
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public interface RecyclerViewCategoryClickListener {
        void onClick(View v, int position);
    }


    @IntDef({Document, Category})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ItemType {}

    public static class SimpleCategoryViewHolder extends RecyclerView.ViewHolder {
        private final RecyclerViewCategoryClickListener listener;
        private final TextView textViewTitle;

        FMSDebouncingOnClickListener debouncingOnClickListener = new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                FMSLog.v("SimpleCategoryViewHolder.doClick");
                // The position is read at click time, so it matches the current data set. It is
                // NO_POSITION (-1) when the holder is unbound.
                listener.onClick(v, getAdapterPosition());
            }
        };


        public SimpleCategoryViewHolder(@NonNull LinearLayout linearLayoutMain, RecyclerViewCategoryClickListener clickListener, boolean disclosureIndicatorVisible) {
            super(linearLayoutMain);

            textViewTitle = itemView.findViewById(R.id.textView);
            ImageView iv = linearLayoutMain.findViewById(R.id.disclosureIndicator);

            if(disclosureIndicatorVisible){
                iv.setVisibility(View.VISIBLE);
            } else{
                iv.setVisibility(View.GONE);
            }

            linearLayoutMain.setOnClickListener(debouncingOnClickListener);
            listener = clickListener;

        }
    }
}
