/*
 * Finds download URLs for tracks and reports each result to a SearchEvent listener. A run takes
 * one track or a collection. Tracks already downloadable go straight to getTrackDetails. The
 * others are searched through VK audio search when the app syncs with VK, and otherwise, or when
 * VK finds nothing or fails, by ZaycevSearchTrackURLTask, which tries the Zaycev API and then a
 * spaces.ru page. Every finished track passes through checkStopEvent, which compares
 * mTrackCountOut with mTrackCountIn to raise onStop. stop clears mIsRun, and each stage checks
 * that flag before going on. runSearchLyrics is a separate VK search that reports matching lyrics
 * ids to a SearchLyricsEvent listener.
 */
package com.renrovan.tubik.manager;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.model.ZException;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.HttpTools;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.task.TrackDetailsTask;
import com.renrovan.tubik.tools.task.ZaycevAuthTask;
import com.renrovan.tubik.tools.vk.VKApi;
import com.renrovan.tubik.tools.vk.VKAudioArray;
import com.renrovan.tubik.ui.MusicApp;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.util.VKUtil;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchManager {
    /**
     * Retry limit used in two places: VK error 6 resends per request listener, and Zaycev
     * re-logins per task.
     */
    private final int MAX_TRY = 3;
    private final Context mContext;
    private final MusicApp mApp;
    /**
     * Set from mApp.isSyncOn() in the constructors and only ever cleared, by stop. Once it is
     * false, this instance stays stopped: each later run reports onStart and then onStop and
     * searches nothing.
     */
    private boolean mIsRun;

    /**
     * When true, getTrackDetails loads details through TrackDetailsTask before reporting a track.
     * When false, the track is reported as it is.
     */
    private boolean mIsNeedTrackDetails;
    protected SearchEvent mSearchEventListener;
    protected SearchLyricsEvent mSearchLyricsEventListener;

    /**
     * Number of tracks handed to the current run. checkStopEvent reports onStop once
     * mTrackCountOut reaches it.
     */
    private int mTrackCountIn;
    /**
     * Counts finished tracks. Only checkStopEvent raises it, and each run starts it again at 0.
     */
    private int mTrackCountOut;

    /**
     * Fetches track details by default. The application context is cast to MusicApp, so any other
     * application class makes this throw ClassCastException.
     */
    public SearchManager(Context ctx) {
        this.mContext = ctx;
        this.mApp = (MusicApp) ctx.getApplicationContext();
        this.mIsNeedTrackDetails = true;
        this.mIsRun = this.mApp.isSyncOn();
    }

    public SearchManager(Context ctx, boolean isNeedTrackDetails) {
        this.mContext = ctx;
        this.mApp = (MusicApp) ctx.getApplicationContext();
        this.mIsNeedTrackDetails = isNeedTrackDetails;
        this.mIsRun = this.mApp.isSyncOn();
    }

    public void run(Track track) {
        // Both counters are reset because one instance can serve several runs.
        this.mTrackCountIn = 1;
        this.mTrackCountOut = 0;

        if (this.mSearchEventListener != null)
            this.mSearchEventListener.onStart();

        if (!this.mIsRun) {
            if (this.mSearchEventListener != null)
                this.mSearchEventListener.onStop();
            return;
        }

        // A track that is already downloadable skips the URL search and only has its details
        // fetched.
        if (track.isDownloadAvailable())
            getTrackDetails(track);
        else
            runInternalSearch(track);
    }

    /**
     * All tracks are counted up front. Downloadable ones are detailed at once, and the rest are
     * collected and searched one per timer tick.
     */
    public void run(Collection<Track> tracks) {
        this.mTrackCountIn = tracks.size();
        this.mTrackCountOut = 0;

        if (this.mSearchEventListener != null)
            this.mSearchEventListener.onStart();

        final ArrayList<Track> searchTrackList = new ArrayList<Track>();

        // A stop ends only this sorting loop. Tracks not reached stay in mTrackCountIn but are
        // never counted out.
        for (Track track : tracks) {
            if (!this.mIsRun)
                break;

            if (track.isDownloadAvailable())
                getTrackDetails(track);
            else
                searchTrackList.add(track);
        }

        // Called even with an empty list. Example: 20 tracks to search gives a 500 ms interval, so
        // the timer runs for 10500 ms.
        searchByTimeInterval(searchTrackList, getInterval(searchTrackList.size()));

        // onStop is reported here only after a stop or for an empty collection. A normal finish
        // reports it through checkStopEvent.
        if (!this.mIsRun || tracks.isEmpty()) {
            if (this.mSearchEventListener != null)
                this.mSearchEventListener.onStop();
        }
    }

    /**
     * Paces searches by batch size: 333 ms for up to 15 tracks, 500 ms for 16 to 25, and 1000 ms
     * above 25. The checks run in order, so for 30 tracks the second check overrides the first.
     */
    private int getInterval(int count) {
        int interval = 333;

        if (count > 15) {
            interval = 500;
        }
        if (count > 25) {
            interval = 1000;
        }
        return interval;
    }

    private void searchByTimeInterval(final ArrayList<Track> searchTrackList, int interval) {
        // One interval per track plus one spare. Example: 4 tracks at 333 ms gives 1665 ms.
        final int totalSearchTime = (searchTrackList.size() * interval) + interval;

        new CountDownTimer(totalSearchTime, interval) {
            // Index of the next track to search. It starts at 0 and is shared by onTick and
            // onFinish, so no track is started twice.
            int mPosition;

            @Override
            public void onTick(long millisUntilFinished) {

                if (SearchManager.this.mIsRun) {
                    if (mPosition < searchTrackList.size()) {
                        final Track track = searchTrackList.get(mPosition);
                        SearchManager.this.runInternalSearch(track);
                        mPosition++;
                    }
                }
                else {
                    // Cancelling also drops onFinish, so tracks not yet reached are never
                    // searched.
                    this.cancel();
                }

            }

            @Override
            public void onFinish() {
                // Starts in one go any tracks the ticks did not reach, unless the run was stopped.
                if (SearchManager.this.mIsRun) {
                    while (mPosition < searchTrackList.size()) {
                        final Track track = searchTrackList.get(mPosition);
                        SearchManager.this.runInternalSearch(track);
                        mPosition++;
                    }
                }
            }
        }.start();
    }

    /**
     * VK is tried first only when the app syncs with VK. The VK path itself falls back to the
     * Zaycev task on a miss or an error.
     */
    private void runInternalSearch(final Track track) {
        if (mApp.isSyncVK())
            runSearchVKTrackURL(track);
        else
            runSearchZaycevTrackURL(track);
    }

    /**
     * Each track gets its own task. Once the run is stopped, nothing starts, and the track is not
     * counted.
     */
    private void runSearchZaycevTrackURL(final Track track) {
        if (this.mIsRun) {
            ZaycevSearchTrackURLTask task = new ZaycevSearchTrackURLTask();
            task.execute(track);
        }
    }

    /**
     * Searches VK for audios with lyrics whose normalized title and artist both match the given
     * ones. It reports their lyrics_id values through onComplete, and the list may be empty.
     * Results arrive only while the run flag is set.
     */
    public void runSearchLyrics(String artist, String title) {
        final String normalizedName = removeUnusedChars(title);
        final String normalizedArtist = removeUnusedArtistChars(artist);

        try {
            final String query = normalizedArtist + " " + normalizedName;
            final VKParameters audioParams = VKUtil.paramsFrom("q", String.valueOf(query));
            // Asks the VK search to return only audios that have lyrics.
            audioParams.put("lyrics", 1);
            final VKRequest audioRequest = VKApi.audios().search(audioParams);
            audioRequest.executeWithListener(new VKRequest.VKRequestListener() {
                public int mTryCount = 0;
                public CountDownTimer mTimer;

                @Override
                public void onComplete(VKResponse response) {
                    if (SearchManager.this.mIsRun) {
                        final ArrayList<Integer> lyricsIdSet = new ArrayList<Integer>();

                        // A null model or one of any other type fails this test, so the listener
                        // gets an empty list.
                        if (response.parsedModel instanceof VKAudioArray) {
                            final VKAudioArray vkAudioList = ((VKAudioArray) response.parsedModel);

                            if (vkAudioList != null && vkAudioList.size() > 0) {
                                for (final VKApiAudio audio : vkAudioList) {
                                    final String audioNormalizedName = removeUnusedChars(audio.title);
                                    final String audioNormalizedArtist = removeUnusedArtistChars(audio.artist);

                                    // Both title and artist must match, each by two-way
                                    // containment. Duplicate lyrics ids are kept.
                                    if (compare(normalizedName, audioNormalizedName) && compare(normalizedArtist, audioNormalizedArtist)) {
                                        lyricsIdSet.add(audio.lyrics_id);
                                    }
                                }
                            }
                        }
                        if (SearchManager.this.mSearchLyricsEventListener != null)
                            SearchManager.this.mSearchLyricsEventListener.onComplete(lyricsIdSet);
                    }
                }

                @Override
                public void onError(VKError error) {
                    // Parses the nested API error when there is one, else the outer error itself.
                    if (error.apiError == null) {
                        this.parse(error);
                    } else {
                        this.parse(error.apiError);
                    }
                }

                private void parse(VKError error) {
                    final String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
                    boolean isFailed = false;

                    // With error 5, a message containing "deactivated" fails the lyrics search.
                    // Any other message asks VKSdk to authorize again with Const.VK_SCOPE.
                    if (error.errorCode == 5) {
                        boolean isUpdateAuth = true;
                        if (error.errorMessage != null && error.errorMessage.length() > 0) {
                            if (error.errorMessage.contains("deactivated")) {
                                isUpdateAuth = false;
                                isFailed = true;
                                if (SearchManager.this.mSearchLyricsEventListener != null)
                                    SearchManager.this.mSearchLyricsEventListener.onFail(error.errorMessage);
                            }
                        }
                        if (isUpdateAuth)
                            VKSdk.authorize(Const.VK_SCOPE, true, false);
                    }

                    if (error.errorCode == -105) {
                        isFailed = true;
                        if (SearchManager.this.mSearchLyricsEventListener != null)
                            SearchManager.this.mSearchLyricsEventListener.onFail(error.errorMessage);
                    }

                    // Every error is shown as a long toast, for example "Error 5: <message>".
                    Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();

                    // Errors not reported as failures still count one finished item through
                    // checkStopEvent.
                    if (!isFailed)
                        SearchManager.this.checkStopEvent();
                }
            });
        } catch (Exception ex) {
            // A failure while building or sending the request is only logged. No listener is told.
            Logger.debug(this, ex);
        }
    }

    /**
     * The VK query is "artist title", both normalized. The normalized title is passed on for
     * matching the results. An exception here is logged and the track is dropped from the search.
     */
    private void runSearchVKTrackURL(final Track item) {
        final String normalizedName = removeUnusedChars(item.getName());
        final String normalizedArtist = removeUnusedArtistChars(item.getArtist());

        try {
            final String query = normalizedArtist + " " + normalizedName;
            final VKParameters audioParams = VKUtil.paramsFrom("q", String.valueOf(query));
            final VKRequest audioRequest = VKApi.audios().search(audioParams);
            startVKApiCall(audioRequest, item, normalizedName);
        } catch (Exception ex) {
            Logger.debug(this, ex);
        }
    }

    /**
     * One listener object serves the first call and every resend of the same request, so its
     * mTryCount and mTimer persist across attempts.
     */
    private void startVKApiCall(final VKRequest request, final Track track, final String normalizedName) {
        request.executeWithListener(new VKRequest.VKRequestListener() {
            public int mTryCount = 0;
            public CountDownTimer mTimer;

            @Override
            public void onComplete(VKResponse response) {
                // After a stop, the response is ignored, and the track is neither reported nor
                // counted.
                if (SearchManager.this.mIsRun) {
                    boolean isFound = false;
                    if (response.parsedModel instanceof VKAudioArray) {
                        final VKAudioArray vkAudioList = ((VKAudioArray) response.parsedModel);

                        if (vkAudioList != null && vkAudioList.size() > 0) {
                            for (final VKApiAudio audio : vkAudioList) {
                                final String audioNormalizedName = removeUnusedChars(audio.title);
                                final String audioNormalizedArtist = removeUnusedArtistChars(audio.artist);

                                // The track's raw artist is compared here. compare lowercases and
                                // trims both sides, so only the punctuation and suffixes stripped
                                // from the VK artist can differ.
                                if (compare(normalizedName, audioNormalizedName) && compare(track.getArtist(), audioNormalizedArtist)) {
                                    isFound = true;
                                    // The first matching audio wins. It becomes the track's
                                    // original and URL, and the loop breaks so no second match is
                                    // detailed.
                                    track.setOriginal(audio);
                                    track.setURL(audio.url);
                                    SearchManager.this.getTrackDetails(track);
                                    break;
                                }
                            }
                        }
                    }
                    // No matching audio, or an unexpected model, hands the track to the Zaycev
                    // search.
                    if (!isFound)
                        SearchManager.this.runSearchZaycevTrackURL(track);
                }
            }

            @Override
            public void onError(VKError error) {
                if (error.apiError == null) {
                    this.parse(error);
                } else {
                    this.parse(error.apiError);
                }
            }

            private void parse(VKError error) {
                final String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);

                // Flood-control errors are not retried: the track goes on to the Zaycev search.
                if (error.errorCode == 9) {
                    // -> Flood control
                    SearchManager.this.runSearchZaycevTrackURL(track);
                } else if (error.errorCode == 6) {
                    // -> Too many requests per second
                    if (mTryCount < SearchManager.this.MAX_TRY) {
                        // Any earlier wait is cancelled so only one resend is pending.
                        if (mTimer != null)
                            mTimer.cancel();

                        // Waits 3 seconds before sending the same request again to this listener,
                        // so its try count holds. The wait is dropped if the run is stopped.
                        final VKRequest.VKRequestListener listener = this;
                        mTimer = new CountDownTimer(3 * 1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                if (!SearchManager.this.mIsRun)
                                    cancel();
                            }

                            @Override
                            public void onFinish() {
                                if (SearchManager.this.mIsRun) {
                                    request.executeWithListener(listener);
                                    // Raised after each resend. Counts 0, 1 and 2 allow three
                                    // resends, and a fourth error 6 goes to Zaycev.
                                    ++mTryCount;
                                }
                            }
                        }.start();
                    } else {
                        // Once retries are used up, the track goes on to the Zaycev search.
                        SearchManager.this.runSearchZaycevTrackURL(track);
                    }
                } else {
                    // Same handling of error 5 as the lyrics search, but failures go to the
                    // SearchEvent listener.
                    if (error.errorCode == 5) {
                        boolean isUpdateAuth = true;
                        if (error.errorMessage != null && error.errorMessage.length() > 0) {
                            if (error.errorMessage.contains("deactivated")) {
                                isUpdateAuth = false;
                                if (SearchManager.this.mSearchEventListener != null)
                                    SearchManager.this.mSearchEventListener.onFail(error.errorMessage);
                            }
                        }
                        if (isUpdateAuth)
                            VKSdk.authorize(Const.VK_SCOPE, true, false);
                    }

                    if (error.errorCode == -105) {
                        if (SearchManager.this.mSearchEventListener != null)
                            SearchManager.this.mSearchEventListener.onFail(error.errorMessage);
                    }

                    Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();

                    // The Zaycev search counts the track as finished.
                    SearchManager.this.runSearchZaycevTrackURL(track);
                }
            }
        });
    }

    /**
     * Case-insensitive match when either trimmed string contains the other. Example: "love" and
     * "love story " match. Lowercasing uses the default locale, and a null argument throws
     * NullPointerException.
     */
    private boolean compare(final String n1, final String n2) {
        final String r1 = n1.toLowerCase().trim();
        final String r2 = n2.toLowerCase().trim();
        return r2.contains(r1) || r1.contains(r2);
    }

    /**
     * Lowercases the artist, then cuts it at the first "&", "(", "[", "/", "feat" or "ft.", in
     * that order, each only when found after position 0. A marker at the very start is left in
     * place. Example: "Artist & Friend (Live)" becomes "artist " and then goes through
     * removeUnusedSingleChar.
     */
    private String removeUnusedArtistChars(String query) {
        query = query.toLowerCase(Locale.getDefault());

        int braketPosition = query.indexOf("&");
        if (braketPosition > 0)
            query = query.substring(0, braketPosition);

        braketPosition = query.indexOf("(");
        if (braketPosition > 0)
            query = query.substring(0, braketPosition);

        braketPosition = query.indexOf("[");
        if (braketPosition > 0)
            query = query.substring(0, braketPosition);

        braketPosition = query.indexOf("/");
        if (braketPosition > 0)
            query = query.substring(0, braketPosition);

        // "feat" is matched anywhere in the string, not only as a separate word.
        braketPosition = query.indexOf("feat");
        if (braketPosition > 0)
            query = query.substring(0, braketPosition);

        braketPosition = query.indexOf("ft.");
        if (braketPosition > 0)
            query = query.substring(0, braketPosition);

        return removeUnusedSingleChar(query);
    }

    /**
     * Turns '-', '.' and ',' into spaces and drops backticks, '&', double quotes, '?' and '!'. A
     * single pass then turns each pair of spaces into one. Example: "Hello, World!" gives "Hello
     * World", then "Hello World". Case is not changed.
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
     * Strips single characters first, then lowercases, then cuts at "(", "[", "/", "feat" and
     * "ft." after position 0. "&" needs no cut because it was already removed. Example: "Song
     * (Remix)" gives "song ".
     */
    private String removeUnusedChars(String query) {
        query = removeUnusedSingleChar(query).toLowerCase(Locale.getDefault());

        int braketPosition = query.indexOf("(");
        if (braketPosition > 0)
            query = query.substring(0, braketPosition);

        braketPosition = query.indexOf("[");
        if (braketPosition > 0)
            query = query.substring(0, braketPosition);

        braketPosition = query.indexOf("/");
        if (braketPosition > 0)
            query = query.substring(0, braketPosition);

        braketPosition = query.indexOf("feat");
        if (braketPosition > 0)
            query = query.substring(0, braketPosition);

        braketPosition = query.indexOf("ft.");
        if (braketPosition > 0)
            query = query.substring(0, braketPosition);

        return query;
    }

    /**
     * Reports a track that now has a URL and counts it as finished. After a stop, it neither
     * reports nor counts.
     */
    private void getTrackDetails(final Track track) {
        if (this.mIsRun) {
            // Details are loaded asynchronously using the track's duration. The listener then
            // reports the detailed track and counts it.
            if (this.mIsNeedTrackDetails) {
                TrackDetailsTask detailsTask = new TrackDetailsTask(track.getDuration());
                detailsTask.setOnResultListener(new TrackDetailsTask.OnResultListener() {
                    @Override
                    public void onComplete(Track details) {
                        if (SearchManager.this.mSearchEventListener != null)
                            SearchManager.this.mSearchEventListener.onProgress(details);

                        SearchManager.this.checkStopEvent();
                    }
                });
                detailsTask.execute(track);
            } else {
                if (this.mSearchEventListener != null)
                    this.mSearchEventListener.onProgress(track);

                SearchManager.this.checkStopEvent();
            }
        }
    }

    /**
     * Counts one finished track. It reports onStop whenever the count is at or past mTrackCountIn;
     * with 3 tracks, for example, the third finished one triggers it.
     */
    private void checkStopEvent() {
        ++this.mTrackCountOut;
        if (this.mTrackCountOut >= this.mTrackCountIn) {
            if (this.mSearchEventListener != null)
                this.mSearchEventListener.onStop();
        }
    }

    /**
     * Only clears the flag. Pending requests, timers and tasks see it at their next check, and
     * this method reports no onStop itself.
     */
    public void stop() {
        this.mIsRun = false;
    }

    public void setOnSearchLyricsEvent(SearchLyricsEvent event) {
        this.mSearchLyricsEventListener = event;
    }

    /**
     * The listener may be null, and every call site checks for that.
     */
    public void setOnSearchEvent(SearchEvent event) {
        this.mSearchEventListener = event;
    }

    /**
     * onStart comes at each run, onProgress once per track with a URL, onFail with VK error
     * messages, and onStop when all tracks are counted or the run was already stopped.
     */
    public interface SearchEvent {
        void onStart();

        void onProgress(Track track);

        void onFail(String error);

        void onStop();
    }

    /**
     * onComplete receives the lyrics ids of matching audios. onFail receives the VK error message.
     */
    public interface SearchLyricsEvent {
        void onComplete(ArrayList<Integer> lyricsIds);
        void onFail(String error);
    }

    /**
     * Searches for download URLs off the main thread. A found track is published as progress and
     * reported and counted in onProgressUpdate. The Boolean result is false on every path.
     */
    private class ZaycevSearchTrackURLTask extends AsyncTask<Track, Track, Boolean> {
        /**
         * Format arguments in order: query, page, type, sort, access token.
         */
        private final String SEARCH_URI = "https://zaycev.net/external/search?query=%s&page=%s&type=%s&sort=%s&access_token=%s";
        private final String DOWNLOAD_URI_PATTERN = "https://zaycev.net/external/download?id=%s&access_token=%s";

        /**
         * Re-login attempts made by this task. The count survives the recursive searchURL calls,
         * which caps them at MAX_TRY.
         */
        private int mTryCount = 0;

        @Override
        protected Boolean doInBackground(Track... params) {
            if (isCancelled())
                return false;

            if (SearchManager.this.mApp == null)
                return false;

            if (!SearchManager.this.mIsRun)
                return false;

            // Each track tries the Zaycev API first and the spaces.ru page second. Either way,
            // exactly one path counts it: progress for a find, a posted checkStopEvent for a miss.
            for (final Track item : params) {
                if (SearchManager.this.mIsRun) {
                    if (searchURL(item))
                        publishProgress(item);
                    else if (searchURLInSpacesRu(item))
                        publishProgress(item);
                    else
                        // Counted on the main thread, as a found track is in onProgressUpdate.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                SearchManager.this.checkStopEvent();
                            }
                        });
                } else {
                    // After a stop, each remaining track reaches this branch and is not counted.
                    this.cancel(true);
                }
            }
            return false;
        }

        /**
         * Scrapes the first result page for the first row whose title and artist both match. Any
         * failure of the whole request is logged and returns false.
         */
        private boolean searchURLInSpacesRu(Track item) {
            final int page = 1;

            String normalizedName = "";
            String normalizedArtist = "";
            try {
                normalizedName = removeUnusedChars(item.getName());
                normalizedArtist = removeUnusedArtistChars(item.getArtist());
                // The query uses the raw artist and the normalized title, URL-encoded as UTF-8.
                final String query = URLEncoder.encode(item.getArtist() + " " + normalizedName, "UTF-8");
                // Locale.US keeps the page number in ASCII digits.
                final String mSearchUri = String.format(Locale.US, "http://spaces.ru/musicat/search/index/?CK=1&Dtype=1&P=%d&T=28&cfms=Найти&link_id=299735&sq=%s", page, query);
                final String data = HttpTools.getContent(mSearchUri);
                if (data == null || data.length() == 0)
                    return false;

                final Document doc = Jsoup.parse(data);
                final Elements rows = doc.getElementsByClass("player_item");
                if (rows == null)
                    return false;

                for (Element row : rows) {
                    // a failure on one row is logged and the next row is tried
                    try {
                        if (isCancelled())
                            return false;

                        // A row needs both data-src and data-title. Rows with an empty artist or
                        // title are skipped.
                        if (row.hasAttr("data-src") && row.hasAttr("data-title")) {
                            String artist = row.attr("data-artist");
                            String name = row.attr("data-title");

                            if (artist.length() == 0 || name == null || name.length() == 0)
                                continue;

                            name = removeUnusedChars(name);
                            artist = removeUnusedArtistChars(artist);

                            final String result = row.attr("data-src");
                            if (result != null && result.length() > 0) {
                                // The first matching row decides the result: a valid URL is stored
                                // and returns true, an invalid one returns false without trying
                                // later rows.
                                if (SearchManager.this.compare(normalizedName, name) && SearchManager.this.compare(normalizedArtist, artist)) {
                                    // A malformed URL throws here, and the row-level catch logs it
                                    // and moves on to the next row.
                                    URL url = new URL(result);
                                    if (HttpTools.isUrlValid(url)) {
                                        item.setURL(result);
                                        return true;
                                    } else {
                                        return false;
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Logger.debug(this, ex);
                    }
                }
            }
            catch (Exception ex) {
                Logger.debug(this, ex);
            }

            return false;
        }

        /**
         * Reports only the first published track and counts it. doInBackground publishes one track
         * at a time.
         */
        @Override
        protected void onProgressUpdate(Track... values) {
            super.onProgressUpdate(values);
            if (SearchManager.this.mSearchEventListener != null)
                SearchManager.this.mSearchEventListener.onProgress(values[0]);

            SearchManager.this.checkStopEvent();
        }

        /**
         * Searches the Zaycev API with the app's token and returns false when there is none. For
         * each listed track, it first fetches that track's download link, then compares title and
         * artist. The first valid match stores bitrate, a human-readable size and the URL, and
         * returns true.
         */
        private boolean searchURL(final Track item) {
            final String token = SearchManager.this.mApp.getZaycevToken();
            if (token == null)
                return false;

            try {
                final String normalizedName = removeUnusedChars(item.getName());
                final String normalizedArtist = removeUnusedArtistChars(item.getArtist());
                final String query = URLEncoder.encode(item.getArtist() + " " + normalizedName, "UTF-8");
                final String page = "1";
                final String type = "all";
                final String sort = "relevance";
                // Asks for page 1, all types, sorted by relevance.
                final String mSearchUri = String.format(SEARCH_URI, query, page, type, sort, token);

                final String data = HttpTools.getContent(mSearchUri);
                // A ZException from this check is handled by the outer catch, where an expired
                // token leads to re-login.
                ZException.check(data);

                final JSONObject json = new JSONObject(data);

                if (json.has("tracks")) {
                    final JSONArray tracks = json.getJSONArray("tracks");
                    // The loop also ends as soon as the task is cancelled.
                    for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                        try {
                            final JSONObject jTrack = tracks.getJSONObject(i);

                            String link = String.format(DOWNLOAD_URI_PATTERN, jTrack.getString("id"), token);
                            String name = removeUnusedChars(jTrack.getString("track"));
                            String artist = removeUnusedArtistChars(jTrack.getString("artistName"));

                            String content = HttpTools.getContent(link);
                            // A ZException here falls into the item catch, so it is only logged
                            // and the next track is tried, without re-login.
                            ZException.check(content);

                            final JSONObject jsonURI = new JSONObject(content);
                            String result = jsonURI.getString("url");

                            // An invalid download URL ends the whole search with false, even
                            // before names are compared.
                            URL url = new URL(result);
                            if (HttpTools.isUrlValid(url)) {
                                if (SearchManager.this.compare(normalizedName, name) && SearchManager.this.compare(normalizedArtist, artist)) {
                                    String bitrate = jTrack.getString("bitrate");
                                    String size = jTrack.getString("size");
                                    item.setBitrate(bitrate);
                                    item.setSize(Tools.toHumanSize(size));
                                    item.setURL(result);
                                    return true;
                                }
                            } else {
                                return false;
                            }
                        } catch (Exception ex) {
                            Logger.debug(this, ex);
                        }
                    }
                }
            } catch (ZException e) {
                // Error 4 logs in again, waits here for it to end and repeats the search on this
                // thread, returning the repeat's result.
                if (e.getErrorCode() == ZException.EXPIRED_TOKEN) {
                    // Re-login runs only while attempts remain and the run is still on. The count
                    // rises before the wait, so the recursion ends after three attempts.
                    if (mTryCount < MAX_TRY && SearchManager.this.mIsRun) {
                        ZaycevAuthTask task = new ZaycevAuthTask(mContext);
                        task.setOnLoginEventListener(new ZaycevAuthTask.ZaycevLoginEvent() {
                            @Override
                            public void onLoginSuccess(String token) {
                                // Stored below, on this task's thread, before the repeat.
                            }

                            @Override
                            public void onLoginFail(ZException ex) {
                                SearchManager.this.mApp.showAuthException(ex);
                            }
                        });
                        // On the pool: execute() would queue the login behind this task, which
                        // holds the serial executor while it waits.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        ++mTryCount;
                        try {
                            // Stored here rather than in the listener, which runs later on the
                            // main thread, so the repeat has it at once.
                            final String newToken = task.get();
                            // An empty token is not stored, but the search is still repeated with
                            // the old one.
                            if (newToken.length() > 0)
                                SearchManager.this.mApp.setZaycevToken(newToken);
                            // Returns the repeat's result. Any failure while waiting for the login
                            // is logged and gives false.
                            return searchURL(item);
                        } catch (Exception ex) {
                            Logger.debug(this, ex);
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.debug(this, ex);
            }
            return false;
        }
    }

}
