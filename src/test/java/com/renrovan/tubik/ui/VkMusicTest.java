/*
 * Robolectric tests of the VK screens (My music, popular, recommendations, search), the Player's
 * like button, and MusicService's VK lookup after a stream fails, run against canned account data.
 * VkScreens signs in, opens activities, reads and taps list rows, and reads the server's copy of
 * the account, so server-side effects can be waited on. startService() hooks Robolectric's media
 * player to record each data source and keep the newest player's shadow. It also collects the
 * "status" extras of local "service" broadcasts, and tests wait for 6, the status they label as
 * playing. The shared lists belong to a single test.
 */
package com.renrovan.tubik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.TestApp;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.service.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** VK music against stubs/data/vk.json (Anna's account), and the VK step of a failed stream's look-up. */
@RunWith(RobolectricTestRunner.class)
public class VkMusicTest {
	private final MusicApp app = VkScreens.app();
	/**
	 * The data sources handed to the media stack, in the order it received them.
	 */
	private final List<DataSource> played = new ArrayList<>();
	/**
	 * Status values from the service's local broadcasts; -1 where a broadcast has no status.
	 */
	private final List<Integer> statuses = new ArrayList<>();
	/**
	 * The shadow of the most recently created MediaPlayer, set by the create listener so a test
	 * can fire its error listener.
	 */
	private ShadowMediaPlayer mediaStack;

	/** Signs in and opens My music, as the Playlists tab's VK entry does, once its rows are in. */
	private VKMyMusic myMusic() throws Exception {
		VkScreens.signedIn();
		VKMyMusic music = VkScreens.open(new Intent(app, VKMyMusic.class));
		// Waits for all three of the account's tracks, so callers can tap rows 0 to 2 at once.
		VkScreens.waitFor(VkScreens.list(music), "Miles Davis - So What", "Nina Simone - Feeling Good", "Minsk Trio - Night Tram");
		return music;
	}

	/** Whether the screen's options menu, built as the action bar builds it, shows the item. */
	private static boolean shows(BaseActivity activity, int itemId) {
		MenuBuilder menu = TestApp.menu(activity);
		// findItem returns null for an item the menu lacks, so that case is checked before
		// isVisible.
		return menu.findItem(itemId) != null && menu.findItem(itemId).isVisible();
	}

	/**
	 * Runs MusicService with the intent as the system would. The media stack plays every source
	 * (noting each), except "gone", which never gets ready; the service's statuses are kept.
	 */
	private void startService(Intent intent, String gone) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			// A duration of 1000 ms with a preparation delay of 0 makes a source ready at once; -1
			// leaves the failing source unprepared.
			return new ShadowMediaPlayer.MediaInfo(1000, source.equals(DataSource.toDataSource(gone)) ? -1 : 0);
		});
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaStack = shadow);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent status) {
				statuses.add(status.getIntExtra("status", -1));
			}
		}, new IntentFilter("service"));
		// Calls onStartCommand with flags 0 and start id 1, the way the system delivers the
		// intent.
		Robolectric.buildService(MusicService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void myMusicPlaysShowsBitratesDeletesAndGatesDownloadAndLove() throws Exception {
		SettingsManager.setValue(app, "show_bitrate_in_vk", true);
		app.setLastFMSync(true);
		VKMyMusic music = myMusic();
		ListView list = VkScreens.list(music);
		TextView bitrate = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.bitrate);
		TestApp.until("the bitrate", () -> "128Kb".equals(bitrate.getText().toString()));
		// Love stays hidden until a track plays, even with Last.fm sync on.
		assertFalse(shows(music, R.id.action_favorite));

		VkScreens.tap(list, 0);
		Intent intent = VkScreens.service(MusicService.ACTION_URL);
		assertEquals("https://api.vk.com/media/audio/Miles%20Davis/So%20What.mp3?extra=1001_101", intent.getDataString());
		startService(intent, null);
		TestApp.until("playing", () -> statuses.contains(6));
		// The service plays the http form of the link with the extra query dropped, while the
		// tapped row sent https with "?extra=1001_101".
		assertEquals(Arrays.asList(DataSource.toDataSource("http://api.vk.com/media/audio/Miles%20Davis/So%20What.mp3")), played);
		assertTrue(shows(music, R.id.action_favorite));
		assertFalse(shows(music, R.id.action_download));
		app.setCanDownload(true);
		TestApp.menu(music, R.id.action_download);
		// The download is passed the same URI that was sent for playback.
		assertEquals(intent.getDataString(), VkScreens.service(MusicService.ACTION_DOWNLOAD).getStringExtra("track_uri"));

		VkScreens.selectAndTap(music, list, 1, R.id.action_del);
		// The deleted row leaves the local list at once; the server's copy catches up later.
		assertEquals(Arrays.asList("Miles Davis - So What", "Minsk Trio - Night Tram"), VkScreens.names(list));
		TestApp.until("the server's list without it", () -> VkScreens.serverList(1001, "audios").equals("Miles Davis - So What, Minsk Trio - Night Tram"));
	}

	@Test
	public void theNextPageAfterADeleteGoesOnWhereTheShortenedListDoes() throws Exception {
		// 52 more tracks in Anna's list as the stand-in holds it, outside Robolectric's class loader.
		Object vk = ClassLoader.getSystemClassLoader().loadClass("stubserver.StubServer").getMethod("data", String.class).invoke(null, "vk");
		Object users = vk.getClass().getMethod("getJSONArray", String.class).invoke(vk, "users");
		Object anna = users.getClass().getMethod("getJSONObject", int.class).invoke(users, 0);
		Object audios = anna.getClass().getMethod("getJSONArray", String.class).invoke(anna, "audios");
		List<String> rest = new ArrayList<>(Arrays.asList("Minsk Trio - Night Tram"));
		// Adds tracks with ids 300 to 351, so the account holds 3 + 52 = 55 tracks and the first
		// page of 50 ends at "Song 46".
		for (int i = 0; i < 52; i++) {
			audios.getClass().getMethod("put", Object.class).invoke(audios, vk.getClass().getConstructor(String.class)
					.newInstance("{\"id\": " + (300 + i) + ", \"artist\": \"Band\", \"title\": \"Song " + i + "\", \"duration\": 100}"));
			rest.add("Band - Song " + i);
		}
		VkScreens.signedIn();
		VKMyMusic music = VkScreens.open(new Intent(app, VKMyMusic.class));
		ListView list = VkScreens.list(music);
		TestApp.until("the first page", () -> list.getCount() == 50);
		// Deletes rows 0 and 1, leaving 48 rows (Night Tram, Song 0 to 46) locally and 53 on the
		// server.
		VkScreens.selectAndTap(music, list, 0, R.id.action_del, 1);
		TestApp.untilLater("the server's list without them", () -> VkScreens.server(1001).optJSONArray("audios").length() == 53);
		list.setSelection(list.getCount() - 1);
		// The next page must start at offset 48, giving Song 47 to 51 and matching the 53 names in
		// rest; starting at 50 would skip Song 47 and 48.
		TestApp.untilLater("the next page", () -> VkScreens.names(list).equals(rest));
	}

	@Test
	public void playingWithBroadcastOnSetsTheStatusTrack() throws Exception {
		app.setSendBroadcastToVK(true);
		VkScreens.tap(VkScreens.list(myMusic()), 2);
		// Row 2 is Night Tram, so the status becomes owner 1001 and audio 103.
		TestApp.until("the status track", () -> "1001_103".equals(VkScreens.server(1001).optString("broadcast")));
	}

	@Test
	public void theLyricsOfThePlayingTrackAreShown() throws Exception {
		VKMyMusic music = myMusic();
		VkScreens.tap(VkScreens.list(music), 1);
		music.findViewById(R.id.btnLyric).performClick();
		Lyrics lyrics = VkScreens.next(music);
		TextView text = (TextView) lyrics.findViewById(R.id.tvLyrics);
		// The lyrics screen shows each line separated by a newline.
		TestApp.until("the lyrics", () -> text.getText().toString().equals("Stand-in lyrics, first verse\nStand-in lyrics, second verse"));
	}

	@Test
	public void popularRecommendedAndFoundTracksAreListedAndAFoundOneIsAdded() throws Exception {
		VkScreens.signedIn();
		VkScreens.waitFor(VkScreens.list(VkScreens.open(new Intent(app, VKMusicPopular.class))), "Kino - Gruppa Krovi",
				"Kraftwerk - The Model", "Miles Davis - So What", "Nina Simone - Feeling Good", "Minsk Trio - Blue Morning");
		VkScreens.waitFor(VkScreens.list(VkScreens.open(new Intent(app, VKMusicRecommendations.class))),
				"Kraftwerk - The Model", "Minsk Trio - Blue Morning", "Polesie Band - River Song");

		VKSearch search = VkScreens.open(new Intent(app, VKSearch.class).putExtra("query", "minsk trio"));
		ListView list = VkScreens.list(search);
		VkScreens.waitFor(list, "Minsk Trio - Night Tram", "Minsk Trio - Blue Morning");
		VkScreens.tap(list, 1);
		TestApp.menu(search, R.id.action_add);
		// The added track goes to the front of the server's list, ahead of the existing first
		// track.
		TestApp.until("the added track", () -> VkScreens.serverList(1001, "audios").startsWith("Minsk Trio - Blue Morning, Miles Davis - So What"));
	}

	@Test
	public void foundTracksSelectedTogetherAreAddedToMyMusic() throws Exception {
		VkScreens.signedIn();
		VKSearch search = VkScreens.open(new Intent(app, VKSearch.class).putExtra("query", "minsk trio"));
		ListView list = VkScreens.list(search);
		VkScreens.waitFor(list, "Minsk Trio - Night Tram", "Minsk Trio - Blue Morning");
		// Rows 1 and 0 are selected together and added with one action.
		VkScreens.selectAndTap(search, list, 1, R.id.action_add, 0);
		TestApp.untilLater("both added", () -> VkScreens.serverList(1001, "audios").startsWith("Minsk Trio - Blue Morning, Minsk Trio - Night Tram, Miles Davis"));
		VkScreens.waitFor(VkScreens.list(VkScreens.open(new Intent(app, VKMyMusic.class))), "Minsk Trio - Blue Morning",
				"Minsk Trio - Night Tram", "Miles Davis - So What", "Nina Simone - Feeling Good", "Minsk Trio - Night Tram");
	}

	@Test
	public void aSearchThatFindsNothingSaysSo() throws Exception {
		VkScreens.signedIn();
		VKSearch search = VkScreens.open(new Intent(app, VKSearch.class).putExtra("query", "Jamala 1944"));
		TestApp.until("not found", () -> search.findViewById(R.id.tvNotFound).getVisibility() == View.VISIBLE);
		// The empty result shows the notice and leaves the list with no rows.
		assertEquals(0, VkScreens.list(search).getCount());
	}

	@Test
	public void thePlayersLikeAddsTheTrackFoundOnVk() throws Exception {
		VkScreens.signedIn();
		Player player = VkScreens.open(new Intent(app, Player.class).putExtra("track_artist", "Kraftwerk").putExtra("track_name", "The Model"));
		player.findViewById(R.id.btnVKLike).performClick();
		// The Player looks the track up on VK by the artist and name extras, then adds it to the
		// front of My music.
		TestApp.until("the liked track in My music", () -> VkScreens.serverList(1001, "audios").startsWith("Kraftwerk - The Model, "));
	}

	@Test
	public void aStreamThatFailsIsFoundAgainOnVkAndPlayed() throws Exception {
		VkScreens.signedIn();
		String gone = "http://api.vk.com/media/audio/Kraftwerk/The%20Model%20(2009).mp3";
		startService(new Intent(app, MusicService.class).setAction(MusicService.ACTION_URL).setData(Uri.parse(gone))
				.putExtra("track_artist", "Kraftwerk").putExtra("track_name", "The Model"), gone);
		// A generic error with the IO code -1004 makes the service search VK again by artist and
		// title.
		mediaStack.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
		TestApp.until("playing the found stream", () -> statuses.contains(6));
		// The failed link plays first, then the version found on VK, which has no "(2009)" in its
		// name.
		assertEquals(Arrays.asList(DataSource.toDataSource(gone), DataSource.toDataSource("http://api.vk.com/media/audio/Kraftwerk/The%20Model.mp3")), played);
	}
}
