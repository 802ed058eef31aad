/*
 * Shows the now-playing screen for a track or a radio stream and turns button presses into intents
 * for MusicService or RadioService. State comes back as local broadcasts: the receiver built in
 * initReceiver handles the "seek", "service" and "radio_service" actions to move the seek bar,
 * swap play and pause, update the titles and reload the background art. The fragment sends its own
 * SEEK_ON, SEEK_OFF, STATE and SET_SEEK broadcasts through the same manager. Track fields start
 * from the arguments written by newInstance, and updateInfo overwrites them when the service
 * reports a new track. Background art is the file's embedded picture for local tracks or an image
 * link for remote ones, with an artist lookup task as the fallback.
 */
package com.renrovan.tubik.ui.fragment;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.greysonparrelli.permiso.Permiso;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.service.RadioService;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.ImageEffects;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.task.GetCountryByIPTask;
import com.renrovan.tubik.ui.AppDialog;
import com.renrovan.tubik.ui.ArtistInfo;
import com.renrovan.tubik.ui.Comments;
import com.renrovan.tubik.ui.Lyrics;
import com.renrovan.tubik.ui.SimilarArtistInfo;
import com.renrovan.tubik.ui.YoutubeSearch;
import com.vk.sdk.api.model.VKApiAudio;

import de.umass.lastfm.Artist;
import de.umass.lastfm.ImageSize;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Overrides the onSearchFound and onSearchNext hooks of BaseSearchableFragment so that the like
 * button can add the found audio to the user's music.
 */
public class PlayerFragment extends BaseSearchableFragment {

