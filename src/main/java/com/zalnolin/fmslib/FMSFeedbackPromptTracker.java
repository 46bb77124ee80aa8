package com.zalnolin.fmslib;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Counts the uses of the application that may lead to a feedback prompt, and remembers the
 * user's answer. Its state is kept in the file that its URL names, so the application and the
 * prompt activity share it.
 */
public class FMSFeedbackPromptTracker {

    /**
     * Stored by name in the state file, so renaming a constant makes older files fail to read.
     */
    public enum MOBLFeedbackOption {
        MOBLFeedbackOptionPositive,
        MOBLFeedbackOptionNegative,
        MOBLFeedbackOptionNeutral,
        MOBLFeedbackOptionDefer
    }

    /** Tracked uses after which the user is prompted (again, unless the answer was positive). */
    private static final int kPromptThreshold = 10;

    private static final String kTrackerFileName = "fms-feedback-prompt-tracker.json";
    private static final String kTrackingCount = "trackingCount";
    private static final String kLastOption = "lastOption";
    private static final String kLastOptionDate = "lastOptionDate";

    private final File file;
    private int trackingCount;
    private MOBLFeedbackOption lastOption;
    private long lastOptionDate;

    /**
     * The file URL of the default tracker's state.
     */
    public static Uri getUri() {
        return Uri.fromFile(new File(FMSApplication.getInstance().getFilesDir(), kTrackerFileName));
    }

    public static FMSFeedbackPromptTracker feedbackPromptTrackerWithURL(Uri url) {
        // Only the path is used, so the URL must be a file URL.
        return new FMSFeedbackPromptTracker(new File(url.getPath()));
    }

    private FMSFeedbackPromptTracker(File file) {
        this.file = file;
        // The state is read only here. Changes that another instance saves later are not seen by
        // this one.
        if (file.exists()) {
            String string = FMSFile.stringFromFile(file);
            try {
                JSONObject json = new JSONObject(string);
                trackingCount = json.optInt(kTrackingCount, 0);
                String option = json.optString(kLastOption, "");
                // An empty string stands for "no answer yet".
                lastOption = option.isEmpty() ? null : MOBLFeedbackOption.valueOf(option);
                lastOptionDate = json.optLong(kLastOptionDate, 0);
            } catch (Exception e) {
                FMSLog.e("FMSFeedbackPromptTracker: could not read " + file.getPath(), e);
            }
        }
    }

    /**
     * Counts one use. Returns true when the user should be prompted now: the count has reached the
     * threshold and the user has not already answered positively.
     */
    public boolean incrementTrackingCount() {
        // After a positive answer nothing is counted or saved any more.
        if (lastOption == MOBLFeedbackOption.MOBLFeedbackOptionPositive) {
            return false;
        }
        trackingCount++;
        save();
        // Stays true on every later call until an answer is recorded, so the 10th and 11th uses
        // both prompt.
        return trackingCount >= kPromptThreshold;
    }

    /**
     * Records the user's answer; counting starts again from zero.
     */
    public void didSelectFeedbackOption(MOBLFeedbackOption option) {
        lastOption = option;
        lastOptionDate = System.currentTimeMillis();
        // Every answer, deferral included, restarts the count, so the next prompt comes 10 uses
        // later.
        trackingCount = 0;
        save();
    }

    public MOBLFeedbackOption getLastOption() {
        return lastOption;
    }

    private void save() {
        try {
            JSONObject json = new JSONObject();
            json.put(kTrackingCount, trackingCount);
            json.put(kLastOption, lastOption == null ? "" : lastOption.name());
            json.put(kLastOptionDate, lastOptionDate);
            FMSFile.saveStringToFile(file, json.toString());
        } catch (JSONException e) {
            FMSLog.e("FMSFeedbackPromptTracker: could not save", e);
        }
    }
}
