/*
 * Lists the app's custom documents in a RecyclerView sorted by title, and opens the tapped one
 * through the main activity. The layout is built in onCreateView and filled in onViewCreated from
 * the application's current set of documents, and the adapter's positions index that sorted copy.
 * A shared activity indicator is shown on each tap and hidden by the open callback or when the
 * screen disappears. The right bar holds a single search button.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPCustomDocument;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controllers.dhacustomskills.DHACustomSkillsRecyclerAdapter;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class DHACustomSkillsListFragment extends DMPBaseFragment implements DHACustomSkillsRecyclerAdapter.RecyclerViewCategoryClickListener 
{
    View mInflateView;
    RecyclerView recyclerView;
    private ArrayList<DMPCustomDocument> customDocuments;
    private DHACustomSkillsRecyclerAdapter mAdapter;    
    private LinearLayoutManager mLayoutManager;
    private FMSActivityIndicator activityIndicator;
    TextView titleView;
	        
    public DHACustomSkillsListFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mInflateView = inflater.inflate(R.layout.fragment_dha_custom_skills, container, false);
        recyclerView = mInflateView.findViewById(R.id.custom_skills_recycler_view);
        titleView = mInflateView.findViewById(R.id.document_title_textview);
        String title = getString(R.string.dha_custom_skills);
        titleView.setText(title);
        mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        DividerItemDecoration dividerItemDecoration_horizontal = new DividerItemDecoration(recyclerView.getContext(), mLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration_horizontal);

        return mInflateView;
    }    

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Set<DMPCustomDocument> docs = DMPApplication.getInstance().getCustomDocuments();
        if (docs == null) {
            customDocuments = new ArrayList<>();
        } else {
            // The set is copied into a list so the adapter has fixed positions. Sorting ignores
            // case, so apple, Banana and cherry stay in that order. A null set gives an empty
            // list.
            customDocuments = new ArrayList<>((docs));
            Collections.sort(customDocuments, (a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle()));
        }

        mAdapter = new DHACustomSkillsRecyclerAdapter(customDocuments, this);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View view, final int position)
    {
    	DMPMainActivity activity = (DMPMainActivity)getFragmentActivity();
    	if (activity != null)
    	{
            // Created once and reused for every tap.
            if (activityIndicator == null) {
                activityIndicator = new FMSActivityIndicator(activity);
            }
            
            // Shown before the lookup; the callback handed to openDHACustomSkill hides it when the
            // activity invokes it.
            activityIndicator.show();
            
            DMPCustomDocument document = mAdapter.getItem(position);
            if (document == null) {
            	return;
            }
            
            activity.openDHACustomSkill(document, () -> {
                activityIndicator.hide();
            });
    	}
    }

    @Override
    public void viewDidDisappear(boolean animated)
    {
    	super.viewDidDisappear(animated);
    	
    	// Hides an indicator still showing when the screen disappears before the open callback has
    	// run.
    	if (activityIndicator != null)
    	{
    		activityIndicator.hide();
    	}
    }

    @Override
    protected List<FMSBarButtonItem> getRightItems()
    {
    	ArrayList<FMSBarButtonItem> itemsArray = new ArrayList<FMSBarButtonItem>();
    	// A search button that opens the search fragment only while the fragment is attached to an
    	// activity.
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
