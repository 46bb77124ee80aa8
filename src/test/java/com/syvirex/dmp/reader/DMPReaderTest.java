/*
 * Shared harness and reading steps for articles: one static activity, launched once and walked to
 * home as a guest, is reused by every helper here and by DMPDocumentReaderTest. open pushes a
 * document by content set dha and id, settles the main thread and returns the top fragment. web,
 * page and bridge reach that fragment's article WebView and JavaScript bridge; tapLink and menu
 * drive links and the topic menu as a user would. The steps run inside one test in a fixed order,
 * because each leaves state such as history, files, settings and follow status that the next one
 * starts from.
 */
package com.syvirex.dmp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.fragments.bookmark.DMPHistoryStorage;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controllers.vReader.JavaScriptInterface;
import com.syvirex.dmp.ui.controllers.vReader.article.DMPDocumentIndexFragment;
import com.syvirex.dmp.ui.controls.expandableListView.NLevelItem;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;
import com.syvirex.dmp.ui.fragments.DMPFeedbackFragment;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Reading an article as a user opens it: rendering, section index, its menu and the links inside it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DMPReaderTest {

    /**
     * Ids of the two topics in the dha content set that the reading steps open; the account test
     * reuses them.
     */
    static final String AFIB = "T900001", METFORMIN = "T900002";
    /**
     * Set by the first home() call and never cleared, so both reader test classes and every helper
     * share this one activity across steps.
     */
    static DMPMainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
    }

    /** The app as a new user has it after installing everything: at home, as a guest. */
    static DMPMainActivity home() throws InterruptedException {
        // Launching and walking to home happen only once; later calls return the same activity on
        // whatever screen it was left, without navigating back.
        if (activity == null) {
            activity = DMPStart.launch();
            DMPStart.walk(activity, DMPStart.TO_HOME);
        }
        return activity;
    }

    static FMSFragment open(String syvirexId, String anchor) throws InterruptedException {
        // The anchor passes through unchanged and no title is given; settling lets the push
        // finish, so top() returns the new fragment, or the previous one if the app did not open
        // the document.
        home().openDocumentWithAnchorAndTitle(new DMPDocumentId("dha", syvirexId), anchor, null, false);
        DMPStart.settle();
        return top();
    }

    /** Lets the app's delayed work (posted with a delay on the main thread) run, as time passes. */
    static void later() throws InterruptedException {
        // Two seconds of main-looper time lets delayed work posted after domReady run, such as the
        // scroll to the anchor, and settle then drains whatever that work queued.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        DMPStart.settle();
    }

    static FMSFragment top() {
        return activity.getNavigationController().getTopFragment();
    }

    static ShadowWebView web(FMSFragment fragment) {
        return shadowOf((WebView) fragment.getView().findViewById(R.id.document_article_webview));
    }

    static String page(FMSFragment fragment) {
        return web(fragment).getLastLoadDataWithBaseURL().data;
    }

    /** What the page's script does on DOMContentLoaded: it tells the app through the bridge. */
    static JavaScriptInterface bridge(FMSFragment fragment) {
        // The app registers its bridge under the name JavaScriptInterface; calling its methods
        // directly plays the part of the page's script.
        return (JavaScriptInterface) web(fragment).getJavascriptInterface("JavaScriptInterface");
    }

    static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture and no headers, which is enough for the WebView
        // client to decide on the link from its URL alone.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    /** Taps a link inside the topic: the WebView asks its client whether to load it. */
    static boolean tapLink(FMSFragment fragment, String url) throws InterruptedException {
        WebView view = (WebView) fragment.getView().findViewById(R.id.document_article_webview);
        // Calls the client's shouldOverrideUrlLoading directly; true means the app handled the
        // link itself instead of letting the WebView load it.
        boolean handled = web(fragment).getWebViewClient().shouldOverrideUrlLoading(view, request(url));
        DMPStart.settle();
        return handled;
    }

    /**
     * Opens the topic's "more" menu (a popup list) and taps the item with this title; with null, leaves it open.
     * Returns what the popup showed.
     */
    static String menu(String title) throws InterruptedException {
        // The "more" item is the bar's right-most button.
        List<View> bar = new ArrayList<>();
        DMPStart.collect(activity.getNavigationController().getNavigationBar(), bar);
        // Keeps the last bar button collected, which relies on collect returning views in layout
        // order so the right-most comes last; with no bar buttons, more stays null and the click
        // throws.
        View more = null;
        for (View view : bar) {
            if (view instanceof FMSBarButtonItem) {
                more = view;
            }
        }
        FMSFragment shown = top();
        more.performClick();
        DMPStart.settle();
        // Tapping more must only open a popup and never navigate away from the topic.
        assertEquals("the more button left the topic", shown, top());
        ListView popup = null;
        List<View> now = new ArrayList<>();
        // The popup sits in its own window, so every root view is searched, and a ListView whose
        // texts include Share is taken as the menu.
        for (View root : DMPStart.roots()) {
            DMPStart.collect(root, now);
        }
        for (View view : now) {
            if (view instanceof ListView && DMPStart.texts(view).contains("Share")) {
                popup = (ListView) view;
            }
        }
        assertNotNull("the more button shows no menu", popup);
        String shownItems = DMPStart.texts(popup);
        // With a null title, a back key down and up on the popup's root closes it without choosing
        // anything.
        if (title == null) {
            popup.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            popup.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else {
            for (int i = 0; i < popup.getChildCount(); i++) {
                if (DMPStart.texts(popup.getChildAt(i)).contains(title)) {
                    // Child i is only a visible row, so its adapter position adds the first
                    // visible position; a row counts as a match when its text contains the title.
                    int position = popup.getFirstVisiblePosition() + i;
                    popup.performItemClick(popup.getChildAt(i), position, popup.getItemIdAtPosition(position));
                }
            }
        }
        DMPStart.settle();
        // The items are read before the tap, so the caller sees the menu as it was when the tap
        // was made.
        return shownItems;
    }

    /**
     * Robolectric makes a new application for each test method while the app keeps JVM-wide
     * singletons, so the jobs run as steps of one test, each from the screen the step before left.
     */
    @Test
    public void readingJobs() throws Exception {
        // Opens AFIB at the stroke-risk anchor from a fresh home screen; later steps reopen the
        // same topic from wherever this one left off.
        articleRendersFromItsTemplateWithNoteImageAndFontAndOpensAtTheAnchor();
        sectionIndexListsTheSectionsMarksTheVisibleOneAndScrollsToTheTappedOne();
        linksInsideATopicOpenTopicsAtTheAnchorAVideoPlayerAndACustomTab();
        // Runs after the link step; it deletes the topic's image and sets the font size to 24, and
        // neither is undone, so the menu step after it sees both changes.
        darkModeMarksThePageAndAMissingImageIsDownloadedOnDemand();
        topicMenuSharesFindsShowsAboutFollowsAndSendsFeedbackWithAScreenshot();
    }

    void articleRendersFromItsTemplateWithNoteImageAndFontAndOpensAtTheAnchor() throws Exception {
        FMSFragment article = open(AFIB, "stroke-risk");
        assertTrue(top().getClass().getName(), article instanceof DMPArticleFragment);
        assertTrue(DMPStart.screen(), DMPStart.screen().contains("Atrial Fibrillation"));

        ShadowWebView.LoadDataWithBaseURL loaded = web(article).getLastLoadDataWithBaseURL();
        // The base URL is the dha folder's file URI plus a slash, so the script, CSS and image/
        // paths in the page resolve inside the installed content.
        assertEquals(Uri.fromFile(new File(activity.getFilesDir(), "dha")) + "/", loaded.baseUrl);
        String html = loaded.data;
        assertTrue(html, html.contains("<script src=\"dmpsupport.js\">"));
        assertTrue(html, html.contains("href=\"css/dmp.css\""));
        assertTrue(html, html.contains("font-size: 18px"));
        assertTrue(html, html.contains("The pulse is irregularly irregular."));
        // Topic notes come with the account's access token; a guest has none, so no note.
        assertFalse(html, html.contains("class=\"note\""));
        assertTrue(html, html.contains("src=\"image/ecg-afib.png\""));
        assertFalse(html, html.contains("class=\"dark\""));
        assertTrue(new File(activity.getFilesDir(), "dha/dmpsupport.js").exists());

        // domReady followed by later() runs the delayed work: the page is scrolled to the anchor
        // given to open, and a javascript: URL asks the page for its sections.
        bridge(article).domReady();
        later();
        assertEquals("scrollToDiv('#stroke-risk',0,0);", web(article).getLastEvaluatedJavascript());
        assertEquals("javascript: JavaScriptInterface.getSections( getSections() );", web(article).getLastLoadedUrl());

        List<DMPHistoryStorage.DMPHistoryItem> history = DMPHistoryStorage.getInstance().getHistory();
        // Opening appends the topic to history, and the newest entry holds the packed id of dha
        // and AFIB.
        assertEquals(Integer.valueOf(new DMPDocumentId("dha", AFIB).getPackedId()), history.get(history.size() - 1).getDocumentId());
    }

    void darkModeMarksThePageAndAMissingImageIsDownloadedOnDemand() throws Exception {
        home();
        File image = new File(activity.getFilesDir(), "dha/image/ecg-afib.png");
        // With the installed image deleted, the page points it at placeholder.png and a
        // changeImgSrc call is queued with the image file's name, as checked below.
        assertTrue(image.delete());
        // Dark mode and the font size are set before opening, so the page is generated with the
        // dark class and 24px text.
        DMPApplication.getInstance().setSystemDarkMode(android.content.res.Configuration.UI_MODE_NIGHT_YES);
        com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings.getInstance().setFontSize(24);
        try {
            FMSFragment article = open(AFIB, null);
            String html = page(article);
            assertTrue(html, html.contains("<html class=\"dark\">"));
            assertTrue(html, html.contains("font-size: 24px"));
            assertTrue(html, html.contains("src=\"placeholder.png\""));
            String js = web(article).getLastEvaluatedJavascript();
            assertTrue(js, js != null && js.startsWith("changeImgSrc('") && js.endsWith("ecg-afib.png');"));
        } finally {
            // Only dark mode is reset here; the font size stays at 24.
            DMPApplication.getInstance().setSystemDarkMode(android.content.res.Configuration.UI_MODE_NIGHT_NO);
        }
    }

    void sectionIndexListsTheSectionsMarksTheVisibleOneAndScrollsToTheTappedOne() throws Exception {
        DMPArticleFragment article = (DMPArticleFragment) open(AFIB, null);
        View index = article.getView().findViewById(R.id.sectionsImageView);
        // The index button's visibility is checked only after domReady and the delayed work have
        // run.
        bridge(article).showIndexButton();
        bridge(article).domReady();
        later();
        assertEquals(View.VISIBLE, index.getVisibility());
        // What the page's getSections() hands back: h2 sections, one with h3 sub-sections.
        bridge(article).getSections("[{\"anchor_name\":\"overview\",\"title\":\"Overview\"},"
                + "{\"anchor_name\":\"stroke-risk\",\"title\":\"Stroke Risk\",\"hasItems\":\"true\","
                + "\"Items\":[{\"anchor_name\":\"scores\",\"title\":\"Scores\"}]},"
                + "{\"anchor_name\":\"management\",\"title\":\"Management\"}]");

        // Tapping the index asks the page which section is visible; answering that script's
        // callback with the JSON string "stroke-risk" marks the section, and its title then shows
        // on screen.
        index.performClick();
        DMPStart.settle();
        web(article).getLastEvaluatedJavascriptCallback().onReceiveValue("\"stroke-risk\"");
        DMPStart.settle();
        assertTrue(DMPStart.screen(), DMPStart.screen().contains("Stroke Risk"));
        ListView list = null;
        for (View root : DMPStart.roots()) {
            ListView found = root.findViewById(R.id.document_index_listview);
            list = found != null ? found : list;
        }
        assertNotNull(list);
        StringBuilder titles = new StringBuilder();
        // Titles are read from the adapter's NLevelItems in order; sub-items may sit between
        // Stroke Risk and Management, so only the start and end of the joined string are checked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.append(((NLevelItem) list.getAdapter().getItem(i)).getWrappedObject().getTitle()).append('|');
        }
        assertTrue(titles.toString(), titles.toString().startsWith("Overview|Stroke Risk|") && titles.toString().endsWith("Management|"));
        // Only the row of the visible section is bold; every other row, sub-items included, must
        // not be.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            NLevelItem item = (NLevelItem) list.getAdapter().getItem(i);
            TextView title = item.getView().findViewById(R.id.textView);
            Typeface face = title.getTypeface();
            boolean bold = face != null && face.isBold();
            assertEquals(titles + " " + i, item.getWrappedObject().getAnchorName().equals("stroke-risk"), bold);
        }

        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((NLevelItem) list.getAdapter().getItem(i)).getWrappedObject().getTitle().equals("Management")) {
                // Tapping the Management row scrolls the page through a javascript: URL carrying
                // its anchor.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        DMPStart.settle();
        assertEquals("javascript:scrollToDiv('#management', 0);", web(article).getLastLoadedUrl());
    }

    void topicMenuSharesFindsShowsAboutFollowsAndSendsFeedbackWithAScreenshot() throws Exception {
        DMPArticleFragment article = (DMPArticleFragment) open(AFIB, null);

        // Share starts a chooser whose EXTRA_INTENT is an ACTION_SEND with the topic title in the
        // subject, and the title plus the topic's URL on the server in the text.
        menu("Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Shared topic: Atrial Fibrillation", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Atrial Fibrillation\nhttp://127.0.0.1:18765/topics/T900001", share.getStringExtra(Intent.EXTRA_TEXT));

        menu("About This Topic");
        // About This Topic is handled by the page's own script rather than a new screen.
        assertEquals("showAboutThisTopic();", web(article).getLastEvaluatedJavascript());

        // Find in Topic shows the search bar and hides the section index button, and the bar's
        // close button hides the bar again.
        menu("Find in Topic");
        View bar = article.getView().findViewById(R.id.searchBarContainer);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, article.getView().findViewById(R.id.sectionsImageView).getVisibility());
        article.getView().findViewById(R.id.searchBarCloseButton).performClick();
        DMPStart.settle();
        assertEquals(View.GONE, bar.getVisibility());

        // Each menu call returns the items shown before its tap, so Unfollow Topic appearing in
        // the second call shows the first tap followed the topic; menu(null) only looks and then
        // closes the popup.
        assertTrue(menu("Follow Topic").contains("Follow Topic"));
        assertTrue(menu("Unfollow Topic").contains("Unfollow Topic"));
        assertTrue(menu(null).contains("Follow Topic"));

        // Feedback first asks about a screenshot; answering Yes writes screenshot.png to the cache
        // directory and opens the feedback screen.
        menu("Topic Feedback");
        assertTrue(DMPStart.screen(), DMPStart.screen().contains("Include a screenshot of this topic with your feedback?"));
        DMPStart.perform(activity, "Yes");
        DMPStart.settle();
        assertTrue(top().getClass().getName(), top() instanceof DMPFeedbackFragment);
        File screenshot = new File(activity.getCacheDir(), "screenshot.png");
        assertTrue(screenshot.length() > 0);
    }

    void linksInsideATopicOpenTopicsAtTheAnchorAVideoPlayerAndACustomTab() throws Exception {
        FMSFragment article = open(AFIB, null);
        // The packed id of dha and METFORMIN is the number that dmpr links carry ahead of the #
        // anchor.
        int metformin = new DMPDocumentId("dha", METFORMIN).getPackedId();

        // A dmpr link opens by packed id, and the new fragment's arguments hold docId and the
        // anchor without its #.
        assertTrue(tapLink(article, "dmpr://" + metformin + "#dosing"));
        assertEquals(metformin, top().getArguments().getInt("docId"));
        assertEquals("dosing", top().getArguments().getString("anchorName"));

        // A dmpe link names the topic by its id string instead, and here the anchor argument keeps
        // its leading #.
        assertTrue(tapLink(article, "dmpe://T900001#management"));
        assertEquals(AFIB, top().getArguments().getString("syvirexId"));
        assertEquals("#management", top().getArguments().getString("anchorName"));

        assertTrue(tapLink(article, "video:http://127.0.0.1:18765/media/ecg.mp4"));
        Intent video = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/*", video.getType());
        assertEquals("http://127.0.0.1:18765/media/ecg.mp4", video.getDataString());

        // Any other web URL opens in a custom tab, which is a direct VIEW intent carrying the
        // custom tabs session extra.
        assertTrue(tapLink(article, "https://www.example.org/guideline"));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://www.example.org/guideline", tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }
}
