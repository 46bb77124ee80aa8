/*
 * Signs in with a test account, has the local server exclude one category for it, then opens
 * topics by id through the main activity and checks the HTML the article WebView last received.
 * Opening a topic from the excluded category must leave the home fragment on top, while an allowed
 * topic shows the account's note from the service. The note is then changed on the server and the
 * topic reopened twice under a German default locale, and the final page must show the new note.
 * The locale is restored in finally.
 */
package com.syvirex.dmp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.auth0.android.provider.WebAuthProvider;
import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.R;
import com.syvirex.dmp.browse.DMPBrowseAccountTest;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;
import com.zalnolin.fmslib.ui.FMSFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Locale;

/** Reading as a signed-in account: the topic's note from the service, and topics of the account's excluded categories. */
@RunWith(RobolectricTestRunner.class)
public class DMPReaderAccountTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        // Clears the test credentials so a later class in the same JVM does not start signed in.
        WebAuthProvider.setTestCredentials(null);
        DMPStart.stopServer();
    }

    @Test
    public void articleShowsItsNoteAndAnExcludedCategorysTopicDoesNotOpen() throws Exception {
        DMPBrowseAccountTest.signIn("reader-user", "openid");
        // Endocrinology, which holds the metformin topic, is excluded for this account.
        DMPStart.server.excludeCategory("reader-user", "6f1c2a52-0000-4000-8000-00000000c002");
        DMPMainActivity activity = DMPStart.launch();
        DMPStart.walk(activity, DMPBrowseAccountTest.SIGN_IN_TO_HOME);
        // The home fragment is kept to show that the excluded topic pushes nothing.
        FMSFragment home = activity.getNavigationController().getTopFragment();

        activity.openDocumentWithAnchorAndTitle(new DMPDocumentId("dha", DMPReaderTest.METFORMIN), null, null, false);
        DMPStart.settle();
        // Same fragment instance on top: the app declined to open the metformin topic.
        assertEquals(home, activity.getNavigationController().getTopFragment());

        activity.openDocumentWithAnchorAndTitle(new DMPDocumentId("dha", DMPReaderTest.AFIB), null, null, false);
        DMPStart.settle();
        FMSFragment article = activity.getNavigationController().getTopFragment();
        assertTrue(String.valueOf(article), article instanceof DMPArticleFragment);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((WebView) article.getView().findViewById(R.id.document_article_webview))
                .getLastLoadDataWithBaseURL();
        assertTrue(loaded.data, loaded.data.contains("<div class=\"note-text\">Local policy: refer all new atrial fibrillation patients"));

        // On a device in German, the cached note's date still goes out as RFC 1123 wants it, so a note
        // changed on the service is fetched while the cached one shows, and shows the next time.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            DMPStart.server.setTopicNote(DMPReaderTest.AFIB, "Local policy: anticoagulate first.");
            // Two back-and-reopen rounds; only the page from the second open is checked, after the
            // request made during the first has returned the changed note.
            for (int i = 0; i < 2; i++) {
                activity.onBackPressed();
                DMPStart.settle();
                activity.openDocumentWithAnchorAndTitle(new DMPDocumentId("dha", DMPReaderTest.AFIB), null, null, false);
                DMPStart.settle();
            }
        } finally {
            // The default locale is JVM-wide, so it is restored even when a step throws, keeping
            // later tests in their usual locale.
            Locale.setDefault(locale);
        }
        article = activity.getNavigationController().getTopFragment();
        loaded = shadowOf((WebView) article.getView().findViewById(R.id.document_article_webview)).getLastLoadDataWithBaseURL();
        assertTrue(loaded.data, loaded.data.contains("<div class=\"note-text\">Local policy: anticoagulate first."));
    }
}
