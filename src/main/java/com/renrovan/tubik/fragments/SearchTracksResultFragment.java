/*
 * Shows a paged list of Last.fm track.search results for a query passed in the fragment arguments,
 * and lets the user play, download, love or look up those tracks on YouTube. SearchTracksTask
 * fetches one page per run on a background executor; the first run builds SearchTrackListAdapter
 * and later runs append to it, while onScroll decides when the next page is requested. A track
 * without a ready link is played through updateTrackLink, which uses a SearchManager, and only the
 * latest SearchManager is kept. Player events arrive as local broadcasts, registered in
 * onActivityCreated and removed in onDestroyView, and a long press starts a multi-select action
 * mode for bulk love or download.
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
import com.renrovan.tubik.adapters.SearchTrackListAdapter;
import com.renrovan.tubik.player.MusicService;
import com.renrovan.tubik.tasks.GetCountryByIPTask;
import com.renrovan.tubik.tasks.LastFMLoveTrackTask;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.SearchManager;
import com.renrovan.tubik.tools.SettingsManager;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.Track;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.YoutubeSearch;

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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SearchTracksResultFragment extends BaseFragment implements AbsListView.OnScrollListener {

	private String mQuery;
	private ListView lv;
	private TextView tvNotFound;
	private ProgressBar pbLoad;
	private ImageView btnYoutube;
	private ActionMode mActionMode;
	private SearchTrackListAdapter mAdapter;
	
	/**
	 * Track whose link lookup was put off because sync was off; onInitVK retries it.
	 */
	private Track mNotUpdatedTrack;
	
	/**
	 * When true, a tap on a row opens the YouTube search instead of playing; mirrored in the
	 * "youtube_only" setting.
	 */
	private boolean mIsYoutubePlayOnly;
	
	private LocalBroadcastManager mBroadcastManager;
	
	// The minimum amount of items to have below your current scroll position before loading more.
	private int mVisibleThreshold = 5;
	// The current page of data you have loaded
	private int mCurrentPage = 1;
	// The total number of items in the dataset after the last load
	private int mPreviousTotal = 0;
	// True if we are still waiting for the last set of data to load.
	private boolean mLoading = true;
	
	/**
	 * Set once onScroll has requested the final page, after which no more pages are loaded.
	 */
	private boolean mLastPage = false;
	
	/**
	 * Total result count from the last successful search response, used only to derive
	 * mTotalPageCount.
	 */
	private int mTotalItemsCount = Const.LASTFM_TOTAL_ITEMS_30;
	/**
	 * Page count derived in search from totalResults; with 95 results and a page size of 20,
	 * integer division gives 4 + 1 = 5.
	 */
	private int mTotalPageCount = 1;
	
	/**
	 * The latest SearchManager, kept so clearSearchManager can stop it before a new lookup or when
	 * the view is destroyed.
	 */
	private SearchManager searchManager;

	/**
	 * The query travels in the argument bundle, so it survives fragment recreation; onCreateView
	 * reads it back under the same "query" key.
	 */
	public static SearchTracksResultFragment newInstance(String q){ 
		SearchTracksResultFragment f=new SearchTracksResultFragment(); 
		Bundle args = new Bundle(); 
		args.putString("query", q); 
		f.setArguments(args); 
		return f; 
	} 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_search_tracks, container, false);

		if (rootView != null)
		{
			// getArguments() is non-null only for instances made through newInstance.
			mQuery = getArguments().getString("query");
			lv = (ListView) rootView.findViewById(R.id.listResult);
			tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound);
			pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);
			btnYoutube = (ImageView) rootView.findViewById(R.id.btnYoutube);
		}

		return rootView;
	}
	
	/**
	 * Drives the multi-select mode started by a long press; the checked rows of lv are the
	 * selection.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.context_search_tracks_menu, menu);
			MenuItem downloadItem = menu.findItem(R.id.action_download);
			if (downloadItem != null)
				downloadItem.setVisible(mApp.isCanDownload());
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// False tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean result = true;
			switch (item.getItemId()){
				// Sends a Last.fm love request for every checked row, but only when Last.fm sync
				// is on and a session exists; otherwise the mode just closes.
				case R.id.action_favorite:
					if (mAdapter != null && mApp != null)
					{
						if (mApp.isSyncLastFM()) {
							Session session = mApp.getLastFMSession();
							if (session != null)
							{
								SparseBooleanArray checked = lv.getCheckedItemPositions();
								if (checked != null)
								{
									for (int i=0; i<checked.size(); i++) {
										int position = checked.keyAt(i);

										// The array can keep entries whose value is false, so each
										// key is checked before use.
										if (checked.get(position)) {
											
											Track track = (Track)lv.getItemAtPosition(position);
											if (track != null && track.getArtist()!=null && track.getName()!=null)
											{
												final String artist = track.getArtist();
												final String title = track.getName();
												LastFMLoveTrackTask loveTask = new LastFMLoveTrackTask(session);
												loveTask.setOnLoveListener(new LastFMLoveTrackTask.LoveEvent() {
													
													@Override
													public void onSuccess(String fullTrackName) {
														// The callback can arrive after the fragment has
														// left its activity, so the toast is shown only
														// while it is still attached.
														if (getView()!=null && isAdded() && getActivity()!=null)
														{
															Toast.makeText(getActivity(), getString(R.string.track_was_loved, fullTrackName), Toast.LENGTH_SHORT).show();
														}
													}
													
													@Override
													public void onFail(Exception ex) {
														if (getView()!=null && isAdded() && getActivity()!=null && mApp.getApplicationContext()!=null)
														{
															String error = ex.getMessage();
														
															if (error!=null)
																Toast.makeText(mApp.getApplicationContext(), error, Toast.LENGTH_LONG).show();
														}
													}
												});
												loveTask.execute(new String[] { artist, title });
												
											}
										}
									}
								}
							}
						}
					}
					mode.finish();
					break;
				// Gathers every checked track and hands the list to downloadTracks, which looks up
				// a link for each one.
				case R.id.action_download:
					SparseBooleanArray selected = lv.getCheckedItemPositions();
					if (selected != null)
					{
						ArrayList<Track> trackList = new ArrayList<Track>();
						for (int i=0; i<selected.size(); i++) {
							int position = selected.keyAt(i);
							if (selected.get(position)) {
								Track dTrack = (Track)lv.getItemAtPosition(position);
								trackList.add(dTrack);
							}
						}
						
						downloadTracks(trackList);
					}
					mode.finish();
					break;
				default:
					result = false;
					break;
			}
			return result;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the checks and notifying the adapter removes the selection highlight;
			// nulling mActionMode lets the next long press start a new mode.
			if (lv.getCheckedItemPositions() != null)
				lv.getCheckedItemPositions().clear();
			
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();

			mActionMode = null;
		}
	};
	
	@Override
	protected void onInitVK()
	{
		super.onInitVK();
		// Retries a link lookup that was deferred in updateTrackLink.
		if (mNotUpdatedTrack!=null)
			updateTrackLink(mNotUpdatedTrack);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops any running lookup and removes the receiver registered in onActivityCreated, so no
		// callback touches the destroyed views.
		clearSearchManager();
		if (mBroadcastManager != null)
			mBroadcastManager.unregisterReceiver(mMessageReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mApp != null)
		{
			// Marks this fragment as the playing source; the receiver acts on next, previous and
			// pause only while compareFragmentToPlay matches it.
			mApp.setCurrentPlayFragment(this);		
			
			if (mApp.checkConnection()){
				// Init zaycev.net authorization if it needed
				if (mApp.getZaycevToken()==null){
					mApp.runZaycevAuth();
			    }
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		lv.setOnScrollListener(this);
		
		// The stored flag is read before the icon is set so the button matches the saved mode.
		mIsYoutubePlayOnly = SettingsManager.isValue(getActivity(), "youtube_only", false);
		toggleYoutubeState();
		
		btnYoutube.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap on the button while YouTube-only mode is on turns the mode off instead of
				// opening the search.
				if (mIsYoutubePlayOnly)
				{
					mIsYoutubePlayOnly = false;
					SettingsManager.setValue(getActivity(), "youtube_only", mIsYoutubePlayOnly);
					toggleYoutubeState();
				}
				else
					openYoutubeSearch();
			}
		});
		
		btnYoutube.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// A long press flips the stored flag, so it works even if mIsYoutubePlayOnly is
				// out of step with the setting.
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
		// The search starts before the receiver is registered; runSearch reuses the existing
		// adapter when the view is recreated.
		runSearch();
		mApp.setCurrentPlayFragment(this);
		
		mMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Broadcasts can still arrive after the view is gone, so they are ignored unless
				// the fragment is attached with a view.
				if (action != null && isAdded() && getView()!=null)
				{
					if (action.compareTo("service") == 0 && mAdapter != null)
					{
						int playerEvent = intent.getIntExtra("status", -1);
						switch(playerEvent)
						{
							// Status 1 and 2 move to the adapter's next track: it plays at once if
							// its link is ready, otherwise its row shows progress while
							// updateTrackLink finds a link.
							case 1:
							case 2:

								if (mApp.compareFragmentToPlay(getFragmentName()) && mAdapter != null && mAdapter.getCount() > 0)
								{
									Track next = mAdapter.getNextTrack();
									if (next != null)
									{
										if (next.isDownloadAvailable())
											mAdapter.play(next);
										else{
											mAdapter.setProgressBar(mAdapter.getPosition(next));
											updateTrackLink(next);
										}
									}

								}
								break;

							case 3:

								if (mApp.compareFragmentToPlay(getFragmentName()))
									mAdapter.playPrevious();

								break;
								
							case 4:

								if (mApp.compareFragmentToPlay(getFragmentName()))
									mAdapter.pause();

								break;

							// Status 5 runs a country lookup and shows an error toast only when
							// the device is online and the result is "us".
							case 5:

								GetCountryByIPTask task = new GetCountryByIPTask();
								task.setOnResultListener(new GetCountryByIPTask.OnResultListener() {

									@Override
									public void onComplete(String result) {
										if (getActivity() != null)
										{
											if (Tools.isOnline(getActivity()) && result.compareTo("us") == 0)
											{
												String errorMsg = getString(R.string.us_server_io_error);
												Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
											}
										}
									}
								});
								task.execute(getString(R.string.infodb_id)); 
								break;

						}
					} else if (action.compareTo("update_link") == 0 && intent.hasExtra("track_uri") && mAdapter != null && getView()!=null && isAdded())
					{
						// An "update_link" broadcast sets the new URI on the adapter's selected
						// track; a null or empty URI is ignored.
						Track track = mAdapter.getSelectedTrack();
						if (track != null)
						{
							String uri = intent.getStringExtra("track_uri");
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
	 * Both actions must be in the filter or onReceive never sees them.
	 */
	public IntentFilter getFilter() {
		IntentFilter filter = new IntentFilter("service");
		filter.addAction("update_link");
		return filter;
	}
	
	/**
	 * Download selected tracks
	 * @param tracksList collection of tracks 
	 */
	
	private void downloadTracks(ArrayList<Track> tracksList)
	{
		// Stops any earlier lookup so callbacks from two SearchManagers do not mix.
		clearSearchManager();
		
		if (getActivity()!=null && mApp.isSyncOn())
		{
			searchManager = new SearchManager(getActivity());
			searchManager.setOnSearchEvent(new SearchManager.SearchEvent() {
				// Set on the first found track but never read in this listener.
				boolean isFonded = false;

				@Override
				public void onStart() {
					if (getActivity()!=null)
					{
						if (!Tools.isOnline(getActivity()))
						{
							Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
						} else 
							showActionBarProgress();
					}
				}

				@Override
				public void onStop() {
					hideActionBarProgress();
					
				}

				// Each track the search resolves is sent to MusicService as a DOWNLOAD intent with
				// its URI, name and artist; a track with no URL is skipped.
				@Override
				public void onProgress(Track track) {
					isFonded = true;
					Intent downloadIntent = new Intent(mApp, MusicService.class);
					downloadIntent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");	
					
					if (track!=null && track.getURL()!=null)
					{
						downloadIntent.putExtra("track_uri", track.getURL());
						downloadIntent.putExtra("track_name", track.getName());
						downloadIntent.putExtra("track_artist", track.getArtist());
						
						mApp.startService(downloadIntent);
					}
					
				}

				@Override
				public void onFail(String event) {
		
				}
			});
			// When sync is off, nothing is searched; the settings prompt appears only if isSyncVK
			// is also false.
			searchManager.run(tracksList);
		} else if (!mApp.isSyncVK() && getActivity() != null)
		{
			confirmGoToVKSettings();
		}		
	}
	
	/**
	 * Update link for selected track from list and play it
	 * @param track selected track object 
	 */
	
	private void updateTrackLink(Track track)
	{
		// Only one lookup runs at a time; a new tap stops the lookup for the previous track.
		clearSearchManager();
		
		if (getActivity()!=null && mApp.isSyncOn())
		{
			searchManager = new SearchManager(getActivity());
			searchManager.setOnSearchEvent(new SearchManager.SearchEvent() {
				boolean isFonded = false;
				
				@Override
				public void onStart() {
					if (getActivity()!=null)
					{
						if (!Tools.isOnline(getActivity()))
						{
							Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
						} else
							showActionBarProgress();
					}				
				}

				// Runs when the search ends; progress and toasts are handled on the UI thread, and
				// if no link was found the user is told, when the "show_track_not_found" setting
				// allows it, and playback moves to the next track when isSyncVK is true.
				@Override
				public void onStop() {
					hideActionBarProgress();
					
					if (getActivity() != null)
					{
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (mAdapter != null)
								{
									mAdapter.clearProgressBar();
									if (!isFonded)
									{
										if (SettingsManager.isValue(getActivity(), "show_track_not_found", true))
											Toast.makeText(mApp, String.format(getActivity().getString(R.string.track_not_found), track.getFullTitle()), Toast.LENGTH_LONG).show();
										if (mApp.isSyncVK())
											mAdapter.playNext();
									}
								}
							}
						});
					}
				}

				// A found link plays the track at once and refreshes the rows.
				@Override
				public void onProgress(Track track) {
					isFonded = true;
					mAdapter.play(track);
					if (mAdapter != null)
						mAdapter.notifyDataSetChanged();
				}

				// On failure only the progress indicators are cleared; no message is shown and
				// playback does not advance.
				@Override
				public void onFail(String event) {
					hideActionBarProgress();
					
					if (getActivity() != null)
					{
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (mAdapter != null)
									mAdapter.clearProgressBar();
							}
						});
					}
				}
			});
			searchManager.run(track);
		} else if (!mApp.isSyncVK() && getActivity() != null){
			// Remember the track so its link can be updated once VK is initialised
			mNotUpdatedTrack = track;
			
			confirmGoToVKSettings();
		}			
	}
	
	/**
	 * Run the search if no results have been loaded yet
	 */
	
	private void runSearch() {
		// A surviving adapter means results were already loaded, so it is just attached to the new
		// ListView instead of searching again.
		if (mAdapter==null){
			SearchTracksTask task = new SearchTracksTask();
			task.execute();
		} else
			lv.setAdapter(mAdapter);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	/**
	 * Endless paging: mLoading stays true until the list grows past mPreviousTotal, then the page
	 * counter advances and a new page is requested once fewer than mVisibleThreshold rows remain
	 * below the visible ones.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// With 3 pages, the first load makes mCurrentPage 2, and 3 > 3 is false; after page 2
		// arrives, mCurrentPage is 3 and 4 > 3 is true, so mLastPage is set and page 3 is fetched
		// as the final request.
		if (mLoading) {
			if (totalItemCount > mPreviousTotal) {
				mLoading = false;
				mPreviousTotal = totalItemCount;
				
				mCurrentPage++;
				if (mCurrentPage+1 > mTotalPageCount)
				{
					mLastPage = true;
					new SearchTracksTask().execute();
				}
			}
		}
		
		if (!mLastPage){
			// For example, with 20 rows, 8 visible and the first visible at 7, 20 - 8 = 12 <= 7 +
			// 5, so the next page, numbered mCurrentPage, is requested.
			if (!mLoading && (totalItemCount - visibleItemCount)<=(firstVisibleItem + mVisibleThreshold)) {
				SearchTracksTask task = new SearchTracksTask();
				task.execute();
				mLoading = true;
			}		
		}
	}
	
	private class SearchTracksTask extends AsyncTask<Void, Void, Collection<Track>>
	{
		/**
		 * Each task has its own pool, so the Future can be cancelled on its own when the task is
		 * cancelled.
		 */
		private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
		private Future<Collection<Track>> mFuture;

		@Override
		protected Collection<Track> doInBackground(Void... params) {
			Collection<Track> result = null;
			try{
				mFuture = executor.submit(new Callable<Collection<Track>>(){

					@Override
					public Collection<Track> call() throws Exception {
						return Track.toCollection(search(null));
					}
				});
				
				// Waits at most 15 seconds; a timeout or any error from the search is logged and
				// null is returned, which onPostExecute shows as no results.
				result = mFuture.get(15L, TimeUnit.SECONDS);
				
			} catch (Exception ex){
				Logger.debug(this, ex);
			}

			return result;
		}
		
		/**
		 * The only caller passes null for artist, so the request has the query, the current page
		 * and the page size.
		 */
		public Collection<de.umass.lastfm.Track> search(String artist) {
			Map<String,String> params = new HashMap<String,String>();
			params.put( "track", mQuery);
			params.put( "page", String.valueOf(mCurrentPage));
			params.put( "limit", String.valueOf(Const.LASTFM_TOTAL_ITEMS_30));

			MapUtilities.nullSafePut(params, "artist", artist);

			Result result = Caller.getInstance().call("track.search", "YOUR_LASTFM_API_KEY", params);

			Collection<de.umass.lastfm.Track> response;
			// A failed call yields an empty collection rather than null, so the list shows the
			// not-found message instead of a connection error.
			if (result.isSuccessful()) {
				result = fixStreamableAttributeIfValueIsNotInteger(result);
				DomElement contentNode = result.getContentElement();
				DomElement matchesElement = contentNode.getChild("trackmatches");

				try{
					// If totalResults is missing or not a number, the error is logged and the
					// previous counts stay in place.
					mTotalItemsCount = Integer.valueOf(contentNode.getChild("opensearch:totalResults").getText());
					mTotalPageCount = (mTotalItemsCount / Const.LASTFM_TOTAL_ITEMS_30) + 1;
				}catch (Exception ex){
					if (getActivity()!=null)
						Logger.error(getActivity(), ex);
				}

				response = ResponseBuilder.buildCollection(matchesElement, de.umass.lastfm.Track.class);
			}else{
				response = Collections.emptyList();
			}

			return response;
		}
		
		/**
		 * Clears the text of any "streamable" element that does not parse as an integer, so "1" is
		 * kept and a non-numeric value becomes empty before the tracks are built.
		 */
		private Result fixStreamableAttributeIfValueIsNotInteger(Result result) {
			NodeList list = result.getResultDocument().getElementsByTagName("streamable");
			if (list != null) {
				for (int i=0; i < list.getLength(); i++) {
					Node node = list.item(i);
					if (node != null)
					{
						String value = list.item(i).getTextContent();
						if (value != null)
						{
							try {
								Integer.parseInt(value);
							} catch (Exception e) {
								list.item(i).setTextContent("");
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
			// Interrupts the executor thread so a cancelled task does not keep waiting on the
			// network.
			if (mFuture != null)
				mFuture.cancel(true);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showActionBarProgress();
			pbLoad.setVisibility(View.VISIBLE);
			tvNotFound.setVisibility(View.GONE);
		}
		
		@Override
		protected void onPostExecute(Collection<Track> result) 
		{
			// Views are touched only when the task was not cancelled and the fragment still has a
			// view, but the progress indicators are always hidden below.
			if (!isCancelled())
			{
				if (getView()!=null && isAdded())
				{
					if (result == null)
					{
						if (getActivity()!=null)
						{
							if (!Tools.isOnline(getActivity()))
							{
								Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
							}
							tvNotFound.setVisibility(View.VISIBLE);
						}
					} else { 
						// The first page creates the adapter and its click handlers; later pages
						// are appended to it.
						if (mAdapter == null)
						{
							mAdapter = new SearchTrackListAdapter(getActivity(), R.layout.row_search_tracks_item, result);
							lv.setAdapter(mAdapter);
							initAdapterEvents();
						} else { 
							for (Track track : result) {
								mAdapter.add(track);
							}
							mAdapter.notifyDataSetChanged();
						}
						
						// if result count of tracks is 0 then show TextView notFound message
						if ( mAdapter != null && mAdapter.getCount() == 0 || mAdapter == null && result.size() == 0)
							tvNotFound.setVisibility(View.VISIBLE);	
			
					}
				
				}
			}
			hideActionBarProgress();
			pbLoad.setVisibility(View.INVISIBLE);
			super.onPostExecute(result);
		}

	}
	
	/**
	 * cleanup SearchManager stopping background tasks if it runned
	 */
	
	private void clearSearchManager()
	{
		// Stopping an already finished manager is harmless here, because the reference is only
		// replaced, never cleared.
		if (searchManager != null)
			searchManager.stop();
	}

	/**
	 * Created in onActivityCreated and unregistered in onDestroyView.
	 */
	private BroadcastReceiver mMessageReceiver;

	/**
	 * Open Youtube search activity for the selected track
	 */
	
	private void openYoutubeSearch() {
		String performerSearch = getSelectedYoutubeTitle();
		
		Intent i = new Intent (mApp, YoutubeSearch.class);
		i.putExtra("query", performerSearch);
		startActivity(i);
	}
	
	/**
	 * Toggle state of Youtube button
	 */
	
	private void toggleYoutubeState() {
		if (mIsYoutubePlayOnly)
			btnYoutube.setImageResource(R.drawable.ic_launcher_youtube_only);
		else
			btnYoutube.setImageResource(R.drawable.ic_launcher_youtube);
	}
	
	/**
	 * Get selected track name for Youtube search
	 * @return artist + title of selected track
	 */
	
	private String getSelectedYoutubeTitle() {
		// The tag holds the last tapped track; before any tap, the search query is used as the
		// YouTube query.
		if (btnYoutube.getTag()!=null && btnYoutube.getTag() instanceof Track)
		{
			Track track = (Track)btnYoutube.getTag();
			if (track != null)
				return String.format("%s - %s", track.getArtist(), track.getName());
		}
		return this.mQuery;
	}
	
	private void initAdapterEvents() {
		mAdapter.setOnItemClickListener(new SearchTrackListAdapter.OnItemClickListener() {
			
			@Override
			public void onItemLongClick(int position, Track track) {
				// A long press starts selection only when no mode is active; during a mode, taps
				// toggle rows through onItemClick.
				if (mActionMode == null) {
					mActionMode = ((BaseActivity)getActivity()).startSupportActionMode(mActionModeCallback);
					
					Tools.vibrate(getActivity().getApplicationContext());
					checkListViewActionItem(position);
				}
			}
			
			@Override
			public void onItemClick(int position, Track track) {

				// Remembers the tapped track so the YouTube button searches for it.
				btnYoutube.setTag(track);
				
				if (mActionMode == null) 
				{
					if (mAdapter != null)
					{
						if (mIsYoutubePlayOnly)
						{
							openYoutubeSearch();
						} else if(track.isDownloadAvailable())
						{							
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
			
			// Toggles a row's check; unchecked keys are deleted so the array's size counts only
			// checked rows, the mode closes when none remain, and otherwise the title shows the
			// count followed by the "selected" string.
			private void checkListViewActionItem(int position) {
				SparseBooleanArray checked = lv.getCheckedItemPositions();
				if (checked!=null)
				{ 
					boolean isChecked = !checked.get(position);
					lv.setItemChecked(position, isChecked);
					
					if (!isChecked)
						lv.getCheckedItemPositions().delete(position);
					
					checked = lv.getCheckedItemPositions();

					if (checked.size() == 0)
					{
						mActionMode.finish();
					} else {
						mActionMode.setTitle(checked.size()+" "+getString(R.string.selected));
					}
				}
			}
		});
	}
}
