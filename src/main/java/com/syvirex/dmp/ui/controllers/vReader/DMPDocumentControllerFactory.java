package com.syvirex.dmp.ui.controllers.vReader;

import android.net.Uri;
import android.view.View;

import com.syvirex.dmp.data.DMPCalculatorDocument;
import com.syvirex.dmp.data.DMPDocument;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPImageDocument;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.ui.fragments.DMPDocumentFragment;
import com.zalnolin.fmslib.FMSLog;

import java.io.File;

/**
 * Builds the document and its controller for a document that is not an article: an image or a
 * calculator. The document is filled from its content's database first, because the controller
 * reads its title when it is built.
 */
public class DMPDocumentControllerFactory {

    public DMPDocumentController createControllerForDocumentId(DMPDocumentFragment fragment, View view, DMPDocumentId documentId) {
        // Each content set has its own database, and the document is filled from the one for its
        // own content id.
        DMPSQLiteDatabaseManager db = DMPSQLiteDatabaseManager.getInstanceForContentId(documentId.getContentId());

        if (documentId.getType() == DMPDocumentId.dtCalculatorDocument) {
            DMPDocument document = new DMPCalculatorDocument(documentId);
            document.fillFullArticleViewData(db);
            return new DMPCalculatorDocumentController(fragment, view, document);
        }

        // Any type other than a calculator falls through to the image path. It is logged as an
        // error but still shown.
        if (documentId.getType() != DMPDocumentId.dtImage) {
            FMSLog.e("DMPDocumentControllerFactory: document type " + documentId.getType() + " is shown as an image");
        }
        DMPDocument document = new DMPImageDocument(documentId, fragment.getActivity());
        document.fillFullArticleViewData(db);
        return new DMPDocumentController(fragment, view, document);
    }

    /**
     * A calculator is a page on disk: its document gives the file's path instead of HTML, so the
     * page is loaded from that file.
     */
    static class DMPCalculatorDocumentController extends DMPDocumentController {

        DMPCalculatorDocumentController(DMPDocumentFragment fragment, View fragmentView, DMPDocument document) {
            super(fragment, fragmentView, document);
        }

        @Override
        public void loadContent() {
            // For a calculator this returns the page's file path rather than HTML.
            String path = mDocument.getHtmlContent(sqLiteDatabaseManager, null);
            // The web view must allow file access before it can load the file: URL built below.
            mWebview.getSettings().setAllowFileAccess(true);
            // Uri.fromFile gives a file: URI with the characters of the path escaped.
            mWebview.loadUrl(Uri.fromFile(new File(path)).toString());
        }
    }
}
