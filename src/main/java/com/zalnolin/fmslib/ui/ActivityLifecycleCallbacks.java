package com.zalnolin.fmslib.ui;

import android.app.Application;

/**
 * Activity lifecycle callbacks as FMSLib classes receive them; FMSApplication implements these to
 * track whether the application is visible and in the foreground.
 */
public interface ActivityLifecycleCallbacks extends Application.ActivityLifecycleCallbacks
{
}
