/*
 * Each test opens one Last.fm screen with Robolectric from an intent built out of name/value
 * pairs, and rows waits until the screen's adapter, unwrapped from any header and footer wrapper,
 * holds the expected count. rows then turns each item into a name according to its type. row
 * builds a fresh view for a position, so the test can tap it as a user would. signIn turns on
 * Last.fm sync with a user name and password and waits for the session, which the love action
 * needs.
 */
package com.renrovan.tubik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.view.ActionMode;
import android.database.Cursor;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.TestApp;
import com.renrovan.tubik.model.LastFMComment;
import com.renrovan.tubik.model.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.umass.lastfm.Album;
import de.umass.lastfm.Artist;
import de.umass.lastfm.User;

/** The Last.fm album, artist, comments and user pages (stubs/data/lastfm.json). */
@RunWith(RobolectricTestRunner.class)
public class LastFmPagesTest {
	private final MusicApp app = (MusicApp) RuntimeEnvironment.getApplication();

	private static <T extends Activity> T open(Class<T> type, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		// Extras go in pairs, with the key at an even index and its value next:
		// open(ArtistInfo.class, "artist", "Kraftwerk") adds one extra; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The names of the rows once the list has the given count. */
	private static List<String> rows(Activity activity, int id, int count) throws InterruptedException {
		AdapterView<?> list = (AdapterView<?>) activity.findViewById(id);
		// The adapter can be null until the screen has loaded, so it is checked before its count
		// is read.
		TestApp.until(count + " rows", () -> adapter(list) != null && adapter(list).getCount() == count);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			Object item = adapter(list).getItem(i);
			// An item that is not a Track, Album, Artist or User is cast to LastFMComment and
			// reads as "author: body".
			names.add(item instanceof Track ? ((Track) item).getName() : item instanceof Album ? ((Album) item).getName()
					: item instanceof Artist ? ((Artist) item).getName() : item instanceof User ? ((User) item).getName()
					: ((LastFMComment) item).getAuthor() + ": " + ((LastFMComment) item).getBody());
		}
		return names;
	}

	/** The list's own adapter, without the header and footer rows. */
	private static Adapter adapter(AdapterView<?> list) {
		Adapter adapter = list.getAdapter();
		// Without unwrapping, positions and counts would include the header and footer rows.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	private static View row(Activity activity, int id, int position) {
		AdapterView<?> list = (AdapterView<?>) activity.findViewById(id);
		return adapter(list).getView(position, null, list);
	}

	private void signIn() throws InterruptedException {
		app.setLastFMSync(true);
		app.setLastFMUsername("anna");
		app.setLastFMPassword("blue-note");
		app.runLastFMAuth();
		// The sign-in runs asynchronously, so this polls until a session is set.
		TestApp.until("the Last.fm session", () -> app.getLastFMSession() != null);
	}

	@Test
	public void albumPageListsTheTracksAndWikiAndLovesATrack() throws Exception {
		signIn();
		AlbumInside album = open(AlbumInside.class, "id", "", "album", "Kind of Blue", "artist", "Miles Davis");
		assertEquals(Arrays.asList("So What", "Freddie Freeloader", "Blue in Green", "All Blues", "Flamenco Sketches"),
				rows(album, R.id.trackList, 5));
		// Row 2 is the third track, and its duration shows as minutes:seconds.
		assertEquals("5:37", ((TextView) row(album, R.id.trackList, 2).findViewById(R.id.duration)).getText().toString());
		assertEquals("Kind of Blue is a 1959 studio album by Miles Davis, built on modes rather than chord changes.",
				((TextView) album.findViewById(R.id.details)).getText().toString());

		row(album, R.id.trackList, 2).performLongClick();
		Object fragment = album.getSupportFragmentManager().findFragmentById(R.id.container);
		((ActionMode) TestApp.field(fragment, "mActionMode")).getMenu().performIdentifierAction(R.id.action_favorite, 0);
		String loved = album.getString(R.string.track_was_loved, "Miles Davis - Blue in Green");
		TestApp.until("the love", () -> ShadowToast.showedToast(loved));
		// The love has to reach the server: the first user's loved list now holds the track at
		// index 3.
		assertEquals("Blue in Green", TestApp.serverData("lastfm").getJSONArray("users").getJSONObject(0)
				.getJSONArray("loved").getJSONObject(3).getString("track"));
	}

	@Test
	public void artistPageListsTheTopAlbumsAndTheSimilarArtistsByMatch() throws Exception {
		assertEquals(Arrays.asList("The Man-Machine", "Computer World"), rows(open(ArtistInfo.class, "artist", "Kraftwerk"), R.id.gridView, 2));
		// Similar artists are listed in the order of their match.
		assertEquals(Arrays.asList("John Coltrane", "Chet Baker", "Nina Simone"),
				rows(open(SimilarArtistInfo.class, "artist", "Miles Davis"), R.id.gridView, 3));
	}

