/*
 * Represents one row of the section tree: it wraps an HtmlSections object, keeps a fixed link to
 * its parent and its own expanded state, and builds its row view lazily. The first getView call
 * inflates the row, indents it by tree depth and wires the arrow, so the expand listener and
 * expandSupport must be set before that call to take effect. Arrow clicks are only reported to the
 * ExpandListener. open, close and toggle change the state and the arrow icon, leaving the row list
 * itself to the adapter.
 */
package com.syvirex.dmp.ui.controls.expandableListView;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.controllers.vReader.JavaScriptInterface;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

public class NLevelItem implements NLevelListItem {

    private final JavaScriptInterface.HtmlSections wrappedObject;
    private final NLevelItem parent;
    private final Context context;
    private boolean isExpanded = false;
    private View rootView;
    private TextView textView;
    private ImageView imageView;
    private final LayoutInflater inflater;
    private boolean expandSupport = true;
    private ExpandListener listener;
    private NLevelView nLevelView;

    public NLevelItem(JavaScriptInterface.HtmlSections wrappedObject, NLevelItem parent, Context context) {
        super();
        this.wrappedObject = wrappedObject;
        this.parent = parent;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(){
        // The view is cached in rootView by getItemView, so only the first call inflates; calling
        // getItemView directly again replaces the cached view.
        if( rootView == null ){
            return getItemView();
        }
        return rootView;
    }

    public View getItemView(){
        rootView = inflater.inflate(R.layout.list_item_expandable,null);
        textView = rootView.findViewById(R.id.textView);
        imageView = rootView.findViewById(R.id.arrow);
        String text = wrappedObject.getTitle();
        // The indent grows by 12 pixels per ancestor plus 1, so a root gets 1 and an item two
        // levels down gets 25.
        int startPadding = (getCountOfParents() *12) + 1;
        FrameLayout layout = rootView.findViewById(R.id.arrowLayout);
        layout.setPadding(startPadding,0,0,0);
        textView.setPadding(startPadding,0,0,0);
        textView.setText(text);
        // The arrow is hidden when the section reports no child flag or expansion is turned off;
        // setArrowDirection then leaves its icon untouched.
        if( wrappedObject.getHasItems() == null || !expandSupport ){
            imageView.setVisibility( View.GONE );
        } else{
            imageView.setVisibility(View.VISIBLE);
        }
        setArrowDirection();
        setListenerForImageView();
        return rootView;
    }

    /**
     * return number of parent items for item
     * @return count of parents for item
     */
    private int getCountOfParents() {
        int count = 0;
        // Walks parent links up to the root, so a root item returns 0.
        NLevelListItem current = this;
        do {
            current = current.getParent();
            if (current == null) break;
            count++;
        } while (true);
        return count;
    }

    /**
     * set expand listener for callback
     * @param listener listener
     */
    public void setExpandListener(ExpandListener listener) {
        this.listener = listener;
    }

    /**
     * notify the expand listener when the arrow is clicked
     */
    private void setListenerForImageView() {
        // The listener is only attached when it was set before inflation.
        if (imageView != null && listener != null) {
            imageView.setOnClickListener(new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    listener.onExpandItemClicked(NLevelItem.this);
                }
            });
        }
    }

    /**
     * set whether the expand arrow may be shown
     * @param expandSupport value
     */
    public void setExpandSupport(boolean expandSupport) {
        this.expandSupport = expandSupport;
    }

    /**
     * return {@link com.syvirex.dmp.ui.controllers.vReader.JavaScriptInterface.HtmlSections}
     * which are represent item in tree view
     * @return {@link com.syvirex.dmp.ui.controllers.vReader.JavaScriptInterface.HtmlSections}
     */
    public JavaScriptInterface.HtmlSections getWrappedObject (){
        return wrappedObject;
    }

    /**
     * set default font to title
     */
    public void setDefaultFont() {
        // Ensures the row is inflated so textView is not null.
        getView();
        textView.setTypeface( null , Typeface.NORMAL);
    }

    /**
     * set bold font to title
     * and to the title of the top-level parent
     */
    public void setSelectedFont() {
        getView();
        textView.setTypeface( null , Typeface.BOLD);
        // find the top-level parent
        if (parent != null) {
            // Climbs to the root ancestor, which is bolded; for C under B under A, C and A turn
            // bold while B keeps its font.
            NLevelItem current = this.parent;
            do {
                if (current.parent == null) break;
                current = current.parent;
            } while (true);
            current.getView();
            current.textView.setTypeface( null , Typeface.BOLD);
        }
    }

    @Override
    public boolean isExpanded(){
        return isExpanded;
    }

    @Override
    public NLevelListItem getParent(){
        return parent;
    }

    @Override
    public void toggle(){
        isExpanded = !isExpanded;
        setArrowDirection();
    }

    @Override
    public void close(){
        isExpanded = false;
        setArrowDirection();
    }

    @Override
    public void open(){
        isExpanded = true;
        setArrowDirection();
    }

    private void setArrowDirection() {
        // Does nothing before inflation or while the arrow is hidden; getItemView calls it after
        // inflation, so state changed earlier still shows.
        if( imageView != null && imageView.getVisibility() == View.VISIBLE ) {
            if (isExpanded) {
                imageView.setImageResource(R.drawable.fms_chevron_down);
            } else {
                imageView.setImageResource(R.drawable.fms_chevron_right);
            }
        }
    }
}
