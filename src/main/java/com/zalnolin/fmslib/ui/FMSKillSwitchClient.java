/*
 * Decides whether this app version is allowed by asking a remote endpoint. The constructor builds
 * the full query URL once. query() returns a fresh cached JSON response when one exists, and
 * otherwise makes a blocking HTTP request on the calling thread and caches the body. Results and
 * failures reach the caller through FMSKillSwitchCompletion, with failures given as the integer
 * codes that errorToString turns into text.
 */
package com.zalnolin.fmslib.ui;

import android.net.Uri;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.net.webservice.FMSWebservice;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/** A class to determine if a specific version of the app is allowed.
 *
 */
public class FMSKillSwitchClient {
    final Uri url;
    final String key;
    final String version;
    final String extra;
    final Map<String, String> headers;
    /**
     * In seconds; query multiplies it by 1000 to compare against file times in milliseconds.
     */
    final int cacheLifetime;

    public @interface Errors {}

    /**
     * Codes passed to completion.error and mapped to text in errorToString.
     */
    public static final int badRequest = 0;
    public static final int notFound = 1;
    public static final int requestError = 2;
    public static final int networkError = 3;
    public static final int badURL = 4;
    public static final int missingVersion = 5;
    public static final int notHTTPURLResponse = 6;
    public static final int missingData = 7;
    public static final int badData = 8;

    public FMSKillSwitchClient(Uri url, String key, String version, Map<String, String> headers) {
        // The default lifetime is 60 × 60 × 4 = 14,400 seconds, which is four hours.
        this(url, key, version, null, headers, 60 * 60 * 4);
    }

    public FMSKillSwitchClient(Uri url, String key, String version, Map<String, String> headers, int cacheLifetime) {
        this(url, key, version, null, headers, cacheLifetime);
    }

    public FMSKillSwitchClient(Uri url, String key, String version, String extra, Map<String, String> headers) {
        this(url, key, version, extra, headers, 60 * 60 * 4);
    }

    public FMSKillSwitchClient(Uri url, String key, String version, String extra, Map<String, String> headers, int cacheLifetime) {
        if (url == null) {
            // With no URL given, the endpoint is built from the webservice protocol and hostname.
            String urlString = FMSWebservice.FMSWebserviceProtocol() + "://" + FMSWebservice.FMSWebserviceHostname() + "/miscellaneous/1/killswitch";
            url = Uri.parse(urlString);
        }
        // Appends key, version, an optional extra and platform=android, for example
        // ".../killswitch?key=K&version=V&platform=android".
        Uri.Builder builder = url.buildUpon();
        builder.appendQueryParameter("key", key);
        builder.appendQueryParameter("version", version);
        if (extra != null) {
            builder.appendQueryParameter("extra", extra);
        }
        builder.appendQueryParameter("platform", "android");

        url = builder.build();

        this.url = url;
        this.key = key;
        this.version = version;
        this.extra = extra;
        this.headers = headers;
        this.cacheLifetime = cacheLifetime;
    }

    private File fileForCachedResponse() {
        // Slashes become dashes so that a version such as "1.2/3" gives the single file name
        // "killswitch-K-1.2-3.cached" instead of a subdirectory.
        String filename = String.format("killswitch-%s-%s.cached", key, version).replace('/', '-');
        File cacheDir = FMSApplication.getInstance().getCacheDir();
        return new File(cacheDir, filename);
    }

    // Reports a cached or downloaded response through completion.result,
    // and any failure through completion.error with one of the error codes.
    @SuppressWarnings("unused")
    public void query(Object identifier, FMSKillSwitchCompletion completion) {
        File oldFile = fileForCachedResponse();
        boolean shouldDownload = true;

        Date now = new Date();
        // The cache is fresh only if the file was modified within the lifetime; with 14,400
        // seconds, that is within the last 14,400,000 ms.
        if (oldFile.exists() && oldFile.lastModified() > now.getTime() - (1000L * cacheLifetime)) {
            try {
                // An unreadable or unparsable cache file leaves shouldDownload true, so the
                // request below is made.
                String string = FMSFile.stringFromFile(oldFile);
                JSONObject json = new JSONObject(string);
                completion.result(identifier, new FMSKillSwitchResponse(json));
                shouldDownload = false;
            } catch (Exception e) {
                // Couldn't load cached file, keep on going through.
            }
        }

        if (shouldDownload) {
            Log.d("FMSKillSwitchClient", "Querying " + this.url);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url.toString());

            if (headers != null) {
                // Headers with null values are skipped.
                for (String key : headers.keySet()) {
                    String value = headers.get(key);
                    if (value != null) {
                        requestBuilder.addHeader(key, value);
                    }
                }
            }

            Request request = requestBuilder.build();

            OkHttpClient client = FMSApplication.getInstance().sharedHttpClient();
            try {
                // execute() blocks until the response arrives or fails.
                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    // OkHttp reports -1 when the length is unknown, so only an explicit zero
                    // length or a missing body counts as missingData.
                    if (body == null || body.contentLength() == 0) {
                        if (body != null) {
                            body.close();
                        }
                        completion.error(identifier, missingData);
                        return;
                    }

                    try {
                        String str = body.string();
                        // The body is saved before it is parsed, so an invalid body is cached too;
                        // the next query fails to parse it and downloads again.
                        FMSFile.saveStringToFile(oldFile, str);
                        JSONObject json = new JSONObject(str);
                        completion.result(identifier, new FMSKillSwitchResponse(json));
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        completion.error(identifier, badData);
                        return;
                    }
                } else {
                    // Closing the unused body releases the connection.
                    response.body().close();
                    int error;
                    int code = response.code();
                    if (code == 400) {
                        error = badRequest;
                    } else if (code == 404) {
                        // A 404 still reports notFound this time, but it caches an ok action, so
                        // queries within the lifetime return a result from the cache without using
                        // the network.
                        FMSFile.saveStringToFile(oldFile, "{\"action\":\"ok\"}");
                        error = notFound;
                    } else {
                        error = requestError;
                    }
                    completion.error(identifier, error);
                }
            } catch (Exception e) {
                // Failures from the call itself, or from saving the 404 file, are reported as
                // networkError.
                completion.error(identifier, networkError);
            }
        }
    }

    @SuppressWarnings("unused")
    public static String errorToString(@Errors int error) {
        // Any code outside the defined set maps to the unknown-error text.
        switch (error) {
            case badRequest:
                return "Server returned a 400";
            case notFound:
                return "Server returned a 404";
            case requestError:
                return "Server didn't return 200...299";
            case networkError:
                return "A network error occurred";
            case badURL:
                return "The URL used to create the instance is invalid";
            case missingVersion:
                return "Couldn't determine the app's version";
            case notHTTPURLResponse:
                return "The server response was not an HTTP URL response";
            case missingData:
                return "The server did not return any data";
            case badData:
                return "The data could not be parsed";
            default:
                return "An unknown error occurred";
        }
    }
}
