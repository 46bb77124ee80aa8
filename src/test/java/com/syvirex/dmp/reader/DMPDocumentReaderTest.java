/*
 * Drives document reading through the main activity shared with DMPReaderTest, whose static
 * helpers open a document by id, read the article WebView's last page through its shadow, and feed
 * link taps to the WebView client. A local HTTP server started before the class answers every
 * path: a small PDF for paths ending in .pdf and a one-line HTML page for anything else, so PDF
 * and web links reach real responses. The single test runs the reading steps in a fixed order,
 * because each reuses the activity and app state the step before left. The last step cuts the
 * network and changes the operating mode, so it has to stay last.
 */
package com.syvirex.dmp.reader;

import static com.syvirex.dmp.reader.DMPReaderTest.activity;
import static com.syvirex.dmp.reader.DMPReaderTest.open;
import static com.syvirex.dmp.reader.DMPReaderTest.page;
import static com.syvirex.dmp.reader.DMPReaderTest.tapLink;
import static com.syvirex.dmp.reader.DMPReaderTest.top;
import static com.syvirex.dmp.reader.DMPReaderTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.data.fragments.bookmark.DMPHistoryStorage;
import com.syvirex.dmp.ui.PdfViewActivity;
import com.syvirex.dmp.ui.fragments.DMPDocumentFragment;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSSimpleWebBrowser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Image and calculator documents, the links in them (PDF, web page, mail, phone), and a topic offline. */
@RunWith(RobolectricTestRunner.class)
public class DMPDocumentReaderTest {

    /** A web site the documents link to: a PDF leaflet and an HTML page. */
    static HttpServer site;
    /**
     * Response body for any .pdf path; the PDF step compares the downloaded file's length with
     * this array's length, so the two stay consistent when these bytes change.
     */
    static final byte[] PDF = "%PDF-1.4\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
        // Port 0 lets the system pick a free port, which siteUrl reads back from the bound
        // address; a backlog of 0 means the system default.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path, and only the .pdf suffix decides the body and content
        // type, so the guideline pages and any other path all get the same HTML.
        site.createContext("/", exchange -> {
            boolean pdf = exchange.getRequestURI().getPath().endsWith(".pdf");
            byte[] body = pdf ? PDF : "<html><body>Guideline</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", pdf ? "application/pdf" : "text/html");
            // The body length is known up front, so it is sent as a fixed Content-Length before
            // writing; closing the stream in try-with-resources ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        site.start();
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the site at once, before the app's server is stopped, reversing the
        // start order.
        site.stop(0);
        DMPStart.stopServer();
    }

    static String siteUrl(String path) {
        return "http://127.0.0.1:" + site.getAddress().getPort() + path;
    }

    /**
     * Robolectric makes a new application for each test method while the app keeps JVM-wide
     * singletons, so the jobs run as steps of one test, each from the screen the step before left.
     */
    @Test
    public void readingJobs() throws Exception {
        // The first step's open() launches the shared activity and walks it to home if no earlier
        // test in this JVM already did.
        imageDocumentShowsTitleImageDescriptionCopyrightAndSource();
        calculatorDocumentLoadsItsPageFromTheCalculatorFolder();
        pdfLinkOpensPdfViewActivityWhichDownloadsIt();
        webLinkOpensTheInAppBrowserWithBackForwardReloadAndClose();
        mailAndPhoneLinksOpenTheirApps();
        // Kept last: it marks Wi-Fi and mobile disconnected and sets the MINIMAL operating mode,
        // and nothing resets either afterwards.
        topicWithoutBodyOfflineShowsInstallIncompleteOrOnlineOnlyAlert();
    }