	@Test
	public void commentsPagesListTheShoutboxAndAnAuthorOpensTheirMusic() throws Exception {
		app.setVKSync(true);
		ActivityController<Comments> screen = Robolectric.buildActivity(Comments.class, new Intent(app, Comments.class)
				.putExtra("track_name", "So What").putExtra("track_artist", "Miles Davis")).setup();
		Comments comments = screen.get();
		assertEquals(Arrays.asList("boris: The bass line that opened a decade.", "clara: Modal jazz at its calmest.",
				"dmitri: Bill Evans on piano, what else."), rows(comments, R.id.listComments, 3));

		row(comments, R.id.listComments, 1).performClick();
		// The author's page opens only after a lookup, so this polls until an activity has been
		// started.
		TestApp.until("the author's page", () -> shadowOf(comments).peekNextStartedActivity() != null);
		Intent user = shadowOf(comments).getNextStartedActivity();
		assertEquals(LastFMFriendMusic.class.getName(), user.getComponent().getClassName());
		assertEquals("clara", user.getStringExtra("name"));
		assertEquals("Clara Weiss", user.getStringExtra("real_name"));

		// Taps the first comment and then leaves the screen before the lookup answers; the sleep
		// and the idle let any late result arrive.
		row(comments, R.id.listComments, 0).performClick();
		screen.pause().stop().destroy();
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertNull("no page opens for a screen already left", shadowOf(comments).getNextStartedActivity());
	}

	@Test
	public void aUsersPageListsTheLovedTracksAndTheFriends() throws Exception {
		LastFMFriendMusic music = open(LastFMFriendMusic.class, "name", "boris", "real_name", "Boris Lis");
		assertEquals(Arrays.asList("Zvezda po imeni Solntse", "Obijmy", "Gruppa Krovi"), rows(music, R.id.listPlayItems, 3));

		// The friends menu item starts LastFMFriends for the same user name.
		TestApp.menu(music, R.id.action_friends);
		Intent intent = shadowOf(music).getNextStartedActivity();
		assertEquals("boris", intent.getStringExtra("name"));
		LastFMFriends friends = Robolectric.buildActivity(LastFMFriends.class, intent).setup().get();
		assertEquals(Arrays.asList("anna", "clara"), rows(friends, R.id.friendList, 2));
	}

	@Test
	public void searchFindsLastFmTracksArtistsAndAlbumsByTheirWordsAndAnArtistOpensItsPage() throws Exception {
		// Each row holds a query followed by the expected names, and the row's index is the search
		// type: {"davis", "Miles Davis"} at type 1 searches "davis" and expects one row.
		String[][] searches = {{"blue", "Blue in Green", "All Blues", "Blue Train"}, {"davis", "Miles Davis"}, {"blue", "Kind of Blue", "Blue Train"}};
		for (int type = 0; type < searches.length; type++) {
			app.setSearchTypePosition(type);
			// subList(1, …) drops the query, so the count is the row length minus one.
			assertEquals(Arrays.asList(searches[type]).subList(1, searches[type].length),
					rows(open(Search.class, "query", searches[type][0]), R.id.listResult, searches[type].length - 1));
		}
		app.setSearchTypePosition(1);
		Search artists = open(Search.class, "query", "davis");
		rows(artists, R.id.listResult, 1);
		row(artists, R.id.listResult, 0).performClick();
		Intent artist = shadowOf(artists).getNextStartedActivity();
		assertEquals(ArtistInfo.class.getName(), artist.getComponent().getClassName());
		assertEquals("Miles Davis", artist.getStringExtra("artist"));

		app.setSearchTypePosition(0);
		// An empty query finds nothing, and the fragment's tvNotFound view becomes visible.
		Search empty = open(Search.class, "query", "");
		View notFound = empty.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.tvNotFound);
		TestApp.until("nothing found", () -> notFound.getVisibility() == View.VISIBLE);
	}

	@Test
	public void typingSuggestsLastFmArtistsAndAlbumsFromTheThirdLetter() throws Exception {
		app.setSuggestionByTrack(true);
		app.setSuggestionByAlbum(true);
		Search search = open(Search.class);
		MenuBuilder menu = TestApp.menu(search);
		SearchView field = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
		// Three letters are the least that bring suggestions; false types the text without
		// submitting it.
		field.setQuery("kin", false);
		TestApp.until("the suggestions", () -> field.getSuggestionsAdapter() != null && field.getSuggestionsAdapter().getCount() == 2);
		Cursor rows = field.getSuggestionsAdapter().getCursor();
		List<String> texts = new ArrayList<>();
		for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext()) {
			// Column 1 holds the suggestion text, such as an artist name or an artist followed by
			// an album title.
			texts.add(rows.getString(1));
		}
		assertEquals(Arrays.asList("Kino", "Miles Davis Kind of Blue"), texts);
	}
}
