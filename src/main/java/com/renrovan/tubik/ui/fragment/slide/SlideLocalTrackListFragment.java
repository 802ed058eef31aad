/*
 * Shows a browsable list of local folders and audio or video files and drives playback of the
 * selected track through a sliding detail panel. Folder contents come from LoadFolderTask into a
 * LocalTrackListAdapter in batches, and the current path and video mode are kept in fields so the
 * list can be reloaded and the path saved when the view is destroyed. Playback state arrives as
 * local broadcasts ("service" and "seek") that update the panel, while the panel's buttons send
 * commands to MusicService or broadcast seek requests back. A contextual action mode over checked
 * rows edits ID3 tags, deletes or moves items. Tag edits run in background tasks that write a
 * renamed copy of the MP3, and the original file is deleted once that copy is saved.
 */
package com.renrovan.tubik.ui.fragment.slide;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.greysonparrelli.permiso.Permiso;
import com.mpatric.mp3agic.EncodedText;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.FolderItem;
import com.renrovan.tubik.model.LocalTrack;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.task.LoadFolderTask;
import com.renrovan.tubik.tools.task.LoadFolderTask.OnLoadFolderListener;
import com.renrovan.tubik.ui.AppDialog;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.Comments;
import com.renrovan.tubik.ui.Lyrics;
import com.renrovan.tubik.ui.YoutubeSearch;
import com.renrovan.tubik.ui.adapter.LocalTrackListAdapter;
import com.renrovan.tubik.ui.adapter.LocalTrackListAdapter.OnItemClickListener;
import com.renrovan.tubik.ui.fragment.BaseFragment;
import com.renrovan.tubik.ui.view.ScrollDetectingListView;
import com.renrovan.tubik.ui.view.SelectFSItemDialog;
import com.renrovan.tubik.ui.view.SelectFSItemDialog.ChosenListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * A list fragment for local files. The adapter, the load tasks and the action mode live across
 * view recreation, so most methods check them for null before use.
 */
@SuppressWarnings("deprecation") public class SlideLocalTrackListFragment extends BaseFragment {

	/**
	 * Path of the file system root. No parent ("..") row is added to the list at this path.
	 */
	private static final String ROOT = "/";
	private LocalTrackListAdapter mAdapter;
	private ScrollDetectingListView lv;
	private LocalBroadcastManager mBroadcastManager;
	private BroadcastReceiver mMessageReceiver;
	private TextView mHeaderText;
	private ProgressBar pbLoad;
	private ImageView btnPlay;
	private ImageView btnPause;
	private ImageView btnNext;
	private ImageView btnPrev;
	private ImageView btnRepeat;
	private ImageView btnRandom;
	private TextView slideTrackName;
	private TextView slideTrackSize;
	private TextView slideTrackDuration;
	private ImageButton btnShare;
	private ImageButton btnComments;
	private ImageButton btnLyrics;
	private SlidingUpPanelLayout trackSlidePanel;
	private TextView slideTrackBitrate;
	private TextView tvCurrentTime;
	private TextView tvTotalTime;
	private SeekBar seek;
	/**
	 * Folder-loading tasks still tracked. It is created lazily by clearTaskList, which must run
	 * before the first add in loadLocalTrackListSafe.
	 */
	private ArrayList<LoadFolderTask> mTaskList;
	/**
	 * Kept so onDestroyView can hide the video toggle when the view goes away.
	 */
	private MenuItem menuVideoItem;
	private ImageView ivPlayer;
	private ImageView ivYoutube;
	private RelativeLayout rlBuyPlace;
	private Button btnBuy;
	/**
	 * Set to true after a delete pass over a non-empty checked set; it then hides the summary
	 * header, whose counts are stale.
	 */
	private boolean isPlaylistWasChanged;
	/**
	 * True while the list shows the video folder. It picks the loader mode and the title of the
	 * toggle menu item.
	 */
	private boolean mIsVideoLoaded;
	/**
	 * Folder currently listed. New folders are created under it, and onDestroyView saves it as the
	 * last local path.
	 */
	private String mCurrentPath;
	/**
	 * Non-null only while the contextual selection mode is active. Row clicks then toggle checks
	 * instead of opening or playing items.
	 */
	private ActionMode mActionMode;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initSlidePanel must run before onViewCreated, because that method uses ivPlayer and
		// ivYoutube, which are found there.
		View rootView = inflater.inflate(R.layout.fragment_slide_local_track_list, container, false);
		
