package com.renrovan.tubik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.ImageView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.ui.fragment.AlbumInsideFragment;

/**
 * Shows a Last.fm album ("id" mbid, "album" and "artist" extras) with its tracks. The action bar
 * names the album, or the track picked in the list while one is picked.
 */
public class AlbumInside extends BaseActivity {
    private String mId;
    private String mAlbum;
    private String mArtist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_inside);

        Intent intent = getIntent();
        if (intent != null) {
            mId = intent.getStringExtra("id");
            mAlbum = intent.getStringExtra("album");
            mArtist = intent.getStringExtra("artist");
        }
        restoreTitle();

        if (savedInstanceState == null) {
            replaceFragment(AlbumInsideFragment.newInstance(mId, mAlbum, mArtist));
        }
    }

    /**
     * The album cover, once the album info is loaded, becomes the background of the screen when
     * images may be used.
     */
    public void setImageURL(String imageURL) {
        if (mApp.isCanUseImages()) {
            updateBg(imageURL, ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * A track puts its artist and name into the action bar and into the play history; null brings
     * the album title back.
     */
    @Override
    public void updateActionList(Object item) {
        if (item instanceof Track) {
            Track track = (Track) item;
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(track.getArtist());
                actionBar.setSubtitle(track.getName());
            }
            mApp.putTrackToHistory(track);
        } else if (item == null) {
            restoreTitle();
        }
        super.updateActionList(item);
    }

    private void restoreTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mAlbum);
            actionBar.setSubtitle(mArtist);
        }
    }
}
