/*
 * Tests search for a reader signed in through web sign-in, using the shared test server and the
 * helpers from DMPSearchTest. Test credentials are set on WebAuthProvider before the sign-in
 * button is clicked. The test then checks the completions request, paged search results and the
 * filter sheet. It then switches the server to failing online search and checks that suggestions
 * and results come from the device instead. The private helpers read and tap filter sheet rows and
 * scan the server's recorded requests.
 */
package com.syvirex.dmp.search;

import static com.syvirex.dmp.search.DMPSearchTest.await;
import static com.syvirex.dmp.search.DMPSearchTest.find;
import static com.syvirex.dmp.search.DMPSearchTest.home;
import static com.syvirex.dmp.search.DMPSearchTest.rows;
import static com.syvirex.dmp.search.DMPSearchTest.search;
import static com.syvirex.dmp.search.DMPSearchTest.top;
import static com.syvirex.dmp.search.DMPSearchTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.auth0.android.provider.WebAuthProvider;
import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.R;
import com.syvirex.dmp.account.DMPSignIn;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.DMPSearchResultFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Search with a web sign-in account: the completions and search APIs, paging, filters, and the local fallback when they fail. */
@RunWith(RobolectricTestRunner.class)
public class DMPOnlineSearchTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
        // The test credentials are static on WebAuthProvider, so they are cleared here to keep
        // them from outlasting this class.
        WebAuthProvider.setTestCredentials(null);
    }

    @Test
    public void signedInUserSearchesOnline() throws Exception {
        DMPMainActivity activity = DMPStart.launch();
        DMPStart.walk(activity, "Allow");
        // The same time, one hour from now, serves as both the token's expiry and the credentials'
        // expiry.
        long inAnHour = System.currentTimeMillis() + DMPSignIn.HOUR;
        // These credentials must be in place before the sign-in button is clicked below.
        WebAuthProvider.setTestCredentials(DMPSignIn.credentials(
                DMPSignIn.accessToken(inAnHour, "openid", "1", "cust-1|Northside Clinic|1"), "refresh-1", inAnHour));
        activity.findViewById(R.id.btn_auth0_sign_in).performClick();
        DMPStart.settle();
        // Each label separated by a bar is one step walked in turn, ending on the search screen.
        DMPStart.walk(activity, "Complete: all topics and images|Continue|OK|Search");

        // Search as you type from the completions API.
        type("hyperten");
        // The check matches a substring, so other parameters after the query still pass.
        assertTrue(requested("/medsapi/1/completions?query=hyperten"));
        assertEquals(List.of("Hypertension in Adults"), rows(R.id.layout_goto));
        // The goto row keeps the title's case, while the search-for suggestion is lower case.
        assertTrue(rows(R.id.layout_search_for).toString(), rows(R.id.layout_search_for).contains("hypertension in adults"));
        DMPStart.perform(activity, "Cancel");

        // Full results from the search API, a page at a time: the row after the last one asks for the next page.
        search(activity, "with");
        // await gives up silently after fifteen settles, so the assertions below are what fail if
        // results never arrive; find returns null until the results screen exists.
        await(() -> find(R.id.searchresult_article_listview) != null && ((ListView) find(R.id.searchresult_article_listview)).getAdapter().getCount() > 0);
        DMPSearchResultFragment results = (DMPSearchResultFragment) top(activity);
        ListView list = (ListView) find(R.id.searchresult_article_listview);
        assertEquals(View.GONE, find(R.id.offline_search_indicator).getVisibility());
        // Each pass renders the last row, waits for the count to change and checks the request:
        // pages 2 and 3 give three pages in all.
        for (int page = 2; page <= 3; page++) {
            int shown = list.getAdapter().getCount();
            // With a null convertView the adapter builds the row as the list would, and building
            // the last position is what asks for the next page.
            list.getAdapter().getView(shown - 1, null, list);
            await(() -> list.getAdapter().getCount() != shown);
            assertTrue(requested("/medsapi/1/search?page=" + page));
        }
        // Three pages together hold four rows.
        assertEquals(4, list.getAdapter().getCount());
        String rows = DMPStart.texts(DMPSearchTest.resultRow(0)) + DMPStart.texts(DMPSearchTest.resultRow(3));
        // Rows 0 and 3 are joined so that either expected text passes without fixing the row
        // order.
        assertTrue(rows, rows.contains("Biguanide for type 2 diabetes.") || rows.contains("Severity scoring and empiric antibiotics."));

        // Filters: the sheet lists the aggregations with counts; a toggle re-counts, Done searches again with it.
        results.getNavigationItem().getRightItems().get(0).performClick();
        await(() -> find(R.id.listView) != null);
        assertTrue(filterRows().toString(), filterRows().contains("Adults (4)") && filterRows().contains("Cardiology (2)"));
        tapFilter("Cardiology (2)");
        // After toggling Cardiology, Adults drops from 4 to 2 and the Children row disappears.
        await(() -> filterRows().contains("Adults (2)"));
        assertTrue(filterRows().toString(), filterRows().contains("Adults (2)") && !filterRows().contains("Children (1)"));
        DMPStart.perform(activity, activity.getString(R.string.fms_done));
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());

        // The APIs failing: suggestions and results come from the device, with the offline indicator.
        DMPStart.server.failOnlineSearch(true);
        home(activity);
        DMPStart.walk(activity, "Search");
        type("metf");
        type("metfo");
        assertEquals(List.of("Metformin"), rows(R.id.layout_goto));
        DMPStart.perform(activity, "Cancel");
        search(activity, "renal");
        await(() -> DMPSearchTest.resultCount() > 0);
        assertTrue(DMPStart.texts(DMPSearchTest.resultRow(0)), DMPStart.texts(DMPSearchTest.resultRow(0)).contains("Metformin"));
        // The indicator shows because these results came from the device.
        assertEquals(View.VISIBLE, find(R.id.offline_search_indicator).getVisibility());
    }

    /**
     * Builds each row through the adapter and reads the label from R.id.textView, in the form
     * "name (count)".
     */
    private static List<String> filterRows() {
        List<String> texts = new ArrayList<>();
        ListView sheet = (ListView) find(R.id.listView);
        for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
            texts.add(((TextView) sheet.getAdapter().getView(i, null, sheet).findViewById(R.id.textView)).getText().toString());
        }
        return texts;
    }

    /**
     * The label must match a row exactly; settling afterwards applies the re-count before the next
     * read.
     */
    private static void tapFilter(String text) throws InterruptedException {
        ListView sheet = (ListView) find(R.id.listView);
        sheet.getAdapter().getView(filterRows().indexOf(text), null, sheet).performClick();
        DMPStart.settle();
    }

    /**
     * True if any recorded request contains the path, whatever its order or how often it was made.
     */
    private static boolean requested(String path) {
        for (String request : DMPStart.server.requests()) {
            if (request.contains(path)) {
                return true;
            }
        }
        return false;
    }

}
