/*
 * Shows VK audio recommendations as an endlessly scrolling list, with a sliding player panel for
 * the selected track. onCreateView binds the views, onActivityCreated builds the adapter and
 * registers a local broadcast receiver, and runSearch starts the first load. Each page is fetched
 * by runGetAudio and appended to the adapter, and onScroll asks for the next page as the user
 * nears the end. The paging fields and mTryCount are shared between the scroll listener and the
 * request callbacks. The receiver updates the seek bar and drives adapter playback from "service"
 * status codes, and a long-click action mode downloads, adds to VK or loves on Last.fm the checked
 * rows.
 */
package com.renrovan.tubik.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.task.GetCountryByIPTask;
import com.renrovan.tubik.tools.task.LastFMLoveTrackTask;
import com.renrovan.tubik.tools.task.TrackDetailsTask;
import com.renrovan.tubik.tools.vk.VKApi;
import com.renrovan.tubik.tools.vk.VKApiConstEx;
import com.renrovan.tubik.tools.vk.VKAudioArray;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.Comments;
import com.renrovan.tubik.ui.Lyrics;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.YoutubeSearch;
import com.renrovan.tubik.ui.adapter.VKSearchTrackPlaylistAdapter;
import com.renrovan.tubik.ui.view.ScrollDetectingListView;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.util.VKUtil;

import de.umass.lastfm.Session;

import java.util.ArrayList;

/**
 * Implements the scroll listener so that onScroll, attached in onViewCreated, can drive paging.
 */
public class VKRecommendTrackPlaylistFragment extends BaseFragment implements AbsListView.OnScrollListener {
	private ScrollDetectingListView lv;
	private TextView tvNotFound;
	private VKSearchTrackPlaylistAdapter mAdapter;
	private ActionMode mActionMode;
	private ProgressBar pbLoad;
	/**
	 * Rows left below the visible window at which the next page is requested: with 40 rows, 10
	 * visible and first visible 25, 40 - 10 = 30 <= 5 + 25 = 30, so a load starts.
	 */
	private int mVisibleThreshold = 5;
	/**
	 * Zero-based page index; runGetAudio multiplies it by Const.VK_TOTAL_ITEMS to get the request
	 * offset, and onScroll advances it once a pending load has grown the list.
	 */
	private int mCurrentPage = 0;
	/**
	 * List size recorded when the last load was seen to finish; a larger totalItemCount in
	 * onScroll means the pending page has arrived.
	 */
	private int mPreviousTotal = 0;
	/**
	 * Starts true so that scrolling cannot issue a request while the first page, started by
	 * runSearch, is still pending.
	 */
	private boolean mLoading = true;
	/**
	 * Once set, onScroll stops requesting further pages.
	 */
	private boolean mLastPage = false;
	/**
	 * Overwritten with the count reported by each non-empty response.
	 */
	private int mTotalItemsCount = Const.VK_TOTAL_ITEMS;
	/**
	 * Page cap: when mCurrentPage + 1 exceeds it (page index 200 here), onScroll marks the last
	 * page.
	 */
	private int mTotalPageCount = 200;

	private ImageView btnPrev;
	private ImageView btnNext;
	private ImageView btnPlay;
	private ImageView btnPause;
	private ImageView btnRepeat;
	private ImageView btnRandom;
	private ImageView ivPlayer;
	private ImageView ivYoutube;
	private ImageButton btnComments;
	private ImageButton btnLyrics;
	private ImageButton btnShare;
	private SeekBar seek;
	private TextView tvTotalTime;
	private TextView tvCurrentTime;

	private SlidingUpPanelLayout trackSlidePanel;
	private TextView slideTrackName;
	private TextView slideTrackBitrate;
	private TextView slideTrackDuration;
	private TextView slideTrackSize;
	private LocalBroadcastManager mBroadcastManager;
	private BroadcastReceiver mMessageReceiver;
	/**
	 * Retry counter compared with MAX_TRY (3) for both rate-limit retries and re-authorization. As
	 * a field it is shared by every request this fragment sends.
	 */
	private int mTryCount;

