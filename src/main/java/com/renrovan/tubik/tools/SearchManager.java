/*
 * Finds a playable URL for each track and reports progress through a SearchEvent listener, with a
 * separate VK lyrics lookup reported through SearchLyricsEvent. A track that already has a
 * download goes straight to getTrackDetails; otherwise runInternalSearch tries VK (when VK sync is
 * on), then ZaycevSearchTrackURLTask, then SpacesSearchTrackURLTask, each stage handing off to the
 * next when no title and artist match. Matching compares normalized names in both directions.
 * mTrackCountIn and mTrackCountOut are shared by every stage: each finished track calls
 * checkStopEvent, and onStop fires once the outgoing count reaches the incoming one. mIsRun gates
 * every stage, so stop() halts pending work.
 */
package com.renrovan.tubik.tools;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Toast;

import com.renrovan.tubik.tasks.TrackDetailsTask;
import com.renrovan.tubik.tasks.ZaycevAuthTask;
import com.renrovan.tubik.ui.MusicApp;
import com.vk.ex.VKApi;
import com.vk.ex.VKAudioArray;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.util.VKUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchManager {

    /**
     * Retry cap used both for the VK rate-limit retry and for the re-login when the search token
     * has expired.
     */
    private final int MAX_TRY = 3;

    private final Context mContext;
    private final MusicApp mApp;
    private boolean mIsNeedTrackDetails;
    /**
     * Copied from isSyncOn() when the manager is built and cleared only by stop(); every timer
     * tick, callback and background task checks it before doing more work.
     */
    private boolean mIsRun;
    /**
     * In is the number of tracks this run expects and out is how many have finished or been given
     * up; checkStopEvent compares them to decide when to send onStop.
     */
    private int mTrackCountIn, mTrackCountOut;

    /**
     * Defaults to fetching track details after a URL is found.
     */
    public SearchManager(Context ctx) {
        mContext = ctx;
        mApp = (MusicApp) ctx.getApplicationContext();

        mIsNeedTrackDetails = true;
        mIsRun = mApp.isSyncOn();
    }

    /**
     * Passing false skips TrackDetailsTask, so a found track is reported and counted at once.
     */
    public SearchManager(Context ctx, boolean isNeedTrackDetails) {
        mContext = ctx;
        mApp = (MusicApp) ctx.getApplicationContext();

        mIsNeedTrackDetails = isNeedTrackDetails;
        mIsRun = mApp.isSyncOn();
    }

    /**
     * Expects exactly one finished track, so the first checkStopEvent ends the run; if downloads
     * are not allowed or sync is off, onStart is followed directly by onStop.
     */
    public void run(Track track) {
        if (mApp.isCanDownload()) {
            mTrackCountIn = 1;
            if (mSearchEventListener != null)
                mSearchEventListener.onStart();

            if (mIsRun) {
                if (track.isDownloadAvailable())
                    getTrackDetails(track);
                else
                    runInternalSearch(track);
            } else {
                if (mSearchEventListener != null)
                    mSearchEventListener.onStop();
            }
        } else {
            if (mSearchEventListener != null)
                mSearchEventListener.onStop();
        }
    }

    /**
     * Unlike the single-track run, this does not check isCanDownload and resets the finished count
     * before starting.
     */
    public void run(Collection<Track> tracks) {
        mTrackCountIn = tracks.size();
        mTrackCountOut = 0;
        if (mSearchEventListener != null)
            mSearchEventListener.onStart();

        ArrayList<Track> searchTrackList = new ArrayList<>();

        for (Track track : tracks) {
            if (!mIsRun) // stop
                break;

            // Tracks that already have a download skip the search and go to details now; the rest
            // are queued so their network searches can be spaced out by the timer.
            if (track.isDownloadAvailable())
                getTrackDetails(track);
            else
                searchTrackList.add(track);
        }

        // If the loop broke early, the queue holds only the tracks seen so far, and the timer
        // stops at its first tick because mIsRun is false.
        int interval = getInterval(searchTrackList.size());
        searchByTimeInterval(searchTrackList, interval);

        // onStop is sent here only when stopped before the loop ended or when there are no
        // tracks; in a normal run it comes from checkStopEvent.
        if (!mIsRun || tracks.isEmpty()) // stop
            if (mSearchEventListener != null)
                mSearchEventListener.onStop();
    }

    /**
     * Longer queues get wider gaps between searches: 10 tracks give 333 ms, 20 give 500 ms and 30
     * give 1000 ms.
     */
    private int getInterval(int size) {
        int interval = 333;

        if (size > 15)
            interval = 500;

        if (size > 25)
            interval = 1000;

        return interval;
    }

    private void searchByTimeInterval(final ArrayList<Track> searchTrackList, final int interval) {
        // One interval per track plus a spare one, e.g. 10 tracks at 333 ms give a 3663 ms timer.
        int totalSearchTime = searchTrackList.size() * interval + interval;
        new CountDownTimer(totalSearchTime, interval) {

            // Index of the next queued track to search; it lives in the timer so ticks and
            // onFinish share it.
            int mPosition;

            // Starts one search per tick, keeping requests apart by the chosen interval; once
            // stop() has been called the timer cancels itself.
            public void onTick(long millisUntilFinished) {
                if (mIsRun) {
                    if (mPosition < searchTrackList.size()) {
                        runInternalSearch(searchTrackList.get(mPosition));
                        mPosition++;
                    }
                } else { // stop
                    this.cancel();
                }
            }

            // Starts any queued tracks the ticks did not reach, all at once, so no track is left
            // unsearched while the run is still on.
            public void onFinish() {
                if (mIsRun)
                    while (mPosition < searchTrackList.size()) {
                        runInternalSearch(searchTrackList.get(mPosition));
                        mPosition++;
                    }
            }
        }.start();
    }

    /**
     * The choice between VK and the Zaycev task is read from the app on every call, not stored.
     */
    private void runInternalSearch(Track track) {
        if (mApp.isSyncVK())
            runSearchVKTrackURL(track);
        else
            runSearchZaycevTrackURL(track);
    }

    /**
     * Each call creates a new task because an AsyncTask instance can be executed only once.
     */
    private void runSearchZaycevTrackURL(Track track) {
        if (mIsRun) {
            ZaycevSearchTrackURLTask task = new ZaycevSearchTrackURLTask();
            task.execute(track);
        }
    }

    /**
     * Searches VK audio for the artist and title with the lyrics flag set and hands the lyrics ids
     * of matching entries to the lyrics listener; it does not touch the track counters.
     */
    public void runSearchLyrics(String artist, String name)
    {
        final String normalizedName = removeUnusedChars(name);
        final String normalizedArtist = removeUnusedArtistChars(artist);

        try {
            String query = normalizedArtist + " " + normalizedName;
            VKParameters params = VKUtil.paramsFrom("q", String.valueOf(query));
            params.put("lyrics", 1);

            VKRequest request = VKApi.audios().search(params);

            request.executeWithListener(new VKRequest.VKRequestListener() {
                public CountDownTimer mTimer;
                public int mTryCount = 0;


                @Override
                public void onComplete(VKResponse response) {
                    if (mIsRun) {
                        final ArrayList<Integer> lyricsIdSet = new ArrayList<>();

                        if (response.parsedModel instanceof VKAudioArray) {
                            final VKAudioArray vkAudioList = (VKAudioArray) response.parsedModel;

                            if (vkAudioList.size() > 0) {
                                for (VKApiAudio audio : vkAudioList) {
                                    String audioNormalizedName = removeUnusedChars(audio.title);
                                    String audioNormalizedArtist = removeUnusedArtistChars(audio.artist);

                                    // Both the title and the artist must match; every match adds
                                    // its id, so the list can hold several ids or none.
                                    if (compare(normalizedName, audioNormalizedName)
                                            && compare(normalizedArtist, audioNormalizedArtist)) {
                                        lyricsIdSet.add(audio.lyrics_id);
                                    }
                                }
                            }
                        }

                        // Sent even when nothing matched, so the listener always gets an empty
                        // list rather than silence on a successful reply.
                        if (mSearchLyricsEventListener != null)
                            mSearchLyricsEventListener.onComplete(lyricsIdSet);
                    }
                }

                // An API error nested inside the SDK error is preferred, since it carries the
                // server's code and message.
                @Override
                public void onError(VKError error) {
                    if (error.apiError == null) {
                        parse(error);
                    } else {
                        parse(error.apiError);
                    }
                }

                private void parse(VKError error) {
                    String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                    boolean isFailed = false;

                    // Code 5 normally triggers a fresh VK authorization; a message containing
                    // "deactivated" is instead reported as a failure with no re-login.
                    if (error.errorCode == 5) { // User is not authorized
                        boolean isUpdateAuth = true;
                        if (error.errorMessage != null && error.errorMessage.length() > 0) {
                            if (error.errorMessage.contains("deactivated")) {
                                isUpdateAuth = false;
                                isFailed = true;
                                if (mSearchLyricsEventListener != null)
                                    mSearchLyricsEventListener.onFail(error.errorMessage);
                            }
                        }

                        if (isUpdateAuth)
                            VKSdk.authorize(Const.VK_SCOPE, true, false);
                    }

                    // Code -105 is reported as a failure straight away.
                    if (error.errorCode == -105) {
                        isFailed = true;
                        if (mSearchLyricsEventListener != null)
                            mSearchLyricsEventListener.onFail(error.errorMessage);
                    }

                    Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();

                    // Failures already reported through onFail are not reported again.
                    if (!isFailed)
                        if (mSearchLyricsEventListener != null)
                            mSearchLyricsEventListener.onFail(error.errorMessage);
                }
            });
        } catch (Exception ex) {
            Logger.debug(this, ex);
        }
    }

    /**
     * Both the title and the artist are normalized before building the query, so suffixes such as
     * bracketed notes or featured artists do not narrow the search.
     */
    private void runSearchVKTrackURL(final Track item) {
        final String normalizedName = removeUnusedChars(item.getName());
        final String normalizedArtist = removeUnusedArtistChars(item.getArtist());

        try {
            String query = normalizedArtist + " " + normalizedName;

            VKRequest request = VKApi.audios().search(VKUtil.paramsFrom("q", String.valueOf(query)));
            startVKApiCall(request, item, normalizedName);
        } catch (Exception ex) {
            Logger.debug(this, ex);
        }
    }

    /**
     * The request, track and normalized name are kept so the same call can be issued again after a
     * rate-limit pause.
     */
    private void startVKApiCall(final VKRequest request, final Track track, final String normalizedName) {
        request.executeWithListener(new VKRequest.VKRequestListener() {
            public CountDownTimer mTimer;
            public int mTryCount = 0;

            @Override
            public void onComplete(VKResponse response) {
                if (mIsRun) {
                    if (response.parsedModel instanceof VKAudioArray) {
                        final VKAudioArray vkAudioList = (VKAudioArray) response.parsedModel;

                        if (vkAudioList.size() > 0) {
                            for (VKApiAudio audio : vkAudioList) {
                                String audioNormalizedName = removeUnusedChars(audio.title);
                                String audioNormalizedArtist = removeUnusedArtistChars(audio.artist);

                                // The track's artist is passed unnormalized here; compare only
                                // lowercases and trims it, while the VK artist goes through
                                // removeUnusedArtistChars.
                                if (compare(normalizedName, audioNormalizedName)
                                        && compare(track.getArtist(), audioNormalizedArtist)) {
                                    // On the first match the URL is stored and details are
                                    // fetched, and the details step does the counting, so the
                                    // return skips the fallback below.
                                    track.setURL(audio.url);
                                    getTrackDetails(track);
                                    return;
                                }
                            }
                        }
                    }

                    // Without a match the track is counted as finished and then also handed to the
                    // Zaycev task.
                    checkStopEvent();
                    runSearchZaycevTrackURL(track);
                }
            }

            @Override
            public void onError(VKError error) {
                if (error.apiError == null) {
                    parse(error);
                } else {
                    parse(error.apiError);
                }
                // The Zaycev search is started after parse returns in every error case, including
                // the rate-limit and code 9 branches.
                runSearchZaycevTrackURL(track);
            }

            // Handles one VK error and decides whether to retry, re-authorize, report a failure,
            // or count the track as finished through checkStopEvent.
            private void parse(VKError error) {
                String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);

                // error 9 is ignored silently
                if (error.errorCode == 9)
                    return;

                // Code 6 means requests came too fast: while mTryCount is below MAX_TRY the call
                // is re-issued after a three-second pause, and otherwise the track is counted as
                // done.
                if (error.errorCode == 6) { // Too many requests per second
                    if (mTryCount < MAX_TRY) {
                        if (mTimer != null)
                            mTimer.cancel();

                        // Only one pause timer per listener is kept; a new one cancels the old so
                        // the request is not re-issued twice.
                        mTimer = new CountDownTimer(3000, 1000) {
                            public void onTick(long millisUntilFinished) {
                                if (!mIsRun) // stop
                                    this.cancel();
                            }

                            @Override
                            public void onFinish() {
                                if (mIsRun) {
                                    // startVKApiCall attaches a new listener to the re-issued
                                    // request, with its own timer and try count.
                                    startVKApiCall(request, track, normalizedName);
                                    mTryCount++;
                                }
                            }
                        }.start();
                    } else {
                        checkStopEvent();
                    }
                    return;
                }

                boolean isFailed = false;

                // Same authorization rule as the lyrics search: re-authorize on code 5 unless the
                // account is reported as deactivated.
                if (error.errorCode == 5) { // User is not authorized
                    boolean isUpdateAuth = true;
                    if (error.errorMessage != null && error.errorMessage.length() > 0) {
                        if (error.errorMessage.contains("deactivated")) {
                            isUpdateAuth = false;
                            isFailed = true;
                            if (mSearchEventListener != null)
                                mSearchEventListener.onFail(error.errorMessage);
                        }
                    }

                    if (isUpdateAuth)
                        VKSdk.authorize(Const.VK_SCOPE, true, false);
                }

                if (error.errorCode == -105) {
                    isFailed = true;
                    if (mSearchEventListener != null)
                        mSearchEventListener.onFail(error.errorMessage);
                }

                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();

                // Failures already reported through onFail skip checkStopEvent; any other error
                // counts the track as finished.
                if (!isFailed) // stop
                    checkStopEvent();
            }
        });
    }

    /**
     * Matches when either lowercased, trimmed string contains the other, e.g. "song" and "song
     * live" match both ways; an empty string matches anything.
     */
    private boolean compare(String n1, String n2) {
        String r1 = n1.toLowerCase().trim();
        String r2 = n2.toLowerCase().trim();
        return r2.contains(r1) || r1.contains(r2);
    }

    /**
     * Lowercases, then cuts the artist at the first "&", "(", "[", "/", "feat" or "ft.", e.g. "Foo
     * & Bar (Live)" becomes "foo " before the punctuation pass.
     */
    private String removeUnusedArtistChars(String query) {
        String s = query.toLowerCase(Locale.getDefault());

        int index = s.indexOf("&");
        // A marker at position 0 leaves the string unchanged, since only index > 0 triggers a cut.
        if (index > 0)
            s = s.substring(0, index);

        index = s.indexOf("(");
        if (index > 0)
            s = s.substring(0, index);

        index = s.indexOf("[");
        if (index > 0)
            s = s.substring(0, index);

        index = s.indexOf("/");
        if (index > 0)
            s = s.substring(0, index);

        index = s.indexOf("feat");
        if (index > 0)
            s = s.substring(0, index);

        index = s.indexOf("ft.");
        if (index > 0)
            s = s.substring(0, index);

        return removeUnusedSingleChar(s);
    }

    /**
     * Hyphens, dots and commas become spaces while quotes, backticks, ampersands and marks are
     * dropped; the final replace collapses each pair of spaces in one pass, so longer runs can
     * keep more than one space.
     */
    private String removeUnusedSingleChar(String query) {
        return query.replace("-", " ")
                .replace("`", "")
                .replace("&", "")
                .replace(".", " ")
                .replace(",", " ")
                .replace("\"", "")
                .replace("?", "")
                .replace("!", "")
                .replace("  ", " ");
    }

    /**
     * Runs the punctuation pass before lowercasing and cutting, so dots are already spaces when
     * the "ft." check runs, while "feat" and the brackets still cut, e.g. "Song (Remix)" becomes
     * "song ".
     */
    private String removeUnusedChars(String query) {
        String s = removeUnusedSingleChar(query).toLowerCase(Locale.getDefault());

        int index = s.indexOf("(");
        if (index > 0)
            s = s.substring(0, index);

        index = s.indexOf("[");
        if (index > 0)
            s = s.substring(0, index);

        index = s.indexOf("/");
        if (index > 0)
            s = s.substring(0, index);

        index = s.indexOf("feat");
        if (index > 0)
            s = s.substring(0, index);

        index = s.indexOf("ft.");
        if (index > 0)
            s = s.substring(0, index);

        return s;
    }

    /**
     * Final step for a track that has a URL: optionally fetches details, then reports onProgress
     * and counts it as finished; nothing happens once the run is stopped.
     */
    private void getTrackDetails(Track track) {
        if (mIsRun) {
            if (mIsNeedTrackDetails) {
                // The task gets the track's own duration up front; the listener reports the track
                // it hands back.
                TrackDetailsTask task = new TrackDetailsTask(track.getDuration());
                task.setOnResultListener(new TrackDetailsTask.OnResultListener() {
                    @Override
                    public void onComplete(Track track) {
                        if (mSearchEventListener != null)
                            mSearchEventListener.onProgress(track);

                        checkStopEvent();
                    }
                });

                task.execute(track);
            } else {
                if (mSearchEventListener != null)
                    mSearchEventListener.onProgress(track);

                checkStopEvent();
            }
        }
    }

    /**
     * mTrackCountOut is reset only by run(Collection), so a second single-track run on the same
     * instance can reach the count early and fire onStop before its track is done.
     */
    private void checkStopEvent() {
        mTrackCountOut++;

        if (mTrackCountOut >= mTrackCountIn)
            if (mSearchEventListener != null)
                mSearchEventListener.onStop();
    }

    /**
     * Only clears the flag; timers, callbacks and tasks already in flight see it at their next
     * check and stop doing work.
     */
    public void stop() {
        mIsRun = false;
    }

    public void setOnSearchLyricsEvent(SearchLyricsEvent event) {
        mSearchLyricsEventListener = event;
    }

    protected SearchLyricsEvent mSearchLyricsEventListener;

    /**
     * Listener for runSearchLyrics: onComplete gets the matched lyrics ids and onFail gets the
     * error message.
     */
    public interface SearchLyricsEvent {
        void onComplete(ArrayList<Integer> lyricsIds);

        void onFail(String message);
    }

    public void setOnSearchEvent(SearchEvent event) {
        mSearchEventListener = event;
    }

    protected SearchEvent mSearchEventListener;

    /**
     * Listener for track searches: onStart when a run begins, onProgress for each track that got a
     * URL, onFail for account errors, and onStop when the run ends or is stopped.
     */
    public interface SearchEvent {
        void onStart();

        void onProgress(Track track);

        void onFail(String message);

        void onStop();
    }

    /**
     * Last fallback in the search chain, started by the Zaycev task when it finds no match.
     */
    private void runSearchSpacesTrackURL(Track track) {
        if (mIsRun) {
            SpacesSearchTrackURLTask task = new SpacesSearchTrackURLTask();
            task.execute(track);
        }
    }

    /**
     * Scrapes the HTML search results page for a matching mp3 link; a match is published, and a
     * miss counts the track as finished since no stage follows.
     */
    private class SpacesSearchTrackURLTask extends AsyncTask<Track, Track, Boolean> {

        @Override
        protected Boolean doInBackground(Track... params) {
            if (isCancelled()) {
                return false;
            }

            if (mApp == null) {
                return false;
            }

            // Stopped before starting: returns without counting the track.
            if (!mIsRun) // stop
                return false;

            for (Track item : params) {
                if (mIsRun) { // stop
                    if (searchURL(item)) {
                        publishProgress(item);
                    } else {
                        checkStopEvent();
                    }
                } else {
                    this.cancel(true);
                }
            }

            return false;
        }

        /**
         * Runs on the main thread after publishProgress, so the listener is called there, and the
         * track is then counted as finished.
         */
        @Override
        protected void onProgressUpdate(Track... values) {
            super.onProgressUpdate(values);

            if (mSearchEventListener != null)
                mSearchEventListener.onProgress(values[0]);

            checkStopEvent();
        }

        /**
         * Fetches the first result page and accepts the first row whose title and artist match and
         * which has an mp3 link.
         */
        private boolean searchURL(Track item) {
            int PAGE = 1;
            try {
                final String normalizedName = removeUnusedChars(item.getName());
                final String normalizedArtist = removeUnusedArtistChars(item.getArtist());

                // The query joins the raw artist with the normalized title; the normalized artist
                // is kept only for comparison.
                String query = URLEncoder.encode(item.getArtist() + " " + normalizedName, "UTF-8");
                String mSearchUri = String.format("https://spaces.ru/musicat/search/index/?CK=1&Dtype=1&P=%d&T=28&cfms=%s&link_id=299735&sq=%s", PAGE, "Найти", query);

                String data = HttpTools.getContent(mSearchUri);

                // No content means no match, so the track falls through to checkStopEvent.
                if (data == null || data.length() == 0)
                    return false;

                Document doc = Jsoup.parse(data);
                Elements rows = doc.getElementsByClass("list_item");

                if (rows == null)
                    return false;

                for (Element row : rows) {
                    try {
                        if (isCancelled()) {
                            return false;
                        }

                        if (row.text() == null || row.text().length() == 0)
                            continue;

                        // Row text is expected as "artist: title"; text without a colon leaves the
                        // artist empty, so the row is skipped below.
                        String[] titleFull = row.text().split(":");

                        String artist = "";
                        String name;

                        if (titleFull.length > 1) {
                            artist = titleFull[0].trim();
                            name = titleFull[1].trim();
                        } else
                            name = row.text();


                        if (artist.length() == 0 || name == null || name.length() == 0)
                            continue;

                        name = removeUnusedChars(name);
                        artist = removeUnusedArtistChars(artist);

                        String result = "";
                        // Takes the first link whose href contains ".mp3" after its first
                        // character.
                        Elements links = row.getElementsByTag("a");
                        for (Element link : links) {
                            String linkHref = link.attr("href");
                            if (linkHref.indexOf(".mp3") > 0) {
                                result = linkHref;
                                break;
                            }
                        }

                        if (result != null && result.length() > 0)
                            if (compare(normalizedName, name) && compare(normalizedArtist, artist)) {
                                item.setURL(result);
                                return true;
                            }
                    } catch (Exception ex) {
                        // A failure on one row is logged and the next row is still checked.
                        Logger.debug(this, ex);
                    }
                }
            } catch (Exception ex) {
                Logger.debug(this, ex);
            }

            return false;
        }
    }

    /**
     * Queries the JSON search service with a stored access token, then asks its download endpoint
     * for each result's URL, filling in URL, bitrate and size on a match.
     */
    private class ZaycevSearchTrackURLTask extends AsyncTask<Track, Track, Boolean> {

        private final String SEARCH_URI = "https://zaycev.net/external/search?query=%s&page=%s&type=%s&sort=%s&access_token=%s";
        private final String DOWNLOAD_URI_PATTERN = "https://zaycev.net/external/download?id=%s&access_token=%s";

        /**
         * Counts re-logins for this task instance; after MAX_TRY an expired token is no longer
         * renewed.
         */
        private int mTryCount = 0;

        /**
         * A match is published to the main thread; a miss hands the track to the HTML scraper
         * task, which does the counting.
         */
        @Override
        protected Boolean doInBackground(Track... params) {
            if (isCancelled()) {
                return false;
            }

            if (mApp == null) {
                return false;
            }

            if (!mIsRun) // stop
                return false;

            for (Track item : params) {
                if (mIsRun) { // stop
                    if (searchURL(item)) {
                        publishProgress(item);
                    } else {
                        runSearchSpacesTrackURL(item);
                    }
                } else {
                    this.cancel(true);
                }
            }

            return false;
        }

        @Override
        protected void onProgressUpdate(Track... values) {
            super.onProgressUpdate(values);

            if (mSearchEventListener != null)
                mSearchEventListener.onProgress(values[0]);

            checkStopEvent();
        }

        /**
         * Returns true only when a matching result was found and the track was filled in.
         */
        private boolean searchURL(final Track item) {
            String token = mApp.getZaycevToken();

            // Without a token no request is made and the caller moves to the HTML scraper.
            if (token == null) {
                return false;
            }

            try {
                final String normalizedName = removeUnusedChars(item.getName());
                final String normalizedArtist = removeUnusedArtistChars(item.getArtist());

                String query = URLEncoder.encode(item.getArtist() + " " + normalizedName, "UTF-8");
                String page = "1";
                String type = "all";
                String sort = "relevance";

                String mSearchUri = String.format(SEARCH_URI, query, page, type, sort, token);

                String data = HttpTools.getContent(mSearchUri);

                // A ZException thrown here skips all parsing and lands in the ZException handler
                // below.
                ZException.check(data);

                JSONObject json = new JSONObject(data);
                if (json.has("tracks")) {
                    JSONArray tracks = json.getJSONArray("tracks");

                    // The loop also ends early if the task is cancelled.
                    for (int i = 0; i < tracks.length() && !isCancelled(); i++){

                        try {
                            JSONObject jTrack = tracks.getJSONObject(i);

                            // A download link is built and fetched for each result before its
                            // title and artist are compared.
                            String link = String.format(DOWNLOAD_URI_PATTERN, jTrack.getString("id"), token);
                            String name = removeUnusedChars(jTrack.getString("track"));
                            String artist = removeUnusedArtistChars(jTrack.getString("artistName"));

                            String content = HttpTools.getContent(link);

                            ZException.check(content);

                            JSONObject jsonURI = new JSONObject(content);
                            String result = jsonURI.getString("url");

                            // Bitrate and size are copied only for the accepted result; size is
                            // turned into a human-readable string by Tools.toHumanSize.
                            if (compare(normalizedName, name) && compare(normalizedArtist, artist)) {
                                String bitrate = jTrack.getString("bitrate");
                                String size = jTrack.getString("size");
                                item.setBitrate(bitrate);
                                item.setSize(Tools.toHumanSize(size));

                                item.setURL(result);
                                return true;
                            }
                        } catch (Exception ex) {
                            Logger.debug(this, ex);
                        }
                    }


                }
            } catch (ZException zex) {
                // error code 4: token rejected, log in again and retry
                if (zex.getErrorCode() == ZException.EXPIRED_TOKEN) {
                    // Only an expired token leads to a re-login, and only while the run is on and
                    // the try count allows.
                    if (mTryCount < MAX_TRY && mIsRun) {
                        ZaycevAuthTask loginTask = new ZaycevAuthTask(mContext);
                        loginTask.setOnLoginEventListener(new ZaycevAuthTask.ZaycevLoginEvent() {
                            @Override
                            public void onLoginSuccess(String token) {
                                mApp.setZaycevToken(token);

                                // Both login outcomes repeat the search for the same track, but
                                // the outer call has already returned false, so doInBackground has
                                // meanwhile moved on to the HTML scraper.
                                searchURL(item);
                            }

                            @Override
                            public void onLoginFail(ZException ex) {
                                mApp.showAuthException(ex);

                                searchURL(item);
                            }
                        });
                        loginTask.execute();
                        mTryCount++;
                    }
                }
            } catch (Exception ex) {
                Logger.debug(this, ex);
            }

            // Reached on no match, on any handled error, and right after a re-login has been
            // started.
            return false;
        }
    }
}
