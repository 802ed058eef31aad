/*
 * Opens one playlist's tracks: the intent's playlist_name selects the fragment's content and
 * playlist_title becomes the action bar subtitle.
 */
package com.renrovan.tubik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.renrovan.tubik.R;
import com.renrovan.tubik.ui.fragment.TrackPlaylistFragment;

public class Playlist extends BaseActivity{
	private String mName;
	private String mTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate because window features must be set before content is
		// added.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playlist);	
		
		Intent intent = getIntent();
		
		if (intent!=null){
			mName = intent.getStringExtra("playlist_name");
			mTitle = intent.getStringExtra("playlist_title");
			
			if (getSupportActionBar()!=null)
				getSupportActionBar().setSubtitle(mTitle);
		}
		
		// Only first creation adds the fragment; recreations get it back from the fragment
		// manager.
		if (savedInstanceState == null) {
			replaceFragment(TrackPlaylistFragment.newInstance(mName));
		}			
	}
}
