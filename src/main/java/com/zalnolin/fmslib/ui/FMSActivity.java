/*
 * Base activity that forwards each lifecycle callback to the FMSApplication singleton and keeps a
 * static record of the activity in the foreground. Start, stop, pause and save-state are forwarded
 * before calling super, while create, destroy and resume are forwarded after it. On creation it
 * also picks a process-wide modal presentation style from the window width, once, while that style
 * is still 0.
 */
package com.zalnolin.fmslib.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.window.layout.WindowMetrics;
import androidx.window.layout.WindowMetricsCalculator;

import com.zalnolin.fmslib.FMSApplication;

public class FMSActivity extends AppCompatActivity {

    /**
     * Static and shared by all subclasses: onResume sets it only when it is empty, and onPause
     * clears it only when it holds this activity, so a pause from another activity never clears
     * it.
     */
    private static FMSActivity foregroundActivity = null;

    /**
     * An empty marker annotation for size-class ints; the two constants below are fields of
     * FMSActivity itself.
     */
    public @interface SizeClass {}
        public static final int SIZE_CLASS_COMPACT = 0;
        public static final int SIZE_CLASS_REGULAR = 1;

    public static
    FMSActivity foregroundActivity()
    {
        return foregroundActivity;
    }

    /**
     * 0 means not yet chosen; the first activity created sets it, and later activities keep that
     * value even if their window width differs.
     */
    public static
    int automaticModalPresentationStyle;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FMSApplication.getInstance().onActivityCreated(this, savedInstanceState);
        if (automaticModalPresentationStyle == 0) {
            // Narrow windows present modals full screen, and wider ones present them as pop-overs.
            if (getSizeClass() == SIZE_CLASS_COMPACT) {
                automaticModalPresentationStyle = FMSFragment.FMSModalPresentationFullScreen;
            } else {
                automaticModalPresentationStyle = FMSFragment.FMSModalPresentationPopOver;
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        FMSApplication.getInstance().onActivityDestroyed(this);
    }

    @Override
    protected void onStart()
    {
        FMSApplication.getInstance().onActivityStarted(this);
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        FMSApplication.getInstance().onActivityStopped(this);
        super.onStop();
    }

    @Override
    protected void onPause()
    {
        FMSApplication.getInstance().onActivityPaused(this);
        super.onPause();
        if (foregroundActivity == this) {
            foregroundActivity = null;
        }
    }

    @Override
    protected void onResume()
    {
        // If another activity's pause has not cleared the field yet, this resume leaves the older
        // value in place.
        if (foregroundActivity == null) {
            foregroundActivity = this;
        }
        super.onResume();
        FMSApplication.getInstance().onActivityResumed(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        FMSApplication.getInstance().onActivitySaveInstanceState(this, outState);
        super.onSaveInstanceState(outState);
    }

    public @FMSActivity.SizeClass int getSizeClass() {
        WindowMetrics metrics =
                WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(this);
        // Pixels divided by density gives dp: a 1080 px wide window at density 2.625 is about 411
        // dp, which is compact; 641 dp or wider is regular.
        float widthDp = metrics.getBounds().width() / getResources().getDisplayMetrics().density;
        return widthDp < 641F ? SIZE_CLASS_COMPACT : SIZE_CLASS_REGULAR;
    }
}
