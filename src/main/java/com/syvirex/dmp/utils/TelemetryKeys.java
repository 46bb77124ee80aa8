/*
 * Holds the event name strings used as telemetry keys and reads the telemetry host from the app's
 * string resources.
 */
package com.syvirex.dmp.utils;

import android.content.Context;

import com.syvirex.dmp.R;

public class TelemetryKeys {

    /**
     * Each constant's value is the event name itself, grouped into usage events, content update
     * events and session events; renaming a value changes the key recorded.
     */
    public final static String kLoginSuccess = "dm-auth-success";
    public final static String kLoginFailed = "dm-auth-failed";
    public final static String kOnlineSearch = "dm-online-search";
    public final static String kOnlineSearchFailed = "dm-online-search-failed";
    public final static String kOnlineSearchTimeout = "dm-search-timeout";
    public final static String kOpenFromSearchResults = "dm-opened-from-results";
    public final static String kOpenFromBookMarks = "dm-opened-from-bookmarks";
    public final static String kOpenFromHistory = "dm-opened-from-history";
    public final static String kOpenFromGoTo = "dm-opened-from-go-to";
    public final static String kInitiatedFullSearch = "dm-initiated-full-search";
    public final static String kSetSortOrder = "dm-bookmarks-set-sort-order";

    public final static String kContentUpdated  = "dm-content-updated";
    public final static String kContentUpdateRequested = "dm-content-update-requested";
    public final static String kContentUpdateForced = "dm-content-update-forced";
    public final static String kContentUpdateFailed = "dm-content-update-failed";
    public final static String kRxError = "dm-error-rx-throw";

    public final static String kLogOut = "dm-logout";
    public final static String kHomeScreenButton = "dm-activated-homescreen-button";

    /**
     * Reads server_host from resources, so the host comes from resource files rather than code.
     */
    public static String getHostForTelemetry(Context context) {

        return context.getString(R.string.server_host);
    }
}
