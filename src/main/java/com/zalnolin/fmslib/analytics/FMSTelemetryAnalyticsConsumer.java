/*
 * Posts each analytics entry to the telemetry URL from string resources. consumeEntry only queues
 * the work on a single-thread executor, so the caller returns at once and posts go out one at a
 * time, in the order they arrived. send builds the JSON body from the entry, its UTC timestamp and
 * arguments, the application and device details, and optional additional information. It posts the
 * body with the shared HTTP client and logs a refusal or failure; a failed entry is dropped.
 */
package com.zalnolin.fmslib.analytics;

import android.os.Build;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.R;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends each analytics entry to the telemetry service (string resource fms_telemetry_url) as one
 * JSON POST, one after another on a background thread: the entry's name, time and arguments, the
 * application and device, and the application's additional telemetry information.
 */
public class FMSTelemetryAnalyticsConsumer implements FMSAnalyticsConsumer {
    private static final MediaType kJSONMediaType = MediaType.parse("application/json; charset=utf-8");

    /**
     * A single worker keeps the posts in order and stops them from overlapping.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void consumeEntry(String entry, Map<String, String> arguments, Date date) {
        executor.execute(() -> send(entry, arguments, date));
    }

    private void send(String entry, Map<String, String> arguments, Date date) {
        FMSApplication application = FMSApplication.getInstance();
        try {
            // The format is created for each call because SimpleDateFormat is not thread-safe; the
            // time zone is UTC so that the literal Z is correct.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));

            JSONObject json = new JSONObject();
            json.put("entry", entry);
            json.put("timestamp", format.format(date));
            // From FMSAnalyticsManager the map is never null; an empty map gives {}.
            json.put("arguments", new JSONObject(arguments));
            json.put("app_id", application.getAppId());
            json.put("app_version", application.getFullVersionInfo());
            json.put("app_flavor", application.getApplicationFLAVOR());
            json.put("platform", "android");
            json.put("os_version", Build.VERSION.RELEASE);
            json.put("device_model", Build.MODEL);
            // This is the same device_id that push registration sends.
            json.put("device_id", FMSDevice.getSubscriptionId());
            JSONObject additional = application.getAdditionalTelemetryInformation();
            if (additional != null) {
                json.put("additional", additional);
            }

            Request request = new Request.Builder()
                    .url(application.getString(R.string.fms_telemetry_url))
                    .post(RequestBody.create(kJSONMediaType, json.toString()))
                    .build();
            Response response = application.sharedHttpClient().newCall(request).execute();
            // The body is closed to free the connection; only the status code matters after this.
            response.body().close();
            if (!response.isSuccessful()) {
                FMSLog.e("Telemetry entry " + entry + " was refused: HTTP " + response.code());
            }
        } catch (Exception e) {
            // The entry is not queued again, so a failure loses it.
            FMSLog.e("Telemetry entry " + entry + " could not be sent", e);
        }
    }
}
