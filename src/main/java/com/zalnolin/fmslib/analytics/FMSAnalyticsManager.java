/*
 * Hands each analytics entry to every registered consumer, on the caller's thread. The instance is
 * created lazily under the class lock. addEntry copies the arguments once, takes one timestamp and
 * calls each consumer in turn, in registration order, with the same map and date.
 */
package com.zalnolin.fmslib.analytics;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each analytics entry (a name and optional arguments) to the registered consumers.
 */
public class FMSAnalyticsManager {
    private static FMSAnalyticsManager instance;

    public static synchronized FMSAnalyticsManager getInstance() {
        if (instance == null) {
            instance = new FMSAnalyticsManager();
        }
        return instance;
    }

    /**
     * Copy-on-write lets addEntry loop over a snapshot while another thread registers, with no
     * lock.
     */
    private final CopyOnWriteArrayList<FMSAnalyticsConsumer> consumers = new CopyOnWriteArrayList<>();

    private FMSAnalyticsManager() {
    }

    public void register(FMSAnalyticsConsumer consumer) {
        // Registering an equal consumer again is ignored, so it receives each entry only once.
        consumers.addIfAbsent(consumer);
    }

    public static void addEntry(String entry) {
        addEntry(entry, null);
    }

    /**
     * The arguments are copied, so the caller may change its map afterwards.
     */
    public static void addEntry(String entry, Map<String, String> arguments) {
        // A null map becomes an empty one, so consumers never receive null arguments.
        Map<String, String> copy = (arguments != null)
                ? Collections.unmodifiableMap(new LinkedHashMap<>(arguments))
                : Collections.emptyMap();
        // One date for every consumer, so all of them record the same time.
        Date date = new Date();
        for (FMSAnalyticsConsumer consumer : getInstance().consumers) {
            consumer.consumeEntry(entry, copy, date);
        }
    }
}
