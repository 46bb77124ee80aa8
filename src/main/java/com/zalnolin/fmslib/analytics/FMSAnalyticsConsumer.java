package com.zalnolin.fmslib.analytics;

import java.util.Date;
import java.util.Map;

/**
 * Receives every analytics entry added to FMSAnalyticsManager after it was registered.
 */
public interface FMSAnalyticsConsumer {
    /**
     * Called on the thread that called addEntry; arguments is never null and cannot be changed.
     */
    void consumeEntry(String entry, Map<String, String> arguments, Date date);
}
