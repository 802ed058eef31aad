/*
 * Hosts the favorite-playlists fragment in its own activity, with an indeterminate progress
 * indicator enabled in the window.
 */
package com.renrovan.tubik.ui;

import android.os.Bundle;
import android.view.Window;

import com.renrovan.tubik.R;
import com.renrovan.tubik.ui.fragment.PlaylistFavoriteFragment;

public class PlaylistFavorites extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this runs before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playlist_favorites);

		// The fragment is added only on a fresh start; after recreation the fragment manager
		// restores the one that was already there.
		if (savedInstanceState == null) {
			replaceFragment(PlaylistFavoriteFragment.newInstance());
		}

	}

}
