/*
 * Scrobbles a track to Last.fm for the given session, with the artist from params[0] and the track
 * name from params[1]. The scrobble runs on the task's own executor, and the background step waits
 * up to 15 seconds for its ScrobbleResult. Errors and timeouts are logged and give null. There is
 * no listener and no onPostExecute override, so the result goes no further than the base class.
 * onCancelled cancels the pending call with interruption.
 */
package com.renrovan.tubik.tools.task;

import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Logger;

import de.umass.lastfm.Session;
import de.umass.lastfm.Track;
import de.umass.lastfm.scrobble.ScrobbleResult;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class LastFMScrobbleTrackTask extends AsyncTask<String, Void, ScrobbleResult> {
    private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    private final Session mSession;
    private Future<ScrobbleResult> mFuture;

    public LastFMScrobbleTrackTask(Session session) {
        mSession = session;
    }

    @Override
    protected ScrobbleResult doInBackground(final String... params) {
        final String artist = params[0];
        final String name = params[1];
        ScrobbleResult result = null;
        try {
            mFuture = executor.submit(new Callable<ScrobbleResult>() {
                @Override
                public ScrobbleResult call() throws Exception {
                    // Play time is taken when the executor runs the call, as whole seconds since
                    // the epoch; 12,345 ms becomes 12.
                    int timestamp = (int) (System.currentTimeMillis() / 1000);
                    return Track.scrobble(artist, name, timestamp, mSession);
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
}
