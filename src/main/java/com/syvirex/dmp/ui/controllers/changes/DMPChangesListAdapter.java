/*
 * Backs a ListView of recent document changes, each item being a change UUID looked up in
 * DMPChangesDatabase for the default content id. setMyUpdatesList supplies the followed document
 * ids. setFollowedOnly loads either those documents' changes or all changes into a full list plus
 * a practice-changing subset, and setPPCOnly picks which copy getData returns. getView builds each
 * row with a date header, a practice-changing marker and title links that call
 * DMPHomeFragment.loadDocumentFromUpdate. The lists start empty, so no rows appear until
 * setFollowedOnly runs.
 */
package com.syvirex.dmp.ui.controllers.changes;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;

import com.syvirex.dmp.DMPAmplitudeAnalytics;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPChangesDatabase;
import com.syvirex.dmp.data.DMPConcordanceDBRequestGetter;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.ui.fragments.DMPHomeFragment;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class DMPChangesListAdapter extends BaseAdapter {
    /**
     * These view fields are reassigned on every getView call and point only at the most recently
     * built row.
     */
    FMSTextView date;
    View noDate;
    FMSTextView ppcLabel;
    View ppcSeparator;
    FMSTextView description;
    /**
     * Shown list. After the first filter it is a fresh copy of changesFullList or
     * changesFilteredList made by runFilterByPPCOnly.
     */
    ArrayList<String> changesList = new ArrayList<>();
    ArrayList<String> changesFullList = new ArrayList<>();
    ArrayList<String> changesFilteredList = new ArrayList<>();
    /**
     * Document ids queried when followedOnly is set. It must be set before setFollowedOnly(true)
     * for that query to use it.
     */
    ArrayList<String> myUpdatesList = new ArrayList<>();
    private boolean ppcOnly = false;
    private final DMPHomeFragment fragment;
    FMSTextView textView;
    private boolean followedOnly = false;

    public DMPChangesListAdapter(DMPHomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Activity activity = fragment.getActivity();

        if (activity != null) {
            // convertView is not reused: a new row view is inflated on every call.
            View result = LayoutInflater.from(activity).inflate(R.layout.changes_list_item, parent, false);
            date = result.findViewById(R.id.changes_item_date);
            noDate = result.findViewById(R.id.changes_item_no_date);
            ppcLabel = result.findViewById(R.id.changes_item_ppc_label);
            ppcSeparator = result.findViewById(R.id.changes_item_ppc_separator);
            description = result.findViewById(R.id.changes_item_description);
            textView = result.findViewById(R.id.textView);

            String changeUUID = getData().get(position);
            final String contentId = DMPApplication.getInstance().getDefaultContentId();
            DMPChangesDatabase.Change change = DMPChangesDatabase.getInstanceForContentId(contentId).dataForChange(changeUUID);
            final String updateType = change.updateType;

            DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
            String formattedDate = format.format(change.date);
            String formattedTodayDate = format.format(new Date());

            date.setVisibility(View.VISIBLE);
            noDate.setVisibility(View.GONE);

            //Skip date if previous element was identical date

            if (position != 0 && format.format(DMPChangesDatabase.getInstanceForContentId(contentId).dataForChange(getData().get(position - 1)).date).equals(formattedDate)) {
                date.setVisibility(View.GONE);
                noDate.setVisibility(View.VISIBLE);
            }

            if (formattedTodayDate.equals(formattedDate)) {
                formattedDate = "Today";
            }

            date.setText(formattedDate);

            description.setText(change.description);
            if (change.isPracticeChanging()) {
                ppcSeparator.setBackgroundColor(activity.getResources().getColor(R.color.changes_ppc_background));
                ppcLabel.setVisibility(View.VISIBLE);
            } else {
                ppcSeparator.setBackgroundColor(activity.getResources().getColor(R.color.dmpPrimaryColor));
                ppcLabel.setVisibility(View.GONE);
            }

            // With no syvirexIds the link text is never set, so the textView keeps its layout
            // default.
            int lastIndex = change.syvirexIds.size();
            if (lastIndex > 0) {
                int updatesLinkColor = activity.getResources().getColor(R.color.dmpSearchResultLinkColor);
                SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
                // Example: updateType "Revision" with ids ["a", "", "b"] gives bold "Revision", "
                // updated in ", the title of a, "; ", and then the title of b, each title a
                // separate link.
                spanBuilder.append(updateType, new StyleSpan(Typeface.BOLD), 0);
                spanBuilder.append(" updated in ");
                boolean linked = false;
                for (int i = 0; i < lastIndex; i++) {
                    final String syvirexId = change.syvirexIds.get(i);
                    if (syvirexId != null && !syvirexId.isEmpty()) {
                        // The separator goes before every link but the first, so null or empty
                        // ids leave none dangling.
                        if (linked) {
                            spanBuilder.append("; ");
                        }
                        linked = true;
                        final String entryTitle = DMPConcordanceDBRequestGetter.getTitleForDocument(new DMPDocumentId(contentId, syvirexId));
                        // An empty title lookup shows "(Document not found)", and the link still
                        // opens that id.
                        final String finalTitle = entryTitle.isEmpty() ? "(Document not found)" : entryTitle;
                        spanBuilder.append(finalTitle, new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                DMPAmplitudeAnalytics.logEvent("Recent Alert - selected");
                                // The change's anchor is passed with a leading "#", along with the
                                // title shown in the link.
                                fragment.loadDocumentFromUpdate(syvirexId, ("#" + change.anchor), finalTitle);

                            }

                            @Override
                            public void updateDrawState(@NonNull TextPaint ds) {
                                ds.setColor(updatesLinkColor);
                                ds.setUnderlineText(false);
                            }
                        }, 0);
                    }
                }


                textView.setText(spanBuilder);
                // LinkMovementMethod lets taps on the ClickableSpan links reach their onClick.
                textView.setMovementMethod(LinkMovementMethod.getInstance());

            }

            return result;
        }

        // With no attached activity, no row is built and null is returned.
        return null;
    }

    @Override
    public int getCount() {
        return getData().size();
    }

    @Override
    public String getItem(int position) {
        return getData().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position){
        return position;
    }

    public int getItemPosition(String uuid){
        // Returns -1 when the uuid is not in the currently shown list.
        return getData().indexOf(uuid);
    }

    public ArrayList<String> getData() {
        return changesList;
    }

    public boolean isFollowedOnly() {
        return followedOnly;
    }

    public void setFollowedOnly(boolean followedOnly) {
        this.followedOnly = followedOnly;
        // All three lists are rebuilt from the database on each call. changesList is then replaced
        // again by runFilterByPPCOnly.
        changesList.clear();
        changesFilteredList.clear();
        changesFullList.clear();

        final String contentId = DMPApplication.getInstance().getDefaultContentId();
        Map<String, String> data;
        if(followedOnly) {
            // A null myUpdatesList is queried as an empty list of documents.
            ArrayList<String> myUpdates = this.myUpdatesList == null ? new ArrayList<>() : this.myUpdatesList;
            data = DMPChangesDatabase.getInstanceForContentId(contentId).changesForDocumentIds(myUpdates);
        }
        else{
            data = DMPChangesDatabase.getInstanceForContentId(contentId).allChanges();
        }
        for(Map.Entry<String, String> uuid : data.entrySet()) {
            changesList.add(uuid.getKey());
            changesFullList.add(uuid.getKey());
            // Keys are change UUIDs. A value of "ppc" also puts the change in the
            // practice-changing subset, and a null value throws NullPointerException here.
            if(uuid.getValue().equals("ppc"))
                changesFilteredList.add(uuid.getKey());
        }
        runFilterByPPCOnly();
    }

    public void setMyUpdatesList(ArrayList<String> myUpdatesList) {
        this.myUpdatesList = myUpdatesList;
    }

    public void setPPCOnly(boolean ppcOnly) {
        this.ppcOnly = ppcOnly;
        // Only switches between the lists loaded by the last setFollowedOnly and does not query
        // the database again.
        runFilterByPPCOnly();
    }

    public boolean isPPCOnly() {
        return ppcOnly;
    }

    private void runFilterByPPCOnly() {
        if (ppcOnly) {
            // A new copy is made on each run, so a list obtained earlier from getData no longer
            // matches what the adapter shows.
            changesList = new ArrayList<>(changesFilteredList);
        } else {
            changesList = new ArrayList<>(changesFullList);
        }
        notifyDataSetChanged();
    }
}
