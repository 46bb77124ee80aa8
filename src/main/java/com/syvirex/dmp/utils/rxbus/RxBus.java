package com.syvirex.dmp.utils.rxbus;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * The app-wide event bus: every subscriber receives every event sent after it subscribed, on the
 * sender's thread.
 */
public class RxBus {
    private static RxBus instance;

    /**
     * Serialized so sends from several threads are delivered one at a time. A PublishSubject
     * replays no earlier events.
     */
    private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());

    /**
     * Synchronized so that two threads cannot create two buses.
     */
    public static synchronized RxBus getInstance() {
        if (instance == null) {
            instance = new RxBus();
        }
        return instance;
    }

    public void send(Object event) {
        bus.onNext(event);
    }

    public Observable<Object> toObserverable() {
        return bus;
    }
}
