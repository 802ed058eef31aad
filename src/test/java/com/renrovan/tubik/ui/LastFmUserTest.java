/*
 * Drives the app's Last.fm features against the stub server data in lastfm.json: signing in from
 * Settings, the Favourites and History pages built from the first stub user's loved and recent
 * lists, scrobbling from MusicService, and the full player's artist art. signedIn() writes
 * credentials straight into MusicApp's settings so a test can skip the sign-in screen, and anna()
 * reads the stub server's lists back. Each test can therefore check both what the screen shows and
 * what the app's calls changed on the server. page() and names() wait on a drawer page until its
 * list holds the expected tracks, since the lists fill in asynchronously.
 */
package com.renrovan.tubik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.TestApp;
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.service.MusicService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;


/** Last.fm sign-in and what a signed-in user's data drives (stubs/data/lastfm.json). */
@RunWith(RobolectricTestRunner.class)
public class LastFmUserTest {
	private final MusicApp app = (MusicApp) RuntimeEnvironment.getApplication();

	/**
	 * Stores sync, username and password as if sign-in had already succeeded; the sign-in test
	 * below shows "blue-note" is the password the stub accepts for anna.
	 */
	private void signedIn() {
		app.setLastFMSync(true);
		app.setLastFMUsername("anna");
		app.setLastFMPassword("blue-note");
	}

	/**
	 * Returns the named array of the first user in the "lastfm" server data; tests read "loved"
	 * and "recent" after acting to see what the app sent.
	 */
	private static JSONArray anna(String list) {
		return TestApp.serverData("lastfm").optJSONArray("users").optJSONObject(0).optJSONArray(list);
	}

	/** The drawer page's list once it has the given tracks. */
	private static ListView page(MainActivity activity, int title, int list, String... names) throws InterruptedException {
		TestApp.open(activity, title);
		ListView view = (ListView) activity.findViewById(list);
		// Polls until the shown names equal the expected ones exactly and in the same order;
		// Arrays.toString(names) is the description passed to TestApp.until.
		TestApp.until(Arrays.toString(names), () -> names(view).equals(Arrays.asList(names)));
		return view;
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		// A list with no adapter yet counts as empty, so page() keeps polling instead of failing;
		// every item is read as a Track.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(((Track) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	@Test
	public void settingsSignInKeepsTheSessionAndTicksSyncCleanAndAWrongPasswordTurnSyncOff() throws Exception {
		MainActivity activity = TestApp.start();
		TestApp.open(activity, R.string.title_section_settings);
		((EditText) activity.findViewById(R.id.lastfm_username)).setText("anna");
		((EditText) activity.findViewById(R.id.lastfm_password)).setText("blue-note");
		activity.findViewById(R.id.lastfm_try).performClick();
		// The session arrives asynchronously, so the test waits for it before checking the
		// username it carries.
		TestApp.until("the session", () -> app.getLastFMSession() != null);
		assertEquals("anna", app.getLastFMSession().getUsername());
		assertTrue(app.isSyncLastFM());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lastfm_checked_state).getVisibility());
		assertTrue(((CheckBox) activity.findViewById(R.id.syncLastFM)).isChecked());

		// The clean button turns sync off and drops the session, which the wrong-password attempt
		// below then starts from.
		activity.findViewById(R.id.lastfm_clean).performClick();
		assertFalse(app.isSyncLastFM());
		assertNull(app.getLastFMSession());
		((EditText) activity.findViewById(R.id.lastfm_username)).setText("anna");
		((EditText) activity.findViewById(R.id.lastfm_password)).setText("blue-notes");
		activity.findViewById(R.id.lastfm_try).performClick();
		// A refused sign-in shows the cant_get_lastfm_session toast, so that toast marks the
		// attempt as finished.
		TestApp.until("the refusal", () -> activity.getString(R.string.cant_get_lastfm_session).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(app.isSyncLastFM());
		// The refused password is not kept: MusicApp's stored password ends up empty.
		assertEquals("", app.getLastFMPassword());
	}

	@Test
	public void favouritesListTheLovedTracksPlayOneWithTheStreamFoundOnVkAndUnlove() throws Exception {
		signedIn();
		// Favourites plays through a VK stream lookup, so this test starts from VkScreens'
		// VK-signed-in activity rather than TestApp.start.
		MainActivity activity = VkScreens.signedIn();
		ListView list = page(activity, R.string.title_section_favorite, R.id.listFavorite, "1944", "The Model", "So What");

		// Row 2 is "So What"; its play request reaches MusicService as an ACTION_URL intent whose
		// data is the VK stream URL for Miles Davis, So What.
		list.getAdapter().getView(2, null, list).performClick();
		assertEquals("https://api.vk.com/media/audio/Miles%20Davis/So%20What.mp3?extra=1001_101",
				VkScreens.service(MusicService.ACTION_URL).getDataString());

		// A long click on row 1 ("The Model") opens selection mode; the fragment's action mode is
		// read from its mActionMode field so its delete item can be fired.
		list.getAdapter().getView(1, null, list).performLongClick();
		Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
		((ActionMode) TestApp.field(fragment, "mActionMode")).getMenu().performIdentifierAction(R.id.action_del, 0);
		TestApp.until("the unloved track gone", () -> names(list).equals(Arrays.asList("1944", "So What")));
		// The unlove reached the server: the loved list drops from three entries to two.
		assertEquals(2, anna("loved").length());
	}