		if (rootView != null) {
			initSlidePanel(rootView);
			
			lv = (ScrollDetectingListView ) rootView.findViewById(R.id.listPlayItems);
			mHeaderText = (TextView) rootView.findViewById(R.id.header);
			pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);
			rlBuyPlace = (RelativeLayout) rootView.findViewById(R.id.rlBuyPlace);
			btnBuy = (Button) rootView.findViewById(R.id.btnBuy);
		}
		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The track logo asks the music service to show its player, and the YouTube logo searches
		// for the current track's name.
		ivPlayer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPlayer();
			}
		});
		
		ivYoutube.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openYoutubeSearch();
			}
		});
	}
	
	private void openYoutubeSearch() {
		// Uses the text shown in the panel, which showTrackDetails sets to "artist - title", as
		// the search query.
		String title = getSelectedYoutubeTitle();
		
		if (title != null) {
			Intent intent = new Intent(mApp, YoutubeSearch.class);
    		intent.putExtra("query", title);
    		startActivity(intent);
		}
	}
	
	private String getSelectedYoutubeTitle() {
		return slideTrackName.getText() != null ? slideTrackName.getText().toString() : null;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The purchase area is hidden once the "is_owned" setting is true. Status 6 from the
		// service also hides it while a track plays.
		if (SettingsManager.isValue(mApp, "is_owned", false)) {
			rlBuyPlace.setVisibility(View.GONE);
		}else {
			rlBuyPlace.setVisibility(View.VISIBLE);
		}
		
		btnBuy.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((BaseActivity) getActivity()).doSale();
				Logger.action(mApp, "Interested in payment", "Payment", getFragmentName());
			}
		});
		
		//last fm
		btnComments.setVisibility(View.VISIBLE);
		btnComments.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openLastFMCommentsActivity();
			}
		});
		
		// The lyrics button is shown and wired only when mApp reports VK sync. Otherwise it stays
		// hidden and has no listener.
		if (mApp.isSyncVK()) {
			btnLyrics.setVisibility(View.VISIBLE);
			btnLyrics.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openLyricsActivity();
				}
			});
		}else {
			btnLyrics.setVisibility(View.GONE);
		}
	}
	
	@Override protected void initReceiver() {
		// The receiver is built once and reused. Registration depends on mBroadcastManager being
		// null, so each detachReceiver/initReceiver pair registers it exactly once.
		if (mMessageReceiver == null) {
			mMessageReceiver = new BroadcastReceiver() {
			  @Override
			  public void onReceive(Context context, Intent intent) {
				  String action = intent.getAction();
				 
				  if (action != null) {
					  if (action.compareTo("seek") == 0) {
						  // Both extras default to -1, so a broadcast missing either one leaves
						  // the seek bar and time labels untouched.
						  int currentPosition = intent.getIntExtra("position", -1);
						  int duration = intent.getIntExtra("duration", -1);
						 
						  if (currentPosition != -1 && duration != -1) { 
							  seek.setMax(duration);
							  seek.setProgress(currentPosition);
							  
							  tvCurrentTime.setText(Tools.toHumanStringDuration(currentPosition));
							  tvTotalTime.setText(Tools.toHumanStringDuration(duration));
						  }
					  }else if (action.compareTo("service") == 0) {
						  if (mAdapter != null) {
							  int status = intent.getIntExtra("status", -1);
							  
							  // player status codes sent by the music service
							  switch(status) {
							  	case 1:
								case 2:
									if (mApp.compareFragmentToPlay(getFragmentName())) {
										if (mAdapter.getCount() > 0) {
											mAdapter.playNext();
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
										btnPause.setVisibility(View.GONE);
										btnPlay.setVisibility(View.VISIBLE);
										mAdapter.pause();
									}
								break;
								case 7:
									if (mApp.compareFragmentToPlay(getFragmentName())) {
										if (mAdapter.getSelectedTrack() != null) {
											// Clears the time labels and rewinds the bar before
											// the next "seek" broadcast fills them in again.
											tvTotalTime.setText("");
											tvCurrentTime.setText("");
											seek.setProgress(0);
											showTrackDetails();
										}
									}
								break;
								case 6:
									if (mApp.compareFragmentToPlay(getFragmentName())) {
										if (mAdapter.getSelectedTrack() != null) {
											rlBuyPlace.setVisibility(View.GONE);
											btnPause.setVisibility(View.VISIBLE);
											btnPlay.setVisibility(View.GONE);
											showTrackDetails();
											mAdapter.setPlayStatus();
											// Rebuilding the options menu makes
											// onCreateOptionsMenu show the edit item now that a
											// track is selected.
											getActivity().supportInvalidateOptionsMenu();
											if (mApp != null) {
												mApp.putTrackToHistory(mAdapter.getSelectedTrack());
											}
										}
									}
								break;
							  }
						  }
					  }
				  }
			  }
			};
		}
		
		if (mBroadcastManager == null) { 
			mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
			mBroadcastManager.registerReceiver(mMessageReceiver, getFilter());
		}
	}
	
	public IntentFilter getFilter() {
		// This must match the two actions the receiver handles; any other action reaching it would
		// be ignored.
		IntentFilter filter = new IntentFilter("service");
		filter.addAction("seek");
		return filter;
	}
	
	@Override protected void detachReceiver() {
		super.detachReceiver();
		
		// Nulling the manager makes the next initReceiver register again, and it turns the seek
		// broadcasts in sendSeekBroadcast, startSeek and stopSeek into no-ops while detached.
		if (mBroadcastManager != null) { 
			mBroadcastManager.unregisterReceiver(mMessageReceiver);
			mBroadcastManager = null;
		}
	}
	
	private void openLastFMCommentsActivity() {
		// Does nothing without a selected track. Artist and title are passed as separate extras.
		if (mAdapter != null) {
			LocalTrack track = mAdapter.getSelectedTrack();
			
			if (track != null) {
				Intent intent = new Intent(getActivity(), Comments.class);
	    		intent.putExtra("track_artist", track.getArtist());
	    		intent.putExtra("track_name", track.getTitle());
	    		startActivity(intent);
			}
		}
	}
	
	private void openLyricsActivity() {
		if (mAdapter != null) {
			LocalTrack track = mAdapter.getSelectedTrack();
			
			if (track != null) {
				Intent intent = new Intent(getActivity(), Lyrics.class);
	    		intent.putExtra("track_artist", track.getArtist());
	    		intent.putExtra("track_name", track.getTitle());
	    		startActivity(intent);
			}
		}
	}
	
	public void initLocalAdapter() {
		// Video mode starts out on when the last saved local path is exactly the default video
		// folder. The menu is then rebuilt so the toggle shows the right title.
		mIsVideoLoaded = mApp.getDefaultVideoFolder().compareTo(mApp.getLastLocalPath()) == 0;
		
		if (mIsVideoLoaded && getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}
		
		loadLocalTrackList(mApp.getLastLocalPath(), mIsVideoLoaded);
		
		// The summary header stays visible only while the list's first row is on screen and the
		// panel is not fully expanded.
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (lv.getFirstVisiblePosition() == 0 && trackSlidePanel.getPanelState() != PanelState.EXPANDED) {
					mHeaderText.setVisibility(View.VISIBLE);
				}else {
					mHeaderText.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	/**
	 * Contextual action bar for checked rows, started from a long click in initAdapterEvents. It
	 * works on the list view's checked positions, which stay set until onDestroyActionMode clears
	 * them.
	 */
	@SuppressWarnings("unchecked")
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		
		@Override
   	 	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
   	        // Inflate a menu resource providing context menu items
   	        MenuInflater inflater = mode.getMenuInflater();
   	        inflater.inflate(R.menu.context_localist_menu, menu);
   	        return true;
   	    }

   	    @Override
   	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
   	        return false; // Return false if nothing is done
   	    }
   	    

   	 	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
   	    @Override
   	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
   	        switch (item.getItemId()) {
   	            case R.id.action_edit:
   	            	// With more than one entry in the checked array the batch charset editor
   	            	// opens. Otherwise each checked row that is a track opens the single-track
   	            	// editor.
   	            	final SparseBooleanArray witems = lv.getCheckedItemPositions();
   	            	
   	            	if (witems != null) {
	   	            	if (witems.size() > 1) {
	   	            		ArrayList<FolderItem> target = new ArrayList<FolderItem>();
	   	            		
	   	            		for (int i = 0; i < witems.size(); i++) {
	   	            			int key = witems.keyAt(i);
	
	   	            			if (witems.get(key)) {
	   	            				FolderItem track = (FolderItem) lv.getItemAtPosition(key);
	   	            				target.add(track);
	   	            			}
	   	            		}
	   	            		editMultipleTracks(target);
	   	            	}else {
	   	            		for (int i = 0; i < witems.size(); i++) {
	   	            			int key = witems.keyAt(i);
	   	            			
	   	            			if (witems.get(key)) {
	   	            				FolderItem folderItem = (FolderItem) lv.getItemAtPosition(key);
	   	            				
	   	            				if (folderItem.getTrack() != null) {
	   	            					editSelectedTrack(folderItem.getTrack());
	   	            				}
	   	            			}
	   	            		}
	   	            	}
   	            	}
   	            	// Ends selection mode right away. The edit dialogs hold their own list or
   	            	// track reference.
   	            	mode.finish(); // Action picked, so close the CAB
   	            return true;
   	            case R.id.action_del:
   	            	if (getActivity() != null) {
	   	            	final AppDialog dialog = new AppDialog(getActivity());
	   	    			dialog.setContentView(R.layout.dialog_confirm);
	   	    			
	   	    			final Button btnYes = (Button) dialog.findViewById(R.id.btnOk);
	   	    			Button btnNo = (Button) dialog.findViewById(R.id.btnCancel);
	   	    			TextView tvMsg = ((TextView ) dialog.findViewById(R.id.tvMsg));
	   	    			
	   	    			btnYes.setText(R.string.yes);
	   	    			btnNo.setText(R.string.no);
	   	    			tvMsg.setText(R.string.action_delete_tracks);
	   	    			
	   	    			btnNo.setOnClickListener(new OnClickListener() {
	   	    				
	   	    				@Override
	   	    				public void onClick(View v) {
	   	    					mode.finish();
	   	    					dialog.dismiss();
	   	    				}
	   	    			});
	   	    								
	   	    			btnYes.setOnClickListener(new OnClickListener() {
	   	    				
	   	    				@Override
	   	    				public void onClick(View v) {
	   	    				   if (mAdapter != null) {
	   	    					   // The checked positions are read again when the user confirms,
	   	    					   // not when the dialog opens, so they reflect the state at that
	   	    					   // moment.
	   	    					   SparseBooleanArray witems = lv.getCheckedItemPositions();
	   	    					   
	   	    					   if (witems != null) {
	   	    						   int removed = 0;
	   	    						   for (int i = 0; i < witems.size(); i++) {
	   	    							   int key = witems.keyAt(i);
	   	    							   // Positions are shifted down by the number of items
	   	    							   // removed so far, because each removal moves later rows
	   	    							   // up one place. For example, checked rows 2 and 5 map to
	   	    							   // adapter items 2 and then 4 once row 2 is removed.
	   	    							   FolderItem folderItem = mAdapter.getItem(key - removed);
	   	    							   
	   	    							   // FolderItem.get() is null for track rows, so those
	   	    							   // delete a single file. Folder rows other than the parent
	   	    							   // entry are removed recursively through Tools.deleteFolder.
	   	    							   if (folderItem.get() == null) {
	   	    								   LocalTrack track = folderItem.getTrack();
	   	    								   
		   	    							   if (track != null) {
		   	    								   File file = track.getFile();
		   	    								   
		   	    								   if (file.isFile()) {
		   	    									   if (file.delete()) {
		   	    										   mAdapter.remove(folderItem);
		   	    										   removed++;
		   	    									   }
		   	    								   }
		   	    							   }
	   	    							   }else if (!folderItem.getIsParent()) {
	   	    								
	   	    								   if (Tools.deleteFolder(folderItem.get())) {
	   	    									   mAdapter.remove(folderItem);
	   	    									   removed++;
	   	    								   }
	   	    							   }
	   	    						   }
	   	    						   
	   	    						   isPlaylistWasChanged = witems.size() > 0;
	   	    						   
	   	    						   if (isPlaylistWasChanged) {
	   	    							   mHeaderText.setVisibility(View.INVISIBLE);
	   	    						   }
	   	    					   }
	   	    					}
	   	    					mode.finish();
	   	    					dialog.dismiss();
	   	    				}
	   	    			});
	   	    			
	   	    			dialog.show();
   	            	}
   	            return true;
   	            case R.id.action_move:
   	            	// Lets the user pick one destination directory, starting at the default music
   	            	// folder. The checked rows are then moved there.
   	            	SelectFSItemDialog dlg = new SelectFSItemDialog();
   	            	dlg.setInitialPath(mApp.getDefaultMusicFolder());
   	            	dlg.setIsDirChooseMode();
   	            	dlg.setIsMultipleSelect(false);
   	            	dlg.setOnChoseListener(new ChosenListener() {

						@Override
						public void onChoseOK(String path) {
							SparseBooleanArray witems = lv.getCheckedItemPositions();
							
							if (witems != null) {
							   ArrayList<FolderItem> target = new ArrayList<FolderItem>();

								for (int i = 0; i < witems.size(); i++) {
						   			int key = witems.keyAt(i);
		
						   			if (witems.get(key)) {
						   				FolderItem track = (FolderItem) lv.getItemAtPosition(key);
						   				target.add(track);
						   			}
						   		}
								moveTracksToFolder(target, path);
							}
						}
						
						private void moveTracksToFolder(ArrayList<FolderItem> trackList, String targetPath) {
							int movedCount = 0;
							
							for (FolderItem item : trackList) {
								if (item.getTrack() == null) {
									// Folder rows are moved only if they are real directories and
									// not the parent or root entries. A directory of the same name
									// at the destination blocks the move and shows a message.
									if ((item.get() != null) && (item.get().isDirectory()) && (!item.getIsParent()) && (!item.getIsRoot())) {
										File src = new File(item.get().getPath());
										File dst = new File(targetPath + "/" + src.getName());
										
										if (!dst.exists() || !dst.isDirectory()) {
											if (src.renameTo(dst)) {
												mAdapter.remove(item);
												movedCount++;
											}
										}else {
											Toast.makeText(getActivity(), getString(R.string.folder_exists_at_destination), Toast.LENGTH_LONG).show();
										}
									}
								}else {
									File src = new File(item.getTrack().getPath());
									File dst = new File(targetPath + "/" + src.getName());
									
									if (isSameFile(src, dst)) {
										continue;
									}
									
									// For files, an existing file of the same name at the
									// destination is deleted first, so the moved track replaces
									// it.
									if (dst.exists() && dst.isFile()) {
										dst.delete();
									}
									
									// Only items whose rename succeeds leave the list and count
									// toward the total. Failed moves stay where they are without a
									// message of their own.
									if (src.renameTo(dst)) {
										mAdapter.remove(item);
										movedCount++;
									}
								}
							}
							
							if (getActivity() != null) {
								Toast.makeText(getActivity(), getString(R.string.moved_items, movedCount, targetPath), Toast.LENGTH_LONG).show();
							}
							
							// Selection mode ends whatever the outcome; onDestroyActionMode then
							// clears the checks.
							mode.finish();
						}
					});
   	            	dlg.show(getFragmentManager(), "choose_move_on_path");
   	            return true;
   	            default:
   	            return false;
   	        }
   	    }
   	 	
   	 	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
   	    @Override
   	    public void onDestroyActionMode(ActionMode mode) {
   	    	// Clearing the checked array and notifying the adapter redraws rows without their
   	    	// checked look. Resetting mActionMode lets the next long click start a new mode.
   	    	if (lv.getCheckedItemPositions() != null) {
   	    		lv.getCheckedItemPositions().clear();
   	    	}
   	    	
   	    	if (mAdapter != null) {
   	    		mAdapter.notifyDataSetChanged();
   	    	}
   	    	
   	        mActionMode = null;
   	    }
   };
   
	private void initAdapterEvents() {
		// Wired once, when the adapter is first created in loadLocalTrackListSafe. The same
		// listener therefore serves every folder loaded afterwards.
		mAdapter.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemLongClick(int position) {
				if (mActionMode == null) {
					// A long click outside selection mode starts the action bar, gives haptic
					// feedback and checks the pressed row. While the mode is active further long
					// clicks do nothing.
					mActionMode = ((BaseActivity) getActivity()).startSupportActionMode(mActionModeCallback);
	                Tools.vibrate(getActivity().getApplicationContext());
	                checkListViewActionItem(position);
				}
			}
			
			@Override
			public void onItemClick(int position, FolderItem folderItem) {
				if (mActionMode == null) {
					// Folder rows load that folder by its canonical path, which resolves "..", the
					// parent entry, into a real path. Track rows play music files through the
					// adapter and open MP4 files in an external viewer. A file could match both
					// tests.
					if (folderItem.getTrack() == null) {
						try {
							File file = folderItem.get();
							if (file != null) {
								String path = file.getCanonicalPath();
								loadLocalTrackList(path, mIsVideoLoaded);
							}
						}catch (IOException ex) {
							Logger.error(getActivity(), ex);
						}
					}else {
						if (mAdapter != null) {
							File trackFile = folderItem.getTrack().getFile();
							
							if (Tools.getIsMusicFile(trackFile)) {
								mAdapter.play(folderItem);
							}
							
							if (Tools.getIsMP4File(trackFile)) {
								openVideo(trackFile.getAbsolutePath());
							}
						}
					}
				}else {
					checkListViewActionItem(position);
				}
			}
			
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			private void checkListViewActionItem(int position) {
				SparseBooleanArray positions = lv.getCheckedItemPositions();
				
				if (positions != null) {
					// Toggles the row. An unchecked position is deleted from the array, because
					// otherwise it would stay as a false entry and size() would still count it.
					// For example, check rows 3 and 5, then uncheck 5: size() is 1, giving the
					// title "1 selected". At 0 the mode ends.
					boolean checked = !positions.get(position);
					lv.setItemChecked(position, checked);
					
					if (!checked) {
						lv.getCheckedItemPositions().delete(position);
					}
					
					positions = lv.getCheckedItemPositions();
					
					if (positions.size() == 0) {
						mActionMode.finish();
					}else {
						mActionMode.setTitle(positions.size() + " " + getString(R.string.selected));
					}
				}
			}
		});
	}
	
	private void openVideo(String path) {
		// Hands the raw path to any activity that views video/mp4 content; without one, nothing opens.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(path), "video/mp4");
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Logger.debug(this, ex);
		}
	}
	
	private boolean isSameFile(File a, File b) {
		try {
			return a.getCanonicalPath().equals(b.getCanonicalPath());
		}catch (IOException ex) {
			return a.getAbsolutePath().equals(b.getAbsolutePath());
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// An empty path is never saved, so the previously stored path is kept.
		if (mCurrentPath != null) {
			if (mCurrentPath.length() > 0) {
				mApp.setLastLocalPath(mCurrentPath);
			}
		}
		
		if (menuVideoItem != null) {
			menuVideoItem.setVisible(false);
		}
		
		// Cancels folder loads still running, so their callbacks do not touch a destroyed view.
		clearTaskList();
	}
	
	@Override
	protected void onUpdateActiveFragment() {
		super.onUpdateActiveFragment();
		
		// Marks this fragment as the one playback statuses refer to, which compareFragmentToPlay
		// in the receiver relies on.
		mApp.setCurrentPlayFragment(this);
		setToolbarTitle(getString(R.string.tab_local));
		
		// The first activation builds the adapter and loads the list. Later ones reattach the kept
		// adapter to a possibly new list view and restore the panel details.
		if (mAdapter == null) {
			initLocalAdapter();
		}else {
			if (lv != null) {
				lv.setAdapter(mAdapter);
			}
			
			if (mAdapter.getSelectedTrack() != null) {
				showTrackDetails();
			}
		}
	}
	
	@Override public void onResume() {
		super.onResume();
		
		// Reapplies the random and repeat icons from settings, which could have changed elsewhere
		// while paused.
		if (mApp != null && getView() != null) {
			showRandomState();
			showRepeatState();
		}
		
		// Seek updates are requested while the panel is expanded or anchored, the states in which
		// onPause stops them.
		if (trackSlidePanel != null && (trackSlidePanel.getPanelState() == PanelState.EXPANDED || trackSlidePanel.getPanelState() == PanelState.ANCHORED)) {
			startSeek(); 
		}
	}

	@Override public void onPause() {
		super.onPause();
		
		if (trackSlidePanel != null && (trackSlidePanel.getPanelState() == PanelState.EXPANDED || trackSlidePanel.getPanelState() == PanelState.ANCHORED)) {
			stopSeek(); 
		}
	}
	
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
        ivPlayer = (ImageView ) rootView.findViewById(R.id.trackLogo);
        ivYoutube = (ImageView ) rootView.findViewById(R.id.youtubeLogo);
        
        // The panel can rest anchored at a quarter of its slide range.
        trackSlidePanel.setAnchorPoint(0.25f);
        trackSlidePanel.addPanelSlideListener(new PanelSlideListener() {
			
			@Override
			public void onPanelSlide(View panel, float slideOffset) { }
			
			@Override
			public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
				// Collapsing stops seek updates, and opening the panel starts them. The action bar
				// is hidden only when the panel is fully expanded, and comes back only if the list
				// is scrolled to its top.
				if (newState.compareTo(PanelState.COLLAPSED) == 0) {
					stopSeek();
					
					if (lv.getVerticalScrollOffset() == 0) {
						showActionBar();
					}
				}
				
				if (newState.compareTo(PanelState.EXPANDED) == 0) {
					startSeek();
					hideActionBar();
				}
				
				if (newState.compareTo(PanelState.ANCHORED) == 0) {
					startSeek();
					
					if (lv.getVerticalScrollOffset() == 0) {
						showActionBar();
					}
				}
			}
		});
        
        btnNext.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Next and previous go through the adapter, which picks the neighbouring track.
				// Play and pause are commands sent to MusicService.
				mAdapter.playNext();
			}
		});
        
        btnPrev.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mAdapter.playPrevious();
			}
		});
        
        btnPlay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent serviceIntent = new Intent(getActivity(), MusicService.class);
				serviceIntent.setAction("com.renrovan.tubik.player.action.PLAY");
				getActivity().startService(serviceIntent);
			}
		});
        
        btnPause.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent serviceIntent = new Intent(getActivity(), MusicService.class);
				serviceIntent.setAction("com.renrovan.tubik.player.action.PAUSE");
				getActivity().startService(serviceIntent);
			}
		});
        
        btnShare.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (slideTrackName != null) {
					openShareDialog(slideTrackName.getText().toString());
				}
			}
		});
        
        btnRandom.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles the stored flag, then redraws. showRandomState also clears repeat when
				// random turns on.
				boolean isRandom = !SettingsManager.isValue(getActivity(), "media_player_random", false);
				
				SettingsManager.setValue(getActivity(), "media_player_random", isRandom);
				
				showRandomState();
			}
		});
        
        btnRepeat.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean isRepeat = !SettingsManager.isValue(getActivity(), "media_player_repeat", false);
				
				SettingsManager.setValue(getActivity(), "media_player_repeat", isRepeat);
				
				showRepeatState();
			}
		});
        
        seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are sent. Progress set from the "seek" broadcast has fromUser
				// false, so the service's own updates are not sent back.
				if (fromUser) {
					sendSeekBroadcast(progress);
				}
			}
		});
	}
	
	private void showRandomState() {
		// Random and repeat are kept mutually exclusive. Showing random as on also writes repeat
		// off in settings and resets its icon.
		boolean isRandom = SettingsManager.isValue(getActivity(), "media_player_random", false);

		if (isRandom) {
			btnRandom.setImageResource(R.drawable.ic_action_random_selected);
			SettingsManager.setValue(getActivity(), "media_player_repeat", false);
			btnRepeat.setImageResource(R.drawable.ic_action_repeat);
		}else {
			btnRandom.setImageResource(R.drawable.ic_action_random);
		}
	}
	
	private void showRepeatState() {
		// The mirror of showRandomState: repeat on forces random off in settings.
		boolean isRepeat = SettingsManager.isValue(getActivity(), "media_player_repeat", false);
		
		if (isRepeat) {
			btnRepeat.setImageResource(R.drawable.ic_action_repeat_selected);
			SettingsManager.setValue(getActivity(), "media_player_random", false);
			btnRandom.setImageResource(R.drawable.ic_action_random);
		}else {
			btnRepeat.setImageResource(R.drawable.ic_action_repeat);
		}
	}
	
	private void sendSeekBroadcast(int progress) {
		// Sends the new position in the same "position" extra the "seek" broadcast uses. Nothing
		// is sent while the receiver is detached.
		if (mBroadcastManager != null) { 
			Intent intent = new Intent("com.renrovan.tubik.player.action.SET_SEEK");
			intent.putExtra("position", progress);
			mBroadcastManager.sendBroadcast(intent);
		}
	}
	
	private void stopSeek() {
		if (mBroadcastManager != null) { 
			Intent intent = new Intent("com.renrovan.tubik.player.action.SEEK_OFF");
			mBroadcastManager.sendBroadcast(intent);
		}
	}
	
	private void startSeek() {
		if (mBroadcastManager != null) { 
			Intent intent = new Intent("com.renrovan.tubik.player.action.SEEK_ON");
			mBroadcastManager.sendBroadcast(intent);
		}
	}
	
	private void showPlayer() {
		if (getActivity() != null) {
			Intent serviceIntent = new Intent(getActivity(), MusicService.class);
			serviceIntent.setAction("com.renrovan.tubik.player.action.ACTION_SHOW_PLAYER");
			getActivity().startService(serviceIntent);
		}
	}
	
	private void showTrackDetails() {
		// Collapses the panel first, then fills in name, bitrate, size and duration. Each piece is
		// hidden when it is missing or zero.
		trackSlidePanel.setPanelState(PanelState.COLLAPSED);
		
		if (mAdapter != null) {
			LocalTrack track = mAdapter.getSelectedTrack();
			
			if (track != null) {
				slideTrackName.setText(track.getArtist() + " - " + track.getTitle());
				
				String bitrate = track.getBitrate();
				
				// The bitrate string is parsed as an integer. "320" shows "320Kb", while "0" or
				// null hides the label.
				if (bitrate != null && Integer.valueOf(bitrate) != 0) {
					slideTrackBitrate.setText(bitrate + "Kb");
					slideTrackBitrate.setVisibility(View.VISIBLE);
				}else {
					slideTrackBitrate.setVisibility(View.GONE);
				}
				
				String size = track.getSizeHumanString();
				
				if (size == null) {
					slideTrackSize.setVisibility(View.GONE);
				}else {
					slideTrackSize.setText(size + "Mb");
					slideTrackSize.setVisibility(View.VISIBLE);
				}
				
				long duration = track.getDurationLong();
				
				if (duration == 0) {
					slideTrackDuration.setVisibility(View.GONE);
				}else {
					slideTrackDuration.setText(Tools.toHumanStringDuration(duration));
					slideTrackDuration.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.local_inside, menu);
		
		MenuItem editItem = menu.findItem(R.id.action_edit);
		
		// The edit item is visible only when a track is selected. Status 6 rebuilds the menu so
		// this check runs again once playback starts.
		if (mAdapter != null && mAdapter.getSelectedTrack() != null) {
			editItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					editSelectedTrack(mAdapter.getSelectedTrack());
					return true;
				}
			});
			
			editItem.setVisible(true);
		}else {
			editItem.setVisible(false);
		}
		
		menuVideoItem = menu.findItem(R.id.action_video);
		menuVideoItem.setVisible(true);
		
		if (mIsVideoLoaded) {
			menuVideoItem.setTitle(R.string.title_activity_vk_friend_music);
		}else {
	    	menuVideoItem.setTitle(R.string.title_activity_vk_friend_video);
		}
		
		// The toggle switches its title to the other of two strings, then loads the downloads
		// folder in the opposite mode. loadLocalTrackListSafe stores the new mode.
		menuVideoItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (mIsVideoLoaded) {
					menuVideoItem.setTitle(R.string.title_activity_vk_friend_video);
				}else {
					menuVideoItem.setTitle(R.string.title_activity_vk_friend_music);
				}
				
				if (mIsVideoLoaded) {
		        	loadLocalTrackList(mApp.getDownloadsPath(), false);
				}else {
					loadLocalTrackList(mApp.getDownloadsVideoPath(), true);
				}
				
				return true;
			}
		});
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	private void editSelectedTrack(LocalTrack selectedTrack) {
		// Single-track tag editor. The fields start with the current tags, and the charset spinner
		// can refill them from another decoding or from the file name before saving.
		final AppDialog dialog = new AppDialog(getActivity());

		dialog.setTitle(R.string.action_edit);
		dialog.setContentView(R.layout.edit_track);
		
		Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
		Button btnNo = (Button) dialog.findViewById(R.id.btnNo);
		
		btnNo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		btnYes.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText etTitle = ((EditText) dialog.findViewById(R.id.editTitle));
				EditText etArtist = ((EditText) dialog.findViewById(R.id.editArtist));
				Spinner spCharset = (Spinner) dialog.findViewById(R.id.spCharset);
				String artist = etArtist.getText().toString();
				String title = etTitle.getText().toString();
				
				// Saving needs both fields non-empty. With "utf-8" selected the task updates
				// whichever tag exists; any other choice makes it write a fresh ID3v2.4 tag.
				if (title.length() > 0 && artist.length() > 0) {
					boolean isDefaultCharset = spCharset.getSelectedItem().toString().compareTo("utf-8") == 0;
					SetMP3InfoTask mTask = new SetMP3InfoTask(selectedTrack, isDefaultCharset);
					mTask.execute(new String[] {selectedTrack.getPath(), artist, title});
				}
				
				dialog.dismiss();
			}
		});

		
		Spinner spCharset = (Spinner) dialog.findViewById(R.id.spCharset);
		
		spCharset.setOnItemSelectedListener(new OnItemSelectedListener() {
			// Spinners report their initial selection once when laid out. Skipping that first call
			// keeps the prefilled tag text from being wiped.
			private boolean isFirstCall = true;
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (isFirstCall) {
					isFirstCall = false;
				}else {
					EditText etTitle = ((EditText) dialog.findViewById(R.id.editTitle));
					EditText etArtist = ((EditText) dialog.findViewById(R.id.editArtist));
					
					etTitle.setText("");
					etArtist.setText("");
					
					String title = selectedTrack.getTitle();
					String artist = selectedTrack.getArtist();
					String charset = parent.getItemAtPosition(position).toString();
					
					// "utf-8" restores the stored tags and "filename" uses names derived from the
					// file name. Any other entry is taken as a charset name for re-decoding in the
					// background.
					if (charset.compareTo("utf-8") == 0) {
						etArtist.append(artist);
						etTitle.append(title);
					}else if (charset.compareTo("filename") == 0) {
						etArtist.append(selectedTrack.getArtistByFileName());
						etTitle.append(selectedTrack.getTitleByFileName());
					}else {
						ChangeMp3CharsetTask task = new ChangeMp3CharsetTask(etTitle, etArtist);
						task.execute(new String[] {charset, title, artist});
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		EditText etTitle = ((EditText) dialog.findViewById(R.id.editTitle));
		EditText etArtist = ((EditText) dialog.findViewById(R.id.editArtist));
		
		// The fields are filled after show(), so they hold the track's current artist and title
		// when the user sees them.
		dialog.show();
		
		etArtist.append(selectedTrack.getArtist());
		etTitle.append(selectedTrack.getTitle());
	}
	
	/**
	 * Batch editor with no text fields; it only reinterprets the stored tags of every track in the
	 * list under the chosen charset.
	 */
	private void editMultipleTracks(ArrayList<FolderItem> target) {
		final AppDialog dialog = new AppDialog(getActivity());

		dialog.setTitle(R.string.action_edit);
		dialog.setContentView(R.layout.edit_track);
		
		Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
		Button btnNo = (Button) dialog.findViewById(R.id.btnNo);
		
		btnNo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		btnYes.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Spinner spCharset = (Spinner) dialog.findViewById(R.id.spCharset);
				String targetCharset = spCharset.getSelectedItem().toString();
				
				// With "utf-8" selected nothing is done and the dialog stays open. Otherwise it
				// closes after starting one task per track.
				if (targetCharset.compareTo("utf-8") != 0) {
					for (FolderItem item : target) {
						if (item.getTrack() != null) {
							try {
								LocalTrack tr = item.getTrack();
								String artist = tr.getArtist();
								String title = tr.getTitle();
								String decodedTitle = "";
								String decodedArtist = "";
								
								if (targetCharset.compareTo("filename") == 0) {
									decodedTitle = tr.getTitleByFileName();
									decodedArtist = tr.getArtistByFileName();
								}else {
									// The source charset is detected from the title only and
									// applied to the artist too. The bytes in that charset are
									// then read as the target charset.
									EncodedText mp3Text = new EncodedText(title);
									String charset = mp3Text.getCharacterSet();
									
									decodedTitle = new String(title.getBytes(charset), targetCharset);
									decodedArtist = new String(artist.getBytes(charset), targetCharset);
								}
								
								// A track is rewritten only when both decoded strings are
								// non-empty. A failure on one track is logged and the loop goes on
								// to the next.
								if (decodedTitle.length() > 0 && decodedArtist.length() > 0) {
									SetMP3InfoTask mTask = new SetMP3InfoTask(tr, false);
									mTask.execute(new String[] {tr.getPath(), decodedArtist, decodedTitle});
								}
							}catch(Exception ex) {
								Logger.debug(this, ex);
							}
						}
					}
					
					dialog.dismiss();
				}
			}
		});
		
		EditText etTitle = ((EditText) dialog.findViewById(R.id.editTitle));
		EditText etArtist = ((EditText) dialog.findViewById(R.id.editArtist));
		
		View line1 = dialog.findViewById(R.id.line1);
		View line2 = dialog.findViewById(R.id.line2);
		
		line1.setVisibility(View.GONE);
		line2.setVisibility(View.GONE);
		
		etTitle.setVisibility(View.GONE);
		etArtist.setVisibility(View.GONE);
		
		dialog.show();
	}
	
	public static Fragment newInstance() {
		return new SlideLocalTrackListFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for the framework to call onCreateOptionsMenu and onOptionsItemSelected on this
		// fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.action_add:
				addFolder();
			break;
		}
		
		// The add action still passes through to the superclass after the dialog opens.
		return super.onOptionsItemSelected(item);
	}
	
	private void addFolder() {
		final AppDialog dialog = new AppDialog(getActivity());
		dialog.setTitle(R.string.new_folder_title);
		dialog.setContentView(R.layout.dialog_input);
		
		final Button btnOk = (Button) dialog.findViewById(R.id.btnYes);
		Button btnCancel = (Button) dialog.findViewById(R.id.btnNo);
		
		btnOk.setText(R.string.ok);
		btnCancel.setText(R.string.cancel);
		
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		btnOk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText input = ((EditText ) dialog.findViewById(R.id.input));
				String value = input.getText().toString();
				
				// The new folder goes under the listed folder. mkdirs returns false when it
				// already exists or cannot be made, and then nothing is inserted.
				File f = new File(mCurrentPath + "/" + value);
				
				if (f.mkdirs()) {
					// Index 1 places the folder right after the first row, which is the parent
					// entry in any folder other than the root.
					mAdapter.insert(new FolderItem(f), 1);
				}
				
				mAdapter.notifyDataSetChanged();
				
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * A single progress dialog shared by all tag-writing tasks, created on first use. Tasks
	 * started together in the batch editor show and hide the same dialog.
	 */
	public ProgressDialog pd;
	
	/**
	 * Writes artist and title into an MP3 tag in the background and saves the result as a new file
	 * named after them. Parameters are path, artist, title, in that order.
	 */
	public class SetMP3InfoTask extends AsyncTask<String, String, String> {
		
		private String mArtist;
		private String mTitle;
		private final LocalTrack mTrack;
		private boolean isDefaultCharset;
		
		public SetMP3InfoTask(LocalTrack track, boolean defaultCharset) {
			mTrack = track;
			isDefaultCharset = defaultCharset;
		}
		
		@Override
		protected String doInBackground(String... params) {
			String path = params[0];
			mArtist = params[1];
			mTitle = params[2];
			try {
				Mp3File mp3File = new Mp3File(path);
				
				// Default mode keeps the existing tag type, updating ID3v2 if present, else ID3v1,
				// else adding ID3v2.4. The other mode always writes a fresh ID3v2.4 tag and drops
				// ID3v1, so no text in the old encoding remains.
				if (isDefaultCharset) {
					if (mp3File.hasId3v2Tag()) {
						ID3v2 id3v2 = mp3File.getId3v2Tag();
						id3v2.setArtist(mArtist);
						id3v2.setTitle(mTitle);
						mp3File.setId3v2Tag(id3v2);
					}else if (mp3File.hasId3v1Tag()) {
						ID3v1 id3v1 = mp3File.getId3v1Tag();
						id3v1.setArtist(mArtist);
						id3v1.setTitle(mTitle);
						mp3File.setId3v1Tag(id3v1);
					}else {
						ID3v2 id3v2 = new ID3v24Tag();
						id3v2.setArtist(mArtist);
						id3v2.setTitle(mTitle);
						mp3File.setId3v2Tag(id3v2);
					}
				}else {
					ID3v2 id3v2 = new ID3v24Tag();
					id3v2.setArtist(mArtist);
					id3v2.setTitle(mTitle);
					mp3File.setId3v2Tag(id3v2);
					
					if (mp3File.hasId3v1Tag()) {
						mp3File.removeId3v1Tag();
					}
				}
				
				// Shows "artist - title" in the progress dialog while the file is saved.
				publishProgress(new String[] { mArtist, mTitle});
				
				String newEditPathName = getNewEditPathName(mArtist, mTitle, path);
				mp3File.save(newEditPathName);
				return newEditPathName;
			}catch(Exception ex) {
				final String msg = ex.getMessage();

				if (getActivity() != null && msg != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show(); 
						}
					});
				}
				
				Logger.debug(this, ex);
			}
			
			return null;
		}
		
		/**
		 * Builds "artist - title.mp3" in the same folder. If that matches the current name
		 * ignoring case, an extra space is added so the saved copy never shares the original's
		 * path. Otherwise deleting the original afterwards would remove the new file. For example,
		 * artist "A" and title "B" on "a - b.mp3" give "A  - B.mp3".
		 */
		private String getNewEditPathName(String artist, String title, String oldPath) {
			File oldFile = new File(oldPath);
			String fileName = oldFile.getName();
			String filePath = oldFile.getParentFile().getAbsolutePath();
			String newFileName = artist + " - " + title + ".mp3";
			
			if (fileName.compareToIgnoreCase(newFileName) == 0) {
				newFileName = artist + "  - " + title + ".mp3";
			}

			return filePath + File.separatorChar + newFileName;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if (pd == null) {
				pd = new ProgressDialog(getActivity());
			}
			
			pd.setTitle(R.string.edit_in_process);
			pd.setMessage(getString(R.string.please_wait));
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.show();
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			
			pd.setMessage(values[0] + " - " + values[1]);
		}
		
		@Override
		protected void onPostExecute(String newPath) {
			super.onPostExecute(newPath);
			
			// On success the model takes the new tags and the list redraws. The original file is
			// then deleted, and the track points at the new file only if that delete succeeds.
			if (newPath != null) {
				mTrack.setArtist(mArtist);
				mTrack.setTitle(mTitle);
				
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				
				if (mTrack.getFile().delete()) {
					mTrack.setPath(newPath);
				}
			}
			
			pd.hide();
		}
	}
	
	/**
	 * Re-decodes a title and artist under another charset off the UI thread, then appends them to
	 * the dialog's fields, which the spinner listener has already emptied.
	 */
	public class ChangeMp3CharsetTask extends AsyncTask<String, Void, String> {
		private String mDecodedTitle;
		private String mDecodedArtist;
		private final EditText mTitle;
		private final EditText mArtist;
		
		public ChangeMp3CharsetTask(EditText mTitle, EditText mArtist) {
			this.mTitle = mTitle;
			this.mArtist = mArtist;
		}
		
		@Override
		protected String doInBackground(String... params) {
			String targetCharset = params[0];
			String title = params[1];
			String artist = params[2];
			
			try {
				EncodedText mp3Text = new EncodedText(title);
				String charset = mp3Text.getCharacterSet();
				
				// Reads the text's bytes in the charset EncodedText detects for the title, then
				// decodes them as the target charset. Errors are only logged.
				mDecodedTitle = new String(title.getBytes(charset), targetCharset);
				mDecodedArtist = new String(artist.getBytes(charset), targetCharset);
			}catch(Exception ex) {
				Logger.debug(this, ex);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			
			mArtist.append(mDecodedArtist);
			mTitle.append(mDecodedTitle);
		}
	}
	
	private void loadLocalTrackList(final String path, final boolean isVideo) {
		// From Android M on, reading and writing external storage must be granted at run time
		// through Permiso before loading. A refusal shows a message and leaves the list as it was.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {

				@Override
				public void onPermissionResult(Permiso.ResultSet resultSet) {
					if (resultSet.areAllPermissionsGranted()) {
						// The grant can arrive after the fragment has left its activity, so the
						// load runs only while still attached.
						if (getActivity() != null) {
							loadLocalTrackListSafe(path, isVideo);
						}
					}else {
						Toast.makeText(getContext(), R.string.access_denied_to_local_storage, Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void onRationaleRequested(Permiso.IOnRationaleProvided callback, String... permissions) {
					Permiso.getInstance().showRationaleInDialog(getString(R.string.permissions_required), getString(R.string.please_allow_read), null, callback);
				}
			}, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}else {
			if (getActivity() != null) {
				loadLocalTrackListSafe(path, isVideo);
			}
		}
	}
	
	private void loadLocalTrackListSafe(final String path, boolean isVideo) {
		mIsVideoLoaded = isVideo;
		mCurrentPath = path;
		// Stale loads are cancelled before the adapter is cleared, so results from an earlier
		// folder do not mix into this one.
		clearTaskList();
		
		if (mAdapter == null) {
			mAdapter = new LocalTrackListAdapter(getActivity(), R.layout.row_local_track_item);
			initAdapterEvents();
		}else {
			mAdapter.clear();
		}

		LoadFolderTask task = new LoadFolderTask(true, isVideo);
		task.setLoadFolderListener(new OnLoadFolderListener() {
			// Buffers loaded items so the adapter takes them ten at a time instead of redrawing
			// after every single item.
			ArrayList<FolderItem> cache = new ArrayList<FolderItem>(); 
			
			@Override
			public void onBegin() {
				pbLoad.setVisibility(View.VISIBLE);
				showActionBarProgress();
				mHeaderText.setText("");
				mHeaderText.setVisibility(View.GONE);
				lv.setAdapter(mAdapter);
				
				// Every folder but the root gets a parent row first. Its canonical path is what
				// onItemClick loads when the row is tapped.
				if (path.compareTo(ROOT) != 0) {
					File f = new File(path);
					FolderItem item = new FolderItem(f.getParentFile());
					item.setIsParent(true);
					item.setCurrentPath(path);
					mAdapter.add(item);
				}
				
				// Automatic notifying is turned off while items stream in. fillAdapter turns it on
				// just for each batch, and onProgress turns it off again afterwards.
				mAdapter.setNotifyOnChange(false);
			}

			@Override
			public void onProgress(FolderItem item) {
				if (mAdapter != null) {
					cache.add(item);
					
					// With 25 items the adapter receives batches of 10 and 10 here, and onComplete
					// flushes the last 5.
					if (cache.size() == 10) {
						fillAdapter(cache);
						mAdapter.setNotifyOnChange(false);
					}
				}
			}
			
			private void fillAdapter(ArrayList<FolderItem> cache) {
				if (pbLoad.getVisibility() == View.VISIBLE) {
					pbLoad.setVisibility(View.GONE);
				}
				
				mAdapter.setNotifyOnChange(true);
				
				for (FolderItem cachedItem : cache) {
					mAdapter.add(cachedItem);
				}
				cache.clear();
			}
			
			@Override
			public void onComplete(int fileCount, float allSize, long totalDuration) {
				fillAdapter(cache);
				mAdapter.notifyDataSetChanged();
				
				if (fileCount > 0) {
					// allSize is formatted to two decimals and any comma from the locale becomes a
					// dot. For example, 45.678 gives "45.68 Mb" even where the locale writes
					// "45,68".
					String sAllSize = String.format(Locale.getDefault(), "%.2f Mb", allSize).replace(",", ".");
					String msg = String.format(Locale.getDefault(), "%d %s, %s, %s", fileCount, getString(R.string.tracks), sAllSize, Tools.toHumanStringDuration(totalDuration));
					mHeaderText.setVisibility(View.VISIBLE);
					mHeaderText.setText(msg);
				}
				pbLoad.setVisibility(View.GONE);
				hideActionBarProgress();
			}
		});
		task.execute(path);
		mTaskList.add(task);
	}
	
	private void clearTaskList() {
		hideActionBarProgress();
		
		if (mTaskList == null) {
			mTaskList = new ArrayList<LoadFolderTask>();
		}else {
			for (Iterator<LoadFolderTask> it = mTaskList.iterator(); it.hasNext();) {
				LoadFolderTask task = it.next();
				
				// Unfinished tasks are cancelled and dropped only if the cancel succeeds; finished
				// ones are always dropped.
				if (task.getStatus() != AsyncTask.Status.FINISHED) {
					if (task.cancel(true)) {
						it.remove();
					}
					continue;
				}
				it.remove();
			}
		}
	}
}
