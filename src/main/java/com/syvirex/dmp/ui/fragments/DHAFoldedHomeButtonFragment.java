/*
 * Shows the buttons inside one folded home-screen category and routes taps on them. onCreateView
 * captures the main activity and a DHAHomeButtonController. onViewCreated reads the category uuid
 * and title from the arguments and parses the bundled home_buttons.json asset.
 * buildButtonListFromCategory then searches the asset's category tree for that uuid and fills
 * placeholders, which backs the adapter. The custom skills button is dropped when there are no
 * custom documents, and the CME button when the activity disables it. onClick dispatches on the
 * button identifier to the controller and opens a nested instance of this screen for folded
 * subcategories.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPCustomDocument;
import com.syvirex.dmp.ui.DHAHomeButtonController;
import com.syvirex.dmp.ui.DMPHomeButtonPlaceholder;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controllers.categories.DHAFoldedHomeButtonRecyclerAdapter;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DHAFoldedHomeButtonFragment extends DMPBaseFragment implements DHAFoldedHomeButtonRecyclerAdapter.RecyclerViewCategoryClickListener 
{
    View mInflateView;
    RecyclerView recyclerView;
    ArrayList<DMPHomeButtonPlaceholder> placeholders;
    private DHAFoldedHomeButtonRecyclerAdapter mAdapter;    
    private LinearLayoutManager mLayoutManager;
    private FMSActivityIndicator activityIndicator;
    private DMPMainActivity activity;
    private DHAHomeButtonController homeButtonController;
	        
    public DHAFoldedHomeButtonFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // requireActivity throws if the fragment is not attached, and the cast assumes the host is
        // DMPMainActivity.
        this.activity = (DMPMainActivity)this.requireActivity();
        this.homeButtonController = new DHAHomeButtonController(this.activity);
        mInflateView = inflater.inflate(R.layout.fragment_category_tree_list, container, false);
        recyclerView = mInflateView.findViewById(R.id.categories_tree_recycler_view);
        return mInflateView;
    }

    private void buildButtonListFromCategory(JSONArray categories, String uuid) {
        // Depth-first search: only entries whose type is category are checked or descended into.
        // Example: looking for uuid X in [A{items:[B,X]}], A does not match, so its items are
        // searched, and the items of X become the buttons.
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category.optString("type").equals("category")) {
                JSONArray items = category.optJSONArray("items");
                if (category.optString("uuid").equals(uuid)) {
                    // placeholders is replaced, not appended to. The return ends only this level
                    // of recursion, so callers keep scanning, and a later category with the same
                    // uuid would replace it again.
                    placeholders = new ArrayList<>();
                    for (int j = 0; j < items.length(); j++) {
                        JSONObject itemJSON = items.optJSONObject(j);
                        DMPHomeButtonPlaceholder button = new DMPHomeButtonPlaceholder(itemJSON);
                        boolean shouldInclude = true;
                        // Buttons are kept by default; only these two identifiers are checked
                        // against runtime state.
                        if (button.identifier.equals(this.getString(R.string.uuid_home_button_dha_custom_skills))) {
                            Set<DMPCustomDocument> docs = DMPApplication.getInstance().getCustomDocuments();
                            if (docs == null || docs.isEmpty()) {
                                shouldInclude = false;
                            }
                        } else if (button.identifier.equals(this.getString(R.string.uuid_home_button_cme))) {
                            shouldInclude = !this.activity.shouldDisableCMEButton();
                        }

                        if (shouldInclude) {
                            placeholders.add(button);
                        }
                    }
                    return;
                }

                this.buildButtonListFromCategory(items, uuid);
            }
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String uuid = "";
        String title = "";
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            uuid = arguments.getString("identifier");
            title = arguments.getString("title");
        }

        String jsonString = DMPStorageHelper.getStringFromAssetsFile(this.getActivity(), "files/home_buttons.json");


        // If no category matches, placeholders keeps its previous value, which is null on first
        // use. Any exception from parsing or building is swallowed, so the title and layout below
        // are still set up.
        try {
            JSONArray categories = new JSONArray(jsonString);
            this.buildButtonListFromCategory(categories, uuid);
            // An adapter already attached is refilled and notified rather than replaced.
            if (recyclerView.getAdapter() != null) {
                mAdapter.setmDataSet(placeholders);
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter = new DHAFoldedHomeButtonRecyclerAdapter(placeholders, this);
                recyclerView.setAdapter(mAdapter);
            }
        } catch (Exception e) {}
        setTitle(title);
        // The layout manager and divider are attached to the RecyclerView inflated for this view.
        mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        DividerItemDecoration dividerItemDecoration_horizontal = new DividerItemDecoration(recyclerView.getContext(), mLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration_horizontal);
    }

    @Override
    public void onClick(View view, final int position)
    {
        DMPMainActivity activity = (DMPMainActivity)this.getActivity();
        if (activity != null) {
            if (activityIndicator == null) {
                activityIndicator = new FMSActivityIndicator(activity);
            }

            // Nothing in onClick hides the indicator; viewDidDisappear does.
            activityIndicator.show();
            DMPHomeButtonPlaceholder button = mAdapter.getItem(position);
            if (button == null) {
                return;
            }

            String uuid = button.identifier;
            String title = button.title;
            String syvirexId = button.contentId;
            String pubtype = button.pubtype;
            // Fixed identifiers from string resources are matched first. Any other button opens a
            // nested folded list when it is a folded category, and a category list otherwise. Only
            // the drug list receives the pubtype.
            if (uuid.equals(this.getString(R.string.uuid_home_button_bookmarks))) {
                this.homeButtonController.startBookmarks();
            } else if (uuid.equals(this.getString(R.string.uuid_home_button_calculators))) {
                this.homeButtonController.startCalculatorsList();
            } else if (uuid.equals(this.getString(R.string.uuid_home_button_cme))) {
                this.homeButtonController.startCME();
            } else if (uuid.equals(this.getString(R.string.uuid_home_button_drug_interaction_checker))) {
                this.homeButtonController.startDrugInteractionChecker();
            } else if (uuid.equals(this.getString(R.string.uuid_home_button_drug_list))) {
                this.homeButtonController.startDrugListFragment(syvirexId, uuid, title, pubtype);
            } else if (uuid.equals(this.getString(R.string.uuid_home_button_dha_custom_skills))) {
                this.homeButtonController.startDHACustomSkills();
            } else if (button.isAFoldedCategory) {
                this.homeButtonController.startFoldedHomeButtonFragment(syvirexId, uuid, title);
            } else {
                this.homeButtonController.startCategoryListFragment(syvirexId, uuid, title);
            }

        }
    }

    @Override
    public void viewDidDisappear(boolean animated)
    {
    	super.viewDidDisappear(animated);
    	
    	// Hides the indicator shown by onClick.
    	if (activityIndicator != null)
    	{
    		activityIndicator.hide();
    	}
    }

    @Override
    protected List<FMSBarButtonItem> getRightItems()
    {
    	ArrayList<FMSBarButtonItem> itemsArray = new ArrayList<FMSBarButtonItem>();
    	// The only right bar button, which opens search while an activity is attached.
    	itemsArray.add(newSearchBarButtonItem(new FMSDebouncingOnClickListener() {
			
			@Override
			public void doClick(View v) {
		    	DMPMainActivity activity = (DMPMainActivity)getActivity();
		    	if (activity != null)
		    	{
		    		activity.showSearchFragment();
		    	}
			}
		}));
		return itemsArray;
    }

	@Override
	public boolean hidesBottomBarWhenPushed()
	{
		return true;
	}
}
