package com.renrovan.tubik.tools;

import com.renrovan.tubik.ui.MusicApp;

/**
 * Logs an uncaught exception, reports it (when reports are on), writes the log file (when
 * logging to file is on), then hands the exception on to the handler that was the default before.
 */
public class GlobalErrorHandler implements Thread.UncaughtExceptionHandler {
    private final MusicApp mApp;
    private final Thread.UncaughtExceptionHandler mPreviousHandler;

    public GlobalErrorHandler(MusicApp app) {
        mApp = app;
        mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            Logger.error(this, ex);
            Logger.action(mApp, "Uncaught exception", "Crash", String.valueOf(ex));
            Logger.flush(mApp, "Uncaught exception in thread " + thread.getName());
        } finally {
            if (mPreviousHandler != null) mPreviousHandler.uncaughtException(thread, ex);
        }
    }
}
