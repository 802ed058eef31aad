/*
 * Routes log lines to android.util.Log and can keep them in a shared in-memory buffer that is
 * appended to a file in the app home folder; it also sends analytics events. The level methods
 * call keep after logging. The action, screen and purchase methods build a Bundle for send and
 * then log an info line. Both flush and screen drain the buffer through writeFile. The three
 * static flags are read on every call, so a change to them takes effect at once.
 */
package com.renrovan.tubik.tools;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.renrovan.tubik.ui.MusicApp;

import org.onepf.oms.appstore.googleUtils.Purchase;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logging to android.util.Log and analytics events to the app's FirebaseAnalytics.
 * DEBUG: debug and info lines reach the log only in debuggable builds.
 * SEND_LOG: the "reports" setting; analytics events are sent only while it is on.
 * WRITE_TO_FILE: the "log to file" setting; every line is kept and written to
 * getAppHomePath() + ".log" on flush and on each screen change.
 */
public class Logger {
    /**
     * Only gates the Log.d and Log.i calls; debug and info lines still reach the file buffer when
     * WRITE_TO_FILE is on.
     */
    public static boolean DEBUG = false;
    public static boolean SEND_LOG = false;
    public static boolean WRITE_TO_FILE = false;

    private static final String LOG_FILE_NAME = ".log";
    /**
     * Holds the timestamped lines not yet written; it is guarded by its own monitor because keep
     * and writeFile can run on different threads, including a crashing one.
     */
    private static final StringBuilder sBuffer = new StringBuilder();

    public static void debug(Object tag, String msg) {
        if (DEBUG) Log.d(getTag(tag), String.valueOf(msg));
        keep("D", tag, msg);
    }

    public static void debug(Object tag, Throwable t) {
        if (DEBUG) Log.d(getTag(tag), String.valueOf(t), t);
        keep("D", tag, Log.getStackTraceString(t));
    }

    public static void info(Object tag, String msg) {
        if (DEBUG) Log.i(getTag(tag), String.valueOf(msg));
        keep("I", tag, msg);
    }

    public static void warning(Object tag, String msg) {
        Log.w(getTag(tag), String.valueOf(msg));
        keep("W", tag, msg);
    }

    public static void error(Object tag, String msg) {
        Log.e(getTag(tag), String.valueOf(msg));
        keep("E", tag, msg);
    }

    public static void error(Object tag, Throwable t) {
        Log.e(getTag(tag), String.valueOf(t), t);
        keep("E", tag, Log.getStackTraceString(t));
    }

    /** An analytics event: what was done (action), where (category) and on what (label). */
    public static void action(MusicApp app, String action, String category, String label) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("category", category);
        params.putString("label", label);
        send(app, "action", params);
        info(category, action + " " + label);
    }

    public static void screen(MusicApp app, String screenName) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        send(app, "screen_view", params);
        info("screen", screenName);
        // Drains the buffer to the file on every screen change; a null app still logs but skips
        // the write.
        if (app != null) writeFile(app);
    }

    public static void purchase(MusicApp app, Purchase purchase) {
        Bundle params = new Bundle();
        params.putString("item_id", purchase.getSku());
        send(app, "purchase", params);
        info("purchase", purchase.getSku());
    }

    /** Writes the kept lines, ending with msg, to the log file. */
    public static void flush(MusicApp app, String msg) {
        // Logs msg with the app as tag, so it is kept as the last buffered line before the write.
        info(app, msg);
        writeFile(app);
    }

    public static String getSimpleTypeName(Object o) {
        return o == null ? null : o.getClass().getSimpleName();
    }

    public static String getCurrentTimeStamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static String getTag(Object tag) {
        if (tag instanceof String) return (String) tag;
        if (tag instanceof Class) return ((Class<?>) tag).getSimpleName();
        String name = getSimpleTypeName(tag);
        // Anonymous classes have no simple name: their full name, e.g. "MusicService$3", is used.
        if (name == null || name.length() == 0) {
            name = tag == null ? "null" : tag.getClass().getName();
            name = name.substring(name.lastIndexOf('.') + 1);
        }
        return name;
    }

    private static void send(MusicApp app, String event, Bundle params) {
        // Events are dropped, not queued, while reports are off or no app is given.
        if (SEND_LOG && app != null) {
            FirebaseAnalytics analytics = app.getAnalytics();
            if (analytics != null) analytics.logEvent(event, params);
        }
    }

    private static void keep(String level, Object tag, String msg) {
        if (WRITE_TO_FILE) {
            synchronized (sBuffer) {
                // Each entry becomes one line of timestamp, level letter, "/", tag, ": " and
                // message; a stack trace stays on several lines.
                sBuffer.append(getCurrentTimeStamp()).append(' ').append(level).append('/')
                        .append(getTag(tag)).append(": ").append(msg).append('\n');
            }
        }
    }

    private static void writeFile(MusicApp app) {
        synchronized (sBuffer) {
            // An empty buffer opens no file.
            if (sBuffer.length() == 0) return;
            String path = app.getAppHomePath() + LOG_FILE_NAME;
            Writer out = null;
            try {
                new java.io.File(app.getAppHomePath()).mkdirs();
                // Opens in append mode, so each write adds to the lines of earlier writes and
                // earlier runs.
                out = new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8");
                out.write(sBuffer.toString());
                // The buffer is cleared only after a successful write, so lines from a failed
                // write are tried again on the next flush or screen change.
                sBuffer.setLength(0);
            } catch (IOException ex) {
                Log.e("Logger", "Cannot write " + path, ex);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }
}
