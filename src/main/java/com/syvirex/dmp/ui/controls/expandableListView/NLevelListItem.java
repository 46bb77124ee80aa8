package com.syvirex.dmp.ui.controls.expandableListView;

import android.view.View;

/**
 * A row of a tree shown as a flat list: it knows its parent (null for a root) and whether its
 * children are shown.
 */
public interface NLevelListItem {

    View getView();

    boolean isExpanded();

    NLevelListItem getParent();

    /**
     * Opens a closed item and closes an open one.
     */
    void toggle();

    void close();

    void open();
}
