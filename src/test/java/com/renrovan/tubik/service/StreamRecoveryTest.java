/*
 * signedIn opens the History page and waits for the zaycev.net token. It hooks every new
 * MediaPlayer shadow into players, collects the links of "update_link" broadcasts, and creates the
 * MusicService. playDeadLink sends ACTION_URL with the dead link and lets failPreparing raise an
 * I/O error on the newest player, which starts a new lookup; playing then marks the found stream
 * as playable and waits until the newest player has started it. The lists fill in creation order,
 * so last() is the player that was created most recently.
 */
package com.renrovan.tubik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.renrovan.tubik.R;
import com.renrovan.tubik.TestApp;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.ui.MainActivity;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A track whose stream fails is looked up again (VK sync off, or a VK search that fails, so
 * zaycev.net, then spaces.ru; stubs/data/zaycev.json and spaces.json), played and downloaded; the
 * zaycev.net sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamRecoveryTest {
	/**
	 * Its media info (set in signedIn) never finishes preparing, so each player that is given this
	 * link stays in PREPARING until the test fails it.
	 */
	private static final String DEAD = "http://zaycev.net/media/gone/stream.mp3";
	private static final String ZAYCEV = "https://zaycev.net/media/audio/Miles%20Davis/Blue%20in%20Green.mp3";
	private static final String SPACES = "http://spaces.ru/media/audio/Daft%20Punk/Around%20the%20World.mp3";

	private final MusicApp app = (MusicApp) RuntimeEnvironment.getApplication();
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private final List<Thread> playerThreads = new ArrayList<>();
	/**
	 * The track_uri extras of the "update_link" broadcasts, in the order they arrive; recovery
	 * reports each stream it finds here.
	 */
	private final List<String> links = new ArrayList<>();
	/**
	 * Only created in signedIn; each command is sent with startCommand, using start ids 1, 2 and 3
	 * in the order of a test.
	 */
	private ServiceController<MusicService> service;

	/** Opens the History page, which signs in to zaycev.net, and starts the music service. */
	private void signedIn() throws Exception {
		MainActivity activity = TestApp.start();
		TestApp.open(activity, R.string.title_section_history);
		TestApp.until("the zaycev.net sign-in", () -> app.getZaycevToken() != null);
		// Runs on every MediaPlayer creation and records the shadow together with the creating
		// thread, which the retry test compares with the main thread.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			players.add(shadow);
			playerThreads.add(Thread.currentThread());
		});
		// A preparation delay of -1 means that preparation never completes on its own.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DEAD), new MediaInfo(1000, -1));
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				links.add(intent.getStringExtra("track_uri"));
			}
		}, new IntentFilter("update_link"));
		service = Robolectric.buildService(MusicService.class).create();
	}

	/** Plays the track from a link that fails while preparing, as a stale stream does on the device. */
	private void playDeadLink(String artist, String title) throws Exception {
		service.withIntent(new Intent(MusicService.ACTION_URL, Uri.parse(DEAD)).putExtra("track_artist", artist)
				.putExtra("track_name", title).putExtra("track_image", "")).startCommand(0, 1);
		failPreparing();
	}

	/** The device reports the stream that the newest player prepares as unreachable. */
	private void failPreparing() throws Exception {
		// The player is created asynchronously, so this polls until one exists and the newest one
		// is preparing, and only then raises the error.
		TestApp.until("a player preparing", () -> !players.isEmpty() && last().getState() == ShadowMediaPlayer.State.PREPARING);
		last().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
	}

	private ShadowMediaPlayer last() {
		return players.get(players.size() - 1);
	}

	/** The device can play the found stream; the service plays it as it hands it to the player. */
	private void playing(String url) throws Exception {
		String played = url.replace("https:", "http:");
		// A preparation delay of 0 finishes preparing at once, so the service can start the
		// player.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played), new MediaInfo(1000, 0));
		TestApp.until("playing " + played, () -> DataSource.toDataSource(played).equals(last().getDataSource())
				&& last().getState() == ShadowMediaPlayer.State.STARTED);
		// The broadcast still carries the link as found, in the https form for zaycev.net.
		assertEquals(url, links.get(links.size() - 1));
	}

	@Test
	public void aFailedStreamPlaysTheTrackFoundOnZaycevElseOnSpaces() throws Exception {
		signedIn();
		playDeadLink("Miles Davis", "Blue in Green");
		playing(ZAYCEV);

		// This track is not found on zaycev.net, so the lookup falls through to spaces.ru.
		playDeadLink("Daft Punk", "Around the World");
		playing(SPACES);
	}

	@Test
	public void aTrackThatVkFailsToSearchIsFoundOnZaycevAndPlayedOnce() throws Exception {
		signedIn();
		// VK sync makes the lookup try VK first; its search fails, and the lookup falls back to
		// zaycev.net.
		app.setVKSync(true);
		playDeadLink("Miles Davis", "Blue in Green");
		playing(ZAYCEV);
		// Exactly two players, so the failed VK search adds no player of its own.
		assertEquals("the failed stream, then the found one", 2, players.size());
	}

	@Test
	public void aTrackFoundNowhereIsLookedUpThreeTimesThenLeftStopped() throws Exception {
		signedIn();
		playDeadLink("Jamala", "1944");
		// After each lookup that finds nothing, another player prepares the dead link, and the
		// test fails that one as well.
		for (int retry = 1; retry <= 3; retry++) {
			failPreparing();
		}
		// Gives any late lookup time to post to the main thread, so a fourth retry would appear in
		// the counts below.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		// One play plus three retries: 1 + 3 = 4.
		assertEquals("the first play and three retries", 4, players.size());
		assertEquals("each on the main thread", Collections.nCopies(4, Looper.getMainLooper().getThread()), playerThreads);
		// END is the shadow's state after release, so the last player was released rather than
		// left waiting.
		assertEquals(ShadowMediaPlayer.State.END, last().getState());
		assertTrue(links.isEmpty());
	}

	@Test
	public void theFoundTrackDownloadsFromThePlayerOncePaid() throws Exception {
		// The storage permissions are granted first, so a download can be requested later in this
		// test.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		signedIn();
		playDeadLink("Miles Davis", "Blue in Green");
		playing(ZAYCEV);
		// ACTION_SHOW_PLAYER makes the service start the Player screen; the next started activity
		// is its intent.
		service.withIntent(new Intent(MusicService.ACTION_SHOW_PLAYER)).startCommand(0, 2);
		Player player = Robolectric.buildActivity(Player.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// The download item stays hidden until downloads are enabled and the app is owned.
		assertFalse(TestApp.menu(player).findItem(R.id.action_download).isVisible());

		app.setCanDownload(true);
		SettingsManager.setValue(app, "is_owned", true);
		TestApp.menu(player, R.id.action_download);
		List<Intent> started = shadowOf(app).getAllStartedServices();
		// The menu tap only records a service start, so the test forwards that newest intent to
		// the service as start id 3.
		Intent download = started.get(started.size() - 1);
		assertEquals(MusicService.ACTION_DOWNLOAD, download.getAction());
		service.withIntent(download).startCommand(0, 3);
		ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, downloads.getRequestCount());
		DownloadManager.Request request = downloads.getRequest(0);
		// The download uses the same http form of the link that the player was given.
		assertEquals(ZAYCEV.replace("https:", "http:"), shadowOf(request).getUri().toString());
		// The file is named "Artist - Title.mp3".
		assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Miles Davis - Blue in Green.mp3"));
	}

	@Test
	public void zaycevSignInAndANewOneWhenTheServerNoLongerKnowsTheToken() throws Exception {
		signedIn();
		// No toast was shown after a sign-in that succeeded.
		assertNull(ShadowToast.getLatestToast());
		String first = app.getZaycevToken();
		// The server does not know this token, so the next lookup has to sign in again.
		app.setZaycevToken("expired");

		playDeadLink("Miles Davis", "Blue in Green");
		TestApp.until("a new sign-in", () -> !"expired".equals(app.getZaycevToken()));
		assertNotEquals(first, app.getZaycevToken());
		playing(ZAYCEV);
	}
}
