/*
 * Shows the key sections of one document as a list, with the document's title in the navigation
 * bar and a single close button. Everything comes from the argument bundle: the content id and
 * document number form the DMPDocumentId, the title goes to the bar, and the whole bundle is
 * handed to the adapter that fills the list. Tapping a row opens that document at the row's anchor
 * through the main activity, then dismisses this screen.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.ui.DMPDocumentKeySectionsAdapter;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controls.DMPDocumentKeySectionsListItem;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationBar;

import java.util.ArrayList;
import java.util.List;

public class DMPDocumentKeySectionsFragment extends DMPBaseFragment {
    private FMSNavigationBar navigationBar;
    private ListView listView;
    private DMPDocumentKeySectionsAdapter adapter;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.document_choose_key_section,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = view.findViewById(R.id.document_index_listview);

        Bundle args = getArguments();
        // getArguments() must be non-null here, and a missing "documentId" key makes Bundle.getInt
        // return 0. The id is final so the click listener below reuses it for every row; only the
        // anchor changes per row.
        final DMPDocumentId documentId = new DMPDocumentId(args.getString("contentId"), args.getInt("documentId"));
        String title = args.getString("title");
        String searchTerm = args.getString("searchTerm");

        if (listView != null) {
            adapter = new DMPDocumentKeySectionsAdapter(args);
            listView.setAdapter(adapter);

            // The list is only wired up when the layout has this view, while the navigation bar
            // below is set up either way.
            listView.setOnItemClickListener((parent, arbView, arbIndex, arbId) -> {
                DMPMainActivity activity = (DMPMainActivity) getActivity();

                if (activity != null) {
                    // Only rows that are DMPDocumentKeySectionsListItem carry an anchor, so a tap
                    // on any other view does nothing and the screen stays open.
                    if (!(arbView instanceof DMPDocumentKeySectionsListItem)) {
                        return;
                    }

                    activity.openDocumentWithAnchorAndTitle(documentId,
                            ((DMPDocumentKeySectionsListItem) arbView).getAnchor(), null, false);

                    // Dismissing after the open call means the screen closes only when an anchor
                    // was sent to the activity.
                    dismiss(true, null);
                }
            });
        }

        navigationBar = view.findViewById(R.id.navigationBar);
        // Unlike the list view, the navigation bar is not null-checked, so the layout must contain
        // it.
        navigationBar.setRightItems(getRightItems());
        navigationBar.setTitle(title);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The right-hand items: a single close button.
     */
    @Override
    public List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> rightItems = new ArrayList<>();

        rightItems.add(newCloseBarButtonItem(
                new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View v) {
                        dismiss(true, null);
                    }
                }));

        return rightItems;
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }
}
