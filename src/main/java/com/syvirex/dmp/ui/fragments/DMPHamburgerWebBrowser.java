/*
 * Extends the library's simple web browser so that, once the base class has built its view, the
 * navigation item gets a single close button on the right. The button is a white X image whose
 * debounced click calls the main activity's handleHamburgerClose.
 */
package com.syvirex.dmp.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSSimpleWebBrowser;

import java.util.ArrayList;
import java.util.List;

/**
 * Web browser for hamburger menu items, with a close button that closes the hamburger menu.
 */
public class DMPHamburgerWebBrowser extends FMSSimpleWebBrowser {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getNavigationItem().setRightItems(getRightItems());
    }

    /**
     * Builds the button from an ImageView showing fms_x tinted white with a color filter, wraps it
     * in an FMSBarButtonItem and attaches the given listener; it needs an attached activity.
     */
    protected FMSBarButtonItem newCloseBarButtonItem(FMSDebouncingOnClickListener onClickListener) {
        Activity activity = getActivity();
        ImageView backImageView = new ImageView(activity);
        backImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.fms_x));
        backImageView.setColorFilter(FMSUtils.webColor("#ffffff"));

        FMSBarButtonItem backButtonItem = new FMSBarButtonItem(activity, backImageView);
        backButtonItem.setOnClickListener(onClickListener);

        return backButtonItem;
    }

    public List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> rightItems = new ArrayList<>();
        rightItems.add(
            newCloseBarButtonItem(
                new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View v) {
                        // The cast assumes the host activity is DMPMainActivity.
                        DMPMainActivity activity = (DMPMainActivity) getActivity();
                        activity.handleHamburgerClose();
                    }
                }));
        return rightItems;
    }
}
