/*
 * Runs music playback in a started Android service around a single MediaPlayer, taking commands
 * from start intents, media-session callbacks, headset buttons, phone-call state and local
 * broadcasts. Each start intent first passes through processBeforeAction, which copies the track
 * URI, name, artist and image link into shared fields that the notification, widget, lock-screen
 * client, media session and download code later read. Playback runs play, prepareAsync,
 * onPrepared, then configAndStartMediaPlayer, where the audio-focus state decides whether the
 * player starts, ducks or pauses. The service does not choose the next or previous track; it
 * broadcasts a status for the UI to answer with a new start intent. Alongside playback it loads
 * album art (embedded, by link or by artist lookup), queues DownloadManager downloads and reports
 * their results, applies equalizer settings, and starts a scrobble countdown when a track is
 * prepared.
 */
package com.renrovan.tubik.service;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SearchManager;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.StoreList;
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.model.WidgetData;
import com.renrovan.tubik.receiver.MusicIntentReceiver;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.helper.AudioFocusHelper;
import com.renrovan.tubik.tools.helper.MediaButtonHelper;
import com.renrovan.tubik.tools.helper.MusicFocusable;
import com.renrovan.tubik.tools.helper.RemoteControlClientCompat;
import com.renrovan.tubik.tools.helper.RemoteControlHelper;
import com.renrovan.tubik.tools.task.LastFMScrobbleTrackTask;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.MusicAppWidget;
import com.renrovan.tubik.ui.Player;

import de.umass.lastfm.Artist;
import de.umass.lastfm.ImageSize;
import de.umass.lastfm.Session;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Acts as its own completion, prepared and error listener for the one MediaPlayer, and as the
 * MusicFocusable target that AudioFocusHelper reports focus changes to.
 */
