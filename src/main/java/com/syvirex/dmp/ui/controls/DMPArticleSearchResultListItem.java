/*
 * Search-result row that keeps references to its progress bar, title, type, description, sections
 * container and sections button. init() looks them up by id and must run after the children exist;
 * until then every getter returns null.
 */
package com.syvirex.dmp.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSTextView;

public class DMPArticleSearchResultListItem extends RelativeLayout {

    private ImageView sectionsButton;

    public ImageView getSectionsButton() {
        return sectionsButton;
    }

    private FMSTextView type;

    public FMSTextView getType() {
        return type;
    }

    private FMSTextView description;

    public FMSTextView getDescription() {
        return description;
    }

    private LinearLayout sections;

    public LinearLayout getSections() {
        return sections;
    }

    private ProgressBar progressBar;

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    private FMSTextView title;

    public FMSTextView getTitle() {
        return title;
    }

    public DMPArticleSearchResultListItem(final Context context) {
        this(context, null);
    }

    public DMPArticleSearchResultListItem(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DMPArticleSearchResultListItem(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init() {
        sectionsButton = findViewById(R.id.sectionsButton);
        progressBar = findViewById(R.id.progress);
        title = findViewById(R.id.title);
        type = findViewById(R.id.type);
        description = findViewById(R.id.description);
        sections = findViewById(R.id.sections);
    }

    /**
     * The progress bar shows only while in progress, and an error hides all content views. For
     * example, (true, true) shows just the spinner, while (false, false) shows the content without
     * it.
     */
    public void setVisibility(boolean isInProgress, boolean isError){

        int progressVisibility = (isInProgress) ? View.VISIBLE : View.GONE;
        int visibility = (isError) ? View.GONE : View.VISIBLE;

        progressBar.setVisibility(progressVisibility);

        title.setVisibility(visibility);
        type.setVisibility(visibility);
        description.setVisibility(visibility);
        sections.setVisibility(visibility);

        sectionsButton.setVisibility(visibility);


    }

}
