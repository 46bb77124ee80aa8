package com.syvirex.dmp.utils;

import com.zalnolin.fmslib.FMSLog;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

/**
 * Subscribes an observer so that an exception it throws is logged instead of reaching RxJava,
 * where it would end the stream or crash the app.
 */
public class SafeSubscriberHelper {

    public static <T> Subscription safeSubscribe(Observable<T> observable, final Observer<T> observer) {
        // The returned Subscription unsubscribes the wrapper and, with it, the stream.
        return observable.subscribe(new Subscriber<T>() {
            @Override
            public void onCompleted() {
                try {
                    observer.onCompleted();
                } catch (Throwable e) {
                    FMSLog.e("SafeSubscriberHelper: onCompleted threw", e);
                }
            }

            @Override
            public void onError(Throwable error) {
                try {
                    // The stream's own error is still handed on; only a throw from the observer's
                    // handler is caught.
                    observer.onError(error);
                } catch (Throwable e) {
                    FMSLog.e("SafeSubscriberHelper: onError threw", e);
                }
            }

            @Override
            public void onNext(T value) {
                try {
                    // A throwing onNext is only logged, so later values still reach the observer.
                    observer.onNext(value);
                } catch (Throwable e) {
                    FMSLog.e("SafeSubscriberHelper: onNext threw", e);
                }
            }
        });
    }
}
