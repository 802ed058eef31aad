/*
 * Drives MainActivity under Robolectric against the Last.fm stub data and checks the tracks tab,
 * the albums grid and page, and the genres page. Each test writes settings on the shared MusicApp
 * before TestApp.start() builds the activity, because the screens read them as they load.
 * TestApp.until then polls until rows arrive, and names() turns adapter rows into comparable
 * names. The albums test also searches nested fragment managers to reach the album fragment's
 * action mode, then checks that the stub server's library received the album.
 */
package com.renrovan.tubik.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.TestApp;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.LastFMTag;
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.ui.GenreInfo;
import com.renrovan.tubik.ui.MainActivity;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.fragment.slide.LastFMTopAlbumListFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import de.umass.lastfm.Album;

/** The Last.fm charts, albums and genres of stubs/data/lastfm.json. */
@RunWith(RobolectricTestRunner.class)
public class LastFmChartsTest {
	/**
	 * The Robolectric application cast to MusicApp; settings written through it before
	 * TestApp.start() decide what each screen loads.
	 */
	private final MusicApp app = (MusicApp) RuntimeEnvironment.getApplication();

	/** Each tag of the data with its most played track. */
	private static final List<String> TAGS = Arrays.asList("jazz", "electronic", "rock", "russian rock", "soul", "house", "pop");
	/**
	 * Parallel to TAGS: TOP.get(i) is the top track of TAGS.get(i), so a tag's index gives its
	 * expected first row; index 3, "russian rock", gives "Gruppa Krovi".
	 */
	private static final List<String> TOP = Arrays.asList("So What", "Around the World", "Gruppa Krovi", "Gruppa Krovi",
			"Feeling Good", "Around the World", "1944");

