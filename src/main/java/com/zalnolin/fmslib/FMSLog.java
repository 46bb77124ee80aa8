package com.zalnolin.fmslib;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * Application log: writes to the system log under FMSApplication.APP_LOG_TAG and keeps the most
 * recent lines, so the debug log can be sent with a problem report (getLogs).
 */
public class FMSLog {
    private static final int kMaxKeptLines = 2000;
    private static final ArrayDeque<String> keptLines = new ArrayDeque<>();

    private static String tag() {
        // An empty tag falls back to "FMSLib".
        return FMSApplication.APP_LOG_TAG.length() > 0 ? FMSApplication.APP_LOG_TAG : "FMSLib";
    }

    private static void keep(String level, String message) {
        // A new formatter each time, because SimpleDateFormat is not thread-safe and lines come
        // from several threads.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + level + " " + message;
        // The list and its bound are guarded by the same lock that getLogs takes.
        synchronized (keptLines) {
            keptLines.addLast(line);
            // At most 2000 lines: each new line past that drops the oldest.
            if (keptLines.size() > kMaxKeptLines) keptLines.removeFirst();
        }
    }

    public static void v(String message) {
        Log.v(tag(), message);
        keep("V", message);
    }

    public static void d(String message) {
        Log.d(tag(), message);
        keep("D", message);
    }

    public static void i(String message) {
        Log.i(tag(), message);
        keep("I", message);
    }

    public static void e(String message) {
        Log.e(tag(), message);
        keep("E", message);
    }

    public static void e(String message, Throwable t) {
        Log.e(tag(), message, t);
        // The stack trace goes into the same kept line, so one entry can span many text lines.
        keep("E", message + " " + Log.getStackTraceString(t));
    }

    /**
     * The kept lines, oldest first, one a line.
     */
    public static String getLogs() {
        StringBuilder sb = new StringBuilder();
        synchronized (keptLines) {
            for (String line : keptLines) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }
}
