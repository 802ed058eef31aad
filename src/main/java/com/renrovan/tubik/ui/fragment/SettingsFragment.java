/*
 * Shows the app's settings screen and keeps each widget in step with stored preferences. Those
 * preferences sit either behind mApp's getters and setters or as keyed entries in SettingsManager.
 * After the layout is inflated and its widgets are bound to fields, onActivityCreated first calls
 * initSettings to copy stored values into the widgets, and only then initEvents to attach
 * listeners that write each change back; in that order, loading never triggers a write, a toast or
 * a permission request. Button handlers run VK and Last.fm sign-in, folder choice through
 * SelectFSItemDialog, a scrobble interval picker, cache and search history clearing, and
 * background selection, where an image picked in another app comes back through onActivityResult
 * under a private request code. The fragment casts its host to MainActivity on attach and to
 * BaseActivity for update checks and background redraws.
 */
package com.renrovan.tubik.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.greysonparrelli.permiso.Permiso;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.tools.Connectivity;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.ImageFilePath;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.task.LastFMAuthTask;
import com.renrovan.tubik.tools.vk.VKApiConstEx;
import com.renrovan.tubik.ui.AppDialog;
import com.renrovan.tubik.ui.BackgroundActivity;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.MainActivity;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.view.SelectFSItemDialog;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import de.umass.lastfm.Session;

import java.io.File;

public class SettingsFragment extends BaseFragment {
    /**
     * Request code that tags the gallery pick started by pickImage, so onActivityResult can tell
     * that result apart from any other result the fragment receives.
     */
    private static final int PICK_PHOTO_FOR_BG = 1005;
    private ImageView ivPath;
    private CheckBox chFullscreen;
    private CheckBox chByArtist;
    private CheckBox chOnlyWifi;
    private CheckBox chByTracks;
    private CheckBox chByAlbum;
    private CheckBox chReportOn;
    private CheckBox chLogFile;
    private CheckBox chYoutubeRunFirst;
    private CheckBox chYoutubeRunFirstFullscreen;
    private CheckBox chShowControlsOnLockScreen;
    /**
     * Checked means adult content is not blocked. It maps to the int preference
     * spaces_block_adult, where 0 is unblocked and 1, the default, is blocked. It is shown only
     * when downloads are allowed.
     */
    private CheckBox chSpaces18Plus;
    private TextView tvPath;
    private Button btnCleanHistory;
    private CheckBox chSyncVK;
    private CheckBox chDownloadImageLocalTrack;
    private CheckBox chDownloadImageForVK;
    /**
     * Controls the VK login area: while unchecked, the VK username and password fields and
     * rlVKCheckPlace are hidden, and turning it off also switches VK sync off.
     */
    private CheckBox chVKTrustedApp;
    private Button btnVKClean;
    private Button btnVKTry;
    private Button btnVKRegistration;
    private EditText etVKUsername;
    private EditText etVKPassword;
    private ImageView ivVKSessionOK;
    private CheckBox chSyncLastFM;
    private EditText etLastFMUsername;
    private EditText etLastFMPassword;
    private Button btnLastFMRegistration;
    private Button btnLastFMTry;
    private Button btnLastFMClean;
    private ImageView ivLastFMSessionOK;
    private CheckBox chShowProfileServices;
    private CheckBox chShowProfileStat;
    private CheckBox chAutoUpdate;
    private CheckBox chTranslateGenres;
    private CheckBox chMuchGenres;
    private CheckBox chBlur;
    private CheckBox chBigNotification;
    private RadioButton rbTopOverall;
    private RadioButton rbTopByRandomGenre;
    private RadioButton rbTopByFavoriteGenre;
    /**
     * Shows the Last.fm scrobble interval in whole seconds; tapping it opens the time picker built
     * in showChooseTimeInterval.
     */
    private TextView tvInterval;
    private ImageView ivVideoPath;
    private TextView tvVideoPath;
    private CheckBox chVKBroadcast;
    private CheckBox chVKVideoQuality;
    private CheckBox chEqualizer;
    /**
     * Container for the VK auth controls; it is shown and hidden together with the VK credential
     * fields, both in initSettings and in the trusted-app listener.
     */
    private RelativeLayout rlVKCheckPlace;
    private CheckBox chSyncYD;
    private TextView tvYDCachePath;
    private TextView tvYDLocalCachePath;
    private ImageView ivYDCachePath;
    private ImageView ivYDLocalCachePath;
    private TextView tvCachePath;
    private ImageView ivCachePath;
    private Button btnClearCache;
    private Button btnYDClean;
    private Button btnYDLocalClean;
    /**
     * Holds the download folder rows; code here only ever makes it visible, and does so when mApp
     * reports that downloads are allowed.
     */
    private LinearLayout foldersPlace;
    private Button btnBG;
    private TextView tvVersion;
    private Button btnManualUpdate;
    /**
     * Divider paired with btnManualUpdate; both are visible only while auto update is off.
     */
    private View viewUnderManualUpdate;
    private CheckBox chOnBackPress;
    private CheckBox chVKShowBitrate;
    private CheckBox chShowArtistName;
    private CheckBox chShowTrackNotFound;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after a
     * configuration change or process restart; any setup belongs in the lifecycle methods instead.
     */
    public SettingsFragment() {

    }