	/**
	 * Reads rows through getItemAtPosition up to getCount(), giving one name per row in adapter
	 * order: a Track or Album by getName(), anything else by toString(). This lets one helper
	 * serve both track lists and album grids.
	 */
	private static List<String> names(AdapterView<?> list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			names.add(item instanceof Track ? ((Track) item).getName() : item instanceof Album ? ((Album) item).getName() : item.toString());
		}
		return names;
	}

	/**
	 * Keeps polling while no adapter is attached or the adapter is still empty, since rows arrive
	 * after the screen starts.
	 */
	private static void waitForRows(AdapterView<?> list) throws InterruptedException {
		TestApp.until("the rows", () -> list.getAdapter() != null && list.getCount() > 0);
	}

	/**
	 * Depth-first search of a fragment list and each fragment's child fragments for the first
	 * instance of type; null entries are skipped, not descended into, and null comes back when
	 * nothing matches.
	 */
	private static Fragment find(List<Fragment> fragments, Class<?> type) {
		for (Fragment fragment : fragments) {
			Fragment found = fragment == null || type.isInstance(fragment) ? fragment : find(fragment.getChildFragmentManager().getFragments(), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The library array of the first user in the stub Last.fm server's data, which the albums test
	 * polls after adding an album.
	 */
	private static JSONArray library() {
		return TestApp.serverData("lastfm").optJSONArray("users").optJSONObject(0).optJSONArray("library");
	}

	/**
	 * Starts a new activity on each call, so settings changed between calls take effect, and
	 * returns the top tracks list once it has rows.
	 */
	private ListView tracksTab() throws InterruptedException {
		ListView list = (ListView) TestApp.start().findViewById(R.id.lvTopTracks);
		waitForRows(list);
		return list;
	}

	/**
	 * Iterates over a copy so removeFavoriteGenre does not change the list being looped over;
	 * saving afterwards makes the next start read genre as the only favourite.
	 */
	private void onlyFavourite(String genre) {
		for (String code : new ArrayList<>(app.getFavoriteGenreList())) {
			app.removeFavoriteGenre(code);
		}
		app.putFavoriteGenre(genre);
		app.saveFavoriteGenreList();
	}

	@Test
	public void tracksTabShowsTheOverallChartARandomGenreOrAFavouriteGenre() throws Exception {
		// With the overall chart on, the first five rows are the overall top tracks whatever the
		// genre.
		app.setIsTopOverall(true);
		assertEquals(Arrays.asList("Around the World", "So What", "Feeling Good", "Gruppa Krovi", "Zvezda po imeni Solntse"),
				names(tracksTab()).subList(0, 5));

		// With it off, one tag is picked and drops out of the stored tag list, so the stored list
		// is one shorter than TAGS.
		app.setIsTopOverall(false);
		List<String> top = names(tracksTab());
		List<String> left = app.getStoredTagList();
		assertEquals(TAGS.size() - 1, left.size());
		// TAGS minus the stored tags leaves the picked tag; if "soul" was picked, picked is
		// ["soul"] and the first row must be TOP's "Feeling Good".
		List<String> picked = new ArrayList<>(TAGS);
		picked.removeAll(left);
		assertEquals(TOP.get(TAGS.indexOf(picked.get(0))), top.get(0));

		// The favourite-genre setting replaces the random pick, so with only soul favoured the
		// list is exactly soul's three tracks.
		app.setIsTopByFavoriteGenre(true);
		onlyFavourite("soul");
		assertEquals(Arrays.asList("Feeling Good", "I Put a Spell on You", "Ne me quitte pas"), names(tracksTab()));
	}

	@Test
	public void albumsTabListsAGenresTopAlbumsAndAddsOneToPlaylistsAndTheLastFmLibrary() throws Exception {
		// Sync and credentials are set so that adding an album also sends it to the stub server's
		// Last.fm library, which is checked at the end.
		app.setLastFMSync(true);
		app.setLastFMUsername("anna");
		app.setLastFMPassword("blue-note");
		app.setIsTopByFavoriteGenre(true);
		onlyFavourite("electronic");
		// Preselects the slide before start, so the album grid is built without navigating to it.
		SettingsManager.setValue(app, "selected_slide_position", 4);
		MainActivity activity = TestApp.start();
		AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.gvRandomGenre);
		waitForRows(grid);
		assertEquals(Arrays.asList("Homework", "The Man-Machine", "Computer World"), names(grid));

		// A long click on a row view built from the adapter opens the album fragment's action
		// mode. The mode is read from its private mGenreActionMode field so that the Add item can
		// be fired directly.
		View row = grid.getAdapter().getView(0, null, grid);
		row.performLongClick();
		Fragment tab = find(activity.getSupportFragmentManager().getFragments(), LastFMTopAlbumListFragment.class);
		((ActionMode) TestApp.field(tab, "mGenreActionMode")).getMenu().performIdentifierAction(R.id.action_add, 0);
		assertTrue(new File(app.getPlaylistHome() + "Daft Punk - Homework.remote").exists());
		// The library update arrives asynchronously, so the test polls until exactly one album is
		// there.
		TestApp.until("the album in the Last.fm library", () -> library().length() == 1);
		assertEquals("Homework", library().getJSONObject(0).getString("album"));
	}

	@Test
	public void albumsPageListsTheGenresAlbumsAndOffersLocalOrRadioForAnEmptyGenre() throws Exception {
		app.getFavoriteGenreList();
		// The albums page reads the current album genre as it opens.
		app.setCurrentAlbumGenre("jazz");
		MainActivity activity = TestApp.start();
		TestApp.open(activity, R.string.title_section_albums);
		AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.gridView);
		waitForRows(grid);
		assertEquals(Arrays.asList("Kind of Blue", "I Put a Spell on You", "Blue Train"), names(grid));

		// Leaving for Popular and coming back reopens the albums page with the new genre. Acoustic
		// has no albums, so the page shows a toast and a panel offering local music or radio.
		app.setCurrentAlbumGenre("acoustic");
		TestApp.open(activity, R.string.title_section_popular);
		TestApp.open(activity, R.string.title_section_albums);
		View panel = activity.findViewById(R.id.tinyControlPanel);
		TestApp.until("the offer", () -> panel.getVisibility() == View.VISIBLE);
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.lastfm_update_services)));
		panel.findViewById(R.id.btnRadio).performClick();
		// Runs a second's worth of main-looper work so the radio button's page change is carried
		// out before the container is polled.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		TestApp.until("the radio page", () -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RadioFragment);
	}

	@Test
	public void genresPageListsLastFmsTopTagsAndShowsAGenresWiki() throws Exception {
		// With this setting off, the genres page lists just the top tags, which must equal TAGS in
		// order.
		SettingsManager.setValue(app, "lastfm_much_genres", false);
		MainActivity activity = TestApp.start();
		TestApp.open(activity, R.string.title_section_genres);
		ListView list = (ListView) activity.findViewById(R.id.listGenreItems);
		TestApp.until("the top tags", () -> list.getCount() == TAGS.size());
		List<String> codes = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			codes.add(((LastFMTag) list.getItemAtPosition(i)).getCode());
		}
		assertEquals(TAGS, codes);

		// Row 3 is "russian rock". Its info button starts GenreInfo with the tag's page url, in
		// which the space becomes a plus.
		list.getAdapter().getView(3, null, list).findViewById(R.id.infoGenre).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://www.last.fm/tag/russian+rock", intent.getStringExtra("url"));
		// Replays the recorded intent into a real GenreInfo activity, which fills the wiki text
		// asynchronously.
		GenreInfo info = Robolectric.buildActivity(GenreInfo.class, intent).setup().get();
		TextView text = (TextView) info.findViewById(R.id.info);
		TestApp.until("the wiki", () -> text.getText().length() > 0);
		assertEquals("Russian rock is rock music sung in Russian.", text.getText().toString());
	}
}