    void imageDocumentShowsTitleImageDescriptionCopyrightAndSource() throws Exception {
        FMSFragment document = open("IMG-900201", null);
        assertTrue(top().getClass().getName(), document instanceof DMPDocumentFragment);
        assertTrue(DMPStart.screen(), DMPStart.screen().contains("ECG in atrial fibrillation"));
        String html = page(document);
        assertTrue(html, html.contains("<h1>ECG in atrial fibrillation</h1>"));
        assertTrue(html, html.contains("ecg-afib.png\">"));
        assertTrue(html, html.contains("<p class=\"description\">Absent P waves with an irregular ventricular response.</p>"));
        assertTrue(html, html.contains("<p class=\"copyright\">Stand-in corpus</p>"));
        assertTrue(html, html.contains("<p class=\"source\">Fixture drawing</p>"));
        // The base URL is the dha folder under the files directory with a trailing slash, so
        // relative paths in the page resolve inside it.
        assertEquals("file:///" + new File(activity.getFilesDir(), "dha") + "/", web(document).getLastLoadDataWithBaseURL().baseUrl);
        java.util.List<DMPHistoryStorage.DMPHistoryItem> history = DMPHistoryStorage.getInstance().getHistory();
        // Opening the document makes it the newest history entry, stored as the packed id of
        // content set dha and the document id.
        assertEquals(Integer.valueOf(new com.syvirex.dmp.data.DMPDocumentId("dha", "IMG-900201").getPackedId()), history.get(history.size() - 1).getDocumentId());
    }

    /**
     * A calculator document is loaded as a file URL instead of generated HTML: its page has to
     * exist under dha/calculator/resources, and the WebView's last loaded URL is that file's URI.
     */
    void calculatorDocumentLoadsItsPageFromTheCalculatorFolder() throws Exception {
        FMSFragment document = open("C900301", null);
        assertTrue(DMPStart.screen(), DMPStart.screen().contains("Body Mass Index"));
        File page = new File(activity.getFilesDir(), "dha/calculator/resources/bmi.htm");
        assertTrue(page.exists());
        assertEquals(android.net.Uri.fromFile(page).toString(), web(document).getLastLoadedUrl());
    }

    /**
     * Tapping a PDF link must be handled by the app, meaning the client returns true, and must
     * start PdfViewActivity with the remote URL in the remoteUrlOfPdf extra and the type
     * jreader/pdf.
     */
    void pdfLinkOpensPdfViewActivityWhichDownloadsIt() throws Exception {
        FMSFragment document = open("C900302", null);
        String url = siteUrl("/leaflets/anticoagulation.pdf");
        assertTrue(tapLink(document, url));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("remoteUrlOfPdf"));
        assertEquals("jreader/pdf", intent.getType());

