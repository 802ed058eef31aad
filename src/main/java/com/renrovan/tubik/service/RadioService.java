/*
 * Plays one internet radio stream with MediaPlayer, and reads the stream's ICY metadata on a
 * second HTTP connection to learn the current artist and title. A start intent's action picks a
 * handler. Play releases any old player, takes the station from MusicApp, asks for audio focus,
 * prepares asynchronously and goes foreground, and onPrepared starts the sound and the metadata
 * reader. Stop, player errors and permanent focus loss all go through processStopRequest, which
 * releases everything and ends the service. The reader thread writes track data into the RadioInfo
 * it was given.
 */
package com.renrovan.tubik.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.renrovan.tubik.R;
import com.renrovan.tubik.model.RadioInfo;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.Player;

import de.umass.lastfm.Artist;
import de.umass.lastfm.ImageSize;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays the station of MusicApp.getRadio() and is driven by start intents only. Its state goes out
 * as local "radio_service" broadcasts with a "status" extra: 2 next station, 3 previous station,
 * 6 play, 7 stop or pause, 8 exit, 9 new artist and title from the stream (read into RadioInfo).
 * Choosing the next or previous station is left to the list that shows the stations.
 */
public class RadioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Action strings that onStartCommand dispatches on; any other action, or a null intent, does
     * nothing.
     */
    public static final String ACTION_PLAY = "com.renrovan.radio.action.PLAY";
    public static final String ACTION_TOGGLE_PLAYBACK = "com.renrovan.radio.action.TOGGLE_PLAYBACK";
    public static final String ACTION_SKIP = "com.renrovan.radio.action.SKIP";
    public static final String ACTION_REWIND = "com.renrovan.radio.action.REWIND";
    public static final String ACTION_STOP = "com.renrovan.radio.action.STOP";
    public static final String ACTION_EXIT = "com.renrovan.radio.action.EXIT";
    public static final int STATUS_NEXT = 2;
    public static final int STATUS_PREVIOUS = 3;
    public static final int STATUS_PLAY = 6;
    public static final int STATUS_STOP = 7;
    public static final int STATUS_EXIT = 8;
    public static final int STATUS_INFO = 9;
    /**
     * One id for the foreground notification, so startForeground and the later notify calls
     * replace the same notification.
     */
    private static final int NOTIFICATION_ID = 456;
    /**
     * Volume for both channels while focus is lost with ducking allowed; 1.0 is full.
     */
    private static final float DUCK_VOLUME = 0.1f;

    /**
     * Stopped is the state after every releasePlayer; Preparing lasts from prepareAsync until
     * onPrepared; Paused is reached only by a toggle from Playing.
     */
    enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private State mState = State.Stopped;
    private MediaPlayer mPlayer;
    private RadioInfo mRadio;
    private MetadataReader mMetadataReader;
    private AudioManager mAudioManager;
    /**
     * Keeps Wi-Fi awake while streaming; it is acquired only when not held and released only when
     * held, so it is held at most once.
     */
    private WifiManager.WifiLock mWifiLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mWifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "radioWifiLock");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action falls through to START_NOT_STICKY, so the system will not
        // recreate the service after killing it.
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            switch (action) {
                case ACTION_PLAY:
                    processPlayRequest();
                    break;
                case ACTION_TOGGLE_PLAYBACK:
                    processTogglePlaybackRequest();
                    break;
                // Skip and rewind only broadcast; the current stream keeps playing until a new
                // play request arrives.
                case ACTION_SKIP:
                    sendStatus(STATUS_NEXT);
                    break;
                case ACTION_REWIND:
                    sendStatus(STATUS_PREVIOUS);
                    break;
                case ACTION_STOP:
                    processStopRequest();
                    break;
                case ACTION_EXIT:
                    // Stopping first means listeners get STATUS_STOP, if something was on, before
                    // STATUS_EXIT.
                    processStopRequest();
                    sendStatus(STATUS_EXIT);
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Starts the current station from the beginning, replacing whatever was playing.
     */
    private void processPlayRequest() {
        // Saved before releasePlayer resets mState to Stopped. After that, processStopRequest sees
        // Stopped and sends nothing, so this method sends STATUS_STOP itself when a failure ends
        // something that was on.
        boolean wasOn = mState != State.Stopped;
        releasePlayer();
        mRadio = ((MusicApp) getApplication()).getRadio();
        String url = mRadio.getStationUrl();
        // A null or empty URL stops the service instead of handing MediaPlayer a source.
        if (url == null || url.length() == 0) {
            processStopRequest();
            if (wasOn) {
                sendStatus(STATUS_STOP);
            }
            return;
        }
        // Clears the previous station's track so the notification and screens show none until new
        // metadata arrives.
        mRadio.setArtist("");
        mRadio.setTitle("");
        mRadio.setArtistImage(null);
        mRadio.setIsPlaying(true);
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setDataSource(url);
            // Set before prepareAsync, so toggle requests that arrive before onPrepared match no
            // case in processTogglePlaybackRequest.
            mState = State.Preparing;
            mPlayer.prepareAsync();
            if (!mWifiLock.isHeld()) {
                mWifiLock.acquire();
            }
            // Going foreground now, before the stream is ready, keeps the service in the
            // foreground through the network prepare.
            startForeground(NOTIFICATION_ID, buildNotification());
        } catch (IOException ex) {
            Logger.error(this, ex);
            processStopRequest();
            if (wasOn) {
                sendStatus(STATUS_STOP);
            }
        }
    }

    /**
     * Playing pauses and Paused resumes; Stopped starts the current station. A toggle while the
     * stream is still preparing is ignored.
     */
    private void processTogglePlaybackRequest() {
        switch (mState) {
            case Playing:
                // Pausing also cancels the metadata reader, closing its connection; resuming opens
                // a fresh one.
                mPlayer.pause();
                mState = State.Paused;
                mRadio.setIsPlaying(false);
                stopMetadataReader();
                sendStatus(STATUS_STOP);
                // false keeps the notification shown after leaving the foreground state.
                stopForeground(false);
                break;
            case Paused:
                mPlayer.start();
                mState = State.Playing;
                mRadio.setIsPlaying(true);
                startMetadataReader();
                sendStatus(STATUS_PLAY);
                startForeground(NOTIFICATION_ID, buildNotification());
                break;
            case Stopped:
                processPlayRequest();
                break;
        }
    }

    /**
     * Ends playback and the service. The stop status is sent only when something was on.
     */
    private void processStopRequest() {
        // Computed before releasePlayer, which always sets Stopped.
        boolean wasOn = mState != State.Stopped;
        releasePlayer();
        if (mRadio != null) {
            mRadio.setIsPlaying(false);
        }
        stopForeground(true);
        if (wasOn) {
            sendStatus(STATUS_STOP);
        }
        stopSelf();
    }

    /**
     * Cancels the reader, resets and releases the player, gives up audio focus and frees the Wi-Fi
     * lock. With no player it still sets Stopped and abandons focus, so a second call has no
     * further effect on the player.
     */
    private void releasePlayer() {
        stopMetadataReader();
        if (mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
        mState = State.Stopped;
        mAudioManager.abandonAudioFocus(this);
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The metadata reader starts only once the stream is prepared, so no titles are read for a
        // stream that fails to prepare.
        mState = State.Playing;
        player.start();
        sendStatus(STATUS_PLAY);
        startMetadataReader();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call an
        // OnCompletionListener.
        Logger.error(this, "Radio error: what=" + what + ", extra=" + extra);
        processStopRequest();
        return true;
    }

    /**
     * Another player taking the focus for good stops the radio; a short loss lowers its volume.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (mPlayer == null) {
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                processStopRequest();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // A transient loss mutes instead of pausing, so the stream keeps running and the
                // sound returns at once on AUDIOFOCUS_GAIN.
                mPlayer.setVolume(0f, 0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                mPlayer.setVolume(1.0f, 1.0f);
                break;
        }
    }

    private void sendStatus(int status) {
        Intent intent = new Intent("radio_service");
        intent.putExtra("status", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Station name as the title, the stream's "artist - title" as the text; a tap opens the
     * player.
     */
    private Notification buildNotification() {
        Intent playerIntent = new Intent(getApplicationContext(), Player.class);
        playerIntent.putExtra("track_name", mRadio.getName());
        playerIntent.putExtra("track_artist", mRadio.getArtist());
        playerIntent.putExtra("track_uri", mRadio.getStationUrl());
        playerIntent.putExtra("track_is_local", false);
        playerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // on every rebuild, so a tap opens the player with the latest station and artist.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, playerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // For artist "A" and title "B" the text is "A - B"; with no artist it is just "B"; with no
        // title it is empty even when an artist is known.
        String text = mRadio.getTitle().length() == 0 ? "" :
                (mRadio.getArtist().length() == 0 ? mRadio.getTitle() : mRadio.getArtist() + " - " + mRadio.getTitle());
        return new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_playing)
                .setContentTitle(mRadio.getName())
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .build();
    }

    private void startMetadataReader() {
        // Cancelling first keeps at most one reader, and so one metadata connection, at a time.
        stopMetadataReader();
        mMetadataReader = new MetadataReader(mRadio);
        mMetadataReader.start();
    }

    private void stopMetadataReader() {
        if (mMetadataReader != null) {
            mMetadataReader.cancel();
            mMetadataReader = null;
        }
    }

    /**
     * Called on the reader's thread with the stream's title, for example "Artist - Song": fills
     * the station's artist, title and artist image, then tells the listeners.
     */
    private void onStreamTitle(RadioInfo radio, String streamTitle) {
        // Example: "Artist - Song" gives separator 6, artist "Artist" and title "Song". Text
        // without " - ", or starting with it (separator 0), becomes the whole trimmed title with
        // no artist.
        int separator = streamTitle.indexOf(" - ");
        String artist = separator > 0 ? streamTitle.substring(0, separator).trim() : "";
        String title = separator > 0 ? streamTitle.substring(separator + 3).trim() : streamTitle.trim();
        String image = null;
        // The Last.fm lookup is a blocking network call and runs on the reader thread, not the
        // main thread; it is skipped when there is no artist or when
        // Tools.isWiFiStateAllowsDownload returns false.
        if (artist.length() > 0 && Tools.isWiFiStateAllowsDownload(getApplication())) {
            try {
                Artist info = Artist.getInfo(artist, "YOUR_LASTFM_API_KEY");
                if (info != null) {
                    image = info.getImageURL(ImageSize.EXTRALARGE);
                    // Falls back to the LARGE image when EXTRALARGE is missing or empty; any
                    // lookup exception leaves the image null.
                    if (image == null || image.length() == 0) {
                        image = info.getImageURL(ImageSize.LARGE);
                    }
                }
            } catch (Exception ex) {
                Logger.debug(this, ex);
            }
        }
        radio.setArtist(artist);
        radio.setTitle(title);
        radio.setArtistImage(image);
        sendStatus(STATUS_INFO);
        // The notification is refreshed only while playing and only for the current station, so a
        // reader still running for a replaced station cannot overwrite it.
        if (mState == State.Playing && radio == mRadio) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * Reads the ICY (SHOUTcast) metadata of the station's stream on its own connection: after
     * every icy-metaint bytes of audio comes a length byte (times 16) and a block such as
     * "StreamTitle='Artist - Song';". Streams without icy-metaint carry no titles.
     */
    private class MetadataReader extends Thread {
        private final RadioInfo mStation;
        /**
         * Volatile because cancel runs on the service thread while run reads these on the reader
         * thread.
         */
        private volatile boolean mRunning = true;
        private volatile HttpURLConnection mConnection;

        MetadataReader(RadioInfo station) {
            mStation = station;
        }

        /**
         * Disconnecting closes the socket so that a read blocked in run can end; the resulting
         * IOException is not logged because mRunning is already false.
         */
        void cancel() {
            mRunning = false;
            HttpURLConnection connection = mConnection;
            if (connection != null) {
                connection.disconnect();
            }
        }

        @Override
        public void run() {
            try {
                // A connection of its own to the station URL, apart from the one MediaPlayer
                // opens.
                HttpURLConnection connection = (HttpURLConnection) new URL(mStation.getStationUrl()).openConnection();
                mConnection = connection;
                // The header and timeouts must be set before getHeaderFieldInt, which connects and
                // sends the request; Icy-MetaData 1 asks the server to interleave metadata.
                connection.setRequestProperty("Icy-MetaData", "1");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // A missing or unparsable icy-metaint gives 0, and the thread ends at once.
                int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
                if (metaInt <= 0) {
                    return;
                }
                InputStream in = connection.getInputStream();
                String lastTitle = null;
                // One buffer of exactly metaInt bytes is reused; the audio read into it is thrown
                // away.
                byte[] audio = new byte[metaInt];
                while (mRunning) {
                    readFully(in, audio, metaInt);
                    // Example: with icy-metaint 16000 the loop skips 16000 audio bytes, then a
                    // length byte of 2 announces a 32-byte block. A byte of 0 means no metadata
                    // this round, and end of stream (-1) gives -16, which leaves the loop.
                    int length = in.read() * 16;
                    if (length < 0) {
                        break;
                    }
                    if (length > 0) {
                        byte[] block = new byte[length];
                        readFully(in, block, length);
                        String title = parseStreamTitle(new String(block, "UTF-8"));
                        // Only a changed title is reported, and none after cancel, so repeated
                        // blocks for the same song cause no extra lookups or broadcasts.
                        if (title != null && !title.equals(lastTitle) && mRunning) {
                            lastTitle = title;
                            onStreamTitle(mStation, title);
                        }
                    }
                }
            } catch (IOException ex) {
                if (mRunning) {
                    Logger.debug(RadioService.this, ex);
                }
            } finally {
                // Closes the connection on every exit, including the early return when the stream
                // has no icy-metaint.
                HttpURLConnection connection = mConnection;
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Loops because one read may return fewer bytes than asked; a -1 before the count is
         * reached becomes an IOException, which ends run.
         */
        private void readFully(InputStream in, byte[] buffer, int length) throws IOException {
            int done = 0;
            while (done < length) {
                int count = in.read(buffer, done, length - done);
                if (count < 0) {
                    throw new IOException("Radio stream ended");
                }
                done += count;
            }
        }

        /**
         * Example: "StreamTitle='A - B';StreamUrl='';" yields "A - B"; a block without the key or
         * without a closing "';" yields null.
         */
        private String parseStreamTitle(String block) {
            String key = "StreamTitle='";
            int start = block.indexOf(key);
            if (start < 0) {
                return null;
            }
            start += key.length();
            int end = block.indexOf("';", start);
            return end < 0 ? null : block.substring(start, end);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the player, focus, Wi-Fi lock and reader and marks the station not playing,
        // without sending any status.
        releasePlayer();
        if (mRadio != null) {
            mRadio.setIsPlaying(false);
        }
        super.onDestroy();
    }
}
