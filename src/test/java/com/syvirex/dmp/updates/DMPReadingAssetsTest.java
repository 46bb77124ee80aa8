/*
 * Drives the app through first run into a partial install whose images stay online, then checks
 * four things in one sequence against the local test server. First, a thumbnail deleted from disk
 * is restored by the next update check and is no longer listed as not installed. Second, opening
 * an article fills the image cache and sets the image token cookie. Third, a second article's text
 * reaches its web view, with a POST to the document endpoint among the requests. Last, after
 * leaving the articles, a connection-returned event starts no on-demand download. Each step relies
 * on the state left by the one before.
 */
package com.syvirex.dmp.updates;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.syvirex.dmp.utils.rxbus.RxBus;
import com.syvirex.dmp.utils.rxbus.UpdateEvents;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

/**
 * Reading with images online (partial install): a missed asset is fetched again from the database's
 * asset-base and marked installed, an article's images are fetched on demand, an article with an
 * empty body is fetched from "document", and the image cookie from cldtoken is set for the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class DMPReadingAssetsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Starts the shared local server once for the class; it records every request it receives,
        // and later steps read that list by index.
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
    }

    @Test
    public void missedAssetsOnDemandImagesEmptyBodyAndCookie() throws Exception {
        DMPMainActivity activity = DMPStart.launch();
        // Reuses the standard first-run path but swaps the complete-install choice for the partial
        // one.
        DMPStart.walk(activity, DMPStart.TO_HOME.replace("Complete: all topics and images", "Partial: all topics, images online"));

        // The thumbnail folder sits beside the content's database file.
        File thumbnails = new File(DMPDatabaseHelper.getInstanceForContentId("dha").getFileToDb().getParentFile(), "thumbnail");
        // Takes the first .png; indexing throws if the folder has none, so the install must have
        // placed at least one thumbnail.
        File missed = thumbnails.listFiles((dir, name) -> name.endsWith(".png"))[0];
        assertTrue(missed.delete());
        // settle lets the update check's background work finish before the file and the
        // not-installed list are checked.
        DMPUpdateHelper.getInstance().checkForUpdates();
        DMPStart.settle();
        assertTrue(missed.getName(), missed.isFile());
        assertTrue(DMPDatabaseHelper.getInstanceForContentId("dha").getAllAssetsNotInstalled().stream()
                .noneMatch(asset -> asset.getAssetId().equals(missed.getName())));

        // Request count before the articles are opened, so later checks look only at requests made
        // from here on.
        int before = DMPStart.server.requests().size();
        activity.openDocumentWithAnchorAndTitle(new DMPDocumentId("dha", "T900001"), null, null, false);
        DMPStart.settle();
        File images = DMPStorageHelper.getInstance().getCachedCategoryFolder(AssetCategories.AssetCategoryImage);
        assertTrue(images.getPath(), images.list().length > 0);
        // The cookie is read for the local server's address.
        String cookie = CookieManager.getInstance().getCookie("http://127.0.0.1");
        assertTrue(String.valueOf(cookie), cookie != null && cookie.contains("__cld_token__"));

        activity.openDocumentWithAnchorAndTitle(new DMPDocumentId("dha", "T900003"), null, null, false);
        DMPStart.settle();
        DMPArticleFragment article = (DMPArticleFragment) activity.getNavigationController().getTopFragment();
        String html = shadowOf(article.mWebview).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Confirm elevated blood pressure"));
        // Only the requests made since the count above: both article openings must have produced
        // the document POST and an image GET.
        List<String> requests = DMPStart.server.requests().subList(before, DMPStart.server.requests().size());
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.matches("POST /mobl-content/.*/4/document")));
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.matches("GET /assets/dha/.*/image/.*")));

        // Once the articles are left, the connection coming back starts no download of their images.
        DMPStart.walk(activity, "back|back");
        // Collects only on-demand download start events sent on the bus while the subscription is
        // live.
        List<Object> starts = new ArrayList<>();
        Subscription watch = RxBus.getInstance().toObserverable()
                .filter(event -> event instanceof UpdateEvents.UpdateOnDemandAssetsDownloadStart).subscribe(starts::add);
        // Simulates the connection coming back while no article is open.
        RxBus.getInstance().send(new UpdateEvents.UpdateOnDemandWaitingForConnectionStop());
        DMPStart.settle();
        // Unsubscribing before the assert keeps later bus traffic out of the list.
        watch.unsubscribe();
        assertTrue(starts.toString(), starts.isEmpty());
    }
}