    /**
     * Factory for the fragment; it takes no arguments, so no Bundle is attached and nothing has to
     * survive recreation.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, because the fragment manager adds the returned
        // view to the container itself.
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // This is the only place the widget fields are assigned. initSettings and initEvents
        // dereference them without checks, so both must run after this, and every id used here
        // must exist in fragment_settings, or a NullPointerException follows.
        if (rootView != null) {
            ivPath = (ImageView) rootView.findViewById(R.id.selectPath);
            ivVideoPath = (ImageView) rootView.findViewById(R.id.selectVideoPath);
            ivCachePath = (ImageView) rootView.findViewById(R.id.selectCachePath);
            tvPath = (TextView) rootView.findViewById(R.id.path);
            tvVideoPath = (TextView) rootView.findViewById(R.id.pathVideo);
            tvCachePath = (TextView) rootView.findViewById(R.id.pathCache);
            btnClearCache = (Button) rootView.findViewById(R.id.btnClearCache);
            chByArtist = (CheckBox) rootView.findViewById(R.id.byArtist);
            chByTracks = (CheckBox) rootView.findViewById(R.id.byTracks);
            chByAlbum = (CheckBox) rootView.findViewById(R.id.byAlbumName);
            chReportOn = (CheckBox) rootView.findViewById(R.id.report);
            chOnlyWifi = (CheckBox) rootView.findViewById(R.id.onlyWiFi);
            chSpaces18Plus = (CheckBox) rootView.findViewById(R.id.spacesAdult);
            chDownloadImageLocalTrack = (CheckBox) rootView.findViewById(R.id.downloadImageLocalTrack);
            chDownloadImageForVK = (CheckBox) rootView.findViewById(R.id.downloadImageForVK);
            chShowControlsOnLockScreen = (CheckBox) rootView.findViewById(R.id.showControlsOnLockScreen);
            btnCleanHistory = (Button) rootView.findViewById(R.id.clearSearchHistory);
            chSyncVK = (CheckBox) rootView.findViewById(R.id.syncVK);
            chYoutubeRunFirst = (CheckBox) rootView.findViewById(R.id.runFirstYoutubeVideo);
            chYoutubeRunFirstFullscreen = (CheckBox) rootView.findViewById(R.id.runFirstYoutubeVideoFullscreen);
            chVKTrustedApp = (CheckBox) rootView.findViewById(R.id.vkTrusted);
            chVKShowBitrate = (CheckBox) rootView.findViewById(R.id.chVKShowBitrate);
            btnVKClean = (Button) rootView.findViewById(R.id.vk_clean);
            btnVKTry = (Button) rootView.findViewById(R.id.vk_try);
            rlVKCheckPlace = (RelativeLayout) rootView.findViewById(R.id.rlVKCheckPlace);
            btnVKRegistration = (Button) rootView.findViewById(R.id.vk_reg);
            etVKUsername = (EditText) rootView.findViewById(R.id.vk_username);
            etVKPassword = (EditText) rootView.findViewById(R.id.vk_password);
            ivVKSessionOK = (ImageView) rootView.findViewById(R.id.vk_checked_state);
            chSyncLastFM = (CheckBox) rootView.findViewById(R.id.syncLastFM);
            etLastFMUsername = (EditText) rootView.findViewById(R.id.lastfm_username);
            etLastFMPassword = (EditText) rootView.findViewById(R.id.lastfm_password);
            btnLastFMRegistration = (Button) rootView.findViewById(R.id.lastfm_reg);
            btnLastFMTry = (Button) rootView.findViewById(R.id.lastfm_try);
            btnLastFMClean = (Button) rootView.findViewById(R.id.lastfm_clean);
            ivLastFMSessionOK = (ImageView) rootView.findViewById(R.id.lastfm_checked_state);
            chShowProfileServices = (CheckBox) rootView.findViewById(R.id.showServices);
            chShowProfileStat = (CheckBox) rootView.findViewById(R.id.showStat);
            rbTopOverall = (RadioButton) rootView.findViewById(R.id.radioTopOverall);
            rbTopByRandomGenre = (RadioButton) rootView.findViewById(R.id.radioTopByRandomGenres);
            rbTopByFavoriteGenre = (RadioButton) rootView.findViewById(R.id.radioTopByFavoriteGenres);
            chBlur = (CheckBox) rootView.findViewById(R.id.chBlurEffect);
            chBigNotification = (CheckBox) rootView.findViewById(R.id.chBigNotification);
            chVKBroadcast = (CheckBox) rootView.findViewById(R.id.vkBroadcast);
            chVKVideoQuality = (CheckBox) rootView.findViewById(R.id.vkVideoQuality);
            chEqualizer = (CheckBox) rootView.findViewById(R.id.equalizerEnabled);
            chFullscreen = (CheckBox) rootView.findViewById(R.id.showFullscreen);
            chMuchGenres = (CheckBox) rootView.findViewById(R.id.showMuchGenres);
            chTranslateGenres = (CheckBox) rootView.findViewById(R.id.translateGenres);
            chAutoUpdate = (CheckBox) rootView.findViewById(R.id.autoUpdate);
            foldersPlace = (LinearLayout) rootView.findViewById(R.id.foldersPlace);
            tvInterval = (TextView) rootView.findViewById(R.id.tvInterval);
            btnBG = (Button) rootView.findViewById(R.id.btnBG);
            btnManualUpdate = (Button) rootView.findViewById(R.id.btnManualUpdate);
            viewUnderManualUpdate = rootView.findViewById(R.id.manual_underline);
            chLogFile = (CheckBox) rootView.findViewById(R.id.logToFile);
            chOnBackPress = (CheckBox) rootView.findViewById(R.id.onBackPressed);
            chShowArtistName = (CheckBox) rootView.findViewById(R.id.chShowArtistName);
            chShowTrackNotFound = (CheckBox) rootView.findViewById(R.id.chShowTrackNotFound);
            tvVersion = (TextView) rootView.findViewById(R.id.version);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, once the host activity exists, so getActivity(), getContext()
        // and the mApp-backed values are usable from here on.
        super.onActivityCreated(savedInstanceState);

        // initSettings must come before initEvents. Otherwise its setChecked calls would fire the
        // listeners, writing values back, showing the fullscreen restart toast, starting the
        // storage permission request for the log option and so on.
        initSettings();
        initEvents();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for the background pick is handled; a cancelled pick or any
        // other request code leaves the current background untouched.
        if (requestCode == PICK_PHOTO_FOR_BG && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                try {
                    if (getActivity() != null) {
                        // Get the Image from data
                        Uri selectedImageUri = data.getData();
                        // ImageFilePath turns the returned content Uri into a file system path,
                        // and that path, not the Uri, is what gets stored.
                        String selectedImagePath = ImageFilePath.getPath(getActivity(), selectedImageUri);
                        // Stores the local path under bg_link, the same key the reset button
                        // points back at the default image, then sets mApp's background update
                        // flag.
                        SettingsManager.setValue(mApp, "bg_link", selectedImagePath);
                        mApp.setIsUpdateBackground(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Opens a single-selection directory chooser at the current music download path. On confirm
     * the path is stored through mApp, and the label is refreshed from mApp's getter, so it shows
     * what mApp actually kept rather than the raw choice.
     */
    protected void showChooseFolder() {
        SelectFSItemDialog dlg = new SelectFSItemDialog();
        dlg.setInitialPath(mApp.getDownloadsPath());
        dlg.setIsDirChooseMode();
        dlg.setIsMultipleSelect(false);
        dlg.setOnChoseListener(new SelectFSItemDialog.ChosenListener() {
            @Override
            public void onChoseOK(String path) {
                mApp.setDownloadsPath(path);
                tvPath.setText(mApp.getDownloadsPath());
            }
        });
        // The tag names this dialog in the fragment manager; each of the three choosers uses its
        // own tag.
        dlg.show(getFragmentManager(), "choose_music_path");
    }

