/*
 * Registers this device's messaging token with the application's server and hands incoming push
 * messages to the application. Tokens reach registerToken in two ways: register() fetches the
 * current token through an asynchronous task, and onNewToken is called when the token changes.
 * registerToken builds one JSON body with the token, application, device, subscription id and
 * optional app data, then POSTs it on a new thread with the shared HTTP client. The outcome is
 * only logged, and nothing is retried. onMessageReceived passes each message to FMSApplication and
 * logs whether the application handled it.
 */
package com.zalnolin.fmslib;

import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

/**
 * Push messages: registers this device's messaging token at the application's notifications URL
 * (FMSApplication.getNotificationsListURL) and hands each message received to the application.
 */
public class FMSFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Content type for the JSON registration body.
     */
    private static final MediaType kJSONMediaType = MediaType.parse("application/json; charset=utf-8");

    /**
     * Asks for the current token and registers it; called once the application has set up
     * Firebase.
     */
    public static void register() {
        // getToken returns a Task, and the listener runs only when that task finishes, so
        // register() returns before anything is sent.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // If no token can be fetched, this call sends nothing; a later onNewToken can still
            // register.
            if (!task.isSuccessful()) {
                FMSLog.e("Could not get the push messaging token", task.getException());
                return;
            }
            registerToken(task.getResult());
        });
    }

    @Override
    public void onNewToken(String token) {
        // A replacement token is sent the same way, so the server receives the newest token.
        registerToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        boolean handled = FMSApplication.getInstance().applicationDidHandleNotification(remoteMessage);
        FMSLog.i("Push message " + (handled ? "handled" : "not handled") + " by the application");
    }

    /**
     * POSTs the token, with the application and device, on a background thread.
     */
    private static void registerToken(final String token) {
        // execute() below blocks on the network, so the request runs off the calling thread.
        new Thread(() -> {
            FMSApplication application = FMSApplication.getInstance();
            String url = application.getNotificationsListURL();
            try {
                JSONObject json = new JSONObject();
                json.put("token", token);
                json.put("platform", "android");
                json.put("app_id", application.getAppId());
                json.put("app_version", application.getFullVersionInfo());
                json.put("os_version", Build.VERSION.RELEASE);
                json.put("device_model", Build.MODEL);
                // The first call creates and stores a random id, so later registrations send the
                // same device_id.
                json.put("device_id", FMSDevice.getSubscriptionId());
                JSONObject appData = application.getPushNotificationAppData();
                // When the application has no app data, the key is left out rather than sent as
                // null.
                if (appData != null) {
                    json.put("app_data", appData);
                }

                Request request = new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(kJSONMediaType, json.toString()))
                        .build();
                Response response = application.sharedHttpClient().newCall(request).execute();
                // The body is closed to release the connection; only the status code is used
                // afterwards.
                response.body().close();
                if (response.isSuccessful()) {
                    FMSLog.i("Registered for push messages at " + url);
                } else {
                    FMSLog.e("Push registration at " + url + " was refused: HTTP " + response.code());
                }
            } catch (Exception e) {
                // Any failure, such as building the JSON, a bad URL or an I/O error, ends up here
                // and is only logged.
                FMSLog.e("Could not register for push messages at " + url, e);
            }
        }).start();
    }
}
