/*
 * Runs the YouTube screens against the server's data: the main tab's chart and subscriptions, the
 * channel and search screens, the video screen, and the player's YouTube button. Some tests start
 * the app through TestApp.start with the slide position set to the YouTube page. Others build a
 * single screen directly with Robolectric from an intent. Lists are read as VideoEntry titles and
 * compared in full. Started screens are found by polling the activity's started intents for a
 * given class. Settings written before a start, such as the access token and the popular-in-top
 * flag, decide what the tab shows.
 */
package com.renrovan.tubik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.TestApp;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.VideoEntry;
import com.renrovan.tubik.ui.fragment.YoutubeVideoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The YouTube tab, channels and videos, and the player's YouTube search, against YouTube's Data API of the stand-in
 * server (stubs/data/youtube.json); the device's region is Robolectric's, US. The YouTube player
 * service is missing (stand-in), so the app's own fallbacks run.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeTest {
	/**
	 * This is the token the subscription test stores; the 401 test stores a different value.
	 */
	private static final String TOKEN = "ya29.stub-youtube-token";
	private final MusicApp app = (MusicApp) RuntimeEnvironment.getApplication();

	private static List<String> titles(AdapterView<?> list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Every item must be a VideoEntry; channel rows in search results are read the same
			// way, through getTitle.
			titles.add(((VideoEntry) list.getItemAtPosition(i)).getTitle());
		}
		return titles;
	}

	private static void waitFor(AdapterView<?> list, String... titles) throws InterruptedException {
		try {
			// The comparison is of the whole ordered list, so an extra, missing or moved title
			// keeps the wait going until it times out.
			TestApp.until(Arrays.toString(titles), () -> titles(list).equals(Arrays.asList(titles)));
		} catch (AssertionError late) {
			// The timeout message gets the titles present at that moment appended, so the failure
			// shows what was listed instead.
			throw new AssertionError(late.getMessage() + ", have " + titles(list));
		}
	}

	private static void tap(AdapterView<?> list, int row) {
		list.getAdapter().getView(row, null, list).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The next activity of the given class that the screen starts. */
	private static Intent started(Activity activity, Class<?> screen) throws InterruptedException {
		// A one-slot array holds the match, because the lambda can write into an array but cannot
		// assign a local variable.
		Intent[] found = new Intent[1];
		TestApp.until(screen.getSimpleName(), () -> {
			// Each poll takes one started intent off the queue. Intents for other screens, or with
			// no component, are dropped, so a later call cannot find them.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
				found[0] = next;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The YouTube tab of a fresh start. */
	private GridView tab(MainActivity[] activity) {
		// Position 5 is stored before each start so the main screen opens on the YouTube page;
		// every call starts a fresh activity and puts it into slot 0.
		SettingsManager.setValue(app, "selected_slide_position", 5);
		activity[0] = TestApp.start();
		return (GridView) activity[0].findViewById(R.id.gvTopVideo);
	}

	private static AdapterView<?> list(FragmentActivity screen) {
		// Search, channel and video screens all keep their results in a list fragment with the
		// same id, so one helper serves all three.
		return ((ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.list_fragment)).getListView();
	}

	private static VideoEntry playing(FragmentActivity screen) {
		// The video fragment's current entry shows what is playing; tests compare its id.
		return ((YoutubeVideoFragment) screen.getSupportFragmentManager().findFragmentById(R.id.video_fragment_container)).getVideo();
	}

	@Test
	public void youtubeTabRanksTheRegionsVideosByPlaysPagesOnAndATapOpensTheVideo() throws Exception {
		MainActivity[] activity = new MainActivity[1];
		GridView grid = tab(activity);
		// The first page holds 25 entries. Selecting the last one, index 24, loads the next page,
		// which brings the count to 27.
		TestApp.until("the first page", () -> grid.getCount() == 25);
		assertEquals(Arrays.asList("Daft Punk - Around the World", "Miles Davis - So What"), titles(grid).subList(0, 2));
		ImageView thumb = (ImageView) grid.getChildAt(0).findViewById(R.id.videoThumb);
		TestApp.until("the thumbnail", () -> thumb.getDrawable() != null);
		grid.setSelection(24);
		TestApp.until("the second page", () -> grid.getCount() == 27);
		assertEquals("Miles Davis - Round Midnight", titles(grid).get(26));

		// Row 1 is the second entry, so its id, title and medium thumbnail URL are what the video
		// screen receives.
		tap(grid, 1);
		Intent video = started(activity[0], YoutubeVideoActivity.class);
		assertEquals("md-so-what", video.getStringExtra("videoId"));
		assertEquals("Miles Davis - So What", video.getStringExtra("videoTitle"));
		assertEquals("https://www.googleapis.com/media/image/Miles%20Davis%20-%20So%20What%20medium.jpg", video.getStringExtra("thumbURL"));
	}

	@Test
	public void aStoredTokenListsTheSubscriptionsAndATapOpensTheChannel() throws Exception {
		SettingsManager.setValue(app, "youtube_access_token", TOKEN);
		// With a token stored and the popular-in-top flag off, the tab lists subscribed channels
		// instead of the chart.
		SettingsManager.setValue(app, "youtube_is_popular_in_top", false);
		MainActivity[] activity = new MainActivity[1];
		GridView grid = tab(activity);
		waitFor(grid, "Jazz Vault", "Kraftwerk", "Kino Official");

		tap(grid, 1);
		Intent channel = started(activity[0], YoutubeChannel.class);
		// The tapped channel's id and title are passed on as extras.
		assertEquals("UCkraftwerk", channel.getStringExtra("channelId"));
		assertEquals("Kraftwerk", channel.getStringExtra("title"));
	}

	/** 401: without a stored account the sign-in screen opens; with one, the token refresh fails and the tab goes back to the chart. */
	@Test
	public void anUnknownTokenSendsToSignInOrFallsBackToThePopularChart() throws Exception {
		// This token is rejected with a 401, and with no account mail stored, the app opens the
		// sign-in screen.
		SettingsManager.setValue(app, "youtube_access_token", "ya29.expired");
		SettingsManager.setValue(app, "youtube_is_popular_in_top", false);
		MainActivity[] activity = new MainActivity[1];
		tab(activity);
		started(activity[0], YoutubeSignInActivity.class);

		// With a mail stored, the same rejection leads to a failed refresh. The test waits for the
		// popular-in-top setting to match and then starts the tab once more, which now shows the
		// 25-entry chart.
		SettingsManager.setValue(app, "youtube_account_mail", "listener@example.com");
		tab(activity);
		TestApp.until("the fallback", () -> SettingsManager.isValue(app, "youtube_is_popular_in_top", false));
		GridView grid = tab(activity);
		TestApp.until("the chart", () -> grid.getCount() == 25);
	}

	@Test
	public void youtubeSearchListsMatchingChannelsAndVideosAndATapOpensTheChannelWithItsVideos() throws Exception {
		YoutubeSearch search = Robolectric.buildActivity(YoutubeSearch.class,
				new Intent(app, YoutubeSearch.class).putExtra("query", "computer love")).setup().get();
		AdapterView<?> list = list(search);
		waitFor(list, "Kraftwerk - Computer Love");
		// No player service is available, so the screen shows the player error toast naming
		// SERVICE_MISSING but still lists the results.
		assertTrue(ShadowToast.showedToast(search.getString(R.string.error_player, "SERVICE_MISSING")));

		((SearchView) search.findViewById(R.id.searchView)).setQuery("kraftwerk", true);
		// The looper is advanced 300 ms after the query is submitted, so work the query posted,
		// delayed or not, gets to run.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		// The channel row comes first, followed by its videos.
		waitFor(list, "Kraftwerk", "Kraftwerk - Das Model", "Kraftwerk - The Model", "Kraftwerk - Computer Love",
				"Kraftwerk - Autobahn", "Kraftwerk - Trans-Europe Express", "Kraftwerk - Radioactivity", "Kraftwerk - Tour de France");
		// Row 2 is a video, and tapping it plays that video in place. Row 0 is the channel, and
		// tapping it starts a new channel screen.
		tap(list, 2);
		assertEquals("kw-the-model", playing(search).getId());
		tap(list, 0);
		Intent opened = started(search, YoutubeChannel.class);
		assertEquals("UCkraftwerk", opened.getStringExtra("channelId"));

		// The channel screen is built from the captured intent. Its title view shows the channel
		// name, and its list holds the channel's videos without the channel row.
		YoutubeChannel channel = Robolectric.buildActivity(YoutubeChannel.class, opened).setup().get();
		assertEquals("Kraftwerk", ((TextView) channel.findViewById(R.id.tvTitle)).getText().toString());
		waitFor(list(channel), "Kraftwerk - Das Model", "Kraftwerk - The Model", "Kraftwerk - Computer Love",
				"Kraftwerk - Autobahn", "Kraftwerk - Trans-Europe Express", "Kraftwerk - Radioactivity", "Kraftwerk - Tour de France");
	}

	@Test
	public void videoScreenListsTheRelatedVideosPlaysTheFirstAndSharesTheChosenOne() throws Exception {
		Intent intent = new Intent(app, YoutubeVideoActivity.class).putExtra("videoId", "md-so-what")
				.putExtra("videoTitle", "Miles Davis - So What")
				.putExtra("thumbURL", "https://www.googleapis.com/media/image/Miles%20Davis%20-%20So%20What%20medium.jpg").putExtra("isRun", true);
		YoutubeVideoActivity screen = Robolectric.buildActivity(YoutubeVideoActivity.class, intent).setup().get();
		AdapterView<?> list = list(screen);
		waitFor(list, "Miles Davis - So What", "Miles Davis - Blue in Green", "Nina Simone - Feeling Good", "Miles Davis - Freddie Freeloader");
		// After 1.5 s of looper time the video box is visible and the first row, the requested
		// video, is playing.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.video_box).getVisibility());
		assertEquals("md-so-what", playing(screen).getId());

		tap(list, 2);
		((ViewGroup) screen.findViewById(R.id.controlPanel)).getChildAt(3).performClick(); // share
		TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.input);
		assertEquals("Nina Simone - Feeling Good: http://youtu.be/ns-feeling-good", text.getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
		// The started activity wraps the send intent in its EXTRA_INTENT extra, and that intent
		// carries the dialog text unchanged.
		Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(text.getText().toString(), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void playersYoutubeActionSearchesTheTrackAndPlaysTheFirstVideo() throws Exception {
		// The player screen builds its YouTube query as artist - title from these two track
		// extras.
		Intent track = new Intent(app, Player.class).putExtra("track_artist", "Miles Davis").putExtra("track_name", "So What");
		Player player = Robolectric.buildActivity(Player.class, track).setup().get();
		player.findViewById(R.id.ivYoutube).performClick();
		Intent intent = started(player, YoutubeSearch.class);
		assertEquals("Miles Davis - So What", intent.getStringExtra("query"));

		YoutubeSearch search = Robolectric.buildActivity(YoutubeSearch.class, intent).setup().get();
		waitFor(list(search), "Miles Davis - So What");
		// The single match starts playing on its own within 1.5 s, and the list still holds only
		// that one video.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertEquals("md-so-what", playing(search).getId());
		assertEquals(Arrays.asList("Miles Davis - So What"), titles(list(search)));
	}

	/** A harmless mistake: an empty query lists the region's chart and plays nothing. */
	@Test
	public void anEmptyQueryListsThePopularVideosAndPlaysNothing() throws Exception {
		// An empty query falls back to the popular chart, the same 27 entries as the tab shows
		// after two pages, and after 1.5 s the video box is still not visible.
		YoutubeSearch search = Robolectric.buildActivity(YoutubeSearch.class,
				new Intent(app, YoutubeSearch.class).putExtra("query", "")).setup().get();
		AdapterView<?> list = list(search);
		TestApp.until("the chart", () -> list.getCount() == 27);
		assertEquals("Daft Punk - Around the World", titles(list).get(0));
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertNotEquals(View.VISIBLE, search.findViewById(R.id.video_box).getVisibility());
	}
}
