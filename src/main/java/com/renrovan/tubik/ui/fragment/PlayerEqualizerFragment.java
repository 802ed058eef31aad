/*
 * Shows an equalizer screen for the music service's audio session, with a waveform visualizer, one
 * seek bar row per equalizer band, and a preset spinner in the options menu. Once the activity is
 * created, both audio effects are built, the stored preset and custom band settings are applied,
 * the band rows are drawn, and then a state request is broadcast. Status broadcasts on the
 * "service" action show the track title and switch visualizer capture on or off. Dragging a band
 * stores preset 0, while picking a spinner item applies that preset and clears the stored custom
 * settings. On destroy, custom settings are saved, MusicService is asked to update its equalizer,
 * and both effects are released.
 */
package com.renrovan.tubik.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.ui.VisualizerView;

public class PlayerEqualizerFragment extends BaseFragment {

    /**
     * Handles status broadcasts on the "service" action; created in initReceiver and unregistered
     * in onDestroy.
     */
    private BroadcastReceiver mMessageReceiver;
    /**
     * Stays null until initReceiver runs, and is used both to receive status and to send the state
     * request.
     */
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Stays null if creating the effect throws, which hides the preset spinner in
     * onCreateOptionsMenu.
     */
    private Equalizer mEqualizer;
    /**
     * Holds one frequency label plus one slider row per band; updateBands empties and refills it.
     */
    private LinearLayout mLinearLayout;
    private TextView mStatusTextView;
    /**
     * Captures waveform data only, which is fed to mVisualizerView.
     */
    private Visualizer mVisualizer;
    private VisualizerView mVisualizerView;

