/*
 * Marks a track as loved on Last.fm for the given session, taking the artist and title from
 * params[0] and params[1], and reports the outcome to a listener. The love call runs on the task's
 * own executor with a 15-second wait, and any exception or timeout is kept in mException.
 * onPostExecute sends onFail with that exception, onSuccess with the "artist - track" name for a
 * successful Result, or otherwise onFail wrapping the Result's error message. onCancelled cancels
 * the pending call with interruption.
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

public class LastFMLoveTrackTask extends AsyncTask<String, Void, Result> {
    protected LoveEvent mLoveListener;
    private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    private final Session mSession;
    private Future<Result> mFuture;
    private String mTrackFullName;
    /**
     * Set only by the background step; non-null sends onPostExecute straight to onFail.
     */
    private Exception mException;

    public LastFMLoveTrackTask(Session session) {
        mSession = session;
    }

    @Override
    protected Result doInBackground(String... params) {
        final String artist = params[0];
        final String track = params[1];
        // Built before the call so onSuccess can name the track; artist "A" and track "B" give "A
        // - B".
        mTrackFullName = artist + " - " + track;
        Result result = null;
        try {
            mFuture = executor.submit(new Callable<Result>() {
                @Override
                public Result call() throws Exception {
                    return Track.love(artist, track, mSession);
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
        if (mLoveListener != null) {
            // An exception takes priority, so result is inspected only when the call returned
            // normally.
            if (mException != null) {
                mLoveListener.onFail(mException);
            } else if (result.isSuccessful()) {
                // A result that is not successful is reported through onFail.
                mLoveListener.onSuccess(mTrackFullName);
            } else {
                mLoveListener.onFail(new Exception(result.getErrorMessage()));
            }
        }
    }

    public void setOnLoveListener(LoveEvent loveEvent) {
        mLoveListener = loveEvent;
    }

    public interface LoveEvent {
        void onFail(Exception e);

        void onSuccess(String trackName);
    }
}
