/*
 * Fetches a cookie token from the webservice's cldtoken endpoint and caches the token, its domain
 * and its expiration in static fields. getCookie is the read path: when the cached cookie is
 * missing or expires within 30 minutes it calls update, then returns what is cached at that
 * moment. update runs the request on its own thread, so that call returns old or empty values, and
 * only a later call sees the refreshed ones.
 */
package com.syvirex.dmp;

import com.syvirex.dmp.updates.model.response.DMPCloudinaryCookieResponsePayload;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.webservice.FMSWebservice;
import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DMPCloudinaryHelper
{
    private static Date expiration;

    private static String cookie, domain;

    public static void update()
    {
        // When offline, no request is made and the cached fields stay as they were.
        if (!FMSUtils.isOnline()) {
            return;
        }

        // Each call starts a new thread, and update returns without waiting for the request.
        new Thread(() -> {
            String response = null;
            Response okResponse = null;

            String url = String.format("%s://%s/syvirex/%s/3/cldtoken",
                    FMSWebservice.FMSWebserviceProtocol(),
                    FMSWebservice.FMSWebserviceHostname(),
                    FMSApplication.getInstance().getAppId());

            // Build the HTTP request
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.get();
            Request httpRequest = builder.build();

            // Call the request
            OkHttpClient sharedClient = FMSApplication.getInstance().sharedHttpClient();

            try {
                okResponse = sharedClient.newCall(httpRequest).execute();

                if (okResponse.isSuccessful()) {
                    response = okResponse.body().string();

                    Gson gson = new Gson();
                    DMPCloudinaryCookieResponsePayload payload = gson.fromJson(response, DMPCloudinaryCookieResponsePayload.class);
                    // A payload reporting failure leaves the cached fields untouched.
                    if (!payload.success) {
                        return;
                    }

                    String sz_expiration = payload.response.expiration;
                    // The three fields change together, under the lock getCookie reads them with.
                    synchronized (DMPCloudinaryHelper.class) {
                        cookie = payload.response.cldtoken;
                        // An unparseable expiration becomes the distant past, so the next
                        // getCookie treats the cookie as expired and calls update again.
                        expiration = FMSDate.dateFromISO8601String(sz_expiration, FMSDate.distantPast());
                        domain = payload.response.domain;
                    }

                    FMSLog.i("cookie updated");
                } else {
                    // The body of a non-successful response is closed without being read, which
                    // releases the connection.
                    okResponse.body().close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Being static and synchronized, this holds the same class lock that update takes when it
     * writes the three fields.
     */
    public static synchronized Map<String, String> getCookie()
    {
        // Example: if it is now 12:00 and the cookie expires at 12:20, that is before 12:30, so a
        // refresh starts, but the current cookie is still returned.
        long max_cookie_age_to_send = 30 * 60 * 1000L;  // 30 minutes in milliseconds
        long millisecondsToAdd = System.currentTimeMillis() + max_cookie_age_to_send;

        if(cookie == null) {
            update();
        } else {
            if(expiration == null) {
                update();
            } else if(expiration.before(new Date(millisecondsToAdd))){
                update();
            }
        }

        final HashMap<String, String> result = new HashMap<>();
        // A map entry is added only for a complete domain and cookie pair; otherwise the map is
        // empty, never null.
        if(domain != null && cookie != null) {
            result.put(domain, cookie);
        }

        return result;
    }
}
