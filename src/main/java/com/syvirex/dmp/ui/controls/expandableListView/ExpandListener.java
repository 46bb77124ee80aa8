package com.syvirex.dmp.ui.controls.expandableListView;

/**
 * Told when the expand arrow of an item of the section tree is tapped.
 */
public interface ExpandListener {

    /**
     * Receives the tapped item itself, not its list position.
     */
    void onExpandItemClicked(NLevelItem item);
}
