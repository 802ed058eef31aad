/*
 * Logs in to Last.fm with a username and password from params[0] and params[1] to obtain a mobile
 * Session, and reports success or failure to a listener. The login runs on the task's own
 * executor, and the background step waits at most 7 seconds for it. A failure is stored in
 * mException unless the task has been cancelled. onPostExecute picks between the two listener
 * callbacks from that field alone. onCancelled cancels the pending login with interruption.
 */
package com.renrovan.tubik.tools.task;

import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Logger;

import de.umass.lastfm.Authenticator;
import de.umass.lastfm.Session;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class LastFMAuthTask extends AsyncTask<String, Void, Session> {
    protected LastFMLoginEvent mLastFMLoginListener;
    private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    /**
     * Written only in the background step and read in onPostExecute. Non-null selects onLoginFail.
     */
    private Exception mException;
    private Future<Session> mFuture;

    @Override
    protected Session doInBackground(final String... params) {
        final String username = params[0];
        final String password = params[1];
        Session session = null;
        try {
            mFuture = executor.submit(new Callable<Session>() {
                @Override
                public Session call() throws Exception {
                    return Authenticator.getMobileSession(username, password, "YOUR_LASTFM_API_KEY", "YOUR_LASTFM_SECRET");
                }
            });
            session = mFuture.get(7, TimeUnit.SECONDS);
        } catch (Exception ex) {
            Logger.debug(this, ex);
            // Errors that follow a cancellation, such as the CancellationException from the
            // cancelled future, are not recorded as a login failure.
            if (!isCancelled())
                mException = ex;
        }
        return session;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mFuture != null)
            mFuture.cancel(true);
    }

    @Override
    protected void onPostExecute(Session session) {
        super.onPostExecute(session);
        // With no stored exception onLoginSuccess fires, passing whatever session the background
        // step returned.
        if (mException == null) {
            if (mLastFMLoginListener != null)
                mLastFMLoginListener.onLoginSuccess(session);
        } else {
            if (mLastFMLoginListener != null)
                mLastFMLoginListener.onLoginFail(mException);
        }
    }

    public void setOnLoginEventListener(LastFMLoginEvent loginEvent) {
        mLastFMLoginListener = loginEvent;
    }

    public interface LastFMLoginEvent {
        void onLoginFail(Exception e);

        void onLoginSuccess(Session session);
    }
}
