/*
 * Keeps one OkHttpClient for the process, built on first use with a 30-second connect timeout and
 * a 60-second read timeout, and returns that same client to every caller.
 */
package com.syvirex.dmp;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

/**
 * Provides the HTTP client the download managers share for database and asset files.
 */
public class DMPModule {
    private static DMPModule instance;

    private final OkHttpClient okHttpClient;

    private DMPModule() {
        okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(30, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(60, TimeUnit.SECONDS);
    }

    /**
     * Synchronized so that two threads racing on first use cannot build two modules.
     */
    public static synchronized DMPModule getInstance() {
        if (instance == null) {
            instance = new DMPModule();
        }
        return instance;
    }

    public OkHttpClient provideOkHttpClient() {
        return okHttpClient;
    }
}
