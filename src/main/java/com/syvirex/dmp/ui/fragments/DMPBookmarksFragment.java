/*
 * Shows the user's bookmarks through a bookmark UI controller that owns the list view, while the
 * fragment supplies the lifecycle hooks and a toolbar menu. The controller is created once the
 * view exists and refreshes its data on every resume. It also receives the sort choice picked from
 * a popup menu that the vertical "more" bar button opens.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.controllers.bookmark.DMPBookmarkUIController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment shows the list of bookmarks added by the user
 * 
 */
public class DMPBookmarksFragment extends DMPBaseFragment {
    private DMPBookmarkUIController bookmarkController;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_bookmark_layout, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The controller is built here rather than in onCreate because it needs the inflated view.
        // onResume calls into it, so this must run before the first resume.
        bookmarkController = new DMPBookmarkUIController(this, view);
        this.getNavigationItem().setTitle(getString(R.string.bookmarks_title));

    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the screen returns, so bookmark changes made elsewhere appear without
        // recreating the fragment.
        bookmarkController.showDataAccordingToConfigs();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    @Override
    protected List<FMSBarButtonItem> getRightItems() {
        final List<FMSBarButtonItem> bbi = new ArrayList<FMSBarButtonItem>();
        // The debouncing listener keeps rapid repeated taps from opening several popups.
        bbi.add(newVerticalMoreBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(final View v) {
                final FragmentActivity activity = getActivity();
                PopupMenu popup = new PopupMenu(activity, v);
                popup.setOnMenuItemClickListener(item -> {
                    // Respond to menu item click.
                    int itemID = item.getItemId();
                    if (itemID == R.id.sort_az) {
                        bookmarkController.sortAlphabetical();
                    } else if (itemID == R.id.sort_date) {
                        bookmarkController.sortByDate();
                    }
                    // Returning false reports the click as not consumed; the sort call has already
                    // run by this point.
                    return false;
                });
                popup.getMenuInflater().inflate(R.menu.bookmark_fragment_menu, popup.getMenu());
                popup.show();

            }
        }));
        return bbi;
    }
}
