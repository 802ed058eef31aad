/*
 * Shows the loved tracks of the Last.fm user named in the arguments as a paged list, and plays or
 * downloads them through the adapter and a SearchManager that finds playable links.
 * onActivityCreated starts the first page load, wires row clicks and registers a local broadcast
 * receiver. That receiver's "service" messages drive next, previous and pause while this fragment
 * is the current play fragment. onScroll and GetTracksTask share the paging state, and the task's
 * worker thread writes mTotalPageCount. A long-click opens a contextual action mode over the
 * list's checked positions, whose actions queue downloads or love tracks on Last.fm.
 */
package com.renrovan.tubik.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.adapters.LastFMFriendTrackPlaylistAdapter;
import com.renrovan.tubik.player.MusicService;
import com.renrovan.tubik.tasks.GetCountryByIPTask;
import com.renrovan.tubik.tasks.LastFMLoveTrackTask;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.SearchManager;
import com.renrovan.tubik.tools.SettingsManager;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.Track;
import com.renrovan.tubik.ui.BaseActivity;

import de.umass.lastfm.PaginatedResult;
import de.umass.lastfm.Session;
import de.umass.lastfm.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class LastFMFriendTrackPlaylistFragment extends BaseFragment implements AbsListView.OnScrollListener {

	/**
	 * Rows left below the visible window at which onScroll requests the next page.
	 */
	private int mVisibleThreshold = 5;
	/**
	 * Page number sent with the loved-tracks request; it starts at 1 and onScroll raises it once a
	 * loaded page has grown the list.
	 */
	private int mCurrentPage = 1;
	/**
	 * List item count recorded after the last page arrived; a larger count seen in onScroll means
	 * the pending page has been added.
	 */
	private int mPreviousTotal = 0;
	/**
	 * True while a page request is outstanding; it starts true because onActivityCreated issues
	 * the first request before any scrolling.
	 */
	private boolean mLoading = true;
	/**
	 * Once set, onScroll never starts another request through its threshold check.
	 */
	private boolean mLastPage = false;
	/**
	 * Set the first time the action mode ends with checked positions present and never cleared, so
	 * every later end of the mode notifies the adapter.
	 */
	private boolean isWasChanged;
	private int mTotalItemsCount = 50;
	/**
	 * Written by GetTracksTask's executor thread from the last result and read in onScroll to
	 * detect the final page.
	 */
	private int mTotalPageCount = 1;
	private LastFMFriendTrackPlaylistAdapter mAdapter;
	private String mName;
	private ListView lv;
	private SearchManager searchManager;
	private LocalBroadcastManager mBroadcastManager;
	private BroadcastReceiver mMessageReceiver;
	private int mTryCount;
	/**
	 * Non-null while the contextual action mode is showing; row clicks then toggle selection
	 * instead of playing.
	 */
	private ActionMode mActionMode;

	/**
	 * The user name travels in the argument bundle under "name", which onCreateView reads back
	 * into mName.
	 */
	public static LastFMFriendTrackPlaylistFragment newInstance(String name) {
		LastFMFriendTrackPlaylistFragment fragment = new LastFMFriendTrackPlaylistFragment();
		Bundle args = new Bundle();
		args.putString("name", name);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_lastfm_playlist, container, false);
		if (rootView != null) {
			lv = (ListView) rootView.findViewById(R.id.listPlayItems);
			mAdapter = new LastFMFriendTrackPlaylistAdapter(getActivity(), R.layout.row_lastfm_friend_tracks_item);
			mName = getArguments().getString("name");
			lv.setAdapter(mAdapter);
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		lv.setOnScrollListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// compareFragmentToPlay in the receiver checks this registration before reacting to
		// playback messages.
		mApp.setCurrentPlayFragment(this);
		// Loads page 1; mLoading is already true, so onScroll waits for this result before asking
		// for more.
		runGetAudio();

		mAdapter.setOnItemClickListener(new LastFMFriendTrackPlaylistAdapter.OnItemClickListener() {
			@Override
			public void onItemLongClick(final int position, final Track track) {
				// Only the first long-click opens the mode; while it shows, selection changes go
				// through onItemClick.
				if (mActionMode == null) {
					mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(mActionModeCallback);
					final Context context = getActivity().getApplicationContext();
					Tools.vibrate(context);
					checkListViewActionItem(position);
				}
			}

			@Override
			public void onItemClick(final int position, final Track track) {
				if (mActionMode == null) {
					if (mAdapter != null) {
						// A track with a download link plays at once; otherwise its row shows a
						// progress bar while updateTrackLink searches for a link.
						if (track.isDownloadAvailable()) {
							mAdapter.play(track);
						} else {
							mAdapter.setProgressBar(position);
							updateTrackLink(track);
						}
					}
				} else {
					checkListViewActionItem(position);
				}
			}

			// Flips the checked state and deletes unchecked keys, so size() counts only selected
			// rows. Checking rows 2 and 5 and then unchecking 2 leaves size 1 and the title "1
			// selected". Unchecking the last row finishes the mode.
			private void checkListViewActionItem(int position) {
				SparseBooleanArray checkedItemPositions = lv.getCheckedItemPositions();
				if (checkedItemPositions != null) {
					boolean newValue = !checkedItemPositions.get(position);
					lv.setItemChecked(position, newValue);
					if (!newValue) {
						// Without this delete the array keeps a false entry and size() still
						// counts it, so the mode would never finish.
						lv.getCheckedItemPositions().delete(position);
					}
					checkedItemPositions = lv.getCheckedItemPositions();
					if (checkedItemPositions.size() == 0) {
						mActionMode.finish();
					} else {
						mActionMode.setTitle(checkedItemPositions.size() + " " + getString(R.string.selected));
					}
				}
			}
		});

		// Only the "service" action is handled, keyed by the "status" int extra; the default of -1
		// matches no case and is ignored.
		mMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				final String action = intent.getAction();
				// Drops messages once the fragment is detached or its view is gone.
				if (action != null && isAdded() && getView() != null) {
					if (action.compareTo("service") == 0) {
						if (mAdapter != null) {
							final int status = intent.getIntExtra("status", -1);
							switch (status) {
								// Statuses 1 and 2 both advance to the adapter's next track,
								// resolving its link through updateTrackLink when it has no
								// download link.
								case 1:
								case 2:
									if (mApp.compareFragmentToPlay(getFragmentName())) {
										if (mAdapter != null) {
											final Track track = mAdapter.getNextTrack();
											if (track != null) {
												if (track.isDownloadAvailable()) {
													mAdapter.play(track);
												} else {
													mAdapter.setProgressBar(mAdapter.getPosition(track));
													updateTrackLink(track);
												}
											}
										}
									}
									break;
								// Status 3 steps back and status 4 pauses, each only while this
								// fragment is the current play fragment.
								case 3:
									if (mApp.compareFragmentToPlay(getFragmentName())) {
										if (mAdapter != null) {
											mAdapter.playPrevious();
										}
									}
									break;
								case 4:
									if (mApp.compareFragmentToPlay(getFragmentName())) {
										if (mAdapter != null) {
											mAdapter.pause();
										}
									}
									break;
								// Status 5 looks up the country and, while online, shows the
								// server I/O error toast when the result is "us"; unlike the other
								// cases it ignores compareFragmentToPlay.
								case 5:
									final GetCountryByIPTask task = new GetCountryByIPTask();
									task.setOnResultListener(new GetCountryByIPTask.OnResultListener() {
										@Override
										public void onComplete(final String country) {
											if (getActivity() != null) {
												if (Tools.isOnline(getActivity())) {
													if (country.compareTo("us") == 0) {
														Toast.makeText(getActivity(), getString(R.string.us_server_io_error), Toast.LENGTH_LONG).show();
													}
												}
											}
										}
									});
									task.execute(getString(R.string.infodb_id));
									break;
								default:
									break;
							}
						}
					}
				}
			}
		};
		// Registered for the view's lifetime; onDestroyView unregisters it.
		mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		mBroadcastManager.registerReceiver(mMessageReceiver, getFilter());
	}

	/**
	 * Stops any earlier search so only one SearchManager reports here. With sync on it searches
	 * for a playable link for the track; otherwise, when VK sync is also off, the user is asked to
	 * open the VK settings.
	 */
	private void updateTrackLink(final Track track) {
		clearSearchManager();
		if (getActivity() != null && mApp.isSyncOn()) {
			searchManager = new SearchManager(getActivity());
			searchManager.setOnSearchEvent(new SearchManager.SearchEvent() {
				// Starts false and is set by onProgress; onStop reads it to tell whether the track
				// was found.
				public boolean isFonded;

				@Override
				public void onStart() {
					if (getActivity() != null) {
						if (!Tools.isOnline(getActivity())) {
							Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
						} else {
							showActionBarProgress();
						}
					}
				}

				@Override
				public void onStop() {
					// Adapter changes are posted to the UI thread. When nothing was found, a
					// not-found toast is shown if the "show_track_not_found" setting (default
					// true) allows it, and with VK sync the adapter moves on to the next track.
					hideActionBarProgress();
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mAdapter != null) {
									mAdapter.clearProgressBar();
									if (!isFonded) {
										if (SettingsManager.isValue(getActivity(), "show_track_not_found", true)) {
											Toast.makeText(mApp, String.format(getActivity().getString(R.string.track_not_found), track.getFullTitle()), Toast.LENGTH_LONG).show();
										}
										if (mApp.isSyncVK()) {
											mAdapter.playNext();
										}
									}
								}
							}
						});
					}
				}

				@Override
				public void onProgress(final Track track) {
					// Marks success so that onStop does not report the track as not found.
					isFonded = true;
					mAdapter.play(track);
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}

				@Override
				public void onFail(final String errorMessage) {
					// A failure only clears the progress bar, with no toast and no skip to the
					// next track.
					hideActionBarProgress();
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mAdapter != null) {
									mAdapter.clearProgressBar();
								}
							}
						});
					}
				}
			});
			searchManager.run(track);
		} else {
			if (mApp.isSyncVK() == false) {
				if (getActivity() != null)
					confirmGoToVKSettings();
			}
		}
	}

	public IntentFilter getFilter() {
		final IntentFilter filter = new IntentFilter("service");
		filter.addAction("update_link");
		return filter;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reclaims the current play fragment on return, so broadcast messages act on this list
		// again.
		if (mApp != null)
			mApp.setCurrentPlayFragment(this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
	                     int totalItemCount) {
		// Example: page 1 returns 50 rows, so totalItemCount 50 > mPreviousTotal 0. This clears
		// mLoading, stores 50 and moves mCurrentPage to 2, and with mTotalPageCount 3 paging
		// continues.
		if (mLoading) {
			if (totalItemCount > mPreviousTotal) {
				mLoading = false;
				mPreviousTotal = totalItemCount;
				mCurrentPage++;
				// Once the next page number would pass the total page count reported by the last
				// result, paging stops; one more request is still made here for the page now in
				// mCurrentPage when that page exists.
				if (mCurrentPage + 1 > mTotalPageCount) {
					mLastPage = true;
					if (mCurrentPage <= mTotalPageCount)
						runGetAudio();
				}
			}
		}

		if (!mLastPage) {
			// Fires when at most mVisibleThreshold rows lie below the visible ones. With 50 rows,
			// 10 visible and the first visible at 35, 50 - 10 = 40 <= 5 + 35, so page 2 is
			// requested and mLoading blocks repeats until it arrives.
			if (!mLoading && (totalItemCount - visibleItemCount) <= (mVisibleThreshold + firstVisibleItem)) {
				runGetAudio();
				mLoading = true;
			}
		}
	}

	/**
	 * Each call builds a new task; the page fetched is mCurrentPage as read on the worker thread.
	 */
	protected void runGetAudio() {
		GetTracksTask task = new GetTracksTask();
		task.execute();
	}

	private void clearSearchManager() {
		if (searchManager != null)
			searchManager.stop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops a running search and unregisters the receiver registered in onActivityCreated.
		clearSearchManager();
		if (mBroadcastManager != null)
			mBroadcastManager.unregisterReceiver(mMessageReceiver);
	}

	/**
	 * Like updateTrackLink, but searches the whole list. For each found track with a URL it starts
	 * MusicService with the DOWNLOAD action and the URI, name and artist extras; failures are
	 * ignored.
	 */
	private void downloadTracks(final ArrayList<Track> tracks) {
		clearSearchManager();
		if (getActivity() != null && mApp.isSyncOn()) {
			searchManager = new SearchManager(getActivity());
			searchManager.setOnSearchEvent(new SearchManager.SearchEvent() {
				public boolean isFonded;

				@Override
				public void onStart() {
					if (getActivity() != null) {
						if (!Tools.isOnline(getActivity())) {
							Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
						} else {
							showActionBarProgress();
						}
					}
				}

				@Override
				public void onStop() {
					hideActionBarProgress();
				}

				@Override
				public void onProgress(final Track track) {
					isFonded = true;
					final Intent downloadIntent = new Intent(mApp, MusicService.class);
					downloadIntent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
					if (track != null && track.getURL() != null) {
						downloadIntent.putExtra("track_uri", track.getURL());
						downloadIntent.putExtra("track_name", track.getName());
						downloadIntent.putExtra("track_artist", track.getArtist());
						mApp.startService(downloadIntent);
					}
				}

				@Override
				public void onFail(final String errorMessage) {

				}
			});
			searchManager.run(tracks);
		} else {
			if (mApp.isSyncVK() == false) {
				if (getActivity() != null)
					confirmGoToVKSettings();
			}
		}
	}

	/**
	 * Loads one page of mName's loved tracks. The request runs on a separate executor so
	 * doInBackground waits at most 15 seconds; a timeout or any error is logged and yields null.
	 */
	private class GetTracksTask extends AsyncTask<Void, Void, Collection<Track>> {
		/**
		 * Each task gets its own cached thread pool.
		 */
		private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
		private Future<Collection<Track>> mFuture;

		@Override
		protected Collection<Track> doInBackground(Void... params) {
			try {
				mFuture = executor.submit(new Callable<Collection<Track>>() {
					@Override
					public Collection<Track> call() throws Exception {
						final PaginatedResult<de.umass.lastfm.Track> result = User.getLovedTracks(mName, mCurrentPage, "YOUR_LASTFM_API_KEY");
						// These writes happen on the executor thread before the page is returned.
						mTotalItemsCount = result.getPageResults().size();
						mTotalPageCount = result.getTotalPages();
						return Track.toCollection(result.getPageResults());
					}
				});
				// Blocks the task's own thread for up to 15 seconds waiting for the request.
				return mFuture.get(15, TimeUnit.SECONDS);
			} catch (Exception ex) {
				Logger.debug(this, ex);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mFuture != null)
				mFuture.cancel(true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showActionBarProgress();
		}

		@Override
		protected void onPostExecute(Collection<Track> tracks) {
			// Results are dropped when the task was cancelled or the view is gone, but the
			// action-bar progress is hidden in every case.
			if (!isCancelled() && getView() != null && isAdded()) {
				if (tracks == null) {
					// no result: allow the page to be requested again on a later scroll
					mLoading = false;
					// tell the user if the device is offline
					if (getActivity() != null)
						if (Tools.isOnline(getActivity()) == false)
							Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
				} else {
					// show data
					if (mAdapter != null) {
						// Pages are appended, so they accumulate in request order; onScroll then
						// sees the larger count and advances mCurrentPage.
						for (Track track : tracks) {
							mAdapter.add(track);
						}
						mAdapter.notifyDataSetChanged();
					}
				}
			}
			hideActionBarProgress();
			super.onPostExecute(tracks);
		}
	}

	/**
	 * The contextual action mode over the list's checked positions, started by a long-click.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.context_lastfm_friend_inside_menu, menu);
			// The download action appears only when mApp.isCanDownload() is true.
			MenuItem item = menu.findItem(R.id.action_download);
			if (item != null)
				item.setVisible(mApp.isCanDownload());
			return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.action_download:
					// Keys are list positions, so getItemAtPosition maps each position still
					// marked true back to its Track.
					SparseBooleanArray checkedItemPositions = lv.getCheckedItemPositions();
					if (checkedItemPositions != null) {
						ArrayList<Track> selectedTracks = new ArrayList<>();
						for (int i = 0; i < checkedItemPositions.size(); i++) {
							int key = checkedItemPositions.keyAt(i);
							if (checkedItemPositions.get(key)) {
								Track track = (Track) lv.getItemAtPosition(key);
								selectedTracks.add(track);
							}
						}
						downloadTracks(selectedTracks);
					}
					mode.finish();
					break;
				// Each selected track with an artist and a name is loved through its own
				// LastFMLoveTrackTask using the stored Last.fm session. Without Last.fm sync or a
				// session nothing is sent, but the mode still finishes.
				case R.id.action_favorite:
					if (mAdapter != null && mApp != null) {
						if (mApp.isSyncLastFM()) {
							final Session session = mApp.getLastFMSession();
							if (session != null) {
								final SparseBooleanArray checked = lv.getCheckedItemPositions();
								if (checked != null) {
									for (int i = 0; i < checked.size(); i++) {
										int key = checked.keyAt(i);
										if (checked.get(key)) {
											final Track track = (Track) lv.getItemAtPosition(key);
											if (track != null && track.getArtist() != null && track.getName() != null) {
												final String artist = track.getArtist();
												final String trackName = track.getName();
												LastFMLoveTrackTask task = new LastFMLoveTrackTask(session);
												task.setOnLoveListener(new LastFMLoveTrackTask.LoveEvent() {
													@Override
													public void onSuccess(final String trackFullName) {
														// Each listener checks that the fragment is still
														// attached before showing its toast.
														if (getView() != null && isAdded() && getActivity() != null)
															Toast.makeText(getActivity(), getString(R.string.track_was_loved, trackFullName), Toast.LENGTH_SHORT).show();
													}

													@Override
													public void onFail(final Exception ex) {
														if (getView() != null && isAdded() && getActivity() != null && mApp.getApplicationContext() != null) {
															final String message = ex.getMessage();
															if (message != null) {
																Toast.makeText(mApp.getApplicationContext(), message, Toast.LENGTH_LONG).show();
															}
														}
													}
												});
												task.execute(artist, trackName);
											}
										}
									}
								}
							}
						}
					}
					mode.finish(); // Action picked, so close the CAB
					break;
				default:
					return false;
			}
			return true;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the choices unchecks every row, and resetting mActionMode afterwards makes
			// row clicks play tracks again.
			if (lv.getCheckedItemPositions() != null) {
				lv.clearChoices();
				isWasChanged = true;
			}

			if (mAdapter != null) {
				if (isWasChanged) {
					mAdapter.notifyDataSetChanged();
				}
			}
			mActionMode = null;
		}
	};
}
