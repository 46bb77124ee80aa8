package com.syvirex.dmp.account;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import com.auth0.android.result.Credentials;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.ui.DMPMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/** What the sign-in tests share: accounts handed to the web sign-in stand-in, and starting the app. */
public final class DMPSignIn {

    /**
     * One hour in milliseconds: 60 × 60 × 1000.
     */
    public static final long HOUR = 3600_000L;

    private DMPSignIn() {
    }

    /** An unsigned access token of user-1 with the claims DMPJWT reads; profiles as "custId|customerName|profNumber". */
    public static String accessToken(long expiresAtMs, String scope, String currentProfNum, String... profiles) {
        return accessToken("user-1", expiresAtMs, scope, currentProfNum, profiles);
    }

    /** The same for the account (the token's subject). */
    public static String accessToken(String subject, long expiresAtMs, String scope, String currentProfNum, String... profiles) {
        JsonArray list = new JsonArray();
        for (String p : profiles) {
            // The pipe is escaped because split takes a regex, where a bare "|" is an empty
            // alternation. A profile string with fewer than three fields throws
            // ArrayIndexOutOfBoundsException.
            String[] f = p.split("\\|");
            JsonObject profile = new JsonObject();
            profile.addProperty("custId", f[0]);
            profile.addProperty("customerName", f[1]);
            profile.addProperty("profNumber", f[2]);
            profile.addProperty("groupId", "main");
            // The profile id follows from the number: "1" gives "pf1".
            profile.addProperty("profileId", "pf" + f[2]);
            profile.addProperty("interfaceId", "dmp");
            list.add(profile);
        }
        JsonObject token = new JsonObject();
        token.add("profiles", list);
        token.addProperty("currentProfNum", currentProfNum);
        token.addProperty("authMethod", "pua");
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", subject);
        // JWT expiry is in whole seconds. For example, 7,200,000 ms becomes 7200 and any leftover
        // milliseconds are dropped.
        claims.addProperty("exp", expiresAtMs / 1000);
        claims.addProperty("scope", scope);
        claims.add("https://dhgateway.com/token", token);
        // Header and payload with an empty signature: the token ends in a dot because "none" has
        // no signature part.
        return part("{\"alg\":\"none\"}") + "." + part(claims.toString()) + ".";
    }

    /** Credentials as the web sign-in hands them back; credentialsExpireAt in the past makes the manager refresh them. */
    public static Credentials credentials(String accessToken, String refreshToken, long credentialsExpireAt) {
        // The id token's subject is always user-1, whatever subject the access token carries.
        return new Credentials(part("{\"alg\":\"none\"}") + "." + part("{\"sub\":\"user-1\"}") + ".",
                               accessToken, "Bearer", refreshToken, new Date(credentialsExpireAt), "openid offline_access");
    }

    private static String part(String json) {
        // JWT parts use URL-safe base64 without padding. NO_WRAP keeps the encoded part on one
        // line, so no newline lands inside the token.
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** Starts the launcher activity as the system does for this intent (null: from the launcher). */
    static ActivityController<DMPMainActivity> start(Intent intent) throws InterruptedException {
        // The device is set up before the activity is built, because setup() runs through resume.
        DMPStart.device();
        ActivityController<DMPMainActivity> controller = intent == null
                ? Robolectric.buildActivity(DMPMainActivity.class).setup()
                : Robolectric.buildActivity(DMPMainActivity.class, intent).setup();
        DMPStart.settle();
        return controller;
    }

    /** The activity the app asked the system to start next (a restart, or the sign-in screen). */
    static Intent nextStartedActivity() {
        // Robolectric removes the intent it returns, so a second call gives the intent after it,
        // or null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String screen() {
        return DMPStart.screen();
    }
}
