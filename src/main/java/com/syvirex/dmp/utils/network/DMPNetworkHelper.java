/*
 * Builds service URLs from two different sources and keeps no state. getServerUrl uses the app's
 * server_host string resource plus the app ID. getNotificationUrl uses the webservice protocol and
 * hostname supplied by the FMS library.
 */
package com.syvirex.dmp.utils.network;

import android.net.Uri;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.net.webservice.FMSWebservice;

public class DMPNetworkHelper {
    /**
     * Builds <server_host>/syvirex/<appId>/4; appendPath encodes each segment, so an appId
     * containing "/" becomes one escaped segment.
     */
    public static Uri getServerUrl() {
        DMPApplication dmpApplication = DMPApplication.getInstance();

        Uri.Builder builder = Uri.parse(dmpApplication.getString(R.string.server_host)).buildUpon();

        builder.appendPath("syvirex");
        builder.appendPath(dmpApplication.getAppId());
        builder.appendPath("4");

        return builder.build();
    }

    private static String getBaseUrlOnFormat(String urlFormat) {
        String host = FMSWebservice.FMSWebserviceHostname();
        String protocol = FMSWebservice.FMSWebserviceProtocol();

        return String.format(urlFormat, protocol, host);
    }

    public static String getNotificationUrl() {
        String baseUrl = getBaseUrlOnFormat("%s://%s/mobl-notifications");

        // Appends version segment 1 and the package name, giving <base>/1/<package>/notifications.
        // The URL is logged before it is returned.
        String reportUrl = String.format("%s/1/%s/notifications", baseUrl,
                FMSApplication.getInstance().getPackageName());

        FMSLog.i("Registering for notifications with URL: " + reportUrl);
        return reportUrl;
    }
}
