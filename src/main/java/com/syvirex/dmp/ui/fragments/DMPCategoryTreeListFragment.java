/*
 * Browses a category tree stored in a content database, with one fragment instance per level. Each
 * instance takes its starting category from its arguments: a UUID, a numeric id, or the default
 * root 1. It shows that category's child categories, or, if there are none, the documents filed
 * under it, and records which mode is active in isDocumentList. Tapping a row either pushes a new
 * instance of this fragment for the chosen subcategory or opens the chosen document in the main
 * activity. The toolbar search button opens the search screen.
 */
package com.syvirex.dmp.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPCategoryItem;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controllers.categories.DMPCategoriesTreeRecyclerAdapter;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This fragment shows the list of categories and documents
 */
public class DMPCategoryTreeListFragment extends DMPBaseFragment implements DMPCategoriesTreeRecyclerAdapter.RecyclerViewCategoryClickListener {

    DMPSQLiteDatabaseManager sqLiteDatabaseManager;
    RecyclerView recyclerView;
    View mInflateView;

    private DMPCategoriesTreeRecyclerAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    /**
     * Set by whichever list loaded last; onClick reads it to decide between drilling down and
     * opening a document.
     */
    boolean isDocumentList = false;
    private FMSActivityIndicator activityIndicator;
    String contentId;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mInflateView = inflater.inflate(R.layout.fragment_category_tree_list, container, false);
        return mInflateView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = mInflateView.findViewById(R.id.categories_tree_recycler_view);
        contentId = DMPApplication.getInstance().getDefaultContentId();

        // Without arguments, the fragment starts at category 1 with an empty title in the default
        // content. Arguments can replace both the content id and the starting category.
        int parentId = 1;
        String screenTitle = "";
        Bundle args = getArguments();
        if (args != null) {
            contentId = args.getString("contentId", contentId);
            sqLiteDatabaseManager = DMPSQLiteDatabaseManager.getInstanceForContentId(contentId);
            // An identifier wins over category_id when both are present. An unknown identifier
            // yields -1, which has no children, so the screen falls through to the documents query
            // for parent -1.
            if (args.containsKey("identifier")) {
                parentId = getCategoryIdByUUID(getArguments().getString("identifier"));
                screenTitle = getArguments().getString("title");
            } else if (args.containsKey("category_id")) {
                parentId = args.getInt("category_id");
                screenTitle = getArguments().getString("title");
            }
        } else {
            sqLiteDatabaseManager = DMPSQLiteDatabaseManager.getInstanceForContentId(contentId);
        }
        setTitle(screenTitle);

        mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), mLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        updateListWithNewParentId(parentId);
    }

    private int getCategoryIdByUUID(String uuid) {
        // Only the first matching row is used. -1 comes back when there is no cursor or no row.
        int catID = -1;
        Cursor cursor = sqLiteDatabaseManager.executeRequest("SELECT category_id FROM categories WHERE identifier = ?", new String[]{uuid});
        if (cursor != null) {
            if (cursor.moveToNext()) {
                catID = cursor.getInt(0);
            }
            cursor.close();
        }
        return catID;
    }

    private void updateListWithNewParentId(Integer parentId) {
        String requestString = "SELECT category_id, title FROM categories WHERE parent_id = ? order by title";
        ArrayList<DMPCategoryItem> categories = new ArrayList<>();
        // Stays true unless the query returns at least one child category, so a leaf category, or
        // a null cursor, leads to the documents list.
        boolean showListOfDocument = true;

        Cursor cursor = sqLiteDatabaseManager.executeRequest(requestString, new String[]{parentId.toString()});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                showListOfDocument = false;
                do {
                    categories.add(new DMPCategoryItem(cursor.getString(cursor.getColumnIndex("title")), cursor.getInt(cursor.getColumnIndex("category_id"))));
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }
            cursor.close();
        }
        if (showListOfDocument){
            showDocumentsListForCategory(parentId);
            return;
        }
        // The adapter is created once and then reused with a new data set, so repeated loads do
        // not stack adapters on the view.
        if (recyclerView.getAdapter() != null) {
            mAdapter.setmDataSet(categories);
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter = new DMPCategoriesTreeRecyclerAdapter(categories, this);
            recyclerView.setAdapter(mAdapter);
        }
        isDocumentList = false;
    }

    private void showDocumentsListForCategory(Integer parentId) {
        // Items in this list carry the article id in the category_id slot, which onClick passes on
        // as the document number.
        ArrayList<DMPCategoryItem> categories = new ArrayList<>();
        // article_id is the document type shifted left by 24 bits, OR'd with document_id.
        // Documents are matched to the category's entries by syvirex_id, ignoring case.
        String requestString = "SELECT a.article_id, a.title, a.topic_leader_text, d.syvirex_id " +
                "FROM article a, document d\n" +
                "WHERE a.article_id IN (\n" +
                "SELECT TYPE << 24 | document.document_id FROM document, category_documents\n" +
                "WHERE lower(document.syvirex_id) = lower(category_documents.document_id) AND category_documents.parent_id = ?)\n" +
                "AND (a.article_id = (d.type <<24 | d.document_id))\n" +
                "ORDER BY a.title;";
        // For example, a document of type 2 with document_id 5 has article_id 2 << 24 | 5 =
        // 33554437. The category id string fills the single placeholder.
        Cursor cursor = sqLiteDatabaseManager.executeRequest(requestString, new String[]{parentId.toString()});
        // Exclusions are compared against syvirex_id exactly, including case, unlike the
        // case-insensitive match in the query.
        Set<String> idsToExclude = DMPApplication.getInstance().getCategoryExclusions();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Rows whose syvirex_id is in the application's exclusion set are skipped.
                    if (!idsToExclude.contains(cursor.getString(cursor.getColumnIndexOrThrow("syvirex_id")))) {
                        categories.add(new DMPCategoryItem(cursor.getString(cursor.getColumnIndexOrThrow("title")), cursor.getInt(cursor.getColumnIndexOrThrow("article_id")), cursor.getString(cursor.getColumnIndexOrThrow("topic_leader_text"))));
                    }
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }
            cursor.close();
        }
        if (recyclerView.getAdapter() != null) {
            mAdapter.setmDataSet(categories);
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter = new DMPCategoriesTreeRecyclerAdapter(categories, this);
            recyclerView.setAdapter(mAdapter);
        }
        // Set after the data swap, so any later tap is read against the documents.
        isDocumentList = true;

    }

    @Override
    public void onClick(View itemView, int position) {
        final DMPMainActivity activity = (DMPMainActivity) getActivity();
        if (activity != null) {
            if (activityIndicator == null) {
                activityIndicator = new FMSActivityIndicator(activity);
            }
            // Shown before navigating and hidden in viewDidDisappear once this screen is covered.
            activityIndicator.show();
            DMPCategoryItem item = mAdapter.getItem(position);
            if (item == null) {
                return;
            }

            // A subcategory tap pushes a new instance whose arguments carry title, contentId and
            // category_id. The new instance's onViewCreated then takes the category_id branch and
            // stays in the same content.
            if (!isDocumentList) {
                FMSNavigationController nav = this.getNavigationController();
                if (nav == null) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("title", item.getTitle());
                bundle.putString("contentId", contentId);
                bundle.putInt("category_id", item.getCategory_id());
                DMPCategoryTreeListFragment fragmentCategoryList = (DMPCategoryTreeListFragment) DMPBaseFragment.newInstance(DMPCategoryTreeListFragment.class, "", bundle);
                nav.push(fragmentCategoryList, true);
            } else {
                // In document mode the item's category id is the combined article id, so it is
                // passed as the document number.
                activity.openDocumentWithAnchorAndTitle(new DMPDocumentId(contentId, item.getCategory_id()), null, item.getTitle(), false);
            }
        }
    }


    @Override
    public void viewDidDisappear(boolean animated) {
        super.viewDidDisappear(animated);
        // Hides the indicator that onClick left visible once the pushed screen or the opened
        // document covers this one.
        if (activityIndicator != null) {
            activityIndicator.hide();
        }
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    @Override
    protected List<FMSBarButtonItem> getRightItems() {
        final List<FMSBarButtonItem> bbi = new ArrayList<FMSBarButtonItem>();
        // The bar holds a single search button, which does nothing if the fragment is detached
        // from its activity.
        bbi.add(newSearchBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(final View v) {
                final DMPMainActivity activity = (DMPMainActivity) getActivity();
                if (activity != null) {
                    activity.showSearchFragment();
                }
            }
        }));
        return bbi;
    }
}
