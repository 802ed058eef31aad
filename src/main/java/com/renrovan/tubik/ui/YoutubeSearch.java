/*
 * Shows YouTube search results for the inherited mQuery, with a title panel above them. The panel
 * splits an "artist - title" query into two tappable lines. Tapping the artist searches for the
 * artist alone, and tapping the title searches again for the whole pair; both refresh the
 * inherited list fragment. The panel hides while the search field is expanded and returns on
 * collapse or after a search.
 */
package com.renrovan.tubik.ui;

import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.ui.fragment.BaseListFragment;

public class YoutubeSearch extends BaseSearchYoutubeActivity {

    private SearchView searchView;
    private RelativeLayout titlePanel;
    private TextView tvTitle;
    private TextView tvArtist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_youtube_search);
        this.mIsShowAdInFullScreen = false;
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvArtist = (TextView) findViewById(R.id.tvArtist);
        titlePanel = (RelativeLayout) findViewById(R.id.titlePanel);
        ImageButton btnLogo = (ImageButton) findViewById(R.id.btnLogo);
        if (btnLogo != null) {
            btnLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        restoreTitle();

        tvArtist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Narrows the query to the artist text. restoreTitle is not rerun, so the panel
                // keeps showing both lines.
                mQuery = tvArtist.getText().toString();
                if (listFragment instanceof BaseListFragment) {
                    ((BaseListFragment)listFragment).refresh();
                }
            }
        });
        tvTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With the artist line visible, the query is rebuilt as "artist - title"; with it
                // hidden, the current mQuery is refreshed unchanged.
                if (tvArtist.getVisibility() == View.VISIBLE) {
                    mQuery = String.format("%s - %s", tvArtist.getText().toString(), tvTitle.getText().toString());
                }
                if (listFragment instanceof BaseListFragment) {
                    ((BaseListFragment)listFragment).refresh();
                }
            }
        });

        searchView = (SearchView) findViewById(R.id.searchView);

        if (searchView != null) {
            restoreCustomSearchView(searchView, null);
            collapseSearch(searchView);
        }
    }

    @Override
    protected void onSearch() {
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
     * A null query shows the popular section title. A hyphen after the first character splits the
     * query: "Artist - Song" gives artist "Artist" and title "Song", and "a-b-c" gives "a" and
     * "b". "Artist -" gives an empty title because split drops trailing empty parts. A query
     * without such a hyphen is shown whole and centred, with no artist line.
     */
    private void restoreTitle() {

        if (mQuery == null) {
            tvTitle.setText(getString(R.string.title_section_popular));
            tvArtist.setVisibility(View.GONE);
            centerTitleInParent(tvTitle, true);
        } else {
            if (mQuery.indexOf("-") > 0) {
                String[] songs = mQuery.split("-");
                if (songs.length > 0) {
                    if (tvArtist != null) {
                        tvArtist.setText(songs[0].trim());
                        tvArtist.setVisibility(View.VISIBLE);
                        centerTitleInParent(tvTitle, false);
                    }
                }
                if (tvTitle != null) {
                    tvTitle.setText(songs.length > 1 ? songs[1].trim() : "");
                }
            } else {
                tvTitle.setText(mQuery);
                tvArtist.setVisibility(View.GONE);
                centerTitleInParent(tvTitle, true);
            }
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
     * Returns an empty string instead of null while no query is set.
     */
    public String getQuery() {
        return mQuery==null?"":mQuery;

    }
}