    /**
     * Assigned only in initReceiver. startSeek, stopSeek, getState and sendSeekBroadcast all
     * dereference it, so they depend on initReceiver having run first.
     */
    private LocalBroadcastManager mBroadcastManager;
    private BroadcastReceiver mMessageReceiver;
    private ImageView ivImage;
    private ImageView ivLogo;
    private ImageView ivYoutube;
    private ImageView btnPrev;
    private ImageView btnNext;
    private ImageView btnPlay;
    private ImageView btnPause;
    private ImageView btnVKLike;
    private ImageView btnRepeat;
    private ImageView btnRandom;
    private ImageButton btnComments;
    private ImageButton btnLyrics;
    private ImageButton btnShare;
    private TextView tvTitle;
    private TextView tvArtist;
    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    private SeekBar seek;
    private RelativeLayout trackExternalOperations;
    /**
     * Current track data. It is filled from the arguments in onViewCreated and later replaced
     * field by field in updateInfo.
     */
    private String mTrackArtist;
    private String mTrackName;
    private String mTrackURI;
    private String mTrackImage;
    /**
     * Read once from the arguments. updateInfo never changes it, so the local or remote art path
     * chosen for the first track is kept for the rest of the fragment's life.
     */
    private boolean mTrackIsLocal;
    private String mTrackPreviousArtist;
    /**
     * Holds the last image link that was shown. It starts as "" rather than null, so the first
     * non-empty link takes the compare branch in isPreviousImageSame and loads directly instead of
     * starting an artist lookup.
     */
    private String mTrackPreviousImage = "";
    /**
     * Set in onActivityCreated when a station is playing, and never cleared here. It keeps play
     * and pause routed to RadioService and lets "radio_service" broadcasts through.
     */
    private boolean mIsRadio;
    /**
     * Kept so that refreshLocalArt can cancel an unfinished extraction before it starts one for
     * the next file.
     */
    private LoadInternalImageTask localImageTrackLoadTask;
    private RelativeLayout playerControlsPanel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_player, container, false);
        // Each view field is looked up once here. Every handler set up later in onActivityCreated
        // uses these references.
        if (rootView != null) {
            ivImage = (ImageView) rootView.findViewById(R.id.ivPlayerBackground);
            ivLogo = (ImageView) rootView.findViewById(R.id.logo);
            ivYoutube = (ImageView) rootView.findViewById(R.id.ivYoutube);
            tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
            tvArtist = (TextView) rootView.findViewById(R.id.tvArtist);
            btnComments = (ImageButton) rootView.findViewById(R.id.btnComment);
            btnLyrics = (ImageButton) rootView.findViewById(R.id.btnLyric);
            btnShare = (ImageButton) rootView.findViewById(R.id.btnShare);
            btnPrev = (ImageView) rootView.findViewById(R.id.ivBackward);
            btnNext = (ImageView) rootView.findViewById(R.id.ivForward);
            btnRepeat = (ImageView) rootView.findViewById(R.id.ivRepeat);
            btnRandom = (ImageView) rootView.findViewById(R.id.ivRandom);
            btnPlay = (ImageView) rootView.findViewById(R.id.ivPlay);
            btnPause = (ImageView) rootView.findViewById(R.id.ivPause);
            seek = (SeekBar) rootView.findViewById(R.id.seekProgress);
            tvTotalTime = (TextView) rootView.findViewById(R.id.tvTotalTime);
            tvCurrentTime = (TextView) rootView.findViewById(R.id.tvCurrentTime);
            playerControlsPanel = (RelativeLayout) rootView.findViewById(R.id.playerControlsPanel);
            trackExternalOperations = (RelativeLayout) rootView.findViewById(R.id.trackExternalOperations);
            btnVKLike = (ImageView) rootView.findViewById(R.id.btnVKLike);
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the host never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.player, menu);
        MenuItem equalizerItem = menu.findItem(R.id.action_equalizer);
        if (equalizerItem != null) {
            equalizerItem.setVisible(mApp.getIsEqualizerEnabled());
        }
        MenuItem item = menu.findItem(R.id.action_download);
        // The download item is shown only when downloads are allowed, no station is playing, and
        // the URI contains "http" anywhere in it. Local file URIs fail that test.
        if (mTrackURI != null && item != null && mApp.isCanDownload() && !mApp.getRadio().getIsPlaying() && mTrackURI.contains("http")){
            item.setVisible(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In landscape the comment, lyric and share buttons are hidden, and they come back in
        // portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            btnComments.setVisibility(View.GONE);
            btnLyrics.setVisibility(View.GONE);
            btnShare.setVisibility(View.GONE);
        } else {
            btnComments.setVisibility(View.VISIBLE);
            btnLyrics.setVisibility(View.VISIBLE);
            btnShare.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        int id = item.getItemId();
        boolean result = true;
        switch (id) {
            case R.id.action_download:
                if (getActivity() != null) {
                    // Builds the target path from the artist and the name. For example "A" and "B"
                    // give downloads path + "/A - B.mp3", and that same name is shown in the
                    // overwrite prompt.
                    String trackTitle = mTrackArtist + " - " + mTrackName;
                    String storeName = File.separatorChar + trackTitle + ".mp3";
                    final File file = new File(mApp.getDownloadsPath().concat(storeName));
                    if (file.exists()) {
                        // An existing file goes through the confirmation dialog, which deletes it
                        // before the download starts.
                        confirmDownload(trackTitle,file);
                    } else {
                        startDownload();
                    }
                    // Hides the item for three seconds so that repeated taps do not queue several
                    // downloads. onFinish shows it again only while the fragment still has an
                    // activity and a view, and the one-second ticks do nothing.
                    item.setVisible(false);
                    new CountDownTimer(3000, 1000) {
                        public void onTick(long millisUntilFinished) {}
                        public void onFinish() {
                            if (getActivity() != null && getView() !=null) {
                                item.setVisible(true);
                            }
                        }
                    }.start();
                }
                break;
            case R.id.action_artist:
                showArtist();
                break;
            case R.id.action_similar:
                showSimilar();
                break;
            default:
                // Ids not handled here, such as the equalizer item, fall through to the
                // superclass.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void showSimilar() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), SimilarArtistInfo.class);
            intent.putExtra("artist",mTrackArtist);
            startActivity(intent);
        }
    }

    private void showArtist() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), ArtistInfo.class);
            intent.putExtra("artist",mTrackArtist);
            startActivity(intent);
        }
    }

    private void startDownload() {

        // From API 23 on, storage access is granted at runtime, so the download waits for the
        // Permiso result. Older versions go straight to startDownloadSafe.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {
                @Override
                public void onPermissionResult(Permiso.ResultSet resultSet) {
                    if (resultSet.areAllPermissionsGranted()) {
                        startDownloadSafe();
                    } else {
                        // A denied permission only shows a toast, and the item comes back after
                        // its three-second timer.
                        Toast.makeText(mApp, R.string.access_denied_to_local_storage, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onRationaleRequested(Permiso.IOnRationaleProvided callback, String... permissions) {
                    // Permiso shows the rationale dialog and then continues the same request
                    // through the given callback.
                    Permiso.getInstance().showRationaleInDialog(getString(R.string.permissions_required)
                            , getString(R.string.please_allow_read), null, callback);
                }
            }, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            startDownloadSafe();
        }
    }

    private void startDownloadSafe() {
        // The application context lets a permission result that comes after a detach still start
        // the download.
        Toast.makeText(mApp, R.string.start_download, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(mApp, MusicService.class);
        // The service does the actual transfer. Only the current URI is passed, and the service is
        // started from the application context.
        intent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
        intent.putExtra("track_uri", mTrackURI);
        mApp.startService(intent);
    }

    /**
     * Asks whether to overwrite an existing download. Yes deletes the file and calls startDownload
     * again, which rechecks permissions. If the delete fails, nothing is downloaded and the dialog
     * still closes.
     */
    protected void confirmDownload(String title, final File file) {
        final AppDialog dialog = new AppDialog(getActivity());
        dialog.setContentView(R.layout.dialog_confirm);

        Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.tvMsg);

        btnOk.setText(R.string.yes);
        btnCancel.setText(R.string.no);
        // overwrite_text is a format string that receives the "artist - name" title.
        tvMsg.setText(String.format(getString(R.string.overwrite_text), title));

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (file.delete()) {
                    startDownload();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Expects arguments written by newInstance. If the fragment was built without arguments,
        // getArguments returns null and this line throws.
        mTrackName = getArguments().getString("track_name");
        mTrackArtist = getArguments().getString("track_artist");
        mTrackURI = getArguments().getString("track_uri");
        mTrackImage = getArguments().getString("track_image");
        mTrackIsLocal = getArguments().getBoolean("track_is_local");
        tvTitle.setText(mTrackName);
        tvArtist.setText(mTrackArtist);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the service to resume seek updates and to report its current state, so that the
        // receiver can restore play and pause after the screen was away. The repeat and random
        // icons are re-read from settings.
        startSeek();
        getState();
        showRepeatState();
        showRandomState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the seek updates while the screen is not in the foreground. onResume turns them
        // back on.
        stopSeek();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // For a playing station there is no seek bar, no time labels and no repeat or random
        // toggle. The control panel gets extra layout rules that pin it to the bottom.
        if (mApp.getRadio().getIsPlaying()) {
            seek.setVisibility(View.GONE);
            tvTotalTime.setVisibility(View.GONE);
            tvCurrentTime.setVisibility(View.GONE);
            btnRepeat.setVisibility(View.GONE);
            btnRandom.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerControlsPanel.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ABOVE, R.id.seekProgress);
            playerControlsPanel.setLayoutParams(params);
            mIsRadio = true;
        }
        // This runs after any earlier orientation handling and shows the comments button again.
        // Lyrics depend only on the sync setting.
        btnComments.setVisibility(View.VISIBLE);
        btnComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLastFMCommentsActivity();
            }
        });
        if (mApp.isSyncVK()) {
            btnLyrics.setVisibility(View.VISIBLE);
            btnLyrics.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openLyricsActivity();
                }
            });
        } else {
            btnLyrics.setVisibility(View.GONE);
        }
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares the displayed text rather than the fields, so radio titles written by the
                // receiver are what gets shared.
                openShareDialog(tvArtist.getText() + " - " + tvTitle.getText());
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For local tracks the old art is hidden at once. It reappears only when the
                // embedded picture or the artist lookup for the next track delivers a bitmap.
                if (mTrackIsLocal) {
                    ivImage.setVisibility(View.INVISIBLE);
                }
                // Skip goes to RadioService or MusicService depending on whether a station is
                // playing at the moment of the click.
                if (mApp.getRadio().getIsPlaying()) {
                    Intent intent = new Intent(getActivity(), RadioService.class);
                    intent.setAction("com.renrovan.radio.action.SKIP");
                    getActivity().startService(intent);
                } else {
                    Intent intent = new Intent(getActivity(), MusicService.class);
                    intent.setAction("com.renrovan.tubik.player.action.SKIP");
                    getActivity().startService(intent);
                }
            }
        });
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTrackIsLocal) {
                    ivImage.setVisibility(View.INVISIBLE);
                }
                if (mApp.getRadio().getIsPlaying()) {
                    Intent intent = new Intent(getActivity(), RadioService.class);
                    intent.setAction("com.renrovan.radio.action.REWIND");
                    getActivity().startService(intent);
                } else {
                    Intent intent = new Intent(getActivity(), MusicService.class);
                    intent.setAction("com.renrovan.tubik.player.action.REWIND");
                    getActivity().startService(intent);
                }
            }
        });
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Play and pause also go to the radio when mIsRadio is set, even if no station is
                // playing right now. Both buttons send the same TOGGLE_PLAYBACK action, so a
                // paused stream can be resumed.
                if (mApp.getRadio().getIsPlaying() || mIsRadio) {
                    Intent intent = new Intent(getActivity(), RadioService.class);
                    intent.setAction("com.renrovan.radio.action.TOGGLE_PLAYBACK");
                    getActivity().startService(intent);
                } else {
                    Intent intent = new Intent(getActivity(), MusicService.class);
                    intent.setAction("com.renrovan.tubik.player.action.PLAY");
                    getActivity().startService(intent);
                }
            }
        });
        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mApp.getRadio().getIsPlaying() || mIsRadio) {
                    Intent intent = new Intent(getActivity(), RadioService.class);
                    intent.setAction("com.renrovan.radio.action.TOGGLE_PLAYBACK");
                    getActivity().startService(intent);
                } else {
                    Intent intent = new Intent(getActivity(), MusicService.class);
                    intent.setAction("com.renrovan.tubik.player.action.PAUSE");
                    getActivity().startService(intent);
                }
            }
        });
        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored flag. showRepeatState then clears random whenever repeat turns
                // on, which keeps the two flags exclusive.
                boolean isRepeat = !SettingsManager.isValue(getActivity(),"media_player_repeat",false);
                SettingsManager.setValue(getActivity(),"media_player_repeat",isRepeat);
                showRepeatState();
            }
        });
        btnRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isRandom = !SettingsManager.isValue(getActivity(),"media_player_random",false);
                SettingsManager.setValue(getActivity(),"media_player_random",isRandom);
                showRandomState();
            }
        });
        ivYoutube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openYoutubeSearch();
            }
        });
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only changes made by the user are sent. Without this check, every setProgress
                // from an incoming "seek" broadcast would send a seek back to the service.
                if (fromUser) {
                    sendSeekBroadcast(progress);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        btnVKLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkVKLike();
            }
        });

        // First art load for the track that came in the arguments. Later loads are started by the
        // receiver.
        refreshBackgroundImage();
    }

    private void checkVKLike() {
       // With VK sync on, an artist/name Track is passed to the inherited updateTrackLink.
       // Otherwise the user is asked to connect first.
       if (mApp.isSyncVK()) {
            final Track track = new Track(mTrackName,mTrackArtist);
            updateTrackLink(track);
        } else {
            confirmConnectToVKDirect();
        }
    }

    @Override
    protected void onSearchFound(Track track) {
        super.onSearchFound(track);
        // Only a match whose original is VKApiAudio can be added to the user's music. Any other
        // match is handled like a miss, which shows the not-found toast.
        if (track.getOriginal() instanceof VKApiAudio) {
            addTracksToMyMusic((VKApiAudio) track.getOriginal());
        } else {
            onSearchNext();
        }
    }

    @Override
    protected void onSearchNext() {
        super.onSearchNext();
        if (getActivity() != null && mTrackName != null && mTrackArtist != null) {
            // Both parts are trimmed. For example " A " and "B " give "A - B" in the message.
            String msg = getString(R.string.track_not_found,mTrackArtist.trim() + " - " + mTrackName.trim());
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void initReceiver() {
        super.initReceiver();
        // All UI updates from the services pass through this receiver. It handles only the three
        // actions listed in getFilter.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    Logger.info(this, "Action from: " + action);
                    if (action.compareTo("seek") == 0) {
                        int pos = intent.getIntExtra("position", -1);
                        int duration = intent.getIntExtra("duration", -1);
                        // -1 is the default for a missing extra, so the update is skipped unless
                        // both values are present. Max is set before progress, because a SeekBar
                        // clamps progress to its current max: a position of 60000 against an old
                        // max of 1000 would show as full.
                        if (pos != -1 && duration != -1) {
                            seek.setMax(duration);
                            seek.setProgress(pos);
                            tvCurrentTime.setText(Tools.toHumanStringDuration(pos));
                            tvTotalTime.setText(Tools.toHumanStringDuration(duration));
                        }
                    } else if (action.compareTo("radio_service") == 0 && mIsRadio) {
                        int status = intent.getIntExtra("status", -1);
                        switch (status) {
                            // Status 6 shows the pause button, puts the station name in the title
                            // and reloads the art from the station's artist image.
                            case 6:
                                btnPause.setVisibility(View.VISIBLE);
                                btnPlay.setVisibility(View.GONE);
                                tvTitle.setText(mApp.getRadio().getName());
                                mTrackImage = mApp.getRadio().getArtistImage();
                                refreshBackgroundImage();
                                break;
                            case 7:
                                btnPause.setVisibility(View.GONE);
                                btnPlay.setVisibility(View.VISIBLE);
                                break;
                            // The title falls back to the station name when the stream title is
                            // empty. The artist line falls back to the bitrate when there is no
                            // artist and the speed is not -1, so 128 shows "128 Kb/s". If neither
                            // applies, the artist text stays as it was.
                            case 9:
                                if (mApp.getRadio().getTitle().length() == 0) {
                                    tvTitle.setText(mApp.getRadio().getName());
                                } else {
                                    tvTitle.setText(mApp.getRadio().getTitle());
                                }
                                if (mApp.getRadio().getArtist().length() > 0) {
                                    tvArtist.setText(mApp.getRadio().getArtist());
                                } else if (mApp.getRadio().getSpeed() != -1) {
                                    tvArtist.setText(String.format("%d Kb/s", mApp.getRadio().getSpeed()));
                                }
                                mTrackImage = mApp.getRadio().getArtistImage();
                                refreshBackgroundImage();
                                break;
                        }
                    } else if (action.compareTo("service") == 0) {
                        int status = intent.getIntExtra("status", -1);
                        switch (status) {
                            // Music statuses: 4 shows play and stops seek updates, 6 shows pause,
                            // restarts them and reloads the art.
                            case 4:
                                btnPause.setVisibility(View.GONE);
                                btnPlay.setVisibility(View.VISIBLE);
                                stopSeek();
                                break;
                            case 6:
                                btnPause.setVisibility(View.VISIBLE);
                                btnPlay.setVisibility(View.GONE);
                                startSeek();
                                refreshBackgroundImage();
                                break;
                            // Status 7 clears the times and the progress, takes the new track
                            // fields from the extras and stops seek updates. The art for that
                            // track is loaded later by the status 6 branch.
                            case 7:
                                tvTotalTime.setText("");
                                tvCurrentTime.setText("");
                                seek.setProgress(0);
                                updateInfo(intent);
                                stopSeek();
                                break;
                            case 8:
                                // Status 8 closes the hosting activity, and the fragment goes with
                                // it.
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                                break;
                            // Status 5 starts a country lookup, passing the infodb_id string as
                            // its parameter. The error toast appears only when the device is
                            // online and the result is "us".
                            case 5:
                                if (getView() != null && isAdded()) {
                                    GetCountryByIPTask getCountry = new GetCountryByIPTask();
                                    getCountry.setOnResultListener(new GetCountryByIPTask.OnResultListener() {
                                        @Override
                                        public void onComplete(String result) {
                                            if (Tools.isOnline(getActivity()) && result.compareTo("us") == 0) {
                                                Toast.makeText(getActivity(),getString(R.string.us_server_io_error),Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                    getCountry.execute(getString(R.string.infodb_id));
                                }
                                break;
                        }
                    }
                }
            }
        };
        // Registration happens here, so the broadcast manager stays null until initReceiver runs.
        // detachReceiver unregisters the same receiver.
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mMessageReceiver, getFilter());
    }

    @Override
    protected void detachReceiver() {
        super.detachReceiver();
        if (mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver(mMessageReceiver);
        }
    }

    private void openYoutubeSearch() {
        // A missing track name gives a null query, and then nothing is opened.
        String query = getSelectedYoutubeTitle();
        if (query != null) {
            Intent intent = new Intent(mApp, YoutubeSearch.class);
            intent.putExtra("query", query);
            startActivity(intent);
        }
    }

    private String getSelectedYoutubeTitle() {
        // Gives "artist - name" when both are known and the name alone when the artist is null.
        // For example, artist null and name "B" gives "B".
        String result = null;
        if (mTrackName != null && mTrackArtist != null) {
            result =  mTrackArtist + " - " + mTrackName;
        } else if (mTrackName != null) {
            result = mTrackName;
        }
        return result;
    }

    private void openLastFMCommentsActivity() {
        Intent intent = new Intent(getActivity(), Comments.class);
        intent.putExtra("track_artist", mTrackArtist);
        intent.putExtra("track_name", mTrackName);
        startActivity(intent);
    }

    /**
     * When random is on, repeat is written back as false. onResume calls showRepeatState first, so
     * if both flags are stored as true, repeat clears random and this method then shows random
     * off: repeat wins.
     */
    private void showRandomState() {
        boolean isRandom = SettingsManager.isValue(getActivity(),"media_player_random",false);
        if (isRandom) {
            btnRandom.setImageResource(R.drawable.ic_action_random_selected);
            SettingsManager.setValue(getActivity(), "media_player_repeat", false);
            btnRepeat.setImageResource(R.drawable.ic_action_repeat);
        } else {
            btnRandom.setImageResource(R.drawable.ic_action_random);
        }
    }

    private void showRepeatState() {
        boolean isRepeat = SettingsManager.isValue(getActivity(),"media_player_repeat", false);
        if (isRepeat) {
            btnRepeat.setImageResource(R.drawable.ic_action_repeat_selected);
            // The mirror of showRandomState: turning repeat on forces random off in settings and
            // in the icon.
            SettingsManager.setValue(getActivity(),"media_player_random",false);
            btnRandom.setImageResource(R.drawable.ic_action_random);
        } else {
            btnRepeat.setImageResource(R.drawable.ic_action_repeat);
        }
    }

    private void openLyricsActivity() {
        Intent intent = new Intent(getActivity(), Lyrics.class);
        intent.putExtra("track_artist", mTrackArtist);
        intent.putExtra("track_name", mTrackName);
        startActivity(intent);
    }

    /**
     * Progress is in the seek bar's units, which are the duration units that the last "seek"
     * broadcast set as max.
     */
    private void sendSeekBroadcast(int progress) {
        Intent intent = new Intent("com.renrovan.tubik.player.action.SET_SEEK");
        intent.putExtra("position", progress);
        mBroadcastManager.sendBroadcast(intent);
    }

    private void stopSeek() {
        mBroadcastManager.sendBroadcast(new Intent("com.renrovan.tubik.player.action.SEEK_OFF"));
    }

    private void startSeek() {
        mBroadcastManager.sendBroadcast(new Intent("com.renrovan.tubik.player.action.SEEK_ON"));
    }

    private void getState() {
        // Only sends the request. Any reply reaches the UI through the receiver's actions.
        mBroadcastManager.sendBroadcast(new Intent("com.renrovan.tubik.player.action.STATE"));
    }

    /**
     * The receiver listens only to "service", "seek" and "radio_service". An action outside this
     * filter never reaches onReceive.
     */
    public IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter("service");
        filter.addAction("seek");
        filter.addAction("radio_service");
        return filter;
    }

    private void updateInfo(Intent i) {
        // Only the extras that are present replace the fields, and any missing one keeps its
        // previous value. mTrackIsLocal is not updated, so a local track still hides its art here.
        if (isAdded()) {
            if (i.hasExtra("track_name")) {
                mTrackName = i.getStringExtra("track_name");
            }
            if (i.hasExtra("track_artist")) {
                mTrackArtist = i.getStringExtra("track_artist");
            }
            if (i.hasExtra("track_uri")) {
                mTrackURI = i.getStringExtra("track_uri");
            }
            if (i.hasExtra("track_image")) {
                mTrackImage = i.getStringExtra("track_image");
            }
            if (mTrackIsLocal) {
                ivImage.setVisibility(View.INVISIBLE);
            }
            tvTitle.setText(mTrackName);
            tvArtist.setText(mTrackArtist);
        }
    }

    private void refreshBackgroundImage() {
        // Does nothing once the view or the activity is gone, since the async image tasks can
        // finish after a detach.
        if (isAdded() && getView() != null && getActivity() != null) {
            if (mTrackIsLocal) {
                refreshLocalArt();
            } else {
                refreshRemoteArt();
            }
            // The station logo is loaded only in radio mode. Otherwise the logo view is removed.
            if (mIsRadio) {
                refreshRadioLogo();
            } else {
                ivLogo.setVisibility(View.GONE);
            }
        }
    }

    private void refreshRadioLogo() {
        AQuery aq = new AQuery(getActivity());
        if (mApp != null) {
            aq.id(ivLogo).image(mApp.getRadio().getImageLink());
        }
    }

    private void refreshLocalArt() {
        String filePath = Uri.parse(mTrackURI).getPath();
        if (Tools.getIsMusicFile(new File(filePath))) {
            if (localImageTrackLoadTask != null && localImageTrackLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
                localImageTrackLoadTask.cancel(true);
            }
            localImageTrackLoadTask = new LoadInternalImageTask();
            localImageTrackLoadTask.execute(filePath);
        }
    }

    /**
     * Returns true when the wanted art matches what was shown last, and otherwise records the
     * current value as the previous one. For remote tracks, an empty link starts an artist lookup
     * and returns false. The previous link then becomes "", so when the lookup's link comes back
     * through refreshRemoteArt it differs and is loaded.
     */
    private boolean isPreviousImageSame() {
        boolean result = false;
        if (mTrackIsLocal) {
            if (mTrackArtist != null && mTrackArtist.length() > 0 && mTrackPreviousArtist != null) {
                if (mTrackArtist.compareTo(mTrackPreviousArtist) == 0) {
                    result = true;
                } else {
                    result = false;
                }
            }
            if (!result) {
                mTrackPreviousArtist = mTrackArtist;
            }
        } else {
            if (mTrackImage !=null) {
                if (mTrackPreviousImage != null && mTrackImage.length() > 0) {
                    if (mTrackImage.compareTo(mTrackPreviousImage) == 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } else  {
                    // Runs when the link is empty or the previous link is null. The task fills
                    // mTrackImage and calls back into the art loading when it finishes.
                    LoadImageByArtistTask loadImageByArtist = new LoadImageByArtistTask();
                    loadImageByArtist.execute();
                }
            }
            if (!result) {
                mTrackPreviousImage = mTrackImage;
            }
        }
        return result;
    }

    private void loadArtByLink(String link) {
        try {
            // Loads only when downloads are allowed. An empty or null link hides the background,
            // and any exception is only logged.
            if (getActivity() != null && mApp.isCanDownload()) {
                final AQuery aq = new AQuery(getActivity());
                if (link != null && link.length() != 0) {
                    BitmapAjaxCallback bc = new BitmapAjaxCallback() {
                        public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                            // A failed fetch leaves the previous image as it was. A bitmap is
                            // blurred with radius 3 when blur is enabled, and the view is then
                            // made visible.
                            if (bm != null) {
                                if (mApp.getIsBlurEnabled()) {
                                    Bitmap blur = ImageEffects.blur(bm, 3);
                                    ivImage.setImageBitmap(blur);
                                } else {
                                    ivImage.setImageBitmap(bm);
                                }
                                ivImage.setVisibility(View.VISIBLE);
                                ivImage.refreshDrawableState();
                            }
                        }
                    };
                    bc.url(link);
                    aq.id(ivImage).image(bc);
                } else {
                    ivImage.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            Logger.debug(this,ex);
        }
    }

    private void refreshRemoteArt() {
        // Skips the network fetch when the link is the one already shown. isPreviousImageSame also
        // records the new link for the next comparison.
        boolean isPreviousImageSame = isPreviousImageSame();
        if(!isPreviousImageSame) {
            loadArtByLink(mTrackImage);
        }
    }

    /**
     * The keys written here are the ones onViewCreated reads, and any change must be made in both
     * places.
     */
    public static Fragment newInstance(String name, String artist, String image, String URI, boolean isLocal) {
        Fragment fragment = new PlayerFragment();
        Bundle args = new Bundle();
        args.putString("track_name",name);
        args.putString("track_artist",artist);
        args.putString("track_uri",URI);
        args.putString("track_image",image);
        args.putBoolean("track_is_local",isLocal);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Looks up the artist's image link with the lastfm library when no usable link is known. It
     * writes the result into mTrackImage and reloads the art in onPostExecute.
     */
    private class LoadImageByArtistTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each task has its own pool so that the lookup can be bounded by Future.get. The pool is
         * shut down in the finally block after the single submission.
         */
        private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
        private Future<Void> mFuture;

        @Override
        protected Void doInBackground(Void... params) {
            Void result = null;
            try {
                mFuture = executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        Artist info = null;
                        try {
                            info = Artist.getInfo(mTrackArtist, "YOUR_LASTFM_API_KEY");
                        } catch (Exception ex) {
                            Logger.debug(this, ex);
                        }
                        if (info == null) {
                            // With no artist info the link becomes empty, and onPostExecute then
                            // hides the background.
                            mTrackImage ="";
                        } else {
                            // The link is written only while the fragment is attached. EXTRALARGE
                            // is tried first, then the sizes in getExistImage.
                            if (isAdded() && getActivity() != null) {
                                mTrackImage = info.getImageURL(ImageSize.EXTRALARGE);
                                if (mTrackImage == null) {
                                    mTrackImage = getExistImage(info);
                                }
                            }
                        }
                        return null;
                    }
                });
                // Waits at most 15 seconds. A timeout or a failure is caught and logged, and
                // shutdownNow interrupts the worker.
                result = mFuture.get(15, TimeUnit.SECONDS);
            } catch (Exception ex) {
                Logger.debug(this,ex);
            } finally {
                executor.shutdownNow();
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancelling the task also cancels the running lookup with an interrupt.
            if (mFuture != null) mFuture.cancel(true);
        }

        @Override
        protected void onPostExecute(Void result) {
            // An empty or missing link, from a failed lookup or from getExistImage, hides the
            // background.
            if (mTrackImage != null && mTrackImage.length() > 0) {
                 // Remote tracks re-enter refreshRemoteArt with the new link. isPreviousImageSame
                 // compares it with the last shown link, so the same artist image is not fetched
                 // twice in a row. Local art was hidden on the track change, so it is always loaded.
                 if (mTrackIsLocal) {
                     loadArtByLink(mTrackImage);
                 } else {
                     refreshRemoteArt();
                 }
            } else {
                ivImage.setVisibility(View.INVISIBLE);
            }
            super.onPostExecute(result);
        }

        /**
         * Tries ORIGINAL, then HUGE, LARGE and MEGA, and returns "" when none of them has a URL.
         */
        public String getExistImage(Artist info) {
            String result = info.getImageURL(ImageSize.ORIGINAL);
            if (result == null) {
                result = info.getImageURL(ImageSize.HUGE);
                if (result == null) {
                    result = info.getImageURL(ImageSize.LARGE);
                    if (result == null) {
                        result = info.getImageURL(ImageSize.MEGA);
                        if (result == null) {
                            result = "";
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * Reads a local file's embedded cover art on a background thread and shows it scaled to the
     * screen, or starts an artist lookup when the file has no picture.
     */
    private class LoadInternalImageTask extends AsyncTask<String, String, byte[]> {
        @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
        @Override
        protected byte[] doInBackground(String... params) {
            byte[] result = null;
            MediaMetadataRetriever metaDataRetriever = null;
            try {
                String filePath = params[0];
                metaDataRetriever = new MediaMetadataRetriever();
                metaDataRetriever.setDataSource(filePath);
                // Gives null when the file has no embedded picture. Any failure in setDataSource
                // is logged and also leaves the result null.
                result = metaDataRetriever.getEmbeddedPicture();
            } catch (Exception ex) {
                Logger.debug(this,ex);
            } finally {
                // The retriever is released even after a failure. release gets its own try so that
                // an exception there does not replace the result.
                if (metaDataRetriever != null) {
                    try {
                        metaDataRetriever.release();
                    } catch (Exception ex) {
                        Logger.debug(this,ex);
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(byte[] result) {
            super.onPostExecute(result);
            // Skipped after a detach, because getResources and the views need an attached
            // fragment.
            if (isAdded()) {
                if (result == null) {
                    // A file without a picture falls back to the artist lookup, but only when the
                    // image-for-local-tracks setting is on. Otherwise the background stays hidden.
                    if (mApp.getIsDownloadImageLocalTrack()) {
                        LoadImageByArtistTask loadImageByArtist = new LoadImageByArtistTask();
                        loadImageByArtist.execute();
                    }
                } else {
                    // The bitmap is decoded against the screen's pixel size through
                    // Tools.loadBitmapSafe before the optional blur.
                    int height = getResources().getDisplayMetrics().heightPixels;
                    int width = getResources().getDisplayMetrics().widthPixels;
                    Bitmap loadBitmapSafe = Tools.loadBitmapSafe(result,width,height);
                    if (mApp.getIsBlurEnabled()) {
                        ivImage.setImageBitmap(ImageEffects.blur(loadBitmapSafe,3));
                    } else {
                        ivImage.setImageBitmap(loadBitmapSafe);
                    }
                    ivImage.setVisibility(View.VISIBLE);
                    ivImage.invalidate();
                }
            }
        }
    }
}