	public static Fragment newInstance() {
		return new VKRecommendTrackPlaylistFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_vk_playlist, container, false);
		if (rootView != null) {
			// Must run before onViewCreated and onActivityCreated, which use the panel controls it
			// looks up.
			initSlidePanel(rootView);
			lv = (ScrollDetectingListView) rootView.findViewById(R.id.listPlayItems);
			tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound);
			pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		lv.setOnScrollListener(this);
		ivPlayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPlayer();
			}
		});
		ivYoutube.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openYoutubeSearch();
			}
		});
	}

	/**
	 * Uses the panel's current text, which showTrackDetails sets to "artist - title", as the
	 * search query.
	 */
	private void openYoutubeSearch() {
		String title = getSelectedYoutubeTitle();
		if (title != null) {
			Intent intent = new Intent(mApp, YoutubeSearch.class);
			intent.putExtra("query", title);
			startActivity(intent);
		}
	}

	/**
	 * Null only when the TextView has no text object; an empty label yields an empty string.
	 */
	private String getSelectedYoutubeTitle() {
		return slideTrackName.getText() != null ? slideTrackName.getText().toString() : null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Marks this fragment as the current player; most branches of the receiver act only when
		// mApp.compareFragmentToPlay matches this fragment's name.
		mApp.setCurrentPlayFragment(this);
		mAdapter = new VKSearchTrackPlaylistAdapter(getActivity(), R.layout.row_vk_tracks_item);
		lv.setAdapter(mAdapter);
		btnComments.setVisibility(View.VISIBLE);
		btnComments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLastFMCommentsActivity();
			}
		});
		// Lyrics are offered only with VK sync. The same check decides whether to load now;
		// otherwise onResume deals with authorization or connecting.
		if (mApp.isSyncVK()) {
			btnLyrics.setVisibility(View.VISIBLE);
			btnLyrics.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openLyricsActivity();
				}
			});
		} else {
			btnLyrics.setVisibility(View.GONE);
		}
		if (mApp.isSyncVK()) {
			runSearch();
		}
		mAdapter.setOnItemClickListener(new VKSearchTrackPlaylistAdapter.OnItemClickListener() {
			@Override
			public void onItemLongClick(int position) {
				if (mActionMode == null) {
					// Only one action mode at a time; the long-pressed row becomes its first
					// checked item.
					mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(mActionModeCallback);
					Tools.vibrate(getActivity().getApplicationContext());
					checkListViewActionItem(position);
				}
			}

			@Override
			public void onItemClick(int position, VKApiAudio track) {
				// Outside action mode a click plays the track; inside it, the click toggles the
				// row's check.
				if (mActionMode == null) {
					if (mAdapter != null) {
						mAdapter.play(track);
					}
				} else {
					checkListViewActionItem(position);
				}
			}

			// Unchecked keys are deleted from the SparseBooleanArray, so its size() counts only
			// checked rows. With two checked, unchecking one leaves size 1 and the title "1
			// selected"; reaching 0 finishes the mode.
			private void checkListViewActionItem(int position) {
				SparseBooleanArray positions = lv.getCheckedItemPositions();
				if (positions != null) {
					boolean checked;
					checked = !positions.get(position);
					lv.setItemChecked(position, checked);
					if (!checked) {
						lv.getCheckedItemPositions().delete(position);
					}
					positions = lv.getCheckedItemPositions();
					if (positions.size() == 0) {
						mActionMode.finish();
					} else {
						mActionMode.setTitle(positions.size() + " " + getString(R.string.selected));
					}
				}
			}
		});
		mMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action != null) {
					// Broadcasts arriving after the view is destroyed or the fragment detached are
					// dropped, because the branches below touch views.
					if (!isAdded() || getView() == null) {
						return;
					}
					if (action.compareTo("seek") == 0) {
						// Both extras default to -1, so the bar is updated only when a broadcast
						// carries both values.
						int currentPosition = intent.getIntExtra("position", -1);
						int duration = intent.getIntExtra("duration", -1);
						if (currentPosition != -1 && duration != -1) {
							seek.setMax(duration);
							seek.setProgress(currentPosition);
							tvCurrentTime.setText(Tools.toHumanStringDuration(currentPosition));
							tvTotalTime.setText(Tools.toHumanStringDuration(duration));
						}
					} else if (action.compareTo("service") == 0) {
						if (mAdapter != null) {
							int status = intent.getIntExtra("status", -1);
							// Statuses are handled as integers from the service. Except for 5,
							// each acts only when this fragment is the active player.
							switch (status) {
								// Status 4 swaps the pause button for the play button and pauses
								// the adapter.
								case 4:
									if (mApp.compareFragmentToPlay(getFragmentName())) {
										btnPause.setVisibility(View.GONE);
										btnPlay.setVisibility(View.VISIBLE);
										mAdapter.pause();
									}
									break;
								case 3:
									if (mApp.compareFragmentToPlay(getFragmentName())) {
										mAdapter.playPrevious();
									}
									break;
								// Statuses 1 and 2 both advance to the next track.
								case 1:
								case 2:
									if (mApp.compareFragmentToPlay(getFragmentName())) {
										mAdapter.playNext();
									}
									break;
								// Status 6 shows the pause button, refreshes the panel details and
								// sets the adapter's play status, but only when a track is
								// selected.
								case 6:
									if (mApp.compareFragmentToPlay(getFragmentName()) && mAdapter.getSelectedTrack() != null) {
										btnPause.setVisibility(View.VISIBLE);
										btnPlay.setVisibility(View.GONE);
										showTrackDetails();
										mAdapter.setPlayStatus();
									}
									break;
								// Status 7 clears the time labels, resets the bar and hides the
								// panel.
								case 7:
									if (mApp.compareFragmentToPlay(getFragmentName())) {
										if (mAdapter.getSelectedTrack() != null) {
											tvTotalTime.setText("");
											tvCurrentTime.setText("");
											seek.setProgress(0);
											trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
										}
									}
									break;
								case 5:
									// Status 5 runs a country lookup by IP and shows a long toast
									// only when the device is online and the result is "us".
									GetCountryByIPTask task = new GetCountryByIPTask();
									task.setOnResultListener(new GetCountryByIPTask.OnResultListener() {
										@Override
										public void onComplete(String country) {
											if (getActivity() != null && Tools.isOnline(getActivity())) {
												if (country.compareTo("us") == 0) {
													Toast.makeText(getActivity(), getString(R.string.us_server_io_error), Toast.LENGTH_LONG).show();
												}
											}
										}
									});
									task.execute(getString(R.string.infodb_id));
									break;
							}
						}
					}
				}
			}
		};
		// Registered here and unregistered in onDestroyView; the same manager carries the
		// SET_SEEK, SEEK_ON and SEEK_OFF intents this fragment sends.
		mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		mBroadcastManager.registerReceiver(mMessageReceiver, getFilter());
	}

	public IntentFilter getFilter() {
		IntentFilter filter = new IntentFilter("service");
		filter.addAction("seek");
		filter.addAction("update_link");
		return filter;
	}

	@Override
	protected void onInitVK() {
		super.onInitVK();
		runSearch();
	}

	private void openLastFMCommentsActivity() {
		// Does nothing without a selected track; the lyrics action below follows the same rule.
		if (mAdapter != null) {
			VKApiAudio track = mAdapter.getSelectedTrack();
			if (track != null) {
				Intent intent = new Intent(getActivity(), Comments.class);
				intent.putExtra("track_artist", track.artist);
				intent.putExtra("track_name", track.title);
				startActivity(intent);
			}
		}
	}

	private void openLyricsActivity() {
		if (mAdapter != null) {
			VKApiAudio track = mAdapter.getSelectedTrack();
			if (track != null) {
				Intent intent = new Intent(getActivity(), Lyrics.class);
				intent.putExtra("track_artist", track.artist);
				intent.putExtra("track_name", track.title);
				startActivity(intent);
			}
		}
	}

	/**
	 * Binds the player panel controls and wires their listeners. Playback commands go to
	 * MusicService as startService intents, while seek and slide changes go out as local
	 * broadcasts.
	 */
	private void initSlidePanel(View rootView) {
		btnPrev = (ImageView) rootView.findViewById(R.id.ivBackward);
		btnNext = (ImageView) rootView.findViewById(R.id.ivForward);
		btnPlay = (ImageView) rootView.findViewById(R.id.ivPlay);
		btnPause = (ImageView) rootView.findViewById(R.id.ivPause);
		btnRepeat = (ImageView) rootView.findViewById(R.id.ivRepeat);
		btnRandom = (ImageView) rootView.findViewById(R.id.ivRandom);
		btnComments = (ImageButton) rootView.findViewById(R.id.btnComment);
		btnLyrics = (ImageButton) rootView.findViewById(R.id.btnLyric);
		btnShare = (ImageButton) rootView.findViewById(R.id.btnShare);

		seek = (SeekBar) rootView.findViewById(R.id.seekProgress);
		tvTotalTime = (TextView) rootView.findViewById(R.id.tvTotalTime);
		tvCurrentTime = (TextView) rootView.findViewById(R.id.tvCurrentTime);
		trackSlidePanel = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
		slideTrackName = (TextView) rootView.findViewById(R.id.trackName);
		slideTrackBitrate = (TextView) rootView.findViewById(R.id.bit);
		slideTrackDuration = (TextView) rootView.findViewById(R.id.duration);
		slideTrackSize = (TextView) rootView.findViewById(R.id.size);
		ivPlayer = (ImageView) rootView.findViewById(R.id.trackLogo);
		ivYoutube = (ImageView) rootView.findViewById(R.id.youtubeLogo);
		trackSlidePanel.setAnchorPoint(0.25f);
		// Seek updates are requested only while the panel is expanded or anchored. The action bar
		// is shown again only when the list is scrolled to its top.
		trackSlidePanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
			}

			@Override
			public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
				if (newState.compareTo(SlidingUpPanelLayout.PanelState.COLLAPSED) == 0) {
					stopSeek();
					if (lv.getVerticalScrollOffset() == 0) {
						showActionBar();
					}
				}
				if (newState.compareTo(SlidingUpPanelLayout.PanelState.EXPANDED) == 0) {
					startSeek();
					hideActionBar();
				}
				if (newState.compareTo(SlidingUpPanelLayout.PanelState.ANCHORED) == 0) {
					startSeek();
					if (lv.getVerticalScrollOffset() == 0) {
						showActionBar();
					}
				}
			}
		});
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAdapter.playNext();
			}
		});
		btnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAdapter.playPrevious();
			}
		});
		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The buttons are not swapped here; the service's status 6 or 4 broadcast does
				// that once playback actually changes.
				Intent serviceIntent = new Intent(getActivity(), MusicService.class);
				serviceIntent.setAction("com.renrovan.tubik.player.action.PLAY");
				getActivity().startService(serviceIntent);
			}
		});
		btnPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent serviceIntent = new Intent(getActivity(), MusicService.class);
				serviceIntent.setAction("com.renrovan.tubik.player.action.PAUSE");
				getActivity().startService(serviceIntent);
			}
		});
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares whatever the panel label currently shows.
				if (slideTrackName != null) {
					openShareDialog(slideTrackName.getText().toString());
				}
			}
		});
		btnRandom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the stored flag; showRandomState then turns repeat off when random is on,
				// so the two modes stay exclusive.
				boolean isRandom = !SettingsManager.isValue(getActivity(), "media_player_random", false);
				SettingsManager.setValue(getActivity(), "media_player_random", isRandom);
				showRandomState();
			}
		});
		btnRepeat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isRepeat = !SettingsManager.isValue(getActivity(), "media_player_repeat", false);
				SettingsManager.setValue(getActivity(), "media_player_repeat", isRepeat);
				showRepeatState();
			}
		});
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are forwarded; the receiver's own setProgress calls report
				// fromUser false, so they do not echo a seek back to the player.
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
	}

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

	/**
	 * Reads the stored random flag. When it is set, this also clears the repeat flag and its icon;
	 * showRepeatState mirrors this for repeat.
	 */
	private void showRandomState() {
		boolean isRandom = SettingsManager.isValue(getActivity(), "media_player_random", false);
		if (isRandom) {
			btnRandom.setImageResource(R.drawable.ic_action_random_selected);
			SettingsManager.setValue(getActivity(), "media_player_repeat", false);
			btnRepeat.setImageResource(R.drawable.ic_action_repeat);
		} else {
			btnRandom.setImageResource(R.drawable.ic_action_random);
		}
	}

	private void showRepeatState() {
		boolean isRepeat = SettingsManager.isValue(getActivity(), "media_player_repeat", false);
		if (isRepeat) {
			btnRepeat.setImageResource(R.drawable.ic_action_repeat_selected);
			SettingsManager.setValue(getActivity(), "media_player_random", false);
			btnRandom.setImageResource(R.drawable.ic_action_random);
		} else {
			btnRepeat.setImageResource(R.drawable.ic_action_repeat);
		}
	}

	private void showPlayer() {
		if (getActivity() != null) {
			Intent serviceIntent = new Intent(getActivity(), MusicService.class);
			serviceIntent.setAction("com.renrovan.tubik.player.action.ACTION_SHOW_PLAYER");
			getActivity().startService(serviceIntent);
		}
	}

	/**
	 * Fills the panel from the selected VK audio, then hides bitrate, size and duration until
	 * TrackDetailsTask reports. Each of the three is shown only if the task returns a non-null
	 * value, or a non-zero duration.
	 */
	private void showTrackDetails() {
		if (mAdapter != null) {
			VKApiAudio track = mAdapter.getSelectedTrack();
			if (track != null) {
				trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
				slideTrackName.setText(track.artist + " - " + track.title);
				slideTrackBitrate.setVisibility(View.GONE);
				slideTrackSize.setVisibility(View.GONE);
				slideTrackDuration.setVisibility(View.GONE);
				Track vkTrack = new Track(track.title, track.artist);
				vkTrack.setURL(track.url);
				vkTrack.setDuration(track.duration);
				// The task receives the VK duration both in its constructor and in the Track it
				// executes on.
				TrackDetailsTask task = new TrackDetailsTask(vkTrack.getDuration());
				task.setOnResultListener(new TrackDetailsTask.OnResultListener() {
					@Override
					public void onComplete(Track track) {
						String bitrate = track.getBitrate();
						if (bitrate == null) {
							slideTrackBitrate.setVisibility(View.GONE);
						} else {
							slideTrackBitrate.setText(bitrate + "Kb");
							slideTrackBitrate.setVisibility(View.VISIBLE);
						}
						String size = track.getSize();
						if (size == null) {
							slideTrackSize.setVisibility(View.GONE);
						} else {
							slideTrackSize.setText(size + "Mb");
							slideTrackSize.setVisibility(View.VISIBLE);
						}
						long duration = track.getDuration();
						if (duration == 0) {
							slideTrackDuration.setVisibility(View.GONE);
						} else {
							slideTrackDuration.setText(Tools.toHumanStringDuration(duration));
							slideTrackDuration.setVisibility(View.VISIBLE);
						}
						// Collapsed again after the labels change.
						trackSlidePanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
					}
				});
				task.execute(vkTrack);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The manager is null when onActivityCreated never ran, so there is nothing to unregister.
		if (mBroadcastManager != null) {
			mBroadcastManager.unregisterReceiver(mMessageReceiver);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mApp != null) {
			mApp.setCurrentPlayFragment(this);
			if (getView() != null) {
				// Refreshes the toggle icons, since the stored flags may have changed while
				// paused.
				showRandomState();
				showRepeatState();
			}
		}
		// This resumes the seek updates that onPause turned off, for the same expanded and
		// anchored states.
		if (trackSlidePanel != null) {
			if (trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
					trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
				startSeek();
			}
		}
		// With an empty list and VK sync on, authorization runs only when VKSdk.instance() is
		// null, and a successful auth loads the list. With sync off, the user is asked to connect.
		if (mAdapter != null && mAdapter.getCount() == 0) {
			if (mApp.isSyncVK()) {
				VKSdk vkSdk = VKSdk.instance();
				if (vkSdk == null) {
					mApp.setOnVKAuthListener(new MusicApp.OnVKAuthListener() {
						@Override
						public void onVKAuthSuccess() {
							runSearch();
						}

						@Override
						public void onVKAuthFail(VKError error) {
							// The direct-auth empty-response code gets its own string; other
							// errors show the SDK message if it has one.
							if (error.errorCode == VKApiConstEx.ERROR_DIRECT_AUTH_EMPTY_RESPONSE) {
								if (getActivity() != null) {
									Toast.makeText(getActivity(), getString(R.string.vk_direct_auth_empty_response), Toast.LENGTH_LONG).show();
								}
							} else {
								String msg = error.errorMessage;
								if (msg != null && getActivity() != null) {
									Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
								}
							}
						}

						@Override
						public void onVKAuthNeedCredentials() {
							confirmConnectToVKDirect();
						}
					});
					mApp.runVKAuth();
				}
			} else {
				confirmConnectToVKDirect();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (trackSlidePanel != null) {
			// Stops the seek updates that the panel listener enabled for these two states.
			if (trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
					trackSlidePanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
				stopSeek();
			}
		}
	}

	private void runSearch() {
		runGetAudio();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// A pending load counts as finished once the list has grown: from mPreviousTotal 0, a
		// first page of 30 rows sets mPreviousTotal to 30 and mCurrentPage to 1.
		if (mLoading && (totalItemCount > mPreviousTotal)) {
			mLoading = false;
			mPreviousTotal = totalItemCount;
			mCurrentPage++;
			// Past the page cap this marks the last page and issues one more request.
			if (mCurrentPage + 1 > mTotalPageCount) {
				mLastPage = true;
				runGetAudio();
			}
		}
		// Requests the next page when the rows below the visible window fall to the threshold.
		// mLoading is then set, so repeated scroll callbacks send one request per page.
		if (!mLastPage && !mLoading && (totalItemCount - visibleItemCount) <= (mVisibleThreshold + firstVisibleItem)) {
			runGetAudio();
			mLoading = true;
		}
	}

	/**
	 * Builds the recommendations request for the current page: offset is mCurrentPage *
	 * Const.VK_TOTAL_ITEMS and count is Const.VK_TOTAL_ITEMS, so page 2 starts at twice the page
	 * size.
	 */
	private void runGetAudio() {
		try {
			showActionBarProgress();
			pbLoad.setVisibility(View.VISIBLE);
			tvNotFound.setVisibility(View.GONE);
			VKParameters vkParameters = VKUtil.paramsFrom("offset", String.valueOf(mCurrentPage * Const.VK_TOTAL_ITEMS));
			vkParameters.put("count", Const.VK_TOTAL_ITEMS);
			VKRequest request = VKApi.audios().getRecommendations(vkParameters);
			runGetAudio(request);
		} catch (Exception ex) {
			if (getActivity() != null) {
				Logger.debug(getActivity(), ex);
			}
		}
	}

	/**
	 * Runs a prepared request; retries re-execute this same request object, so the offset stays
	 * that of the original page.
	 */
	private void runGetAudio(final VKRequest request) {
		request.executeWithListener(new VKRequest.VKRequestListener() {
			public static final int MAX_TRY = 3;

			@Override
			public void onComplete(VKResponse response) {
				// A response of another type adds nothing, but the progress indicators are still
				// hidden.
				if (response.parsedModel instanceof VKAudioArray) {
					VKAudioArray vkAudioList = (VKAudioArray) response.parsedModel;
					if (vkAudioList.size() > 0) {
						mTotalItemsCount = vkAudioList.getCount();
						// Rows are added only while the view is attached and the fragment added.
						if (getView() != null && isAdded()) {
							for (VKApiAudio audio : vkAudioList) {
								mAdapter.add(audio);
							}
						}
					} else if (mAdapter.getCount() == 0) {
						tvNotFound.setVisibility(View.VISIBLE);
					}
				}
				hideActionBarProgress();
				pbLoad.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onError(VKError error) {
				hideActionBarProgress();
				pbLoad.setVisibility(View.INVISIBLE);
				// The nested API error is parsed when present, since it carries the server's code
				// and message.
				if (error.apiError == null) {
					parse(error);
				} else {
					parse(error.apiError);
				}
			}

			private void parse(VKError error) {
				// Error 6 is retried through resendLater until the shared counter reaches MAX_TRY.
				// Error 5 starts VK authorization and a toast for each attempt, then returns
				// silently once the counter is spent; any other error just shows the message.
				String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
				// 6: too many requests per second, wait and retry; 5: authorization failed
				if (error.errorCode == 6 && mTryCount < MAX_TRY) {
					resendLater(new Runnable() {
						@Override
						public void run() {
							runGetAudio(request);
						}
					});
					mTryCount++;
				} else {
					// The page was not loaded, so a later scroll may request it again.
					mLoading = false;
					if (error.errorCode == 5) {
						if (mTryCount < MAX_TRY) {
							VKSdk.authorize(Const.VK_SCOPE, true, false);
							mTryCount++;
						} else {
							return;
						}
					}
					if (getActivity() != null) {
						Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			// The download entry is visible only when mApp.isCanDownload() allows it.
			actionMode.getMenuInflater().inflate(R.menu.context_vk_search_menu, menu);
			MenuItem item = menu.findItem(R.id.action_download);
			if (item != null) {
				item.setVisible(mApp.isCanDownload());
			}
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			// Returning false means the menu is left as onCreateActionMode built it.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean success = true;
			SparseBooleanArray positions;
			Intent intent;
			VKApiAudio track;
			Session session;
			switch (item.getItemId()) {
				case R.id.action_download:
					// Each checked row with a URL becomes a separate DOWNLOAD intent to
					// MusicService carrying URI, title and artist; rows without a URL are skipped.
					positions = lv.getCheckedItemPositions();
					int key;
					if (positions != null) {
						for (int i = 0; i < positions.size(); ++i) {
							key = positions.keyAt(i);
							if (positions.get(key)) {
								track = (VKApiAudio) lv.getItemAtPosition(key);
								intent = new Intent(mApp, MusicService.class);
								intent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
								if (track != null && track.url != null) {
									intent.putExtra("track_uri", track.url);
									intent.putExtra("track_name", track.title);
									intent.putExtra("track_artist", track.artist);
									mApp.startService(intent);
								}
							}
						}
					}
					mode.finish();
					break;
				case R.id.action_add:
					if (mAdapter != null) {
						positions = lv.getCheckedItemPositions();
						if (positions != null) {
							VKAudioArray list = new VKAudioArray();
							// Every key here counts as checked without testing its value, because
							// checkListViewActionItem deletes keys when rows are unchecked.
							for (int i = 0; i < positions.size(); ++i) {
								int pos = positions.keyAt(i);
								track = mAdapter.getItem(pos);
								list.add(track);
							}
							VKAddAudioTask task = new VKAddAudioTask();
							task.execute(list.toArray(new VKApiAudio[list.size()]));
						}
					}
					mode.finish();
					break;
				case R.id.action_favorite:
					// Requires Last.fm sync and a session; each checked track with both artist and
					// title gets its own love task.
					if (mAdapter != null && mApp != null && mApp.isSyncLastFM()) {
						session = mApp.getLastFMSession();
						if (session != null) {
							positions = lv.getCheckedItemPositions();
							if (positions != null) {
								for (int i = 0; i < positions.size(); i++) {
									key = positions.keyAt(i);
									if (positions.get(key)) {
										track = (VKApiAudio) lv.getItemAtPosition(key);
										if (track != null && track.artist != null && track.title != null) {
											String artist = track.artist;
											String trackName = track.title;
											LastFMLoveTrackTask lastfmtask = new LastFMLoveTrackTask(session);
											lastfmtask.setOnLoveListener(new LastFMLoveTrackTask.LoveEvent() {
												@Override
												public void onSuccess(String trackFullName) {
													// Results arriving after the view is gone are
													// ignored.
													if (getView() == null || !isAdded()) {
														return;
													}
													if (getActivity() != null) {
														Toast.makeText(getActivity(), getString(R.string.track_was_loved, trackFullName), Toast.LENGTH_SHORT).show();
													}
												}

												@Override
												public void onFail(Exception ex) {
													if (getView() == null || !isAdded()) {
														return;
													}
													if (getActivity() != null && mApp.getApplicationContext() != null) {
														String msg = ex.getMessage();
														if (msg != null) {
															Toast.makeText(mApp.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
														}
													}
												}
											});
											lastfmtask.execute(artist, trackName);
										}
									}
								}
							}
						}
					}
					mode.finish();
					break;
				default:
					// Unknown items return false and leave the mode open.
					success = false;
					break;
			}
			return success;
		}

		@Override
		public void onDestroyActionMode(ActionMode actionMode) {
			// Clearing the checks and refreshing rows removes the highlight; resetting mActionMode
			// lets the next long click start a new mode.
			if (lv.getCheckedItemPositions() != null) {
				lv.getCheckedItemPositions().clear();
			}
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			mActionMode = null;
		}
	};

	/**
	 * Adds the given tracks to the user's VK audio as one batch, with one audio.add request per
	 * track keyed by audio_id and owner_id. mSuccess is set by the batch callbacks.
	 */
	private class VKAddAudioTask extends AsyncTask<VKApiAudio, Void, Void> {
		public boolean mSuccess;

		@Override
		protected Void doInBackground(VKApiAudio... params) {
			try {
				VKParameters vkParameters;
				VKRequest vkRequest;
				ArrayList<VKRequest> requests = new ArrayList<VKRequest>();
				for (VKApiAudio audio : params) {
					vkParameters = VKUtil.paramsFrom("audio_id", audio.id);
					vkParameters.put("owner_id", audio.owner_id);
					vkRequest = VKApi.audios().add(vkParameters);
					requests.add(vkRequest);
				}
				VKBatchRequest vkBatchRequest = new VKBatchRequest(requests.toArray(new VKRequest[requests.size()]));
				// The batch is sent from doInBackground, and its results arrive through the VK SDK
				// listener below.
				vkBatchRequest.executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
					@Override
					public void onError(VKError error) {
						mSuccess = false;
						if (error.apiError == null) {
							parse(error);
						} else {
							parse(error.apiError);
						}
					}

					@Override
					public void onComplete(VKResponse[] responses) {
						super.onComplete(responses);
						mSuccess = true;
						if (getActivity() != null) {
							// Reports RESULT_OK to the host activity, then confirms with a toast.
							getActivity().setResult(Activity.RESULT_OK, new Intent());
							Toast.makeText(getActivity(), getString(R.string.vk_tracks_was_added_to_list), Toast.LENGTH_LONG).show();
						}
					}

					private void parse(VKError error) {
						String msg = String.format("Error %d: %s", error.errorCode, error.errorMessage);
						// 5: authorization failed
						if (error.errorCode == 5) {
							VKSdk.authorize(Const.VK_SCOPE, true, false);
							VKAddAudioTask.this.cancel(true);
						}
						if (getActivity() != null) {
							Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
						}
					}
				});
			} catch (Exception ex) {
				// Errors while building or sending the batch are logged and no toast is shown.
				mSuccess = false;
				if (getActivity() != null) {
					Logger.error(getActivity(), ex);
				}
			}
			return null;
		}
	}
}
