package com.zalnolin.fmslib.net.webservice;

import com.squareup.okhttp.OkHttpClient;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.R;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * The application's web service: its protocol and host name (string resources
 * fms_webservice_protocol and fms_webservice_hostname), the HTTP clients that talk to it, and the
 * Retrofit services built on it.
 */
public class FMSWebservice {
    /**
     * In seconds, as passed with TimeUnit.SECONDS below; read and write each get their own
     * 60-second limit.
     */
    private static final long kConnectTimeoutSeconds = 30;
    private static final long kReadWriteTimeoutSeconds = 60;

    public static String FMSWebserviceProtocol() {
        return FMSApplication.getInstance().getString(R.string.fms_webservice_protocol);
    }

    /**
     * The host, with its port when it has one, e.g. "example.org:8080".
     */
    public static String FMSWebserviceHostname() {
        return FMSApplication.getInstance().getString(R.string.fms_webservice_hostname);
    }

    /**
     * A new client that sends the application's user agent with every request.
     */
    public static OkHttpClient newOkHttpClient() {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(kConnectTimeoutSeconds, TimeUnit.SECONDS);
        client.setReadTimeout(kReadWriteTimeoutSeconds, TimeUnit.SECONDS);
        client.setWriteTimeout(kReadWriteTimeoutSeconds, TimeUnit.SECONDS);
        // Read once, so the client keeps this user agent for its whole life.
        final String userAgent = FMSApplication.getInstance().getUserAgentString();
        // Replaces any User-Agent header the request already had.
        client.interceptors().add(chain -> chain.proceed(chain.request().newBuilder()
                .header("User-Agent", userAgent)
                .build()));
        return client;
    }

    /**
     * A Retrofit service of the given interface, with its paths relative to the web service and
     * sent through the application's shared HTTP client.
     */
    public static <T> T FMSWebservice(Class<T> service) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(FMSWebserviceProtocol() + "://" + FMSWebserviceHostname())
                .setClient(new OkClient(FMSApplication.getInstance().sharedHttpClient()))
                .build();
        return restAdapter.create(service);
    }
}