	@Test
	public void historyListsTheRecentPlaysWithTheirLoveAndTogglesIt() throws Exception {
		signedIn();
		MainActivity activity = TestApp.start();
		// The stub's three recent plays; row 1 (So What) is loved and row 0 (Gruppa Krovi) is not,
		// as the loved list holds them.
		ListView list = page(activity, R.string.title_section_history, R.id.listPlayItems, "Gruppa Krovi", "So What", "Feeling Good");
		assertTrue(((Track) list.getAdapter().getItem(1)).isFavorite());
		assertFalse(((Track) list.getAdapter().getItem(0)).isFavorite());

		// Tapping a row's heart toggles its love; each toggle is awaited because the row's state
		// changes asynchronously.
		list.getAdapter().getView(0, null, list).findViewById(R.id.favorite).performClick();
		TestApp.until("the love", () -> ((Track) list.getAdapter().getItem(0)).isFavorite());
		list.getAdapter().getView(1, null, list).findViewById(R.id.favorite).performClick();
		TestApp.until("the unlove", () -> !((Track) list.getAdapter().getItem(1)).isFavorite());
		// Net effect on the server: Gruppa Krovi is appended last and So What removed, so the
		// loved list stays at three (3 + 1 − 1).
		assertEquals("Gruppa Krovi", anna("loved").getJSONObject(anna("loved").length() - 1).getString("track"));
		assertEquals(3, anna("loved").length());
	}

	@Test
	public void aTrackPlayedForTheIntervalIsScrobbledAndShowsInTheHistory() throws Exception {
		signedIn();
		// A scrobble interval of 1 lets the play qualify within the looper time idled below.
		app.setLastfmScrobbleInterval(1);
		Uri stream = Uri.parse("http://ws.audioscrobbler.com/media/audio/Kraftwerk/Computer%20Love.mp3");
		// Registers the stream with Robolectric's media player as 435000 ms long with no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream.toString()), new ShadowMediaPlayer.MediaInfo(435000, 0));
		Intent play = new Intent(app, MusicService.class).setAction(MusicService.ACTION_URL).setData(stream)
				.putExtra("track_name", "Computer Love").putExtra("track_artist", "Kraftwerk").putExtra("track_image", "x");
		// Starts MusicService directly with the play intent a list would send, carrying name,
		// artist and image extras.
		Robolectric.buildService(MusicService.class).create().withIntent(play).startCommand(0, 1);
		// Each poll advances the main looper 500 ms so playback timers run; recent starts with the
		// three plays the history test shows, so a fourth entry means the scrobble arrived.
		TestApp.until("the scrobble", () -> {
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			return anna("recent").length() == 4;
		});

		MainActivity activity = TestApp.start();
		// The new play is listed first, ahead of the three older ones.
		page(activity, R.string.title_section_history, R.id.listPlayItems, "Computer Love", "Gruppa Krovi", "So What", "Feeling Good");
	}

	@Test
	public void playerShowsTheArtistsLastFmArtAndOpensTheSimilarArtists() throws Exception {
		app.setCanDownload(true);
		// With an empty track_image extra, the background art waited for below is the artist's
		// Last.fm image.
		Intent intent = new Intent(app, Player.class).putExtra("track_name", "Obijmy").putExtra("track_artist", "Okean Elzy")
				.putExtra("track_uri", "http://ws.audioscrobbler.com/media/audio/Okean%20Elzy/Obijmy.mp3").putExtra("track_image", "");
		Player player = Robolectric.buildActivity(Player.class, intent).setup().get();
		ImageView art = (ImageView) player.findViewById(R.id.ivPlayerBackground);
		// The art loads asynchronously, so the test waits until a drawable is set and the view is
		// visible.
		TestApp.until("the artist's art", () -> art.getDrawable() != null && art.getVisibility() == View.VISIBLE);

		TestApp.menu(player, R.id.action_similar);
		// The similar-artists item starts SimilarArtistInfo with the artist name as its "artist"
		// extra.
		Intent similar = shadowOf(player).getNextStartedActivity();
		assertEquals(SimilarArtistInfo.class.getName(), similar.getComponent().getClassName());
		assertEquals("Okean Elzy", similar.getStringExtra("artist"));
	}
}
