/*
 * Robolectric tests that drive the Search activity against canned search data, once for tracks
 * (type position 3) and once for videos (position 4), and check what it hands to MusicService or
 * to an outside activity. Each test builds the screen through search(), which stores the type on
 * the app before the activity exists and then runs the posted main-looper work. rows() reads the
 * list only once it holds the expected count, because results land after the screen is shown.
 * Download checks call paid() first, since the download action stays hidden without it.
 * lastStartedService() returns the newest recorded service intent, so each assertion follows the
 * latest click.
 */
package com.renrovan.tubik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.TestApp;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.model.Video;
import com.renrovan.tubik.service.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The spaces.ru track and video searches of ui/Search (stubs/data/spaces.json). */
@RunWith(RobolectricTestRunner.class)
public class SpacesSearchTest {
	/**
	 * The cast fails unless the test application is a MusicApp.
	 */
	private final MusicApp app = (MusicApp) RuntimeEnvironment.getApplication();

	/** Opens the search screen on the given type with the query, as the main search box does. */
	private Search search(int type, String query) {
		// Set before the activity is built, so the chosen type is already in place when setup()
		// runs the creation callbacks.
		app.setSearchTypePosition(type);
		// setup() runs create, start and resume; visible() attaches the window so row views can be
		// clicked.
		Search search = Robolectric.buildActivity(Search.class, new Intent(app, Search.class).putExtra("query", query)).setup().visible().get();
		// Runs the tasks already posted to the main looper, such as work queued during creation.
		ShadowLooper.idleMainLooper();
		return search;
	}

	/** The text of each row (track "artist: title", video "title size"), once the list shows the expected count. */
	private static List<String> rows(ListView list, int count) throws InterruptedException {
		// Items are read only after the count matches, because a shorter list would make
		// getItemAtPosition fail partway.
		TestApp.until(count + " rows", () -> list.getCount() == count);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			Object item = list.getItemAtPosition(i);
			// Any item that is not a Track is cast to Video, so a list holding another type throws
			// ClassCastException here.
			rows.add(item instanceof Track ? ((Track) item).getArtist() + ": " + ((Track) item).getName()
					: ((Video) item).getTitle() + " " + ((Video) item).getFileSizeString());
		}
		return rows;
	}

	private Intent lastStartedService() {
		List<Intent> started = shadowOf(app).getAllStartedServices();
		// With no started service the index is -1 and get throws IndexOutOfBoundsException.
		return started.get(started.size() - 1);
	}

	/** What a purchase writes (BaseStoreActivity); the billing stand-in itself stays unpaid. */
	private void paid() {
		// Both the app flag and the stored ownership setting are written, matching what a
		// completed purchase leaves behind.
		app.setCanDownload(true);
		SettingsManager.setValue(app, "is_owned", true);
	}

	@Test
	public void trackSearchListsEveryPagePlaysATrackAndDownloadsItOncePaid() throws Exception {
		Search search = search(3, "Kino");
		ListView list = (ListView) search.findViewById(R.id.listPlayItems);
		assertEquals(Arrays.asList("Kino: Zvezda po imeni Solntse", "Kino: Pachka sigaret", "Kino: Kukushka", "Kino: Peremen"), rows(list, 4));

		// A freshly built row view (null convertView) is clicked, so this exercises the listener
		// the adapter sets on each row, not the ListView's item-click listener.
		list.getAdapter().getView(0, null, list).performClick();
		Intent play = lastStartedService();
		assertEquals(MusicService.ACTION_URL, play.getAction());
		// Spaces in the artist and title reach the URL as %20.
		assertEquals("http://spaces.ru/media/audio/Kino/Zvezda%20po%20imeni%20Solntse.mp3", play.getDataString());
		// Before paid() the download item exists but is hidden.
		assertFalse(TestApp.menu(search).findItem(R.id.action_download).isVisible());

		paid();
		TestApp.menu(search, R.id.action_download);
		assertEquals(MusicService.ACTION_DOWNLOAD, lastStartedService().getAction());
		// The download reuses the played URI, passed as the "track_uri" extra rather than as the
		// intent data.
		assertEquals(play.getDataString(), lastStartedService().getStringExtra("track_uri"));
	}

	@Test
	public void videoSearchOpensAVideoInAnOutsidePlayerAndDownloadsTheChosenFile() throws Exception {
		// Paid before the screen opens, so the download action is offered when the row is
		// long-clicked.
		paid();
		Search search = search(4, "kino");
		ListView list = (ListView) search.findViewById(R.id.listPlayItems);
		// A video row is its title plus the formatted size, for example "24.5 MB".
		assertEquals(Arrays.asList("Kino Zvezda po imeni Solntse live 24.5 MB", "Kino Peremen clip 18.0 MB"), rows(list, 2));
		View row = list.getAdapter().getView(0, null, list);
		// The test waits for the thumbnail to load before interacting with the row.
		TestApp.until("the thumbnail", () -> ((ImageView) row.findViewById(R.id.image)).getDrawable() != null);

		row.performClick();
		// peek leaves the intent queued; getNextStartedActivity below consumes it.
		TestApp.until("the outside player", () -> shadowOf(search).peekNextStartedActivity() != null);
		Intent view = shadowOf(search).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("video/*", view.getType());
		// A click plays the .3gp file, while the download dialog offers the other formats.
		assertEquals("http://spaces.ru/media/video/Kino_Zvezda_po_imeni_Solntse_live.3gp", view.getDataString());

		// The long click selects the row, so the download action view becomes reachable by id.
		row.performLongClick();
		search.findViewById(R.id.action_download).performClick();
		TestApp.until("the choice of file", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		ListView files = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Скачать mp4 (360p)", files.getItemAtPosition(1));
		// Position 1 and id 1 pick the mp4 (360p) entry checked above; the view argument is null
		// because the dialog's click handling does not need it.
		files.performItemClick(null, 1, 1);
		Intent download = lastStartedService();
		assertEquals(MusicService.ACTION_DOWNLOAD, download.getAction());
		assertEquals("http://spaces.ru/media/video/Kino_Zvezda_po_imeni_Solntse_live.mp4", download.getStringExtra("track_uri"));
		assertEquals("Kino_Zvezda_po_imeni_Solntse_live.mp4", download.getStringExtra("track_name"));
		// The default is false, so a missing extra fails this check.
		assertTrue(download.getBooleanExtra("is_video", false));
	}

	@Test
	public void emptySharedTextStartsNoSearch() {
		app.setSearchTypePosition(3);
		// ACTION_SEND with empty plain text mimics sharing nothing to the app.
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "");
		Search search = Robolectric.buildActivity(Search.class, share.setClass(app, Search.class)).setup().get();
		ShadowLooper.idleMainLooper();
		// An empty container shows that no search fragment was added for the empty text.
		assertNull(search.getSupportFragmentManager().findFragmentById(R.id.container));
	}
}