    /**
     * Same flow as showChooseFolder, for the video download path: the chooser starts at the stored
     * path, and the label is re-read from mApp after saving.
     */
    protected void showChooseVideoFolder() {
        SelectFSItemDialog dlg = new SelectFSItemDialog();
        dlg.setInitialPath(mApp.getDownloadsVideoPath());
        dlg.setIsDirChooseMode();
        dlg.setIsMultipleSelect(false);
        dlg.setOnChoseListener(new SelectFSItemDialog.ChosenListener() {
            @Override
            public void onChoseOK(String path) {
                mApp.setDownloadsVideoPath(path);
                tvVideoPath.setText(mApp.getDownloadsVideoPath());
            }
        });
        dlg.show(getFragmentManager(), "choose_video_path");
    }

    /**
     * Directory chooser for the AQuery cache, starting at the directory AQuery is using right now
     * rather than at a stored preference.
     */
    protected void showChooseCacheFolder() {
        SelectFSItemDialog dlg = new SelectFSItemDialog();
        dlg.setInitialPath(AQUtility.getCacheDir(mApp).getAbsolutePath());
        dlg.setIsDirChooseMode();
        dlg.setIsMultipleSelect(false);
        dlg.setOnChoseListener(new SelectFSItemDialog.ChosenListener() {
            @Override
            public void onChoseOK(String path) {
                // The choice is both saved under aq_cache_dir and applied to AQUtility at once, so
                // later cache writes go to the new folder without a restart; the label shows the
                // raw chosen path.
                SettingsManager.setValue(mApp, "aq_cache_dir", path);
                AQUtility.setCacheDir(new File(path));
                tvCachePath.setText(path);
            }
        });
        dlg.show(getFragmentManager(), "choose_cache_path");
    }


