/*
 * Shows the play history screen and turns the track chosen in its fragment into action bar text
 * and two menu actions: a download through MusicService and a Last.fm love. updateActionList
 * stores the track and its URI, updates the title and invalidates the menu, so onCreateOptionsMenu
 * rebuilds it from those fields. When Last.fm sync is on but no session exists, onCreate starts
 * authentication, and the listener either shows the user name or leaves the screen.
 */
package com.renrovan.tubik.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.tools.task.LastFMLoveTrackTask;
import com.renrovan.tubik.ui.fragment.PlayHistoryFragment;

import de.umass.lastfm.Session;

import java.io.File;
import java.util.concurrent.TimeoutException;

public class PlayHistory extends BaseActivity{
	private MusicApp mApp;
	private String mDownloadURI;
	private Track mDownloadTrack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this precedes super.onCreate
		// and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);				

		setContentView(R.layout.activity_play_history);
		
		mApp = (MusicApp) getApplication();
			
		if (mApp.getLastFMSession()==null){
			if(mApp.isSyncLastFM()){
				// Registered before runLastFMAuth starts authentication.
				mApp.setOnLastFMSessionExistsListener(new MusicApp.OnLastFMSessionExistsListener() {
					
					@Override
					public void onLastFMSessionFail(Exception e) {
						if (e instanceof TimeoutException)
							Toast.makeText(PlayHistory.this, R.string.lastfm_auth_timeout,
			    					Toast.LENGTH_LONG).show();
			    		else{
			    			String message = e.getMessage();
			    			
			    			if (message!=null)
			    				Toast.makeText(PlayHistory.this, message,
				    					Toast.LENGTH_LONG).show();
			    		}
			    		
			    		// Any failure, whether or not a toast was shown, closes the screen through
			    		// back navigation.
			    		PlayHistory.this.onBackPressed();
					}

					@Override
					public void onLastFMSessionExists() {
						PlayHistory.this.getSupportActionBar().setSubtitle(mApp.getLastFMUsername());
					}
				});
				mApp.runLastFMAuth();
			}
		}
		else
			getSupportActionBar().setSubtitle(mApp.getLastFMUsername());
		
		// On recreation the fragment manager restores the existing fragment, so one is added only
		// on first creation.
		if (savedInstanceState == null) {
			replaceFragment(PlayHistoryFragment.newInstance());
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.play_history, menu);

		MenuItem item = menu.findItem(R.id.action_download);
		
		if (item!=null){			
			// Shown only when a track URI has been stored and the app allows downloading.
			if ((mDownloadURI!=null)&&(mApp.isCanDownload())){				
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if (mDownloadTrack!=null){							
							// The name is artist, a spaced dash and the track name plus .mp3 under
							// the downloads path; for artist A and name B the file is the
							// downloads path followed by "/A - B.mp3" on Android.
							String fileName = mDownloadTrack.getArtist() + " - "+mDownloadTrack.getName();
							String fileFullName = File.separatorChar + fileName + ".mp3";
							
							File file = new File(mApp.getDownloadsPath().concat(fileFullName));
							
							// An existing file goes to confirmDownload with its name;
							// onConfirmedDownload below starts the download.
							if (file.exists())
								confirmDownload(fileName, file);
							else
								startDownload();
							
							// Hidden after one tap until the menu is next rebuilt.
							if (item!=null)
								item.setVisible(false);
						}
						return true;
					}
				});
				item.setVisible(true);
			}
			else
				item.setVisible(false);
		}
		
		item = menu.findItem(R.id.action_favorite);
		
		if (item!=null){
			if (mApp.isSyncLastFM()){
				// The URI is checked rather than the track because updateActionList assigns both
				// together, so a non-null URI means mDownloadTrack is set.
				if (mDownloadURI==null)
					item.setVisible(false);
				else{
					item.setVisible(true);
					
					item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							boolean result;
							Session session = mApp.getLastFMSession();
							
							// Without a session the click returns false and no request is sent.
							if (session!=null){
								result = true;					
					    		
								LastFMLoveTrackTask task = new LastFMLoveTrackTask(session);
					    		task.setOnLoveListener(new LastFMLoveTrackTask.LoveEvent() {
					    			@Override
					    			public void onSuccess(String trackFullName){
					    				Toast.makeText(mApp,
					    						getString(R.string.track_was_loved, trackFullName),
					    						Toast.LENGTH_SHORT).show();
					    			}
					    			
									@Override
									public void onFail(Exception e) {
										Context context = getApplicationContext();
										
										if (context!=null){
											String message = e.getMessage();
											
											if (message!=null)
												Toast.makeText(context, message, Toast.LENGTH_LONG).show();
										}
									}
								});
					    		// The task receives artist then name; its callbacks report the
					    		// outcome as toasts.
					    		task.execute(mDownloadTrack.getArtist(),
					    				mDownloadTrack.getName());
					    		
					    		if (item!=null)
									item.setVisible(false);
							}
							else
								result = false;
							
							return result;
						}
					});
				}
			}
			else
				item.setVisible(false);
		}
		return true;
	}

	@Override
	protected void onConfirmedDownload() {
		// Starts the download before handing over to the base class's handling.
		startDownload();
		
		super.onConfirmedDownload();
	}
	
	/**
	 * Sends the same DOWNLOAD action and track_uri extra that the widget's download button sends
	 * to MusicService.
	 */
	private void startDownload(){
		Intent intent = new Intent(PlayHistory.this, MusicService.class);
		intent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
		intent.putExtra("track_uri", mDownloadURI);
		
		startService(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
        	case R.id.action_settings:           
        		break;
        	default:
        		return super.onOptionsItemSelected(item);
	    }
	    return true;
	}
	
	public void updateActionList(Track track){
		// A null track restores the default title but keeps the last stored track and URI, so the
		// menu actions still refer to it.
		if (track==null){
			restoreTitle();
		}
		else{
			setActionBarTitle(track);
			mDownloadURI = track.getURL();
			mDownloadTrack = track;
		}

		supportInvalidateOptionsMenu();
	}
	
	private void setActionBarTitle(Track track){
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(track.getArtist());
		actionBar.setSubtitle(track.getName());
		// Showing a track in the title also records it in the app's history.
		mApp.putTrackToHistory(track);
	}
	
	private void restoreTitle(){
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.title_activity_play_history));
		
		String userName = mApp.getLastFMUsername();
		
		if (userName==null)
			actionBar.setSubtitle(null);
		else
			actionBar.setSubtitle(userName);

		supportInvalidateOptionsMenu();
	}
}
