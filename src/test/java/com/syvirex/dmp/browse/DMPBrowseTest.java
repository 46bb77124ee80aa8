package com.syvirex.dmp.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import androidx.recyclerview.widget.RecyclerView;

import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.DHAFoldedHomeButtonFragment;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;
import com.syvirex.dmp.ui.fragments.DMPCalculatorListFragment;
import com.syvirex.dmp.ui.fragments.DMPCategoryTreeListFragment;
import com.syvirex.dmp.ui.fragments.DMPDocumentFragment;
import com.syvirex.dmp.ui.fragments.DMPDrugListFragment;
import com.zalnolin.fmslib.ui.FMSFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The browse jobs a guest reaches from the home screen: home buttons, category tree, calculators, drugs, tools, CME. */
@RunWith(RobolectricTestRunner.class)
public class DMPBrowseTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
    }

    @Test
    public void guestBrowsesFromTheHomeScreen() throws Exception {
        // No signIn here: the app runs as a guest, so dha-extra is never installed.
        DMPMainActivity activity = DMPStart.launch();
        DMPStart.walk(activity, DMPStart.TO_HOME);

        // Home buttons: "Browse Topics" is folded (its content set is installed), "Clinical Tools" is not
        // (dha-extra is missing) so its items show directly; no custom documents for a guest.
        String home = DMPStart.screen();
        for (String button : new String[]{"Bookmarks", "Browse Topics", "Calculators", "Drugs A-Z", "Drug Interaction Checker", "CME"}) {
            assertTrue(home, home.contains(button));
        }
        assertFalse(home, home.contains("Clinical Tools"));
        assertFalse(home, home.contains("Custom Skills"));

        // A folded group opens its sub-buttons; a sub-button opens its category, a topic of it opens.
        tap(activity, "Browse Topics");
        assertTrue(String.valueOf(top(activity)), top(activity) instanceof DHAFoldedHomeButtonFragment);
        assertTrue(DMPStart.screen(), DMPStart.screen().contains("Endocrinology"));
        tap(activity, "Cardiology");
        assertTrue(String.valueOf(top(activity)), top(activity) instanceof DMPCategoryTreeListFragment);
        String cardiology = DMPStart.screen();
        assertTrue(cardiology, cardiology.contains("Atrial Fibrillation") && cardiology.contains("Hypertension in Adults"));
        assertFalse(cardiology, cardiology.contains("Metformin"));
        // Back returns to the group's sub-buttons, where Endocrinology is.
        DMPStart.walk(activity, "back");
        tap(activity, "Endocrinology");
        assertTrue(DMPStart.screen(), DMPStart.screen().contains("Metformin"));
        tap(activity, "Metformin");
        assertTrue(String.valueOf(top(activity)), top(activity) instanceof DMPArticleFragment);
        // Each job starts again from the home screen.
        home(activity);

        // Calculators: A-Z with a section per letter; the filter keeps prefix and "contains" matches.
        tap(activity, "Calculators");
        assertTrue(String.valueOf(top(activity)), top(activity) instanceof DMPCalculatorListFragment);
        ListView calculators = top(activity).getView().findViewById(R.id.lv_calculator_list);
        // Section headers are rows of their own, so they sit in the list between the names.
        assertEquals(Arrays.asList("B", "Body Mass Index", "C", "CHA2DS2-VASc Score"), rows(calculators));
        // "ch" is a prefix of CHA2DS2-VASc Score only; its section header stays with it.
        DMPStart.walk(activity, "type:ch");
        assertEquals(Arrays.asList("C", "CHA2DS2-VASc Score"), rows(calculators));
        // "index" matches inside "Body Mass Index", not at its start.
        DMPStart.walk(activity, "type:index");
        assertEquals(Arrays.asList("B", "Body Mass Index"), rows(calculators));
        tapRow(calculators, "Body Mass Index");
        assertTrue(String.valueOf(top(activity)), top(activity) instanceof DMPDocumentFragment);
        home(activity);

        // Drug list: its title, the drug monographs only, the letter index, the filter; a drug opens.
        tap(activity, "Drugs A-Z");
        assertTrue(String.valueOf(top(activity)), top(activity) instanceof DMPDrugListFragment);
        assertEquals("Drugs A-Z", top(activity).getTitle());
        RecyclerView drugs = top(activity).getView().findViewById(R.id.fast_scroller_recycler);
        // One row: the list holds drug monographs only, and topics such as atrial fibrillation are
        // not among them.
        assertEquals(1, drugs.getAdapter().getItemCount());
        assertEquals(Arrays.asList("M"), Arrays.asList(((SectionIndexer) drugs.getAdapter()).getSections()));
        DMPStart.walk(activity, "type:fib");
        // "fib" is in no drug name, so nothing is left.
        assertEquals(0, drugs.getAdapter().getItemCount());
        DMPStart.walk(activity, "type:form");
        // "form" is inside "Metformin", so its one row comes back.
        assertEquals(1, drugs.getAdapter().getItemCount());
        tap(activity, "Metformin");
        assertTrue(String.valueOf(top(activity)), top(activity) instanceof DMPArticleFragment);
        home(activity);

        // Drug interaction checker: its page in a custom tab.
        tap(activity, "Drug Interaction Checker");
        assertEquals(activity.getString(R.string.syvirex_drug_interaction_checker_url), viewed(activity));

        // CME for an account that is not a web sign-in: the alert, then the about page.
        tap(activity, "CME");
        String alert = DMPStart.screen();
        assertTrue(alert, alert.contains(activity.getString(R.string.dmp_cme_network_login_title)));
        tap(activity, activity.getString(R.string.dmp_cme_network_login_continue));
        assertEquals(activity.getString(R.string.syvirex_about_cme_url), viewed(activity));

        // A category list given no category opens the tree at its top.
        activity.getNavigationController().push(new DMPCategoryTreeListFragment(), true);
        DMPStart.settle();
        assertTrue(DMPStart.screen(), DMPStart.screen().contains("Cardiology") && DMPStart.screen().contains("Endocrinology"));
    }

    static void tap(DMPMainActivity activity, String label) throws InterruptedException {
        DMPStart.perform(activity, label);
        // Runs work posted with a delay of up to a second, which settle alone would leave waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DMPStart.settle();
    }

    static FMSFragment top(DMPMainActivity activity) {
        return activity.getNavigationController().getTopFragment();
    }

    static void home(DMPMainActivity activity) throws InterruptedException {
        // Stops at one fragment: the home screen is the bottom of the navigation stack.
        while (activity.getNavigationController().getFragments().size() > 1) {
            DMPStart.walk(activity, "back");
        }
    }

    /** The URL the app last asked the system to show (a custom tab is a VIEW intent). */
    static String viewed(DMPMainActivity activity) {
        // Each call takes the next queued intent off the shadow, so consecutive calls see
        // successive starts.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /** The texts of a list's rows (section headers included), top to bottom. */
    static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // With no convertView, every row is built afresh from the adapter, so rows scrolled
            // out of view are read too.
            rows.add(DMPStart.texts(adapter.getView(i, null, list)).trim());
        }
        return rows;
    }

    static void tapRow(ListView list, String label) throws InterruptedException {
        // The label must be an exact row text. Header rows count, so the index is the adapter
        // position.
        int position = rows(list).indexOf(label);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        DMPStart.settle();
    }
}