    /**
     * Copies stored values into the widgets. No listeners are attached yet, so none of these
     * setChecked or setText calls write anything back.
     */
    private void initSettings() {
        if (mApp.isCanDownload()) {
            foldersPlace.setVisibility(View.VISIBLE);
        }
        // The adult-content option is shown only when downloads are allowed, the same condition
        // that reveals foldersPlace.
        chSpaces18Plus.setVisibility(mApp.isCanDownload() ? View.VISIBLE : View.GONE);
        tvPath.setText(mApp.getDownloadsPath());
        tvVideoPath.setText(mApp.getDownloadsVideoPath());
        // Reads the live AQuery cache directory, the same source the cache chooser and clearCache
        // use.
        tvCachePath.setText(AQUtility.getCacheDir(mApp).getAbsolutePath());

        chByAlbum.setChecked(mApp.getSuggestionByAlbum());
        chByTracks.setChecked(mApp.getSuggestionByTrack());
        chByArtist.setChecked(mApp.getSuggestionByArtist());

        chReportOn.setChecked(mApp.getIsReportOn());
        chLogFile.setChecked(mApp.getIsLogWriteToFile());
        chOnlyWifi.setChecked(mApp.getIsOnlyWifi());
        // Inverted mapping: a stored 0 shows the box checked; with no stored value the default 1
        // leaves it unchecked.
        chSpaces18Plus.setChecked(SettingsManager.getInt(getContext(), "spaces_block_adult", 1) == 0);
        chDownloadImageLocalTrack.setChecked(mApp.getIsDownloadImageLocalTrack());
        // When popular_vk_images has never been saved, the box defaults to checked only on a
        // connection Connectivity judges fast, so the shown default can change between visits
        // until the user toggles it once.
        boolean defaultAllowVKDownloadImages = Connectivity.isConnectedFast(mApp);
        chDownloadImageForVK.setChecked(SettingsManager.isValue(getContext(), "popular_vk_images", defaultAllowVKDownloadImages));
        chShowControlsOnLockScreen.setChecked(mApp.getIsShowControlsOnLockScreen());
        chVKBroadcast.setChecked(mApp.isSendBroadcastToVK());
        chVKVideoQuality.setChecked(mApp.getIsChooseVideoQuality());
        chEqualizer.setChecked(mApp.getIsEqualizerEnabled());
        chFullscreen.setChecked(mApp.getIsFullScreen());
        // Keys read straight from SettingsManager here must match the names the listeners in
        // initEvents write; each read carries its own default, e.g. true for lastfm_much_genres.
        chMuchGenres.setChecked(SettingsManager.isValue(mApp, "lastfm_much_genres", true));
        chTranslateGenres.setChecked(SettingsManager.isValue(mApp, "not_translate_genre", true));
        // Hidden below API 17; its stored value is still loaded, and its listener still works if
        // the box becomes visible.
        chTranslateGenres.setVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? View.GONE : View.VISIBLE);
        chAutoUpdate.setChecked(mApp.getIsAutoUpdate());
        chBlur.setChecked(mApp.getIsBlurEnabled());
        chBigNotification.setChecked(SettingsManager.isValue(mApp, "big_notification", true));
        chYoutubeRunFirst.setChecked(SettingsManager.isValue(mApp, "youtube_play_first", true));
        // Defaults differ: youtube_play_first starts true, while its fullscreen variant starts
        // false.
        chYoutubeRunFirstFullscreen.setChecked(SettingsManager.isValue(mApp, "youtube_play_first_fullscreen", false));
        chSyncVK.setChecked(mApp.isSyncVK());
        chVKTrustedApp.setChecked(mApp.isTrustedApp());
        chVKShowBitrate.setChecked(SettingsManager.isValue(mApp, "show_bitrate_in_vk", false));
        etVKUsername.setText(mApp.getVKUsername());
        etVKPassword.setText(mApp.getVKPassword());

        // Same visibility rule as the chVKTrustedApp listener; both places must change together or
        // the VK area will show differently on load than after a toggle.
        if (chVKTrustedApp.isChecked()) {
            etVKUsername.setVisibility(View.VISIBLE);
            etVKPassword.setVisibility(View.VISIBLE);
            rlVKCheckPlace.setVisibility(View.VISIBLE);
        } else {
            etVKUsername.setVisibility(View.GONE);
            etVKPassword.setVisibility(View.GONE);
            rlVKCheckPlace.setVisibility(View.GONE);
        }
        chSyncLastFM.setChecked(mApp.isSyncLastFM());
        etLastFMUsername.setText(mApp.getLastFMUsername());
        etLastFMPassword.setText(mApp.getLastFMPassword());
        chShowProfileServices.setChecked(mApp.isShowProfileServices());
        chShowProfileStat.setChecked(mApp.isShowProfileStat());
        chOnBackPress.setChecked(mApp.getIsOnBackPress());
        chShowArtistName.setChecked(mApp.getIsShowArtistNameWithAlbumTitle());
        chShowTrackNotFound.setChecked(SettingsManager.isValue(mApp, "show_track_not_found", true));
        // The three top-list radios are restored from three separate mApp flags rather than from
        // one stored choice.
        rbTopOverall.setChecked(mApp.getIsTopOverall());
        rbTopByRandomGenre.setChecked(mApp.getIsTopByRandomGenre());
        rbTopByFavoriteGenre.setChecked(mApp.getIsTopByFavoriteGenre());
        // Builds the label from the stored interval; for example 30000 ms shows the interval text,
        // 30 and the seconds text.
        tvInterval.setText(getSettingsLastfmIntervalTotal());
        // The manual update button and its underline are visible only when auto update is off; the
        // chAutoUpdate listener keeps this in step afterwards.
        btnManualUpdate.setVisibility(mApp.getIsAutoUpdate() ? View.GONE : View.VISIBLE);
        viewUnderManualUpdate.setVisibility(mApp.getIsAutoUpdate() ? View.GONE : View.VISIBLE);

