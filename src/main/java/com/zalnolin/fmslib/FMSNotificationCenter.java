package com.zalnolin.fmslib;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Maps each notification name to its runnables in registration order; a runnable registered twice
 * for the same name runs once per post.
 */
public class FMSNotificationCenter {
    private HashMap<String, LinkedHashSet<Runnable>> notificationsMap = new HashMap<>();
    private LinkedHashSet<Observer> observersToRemove;

    private static FMSNotificationCenter instance;
    @NonNull public static synchronized FMSNotificationCenter getInstance() {
        if (instance == null) {
            instance = new FMSNotificationCenter();
        }
        return instance;
    }

    private FMSNotificationCenter() {
        // empty
    }

    /**
     * The returned token is the only handle removeObserver accepts; a new token is made per call,
     * so keep the one returned.
     */
    public synchronized Object addObserver(@NonNull String notification, @NonNull Runnable runnable) {
        if (!notificationsMap.containsKey(notification)) {
            notificationsMap.put(notification, new LinkedHashSet<>());
        }
        notificationsMap.get(notification).add(runnable);
        return new Observer(notification, runnable);
    }

    /**
     * Tokens not made by addObserver are ignored. When no runnable remains for a name, the name's
     * entry is dropped from the map.
     */
    public synchronized void removeObserver(Object token) {
        if (!(token instanceof Observer)) {
            return;
        }
        Observer o = (Observer) token;

        // If the observer is being removed while iterating the list of observers when a notification
        // is posted, then delay the actual removal until after iterating.
        if (observersToRemove != null) {
            observersToRemove.add(o);
            return;
        }

        String notification = o.notification;
        Runnable runnable = o.runnable;
        Set observers = notificationsMap.get(notification);
        if (observers != null) {
            observers.remove(runnable);
            if (observers.isEmpty()) {
                notificationsMap.remove(notification);
            }
        }
    }

    /**
     * Runnables run on the caller's thread while the lock is held. A removal requested from inside
     * a runnable is deferred, so the set is not changed during iteration.
     */
    public synchronized void postNotification(@NonNull String notification) {
        // A post made from inside a runnable leaves the deferred removals to the outermost post,
        // whose loop is still iterating.
        boolean outermost = observersToRemove == null;
        if (outermost) {
            observersToRemove = new LinkedHashSet<>();
        }

        Set<Runnable> s = notificationsMap.get(notification);
        if (s != null) {
            for (Runnable r : s) {
                r.run();
            }
        }

        if (!outermost) {
            return;
        }

        // Remove any observers that requested removal while iterating the list -- above.
        LinkedHashSet<Observer> temp = observersToRemove;
        // Cleared before replaying, so each removeObserver call below takes the immediate path
        // instead of queueing again.
        observersToRemove = null;
        for (Observer o : temp) {
            removeObserver(o);
        }
    }

    private static class Observer {
        String notification;
        Runnable runnable;

        public Observer(String notification, Runnable runnable) {
            this.notification = notification;
            this.runnable = runnable;
        }
    }
}
