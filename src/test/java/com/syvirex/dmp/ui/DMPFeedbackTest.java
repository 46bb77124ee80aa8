package com.syvirex.dmp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Menu → Feedback: the form, Send only for a valid e-mail, sent with the logs to the feedback service. */
@RunWith(RobolectricTestRunner.class)
public class DMPFeedbackTest {

    /**
     * Starts one server that is shared by every test in the class, before any of them runs.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
    }

    @Test
    public void feedbackIsSentWithTheLogsAndARefusalOffersRetry() throws Exception {
        DMPMainActivity activity = DMPStart.launch();
        DMPStart.walk(activity, DMPStart.TO_HOME);
        DMPMenuTest.openMenu(activity);
        DMPMenuTest.tap(activity, "Feedback");

        View send = sendButton(activity);
        // With every field still empty, Send starts disabled.
        assertFalse(send.isEnabled());
        ((EditText) activity.findViewById(R.id.editTextName)).setText("Ann Reader");
        ((EditText) activity.findViewById(R.id.editTextEmail)).setText("ann@example");
        // With a name filled in, an e-mail with no dot after the @ still leaves Send disabled.
        assertFalse(send.isEnabled());
        ((EditText) activity.findViewById(R.id.editTextEmail)).setText("ann@example.org");
        assertTrue(send.isEnabled());
        ((EditText) activity.findViewById(R.id.editTextMsg)).setText("The dosing tables are great.");
        ((RatingBar) activity.findViewById(R.id.starContent)).setRating(5);
        ((RatingBar) activity.findViewById(R.id.starPresentation)).setRating(4);
        ((RatingBar) activity.findViewById(R.id.starTimeliness)).setRating(3);

        // The service refuses: an alert with the error and Retry; Retry once it takes feedback again.
        DMPStart.server.refuseFeedback(true);
        // Settling after the click lets the refused request and its alert finish before the screen
        // text is read.
        send.performClick();
        DMPStart.settle();
        String refused = DMPStart.screen();
        assertTrue(refused, refused.contains("Feedback cannot be taken now"));
        // The refusal recorded nothing, so the one submission checked below can only come from
        // Retry.
        assertTrue(DMPStart.server.feedback().isEmpty());
        DMPStart.server.refuseFeedback(false);
        // The Retry label comes from the fms library's string resources, not the app's own.
        DMPMenuTest.tap(activity, activity.getString(com.zalnolin.fmslib.R.string.fms_retry));
        String sent = DMPStart.screen();
        assertTrue(sent, sent.contains(activity.getString(R.string.dmp_feedback_sent_message)));

        // Exactly one accepted submission, so a retry that sent twice would fail here.
        assertEquals(1, DMPStart.server.feedback().size());
        JsonObject request = null;
        int logs = 0;
        // Each recorded submission holds a "parts" array. The part named "feedback" carries the
        // JSON request, and a part named "log" counts only when its size is above zero.
        for (JsonElement part : DMPStart.server.feedback().get(0).getAsJsonArray("parts")) {
            JsonObject p = part.getAsJsonObject();
            if (p.get("name").getAsString().equals("feedback")) {
                request = p.getAsJsonObject("json").getAsJsonObject("request");
            } else if (p.get("name").getAsString().equals("log") && p.get("size").getAsInt() > 0) {
                logs++;
            }
        }
        // Two non-empty log parts must go with the feedback.
        assertEquals(2, logs);
        assertEquals("front", request.get("kind").getAsString());
        assertEquals("ann@example.org", request.get("email").getAsString());
        assertEquals("The dosing tables are great.", request.get("text").getAsString());
        // The name is nested under "details" and is not a top-level field of the request.
        assertEquals("Ann Reader", request.getAsJsonObject("details").get("name").getAsString());
        // The three ratings map to the star bars set earlier: content 5, presentation 4,
        // timeliness 3.
        JsonObject ratings = request.getAsJsonObject("ratings");
        assertEquals(5, ratings.get("content").getAsInt());
        assertEquals(4, ratings.get("presentation").getAsInt());
        assertEquals(3, ratings.get("timeliness").getAsInt());
    }

    /** The bar item reading "Send". */
    static View sendButton(DMPMainActivity activity) {
        // Collects every view under the navigation bar and returns the first FMSBarButtonItem
        // whose texts include "Send". If there is none, it throws an AssertionError so the calling
        // test fails.
        List<View> views = new ArrayList<>();
        DMPStart.collect(activity.getNavigationController().getNavigationBar(), views);
        for (View view : views) {
            if (view instanceof FMSBarButtonItem && DMPStart.texts(view).contains("Send")) {
                return view;
            }
        }
        throw new AssertionError("No Send button");
    }
}
