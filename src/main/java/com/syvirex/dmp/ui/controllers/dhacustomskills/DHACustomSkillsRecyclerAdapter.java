/*
 * Shows a list of custom documents as rows of titles in a RecyclerView and reports row taps back
 * to the caller. The adapter inflates each row and gives every holder the same listener. It binds
 * each title by position from the current list. A holder turns a click into listener.onClick with
 * its adapter position, which the caller can map back to a document through getItem.
 */
package com.syvirex.dmp.ui.controllers.dhacustomskills;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPCustomDocument;

import java.util.List;

public class DHACustomSkillsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds one row's title view. The row layout's disclosure chevron is hidden for every row.
     */
    public static class CustomDocumentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final RecyclerViewCategoryClickListener listener;
        private final TextView textViewTitle;

        public CustomDocumentViewHolder(LinearLayout layout, RecyclerViewCategoryClickListener listener) {
            super(layout);
            textViewTitle = layout.findViewById(R.id.textView);
            ImageView chevron = layout.findViewById(R.id.disclosureIndicator);
            chevron.setVisibility(View.GONE);
            layout.setOnClickListener(this);
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
            // removed, so the listener should check the position before passing it to getItem.
            listener.onClick(view, getAdapterPosition());
        }
    }

    private final RecyclerViewCategoryClickListener listener;
    private List<DMPCustomDocument> customDocuments;

    public DHACustomSkillsRecyclerAdapter(List<DMPCustomDocument> customDocuments, RecyclerViewCategoryClickListener listener) {
        this.customDocuments = customDocuments;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cell layout's root must be a LinearLayout containing textView and
        // disclosureIndicator views, or the cast and the holder's lookups fail.
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.fms_table_view_cell, parent, false);
        return new CustomDocumentViewHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderMain, int position) {
        DMPCustomDocument object = customDocuments.get(position);
        // The cast holds because onCreateViewHolder only creates CustomDocumentViewHolder
        // instances.
        CustomDocumentViewHolder holder = (CustomDocumentViewHolder) holderMain;
        holder.textViewTitle.setText(object.getTitle());
    }

    public DMPCustomDocument getItem(int index) {
        return customDocuments.get(index);
    }

    /**
     * Replaces the list without notifying the RecyclerView, so callers must call a notify method
     * afterwards to keep the rows and the item count in step.
     */
    public void setCustomDocuments(List<DMPCustomDocument> customDocuments) {
        this.customDocuments = customDocuments;
    }

    @Override
    public int getItemCount() {
        return customDocuments.size();
    }

    public interface RecyclerViewCategoryClickListener {
        void onClick(View view, int position);
    }
}
