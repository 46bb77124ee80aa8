package com.zalnolin.fmslib.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A click listener that ignores further clicks, on any debouncing listener, until the click being
 * handled has been followed by a pass of the main thread's message queue, so a double tap acts
 * once. The pending pass is a message in that queue, so a cleared queue also ends it.
 */
public abstract class FMSDebouncingOnClickListener implements View.OnClickListener {
    private static final int kClickBeingHandled = 1;
    /**
     * Shared by every debouncing listener, so a click on one blocks all of them.
     */
    private static Handler mainHandler;

    private static Handler mainHandler() {
        Looper mainLooper = Looper.getMainLooper();
        // Rebuilt when the main looper is not the one the handler was made on.
        if (mainHandler == null || mainHandler.getLooper() != mainLooper) {
            mainHandler = new Handler(mainLooper);
        }
        return mainHandler;
    }

    @Override
    public final void onClick(View v) {
        Handler handler = mainHandler();
        // Nothing handles the message; it only marks the click as pending until the queue reaches
        // it.
        if (!handler.hasMessages(kClickBeingHandled)) {
            handler.sendEmptyMessage(kClickBeingHandled);
            doClick(v);
        }
    }

    public abstract void doClick(View v);
}
