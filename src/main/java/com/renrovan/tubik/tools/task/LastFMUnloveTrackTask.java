/*
 * Removes the loved mark from a track on Last.fm for the given session, with the artist from
 * params[0] and the title from params[1], and reports the outcome to a listener. The unlove call
 * runs on the task's own executor with a 15-second wait, and an exception or timeout is stored in
 * mException. onPostExecute sends onFail with that exception, onSuccess for a successful Result,
 * or otherwise onFail wrapping the Result's error message. onCancelled cancels the pending call
 * with interruption.
 */
package com.renrovan.tubik.tools.task;

import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Logger;

import de.umass.lastfm.Result;
import de.umass.lastfm.Session;
import de.umass.lastfm.Track;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class LastFMUnloveTrackTask extends AsyncTask<String, Void, Result> {
    private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    private final Session mSession;
    protected UnloveEvent mUnloveListener;
    private Future<Result> mFuture;
    /**
     * Set only by the background step and read in onPostExecute to choose onFail.
     */
    private Exception mException;

    public LastFMUnloveTrackTask(Session session) {
        mSession = session;
    }

    @Override
    protected Result doInBackground(final String... params) {
        final String artist = params[0];
        final String track = params[1];
        Result result = null;
        try {
            mFuture = executor.submit(new Callable<Result>() {
                @Override
                public Result call() throws Exception {
                    return Track.unlove(artist, track, mSession);
                }
            });
            result = mFuture.get(15, TimeUnit.SECONDS);
        } catch (Exception ex) {
            Logger.debug(this, ex);
            // Recorded whether or not the task was cancelled.
            mException = ex;
        }
        return result;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mFuture != null)
            mFuture.cancel(true);
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (mUnloveListener != null) {
            // A stored exception wins, so result is read only when the call returned without
            // throwing.
            if (mException != null) {
                mUnloveListener.onFail(mException);
            } else if (result.isSuccessful()) {
                // An unsuccessful result reaches onFail.
                mUnloveListener.onSuccess();
            } else {
                mUnloveListener.onFail(new Exception(result.getErrorMessage()));
            }
        }
    }

    public void setOnUnloveListener(UnloveEvent loveEvent) {
        mUnloveListener = loveEvent;
    }

    public interface UnloveEvent {
        void onFail(Exception e);

        void onSuccess();
    }
}