        // When the version cannot be read, the label is hidden rather than showing a null value.
        String appVersion = getAppVersion();
        if (appVersion == null) {
            tvVersion.setVisibility(View.GONE);
        } else {
            tvVersion.setText(getString(R.string.version) + ": " + appVersion);
        }
    }

    /**
     * Looks up this package's PackageInfo with no flags. Any exception is logged through Logger
     * and ends in a null result, which initSettings treats as "no version".
     */
    private String getAppVersion() {
        PackageInfo pInfo = null;
        try {
            final PackageManager pm = mApp.getPackageManager();
            pInfo = pm.getPackageInfo(mApp.getPackageName(), 0);
        } catch (Exception ex) {
            Logger.error(mApp, ex);
        }
        return pInfo == null ? null : pInfo.versionName;
    }

    private String getSettingsLastfmIntervalTotal() {
        // mApp keeps the interval in milliseconds; integer division by 1000 drops the remainder,
        // so 45500 ms shows as 45.
        return String.format("%s: %d %s", getString(R.string.interval), mApp.getLastfmScrobbleTimeInterval() / 1000, getString(R.string.seconds));
    }

    /**
     * Attaches one listener per widget. Most checkbox listeners save the new state at once, so
     * there is no save step and leaving the screen keeps every change.
     */
    private void initEvents() {
        chVKBroadcast.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApp.setSendBroadcastToVK(isChecked);
            }
        });
        chVKVideoQuality.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApp.setIsChooseVideoQuality(isChecked);
            }
        });
        chEqualizer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // After saving, the host is asked to rebuild its options menu, so menu items that
                // depend on the equalizer state are refreshed.
                mApp.setIsEqualizerEnabled(isChecked);
                if (getActivity() != null) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            }
        });
        chAutoUpdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves the flag, then toggles the manual update button from isChecked and its
                // underline from the flag read back out of mApp.
                mApp.setIsAutoUpdate(isChecked);
                btnManualUpdate.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                viewUnderManualUpdate.setVisibility(mApp.getIsAutoUpdate() ? View.GONE : View.VISIBLE);
            }
        });
        chFullscreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The notice comes before saving; this listener does not touch the current
                // window's mode.
                Toast.makeText(getActivity(), R.string.need_to_restart_app, Toast.LENGTH_SHORT).show();
                mApp.setIsFullScreen(isChecked);
            }
        });
        chMuchGenres.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager.setValue(getContext(), "lastfm_much_genres", isChecked);
            }
        });
        chTranslateGenres.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved under not_translate_genre straight from isChecked, matching how
                // initSettings reads that key.
                SettingsManager.setValue(getContext(), "not_translate_genre", isChecked);
            }
        });
        chBlur.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApp.setIsBlurEnabled(isChecked);
            }
        });
        chBigNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager.setValue(getContext(), "big_notification", isChecked);
            }
        });
        chVKShowBitrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager.setValue(mApp, "show_bitrate_in_vk", isChecked);
            }
        });
        chVKTrustedApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // mApp decides the stored value; re-reading isTrustedApp puts the box back to that
                // value, and if it differs, setChecked fires this listener again with the stored
                // value.
                mApp.setIsTrustApp(isChecked);
                chVKTrustedApp.setChecked(mApp.isTrustedApp());
                if (chVKTrustedApp.isChecked()) {
                    etVKUsername.setVisibility(View.VISIBLE);
                    etVKPassword.setVisibility(View.VISIBLE);
                    rlVKCheckPlace.setVisibility(View.VISIBLE);
                } else {
                    // Turning trust off also unchecks VK sync, whose own listener then saves sync
                    // as off.
                    chSyncVK.setChecked(false);
                    etVKUsername.setVisibility(View.GONE);
                    etVKPassword.setVisibility(View.GONE);
                    rlVKCheckPlace.setVisibility(View.GONE);
                }
            }
        });
        btnVKTry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The auth listener is handed to mApp before runVKAuth so that its callbacks reach
                // this screen; each click installs a new one.
                mApp.setOnVKAuthListener(new MusicApp.OnVKAuthListener() {
                    @Override
                    public void onVKAuthSuccess() {
                        // On success the check mark appears and the sync box is refreshed from
                        // mApp; if that changes the box, the chSyncVK listener saves the same
                        // value again.
                        ivVKSessionOK.setVisibility(View.VISIBLE);
                        chSyncVK.setChecked(mApp.isSyncVK());
                    }

                    @Override
                    public void onVKAuthFail(final VKError error) {
                        // An empty direct-auth response gets a localized message; other errors
                        // show their own message, and errors without a message show nothing.
                        if (error.errorCode == VKApiConstEx.ERROR_DIRECT_AUTH_EMPTY_RESPONSE) {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.vk_direct_auth_empty_response), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String msg = error.errorMessage;
                            if (msg != null) {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onVKAuthNeedCredentials() {
                        // Skips the toast when the callback arrives after the fragment's view is
                        // gone or it has been detached.
                        if (getView() != null && isAdded()) {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.put_credentials), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                String username;
                String password;
                // Null text is treated as an empty string, so the length checks below never meet
                // null.
                if (etVKUsername.getText() == null) {
                    username = "";
                } else {
                    username = etVKUsername.getText().toString();
                }
                if (etVKPassword.getText() == null) {
                    password = "";
                } else {
                    password = etVKPassword.getText().toString();
                }
                // Credentials are saved only when both fields are filled; otherwise runVKAuth
                // still runs with whatever mApp already holds, and that case can end in
                // onVKAuthNeedCredentials.
                if (password.length() > 0 && username.length() > 0) {
                    mApp.setVKPassword(password);
                    mApp.setVKUsername(username);
                }

                mApp.runVKAuth();
            }
        });
        btnVKRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the VK SDK's own authorization with the app's scope; nothing in this
                // fragment receives its result.
                VKSdk.authorize(Const.VK_SCOPE);
            }
        });
        btnCleanHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchHistory();
            }
        });
        btnClearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCache();
            }
        });
        btnVKClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns early when detached, since removing the token below needs a Context.
                if (getActivity() == null) return;

                // Logs out only when the SDK has an instance and reports a login; the saved token
                // is removed in either case.
                if (VKSdk.instance() != null && VKSdk.isLoggedIn()) {
                    VKSdk.logout();
                }

                VKAccessToken.removeTokenAtKey(getActivity(), "VK_ACCESS_TOKEN");

                mApp.setVKUsername("");
                mApp.setVKPassword("");
                etVKUsername.setText("");
                etVKPassword.setText("");
                // Unchecking fires the chSyncVK listener, which saves VK sync as off.
                chSyncVK.setChecked(false);
            }
        });
        // Each folder row responds to both its icon and its path label, and both open the same
        // chooser.
        ivPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooseFolder();
            }
        });
        tvPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooseFolder();
            }
        });
        ivVideoPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooseVideoFolder();
            }
        });
        tvVideoPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooseVideoFolder();
            }
        });
        ivCachePath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooseCacheFolder();
            }
        });
        tvCachePath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooseCacheFolder();
            }
        });
        chByAlbum.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApp.setSuggestionByAlbum(isChecked);
            }
        });
        chByArtist.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApp.setSuggestionByArtist(isChecked);
            }
        });
        chByTracks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApp.setSuggestionByTrack(isChecked);
            }
        });
        chLogFile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both turning file logging on and turning it off need storage access on Android
                // 6.0 and later. Turning it on shows the log file path; turning it off flushes the
                // log through Logger.
                if (isChecked) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Permiso asks for read and write external storage and reports later
                        // through this callback; when a rationale is due, it shows a dialog before
                        // the system prompt.
                        Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {
                            @Override
                            public void onPermissionResult(Permiso.ResultSet resultSet) {
                                if (resultSet.areAllPermissionsGranted()) {
                                    // The toast shows the log file location, built as the app home
                                    // path followed by ".log".
                                    Toast.makeText(mApp, mApp.getAppHomePath() + ".log", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getContext(), R.string.access_denied_to_local_storage, Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onRationaleRequested(Permiso.IOnRationaleProvided callback, String... permissions) {
                                Permiso.getInstance().showRationaleInDialog(getString(R.string.permissions_required),
                                        getString(R.string.please_allow_read),
                                        null, callback);
                            }
                        }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else {
                        // Below Android 6.0 these permissions come with the install, so the path
                        // is shown at once.
                        Toast.makeText(mApp, mApp.getAppHomePath() + ".log", Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {
                            @Override
                            public void onPermissionResult(Permiso.ResultSet resultSet) {
                                if (resultSet.areAllPermissionsGranted()) {
                                    // Flushes pending log output with a closing message before
                                    // writing to the file stops.
                                    Logger.flush(mApp, "On disable write to file!");
                                } else {
                                    Toast.makeText(getContext(), R.string.access_denied_to_local_storage, Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onRationaleRequested(Permiso.IOnRationaleProvided callback, String... permissions) {
                                Permiso.getInstance().showRationaleInDialog(getString(R.string.permissions_required),
                                        getString(R.string.please_allow_read),
                                        null, callback);
                            }
                        }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else {
                        Logger.flush(mApp, "On disable write to file!");
                    }
                }

                // The flag is saved right away, before the permission result arrives and whatever
                // that result is.
                mApp.setIsLogWriteToFile(isChecked);
            }
        });
        chReportOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApp.setIsReportOn(isChecked);
            }
        });
        chOnlyWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApp.setIsOnlyWifi(isChecked);
            }
        });
        chSpaces18Plus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved inverted, checked as 0 and unchecked as 1, matching the read in
                // initSettings.
                SettingsManager.setValue(getContext(), "spaces_block_adult", isChecked ? 0 : 1);
            }
        });
        chDownloadImageLocalTrack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApp.setIsDownloadImageLocalTrack(isChecked);
            }
        });
        chDownloadImageForVK.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager.setValue(getContext(), "popular_vk_images", isChecked);

                // The warning appears only when turning the option on, and only while the fragment
                // still has an activity and a view.
                if (isChecked && getActivity() != null && getView() != null) {
                    Toast.makeText(getActivity(), R.string.warning_experimental_option, Toast.LENGTH_LONG).show();
                }
            }
        });
        chShowControlsOnLockScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApp.setIsShowControlsOnLockScreen(isChecked);
            }
        });
        chYoutubeRunFirst.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // getActivity() serves as the context here; other listeners pass getContext() or
                // mApp to SettingsManager.
                SettingsManager.setValue(getActivity(), "youtube_play_first", isChecked);
            }
        });
        chYoutubeRunFirstFullscreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager.setValue(getActivity(), "youtube_play_first_fullscreen", isChecked);
            }
        });
        chSyncVK.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Fires on user taps and also on the setChecked calls in the VK handlers, so those
                // calls save sync too.
                mApp.setVKSync(isChecked);
            }
        });
        chSyncLastFM.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApp.setLastFMSync(isChecked);
            }
        });
        chShowProfileServices.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApp.setShowProfileServices(isChecked);
            }
        });
        chShowProfileStat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApp.setShowProfileStat(isChecked);
            }
        });
        btnLastFMRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the Last.fm sign-up page in an external app through a view intent.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://last.fm/join")));
            }
        });
        btnLastFMTry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username;
                String password;
                if (etLastFMUsername.getText() == null) {
                    username = "";
                } else {
                    username = etLastFMUsername.getText().toString();
                }
                if (etLastFMPassword.getText() == null) {
                    password = "";
                } else {
                    password = etLastFMPassword.getText().toString();
                }
                // Sign-in runs only when both fields are filled; otherwise a toast asks for login
                // data and nothing is saved.
                if (password.length() > 0 && username.length() > 0) {
                    LastFMAuthTask task = new LastFMAuthTask();
                    // Copied to final locals so the anonymous callback can capture them and save
                    // them after a successful login.
                    final String lastFMUser = username;
                    final String lastFMPass = password;
                    task.setOnLoginEventListener(new LastFMAuthTask.LastFMLoginEvent() {
                        @Override
                        public void onLoginSuccess(Session session) {
                            // A null session counts as failure: sync is turned off and the entered
                            // credentials are not saved.
                            if (session == null) {
                                mApp.setLastFMSync(false);
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), getString(R.string.cant_get_lastfm_session), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // Only a valid session saves the session, username and password in
                                // mApp. Sync is set on before the box is refreshed, so the box's
                                // listener saves the same value again.
                                ivLastFMSessionOK.setVisibility(View.VISIBLE);
                                mApp.setLastFMSync(true);
                                chSyncLastFM.setChecked(mApp.isSyncLastFM());
                                mApp.setLastFMSession(session);
                                mApp.setLastFMUsername(lastFMUser);
                                mApp.setLastFMPassword(lastFMPass);
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), getString(R.string.valid_lastfm_session), Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        @Override
                        public void onLoginFail(Exception ex) {
                            // Turns sync off in mApp and shows the exception's message if it has
                            // one; the checkbox is left as it is.
                            mApp.setLastFMSync(false);

                            final String msg = ex.getMessage();
                            if (msg != null) {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                    // Starts the task with username and password as its parameters; the outcome
                    // arrives through the listener set above.
                    task.execute(username, password);
                } else {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.lastfm_login_data), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        btnLastFMClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the fields, the saved credentials and the session; unchecking sync then
                // fires its listener, which saves sync as off.
                etLastFMUsername.setText("");
                etLastFMPassword.setText("");
                mApp.setLastFMUsername("");
                mApp.setLastFMPassword("");
                mApp.setLastFMSession(null);
                chSyncLastFM.setChecked(false);
            }
        });
        // Each radio writes only its own flag, so changing the selection writes false for the old
        // choice and true for the new one.
        rbTopOverall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApp.setIsTopOverall(isChecked);
            }
        });
        rbTopByRandomGenre.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApp.setIsTopByRandomGenre(isChecked);
            }
        });
        rbTopByFavoriteGenre.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApp.setIsTopByFavoriteGenre(isChecked);
            }
        });
        tvInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChooseTimeInterval();
            }
        });
        btnBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBackgroundChooser();
            }
        });
        // Triggers an update check only when the host is a BaseActivity; with any other host the
        // tap does nothing.
        btnManualUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    if (getActivity() instanceof BaseActivity) {
                        ((BaseActivity) getActivity()).checkUpdate(true, false);
                    }
                }
            }
        });
        chOnBackPress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mApp.setIsOnBackPress(isChecked);
            }
        });
        chShowArtistName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mApp.setIsShowArtistNameWithAlbumTitle(isChecked);
            }
        });
        chShowTrackNotFound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SettingsManager.setValue(mApp, "show_track_not_found", isChecked);
            }
        });
    }

    /**
     * Uses TimePickerDialog as a minutes-and-seconds picker: the hour wheel carries minutes and
     * the minute wheel carries seconds.
     */
    private void showChooseTimeInterval() {
        TimePickerDialog.OnTimeSetListener event = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (hourOfDay == 0 && minute == 0) {
                    // message interval must be > 0
                    Toast.makeText(getActivity(), R.string.time_zero_config_title, Toast.LENGTH_LONG).show();
                } else {
                    // A pick of 2:30 means 2 minutes 30 seconds, giving 150, which is passed to
                    // setLastfmScrobbleInterval; the label is then rebuilt from the stored value.
                    int hours = hourOfDay;
                    int minutes = minute;
                    int seconds = hours * 60 + minutes;
                    mApp.setLastfmScrobbleInterval(seconds);
                    tvInterval.setText(getSettingsLastfmIntervalTotal());
                }
            }
        };
        // Splits the stored milliseconds for the picker: 150000 ms gives sec 150 and min 2, then
        // sec becomes 30, so the dialog opens at 2:30.
        int ms = mApp.getLastfmScrobbleTimeInterval();
        int sec = ms / 1000;

        int min = sec / 60;
        int hours;
        int minutes;
        if (min > 0) {
            sec -= min * 60;
        }
        hours = min;
        minutes = sec;

        // The true flag selects the 24-hour layout, so no AM/PM field appears next to the two
        // wheels.
        TimePickerDialog dlg = new TimePickerDialog(getActivity(), event, hours, minutes, true);
        dlg.show();
    }

    /**
     * Offers three ways to set the background: a local image through pickImage, a remote one
     * through BackgroundActivity, or a reset to the default. Every button dismisses the dialog.
     */
    protected void showBackgroundChooser() {
        final AppDialog dialog = new AppDialog(getActivity());
        dialog.setHideTitle();
        dialog.setContentView(R.layout.dialog_custom_bg);

        Button btnChoose = (Button) dialog.findViewById(R.id.btnChoose);
        btnChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
                dialog.dismiss();
            }
        });

        Button btnDownload = (Button) dialog.findViewById(R.id.btnDownload);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickRemoteImage();
                dialog.dismiss();
            }
        });

        Button btnReset = (Button) dialog.findViewById(R.id.btnReset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset deletes the custom background file from the app's private files, points
                // bg_link back at the default image and asks the host to redraw; the cast assumes
                // a BaseActivity host.
                getActivity().deleteFile(getString(R.string.custom_background_filename));
                SettingsManager.setValue(mApp, "bg_link", "http://updates.example/android/update/abcmusic/bg/default.jpg");
                ((BaseActivity) getActivity()).updateBg();
                dialog.dismiss();
            }
        });

        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Hands remote background selection to BackgroundActivity; nothing from it comes back to this
     * fragment.
     */
    private void pickRemoteImage() {
        if (getActivity() != null) {
            getActivity().startActivity(new Intent(getActivity(), BackgroundActivity.class));
        }
    }

    // Lets the user pick an image to use as the background
    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Started from the fragment rather than the activity, so the result is delivered to this
        // fragment's onActivityResult with PICK_PHOTO_FOR_BG.
        startActivityForResult(intent, PICK_PHOTO_FOR_BG);
    }

    /**
     * Clears the saved recent search queries of the suggestions provider named by this authority,
     * then confirms with a toast; does nothing when detached.
     */
    private void clearSearchHistory() {
        if (getActivity() != null) {
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                    "com.renrovan.tubik.tools.CustomSuggestionProvider", 1);
            suggestions.clearHistory();
            Toast.makeText(getActivity(), R.string.history_cleared, Toast.LENGTH_LONG).show();
        }
    }

    private void clearCache() {
        if (getActivity() == null)
            return;

        // Captured once, so the confirmation text and the deletion refer to the same folder.
        final File cacheDir = new File(AQUtility.getCacheDir(mApp).getAbsolutePath());
        final AppDialog dialog = new AppDialog(getActivity());
        dialog.setContentView(R.layout.dialog_confirm);
        Button btnYes = (Button) dialog.findViewById(R.id.btnOk);
        Button btnNo = (Button) dialog.findViewById(R.id.btnCancel);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.tvMsg);
        // The question includes the full folder path, so the user sees exactly what will be
        // removed.
        tvMsg.setText(getString(R.string.delete_folder_question, cacheDir.getAbsolutePath()));
        btnYes.setText(R.string.yes);
        btnNo.setText(R.string.no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Deletion runs on the UI thread after the dialog closes; the toast appears
                // whether the direct delete worked or the fallback was started.
                if (!Tools.deleteFolder(cacheDir)) {
                    AQUtility.cleanCacheAsync(mApp); // fall back to AQuery's own cache cleanup
                }
                Toast.makeText(getActivity(), getString(R.string.reset) + "!", Toast.LENGTH_LONG).show();
            }
        });
        dialog.show();
    }

    /**
     * The host must be a MainActivity, or the casts throw ClassCastException; the fragment reports
     * its section to the host and restores the action bar on each attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(6);
        ((MainActivity) activity).restoreActionBar();
    }
}
