/*
 * Builds a search-suggestion cursor in the background from Last.fm artist, track and album
 * searches, each enabled by a flag on the application object. The caller stores the query with
 * setSuggestion before the loader runs. loadInBackground then reads the query once, runs each
 * enabled search in turn and appends every result to one cursor.
 */
package com.renrovan.tubik.tools.loader;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.ui.MusicApp;

import de.umass.lastfm.Album;
import de.umass.lastfm.Artist;
import de.umass.lastfm.Track;

import java.util.Collection;

public class LastFMSuggestionLoader extends CursorLoader {
    private MatrixCursor mSuggestionsCursor;
    private String mSuggestionQuery;

    /**
     * Row id and display text, the column pair the search framework reads from a suggestion
     * cursor.
     */
    public static final String[] COLUMNS = {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1};

    public LastFMSuggestionLoader(Context context) {
        super(context);
    }

    /*
    Sets the filter query string.
     */
    public void setSuggestion(String query) {
        mSuggestionQuery = query;
    }

    @Override
    public Cursor loadInBackground() {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // The loader's context must be the MusicApp application object, or this cast throws.
        MusicApp mApp = ((MusicApp)getContext());
        String query = mSuggestionQuery;

        // An empty query returns an empty cursor with no network calls. setSuggestion must be
        // called first, since a null query throws here.
        if (query.length() > 0) {
            try {
                if (mApp.getSuggestionByArtist()) {

                    Collection<Artist> artists = Artist.search(query, "YOUR_LASTFM_API_KEY");
                    for (Artist artist : artists) {
                        // The id is the row count before the add, so ids run 0, 1, 2 and so on
                        // across all three sections.
                        cursor.addRow(new String[] {String.valueOf(cursor.getCount()), artist.getName()});
                    }
                }

                if (mApp.getSuggestionByTrack()) {
                    Collection<Track> tracks = Track.search(query, "YOUR_LASTFM_API_KEY");
                    for (Track track : tracks) {
                        cursor.addRow(new String[] {String.valueOf(cursor.getCount()), track.getName() + " - " + track.getArtist()});
                    }
                }

                if (mApp.getSuggestionByAlbum()) {
                    Collection<Album> albums = Album.search(query, "YOUR_LASTFM_API_KEY");
                    for (Album album : albums) {
                        cursor.addRow(new String[] {String.valueOf(cursor.getCount()), album.getArtist() + " " + album.getName()});
                    }
                }
            } catch (Exception ex) {
                // A failure skips the remaining searches, but rows added before it are still
                // returned.
                Logger.debug(this, ex);
            }
        }

        return cursor;
    }
}
