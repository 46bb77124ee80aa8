/*
 * A lazily created singleton that forwards telemetry entries to FMSAnalyticsManager. Overloads
 * turn a throwable, or a key and a message, into a one-entry extra map, and only the map overload
 * calls addEntry. getReachability labels the current connection type.
 */
package com.syvirex.dmp;

import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class DMPTelemetry
{
    private static DMPTelemetry instance;



    DMPAccountHelper accountHelper;

    private DMPTelemetry()
    {
        accountHelper = DMPAccountHelper.getInstance();
    }

    /**
     * The first call creates the instance, which also fetches the account helper singleton.
     */
    public static DMPTelemetry getInstance()
    {
        if (instance == null)
        {
            instance = new DMPTelemetry();
        }

        return instance;
    }

    public String getReachability()
    {
        // Wi-Fi is checked first, so a device with both connections reports "WiFi".
        if (FMSUtils.isWiFiConnected())
        {
            return "WiFi";
        }
        else if (FMSUtils.isMobileDataConnected())
        {
            return "Cellular";
        }
        else
        {
            return "None";
        }
    }

    public void addTelemetryEntry(String entry)
    {
        this.addTelemetryEntry(entry, new LinkedHashMap<>());
    }

    public void addTelemetryEntry(String entry, String key, Throwable throwable)
    {
        // For example, message "timeout" with cause message "reset" gives "Message: timeout Cause
        // message: reset". If only the cause has a message, the text starts with a space. A null
        // throwable leaves "", which is still recorded under the key.
        String message = "";
        if (throwable != null)
        {
            if (throwable.getMessage() != null)
            {
                message = "Message: " + throwable.getMessage();
            }

            if (throwable.getCause() != null && throwable.getCause().getMessage() != null)
            {
                message += " Cause message: " + throwable.getCause().getMessage();
            }
        }

        this.addTelemetryEntry(entry, key, message);
    }

    public void addTelemetryEntry(String entry, String key, String message)
    {
        Map<String, String> extra = null;
        // A null key or message passes a null extra map on, while the single-argument overload
        // passes an empty map.
        if (key != null && message != null)
        {
            extra = new LinkedHashMap<>();
            extra.put(key, message);
        }

        this.addTelemetryEntry(entry, extra);
    }

    public void addTelemetryEntry(String entry, Map<String, String> extra)
    {
        FMSAnalyticsManager.addEntry(entry, extra);
    }
}
