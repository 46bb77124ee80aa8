package com.syvirex.dmp.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Search as a guest, from the content installed on the device: search as you type, results, key sections, recent searches, language. */
@RunWith(RobolectricTestRunner.class)
public class DMPSearchTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
    }

    @Test
    public void guestSearchesTheLocalContent() throws Exception {
        DMPMainActivity activity = DMPStart.launch();
        DMPStart.walk(activity, DMPStart.TO_HOME + "|Search");

        // Search as you type: the search table's phrase, and titles from the concordance (with synonyms).
        type("metf");
        assertEquals(List.of("metformin"), rows(R.id.layout_search_for));
        assertEquals(List.of("Metformin"), rows(R.id.layout_goto));
        type("pressure");
        assertTrue(rows(R.id.layout_goto).toString(), rows(R.id.layout_goto).contains("Hypertension in Adults"));
        // The query is typed again because "pressure" replaced the Metformin row.
        type("metf");
        tapRow(R.id.layout_goto, "Metformin");
        assertTrue(top(activity) instanceof DMPArticleFragment);
        assertEquals("T900002", top(activity).getArguments().getString("syvirexId"));

        // Full results from the search table: type label, leader and the section link; then key sections.
        home(activity);
        DMPStart.walk(activity, "Search");
        type("metformin");
        tapRow(R.id.layout_search_for, "metformin");
        await(() -> resultCount() > 0);
        String row = DMPStart.texts(resultRow(0));
        assertTrue(row, row.contains("Metformin") && row.contains("Biguanide for type 2 diabetes.") && row.contains("Renal Dosing"));
        assertEquals(View.GONE, find(R.id.offline_search_indicator).getVisibility());
        resultRow(0).findViewById(R.id.sectionsButton).performClick();
        DMPStart.settle();
        assertEquals(List.of("Dosing", "Renal Dosing", "Adverse Effects"), listRows(R.id.document_index_listview));
        ListView sections = (ListView) find(R.id.document_index_listview);
        // Position 1 is "Renal Dosing", which opens the article at the "renal-dosing" anchor.
        sections.performItemClick(sections.getAdapter().getView(1, null, sections), 1, 1);
        DMPStart.settle();
        assertEquals("renal-dosing", top(activity).getArguments().getString("anchorName"));

        // A word the search table lacks: the concordance search, with the offline indicator and the images tab.
        search(activity, "fibrillation");
        await(() -> resultCount() > 0);
        assertTrue(DMPStart.texts(resultRow(0)), DMPStart.texts(resultRow(0)).contains("Atrial Fibrillation"));
        assertEquals(View.VISIBLE, find(R.id.offline_search_indicator).getVisibility());
        // Results without the online search's state offer no filter, though the device is online.
        assertTrue(top(activity).getNavigationItem().getRightItems().isEmpty());
        DMPStart.perform(activity, activity.getString(R.string.search_result_images));
        DMPStart.settle();
        assertEquals(View.VISIBLE, find(R.id.searchresult_listview).getVisibility());

        // No results: said so, and not remembered.
        search(activity, "zebra");
        await(() -> find(R.id.searchresult_no_results).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, find(R.id.searchresult_no_results).getVisibility());

        // Recent searches: newest first, offered in the search screen, ten at most, kept across starts.
        home(activity);
        DMPStart.walk(activity, "Search");
        List<String> recent = listRows(R.id.search_previous_listview_view);
        // "zebra" is missing because searches without results are not saved. Newest comes first.
        assertEquals(List.of("fibrillation", "metformin"), recent);
        DMPStart.perform(activity, "Cancel");
        for (int i = 1; i <= 11; i++) {
            DMPSearchHistory.getInstance().saveToHistory("term " + i);
        }
        // The pause gives the saves time to reach storage before the history is read back by a
        // fresh instance.
        Thread.sleep(500);
        // Clearing the static singleton through reflection makes getInstance build a new one,
        // which has to load the history from storage the way a new start would.
        Field instance = DMPSearchHistory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        List<String> kept = DMPSearchHistory.getInstance().getSearchHistory();
        // Eleven terms were saved after two earlier searches, and only the newest ten remain:
        // "term 11" first, "term 2" last. "term 1" and both earlier searches are dropped.
        assertEquals(10, kept.size());
        assertEquals("term 11", kept.get(0));
        assertEquals("term 2", kept.get(9));

        // Search language: the content database's languages; the choice is stored and changes the field's hint.
        home(activity);
        DMPStart.walk(activity, "Search|Search language");
        assertEquals(List.of("English", "Español"), languages());
        ListView list = (ListView) find(R.id.listView);
        list.getAdapter().getView(1, null, list).performClick();
        DMPStart.settle();
        assertEquals("es", FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode"));
        assertEquals("Buscar temas, fármacos e imágenes", field().getHint().toString());
    }

    /** Lets the app settle until the condition holds (searches run in the background), at most about half a minute. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // When the tries run out this returns without failing, so callers assert afterwards to
        // report the timeout.
        for (int i = 0; i < 15 && !condition.getAsBoolean(); i++) {
            DMPStart.settle();
        }
    }

    static List<String> languages() {
        List<String> names = new ArrayList<>();
        ListView list = (ListView) find(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView)).getText().toString());
        }
        return names;
    }

    static int resultCount() {
        ListView list = (ListView) find(R.id.searchresult_article_listview);
        // Returns 0 before the results screen exists, so this can be used inside await.
        return list == null ? 0 : list.getAdapter().getCount();
    }

    /** A row of the results list, as the list's adapter makes it. */
    static View resultRow(int position) {
        ListView list = (ListView) find(R.id.searchresult_article_listview);
        // Passing a null convertView makes the adapter build a new row view rather than return the
        // one on screen.
        return list.getAdapter().getView(position, null, list);
    }

    static EditText field() {
        return (EditText) find(R.id.search_edittext);
    }

    static void type(String text) throws InterruptedException {
        field().setText(text);
        DMPStart.settle();
        // A hidden progress bar marks the suggestions for this text as loaded.
        await(() -> find(R.id.search_progressbar).getVisibility() != View.VISIBLE);
    }

    /** Back to the home screen, letting presented screens finish closing first. */
    static void home(DMPMainActivity activity) throws InterruptedException {
        // Advancing the main looper clock lets delayed dismissals finish before the stack is
        // popped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.getNavigationController().popToRootFragment(false);
        DMPStart.settle();
    }

    /** Types a query in a new search screen, from home, and submits it from the keyboard. */
    static void search(DMPMainActivity activity, String query) throws InterruptedException {
        home(activity);
        DMPStart.walk(activity, "Search");
        type(query);
        // This submits the query the way the keyboard's search key does.
        field().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        DMPStart.settle();
    }

    static FMSFragment top(DMPMainActivity activity) {
        return activity.getNavigationController().getTopFragment();
    }

    /** The view of an id, in the window added last that holds one. */
    static View find(int id) {
        View found = null;
        for (View root : DMPStart.roots()) {
            View view = root.findViewById(id);
            // A later window overrides an earlier match. If no window holds the id, the result is
            // null.
            found = view != null ? view : found;
        }
        return found;
    }

    static List<String> rows(int containerId) {
        List<String> texts = new ArrayList<>();
        ViewGroup container = (ViewGroup) find(containerId);
        for (int i = 0; i < container.getChildCount(); i++) {
            // Every child must hold a list_item text view.
            texts.add(((TextView) container.getChildAt(i).findViewById(R.id.list_item)).getText().toString());
        }
        return texts;
    }

    static List<String> listRows(int listId) {
        List<String> texts = new ArrayList<>();
        ListView list = (ListView) find(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // This reads each item's string form, not its rendered view.
            texts.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return texts;
    }

    static void tapRow(int containerId, String text) throws InterruptedException {
        ViewGroup container = (ViewGroup) find(containerId);
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            if (((TextView) row.findViewById(R.id.list_item)).getText().toString().equals(text)) {
                row.performClick();
                DMPStart.settle();
                return;
            }
        }
        // The failure message lists the rows that were shown.
        throw new AssertionError("No row " + text + " in " + rows(containerId));
    }
}
