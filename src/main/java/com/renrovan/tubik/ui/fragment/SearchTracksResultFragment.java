/*
 * Runs a Last.fm track search for the query passed in the fragment's arguments and shows the
 * results in a list that grows page by page as the user scrolls. SearchTracksTask fetches one page
 * on a background executor with a 15-second limit, updates the shared page counters, and either
 * creates the adapter or appends rows to it. onScroll decides when the next task starts, using
 * mLoading, mCurrentPage and mPreviousTotal. Tapping a row plays it through the adapter or first
 * refreshes its link, while a long press starts a multi-select action mode for loving tracks on
 * Last.fm or downloading them. A local broadcast receiver steers playback of the list from
 * "service" messages, and a button toggles a stored YouTube-only preference that sends taps to a
 * YouTube search instead.
 */
package com.renrovan.tubik.ui.fragment;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.task.GetCountryByIPTask;
import com.renrovan.tubik.tools.task.LastFMLoveTrackTask;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.YoutubeSearch;
import com.renrovan.tubik.ui.adapter.SearchTrackListAdapter;

import de.umass.lastfm.Caller;
import de.umass.lastfm.ResponseBuilder;
import de.umass.lastfm.Result;
import de.umass.lastfm.Session;
import de.umass.util.MapUtilities;
import de.umass.xml.DomElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SearchTracksResultFragment extends BaseSearchableFragment implements AbsListView.OnScrollListener {
	
	/**
	 * Created by the first successful fetch and then reused. Null means no results have been shown
	 * yet, which runSearch and many handlers check.
	 */
	private SearchTrackListAdapter mAdapter;
	private TextView tvNotFound;
	private ProgressBar pbLoad;
	/**
	 * Read from the "query" argument in onCreateView and sent as the "track" parameter of each
	 * search.
	 */
	private String mQuery;
	/**
	 * Its tag holds the last tapped Track, which getSelectedYoutubeTitle uses to build the YouTube
	 * query.
	 */
	private ImageView btnYoutube;
	/**
	 * Mirrors the stored "youtube_only" setting. When true, tapping a row opens a YouTube search
	 * instead of playing it.
	 */
	private boolean mIsYoutubePlayOnly;
	private ListView lv;
	/**
	 * Non-null only while the multi-select action mode is shown. onDestroyActionMode resets it so
	 * that taps go back to playing.
	 */
	private ActionMode mActionMode;
	private LocalBroadcastManager mBroadcastManager;
	private BroadcastReceiver mMessageReceiver;
	
	/**
	 * Paging state shared by onScroll and SearchTracksTask. A fetch starts when the last row is
	 * within mVisibleThreshold rows of the visible window, mCurrentPage is the Last.fm page to
	 * request, and mPreviousTotal is the row count seen when the last page arrived.
	 */
	private int mVisibleThreshold = 5, mCurrentPage = 1, mPreviousTotal = 0;
	/**
	 * Starts true because runSearch fetches page 1 before any scroll happens. onScroll clears it
	 * once the row count grows.
	 */
	private boolean mLoading = true;
	/**
	 * Set once the page count is reached, after which onScroll starts no further scroll-driven
	 * fetch.
	 */
	private boolean mLastPage = false;
    /**
     * Both values are overwritten from the totalResults field of each successful response. The
     * page count starts at 1 until the first response arrives.
     */
    private int  mTotalItemsCount = Const.LASTFM_TOTAL_ITEMS_30, mTotalPageCount=1;

	public SearchTracksResultFragment() { }

	/**
	 * Stores the query in the argument bundle so that onCreateView reads it back, also when the
	 * fragment is recreated.
	 */
	public static SearchTracksResultFragment newInstance(String q) {
		SearchTracksResultFragment f = new SearchTracksResultFragment();

		Bundle b = new Bundle();
		b.putString("query", q);
		f.setArguments(b);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_search_tracks, container, false);
		if (rootView != null) {
			// Fragments built through newInstance carry this argument, so getArguments is non-null
			// for them.
			mQuery = getArguments().getString("query");
			lv = (ListView) rootView.findViewById(R.id.listResult);

			tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound);
			pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);

			btnYoutube = (ImageView) rootView.findViewById(R.id.btnYoutube);
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Pairs with the registration in onActivityCreated, so a destroyed view no longer receives
		// playback broadcasts.
		if (mBroadcastManager != null) mBroadcastManager.unregisterReceiver(mMessageReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
        // Registers this fragment as the current play source each time it returns to the front. It
        // calls runZaycevAuth only when the device is online and no token is held yet.
        if(mApp != null){
            mApp.setCurrentPlayFragment(this);

            boolean isOnline = mApp.checkConnection();
            if (isOnline && mApp.getZaycevToken() == null)
                mApp.runZaycevAuth();
        }
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// onScroll drives paging, so it must be attached before any results arrive.
		lv.setOnScrollListener(this);

		// Reads the stored preference each time the view is built, so the button icon matches it.
		mIsYoutubePlayOnly = SettingsManager.isValue(getActivity(), "youtube_only", false);
		toggleYoutubeState();

		btnYoutube.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap while YouTube-only is on turns it off and saves that. Otherwise the tap
				// opens a YouTube search for the tapped track or for the query.
				if (mIsYoutubePlayOnly) {
					// disable youtube only option
					mIsYoutubePlayOnly = false;
					SettingsManager.setValue(getActivity(), "youtube_only", mIsYoutubePlayOnly);

					toggleYoutubeState();
				} else {
					openYoutubeSearch();
				}
			}
		});
		btnYoutube.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Inverts the stored value rather than the field, then saves it, updates the icon
				// and vibrates as feedback.
				mIsYoutubePlayOnly = !SettingsManager.isValue(getActivity(), "youtube_only", false);
				SettingsManager.setValue(getActivity(), "youtube_only", mIsYoutubePlayOnly);

				toggleYoutubeState();
				Tools.vibrate(getActivity().getApplicationContext());

				return true;
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Fetches only while no adapter exists, so the results already loaded are not fetched again.
		// An existing adapter is attached to the new list view instead.
		runSearch();

		mApp.setCurrentPlayFragment(this);

		// Handles two actions. For "service", the "status" extra picks a step: 1 and 2 play the
		// adapter's next track if this fragment is the current play source, refreshing the link
		// first when the track cannot be downloaded yet. 3 and 4 play the previous track or pause.
		// 5 runs a country lookup and shows a toast when it returns "us" while online. 6 resets
		// the base class's mSearchTryCount. For "update_link", a non-empty "track_uri" becomes the
		// URL of the adapter's selected track.
		mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String aAction = intent.getAction();

                // Broadcasts can arrive after the view is gone, so nothing is touched unless the
                // fragment is attached and still has a view.
                if (aAction != null && isAdded() && getView() != null) {
                    if (aAction.compareTo("service") == 0 && mAdapter != null) {
                        int aState = intent.getIntExtra("status", -1);

                        switch (aState) {
                            case 1:
                            case 2:
                                if (mApp.compareFragmentToPlay(getFragmentName()) && mAdapter != null && mAdapter.getCount() > 0) {
                                    Track track = mAdapter.getNextTrack();
                                    if (track != null) {
                                        if (track.isDownloadAvailable()) {
                                            mAdapter.play(track);
                                        } else {
                                            // update link
                                            mAdapter.setProgressBar(mAdapter.getPosition(track));
                                            updateTrackLink(track);
                                        }
                                    }
                                }
                                break;
                            case 3:
                                if (mApp.compareFragmentToPlay(getFragmentName())) {
                                    mAdapter.playPrevious();
                                }
                                break;
                            case 4:
                                if (mApp.compareFragmentToPlay(getFragmentName())) {
                                    mAdapter.pause();
                                }
                                break;
                            case 5:
                                GetCountryByIPTask task = new GetCountryByIPTask();
                                task.setOnResultListener(new GetCountryByIPTask.OnResultListener() {
                                    @Override
                                    public void onComplete(String country) {
                                        // The toast appears only while the fragment still has an
                                        // activity and the device is online.
                                        if (getActivity() != null && Tools.isOnline(getActivity()) && country.compareTo("us") == 0) {
                                            Toast.makeText(getActivity(), getString(R.string.us_server_io_error), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                                task.execute(getString(R.string.infodb_id));
                                break;
                            case 6:
                                mSearchTryCount = 0;
                                break;
                        }
                    } else if (aAction.compareTo("update_link") == 0 && intent.hasExtra("track_uri") && mAdapter != null && getView() != null && isAdded()) {
                        Track track = mAdapter.getSelectedTrack();
                        if (track != null) {
                            String uri = intent.getStringExtra("track_uri");
                            // An empty or missing URI leaves the track's current URL unchanged.
                            if (uri != null && uri.length() > 0)
                                track.setURL(uri);
                        }
                    }
                }
            }
		};

		mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		mBroadcastManager.registerReceiver(mMessageReceiver, getFilter());
	}

	/**
	 * onReceive sees only actions listed in this filter, so any new action handled there must also
	 * be added here.
	 */
	public IntentFilter getFilter() {
		IntentFilter filter = new IntentFilter("service");
		filter.addAction("update_link");

		return filter;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// While a fetch is pending, a larger row count than last time means its page has arrived.
		// Loading then ends and the page counter moves on.
		if (mLoading) {
			if (totalItemCount > mPreviousTotal) {
				mLoading = false;
				mPreviousTotal = totalItemCount;
				mCurrentPage++;
				// Runs once the latest page has arrived. If the next page number would pass the
				// page count, mark the list as finished and fire one final fetch for the page just
				// advanced to, if that page exists. For example, 65 total results at 30 per page
				// gives 3 pages. After page 1 arrives, mCurrentPage becomes 2 and 3 > 3 is false.
				// After page 2 arrives, mCurrentPage becomes 3 and 4 > 3 is true.
				if(mCurrentPage+1 > mTotalPageCount){
                    mLastPage = true;
                    if (mCurrentPage <= mTotalPageCount) {
                        SearchTracksTask task = new SearchTracksTask();
                        task.execute();
                    }
                }
			}
		}

		// Starts the next page when the rows below the visible window are no more than the
		// threshold. For example, with 30 rows, 10 visible and the first visible at 16, 30 - 10 =
		// 20 and 16 + 5 = 21, so 20 <= 21 starts a fetch. mLoading then blocks another fetch until
		// the row count grows.
		if (!mLastPage && !mLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + mVisibleThreshold)) {
			SearchTracksTask task = new SearchTracksTask();
			task.execute();
			mLoading = true;
		}
	}

	private void openYoutubeSearch() {
		String title = getSelectedYoutubeTitle();

		// Passes the chosen title to the YouTube search screen as its "query" extra.
		Intent youtubeSearchActivity = new Intent(mApp, YoutubeSearch.class);
		youtubeSearchActivity.putExtra("query", title);
		startActivity(youtubeSearchActivity);
	}

	private void toggleYoutubeState() {
		if (mIsYoutubePlayOnly) {
			btnYoutube.setImageResource(R.drawable.ic_launcher_youtube_only);
		} else {
			btnYoutube.setImageResource(R.drawable.ic_launcher_youtube);
		}
	}

	/**
	 * Prefers "artist - name" of the last tapped track, for example "Artist - Song". It falls back
	 * to the search query when no track has been tapped.
	 */
	private String getSelectedYoutubeTitle() {
		if (btnYoutube.getTag() != null && btnYoutube.getTag() instanceof Track) {
			Track track = (Track) btnYoutube.getTag();
			if (track != null) {
				return String.format("%s - %s", track.getArtist(), track.getName());
			}
		}
		return mQuery;
	}

	/**
	 * Called once, right after onPostExecute creates the adapter, so pages appended later reuse
	 * these listeners.
	 */
	private void initAdapterEvents() {
		mAdapter.setOnItemClickListener(new SearchTrackListAdapter.OnItemClickListener() {
			@Override
			public void onItemLongClick(int position, Track model) {
				// A long press starts selection mode only when it is not already on, and checks
				// the pressed row as the first selection.
				if (mActionMode == null) {
					mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(mActionModeCallback);
					Tools.vibrate(getActivity().getApplicationContext());
					checkListViewActionItem(position);
				}
			}

			@Override
			public void onItemClick(int position, Track model) {
				// The tapped track is remembered on the YouTube button even in selection mode, so
				// a later YouTube search uses its title.
				btnYoutube.setTag(model);

				if (mActionMode == null) {
					if (mAdapter != null) {
						if (mIsYoutubePlayOnly) {
							openYoutubeSearch();
						} else {
							// A track that can be downloaded plays at once. Otherwise its row
							// shows progress and its link is refreshed first.
							if (model.isDownloadAvailable()) {
								mAdapter.play(model);
							} else {
								mAdapter.setProgressBar(position);
								updateTrackLink(model);
							}
						}
					}
				} else {
					checkListViewActionItem(position);
				}
			}

			// Toggles the row's checked state and deletes unchecked keys from the sparse array, so
			// its size equals the number of checked rows. When that count reaches zero the action
			// mode ends. Otherwise the title shows the count followed by the selected string.
			private void checkListViewActionItem(int position) {
				// check also actionBar
				SparseBooleanArray aCheckedArray = lv.getCheckedItemPositions();
				if (aCheckedArray != null) {
					boolean aIsChecked = !aCheckedArray.get(position);
					lv.setItemChecked(position, aIsChecked);
					if (!aIsChecked) {
						lv.getCheckedItemPositions().delete(position);
					}

					aCheckedArray = lv.getCheckedItemPositions();

					if(aCheckedArray.size()==0){
                        mActionMode.finish();
                    }else{
                        mActionMode.setTitle(aCheckedArray.size() + " " + getString(R.string.selected));
                    }
				}
			}
		});
	}

	/**
	 * Callback for the multi-select mode started on long press. It reads the list's checked
	 * positions and clears them when the mode ends.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.context_search_tracks_menu, menu);
			MenuItem aBtnDownload = menu.findItem(R.id.action_download);
			if(aBtnDownload != null){
                // show download menu item
                aBtnDownload.setVisible(mApp.isCanDownload());
            }
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.action_favorite:

				// Loving needs Last.fm sync turned on and a session. Without either, the mode
				// still closes and nothing is sent.
				if (mAdapter != null && mApp != null && mApp.isSyncLastFM()) {
					Session session = mApp.getLastFMSession();
					if (session != null) {
						// last.fm love
						SparseBooleanArray aCheckedArray = lv.getCheckedItemPositions();

						if (aCheckedArray != null) {
							// Starts one love task per checked row that has both an artist and a
							// name. Rows missing either are skipped.
							for (int i = 0; i < aCheckedArray.size(); i++) {
								int aKey = aCheckedArray.keyAt(i);
								if (aCheckedArray.get(aKey)) {
									Track track = ((Track) lv.getItemAtPosition(aKey));
									if (track != null && track.getArtist() != null && track.getName() != null) {
										String artist = track.getArtist();
										String name = track.getName();

										LastFMLoveTrackTask aLoveTask = new LastFMLoveTrackTask(session);
										aLoveTask.setOnLoveListener(new LastFMLoveTrackTask.LoveEvent() {

											@Override
											public void onSuccess(String trackFullName) {
												// Results arrive asynchronously, so the toast is
												// shown only if the fragment is still attached.
												if (getView() != null && isAdded() && getActivity() != null) {
													Toast.makeText(getActivity(), getString(R.string.track_was_loved, trackFullName), Toast.LENGTH_SHORT).show();
												}
											}

											@Override
											public void onFail(Exception e) {
												if (getView() != null && isAdded() && getActivity() != null && mApp.getApplicationContext() != null) {
													String error = e.getMessage();
													if (error != null) {
														Toast.makeText(mApp.getApplicationContext(), error, Toast.LENGTH_LONG).show();
													}
												}
											}
										});
										aLoveTask.execute(artist, name);
									}
								}
							}
						}
					}
				}

				mode.finish();
				break;
			case R.id.action_download:
				// Collects the track of each checked row into one list and passes that list to
				// downloadTracks in a single call.
				SparseBooleanArray aCheckedArray = lv.getCheckedItemPositions();
				if (aCheckedArray != null) {
					ArrayList<Track> aTracks = new ArrayList<Track>();
					for (int i = 0; i < aCheckedArray.size(); i++) {
						int aKey = aCheckedArray.keyAt(i);
						if (aCheckedArray.get(aKey)) {
							Track track = (Track) lv.getItemAtPosition(aKey);
							aTracks.add(track);
						}
					}
					downloadTracks(aTracks);
				}
				mode.finish();
				break;
			default:
				return false;
			}

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the checks and refreshing the adapter removes the selection highlight.
			// Setting mActionMode to null makes taps play again.
			if (lv.getCheckedItemPositions() != null) lv.getCheckedItemPositions().clear();
			if (mAdapter != null) mAdapter.notifyDataSetChanged();
			mActionMode = null;
		}
	};

	@Override
	protected void onInitVK() {
		// After the base class's onInitVK runs, a pending mNotUpdatedTrack is passed to
		// updateTrackLink again.
		super.onInitVK();
		
		if(mNotUpdatedTrack != null){
			updateTrackLink(mNotUpdatedTrack);
		}
	}

	private void runSearch() {
		if (mAdapter == null) {
			SearchTracksTask task = new SearchTracksTask();
			task.execute();
		} else {
			lv.setAdapter(mAdapter);
		}
	}

	/**
	 * Fetches one results page per run. Each fetch creates a new instance, and the request reads
	 * mCurrentPage when it is built.
	 */
	private class SearchTracksTask extends AsyncTask<Void, Void, Collection<Track>> {
		private Future<Collection<Track>> mFuture;

		/**
		 * Each task owns its own pool and shuts it down in the finally block of doInBackground.
		 */
		private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());

		@Override
		protected Collection<Track> doInBackground(Void... params) {
			Collection<Track> aResutls = null;
			try {
                // Runs the search on the executor so that mFuture.get can bound the wait at 15
                // seconds.
                mFuture = executor.submit(new Callable<Collection<Track>>() {
					@Override
					public Collection<Track> call() throws Exception {
                        Collection<de.umass.lastfm.Track> results = search(null);
                        return Track.toCollection(results);
					}
				});
				// A timeout, failure or interrupt is logged and leaves the result null, which
				// onPostExecute shows as not found.
				aResutls = mFuture.get(15, TimeUnit.SECONDS);
			} catch (ExecutionException e) {
				Logger.debug(this, e);
			} catch (InterruptedException e) {
				Logger.debug(this, e);
			} catch (Exception e) {
				Logger.debug(this, e);
			} finally {
				executor.shutdownNow();
			}

			return aResutls;
		}

		/**
		 * The artist parameter is added only when non-null. doInBackground passes null, so only
		 * the track title is searched.
		 */
		public Collection<de.umass.lastfm.Track> search(String artist) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("track", mQuery);
            // The page number comes from the shared mCurrentPage, and the limit matches the page
            // size used to compute mTotalPageCount.
            params.put("page", String.valueOf(mCurrentPage));
            params.put("limit", String.valueOf(Const.LASTFM_TOTAL_ITEMS_30));
            MapUtilities.nullSafePut(params, "artist", artist);

            Result result = Caller.getInstance().call("track.search", "YOUR_LASTFM_API_KEY",params);
            // A failed call returns an empty list, not null, so onPostExecute treats it as a page
            // with no tracks.
            if(!result.isSuccessful()) return Collections.emptyList();

            // Runs before buildCollection so that the track parser never meets non-integer
            // streamable text.
            result = fixStreamableAttributeIfValueIsNotInteger(result);

            DomElement element = result.getContentElement().getChild("trackmatches");
            // do count pages
            try{
                // Overwrites the shared totals on each page. If the total is missing or not a
                // number, the error is logged and the previous counts stay.
                mTotalItemsCount = Integer.valueOf(result.getContentElement().getChild("opensearch:totalResults").getText());
                // Division rounded up. For example, 65 results at 30 per page gives 3 pages, and an
                // exact multiple such as 60 gives 2.
                mTotalPageCount = (mTotalItemsCount + Const.LASTFM_TOTAL_ITEMS_30 - 1)/Const.LASTFM_TOTAL_ITEMS_30;
            }catch(Exception e){
                if(getActivity() != null){
                    Logger.error(getActivity(), e);
                }
            }


            return ResponseBuilder.buildCollection(element, de.umass.lastfm.Track.class);

        }

        /**
         * Clears "streamable" values that are not integers so the response can be parsed.
         *
         * @param result HTTP request result
         * @return Fixed XML.
         */
        private Result fixStreamableAttributeIfValueIsNotInteger(Result result) {
            // Edits the response document in place and returns the same Result. A value such as
            // "yes" becomes empty text, while "0" or "1" stays as it is.
            NodeList nl = result.getResultDocument().getElementsByTagName("streamable");
            if(nl!= null) {
                for (int i = 0; i < nl.getLength(); i++) {
                    Node e = nl.item(i);
                    if(e != null){
                        String streamable = nl.item(i).getTextContent();
                        if(streamable != null){
                            try{
                                Integer.parseInt(streamable);
                            }catch(Exception ex){
                                nl.item(i).setTextContent("");
                            }
                        }
                    }
                }
            }
            return result;
        }

		@Override
		protected void onCancelled() {
			super.onCancelled();

			// Cancelling the future interrupts the search that is still running when the task is
			// cancelled.
			if (mFuture != null) mFuture.cancel(true);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows both progress indicators and hides the not-found text while a page loads.
			showActionBarProgress();
			pbLoad.setVisibility(View.VISIBLE);
			tvNotFound.setVisibility(View.GONE);
		}

		@Override protected void onPostExecute(Collection<Track> aTracks) {
			// Leaves the views alone if the task was cancelled or the fragment has lost its view.
			if (!isCancelled() && getView() != null && isAdded()) {
                if (aTracks == null) {
                    if (getActivity() != null) {
                        if (!Tools.isOnline(getActivity()))
                            Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();

                        tvNotFound.setVisibility(View.VISIBLE);
                    }
                } else {
                    // The first non-null result creates the adapter and its listeners. Later pages
                    // are appended in order.
                    if (mAdapter == null) {
                        mAdapter = new SearchTrackListAdapter(getActivity(), R.layout.row_search_tracks_item, aTracks);
                        lv.setAdapter(mAdapter);

                        initAdapterEvents();
                    } else {
                        for (Track r : aTracks) {
                            mAdapter.add(r);
                        }

                        mAdapter.notifyDataSetChanged();
                    }

                    // The not-found text appears only when the list holds no rows, so an empty
                    // later page leaves the existing results shown.
                    if ((mAdapter != null && mAdapter.getCount() == 0) || (mAdapter == null && aTracks.size() == 0)) {
                        tvNotFound.setVisibility(View.VISIBLE);
                    }
                }
            }

			// A later page that added no rows may be requested again on the next scroll.
			if (mAdapter != null && mAdapter.getCount() > 0 && (aTracks == null || aTracks.isEmpty())) {
				mLoading = false;
			}

			// Both progress indicators are hidden even when the view updates above were skipped.
			hideActionBarProgress();
			pbLoad.setVisibility(View.INVISIBLE);

			super.onPostExecute(aTracks);
		}
	}

	@Override
	protected void onSearchClearProgress() {
		// After the base class's handling, also clears the row progress bar through the adapter.
		super.onSearchClearProgress();
		
		if(mAdapter != null){
			mAdapter.clearProgressBar();
		}
	}

	@Override
	protected void onSearchNext() {
		// After the base class's handling, moves playback to the adapter's next track.
		super.onSearchNext();
		
		if(mAdapter != null){
			mAdapter.playNext();
		}
	}

	@Override
	protected void onSearchFound(Track result) {
		// Plays the track the base class found, then refreshes the list so the rows reflect it.
		super.onSearchFound(result);

		mAdapter.play(result);
		
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
	}
}
