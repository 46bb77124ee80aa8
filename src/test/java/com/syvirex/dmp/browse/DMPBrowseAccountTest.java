/*
 * Covers, in one test, what a web sign-in account reaches from the home screen: the CME credit
 * badge and claim link, custom skill documents, and the assistant widget. Before launch it seeds
 * the server with one history item for the account, then walks sign-in to home using the
 * credentials that signIn places. Custom skills are checked for order and for a hidden draft; one
 * opens as HTML in a web view, and a refused one shows an alert whose OK runs the callback passed
 * in. The widget's loaded URL carries a token whose payload claims decodes, and navigate messages
 * posted to the widget either open a known topic or start a search.
 */
package com.syvirex.dmp.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.auth0.android.provider.WebAuthProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.R;
import com.syvirex.dmp.account.DMPSignIn;
import com.syvirex.dmp.data.DMPCustomDocument;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.DHACustomSkillsFragment;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;
import com.syvirex.dmp.ui.fragments.DMPSearchResultFragment;
import com.syvirex.dmp.ui.fragments.DMXWatsonFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The browse jobs of a web sign-in account: CME claim and credits, custom skills, the AI widget. */
@RunWith(RobolectricTestRunner.class)
public class DMPBrowseAccountTest {

    /**
     * Each label is tapped in turn; the Sign In step completes with the test credentials that
     * signIn has set.
     */
    public static final String SIGN_IN_TO_HOME = "Allow|Sign In|Complete: all topics and images|Continue|OK";

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        // Clears the static test credentials before the server stops.
        WebAuthProvider.setTestCredentials(null);
        DMPStart.stopServer();
    }

    @Test
    public void signedInUserUsesCmeCustomSkillsAndTheAssistant() throws Exception {
        // browse-user becomes the token's sub claim, which the widget step checks.
        String token = signIn("browse-user", "openid");
        // One topic read earlier (kept by the server) is worth the corpus's 0.5 CME credit.
        post("/history", token, "{\"items\":[{\"article\":{\"id\":\"T900002\",\"title\":\"Metformin\",\"section\":{\"title\":\"\"}},"
                + "\"eventType\":\"OPEN_ITEM\",\"prevSearchTerm\":\"\",\"timestamp\":\"2026-12-01T10:00:00Z\"}]}");
        DMPMainActivity activity = DMPStart.launch();
        DMPStart.walk(activity, SIGN_IN_TO_HOME);

        // CME: the credits badge, and the claim page for a web sign-in account.
        String home = DMPStart.screen();
        // The 0.5 comes from the one history item posted above.
        assertTrue(home, home.contains("CME") && home.contains("0.5"));
        DMPBrowseTest.tap(activity, "CME");
        assertEquals(activity.getString(R.string.syvirex_claim_cme_url), DMPBrowseTest.viewed(activity));

        // Custom skills: the published documents, one opens as a page; one the server refuses shows the alert.
        assertTrue(home, home.contains("Custom Skills"));
        DMPBrowseTest.tap(activity, "Custom Skills");
        String skills = DMPStart.screen();
        // Both published documents appear, Anticoagulation Clinic Referral above Sepsis Pathway.
        // The >= 0 check matters because a missing first title gives -1, which would pass the
        // order comparison.
        assertTrue(skills, skills.indexOf("Anticoagulation Clinic Referral") >= 0
                && skills.indexOf("Anticoagulation Clinic Referral") < skills.indexOf("Sepsis Pathway"));
        // The draft is not listed, so it is opened directly below.
        assertFalse(skills, skills.contains("Discharge Checklist"));
        DMPBrowseTest.tap(activity, "Sepsis Pathway");
        assertTrue(String.valueOf(DMPBrowseTest.top(activity)), DMPBrowseTest.top(activity) instanceof DHACustomSkillsFragment);
        String page = page(DMPBrowseTest.top(activity).getView());
        assertTrue(page, page.contains("Take blood cultures, give antibiotics"));
        DMPBrowseTest.home(activity);
        // A one-element array lets the lambda set a flag, since a lambda can capture only
        // effectively final locals.
        boolean[] dismissed = {false};
        // Pointing at the server's path for CS-0003 makes the load fail, which must bring up the
        // failure alert.
        activity.openDHACustomSkill(new DMPCustomDocument("CS-0003", "Discharge Checklist (draft)",
                DMPStart.server.baseUrl() + "/custom-documents/CS-0003", "2026-12-05T09:00:00Z"), () -> dismissed[0] = true);
        DMPStart.settle();
        assertTrue(DMPStart.screen(), DMPStart.screen().contains(activity.getString(R.string.dmp_custom_document_failed_title)));
        DMPBrowseTest.tap(activity, activity.getString(R.string.fms_ok));
        // Tapping OK on the alert ran the dismiss callback.
        assertTrue(dismissed[0]);

        // AI widget: loaded with the MMX token the stand-in issued for this account.
        DMPBrowseTest.tap(activity, activity.getString(R.string.dmp_home_watson_entry));
        DMXWatsonFragment widget = activity.getWatsonFragment();
        WebView web = widget.getView().findViewById(R.id.webView);
        // The widget's web view records the last URL it was asked to load.
        Uri loaded = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertTrue(loaded.toString(), loaded.toString().startsWith(activity.getString(R.string.dmx_watson_widget_base_url)));
        // The jws query parameter is a JWT; claims reads its payload.
        JsonObject claims = claims(loaded.getQueryParameter("jws"));
        assertEquals("browse-user", claims.get("sub").getAsString());
        assertEquals("mmx", claims.get("aud").getAsString());

        // A navigate message opens the topic it names...
        widget.postMessage(navigate("t900002", "metformin dose"));
        DMPStart.settle();
        assertTrue(String.valueOf(DMPBrowseTest.top(activity)), DMPBrowseTest.top(activity) instanceof DMPArticleFragment);
        DMPBrowseTest.home(activity);

        // ...and searches its title when the widget's document is unknown.
        DMPBrowseTest.tap(activity, activity.getString(R.string.dmp_home_watson_entry));
        widget.postMessage(navigate("t999999", "travel vaccines"));
        DMPStart.settle();
        // Half a second of main-looper time lets the delayed search start before the top fragment
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        DMPStart.settle();
        assertTrue(String.valueOf(DMPBrowseTest.top(activity)), DMPBrowseTest.top(activity) instanceof DMPSearchResultFragment);
    }

    /** Hands the web sign-in stand-in a "pua" account with these scopes; returns its access token. */
    public static String signIn(String account, String scope) {
        // The token and the refresh credentials share one expiry, DMPSignIn.HOUR from now.
        long inAnHour = System.currentTimeMillis() + DMPSignIn.HOUR;
        String token = DMPSignIn.accessToken(account, inAnHour, scope, "1", "cust-browse|Browse Hospital|1");
        WebAuthProvider.setTestCredentials(DMPSignIn.credentials(token, "refresh-" + account, inAnHour));
        return token;
    }

    /** The HTML the screen's web view was given. */
    static String page(android.view.View root) {
        // Returns the data of the first web view in the tree that received loadDataWithBaseURL, or
        // an empty string when none did, so a contains check on the result fails instead of
        // throwing.
        java.util.List<android.view.View> views = new java.util.ArrayList<>();
        DMPStart.collect(root, views);
        for (android.view.View view : views) {
            if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
                return shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
            }
        }
        return "";
    }

    /**
     * Builds the message that asks the app to navigate. Both doc id fields carry the same id, and
     * the title is what gets searched when the id is unknown.
     */
    static String navigate(String docId, String title) {
        JsonObject message = new JsonObject();
        message.addProperty("name", "MDXWatsonExternalNavigate");
        message.addProperty("title", title);
        message.addProperty("navType", "indepthAnswers");
        message.addProperty("indepthAnswersDocId", docId);
        message.addProperty("quickAnswersDocId", docId);
        return message.toString();
    }

    static JsonObject claims(String jwt) {
        // Takes the middle of the three dot-separated JWT parts and decodes it as URL-safe Base64
        // without padding, since JWT segments drop the = padding.
        byte[] payload = Base64.decode(jwt.split("\\.")[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Sends the same request as the bookmark sync test's post, but takes the path before the
     * token; the 200 check fails the test before launch if the server refuses.
     */
    static void post(String path, String token, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(DMPStart.server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }
}