public class MusicService extends Service
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MusicFocusable {
    /**
     * These actions arrive through onStartCommand, except ACTION_GET_STATE, ACTION_UPDATE_WIDGET,
     * ACTION_SET_SEEK, ACTION_SEEK_ON and ACTION_SEEK_OFF. Those five are matched only by
     * mLocalReceiver, so starting the service with one of them does nothing beyond
     * processBeforeAction.
     */
    public static final String ACTION_TOGGLE_PLAYBACK = "com.renrovan.tubik.player.action.TOGGLE_PLAYBACK";
    public static final String ACTION_PLAY = "com.renrovan.tubik.player.action.PLAY";
    public static final String ACTION_PAUSE = "com.renrovan.tubik.player.action.PAUSE";
    public static final String ACTION_GIVE_UP_AUDIO_FOCUS = "com.renrovan.tubik.player.action.GIVE_UP_AUDIO_FOCUS";
    public static final String ACTION_STOP = "com.renrovan.tubik.player.action.STOP";
    public static final String ACTION_SKIP = "com.renrovan.tubik.player.action.SKIP";
    public static final String ACTION_REWIND = "com.renrovan.tubik.player.action.REWIND";
    public static final String ACTION_URL = "com.renrovan.tubik.player.action.URL";
    public static final String ACTION_DOWNLOAD = "com.renrovan.tubik.player.action.DOWNLOAD";
    public static final String ACTION_EXIT = "com.renrovan.tubik.player.action.EXIT";
    public static final String ACTION_GET_STATE = "com.renrovan.tubik.player.action.STATE";
    public static final String ACTION_UPDATE_WIDGET = "com.renrovan.tubik.player.action.UPDATE_WIDGET";
    public static final String ACTION_START = "com.renrovan.tubik.player.action.START";
    public static final String ACTION_SET_SEEK = "com.renrovan.tubik.player.action.SET_SEEK";
    public static final String ACTION_SEEK_ON = "com.renrovan.tubik.player.action.SEEK_ON";
    public static final String ACTION_SEEK_OFF = "com.renrovan.tubik.player.action.SEEK_OFF";
    public static final String ACTION_SHOW_PLAYER = "com.renrovan.tubik.player.action.ACTION_SHOW_PLAYER";
    public static final String ACTION_UPDATE_EQUALIZER
            = "com.renrovan.tubik.player.action.ACTION_UPDATE_EQUALIZER";
    /**
     * Status codes travel as the "status" extra of the "service" local broadcast and of the widget
     * intent. STOP, PLAY and PAUSE broadcasts also carry the current track fields. NEXT, PREVIOUS
     * and COMPLETE leave the choice of track to the receiver, and UNKNOWN reports a state that is
     * neither playing nor paused.
     */
    public static final int STATUS_COMPLETE = 1;
    public static final int STATUS_NEXT = 2;
    public static final int STATUS_PREVIOUS = 3;
    public static final int STATUS_PAUSE = 4;
    public static final int STATUS_ERROR = 5;
    public static final int STATUS_PLAY = 6;
    public static final int STATUS_STOP = 7;
    public static final int STATUS_EXIT = 8;
    public static final int STATUS_UNKNOWN = -1;
    /**
     * Set on the MediaPlayer in createMediaPlayerIfNeeded and passed to the Equalizer constructor,
     * so both use the same session and the equalizer settings act on this player's output.
     */
    public static final int AUDIO_SESSION_ID = 1505;
    /**
     * Window in milliseconds between two headset-hook presses, measured on KeyEvent event times.
     * mLastClickTime holds the time of the last single press and is static, so it outlives a
     * service instance.
     */
    private static final long DOUBLE_CLICK = 350l;
    public static volatile long mLastClickTime;
    /**
     * Left and right volume used while focus is lost with ducking allowed; regaining full focus
     * restores 1.0.
     */
    public static final float DUCK_VOLUME = 0.1f;
    /**
     * mTryCount counts source searches started by retry and is zeroed by processPlayRequest and by
     * onError's skip path; while it is zero, setUpAsForeground stops the radio service. mSkipCount
     * counts skips requested in a row by play or onError and returns to zero in onPrepared or once
     * it reaches three.
     */
    private int mTryCount = 0;
    private int mSkipCount = 0;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * True from the start of a scrobble countdown until it finishes or fails to start;
     * resetScrobbleTimer cancels scrobbleTimer only while this is set.
     */
    private volatile boolean isScrobbleTimerRun;
    private CountDownTimer scrobbleTimer;
    private DownloadManager mDownloadManager;
    private Equalizer mEqualizer;
    /**
     * Stopped moves to Preparing in play and to Playing in onPrepared, and the state moves between
     * Playing and Paused through the pause and play requests. Completion, errors, stops and a new
     * play return it to Stopped.
     */
    enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    State mState = State.Stopped;
    /**
     * Records what the helper last granted. With NoFocusNoDuck, configAndStartMediaPlayer pauses
     * the player; with NoFocusCanDuck it plays at DUCK_VOLUME; with Focused it plays at full
     * volume.
     */
    enum AudioFocus {
        NoFocusNoDuck,
        NoFocusCanDuck,
        Focused
    }

    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    /**
     * Current album art, whether the default drawable or a loaded image. cleanArt recycles it
     * before it is replaced, so readers test isRecycled and fall back to loadDefaultArt.
     */
    Bitmap mDummyAlbumArt;
    ComponentName mMediaButtonReceiverComponent;
    String mSongTitle = "";
    /**
     * Set by play from the source: false for the current-URI path, and true for a manual URL
     * beginning with http or https. It decides whether play holds the Wi-Fi lock.
     */
    boolean mIsStreaming = false;
    /**
     * Current track details, filled from start intents. The two mPrevious fields remember the last
     * image link and the last artist, so remote and local art is not reloaded when they repeat.
     */
    private String mCurrentTrackName, mCurrentTrackArtist, mCurrentTrackImageLink, mPreviousTrackImageLink,
            mPreviousTrackArtist;
    private Uri mCurrentTrackURI;
    /**
     * True when the current URI has the "file" scheme. It selects embedded art over remote art and
     * is passed to the UI and widget as "track_is_local".
     */
    private boolean mCurrentTrackIsLocal;
    /**
     * The same id is used for startForeground, notify and cancel, so each of those calls replaces
     * or clears the one playback notification.
     */
    final int NOTIFICATION_ID = 455;
    Notification mNotification = null;
    private NotificationCompat.Action mActionPause;
    NotificationManager mNotificationManager;
    RemoteControlClientCompat mRemoteControlClientCompat;
    WifiManager.WifiLock mWifiLock;
    AudioManager mAudioManager;
    private MediaSessionCompat mMediaSessionCompat;
    /**
     * Routes media-session commands and media-button intents into the same process methods that
     * start intents use, so session controls and start intents share the same state changes.
     */
    private final MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(@NonNull Intent mediaButtonEvent) {
            final String intentAction = mediaButtonEvent.getAction();
            // A noisy-audio intent, such as one sent when headphones are unplugged, pauses
            // playback here.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction)) {
                Logger.debug(this, "Headset disconnected");
                processPauseRequest();
            } else if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
                int keycode = event.getKeyCode();
                int action = event.getAction();
                long eventTime = event.getEventTime();
                // Only the first ACTION_DOWN of a press is handled; key-up events and auto-repeats
                // fall through to the default handling at the end.
                if (event.getRepeatCount() == 0) {
                    if (action == KeyEvent.ACTION_DOWN) {
                        switch (keycode) {
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                                // A second press within DOUBLE_CLICK skips to the next track
                                if (eventTime - mLastClickTime < DOUBLE_CLICK) {
                                    processSkipRequest();
                                    // Zeroing the time makes a third quick press count as a new
                                    // first press, not as another skip. For example, presses at t,
                                    // t+200 and t+400 ms give a toggle, then a skip, then another
                                    // toggle.
                                    mLastClickTime = 0;
                                } else {
                                    if (mState == State.Playing) {
                                        processPauseRequest();
                                    } else {
                                        processPlayRequest();
                                    }
                                    mLastClickTime = eventTime;
                                }
                                break;
                            case KeyEvent.KEYCODE_MEDIA_STOP:
                                // These transport controls belong to this same session, so each
                                // call comes back into onStop, onPlay, onPause or one of the skip
                                // callbacks below.
                                mTransportController.stop();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                mTransportController.play();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                // Without a player the key is still consumed, returning true, but
                                // nothing plays or pauses.
                                if (mPlayer != null) {
                                    if (mState == State.Playing) {
                                        mTransportController.pause();
                                    } else {
                                        mTransportController.play();

                                    }
                                }
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                mTransportController.pause();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                mTransportController.skipToNext();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                mTransportController.skipToPrevious();
                                break;
                            default:
                                return super.onMediaButtonEvent(mediaButtonEvent);
                        }
                        return true;
                    }
                }
            }
            // Reached for events not handled above. The default session handling therefore
            // still sees them.
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        @Override
        public void onPlay() {
            super.onPlay();
            processPlayRequest();
        }

        @Override
        public void onPause() {
            super.onPause();
            processPauseRequest();

        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            processSkipRequest();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            processRewindRequest();
        }

        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
            setPlayerSeekPosition((int) (pos / 1000));
        }

        @Override
        public void onStop() {
            // Pausing first lets the UI receive STATUS_PAUSE. stopSelf then leads to onDestroy,
            // which releases the player and the session.
            super.onStop();
            processPauseRequest();
            stopSelf();
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Both off-hook and ringing pause playback; when the call returns to idle, nothing here
     * resumes it.
     */
    PhoneStateListener mPhoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    pauseMusicByPhoneRingState();
                    break;
            }
        }
    };
    private MediaControllerCompat.TransportControls mTransportController;
    private final Handler mSeekHandler = new Handler();
    /**
     * Registered in onCreate with the filter from getSeekActionIntent and unregistered in
     * onDestroy. It handles the seek update loop, state queries, widget refreshes and seek
     * requests from the UI.
     */
    private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case ACTION_SEEK_ON:
                        processSeekOn();
                        break;
                    case ACTION_SEEK_OFF:
                        processSeekOff();
                        break;
                    case ACTION_GET_STATE:
                        processGetState();
                        break;
                    case ACTION_UPDATE_WIDGET:
                        processUpdateWidget();
                        break;
                    case ACTION_SET_SEEK:
                        processSetSeek(intent);
                        break;
                }
            }
        }
    };
    /**
     * Sends position and duration in whole seconds once a second while playing, and re-posts
     * itself even when paused. Only processSeekOff, a new processSeekOn or onDestroy stops the loop.
     */
    private Runnable sendSeekUpdatesToUI = new Runnable() {
        @Override
        public void run() {
            if (mPlayer != null){
                if (mPlayer.isPlaying()) {
                    // Both values are truncated to whole seconds, so 125999 ms of 240000 ms is
                    // sent as 125 of 240.
                    sendSeekBroadcast(mPlayer.getCurrentPosition() / 1000, mPlayer.getDuration() / 1000);
                }
            }
            mSeekHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Registered with the system in onCreate for DownloadManager completion and notification-click
     * broadcasts. Any exception while handling one is logged and dropped.
     */
    BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                String action = intent.getAction();
                if (action != null) {
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                        showDownloadComplete(intent);
                    } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
                        Intent dm = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                        // The receiver's context is not an activity, so the downloads screen must
                        // start in a new task.
                        dm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(dm);
                    }
                }
            } catch (Exception ex) {
                Logger.debug(this, ex);
            }
        }

        // Looks up the finished download by its id. A failed download shows a toast with its title
        // and reason. A successful one is either moved from the public Downloads directory into
        // the app's downloads path, when the flag below is set, or reported where it lies; both
        // successful paths end in showCompletePath.
        private void showDownloadComplete(Intent intent) {
            try {
                Bundle extras = intent.getExtras();
                DownloadManager.Query q = new DownloadManager.Query();
                if (extras != null) {
                    q.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
                    if (mDownloadManager != null) {
                        Cursor c = mDownloadManager.query(q);
                        if (c != null) {
                            try {
                            // An id with no matching row shows nothing.
                            if (c.moveToFirst()) {
                                int index = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                if (index != -1) {
                                    int status = c.getInt(index);
                                    if (status == DownloadManager.STATUS_FAILED) {
                                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_TITLE);
                                        String fileName = null;
                                        if (columnIndex != -1) {
                                            fileName = c.getString(columnIndex);
                                        }
                                        int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                                        showDownloadFailed(fileName, reason);
                                    }
                                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                        // This is the service-wide value left by the latest
                                        // processDownload or processDownloadToCache call, not a
                                        // property stored with this download.
                                        if (mIsDownloadToCache) {
                                            String downloadPath = ((MusicApp) getApplication()).getDownloadsPath();
                                            String fileName = null;
                                            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_TITLE);
                                            if (columnIndex != -1) {
                                                fileName = c.getString(columnIndex);
                                            }
                                            if (fileName != null) {
                                                // The title column holds the storeName that
                                                // prepareRequest gave the request, so the moved file
                                                // keeps the name it was saved under.
                                                String targetPath = downloadPath + File.separator + fileName;
                                                String sourcePath = getFileNameFrom(c);
                                                if (sourcePath != null) {
                                                    Tools.moveFile(sourcePath, targetPath);
                                                }
                                                showCompletePath(targetPath);
                                            }
                                        } else {
                                            String filePath = getFileNameFrom(c);
                                            showCompletePath(filePath);
                                        }
                                    }

                                }
                            }
                            } finally {
                                c.close();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.error(MusicService.this, ex);
            }
        }

        // Returns the downloaded file's absolute path, or null when the column is missing or null,
        // or when reading it throws.
        private String getFileNameFrom(Cursor c) {
            try {
                // From N on, the path comes from the local URI column (the path of that file URI);
                // older releases use the local filename column.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    int index = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    if (index != -1) {
                        String downloadFileLocalUri = c.getString(index);
                        if (downloadFileLocalUri != null) {
                            File mFile = new File(Uri.parse(downloadFileLocalUri).getPath());
                            return mFile.getAbsolutePath();
                        }
                    }
                } else {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                    if (columnIndex != -1) {
                        return c.getString(columnIndex);
                    }
                }
            } catch (Exception ex) {
                Logger.error(MusicService.this, ex);
            }
            return null;
        }

        // A non-null path is shown in a toast. When it names an existing file, it is also appended
        // to the downloads playlist: the stored list is loaded, the path added, and the list
        // flushed back to the same location.
        private void showCompletePath(String filePath) {
            MusicApp app = (MusicApp) getApplication();
            if (app != null) {
                if (filePath != null) {
                    Toast.makeText(app, getString(R.string.download_complete) + " " + filePath, Toast.LENGTH_LONG)
                            .show();
                    if (filePath.length() > 0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            String savePath = app.getDownloadsPlaylistPath();
                            StoreList list = new StoreList();
                            list.load(savePath);
                            list.put(filePath);
                            list.flush(savePath, app);
                        }
                    }
                }
            }
        }
    };
    protected boolean mIsDownloadToCache = false;

    /**
     * Sets up what the command paths rely on: the Wi-Fi lock, notification manager, focus helper,
     * media session, default art, equalizer, phone listener and both receivers. The MediaPlayer
     * itself is created only on the first play.
     */
    @Override
    public void onCreate() {
        Logger.info(this, "Creating MusicService");
        // The lock is only created here; play acquires it for streamed manual URLs, and
        // relaxResources releases it.
        mWifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "musicWifiLock");
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Below FROYO there is no helper, so focus is treated as held for good; tryToGetAudioFocus
        // and giveUpAudioFocus both do nothing without a helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        } else {
            mAudioFocus = AudioFocus.Focused;
        }
        // After the helper, which setupMediaSession() takes the focus through.
        setupMediaSession();
        loadDefaultArt();
        processUpdateEqualizer();
        startPhoneListener();
        // Used by play to register lock-screen media buttons and to build the remote control
        // client's media-button intent.
        mMediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class);
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        // Registered on the context rather than the local broadcast manager, because
        // DownloadManager sends these broadcasts system-wide.
        registerReceiver(mDownloadReceiver, filter);
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        mBroadcastManager.registerReceiver(mLocalReceiver, getSeekActionIntent());
    }

    /**
     * Creates and activates the media session, gives it an initial playback state and metadata,
     * and keeps its transport controls so the media-button handler can route keys through the
     * session's own callback.
     */
    private void setupMediaSession() {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Asks for permanent music focus once, at creation, through the helper, so focus changes
        // reach the service and giveUpAudioFocus gives it back.
        tryToGetAudioFocus();
        // Start a new MediaSession
        ComponentName mRemoteControlResponder = new ComponentName(getPackageName(),
                MediaButtonReceiver.class.getName());
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mRemoteControlResponder);

        mMediaSessionCompat = new MediaSessionCompat(getApplication(), "ABCMusicSession", mRemoteControlResponder, null);
        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // At creation mState is Stopped and mPlayer is null, so the session starts as STATE_PAUSED
        // at position 0 with all six actions enabled.
        PlaybackStateCompat playbackStateCompat = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_SEEK_TO |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(
                        mState == State.Playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                        mPlayer == null ? 0L : mPlayer.getCurrentPosition(),
                        1.0f)
                .build();
        mMediaSessionCompat.setPlaybackState(playbackStateCompat);
        mMediaSessionCompat.setCallback(mMediaSessionCallback);
        // retrievePlaybackActions handles cases 1 to 4 only, so the argument 5 yields null and no
        // session activity is set.
        mMediaSessionCompat.setSessionActivity(retrievePlaybackActions(5));
        mMediaSessionCompat.setActive(true);
        updateMediaSessionMetaData();
        // Taken after setCallback, so transport calls made through it reach mMediaSessionCallback.
        mTransportController = mMediaSessionCompat.getController().getTransportControls();
    }

    /**
     * Publishes the current artist, name and art; before the first track both strings are null.
     */
    private void updateMediaSessionMetaData() {
        final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mCurrentTrackArtist);
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, mCurrentTrackName);
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, mDummyAlbumArt);
        mMediaSessionCompat.setMetadata(builder.build());
    }

    /**
     * Starts from the session's current state, so the action set from setupMediaSession is kept.
     * It maps Playing to playing, Paused to paused, and Stopped or Preparing to stopped, with
     * position 0 when stopped or without a player. sendLocalBroadcast calls it for STOP, PLAY and
     * PAUSE.
     */
    private void updateMediaSessionState() {
        if (mMediaSessionCompat != null) {
            mMediaSessionCompat.setPlaybackState(new PlaybackStateCompat.Builder(
                    mMediaSessionCompat.getController().getPlaybackState())
                    .setState(mState == State.Playing ? PlaybackStateCompat.STATE_PLAYING
                                    : (mState == State.Paused ? PlaybackStateCompat.STATE_PAUSED
                                    : PlaybackStateCompat.STATE_STOPPED),
                            mPlayer == null || mState == State.Stopped ? 0L : mPlayer.getCurrentPosition(),
                            1.0f)
                    .build());
            updateMediaSessionMetaData();
        }
    }

    /**
     * Each action has its own request code from 1 to 4, so the four PendingIntents do not replace
     * one another; any other value returns null.
     */
    private final PendingIntent retrievePlaybackActions(final int whichOne) {
        final ComponentName serviceName = new ComponentName(this, MusicService.class);
        Intent intent;
        PendingIntent pendingIntent = null;
        switch (whichOne) {
            case 1:
                // Play and pause
                intent = new Intent(ACTION_TOGGLE_PLAYBACK);
                intent.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(this, 1, intent, 0);
                break;
            case 2:
                // Skip tracks
                intent = new Intent(ACTION_SKIP);
                intent.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(this, 2, intent, 0);
                break;
            case 3:
                // Previous tracks
                intent = new Intent(ACTION_REWIND);
                intent.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(this, 3, intent, 0);
                break;
            case 4:
                // Stop and quit
                intent = new Intent(ACTION_STOP);
                intent.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(this, 4, intent, 0);
                break;
            default:
                break;
        }

        // Return the playback action
        return pendingIntent;
    }

    /**
     * Registers for call-state changes; onDestroy unregisters with LISTEN_NONE.
     */
    private void startPhoneListener() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * When not playing there is nothing to pause, so the focus is given up instead. Errors are
     * logged rather than thrown out of the telephony callback.
     */
    private void pauseMusicByPhoneRingState() {
        try {
            if (mState == State.Playing) {
                processPauseRequest();
            } else {
                giveUpAudioFocus();
            }
        } catch (Exception ex) {
            Logger.error(this, ex);
        }
    }

    /**
     * Downloads the image at the current link through AQuery into a throwaway ImageView and
     * handles the result in the callback. A null bitmap falls back to the default art; any other
     * bitmap replaces the current art and is pushed by reloadArtCompat. A null or empty link does
     * nothing.
     */
    private void loadArtByLink() {
        try {
            if (mCurrentTrackImageLink != null) {
                if (mCurrentTrackImageLink.length() > 0) {
                    AQuery aq = new AQuery(this);
                    BitmapAjaxCallback bc = new BitmapAjaxCallback() {
                        @Override
                        public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                            if (bm == null) {
                                loadDefaultArt();
                            } else {
                                Bitmap.Config config = bm.getConfig();
                                if (config == null) {
                                    config = Bitmap.Config.RGB_565;
                                }
                                cleanArt();
                                // The old art is recycled first, then a copy of the downloaded
                                // bitmap becomes the current art. This keeps the callback's own
                                // bitmap apart from what cleanArt may recycle later; a null config
                                // falls back to RGB_565.
                                mDummyAlbumArt = bm.copy(config, bm.isMutable());
                                reloadArtCompat();
                            }
                        }
                    };
                    bc.url(mCurrentTrackImageLink);
                    aq.id(new ImageView(this)).image(bc);
                }
            }
        } catch (Exception ex) {
            Logger.debug(this, ex);
        }
    }

    /**
     * Afterwards the field still points at the recycled bitmap, so callers either assign new art
     * or rely on isRecycled checks and loadDefaultArt.
     */
    private void cleanArt() {
        if (mDummyAlbumArt != null) {
            if (!mDummyAlbumArt.isRecycled()) {
                mDummyAlbumArt.recycle();

            }
        }
    }

    /**
     * Pushes the current art and title to the lock-screen client, the widget and, on Lollipop and
     * up, the notification; below ICE_CREAM_SANDWICH it does nothing. From JELLY_BEAN_MR2 copies
     * of the bitmap are passed out, while older releases pass the bitmap itself. Without a remote
     * control client, only the notification and the widget are refreshed.
     */
    private void reloadArtCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // loadDefaultArt replaces only missing or recycled art, so loaded art survives this
            // check.
            if (mDummyAlbumArt == null || mDummyAlbumArt.isRecycled()) {
                loadDefaultArt();
            }
            if (mRemoteControlClientCompat != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        Bitmap.Config config = mDummyAlbumArt.getConfig();
                        if (config == null) {
                            config = Bitmap.Config.RGB_565;
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            updateNotification();
                        }
                        mRemoteControlClientCompat.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
                                getCurrentTrackTitle()).putBitmap(
                                RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                                mDummyAlbumArt.copy(config, mDummyAlbumArt.isMutable())).apply();
                        if (isAnyWidgetExists()) {
                            if (mDummyAlbumArt.isRecycled()) {
                                loadDefaultArt();
                            }
                            MusicAppWidget.updateWidget(this, mDummyAlbumArt.copy(config, mDummyAlbumArt.isMutable()),
                                    getWidgetData());
                        }

                    } else {
                        mRemoteControlClientCompat.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
                                getCurrentTrackTitle()).putBitmap(
                                RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, mDummyAlbumArt).apply();
                        if (isAnyWidgetExists()) {
                            if (mDummyAlbumArt.isRecycled()) {
                                loadDefaultArt();
                            }
                            MusicAppWidget.updateWidget(this, mDummyAlbumArt, getWidgetData());
                        }
                    }
                } catch (Exception ex) {
                    Logger.error(this, ex);
                }
            } else {
                updateNotification();
                if (isAnyWidgetExists()) {
                    MusicAppWidget.updateWidget(this, mDummyAlbumArt, getWidgetData());
                }
            }
        }

    }

    /**
     * Maps Playing to STATUS_PLAY, Paused to STATUS_PAUSE, and Stopped or Preparing to
     * STATUS_UNKNOWN, then wraps the matching widget intent.
     */
    @NonNull
    private WidgetData getWidgetData() {
        int status = STATUS_UNKNOWN;
        switch (mState) {
            case Playing:
                status = STATUS_PLAY;
                break;
            case Paused:
                status = STATUS_PAUSE;
                break;
        }
        return new WidgetData(getWidgetIntent(status));
    }

    /**
     * processBeforeAction runs before the switch for each intent with an action, so the track data
     * the intent carries is in place before the action reads it. START_NOT_STICKY keeps the system
     * from recreating the service after it is killed, unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                processBeforeAction(intent);
                switch (action) {
                    case ACTION_TOGGLE_PLAYBACK:
                        processTogglePlaybackRequest();
                        break;
                    case ACTION_PLAY:
                        processPlayRequest();
                        break;
                    case ACTION_PAUSE:
                        processPauseRequest();
                        break;
                    case ACTION_GIVE_UP_AUDIO_FOCUS:
                        processGiveUpAudioFocus();
                        break;
                    case ACTION_SKIP:
                        processSkipRequest();
                        break;
                    case ACTION_START:
                        processStartRequest();
                        break;
                    case ACTION_STOP:
                        processStopRequest();
                        break;
                    case ACTION_REWIND:
                        processRewindRequest();
                        break;
                    case ACTION_URL:
                        processAddRequest(intent);
                        break;
                    case ACTION_DOWNLOAD:
                        processDownload(intent);
                        break;
                    case ACTION_EXIT:
                        processExitRequest();
                        break;
                    case ACTION_SHOW_PLAYER:
                        processShowPlayerRequest();
                        break;
                    case ACTION_UPDATE_EQUALIZER:
                        processUpdateEqualizer();
                        break;

                }
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Pausing first means the UI receives STATUS_PAUSE before the focus is released.
     */
    private void processGiveUpAudioFocus() {
        processPauseRequest();
        giveUpAudioFocus();
    }

    /**
     * Applies the app's equalizer settings to the shared audio session. When the equalizer is
     * enabled and has a preset above 0 or a non-empty settings string, it is created once and
     * enabled, the preset is applied, and then the settings string is applied after it. For
     * example, preset 3 with a stored settings string ends with the stored settings in effect.
     * When it is disabled, or has neither, an existing equalizer is disabled and released. Any
     * exception is logged, leaving the equalizer as far as it got.
     */
    private void processUpdateEqualizer() {
        try {
            MusicApp app = ((MusicApp) getApplication());
            String eqSettings = app.getEqualizerSettings();
            if (app.getIsEqualizerEnabled() && (eqSettings.length() > 0 || app.getEqualizerPreset() > 0)) {
                if (mEqualizer == null) {
                    mEqualizer = new Equalizer(0, AUDIO_SESSION_ID);
                    mEqualizer.setEnabled(true);
                }
                if (app.getEqualizerPreset() > 0) {
                    mEqualizer.usePreset((short) app.getEqualizerPreset());
                }
                if (eqSettings.length() > 0) {
                    mEqualizer.setProperties(new Equalizer.Settings(eqSettings));
                }
            } else {
                if (mEqualizer != null) {
                    mEqualizer.setEnabled(false);
                    mEqualizer.release();
                    mEqualizer = null;
                }
            }
        }
        catch (Exception ex){
            Logger.debug(this, ex);
        }
    }

    private void processShowPlayerRequest() {
        startActivity(getPlayerIntent());
    }


    /**
     * The forced stop runs even when the state is Stopped or Preparing. The player is released,
     * focus dropped and the service stopped before STATUS_EXIT goes out.
     */
    private void processExitRequest() {
        processStopRequest(true);
        sendLocalBroadcast(STATUS_EXIT);
    }

    /**
     * Removing before posting keeps a single update loop running; the first update arrives one
     * second after the request.
     */
    private void processSeekOn() {
        mSeekHandler.removeCallbacks(sendSeekUpdatesToUI);
        mSeekHandler.postDelayed(sendSeekUpdatesToUI, 1000);
    }

    @NonNull
    private IntentFilter getSeekActionIntent() {
        IntentFilter filter = new IntentFilter(ACTION_SET_SEEK);
        filter.addAction(ACTION_SEEK_ON);
        filter.addAction(ACTION_SEEK_OFF);
        filter.addAction(ACTION_GET_STATE);
        filter.addAction(ACTION_UPDATE_WIDGET);
        return filter;
    }

    /**
     * Recycled art is replaced by the default before the widget is pushed.
     */
    private void processUpdateWidget() {
        if (mDummyAlbumArt.isRecycled()) {
            loadDefaultArt();
        }
        MusicAppWidget.updateWidget(this, mDummyAlbumArt, getWidgetData());
    }

    /**
     * The position is in whole seconds; a missing extra or -1 leaves the player alone.
     */
    private void processSetSeek(Intent intent) {
        if (intent.hasExtra("position")) {
            int position = intent.getIntExtra("position", -1);
            if (position != -1) {
                setPlayerSeekPosition(position);
            }
        }
    }

    /**
     * Seeks only while playing; requests made while paused or preparing are dropped. The position
     * is in seconds, so 90 seeks to 90000 ms. The update loop is then restarted so the next report
     * comes one second after the seek.
     */
    private void setPlayerSeekPosition(int position) {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mSeekHandler.removeCallbacks(sendSeekUpdatesToUI);
                mPlayer.seekTo(position * 1000/*msec*/);
                processSeekOn();
            }
        }
    }

    /**
     * Sends the "seek" local broadcast with position and duration in seconds.
     */
    private void sendSeekBroadcast(int currentPosition, int duration) {
        Intent intent = new Intent("seek");
        intent.putExtra("position", currentPosition);
        intent.putExtra("duration", duration);
        mBroadcastManager.sendBroadcast(intent);
    }

    private void processSeekOff() {
        mSeekHandler.removeCallbacks(sendSeekUpdatesToUI);
    }

    /**
     * Local files get their embedded picture and other sources load by link; below
     * ICE_CREAM_SANDWICH no art is loaded.
     */
    private void refreshAlbumArt(boolean isHasImage) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mCurrentTrackIsLocal) {
                loadLocalArt();
            }
            else {
                loadRemoteArt(isHasImage);
            }
        }
    }

    /**
     * With no URI, or when the Wi-Fi setting forbids downloads, the default art is used. Otherwise
     * a link loads only when the caller reports one and it differs from the previous link. The
     * first link loads because there is no previous one, and link A followed by A again skips the
     * second load; without a link nothing loads here.
     */
    private void loadRemoteArt(boolean isHasImage) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mCurrentTrackURI == null || Tools.isWiFiStateDenyDownload(getApplication())) {
                loadDefaultArt();
            }
            else {
                boolean isSame = false;
                if (!isHasImage) {
                    isSame = true;
                } else {
                    if (mPreviousTrackImageLink != null && mCurrentTrackImageLink != null) {
                        isSame = mCurrentTrackImageLink.compareTo(mPreviousTrackImageLink) == 0;
                    }
                    mPreviousTrackImageLink = mCurrentTrackImageLink;
                }
                if (!isSame) {
                    loadArtByLink();
                }
            }

        }
    }

    /**
     * Clears the image link, then reads the embedded picture in the background unless the artist
     * matches that of the previous local track. A null artist loads each time and leaves the
     * remembered artist unchanged. A path that Tools.getIsMusicFile rejects gets the default art.
     */
    private void loadLocalArt() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mCurrentTrackImageLink = null;
            String filePath = mCurrentTrackURI.getPath();
            if (Tools.getIsMusicFile(new File(filePath))) {
                boolean isSame = false;
                if (mCurrentTrackArtist == null) {
                    isSame = false;
                } else {
                    if (mPreviousTrackArtist != null) {
                        isSame = mCurrentTrackArtist.compareTo(mPreviousTrackArtist) == 0;
                    }
                    mPreviousTrackArtist = mCurrentTrackArtist;
                }
                if (!isSame) {
                    LoadInternalImageTask task = new LoadInternalImageTask();
                    task.execute(filePath);

                }
            }
            else {
                loadDefaultArt();
            }
        }
    }


    /**
     * Loads the default drawable only when there is no art or the art has been recycled, so
     * calling it before building a notification keeps any loaded art. Failures are logged and
     * leave the field unchanged.
     */
    private void loadDefaultArt() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mDummyAlbumArt == null) {
                try {
                    mDummyAlbumArt = Tools.loadBitmapSafe(getResources(), R.drawable.default_album_art);
                } catch (Exception ex) {
                    Logger.error(this, ex);
                }
            }
            else {
                if (mDummyAlbumArt.isRecycled()) {
                    try {
                        mDummyAlbumArt = Tools.loadBitmapSafe(getResources(), R.drawable.default_album_art);
                    } catch (Exception ex) {
                        Logger.error(this, ex);
                    }
                }
            }
        }
    }

    /**
     * Maps DownloadManager error codes to strings, and any other reason leaves the text empty. The
     * toast shows the file name on its own line, when known, then the failure text and the reason.
     */
    private void showDownloadFailed(String fileName, int reason) {
        MusicApp app = (MusicApp) getApplication();
        if (app != null) {
            String reasonText = "";
            switch (reason) {
                case DownloadManager.ERROR_CANNOT_RESUME:
                    reasonText = getString(R.string.err_can_not_resume);
                    break;
                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                    reasonText = getString(R.string.err_device_not_found);
                    break;
                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                    reasonText = getString(R.string.err_file_already_exists);
                    break;
                case DownloadManager.ERROR_FILE_ERROR:
                    reasonText = getString(R.string.err_file_error);
                    break;
                case DownloadManager.ERROR_HTTP_DATA_ERROR:
                    reasonText = getString(R.string.err_http_data);
                    break;
                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                    reasonText = getString(R.string.err_no_space_on_device);
                    break;
                case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                    reasonText = getString(R.string.err_too_many_redirects);
                    break;
                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                    reasonText = getString(R.string.err_unhandled_http_code);
                    break;
                case DownloadManager.ERROR_UNKNOWN:
                    reasonText = getString(R.string.err_unknown);
                    break;
            }
            Toast.makeText(app, (fileName == null ? "" : fileName + "\n") + getString(R.string.download_fail) + " " + reasonText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts a download of the "track_uri" extra. Photos go to the public Pictures directory,
     * videos to the app's video path, and everything else to its downloads path. A
     * SecurityException retries through processDownloadToCache into the public Downloads
     * directory; any other exception is shown as a toast. The cache flag is cleared first, so the
     * completion handler reports the file where it lies.
     */
    private void processDownload(Intent intent) {
        mIsDownloadToCache = false;
        if (intent.hasExtra("track_uri")) {
            if (getApplication() != null) {
                try {
                    Uri trackURI = Uri.parse(intent.getStringExtra("track_uri"));
                    boolean isVideo = false;
                    if (intent.hasExtra("is_video")) {
                        isVideo = intent.getBooleanExtra("is_video", false);
                    }
                    boolean isPhoto = false;
                    if (intent.hasExtra("is_photo")) {
                        isPhoto = intent.getBooleanExtra("is_photo", false);
                    }

                    // prepareRequest returns null on any failure, after showing its cause, and
                    // then nothing is enqueued.
                    DownloadManager.Request request = prepareRequest(trackURI, isPhoto ?
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                            : (isVideo ? ((MusicApp) getApplication()).getDownloadsVideoPath() : ((MusicApp) getApplication()).getDownloadsPath()), isVideo, isPhoto);
                    if (mDownloadManager == null) {
                        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    }
                    if (request != null) {
                        mDownloadManager.enqueue(request);
                    }
                } catch (SecurityException e) {
                    processDownloadToCache(intent);
                } catch (Exception ex) {
                    String msg = Tools.getExceptionMessage(ex);
                    if (getApplication() != null) {
                        Toast.makeText(getApplication(), msg, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Builds the request or returns null. The target directory is created if missing, and a
     * failure to create it throws, is logged and is shown as a toast. The stored name also becomes
     * the request title, which the completion handler reads back. Mobile and Wi-Fi networks are
     * allowed but roaming is not, and the description holds the directory.
     */
    private DownloadManager.Request prepareRequest(Uri trackURI, String downloadsPath, boolean isVideo, boolean isPhoto) {
        DownloadManager.Request request = null;
        try {

            File musicDir = new File(downloadsPath);

            if (!musicDir.exists()) {
                if (!musicDir.mkdirs()) {
                    throw new FileNotFoundException(musicDir.getAbsolutePath());
                }
            }

            // Photos keep the name from their URI. Audio and video names come from the current
            // track, and their URIs are normalized for the matching extension.
            String storeName = isPhoto ? Tools.getFileNameFromURI(trackURI) : getDownloadTitle(isVideo);
            Uri destination = Uri.fromFile(new File(downloadsPath + File.separatorChar + storeName));
            Uri uri = isPhoto ? trackURI : (isVideo ? normalizeMp4URI(trackURI) : normalizeMp3URI(trackURI));

            request = new DownloadManager.Request(uri).setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                    .setAllowedOverRoaming(false).setDestinationUri(destination).setTitle(storeName);
            request.setDescription(downloadsPath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // From HONEYCOMB the finished file may be indexed by the media scanner.
                request.allowScanningByMediaScanner();
            }
        } catch (Exception ex) {
            Logger.error(this, ex);
            Toast.makeText(getApplication(), Tools.getExceptionMessage(ex), Toast.LENGTH_LONG).show();
            request = null;
        }
        return request;
    }

    /**
     * A track name containing ".3gp" or ".mp4" after its first character is kept, only normalized.
     * Otherwise a video gets the normalized name plus ".mp4", and audio gets the normalized
     * "artist - name" title plus ".mp3". For example, name "Song" with artist "Band" gives
     * Tools.normalizeFileName of "Band - Song" followed by ".mp3".
     */
    private String getDownloadTitle(boolean isVideo) {
        return mCurrentTrackName.indexOf(".3gp") > 0 || mCurrentTrackName.indexOf(".mp4") > 0 ? Tools.normalizeFileName(mCurrentTrackName) : (isVideo ? Tools.normalizeFileName(mCurrentTrackName) + ".mp4" : Tools.normalizeFileName(getCurrentTrackTitle()) + ".mp3");
    }

    /**
     * Builds the same request for the public Downloads directory and sets the flag, so that a
     * successful completion moves the file into the app's downloads path. Failures show a toast.
     */
    private void processDownloadToCache(Intent intent) {
        try {
            mIsDownloadToCache = true;
            Uri trackURI = Uri.parse(intent.getStringExtra("track_uri"));
            boolean isVideo = false;
            if (intent.hasExtra("is_video")) {
                isVideo = intent.getBooleanExtra("is_video", false);
            }
            boolean isPhoto = false;
            if (intent.hasExtra("is_photo")) {
                isPhoto = intent.getBooleanExtra("is_photo", false);
            }
            String downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            DownloadManager.Request request = prepareRequest(trackURI, downloadsPath, isVideo, isPhoto);
            if (mDownloadManager == null) {
                mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            }
            if (request != null) {
                mDownloadManager.enqueue(request);
            }
        } catch (Exception ex) {
            String msg = Tools.getExceptionMessage(ex);
            if (getApplication() != null) {
                Toast.makeText(getApplication(), msg, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Answers a state query with STATUS_PAUSE, STATUS_PLAY, or STATUS_UNKNOWN for Stopped and
     * Preparing.
     */
    private void processGetState() {
        switch (mState) {
            case Paused:
                sendLocalBroadcast(STATUS_PAUSE);
                break;
            case Playing:
                sendLocalBroadcast(STATUS_PLAY);
                break;
            default:
                sendLocalBroadcast(STATUS_UNKNOWN);
                break;
        }
    }

    /**
     * Preparing is grouped with Playing and takes the pause path.
     */
    void processTogglePlaybackRequest() {
        if (mState == State.Paused || mState == State.Stopped) {
            processPlayRequest();
        } else {
            processPauseRequest();
        }
    }

    /**
     * Restarts the current URI from the beginning whatever the state, then marks the lock-screen
     * client as playing.
     */
    void processStartRequest() {
        if (mCurrentTrackURI != null) {
            Logger.info(this, "Playing from URL/path: " + mCurrentTrackURI.toString());
            tryToGetAudioFocus();
            play(null);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mRemoteControlClientCompat != null) {
                mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            }
        }
    }

    /**
     * Zeroing mTryCount lets setUpAsForeground stop the radio service again. The scrobble
     * countdown is cancelled, and a new one starts only from onPrepared, so a resumed track gets
     * none. Stopped starts the current URI from scratch, Paused resumes the prepared player, and
     * Playing or Preparing only refresh the lock-screen state and the notification.
     */
    void processPlayRequest() {
        mTryCount = 0;
        resetScrobbleTimer();
        tryToGetAudioFocus();
        if (mState == State.Stopped) {
            play(null);
        } else if (mState == State.Paused) {
            mState = State.Playing;
            setUpAsForeground(mSongTitle);
            configAndStartMediaPlayer();
            sendLocalBroadcast(STATUS_PLAY);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mRemoteControlClientCompat != null) {
                mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            }
        }
        updateNotification();

    }

    /**
     * Copies track data from the intent into the shared fields. The URI changes only when the
     * intent has data, and the local flag only when the URI has a scheme; artist and name are
     * trimmed. An empty "track_image" starts an artist lookup for the art, and any "track_image"
     * extra counts as a link for refreshAlbumArt. On an exception, fields not yet reached keep
     * their old values.
     */
    private void processBeforeAction(Intent intent) {
        try {
            if (intent.getData() != null) {
                mCurrentTrackURI = intent.getData();
            }
            if (mCurrentTrackURI != null) {
                if (mCurrentTrackURI.getScheme() != null) {
                    mCurrentTrackIsLocal = mCurrentTrackURI.getScheme().compareTo("file") == 0;
                }
            }
            if (intent.hasExtra("track_artist")) {
                mCurrentTrackArtist = intent.getStringExtra("track_artist").trim();
            }
            if (intent.hasExtra("track_name")) {
                mCurrentTrackName = intent.getStringExtra("track_name").trim();
            }
            boolean isHasImageLink = intent.hasExtra("track_image");
            if (isHasImageLink) {
                mCurrentTrackImageLink = intent.getStringExtra("track_image");
                if (mCurrentTrackImageLink == null || mCurrentTrackImageLink.length() == 0) {
                    isHasImageLink = true;
                    LoadImageByArtistTask task = new LoadImageByArtistTask();
                    task.execute();
                }
                else {
                    isHasImageLink = true;
                }
            }
            refreshAlbumArt(isHasImageLink);
        } catch (Exception ex) {
            Logger.debug(this, ex);
        }
    }

    /**
     * Stops the radio player through Tools when the app reports it playing, so the radio and this
     * player do not play at once.
     */
    private void checkAndStopRadioIfPlayingNow() {
        MusicApp app = ((MusicApp) getApplication());
        if (app != null) {
            if (app.getRadio().getIsPlaying()) {
                Logger.info(app, "trying stop RadioPlayer");
                Tools.stopRadio(app);
            }
        }
    }

    @NonNull
    private Uri normalizeMp3URI(@NonNull Uri target) {
        return Uri.parse(normalizeMp3URI(target.toString()));
    }

    /**
     * Drops everything from "?extra" on. For a string starting with "https", it also switches to
     * "http" and cuts after the last ".mp3": a value starting "https" and ending "song.mp3?t=5"
     * comes back starting "http" and ending "song.mp3". Other strings lose only a "?extra" tail,
     * and null returns null.
     */
    @NonNull
    private String normalizeMp3URI(String target) {
        if (target != null) {
            if (target.contains("?extra")) {
                target = target.substring(0, target.indexOf("?extra"));
            }
            if (target.startsWith("https")) {
                target = "http" + target.substring("https".length());
                if (target.lastIndexOf(".mp3") > 0) {
                    target = target.substring(0, target.lastIndexOf(".mp3") + 4);
                }
            }
        }
        return target;
    }

    @NonNull
    private Uri normalizeMp4URI(@NonNull Uri target) {
        return Uri.parse(normalizeMp4URI(target.toString()));
    }

    /**
     * The same rewrite for ".mp4", without the "?extra" step: only strings starting with "https"
     * change, becoming "http" and cut after the last ".mp4".
     */
    @NonNull
    private String normalizeMp4URI(String target) {
        if (target != null) {
            if (target.startsWith("https")) {
                target = "http" + target.substring("https".length());
                if (target.lastIndexOf(".mp4") > 0) {
                    target = target.substring(0, target.lastIndexOf(".mp4") + 4);
                }
            }
        }
        return target;
    }

    /**
     * Only the Playing state changes here: the player pauses, STATUS_PAUSE goes out, and
     * relaxResources(false) leaves the foreground and releases the Wi-Fi lock while keeping the
     * player and the notification. The lock-screen state and the notification are refreshed
     * whatever the state.
     */
    void processPauseRequest() {
        if (mState == State.Playing) {
            mState = State.Paused;
            mPlayer.pause();
            sendLocalBroadcast(STATUS_PAUSE);
            relaxResources(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mRemoteControlClientCompat != null) {
                mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            }
        }
        updateNotification();

    }

    /**
     * Previous and next only broadcast a status; the UI chooses the track and sends a new start
     * intent.
     */
    void processRewindRequest() {
        sendLocalBroadcast(STATUS_PREVIOUS);
    }

    void processSkipRequest() {
        sendLocalBroadcast(STATUS_NEXT);
    }

    void processStopRequest() {
        processStopRequest(false);
    }

    /**
     * Without force, Stopped and Preparing are left alone. Otherwise the player is released, focus
     * dropped, the lock-screen state set to stopped, and stopSelf called, which ends in onDestroy.
     */
    void processStopRequest(boolean force) {
        if (mState == State.Playing || mState == State.Paused || force) {
            mState = State.Stopped;
            sendLocalBroadcast(STATUS_STOP);
            relaxResources(true);
            giveUpAudioFocus();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (mRemoteControlClientCompat != null) {
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                }
            }
            stopSelf();

        }
    }

    /**
     * stopForeground(true) also removes the notification, so a full release clears it while a
     * pause keeps it. The Wi-Fi lock is released in both cases.
     */
    void relaxResources(boolean releaseMediaPlayer) {
        stopForeground(releaseMediaPlayer);
        if (releaseMediaPlayer && mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    /**
     * Created in onCreate from FROYO on; otherwise it stays null, which makes focus requests
     * no-ops.
     */
    AudioFocusHelper mAudioFocusHelper = null;

    /**
     * The state drops to NoFocusNoDuck only when the helper confirms abandoning focus.
     */
    void giveUpAudioFocus() {
        if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null
                && mAudioFocusHelper.abandonFocus()) {
            mAudioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    /**
     * Needs an existing player. With no focus, a playing player is paused but mState stays
     * Playing, so onGainedAudioFocus can start it again. With a duckable loss the volume goes to
     * DUCK_VOLUME, with focus it goes to 1.0, and a player that is not playing is started.
     */
    void configAndStartMediaPlayer() {
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        } else {
            if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
                mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            } else {
                mPlayer.setVolume(1.0f, 1.0f);
            }

            if (!mPlayer.isPlaying()) {
                mPlayer.start();
            }
        }
    }

    /**
     * Cancels a running countdown; the flag itself is cleared by onFinish or by a failed start,
     * not here.
     */
    private void resetScrobbleTimer() {
        if (isScrobbleTimerRun) {
            if (scrobbleTimer != null) {
                scrobbleTimer.cancel();
                scrobbleTimer = null;
            }
        }
    }

    /**
     * When Last.fm sync is on, replaces any running countdown with a new one of the configured
     * interval that scrobbles when it finishes; the one-second ticks do nothing. For example, a
     * 30000 ms interval scrobbles 30 s after onPrepared unless a play request, completion or
     * onDestroy cancels it first.
     */
    private void updateLastFMTrackSyncState() {
        try {
            final MusicApp app = (MusicApp) getApplication();
            if (app != null) {
                if (app.isSyncLastFM()) {
                    resetScrobbleTimer();
                    scrobbleTimer = new CountDownTimer(app.getLastfmScrobbleTimeInterval(), 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            scrobble(app);
                            isScrobbleTimerRun = false;
                        }
                    }.start();
                    isScrobbleTimerRun = true;
                }
            }
        } catch (Exception ex) {
            Logger.error(this, ex);
            isScrobbleTimerRun = false;
        }

    }

    /**
     * Without a session, it starts Last.fm authentication and, once a session exists, starts a
     * fresh countdown, so the scrobble comes a full interval later; a failed session is ignored.
     * With a session, it scrobbles the current artist and name in a background task when both are
     * set.
     */
    private void scrobble(@NonNull MusicApp app) {
        Session session = app.getLastFMSession();
        if (session == null) {
            app.setOnLastFMSessionExistsListener(new MusicApp.OnLastFMSessionExistsListener() {
                @Override
                public void onLastFMSessionExists() {
                    updateLastFMTrackSyncState();
                }

                @Override
                public void onLastFMSessionFail(Exception ex) {

                }
            });
            app.runLastFMAuth();
        } else {
            if (mCurrentTrackArtist != null && mCurrentTrackName != null) {
                LastFMScrobbleTrackTask task = new LastFMScrobbleTrackTask(session);
                task.execute(mCurrentTrackArtist, mCurrentTrackName);
            }
        }
    }

    /**
     * Accepts any state except Preparing and plays the intent's data as a manual URL;
     * processBeforeAction has already stored the same data as the current URI.
     */
    void processAddRequest(Intent intent) {
        if (mState == State.Playing || mState == State.Paused || mState == State.Stopped) {
            if (intent.getData() != null) {
                Logger.info(this, "Playing from URL/path: " + intent.getData().toString());
                tryToGetAudioFocus();
                play(intent.getData().toString());
            }
        }
    }

    /**
     * Asks only when not already focused, and records Focused only when the helper grants it.
     */
    void tryToGetAudioFocus() {
        if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null
                && mAudioFocusHelper.requestFocus()) {
            mAudioFocus = AudioFocus.Focused;
        }
    }

    /**
     * Prepares a source asynchronously, so playback begins in onPrepared or ends in onError. A
     * null argument plays mCurrentTrackURI through the context overload; a string is played after
     * normalizing.
     */
    void play(String manualUrl) {
        // The state is reset, STATUS_STOP sent and the radio stopped before the new source is set.
        // relaxResources(false) keeps the player so that createMediaPlayerIfNeeded can reset and
        // reuse it.
        mState = State.Stopped;
        sendLocalBroadcast(STATUS_STOP);
        checkAndStopRadioIfPlayingNow();
        relaxResources(false);
        try {
            createMediaPlayerIfNeeded();
            if (mPlayer != null) {
                if (manualUrl == null) {
                    if (mCurrentTrackURI != null) {
                        mIsStreaming = false;
                        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mPlayer.setDataSource(getApplicationContext(), normalizeMp3URI(mCurrentTrackURI));
                    } else {
                        // With no URI, the UI is asked for the next track up to three times in a
                        // row. With mSkipCount at 0, 1 or 2 a skip is sent and counted; at 3 the
                        // counter returns to 0 and nothing is sent. onPrepared also zeroes it.
                        if (mSkipCount < 3) {
                            processSkipRequest();
                            mSkipCount++;
                        } else {
                            mSkipCount = 0;
                        }
                        return;
                    }
                } else {
                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mPlayer.setDataSource(normalizeMp3URI(manualUrl));
                    // A manual URL counts as streaming when it starts with "http:" or "https:",
                    // which decides the Wi-Fi lock below.
                    mIsStreaming = manualUrl.startsWith("http:") || manualUrl.startsWith("https:");
                }
                // Preparing is set before setUpAsForeground so the custom notification view shows
                // its progress bar.
                mSongTitle = mCurrentTrackName;
                mState = State.Preparing;
                setUpAsForeground(mSongTitle);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    MusicApp app = ((MusicApp) getApplication());
                    // With lock-screen controls on, the media-button receiver is registered and a
                    // remote control client is created once. The client is then marked playing and
                    // given its transport flags and, when artist, name and art exist, its
                    // metadata. With the setting off, an existing client is marked stopped,
                    // unregistered and dropped.
                    if (app.getIsShowControlsOnLockScreen()) {
                        MediaButtonHelper.registerMediaButtonEventReceiverCompat(mAudioManager,
                                mMediaButtonReceiverComponent);
                        if (mRemoteControlClientCompat == null) {
                            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                            mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
                            mRemoteControlClientCompat = new RemoteControlClientCompat(
                                    PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0));
                            RemoteControlHelper.registerRemoteControlClient(mAudioManager,
                                    mRemoteControlClientCompat);
                        }
                        if (mRemoteControlClientCompat != null) {
                            mRemoteControlClientCompat.setPlaybackState(
                                    RemoteControlClient.PLAYSTATE_PLAYING);
                            mRemoteControlClientCompat.setTransportControlFlags(
                                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                                            RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                                            RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                                            RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                                            RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
                            if (mCurrentTrackName != null && mCurrentTrackArtist != null && mDummyAlbumArt != null) {
                                mRemoteControlClientCompat.editMetadata(true)
                                        .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,
                                                mCurrentTrackArtist)
                                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, getCurrentTrackTitle())
                                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                                                mDummyAlbumArt).apply();
                            }
                        }
                    } else {
                        if (mRemoteControlClientCompat != null) {
                            try {
                                mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                                RemoteControlHelper.unregisterRemoteControlClient(mAudioManager,
                                        mRemoteControlClientCompat);
                                mRemoteControlClientCompat = null;
                            }
                             catch (Exception ex){
                                 Logger.error(this,ex);
                             }
                        }
                    }
                }
                if (mPlayer != null) {
                    mPlayer.prepareAsync();
                }
                // Streaming keeps Wi-Fi awake; a source that is not streamed releases a lock that
                // is still held.
                if (mWifiLock != null) {
                    if (mIsStreaming) {
                        mWifiLock.acquire();
                    } else if (mWifiLock.isHeld()) {
                        mWifiLock.release();
                    }
                }
            }
        } catch (IOException ex) {
            Logger.error(this, "IOException playing next song: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * The single player: created lazily, reused after reset, and released and nulled only by
     * relaxResources(true).
     */
    private MediaPlayer mPlayer = null;

    /**
     * The session id is set on a fresh player before any data source, and a partial wake lock
     * keeps the CPU running while it plays. An existing player is reset to idle, ready for the
     * next setDataSource.
     */
    void createMediaPlayerIfNeeded() {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setAudioSessionId(AUDIO_SESSION_ID);
            mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);

        } else {
            mPlayer.reset();
        }

    }

    /**
     * The next track is chosen by the UI on STATUS_COMPLETE. The service marks itself stopped,
     * leaves the foreground, clears the notification and cancels the scrobble timer.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        mState = State.Stopped;
        relaxResources(false);
        sendLocalBroadcast(STATUS_COMPLETE);
        clearNotification();
        resetScrobbleTimer();
    }

    /**
     * Errors from cancel are logged, not thrown.
     */
    private void clearNotification() {
        try {
            if (mNotificationManager != null) {
                mNotificationManager.cancel(NOTIFICATION_ID);
            }
        }
        catch (Exception ex){
            Logger.error(this, ex);
        }
    }

    /**
     * Sends "update_link" with the replacement URI found by retry, so the UI can store it.
     */
    private void sendLocalBroadcastUpdateURI(){
        Intent intent = new Intent("update_link");
        intent.putExtra("track_uri", mCurrentTrackURI.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    /**
     * STOP, PLAY and PAUSE broadcasts carry the current track fields and also refresh the
     * media-session state and metadata. Every status is then passed to updateWidget, which filters
     * it again.
     */
    private void sendLocalBroadcast(int status) {
        Intent intent = new Intent("service");
        intent.putExtra("status", status);
        if (status == STATUS_STOP || status == STATUS_PLAY || status == STATUS_PAUSE) {
            if (mCurrentTrackName != null) {
                intent.putExtra("track_name", mCurrentTrackName);
            }
            if (mCurrentTrackArtist != null) {
                intent.putExtra("track_artist", mCurrentTrackArtist);
            }
            if (mCurrentTrackURI != null) {
                intent.putExtra("track_uri", mCurrentTrackURI.toString());
            }
            if (mCurrentTrackImageLink != null) {
                intent.putExtra("track_image", mCurrentTrackImageLink);
            }
            intent.putExtra("track_is_local", mCurrentTrackIsLocal);
            updateMediaSessionState();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        updateWidget(status);

    }

    /**
     * Maps STATUS_PLAY to "play", STATUS_STOP to "stop", and any other status to "pause".
     */
    @NonNull
    private String getActionString(int status) {
        String action;
        switch (status) {
            case STATUS_PLAY:
                action = "play";
                break;
            case STATUS_STOP:
                action = "stop";
                break;
            default:
                action = "pause";

        }
        return action;
    }

    /**
     * Pushes the widget only when at least one widget is placed and the status is STOP, PLAY,
     * PAUSE or EXIT; recycled art is reloaded first.
     */
    private void updateWidget(int status) {
        if (isAnyWidgetExists()) {
            if (status == STATUS_STOP || status == STATUS_PLAY || status == STATUS_PAUSE || status == STATUS_EXIT) {
                if (mDummyAlbumArt != null) {
                    if (mDummyAlbumArt.isRecycled()) {
                        loadDefaultArt();
                    }
                }
                MusicAppWidget.updateWidget(this, mDummyAlbumArt, getWidgetData());
            }
        }
    }

    /**
     * Carries the status and whichever track fields are set, for the widget provider.
     */
    @NonNull
    private Intent getWidgetIntent(int status) {
        Intent intent = new Intent(this, MusicAppWidget.class);
        intent.putExtra("status", status);
        if (mCurrentTrackName != null) {
            intent.putExtra("track_name", mCurrentTrackName);
        }
        if (mCurrentTrackArtist != null) {
            intent.putExtra("track_artist", mCurrentTrackArtist);
        }
        if (mCurrentTrackURI != null) {
            intent.putExtra("track_uri", mCurrentTrackURI.toString());
        }
        if (mCurrentTrackImageLink != null) {
            intent.putExtra("track_image", mCurrentTrackImageLink);
        }
        intent.putExtra("track_is_local", mCurrentTrackIsLocal);
        return intent;
    }

    /**
     * True when the widget provider has at least one placed instance.
     */
    private boolean isAnyWidgetExists() {
        boolean result = false;
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        if (manager != null) {
            ComponentName name = new ComponentName(this, MusicAppWidget.class);
            int[] ids = manager.getAppWidgetIds(name);
            result = ids.length > 0;
        }
        return result;
    }

    /**
     * Playing is set before the broadcast and the notification so both show the playing state, and
     * the skip counter is zeroed because a source worked. The scrobble countdown starts here, and
     * the player starts last, subject to focus.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        mState = State.Playing;
        mSkipCount = 0;
        sendLocalBroadcast(STATUS_PLAY);
        updateNotification();
        updateLastFMTrackSyncState();
        configAndStartMediaPlayer();
    }

    /**
     * Does nothing until setUpAsForeground has created mNotification. From Lollipop, when the
     * "big_notification" setting reads true, a MediaStyle builder is made once with previous,
     * toggle, next and close actions, the first three shown in compact view. Later calls only
     * update the toggle icon, ongoing flag, art and text. With the setting false, the builder uses
     * the custom content view, and older releases patch the existing notification's view and
     * intent.
     */
    void updateNotification() {
        try {

            if (getApplicationContext() != null && mNotification != null) {
                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, getPlayerIntent(),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // Makes sure there is usable art to show; loaded art is kept.
                loadDefaultArt();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (SettingsManager.isValue(this, "big_notification", true)) {
                        if (mNotificationBuilder == null) {
                            android.support.v7.app.NotificationCompat.MediaStyle style = new android.support.v7.app.NotificationCompat.MediaStyle();
                            style.setShowCancelButton(true);
                            style.setCancelButtonIntent(getActionPendingIntent(ACTION_EXIT));
                            style.setShowActionsInCompactView(0, 1, 2);
                            if (mMediaSessionCompat != null) {
                                style.setMediaSession(mMediaSessionCompat.getSessionToken());
                            }


                            mActionPause = new NotificationCompat.Action(android.R.drawable.ic_media_pause, "Pause", getActionPendingIntent(ACTION_TOGGLE_PLAYBACK));
                            mNotificationBuilder = new android.support.v7.app.NotificationCompat.Builder(
                                    this)
                                    .setVisibility(android.support.v7.app.NotificationCompat.VISIBILITY_PUBLIC)
                                    .setSmallIcon(R.drawable.ic_stat_playing)
                                    .addAction(
                                            new NotificationCompat.Action(android.R.drawable.ic_media_previous, "Previous", getActionPendingIntent(ACTION_REWIND)))
                                    .addAction(mActionPause

                                    )
                                    .addAction(new NotificationCompat.Action(android.R.drawable.ic_media_next, "Next", getActionPendingIntent(ACTION_SKIP)))
                                    .addAction(new NotificationCompat.Action(R.drawable.ic_action_close_normal, "Close", getActionPendingIntent(ACTION_EXIT)))
                                    .setContentTitle(mCurrentTrackName)
                                    .setContentText(mCurrentTrackArtist)
                                    .setContentIntent(contentIntent)
                                    .setLargeIcon(mDummyAlbumArt)
                                    .setWhen(0)
                                    .setUsesChronometer(false)
                                    .setOngoing(false)
                                    .setStyle(style);
                        } else {
                            if (mActionPause != null) {
                                // The builder holds this same action object, so changing its icon
                                // here changes the button in the next build.
                                mActionPause.icon = mState == State.Playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
                            }
                            mNotificationBuilder.setLargeIcon(mDummyAlbumArt)
                                    .setOngoing(mState == State.Playing)
                                    .setContentTitle(mCurrentTrackName)
                                    .setContentText(mCurrentTrackArtist == null ? "" : mCurrentTrackArtist);
                        }

                        mNotification = mNotificationBuilder.build();
                    } else {
                        if (mNotificationBuilder == null) {
                            mNotificationBuilder = new android.support.v7.app.NotificationCompat.Builder(
                                    this)
                                    .setVisibility(android.support.v7.app.NotificationCompat.VISIBILITY_PUBLIC)
                                    .setSmallIcon(R.drawable.ic_stat_playing)
                                    .setLargeIcon(mDummyAlbumArt)
                                    .setOngoing(false)
                                    .setWhen(0)
                                    .setColor(getResources().getColor(android.R.color.transparent))
                                    .setUsesChronometer(false)
                                    .setContentTitle(mCurrentTrackName)
                                    .setContentText(mCurrentTrackArtist == null ? "" : mCurrentTrackArtist)
                                    .setContent(getNotificationContentView())
                                    .setContentIntent(contentIntent);
                        } else {
                            mNotificationBuilder.setLargeIcon(mDummyAlbumArt)

                                    .setOngoing(mState == State.Playing)
                                    .setContentTitle(mCurrentTrackName)
                                    .setContent(getNotificationContentView())
                                    .setContentText(mCurrentTrackArtist == null ? "" : mCurrentTrackArtist);
                        }
                        mNotification = mNotificationBuilder.build();
                    }
                }
                else {
                    mNotification.contentView = getNotificationContentView();
                    mNotification.contentIntent = contentIntent;
                }


                mNotificationManager.notify(NOTIFICATION_ID, mNotification);
            }
        }
        catch (Exception ex) {
            Logger.error(this, ex);
        }
    }

    /**
     * While Preparing, the toggle is hidden and an indeterminate progress bar is shown. Otherwise
     * the toggle shows pause when playing and play when not, and the logo shows the art or, when
     * the art is missing or recycled, the status icon. Without an artist, the artist line is
     * hidden.
     */
    @NonNull
    private RemoteViews getNotificationContentView() {
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.topbar_notification);
        contentView.setOnClickPendingIntent(R.id.n_prev, getActionPendingIntent(ACTION_REWIND));
        contentView.setOnClickPendingIntent(R.id.n_next, getActionPendingIntent(ACTION_SKIP));
        contentView.setOnClickPendingIntent(R.id.n_pause, getActionPendingIntent(ACTION_TOGGLE_PLAYBACK));
        contentView.setViewVisibility(R.id.n_prev, View.VISIBLE);
        contentView.setViewVisibility(R.id.n_next, View.VISIBLE);
        if (mState == State.Preparing) {
            contentView.setViewVisibility(R.id.n_load, View.VISIBLE);
            contentView.setViewVisibility(R.id.n_pause, View.INVISIBLE);
            contentView.setProgressBar(R.id.n_load, 0, 100, true);

        } else {
            if (mState == State.Playing) {
                contentView.setImageViewResource(R.id.n_pause, android.R.drawable.ic_media_pause);
            }
            else {
                contentView.setImageViewResource(R.id.n_pause, android.R.drawable.ic_media_play);
            }
            contentView.setViewVisibility(R.id.n_pause, View.VISIBLE);
            contentView.setViewVisibility(R.id.n_load, View.GONE);
            if (mDummyAlbumArt != null) {
                if (!mDummyAlbumArt.isRecycled()) {
                    contentView.setImageViewBitmap(R.id.n_logo_ico, mDummyAlbumArt);
                }
                else {
                    contentView.setImageViewResource(R.id.n_logo_ico, R.drawable.ic_stat_playing);
                }
            } else {
                contentView.setImageViewResource(R.id.n_logo_ico, R.drawable.ic_stat_playing);
            }
        }
        if (mCurrentTrackArtist == null) {
            contentView.setTextViewText(R.id.n_title, mCurrentTrackName);
            contentView.setViewVisibility(R.id.n_artist, View.INVISIBLE);
        } else {
            contentView.setTextViewText(R.id.n_title, mCurrentTrackName);
            contentView.setTextViewText(R.id.n_artist, mCurrentTrackArtist);
            contentView.setViewVisibility(R.id.n_artist, View.VISIBLE);
        }
        return contentView;
    }

    /**
     * NEW_TASK is needed to start an activity from a service; SINGLE_TOP keeps an existing top
     * Player instead of stacking a new one.
     */
    @NonNull
    public Intent getPlayerIntent() {
        Intent result = new Intent(getApplicationContext(), Player.class);
        if (mCurrentTrackArtist != null) {
            result.putExtra("track_artist", mCurrentTrackArtist);
        }
        if (mCurrentTrackName != null) {
            result.putExtra("track_name", mCurrentTrackName);
        }
        if (mCurrentTrackImageLink != null) {
            result.putExtra("track_image", mCurrentTrackImageLink);
        }
        if (mCurrentTrackURI != null) {
            result.putExtra("track_uri", mCurrentTrackURI.toString());
        }
        result.putExtra("track_is_local", mCurrentTrackIsLocal);
        result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return result;
    }

    /**
     * All these share request code 0 but differ in action, which keeps the PendingIntents
     * distinct.
     */
    @NonNull
    private PendingIntent getActionPendingIntent(String action) {
        Intent intent = new Intent(this, MusicService.class);
        intent.setAction(action);
        return PendingIntent.getService(this, 0, intent, 0);
    }

    private NotificationCompat.Builder mNotificationBuilder;

    /**
     * Stops the radio service while mTryCount is 0, builds a plain notification with the given
     * text, and lets updateNotification replace or patch it. It then puts the service in the
     * foreground. On Lollipop and up, the notification passed to startForeground is the one
     * updateNotification built, since the field is read after that call.
     */
    void setUpAsForeground(String text) {
        setRadioServiceOnStop();
        if (getApplicationContext() != null) {
            // Building notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mNotification = new android.support.v7.app.NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_playing)
                        .setTicker(text)
                        .setContentTitle(text)
                        .setContentText(text)
                        .setOngoing(false)
                        .setUsesChronometer(false)
                        .setLargeIcon(mDummyAlbumArt).build();
            } else {
                mNotification = new Notification();
                mNotification.tickerText = text;
                mNotification.icon = R.drawable.ic_stat_playing;
                mNotification.flags |= android.app.Notification.FLAG_ONGOING_EVENT;
            }
            updateNotification();
            startForeground(NOTIFICATION_ID, mNotification);
        }
    }

    /**
     * For the listed extra codes with fewer than three tries: while Preparing, a source search is
     * scheduled; otherwise the UI is asked to skip, at most three times in a row, and told of the
     * error. Other codes show a toast and are logged. Returning true keeps MediaPlayer from
     * calling onCompletion for this error. For example, mTryCount at 3 with a listed code neither
     * retries nor skips, and the service just stops.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        boolean isRetry = false;
        if (-1004 == extra || 100 == extra || 1 == extra || Integer.MIN_VALUE == extra) {
            if (mTryCount < 3) {
                if (mState == State.Preparing) {
                    isRetry = true;
                } else {
                    if (mSkipCount < 3) {
                        processSkipRequest();
                        mSkipCount++;
                    } else {
                        mSkipCount = 0;
                    }
                    sendLocalBroadcast(STATUS_ERROR);
                    mTryCount = 0;
                }
            }
        } else {
            if (getApplicationContext() != null) {
                Toast.makeText(getApplicationContext(), "Media player error! Resetting.",
                        Toast.LENGTH_SHORT).show();
            }

            Logger.error(this, "Error: what=" + String.valueOf(what) + ", extra=" + String.valueOf(extra));

        }

        // Every error path ends here and releases the player. The retry starts after that, since its
        // search may end at once; it re-enters play() unless another track has started.
        mState = State.Stopped;
        relaxResources(true);
        giveUpAudioFocus();
        if (isRetry) {
            retry();
        }
        return true; // true indicates we handled the error
    }

    /**
     * Searches for another source of the same track. Each found URL replaces the current URI and
     * is reported to the UI, and when the search ends, play restarts unless another track has started.
     */
    private void retry() {
        // Each search start adds one to mTryCount, so after three searches onError stops retrying.
        // onFail itself does nothing.
        SearchManager manager = new SearchManager(getApplicationContext());
        manager.setOnSearchEvent(new SearchManager.SearchEvent() {
            @Override
            public void onStart() {
                mTryCount++;
            }

            @Override
            public void onStop() {
                if (mState == State.Stopped) {
                    tryToGetAudioFocus();
                    play(null);
                }
            }

            @Override
            public void onProgress(Track track) {
                mCurrentTrackURI = Uri.parse(track.getURL());
                sendLocalBroadcastUpdateURI();
            }

            @Override
            public void onFail(String errorMessage) {

            }
        });
        // The search uses the current track name and artist.
        manager.run(new Track(mCurrentTrackName, mCurrentTrackArtist));
    }

    /**
     * Restores full volume, or restarts a player paused by focus loss, only while mState is
     * Playing; a track the user paused stays paused.
     */
    @Override
    public void onGainedAudioFocus() {
        mAudioFocus = AudioFocus.Focused;
        if (mState == State.Playing) {
            configAndStartMediaPlayer();
        }
    }

    /**
     * Only a player that is actually playing is adjusted: a duckable loss lowers its volume, and a
     * full loss pauses it while mState stays Playing.
     */
    @Override
    public void onLostAudioFocus(boolean canDuck) {
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
        if (mPlayer != null && mPlayer.isPlaying()) {
            configAndStartMediaPlayer();
        }
    }


    /**
     * Releases what onCreate and playback acquired: the equalizer, the player and Wi-Fi lock, the
     * scrobble countdown, focus, the seek loop, the phone listener, both receivers and the media
     * session.
     */
    @Override
    public void onDestroy() {
        mState = State.Stopped;
        if (mEqualizer != null) {
            mEqualizer.release();
        }
        relaxResources(true);
        resetScrobbleTimer();
        giveUpAudioFocus();
        mSeekHandler.removeCallbacks(sendSeekUpdatesToUI);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneListener,
                PhoneStateListener.LISTEN_NONE);
        unregisterReceiver(mDownloadReceiver);
        mBroadcastManager.unregisterReceiver(mLocalReceiver);
        if (mMediaSessionCompat != null) {
            mMediaSessionCompat.release();
        }
        Logger.info(this, "onDestroy MusicService");
    }

    /**
     * Gives "artist - name" when both are set and an empty string otherwise; used for lock-screen
     * titles and audio file names.
     */
    public String getCurrentTrackTitle() {
        return mCurrentTrackArtist != null && mCurrentTrackName != null ? mCurrentTrackArtist + " - " + mCurrentTrackName : "";
    }

    /**
     * Sends the stop action to RadioService as a start command, skipped while mTryCount is above
     * 0.
     */
    private void setRadioServiceOnStop() {
        if (mTryCount == 0) {
            Intent serviceIntent = new Intent(this, RadioService.class);
            serviceIntent.setAction("com.renrovan.radio.action.STOP");
            startService(serviceIntent);
        }
    }

    /**
     * Captures the artist when created, fetches Last.fm artist info in the background when the
     * Wi-Fi setting allows, and takes the extra-large image or the first size getExistImage finds.
     * An empty link means no image.
     */
    private class LoadImageByArtistTask extends AsyncTask<Void, Void, Void> {
        private final String mArtist = mCurrentTrackArtist;
        private String mImageLink;

        @Override
        protected Void doInBackground(Void... params) {
            if (Tools.isWiFiStateAllowsDownload(getApplication())) {
                Artist info = null;
                try {
                    info = Artist.getInfo(mArtist,
                            "YOUR_LASTFM_API_KEY");
                }
                catch (Exception ex) {
                    Logger.debug(this, ex);
                }
                if (info == null) {
                    mImageLink = "";
                } else {
                    mImageLink = info.getImageURL(ImageSize.EXTRALARGE);
                    if (mImageLink == null) {
                        mImageLink = getExistImage(info);
                    }
                }
            }
            else {
                mImageLink = "";
            }
            return null;
        }



        @Override
        protected void onPostExecute(Void aVoid) {
            // A result for an artist that is no longer current is dropped, so a slow lookup cannot
            // put its art on a newer track.
            if (!TextUtils.equals(mArtist, mCurrentTrackArtist)) {
                super.onPostExecute(aVoid);
                return;
            }
            mCurrentTrackImageLink = mImageLink;
            if (mCurrentTrackImageLink != null && mCurrentTrackImageLink.length() > 0) {
                loadArtByLink();
            }
            else {
                // With no link, the old art is recycled, the default loaded, the link cleared so
                // broadcasts carry none, and the result pushed.
                cleanArt();
                loadDefaultArt();
                mCurrentTrackImageLink = null;
                reloadArtCompat();
            }
            super.onPostExecute(aVoid);
        }

        /**
         * Tries LARGE, MEDIUM, ORIGINAL and SMALL in that order and returns "" when none exists.
         */
        @Nullable
        public String getExistImage(@NonNull Artist info) {
            String uri = info.getImageURL(ImageSize.LARGE);
            if (uri == null) {
                uri = info.getImageURL(ImageSize.MEDIUM);
                if (uri == null) {
                    uri = info.getImageURL(ImageSize.ORIGINAL);
                    if (uri == null) {
                        uri = info.getImageURL(ImageSize.SMALL);
                        if (uri == null) {
                            uri = "";
                        }
                    }
                }
            }
            return uri;
        }
    }

    /**
     * Reads the picture embedded in a local file off the main thread, then decodes it on the main
     * thread as the new art. With no picture, or when a widget is placed, it falls back to an
     * artist lookup.
     */
    private class LoadInternalImageTask extends AsyncTask<String , Void, byte[]> {
        @Override
        protected byte[] doInBackground(String... params) {
            byte[] data;
            try {
                data = getPictureByMetaDataRetriever(params[0]);
            }
            catch (Exception ex) {
                Logger.debug(this, ex);
                data = null;
            }
            return data;
        }

        @SuppressLint("NewApi")
        private byte[] getPictureByMetaDataRetriever(String filePath)  {
            MediaMetadataRetriever metaDataRetriever = new MediaMetadataRetriever();
            try {
                // The retriever is released in finally even when setDataSource throws; the
                // exception then reaches doInBackground, which returns null.
                metaDataRetriever.setDataSource(filePath);
                return metaDataRetriever.getEmbeddedPicture();
            } finally {
                try {
                    metaDataRetriever.release();
                } catch (Exception ex) {
                    Logger.debug(this, ex);
                }
            }

        }

        @Override
        protected void onPostExecute(byte[] bytes) {
            super.onPostExecute(bytes);
            if (bytes != null && !isAnyWidgetExists()) {
                cleanArt();
                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                int screenWidth = getResources().getDisplayMetrics().widthPixels;

                // The old art was recycled just above. The picture is decoded with the screen
                // width and height passed to Tools.loadBitmapSafe and then pushed with
                // reloadArtCompat.
                mDummyAlbumArt = Tools.loadBitmapSafe(bytes, screenWidth, screenHeight);
                reloadArtCompat();
            } else {
                LoadImageByArtistTask task = new LoadImageByArtistTask();
                task.execute();
            }
        }
    }

}
