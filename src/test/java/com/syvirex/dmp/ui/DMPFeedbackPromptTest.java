/*
 * Tests the feedback prompt for a signed-in reader. After signing in with credentials valid for a
 * day, the test seeds the tracker file's count and opens Metformin from the drug list to add
 * views. The prompt activity's intent is captured once and then rebuilt with Robolectric for each
 * branch: remind me later, rating through the store app or the web page, the not-really form
 * posted to the test server, and recreation with the form open. The two stored last-track times
 * are rewound to let a view count again, and count reads the tracker file's JSON after each step.
 */
package com.syvirex.dmp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.auth0.android.provider.WebAuthProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.R;
import com.syvirex.dmp.account.DMPSignIn;
import com.zalnolin.fmslib.FMSFeedbackPromptTracker;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSPromptForFeedbackActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * The feedback prompt of a signed-in reader: after enough topic views (at most two counted per two
 * hours) it asks whether they like the app; yes offers rating, not really opens the form sent as "pff",
 * remind me later defers.
 */
@RunWith(RobolectricTestRunner.class)
public class DMPFeedbackPromptTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
        WebAuthProvider.setTestCredentials(null);
    }

    @Test
    public void promptAfterEnoughTopicViewsLeadsToRatingOrFeedback() throws Exception {
        DMPMainActivity activity = DMPStart.launch();
        DMPStart.walk(activity, "Allow");
        long inADay = System.currentTimeMillis() + 24 * 3600_000L;
        WebAuthProvider.setTestCredentials(DMPSignIn.credentials(
                DMPSignIn.accessToken(inADay, "openid", "1", "cust-n|Northside Clinic|1"), "refresh-1", inADay));
        activity.findViewById(R.id.btn_auth0_sign_in).performClick();
        DMPStart.settle();
        DMPStart.walk(activity, "Complete: all topics and images|Continue|OK");

        // Earlier use counted eight views; two more views (two hours apart from any before) prompt.
        File trackerFile = new File(FMSFeedbackPromptTracker.getUri().getPath());
        // The count is written straight to the tracker file so that only two views are needed to
        // reach the prompt.
        FMSFile.saveStringToFile(trackerFile, "{\"trackingCount\":8}");
        DMPMenuTest.tap(activity, "Drugs A-Z");
        openMetformin(activity);
        // One view raises 8 to 9, and no activity has been started yet.
        assertEquals(9, count(trackerFile));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        openMetformin(activity);
        // The second counted view starts the prompt. Only its intent is recorded, so the activity
        // is built from this intent in later steps.
        Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FMSPromptForFeedbackActivity.class.getName(), prompt.getComponent().getClassName());
        // A third view within two hours is not counted.
        openMetformin(activity);
        // The third view within two hours leaves the count at 10.
        assertEquals(10, count(trackerFile));

        // Remind me later: nothing is sent, counting starts again.
        FMSPromptForFeedbackActivity later = Robolectric.buildActivity(FMSPromptForFeedbackActivity.class, prompt).setup().get();
        DMPStart.settle();
        assertTrue(DMPStart.screen(), DMPStart.screen().contains("Do you like"));
        DMPMenuTest.tap(activity, "Remind me later");
        assertTrue(later.isFinishing());
        // Deferring resets the count to 0.
        assertEquals(0, count(trackerFile));
        // Three hours later the next view counts again.
        long threeHoursAgo = System.currentTimeMillis() - 3 * 3600_000L;
        // Both stored track times are moved three hours back, past the two-hour window, so the
        // next view counts and the count goes from 0 to 1.
        FMSPreferences.setPreferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, "fmsfeedback-last-track-ms-0", threeHoursAgo);
        FMSPreferences.setPreferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, "fmsfeedback-last-track-ms-1", threeHoursAgo);
        openMetformin(activity);
        assertEquals(1, count(trackerFile));

        // Yes → Rate now: the store app; without one, the store page in a custom tab.
        Robolectric.buildActivity(FMSPromptForFeedbackActivity.class, prompt).setup();
        DMPStart.settle();
        DMPMenuTest.tap(activity, "Yes!");
        DMPMenuTest.tap(activity, "Rate now");
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With no activity checking, the market intent with the app's package is recorded as it
        // is.
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), store.getData());
        // Robolectric now refuses intents that no activity resolves. Only the web URL is given a
        // ResolveInfo, so the store page is what gets opened.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        Robolectric.buildActivity(FMSPromptForFeedbackActivity.class, prompt).setup();
        DMPStart.settle();
        DMPMenuTest.tap(activity, "Yes!");
        DMPMenuTest.tap(activity, "Rate now");
        Intent tab = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(web.getDataString(), tab.getDataString());
        // Checking is turned off again so later steps start activities as before.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // Not really → the form; sent as "pff" with the answer.
        Robolectric.buildActivity(FMSPromptForFeedbackActivity.class, prompt).setup();
        DMPStart.settle();
        DMPMenuTest.tap(activity, "Not really");
        // The form is read from the window added last.
        EditText reasons = (EditText) DMPStart.roots().get(DMPStart.roots().size() - 1).findViewById(R.id.edt_feedback_form_extra_reasons);
        reasons.setText("Too few topics.");
        EditText email = (EditText) DMPStart.roots().get(DMPStart.roots().size() - 1).findViewById(R.id.edt_feedback_form_email);
        email.setText("ann@example.org");
        DMPMenuTest.tap(activity, "Send");
        assertTrue(DMPStart.screen(), DMPStart.screen().contains("Thank you for your feedback!"));
        JsonObject request = null;
        // The test server records the post as multipart, and the request object is taken from the
        // part named "feedback".
        for (JsonElement part : DMPStart.server.feedback().get(0).getAsJsonArray("parts")) {
            if (part.getAsJsonObject().get("name").getAsString().equals("feedback")) {
                request = part.getAsJsonObject().getAsJsonObject("json").getAsJsonObject("request");
            }
        }
        assertEquals("pff", request.get("kind").getAsString());
        assertEquals("ann@example.org", request.get("email").getAsString());
        assertEquals("Too few topics.", request.get("text").getAsString());
        // Only the suffix of the answer is checked.
        assertTrue(request.toString(), request.getAsJsonObject("details").get("likeTheApp").getAsString().endsWith("negative"));

        // Turning the device with the form open recreates the prompt; the form is not taken as canceled.
        ActivityController<FMSPromptForFeedbackActivity> turned = Robolectric.buildActivity(FMSPromptForFeedbackActivity.class, prompt).setup();
        DMPStart.settle();
        DMPMenuTest.tap(activity, "Not really");
        FMSPromptForFeedbackActivity before = turned.get();
        turned.recreate();
        DMPStart.settle();
        assertFalse(before.isFinishing());
    }

    /** From the drug list: opens Metformin and comes back. */
    static void openMetformin(DMPMainActivity activity) throws InterruptedException {
        DMPMenuTest.tap(activity, "Metformin");
        activity.onBackPressed();
        DMPStart.settle();
    }

    static int count(File trackerFile) throws Exception {
        // optInt gives 0 when the key is absent.
        return new JSONObject(FMSFile.stringFromFile(trackerFile)).optInt("trackingCount");
    }
}