    public static Fragment newInstance() {
        return new PlayerEqualizerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the preset spinner is never
        // filled.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_player_equalizer, container, false);
        if (rootView != null) {
            mStatusTextView = (TextView) rootView.findViewById(R.id.trackTitle);
            mVisualizerView = (VisualizerView) rootView.findViewById(R.id.trackVisualizer);
            mLinearLayout = (LinearLayout) rootView.findViewById(R.id.eqPlace);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        // The state request goes out after the receiver is registered (BaseFragment.onViewCreated),
        // so the reply is not missed.
        getState();
    }

    public void initView() {
        // While this screen is shown, the hardware volume keys change the music stream.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The title and visualizer stay hidden until a status broadcast makes them visible.
        mStatusTextView.setVisibility(View.GONE);
        mVisualizerView.setVisibility(View.GONE);
        setupVisualizerFxAndUI();
        setupEqualizerFxAndUI();
        if (mVisualizer != null) {
            mVisualizer.setEnabled(true);
        }
    }

    public void updateEqualizer() {
        Intent intent = new Intent(getActivity(), MusicService.class);
        // Sent from onDestroy after the custom settings are stored, so the service can pick up the
        // saved values.
        intent.setAction("com.renrovan.tubik.player.action.ACTION_UPDATE_EQUALIZER");
        getActivity().startService(intent);
    }

    @Override
    public void initReceiver() {
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A null action or any action other than "service" is ignored.
                if (action == null || action.compareTo("service") != 0) {
                    return;
                }
                // A missing status extra yields -1, which is handled the same way as status 4;
                // status values not listed below are ignored.
                int status = intent.getIntExtra("status", -1);
                switch (status) {
                    case -1:
                    case 4:
                        mStatusTextView.setVisibility(View.VISIBLE);
                        mStatusTextView.setText(getTrackTitle(intent));
                        break;
                    case 6:
                        if (mVisualizer != null) {
                            mVisualizer.setEnabled(true);
                        }
                        mVisualizerView.setVisibility(View.VISIBLE);
                        mStatusTextView.setVisibility(View.VISIBLE);
                        mStatusTextView.setText(getTrackTitle(intent));
                        break;
                    case 1:
                    case 2:
                    case 7:
                        if (mVisualizer != null) {
                            mVisualizer.setEnabled(false);
                        }
                        break;
                }
            }
        };
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mBroadcastManager.registerReceiver(mMessageReceiver, getFilter());
    }

    private String getTrackTitle(Intent intent) {
        // Both extras must be present, e.g. artist "A" and name "B" give "A - B"; otherwise the
        // title is an empty string.
        return intent.hasExtra("track_name") && intent.hasExtra("track_artist") ?
                intent.getStringExtra("track_artist") + " - " + intent.getStringExtra("track_name") : "";
    }

    private void getState() {
        mBroadcastManager.sendBroadcast(new Intent("com.renrovan.tubik.player.action.STATE"));
    }

    public IntentFilter getFilter() {
        return new IntentFilter("service");
    }

    private void setupEqualizerFxAndUI() {
        try {
            if (mEqualizer != null) {
                mEqualizer.release();
                mEqualizer = null;
            }
            // Priority 0, attached to the session id held by MusicService; any earlier instance is
            // released first so two effects are never held.
            mEqualizer = new Equalizer(0, MusicService.AUDIO_SESSION_ID);
            mEqualizer.setEnabled(true);
            // A stored preset is applied only when the index is above 0.
            if (mApp.getEqualizerPreset() > 0) {
                mEqualizer.usePreset((short) mApp.getEqualizerPreset());
            }
            String mCurrentEqSettings = mApp.getEqualizerSettings();
            // An empty string means no custom settings; a non-empty one overrides the preset's
            // band levels, and a malformed string is logged and skipped.
            if (mCurrentEqSettings.length() > 0) {
                try {
                    mEqualizer.setProperties(new Equalizer.Settings(mCurrentEqSettings));
                } catch (RuntimeException rex) {
                    Logger.debug(this, rex);
                }
            }
            // Rebuilds the options menu now that mEqualizer exists, so the spinner gets filled
            // with preset names.
            getActivity().supportInvalidateOptionsMenu();
            updateBands();
        } catch (Exception ex) {
            Logger.error(getActivity(), ex);
        }
    }

    private void updateBands() {
        // Levels are in millibels; for a range of -1500 to 1500, each seek bar gets max 3000, and
        // a band at 0 mB sits at progress 1500.
        short bands = mEqualizer.getNumberOfBands();
        final short minEQLevel = mEqualizer.getBandLevelRange()[0];
        final short maxEQLevel = mEqualizer.getBandLevelRange()[1];
        // Clearing first keeps repeated calls after a preset change from stacking duplicate rows.
        mLinearLayout.removeAllViews();
        for (short i = 0; i < bands; i++) {
            final short band = i;
            TextView freqTextView = new TextView(getActivity());
            freqTextView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            freqTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz.
            freqTextView.setText((mEqualizer.getCenterFreq(band) / 1000) + " Hz");
            mLinearLayout.addView(freqTextView);
            LinearLayout row = new LinearLayout(getActivity());
            row.setOrientation(LinearLayout.HORIZONTAL);

            TextView minDbTextView = new TextView(getActivity());
            minDbTextView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Integer division of millibels by 100 gives whole decibels, e.g. -1500 becomes -15
            // dB.
            minDbTextView.setText((minEQLevel / 100) + " dB");

            TextView maxDbTextView = new TextView(getActivity());
            maxDbTextView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            maxDbTextView.setText((maxEQLevel / 100) + " dB");

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1;
            SeekBar seekBar = new SeekBar(getActivity());
            seekBar.setLayoutParams(layoutParams);
            seekBar.setMax(maxEQLevel - minEQLevel);
            seekBar.setProgress(mEqualizer.getBandLevel(band) - minEQLevel);
            // The listener is attached after setProgress, so drawing the initial position does not
            // call setBandLevel.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        // Maps progress back to a level, e.g. progress 1000 with min -1500 gives
                        // -500 mB.
                        mEqualizer.setBandLevel(band, (short) (minEQLevel + progress));
                    } catch (Exception ex) {
                        Logger.debug(PlayerEqualizerFragment.this, ex);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Preset 0 is what makes onDestroy save the band levels as custom settings.
                    mApp.setEqualizerPreset(0);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            row.addView(minDbTextView);
            row.addView(seekBar);
            row.addView(maxDbTextView);
            mLinearLayout.addView(row);
        }
    }

    private void setupVisualizerFxAndUI() {
        try {
            if (mVisualizer != null) {
                mVisualizer.release();
                mVisualizer = null;
            }
            mVisualizer = new Visualizer(MusicService.AUDIO_SESSION_ID);
            if (mVisualizer != null) {
                // Uses the largest capture size the device supports.
                mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
                // Captures waveform only, not FFT, at half the maximum capture rate.
                mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                                      int samplingRate) {
                        mVisualizerView.updateVisualizer(bytes);
                    }

                    public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
                                                 int samplingRate) {
                    }
                }, Visualizer.getMaxCaptureRate() / 2, true, false);
            }
        } catch (Exception ex) {
            // If the constructor throws, mVisualizer stays null, and the null checks elsewhere
            // skip it.
            Logger.debug(this, ex);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is registered in onViewCreated, so the manager is null if the fragment is
        // destroyed before that point.
        if (mBroadcastManager != null) {
            // Only unregisters when initReceiver has run.
            mBroadcastManager.unregisterReceiver(mMessageReceiver);
        }
        // Saved only when preset 0 is stored, since a chosen preset is already saved as its index.
        if (mEqualizer != null && mApp.getEqualizerPreset() == 0) {
            mApp.setEqualizerSettings(mEqualizer.getProperties().toString());
        }
        // Runs after the settings are stored and before the local effects are released.
        updateEqualizer();
        if (mVisualizer != null) {
            mVisualizer.release();
        }
        if (mEqualizer != null) {
            mEqualizer.release();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem spinnerItem = menu.findItem(R.id.spinner);
        Spinner mPresetsSpinner = (Spinner) MenuItemCompat.getActionView(spinnerItem);
        if (mEqualizer != null) {
            short number = mEqualizer.getNumberOfPresets();
            // Spinner entries follow preset index order, so the selected position is the preset
            // number.
            String[] music_styles = new String[number];
            if (number > 0) {
                for (int k = 0; k < number; k++) {
                    music_styles[k] = mEqualizer.getPresetName((short) k);
                }
                ArrayAdapter<String> mPresetsAdapter =
                        new ArrayAdapter<>(getActivity(), R.layout.spinner_list_item, music_styles);
                mPresetsSpinner.setAdapter(mPresetsAdapter);
                mPresetsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Skips the first selection callback, which fires when the spinner is
                    // populated, so restoring the saved position does not clear the stored custom
                    // settings or rebuild the bands.
                    boolean isFirst = true;

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        if (isFirst) {
                            isFirst = false;
                            return;
                        }
                        try {
                            mEqualizer.usePreset((short) position);
                            // Clears the custom settings so the next setup applies only the
                            // preset.
                            mApp.setEqualizerSettings("");
                            mApp.setEqualizerPreset(position);
                            // Redraws the sliders to show the preset's band levels.
                            updateBands();
                        } catch (Exception ex) {
                            Logger.debug(this, ex);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                // Restores the stored preset index as the shown selection.
                mPresetsSpinner.setSelection(mApp.getEqualizerPreset());
                spinnerItem.setVisible(true);
            } else {
                spinnerItem.setVisible(false);
            }
        } else {
            // Without an equalizer, for example before setup or after it fails, there are no
            // presets to offer.
            spinnerItem.setVisible(false);
        }
    }
}