        // The captured intent is handed to a real PdfViewActivity, which downloads from the local
        // site into pdf/ under its cache directory and uses the URL's last path segment as both
        // file name and title.
        PdfViewActivity viewer = Robolectric.buildActivity(PdfViewActivity.class, intent).setup().get();
        DMPStart.settle();
        File downloaded = new File(viewer.getCacheDir(), "pdf/anticoagulation.pdf");
        // Equal lengths show the whole response body was written to the file.
        assertEquals(PDF.length, downloaded.length());
        assertEquals("anticoagulation.pdf", viewer.getTitle().toString());
        // Robolectric has no PDF renderer: the viewer then says it cannot show the file.
        assertEquals(View.GONE, viewer.findViewById(R.id.pdf_progress).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.pdf_error).getVisibility());
    }

    /**
     * A plain web link opens the in-app browser fragment instead of an outside app.
     */
    void webLinkOpensTheInAppBrowserWithBackForwardReloadAndClose() throws Exception {
        FMSFragment document = open("IMG-900202", null);
        String url = siteUrl("/guidelines/bp.html");
        assertTrue(tapLink(document, url));
        FMSSimpleWebBrowser browser = null;
        // The loop keeps the last FMSSimpleWebBrowser among the support fragments, so if several
        // exist the newest one listed is checked.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            browser = f instanceof FMSSimpleWebBrowser ? (FMSSimpleWebBrowser) f : browser;
        }
        assertTrue("no browser shown", browser != null);
        WebView view = browser.getView().findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(view);
        assertEquals(url, shadow.getLastLoadedUrl());

        java.util.List<View> toolbar = buttons(browser.getView().findViewById(R.id.toolbar));
        java.util.List<View> close = buttons(browser.getView().findViewById(R.id.navigationBar));
        // The toolbar has three bar buttons, which the checks below take as back, forward and
        // reload in that order, and the navigation bar has one, the close button.
        assertEquals(3, toolbar.size());
        assertEquals(1, close.size());
        // The user follows a link on the page: a second page in the browser's history.
        shadow.pushEntryToHistory(url);
        shadow.pushEntryToHistory(siteUrl("/guidelines/next.html"));
        shadow.getWebViewClient().onPageFinished(view, siteUrl("/guidelines/next.html"));
        assertTrue(toolbar.get(0).isEnabled());
        assertTrue(!toolbar.get(1).isEnabled());
        // Each toolbar button is clicked once, and the shadow's counters below show one goBack,
        // one goForward and one reload reached the WebView.
        for (View button : toolbar) {
            button.performClick();
            DMPStart.settle();
        }
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(1, shadow.getGoForwardInvocations());
        assertEquals(1, shadow.getReloadInvocations());
        // Closing loads about:blank and clears the history; isRemoving or not added covers both a
        // removal still pending and one already done.
        close.get(0).performClick();
        DMPStart.settle();
        assertEquals("about:blank", shadow.getLastLoadedUrl());
        assertTrue(shadow.wasClearHistoryCalled());
        assertTrue(browser.isRemoving() || !browser.isAdded());
    }

    /**
     * Collects every view under the bar and keeps only FMSBarButtonItem views, in the order
     * DMPStart.collect returns them, which the browser step relies on for button positions.
     */
    static java.util.List<View> buttons(View bar) {
        java.util.List<View> views = new java.util.ArrayList<>(), buttons = new java.util.ArrayList<>();
        DMPStart.collect(bar, views);
        for (View v : views) {
            if (v instanceof com.zalnolin.fmslib.ui.FMSBarButtonItem) {
                buttons.add(v);
            }
        }
        return buttons;
    }

    /**
     * Mail and phone links go out wrapped: the started intent carries the real intent in
     * EXTRA_INTENT, as a chooser does.
     */
    void mailAndPhoneLinksOpenTheirApps() throws Exception {
        FMSFragment document = open("IMG-900201", null);
        assertTrue(tapLink(document, "mailto:clinic@example.org"));
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mailto address ends up as the first entry of the EXTRA_EMAIL array, while the tel
        // link below keeps its URI as the dial intent's data.
        assertEquals("clinic@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(tapLink(document, "tel:+15550100"));
        Intent dial = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
    }

    void topicWithoutBodyOfflineShowsInstallIncompleteOrOnlineOnlyAlert() throws Exception {
        // Goes back to the shared activity's current screen before the network is cut; both Wi-Fi
        // and mobile are then marked disconnected through the shadow ConnectivityManager.
        DMPReaderTest.home();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        // In the default operating mode, a topic with no body while offline shows the
        // install-incomplete alert, which OK dismisses before the next try.
        open("T900003", null);
        assertTrue(DMPStart.screen(), DMPStart.screen().contains(activity.getString(R.string.alert_install_incomplete_title)));
        DMPStart.perform(activity, "OK");
        DMPStart.settle();

        // Switching to MINIMAL turns the same offline case into the online-only alert; the mode is
        // not restored afterwards.
        DMPDataModule.getInstance().provideNewOperatingMode().set(DMPOperatingMode.MINIMAL);
        open("T900003", null);
        assertTrue(DMPStart.screen(), DMPStart.screen().contains(activity.getString(R.string.alert_online_only_title)));
    }
}
