/*
 * Hosts a document viewer built by a controller factory for the content id and document number
 * given in the arguments. Configuration changes, resume and view destruction are forwarded to that
 * controller. The orientation is recorded at pause and compared on resume, so a rotation that
 * happened while the fragment was inactive still reaches the controller.
 */
package com.syvirex.dmp.ui.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.ui.controllers.vReader.DMPDocumentController;
import com.syvirex.dmp.ui.controllers.vReader.DMPDocumentControllerFactory;

/**
 * This fragment shows the content of a document described by an
 * identifier, loaded through a document controller.
 *
 */
public class DMPDocumentFragment extends DMPBaseFragment {

    private DMPDocumentController mDocController;
    /**
     * Holds the orientation from creation and then from each pause; onResume compares the current
     * orientation against it.
     */
    private int currentOrientation;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentOrientation = DMPApplication.getInstance().getResources().getConfiguration().orientation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_document_layout, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Both keys are required. Without them no controller is made, and every later hook skips
        // it because it stays null.
        if (args != null && args.containsKey("contentId") && args.containsKey("docId")) {
            int docId = getArguments().getInt("docId");
            String contentId = getArguments().getString("contentId");
            DMPDocumentId docModel = new DMPDocumentId(contentId, docId);
            DMPDocumentControllerFactory docControllerFactory = new DMPDocumentControllerFactory();
            mDocController = docControllerFactory.createControllerForDocumentId(this, view, docModel);
            // The search term is set before loadContent so that the first load can use it.
            if (getArguments().containsKey("searchTerm")) {
                mDocController.setSearchValue(getArguments().getString("searchTerm"));
            }
            mDocController.loadContent();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mDocController != null) {
            mDocController.onConfigurationChanged(newConfig);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Need to make sure we resume our document controller
        if (mDocController != null) {
            mDocController.onResume();
        }
        Configuration newConfig = DMPApplication.getInstance().getResources().getConfiguration();
        // For example, if the fragment is paused in portrait and resumed in landscape, the
        // orientations differ and the controller gets the new configuration as though it had just
        // been delivered.
        if (currentOrientation != newConfig.orientation) {
            onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        currentOrientation = DMPApplication.getInstance().getResources().getConfiguration().orientation;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The controller is torn down with the view rather than the fragment, since it was built
        // from that view.
        if (mDocController != null) {
            mDocController.onDestroy();
        }
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
    	return true;
    }

}
