/*
 * Uses VkScreens helpers to start signed-in screens and to capture the intents that a list sends
 * to MusicService. search sets search type 0 and opens Search with a query, then waits until the
 * list holds exactly the named track and a zaycev.net token is held. play taps a row and returns
 * the data of the ACTION_URL intent that VkScreens.service gives.
 */
package com.renrovan.tubik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.view.ActionMode;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.TestApp;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.service.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Tracks of the Last.fm lists, which have no stream of their own: SearchManager
 * looks each up on VK (when signed in), then zaycev.net, then spaces.ru (stubs/data/vk.json,
 * zaycev.json, spaces.json), and the list plays or downloads the stream it found.
 */
@RunWith(RobolectricTestRunner.class)
public class LastFmStreamTest {
	private final MusicApp app = VkScreens.app();

	/** Opens the Last.fm track search, as the search box does, once it lists the track and holds a zaycev.net token. */
	private Search search(String query, String track) throws Exception {
		app.setSearchTypePosition(0);
		Search search = VkScreens.open(new Intent(app, Search.class).putExtra("query", query));
		ListView list = (ListView) search.findViewById(R.id.listResult);
		TestApp.until(track + " and the zaycev.net sign-in", () -> list.getCount() == 1
				&& ((Track) list.getItemAtPosition(0)).getName().equals(track) && app.getZaycevToken() != null);
		return search;
	}

	/** Taps the list's row and gives the stream that the list hands to the music service. */
	private static String play(Adapter rows, int row) throws InterruptedException {
		rows.getView(row, null, null).performClick();
		return VkScreens.service(MusicService.ACTION_URL).getDataString();
	}

	@Test
	public void anAlbumsTracksPlayWithTheStreamFoundOnVkElseOnZaycev() throws Exception {
		app.getFavoriteGenreList();
		app.setCurrentAlbumGenre("jazz");
		MainActivity activity = VkScreens.signedIn();
		TestApp.open(activity, R.string.title_section_albums);
		AdapterView<?> albums = (AdapterView<?>) activity.findViewById(R.id.gridView);
		// The album lookups need the zaycev.net token as well as the loaded albums.
		TestApp.until("the albums and the zaycev.net sign-in", () -> albums.getCount() > 0 && app.getZaycevToken() != null);
		albums.getAdapter().getView(0, null, albums).performClick();
		AlbumInside album = VkScreens.next(activity);
		ListView list = (ListView) album.findViewById(R.id.trackList);
		// untilLater moves the looper's clock on for the lookups that the app delays.
		// getItemAtPosition counts the wrapper's header rows, while play below uses the wrapped
		// adapter's own positions.
		TestApp.untilLater("the streams found", () -> list.getAdapter() instanceof HeaderViewListAdapter
				&& ((Track) list.getItemAtPosition(1)).getURL() != null && ((Track) list.getItemAtPosition(3)).getURL() != null);
		Adapter tracks = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// The first track is found on VK, and its stream keeps VK's query string.
		assertEquals("https://api.vk.com/media/audio/Miles%20Davis/So%20What.mp3?extra=1001_101", play(tracks, 0));
		// The third track is not on VK, so it plays from zaycev.net in the https form.
		assertEquals("https://zaycev.net/media/audio/Miles%20Davis/Blue%20in%20Green.mp3", play(tracks, 2));
	}

	@Test
	public void aFoundTrackPlaysWithTheStreamFoundOnSpacesAndOneFoundNowhereIsSaidSoUntilTheListGivesUp() throws Exception {
		Search search = search("zvezda", "Zvezda po imeni Solntse");
		assertEquals("http://spaces.ru/media/audio/Kino/Zvezda%20po%20imeni%20Solntse.mp3",
				play(((ListView) search.findViewById(R.id.listResult)).getAdapter(), 0));

		search = search("1944", "1944");
		// The toast count before the tap, so the counts below only include messages from this tap.
		int shown = ShadowToast.shownToastCount();
		((ListView) search.findViewById(R.id.listResult)).getAdapter().getView(0, null, null).performClick();
		TestApp.until("the message for the tap and for each of the seven next tracks", () -> ShadowToast.shownToastCount() == shown + 8);
		// The sleep and the idle let any further message arrive; the count must still be eight
		// more.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals(shown + 8, ShadowToast.shownToastCount());
		// The message names the track as "title - artist".
		assertEquals(search.getString(R.string.track_not_found, "1944 - Jamala"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTrackDownloadsWithTheStreamFoundFirstOnceTheAppIsPaidFor() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Search search = search("obijmy", "Obijmy");
		ListView list = (ListView) search.findViewById(R.id.listResult);
		ActionMode unpaid = VkScreens.select(search, list, 0);
		assertFalse(unpaid.getMenu().findItem(R.id.action_download).isVisible());
		// Finishing the action mode lets the next selection start a new one with a menu that is
		// built again.
		unpaid.finish();

		app.setCanDownload(true);
		SettingsManager.setValue(app, "is_owned", true);
		VkScreens.selectAndTap(search, list, 0, R.id.action_download);
		Intent download = VkScreens.service(MusicService.ACTION_DOWNLOAD);
		// The download carries the first stream found, as zaycev.net gave it.
		assertEquals("https://zaycev.net/media/audio/Okean%20Elzy/Obijmy.mp3", download.getStringExtra("track_uri"));
	}
}
