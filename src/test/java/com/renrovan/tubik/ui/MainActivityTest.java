/*
 * Checks MainActivity's navigation: the page and title each drawer entry opens, the back stack of
 * visited pages that ends in an exit dialog, the Albums genre fallback, and whether the drawer
 * shows 9 or 7 entries depending on MusicApp's mode flags. Each test starts the activity through
 * TestApp, then reads the fragment in the container and the drawer's ListView.
 */
package com.renrovan.tubik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.TestApp;
import com.renrovan.tubik.ui.fragment.AlbumListFragment;
import com.renrovan.tubik.ui.fragment.FavoriteFragment;
import com.renrovan.tubik.ui.fragment.GenreListFragment;
import com.renrovan.tubik.ui.fragment.HistoryFragment;
import com.renrovan.tubik.ui.fragment.LicenseFragment;
import com.renrovan.tubik.ui.fragment.RadioFragment;
import com.renrovan.tubik.ui.fragment.SettingsFragment;
import com.renrovan.tubik.ui.fragment.slide.SlidingTabListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final MusicApp app = (MusicApp) RuntimeEnvironment.getApplication();

	private static ListView drawer(MainActivity activity) {
		// The navigation drawer fragment's own view is the ListView of entries.
		return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
	}

	private static Fragment page(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	@Test
	public void startsOnPopularAndEachDrawerEntryOpensItsPageUnderItsTitle() throws Exception {
		MainActivity activity = TestApp.start();
		assertTrue(page(activity) instanceof SlidingTabListFragment);
		// The default mode shows all 9 entries: the eight pages below plus Exit.
		assertEquals(9, drawer(activity).getCount());

		int[] titles = {R.string.title_section_albums, R.string.title_section_genres, R.string.title_section_favorite,
				R.string.title_section_radio, R.string.title_section_history, R.string.title_section_settings,
				R.string.title_section_licence, R.string.title_section_popular};
		Class<?>[] pages = {AlbumListFragment.class, GenreListFragment.class, FavoriteFragment.class, RadioFragment.class,
				HistoryFragment.class, SettingsFragment.class, LicenseFragment.class, SlidingTabListFragment.class};
		// Opens each page in turn and checks its fragment class.
		for (int i = 0; i < titles.length; i++) {
			TestApp.open(activity, titles[i]);
			assertEquals(pages[i], page(activity).getClass());
			if (i > 0 && i < titles.length - 1) { // Albums shows its genre spinner, Popular the open tab's name
				assertEquals(activity.getString(titles[i]), activity.getSupportActionBar().getTitle());
			}
		}
		TestApp.open(activity, R.string.title_section_exit);
		// Exit finishes the activity instead of opening a page.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void thePageOpenedAfterSettingsShowsItsOwnTitle() throws Exception {
		MainActivity activity = TestApp.start();
		TestApp.open(activity, R.string.title_section_settings);
		// On a device the closing menu lays the window out, so the bar is rebuilt before the page is
		// put in place; a hidden bar, shown again on the page switch, does the same here.
		activity.hideActionBar();
		TestApp.open(activity, R.string.title_section_licence);
		assertEquals(activity.getString(R.string.title_section_licence), activity.getSupportActionBar().getTitle());
	}

	@Test
	public void backWalksTheVisitedPagesThenAsksBeforeExit() throws Exception {
		MainActivity activity = TestApp.start();
		TestApp.open(activity, R.string.title_section_genres);
		TestApp.open(activity, R.string.title_section_radio);

		// Each back press returns to the previously visited page; the idle lets the fragment
		// switch complete.
		activity.onBackPressed();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(page(activity) instanceof GenreListFragment);
		activity.onBackPressed();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(page(activity) instanceof SlidingTabListFragment);

		// On the first page, back shows the AppDialog and leaves the activity running.
		activity.onBackPressed();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AppDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backAsksAtOnceWhenSetSo() throws Exception {
		// With isOnBackPress set, back asks at once instead of walking the visited pages.
		app.setIsOnBackPress(true);
		MainActivity activity = TestApp.start();
		TestApp.open(activity, R.string.title_section_genres);

		activity.onBackPressed();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(page(activity) instanceof GenreListFragment);
	}

	@Test
	public void albumsFallBackToTheFirstFavouriteGenreByName() throws Exception {
		app.getFavoriteGenreList();
		app.clearFavoriteGenreList();
		app.putFavoriteGenre("jazz");
		app.putFavoriteGenre("blues");
		app.saveFavoriteGenreList();
		// The saved genre "classical" is not a favourite, so Albums opens on the first favourite
		// by name, "blues", although "jazz" was added first.
		app.setCurrentAlbumGenre("classical");
		MainActivity activity = TestApp.start();

		TestApp.open(activity, R.string.title_section_albums);
		Fragment albums = page(activity);
		assertTrue(albums instanceof AlbumListFragment);
		assertEquals("blues", albums.getArguments().getString("genre_value"));
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, activity.getSupportActionBar().getNavigationMode());
		// The action bar's list navigation holds the two favourite genres.
		assertEquals(2, activity.getSupportActionBar().getNavigationItemCount());
	}

	/** Offline, so that no update answer sets the mode. */
	private void offline() {
		// With no active network no update answer arrives, so the flags each test sets stay as
		// set.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	@Test
	public void drawerIsRebuiltThreeSecondsAfterStartWhenTheModeHasChanged() throws Exception {
		offline();
		// In Google Public without downloads, the drawer is cut to 7 entries.
		app.setInGooglePublic(true);
		app.setCanDownload(false);
		MainActivity activity = TestApp.start();
		assertEquals(7, drawer(activity).getCount());

		// Allowing downloads after start is picked up when the drawer is rebuilt three seconds
		// later, back to all 9 entries.
		app.setCanDownload(true);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(9, drawer(activity).getCount());
	}

	@Test
	public void drawerStaysLimitedWhileTheModeHolds() throws Exception {
		offline();
		app.setInGooglePublic(true);
		app.setCanDownload(false);
		MainActivity activity = TestApp.start();

		// Without a change, four seconds later the drawer still holds 7 entries.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(7, drawer(activity).getCount());
	}
}
