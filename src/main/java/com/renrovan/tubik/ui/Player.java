/*
 * Opens the player screen for one track described by intent extras and offers the equalizer from
 * the menu. The extras are handed to PlayerFragment, which is created only on first launch.
 */
package com.renrovan.tubik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.renrovan.tubik.R;
import com.renrovan.tubik.ui.fragment.PlayerFragment;

public class Player extends BaseActivity {
	private String mTrackName;
	private String mTrackArtist;
	private String mTrackURI;
	private String mTrackImage;
	private boolean mTrackIsLocal;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);				
		
		Intent intent = getIntent();
		
		// Each extra is read only if present, so missing ones stay null and track_is_local stays
		// false.
		if (intent!=null){
			if (intent.hasExtra("track_name"))
				mTrackName = intent.getStringExtra("track_name");
			
			if (intent.hasExtra("track_artist"))
				mTrackArtist = intent.getStringExtra("track_artist");
			
			if (intent.hasExtra("track_uri"))
				mTrackURI = intent.getStringExtra("track_uri");
			
			if (intent.hasExtra("track_image"))
				mTrackImage = intent.getStringExtra("track_image");
			
			if (intent.hasExtra("track_is_local"))
				mTrackIsLocal = intent.getBooleanExtra("track_is_local", false);
		}
		
		if (savedInstanceState == null) {
			// Arguments follow the fragment's order: name, artist, image, URI, local flag. This
			// differs from the order in which they were read above.
			replaceFragment(PlayerFragment.newInstance(mTrackName, mTrackArtist,
					mTrackImage, mTrackURI, mTrackIsLocal));
		}		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
        	case R.id.action_equalizer:
        		Intent intent = new Intent(this, PlayerEqualizer.class);
        		// The equalizer starts with FLAG_ACTIVITY_NEW_TASK; other menu items go to the
        		// base class.
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
    			startActivity(intent);
        		
        		break;
        	default:
        		return super.onOptionsItemSelected(item);
	    }
	    return true;
	}
}
