/*
 * Holds the navigation bar content for one fragment: a title or custom title view, left and right
 * button lists, and a flag that hides the back arrow. Each setter stores its value and then asks
 * the owning controller to rebuild its bars, so every change shows at once. Setters copy the lists
 * they are given, while getters return the stored lists.
 */
package com.zalnolin.fmslib.ui;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class FMSNavigationItem {

    /**
     * Every setter calls this controller, so it must not be null.
     */
    final FMSNavigationController navigationController;
    private ArrayList<FMSBarButtonItem> leftItems = new ArrayList<>();
    private ArrayList<FMSBarButtonItem> rightItems = new ArrayList<>();
    private String title = "";
    private View titleView = null;
    private boolean hidesBackButton;


    FMSNavigationItem(FMSNavigationController navigationController) {
        this.navigationController = navigationController;
        this.hidesBackButton = false;
    }

    private void tellNavigationController() {
        navigationController.navigationItemWasUpdated();
    }

    public ArrayList<FMSBarButtonItem> getLeftItems() {
        return leftItems;
    }

    public void setLeftItems( final List<FMSBarButtonItem> items ) {
        // The copy keeps later edits to the caller's list from changing the bar without an update.
        this.leftItems = new ArrayList<>( items );
        tellNavigationController();
    }

    public ArrayList<FMSBarButtonItem> getRightItems() {
        return rightItems;
    }

    public void setRightItems( final List<FMSBarButtonItem> items ) {
        this.rightItems = new ArrayList<>( items );
        tellNavigationController();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
        // The title view is cleared because updateBars prefers a title view over the title text.
        this.titleView = null;
        tellNavigationController();
    }

    public View getTitleView() {
        return titleView;
    }

    public void setTitleView( final View view ) {
        this.titleView = view;
        tellNavigationController();
    }

    public boolean hidesBackButton() { return hidesBackButton; }

    public void setHidesBackButton(boolean hidesBackButton) {
        this.hidesBackButton = hidesBackButton;
        tellNavigationController();
    }
}
