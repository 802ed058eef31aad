/*
 * Adds an album to the Last.fm library tied to the given session, using the artist from params[0]
 * and the album from params[1]. The library call runs on the task's own executor while the
 * background step waits up to 15 seconds for its Result. Cancelling the task cancels that call
 * with interruption. Errors and timeouts are logged and yield a null result. onPostExecute only
 * defers to the base class, so no caller is told the outcome.
 */
package com.renrovan.tubik.tools.task;

import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Logger;

import de.umass.lastfm.Library;
import de.umass.lastfm.Result;
import de.umass.lastfm.Session;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class LastFMAddAlbumTask extends AsyncTask<String, Void, Result> {
    private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    private final Session mSession;
    /**
     * Kept in a field so onCancelled can cancel the call started by the background step.
     */
    private Future<Result> mFuture;

    public LastFMAddAlbumTask(Session session) {
        mSession = session;
    }

    @Override
    protected Result doInBackground(final String... params) {
        final String artist = params[0];
        final String album = params[1];
        Result result = null;
        try {
            mFuture = executor.submit(new Callable<Result>() {
                @Override
                public Result call() throws Exception {
                    return Library.addAlbum(artist, album, mSession);
                }
            });
            result = mFuture.get(15, TimeUnit.SECONDS);
        } catch (Exception ex) {
            Logger.debug(this, ex);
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
    }
}
