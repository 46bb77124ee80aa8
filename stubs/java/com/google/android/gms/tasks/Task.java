/*
 * Stand-in for com.google.android.gms.tasks.Task of Google Play services: the result of an
 * asynchronous call. The stand-in Firebase classes complete their work before they return, so a
 * task here is always complete and a listener runs at once.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /**
     * This returns the result even after a failure, while Play services throws then.
     */
    public TResult getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
