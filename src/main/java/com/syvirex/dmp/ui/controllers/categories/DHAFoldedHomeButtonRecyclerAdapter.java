/*
 * Shows a flat RecyclerView list of DMPHomeButtonPlaceholder titles. Every row is inflated from
 * fms_table_view_cell with its disclosure indicator visible. A row click runs the holder's
 * debouncingOnClickListener field, whose doClick passes the view and the holder's adapter position
 * to the RecyclerViewCategoryClickListener given at construction. The caller then resolves that
 * position to a placeholder with getItem.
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
import com.syvirex.dmp.ui.DMPHomeButtonPlaceholder;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.List;

public class DHAFoldedHomeButtonRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final RecyclerViewCategoryClickListener listener;
    /**
     * Held by reference, not copied. setmDataSet swaps it without notifying the RecyclerView, so
     * the caller must call a notify method afterwards for rows to redraw.
     */
    private List<DMPHomeButtonPlaceholder> mDataSet;
    @ItemType
    private static final int Document = 0;
    @ItemType
    private static final int Category = 1;

    public DHAFoldedHomeButtonRecyclerAdapter(List<DMPHomeButtonPlaceholder> data, RecyclerViewCategoryClickListener listener) {
        mDataSet = data;
        this.listener = listener;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // viewType is ignored here: Document and Category rows get the same layout, and the
        // indicator is passed as visible.
        return new SimpleCategoryViewHolder((LinearLayout) LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.fms_table_view_cell, viewGroup, false),
                listener,
                true);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        DMPHomeButtonPlaceholder item = mDataSet.get(position);
        SimpleCategoryViewHolder holder = (SimpleCategoryViewHolder) viewHolder;
        holder.textViewTitle.setText(item.title);
    }

    public DMPHomeButtonPlaceholder getItem(int pos) {
        return mDataSet.get(pos);
    }

    public void setmDataSet(List<DMPHomeButtonPlaceholder> mDataSet) {
        this.mDataSet = mDataSet;
    }

    @ItemType
    @Override
    public int getItemViewType(int position) {
        // Calls equals on type, so a null type throws NullPointerException. Any value other than
        // "category" yields Document.
        return (mDataSet.get(position).type.equals("category")) ? Category : Document;
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public static class SimpleCategoryViewHolder extends RecyclerView.ViewHolder {
        private final RecyclerViewCategoryClickListener listener;
        private final TextView textViewTitle;

        /**
         * Created as a field initializer, so it exists before the constructor attaches it with
         * setOnClickListener. listener is read only when a click arrives, after the constructor
         * has assigned it.
         */
        FMSDebouncingOnClickListener debouncingOnClickListener = new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                FMSLog.v("SimpleCategoryViewHolder.doClick");
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the holder is not
                // bound at click time, and that value is passed on unchanged.
                listener.onClick(v, getAdapterPosition());
            }
        };


        public SimpleCategoryViewHolder(@NonNull LinearLayout linearLayoutMain, RecyclerViewCategoryClickListener clickListener, boolean disclosureIndicatorVisible) {
            super(linearLayoutMain);

            textViewTitle = itemView.findViewById(R.id.textView);
            ImageView iv = linearLayoutMain.findViewById(R.id.disclosureIndicator);

            if (disclosureIndicatorVisible) {
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.GONE);
            }

            linearLayoutMain.setOnClickListener(debouncingOnClickListener);
            listener = clickListener;

        }
    }


    public interface RecyclerViewCategoryClickListener {
        void onClick(View v, int position);
    }


    @IntDef({Document, Category})
    private @interface ItemType {
    }

}
