/*
 * Shows one YouTube channel, given by the channelId and title extras, inside the search screen
 * inherited from BaseSearchYoutubeActivity. A title panel shows the channel title. It hides while
 * the search field is expanded and returns on collapse or after a search, when the inherited list
 * fragment is refreshed. The sign button opens the channel through YouTubeIntents when the user is
 * signed in to YouTube, and otherwise opens YoutubeSignInActivity.
 */
package com.renrovan.tubik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeIntents;
import com.renrovan.tubik.R;
import com.renrovan.tubik.ui.fragment.BaseListFragment;

public class YoutubeChannel extends BaseSearchYoutubeActivity {

    private SearchView searchView;
    private RelativeLayout titlePanel;
    private TextView tvTitle;
    private TextView tvArtist;
    private String mChannelId;
    private String mTitle;
    private Button btnSign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_youtube_channel);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvArtist = (TextView) findViewById(R.id.tvArtist);
        titlePanel = (RelativeLayout) findViewById(R.id.titlePanel);
        ImageButton btnLogo = (ImageButton) findViewById(R.id.btnLogo);
        if (btnLogo != null) {
            // The logo closes this screen.
            btnLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        if (mChannelId == null) {
            Intent intent = getIntent();
            if (intent != null) {
                mChannelId = intent.getStringExtra("channelId");
                mTitle = intent.getStringExtra("title");
            }
        }
        restoreTitle();

        if (mTitle != null) {
            tvArtist.setText(mTitle);
        }

        searchView = (SearchView) findViewById(R.id.searchView);

        if (searchView != null) {
            // Set up through the inherited helper and then collapsed, so the screen opens with the
            // title panel showing.
            restoreCustomSearchView(searchView, null);
            collapseSearch(searchView);
        }

        btnSign = (Button) findViewById(R.id.signToChannel);
        btnSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A signed-in user goes straight to the channel; anyone else is sent to sign in
                // first and has to tap again afterwards.
                if (mApp.isYoutubeAuthenticated()) {
                    Intent intent = YouTubeIntents.createChannelIntent(mApp, mChannelId);
                    startActivity(intent);
                } else {
                    showYoutubeAuth();
                }
            }
        });

    }

    private void showYoutubeAuth() {
        Intent intent = new Intent(this, YoutubeSignInActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onSearch() {
        // Only a list fragment of type BaseListFragment is refreshed; any other fragment type is
        // left as is.
        if (listFragment instanceof BaseListFragment) {
            ((BaseListFragment)listFragment).refresh();
        }
        if (titlePanel != null) {
            titlePanel.setVisibility(View.VISIBLE);
            restoreTitle();
        }
    }
    @Override
    protected void onSearchExpand(SearchView searchView) {

        super.onSearchExpand(searchView);
        if (titlePanel != null) {
            titlePanel.setVisibility(View.GONE);
        }
    }
    @Override
    protected void onSearchCollapse() {
        super.onSearchCollapse();
        if (titlePanel != null) {
            titlePanel.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Both branches hide tvArtist and centre the title, so the artist line filled in onCreate
     * stays hidden; only the title text differs.
     */
    private void restoreTitle() {

        if (mTitle == null) {
            tvTitle.setText(getString(R.string.title_section_channel));
            tvArtist.setVisibility(View.GONE);
            centerTitleInParent(tvTitle, true);
        } else {
            tvTitle.setText(mTitle);
            tvArtist.setVisibility(View.GONE);
            centerTitleInParent(tvTitle, true);
        }


    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded search, and leaves the screen only when the search is
        // already collapsed.
        if (mIsSearchExpanded) {
            collapseSearch(searchView);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns an empty string instead of null when no channelId extra was given.
     */
    public String getChannelId() {
        return mChannelId==null?"":mChannelId;
    }
}
