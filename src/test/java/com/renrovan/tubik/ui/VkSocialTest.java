/*
 * Drives the VK wall, news, group, friend and photo screens as a signed-in user. The checks cover
 * both what the screens list and what the server data holds after a change. Each test first calls
 * VkScreens.signedIn, which stores a token and starts the app, and then opens screens by intent
 * with VkScreens.open. Leaving or joining a group and adding a track are confirmed by polling
 * VkScreens.serverList until user 1001's list matches, since those requests finish asynchronously.
 */
package com.renrovan.tubik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;
import android.widget.ListView;

import com.androidquery.util.Constants;
import com.renrovan.tubik.R;
import com.renrovan.tubik.TestApp;
import com.renrovan.tubik.service.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** VK walls and news, groups, friends and wall photos against stubs/data/vk.json. */
@RunWith(RobolectricTestRunner.class)
public class VkSocialTest {
	private final MusicApp app = VkScreens.app();

	private static void waitForImage(ImageView view, String url) throws InterruptedException {
		// Both parts are needed: the view must carry the expected URL under the image loader's tag
		// and must also have a drawable, so a view whose URL is set but whose image has not yet
		// loaded does not pass.
		TestApp.until(url, () -> url.equals(view.getTag(Constants.TAG_URL)) && view.getDrawable() != null);
	}

	@Test
	public void theWallAndTheNewsListTracksAndVideosAndAWallVideoPlays() throws Exception {
		VkScreens.signedIn();
		// The type extra "music" opens the wall in its audio mode, and its rows read as artist -
		// title.
		VkScreens.waitFor(VkScreens.list(VkScreens.open(new Intent(app, VKWall.class).putExtra("type", "music"))),
				"Miles Davis - So What", "Kino - Gruppa Krovi");
		// The whole ordered list is compared, repeated tracks included, so a change in order or
		// any dropped duplicate fails the check.
		VkScreens.waitFor(VkScreens.list(VkScreens.open(new Intent(app, VKMyNews.class))), "Kraftwerk - The Model",
				"Miles Davis - So What", "Minsk Trio - Blue Morning", "Kraftwerk - The Model", "Kino - Gruppa Krovi",
				"Miles Davis - So What", "Minsk Trio - Blue Morning");

		VKWall wall = VkScreens.open(new Intent(app, VKWall.class).putExtra("type", "video"));
		ListView videos = VkScreens.list(wall);
		VkScreens.waitFor(videos, "Kind of Blue Live");
		VkScreens.tap(videos, 0);
		// A tap on a video first shows a dialog, and its btnYes starts the player with the 720
		// file of that video.
		TestApp.until("the quality choice", () -> ShadowDialog.getLatestDialog() != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
		assertEquals("https://api.vk.com/media/video/Kind%20of%20Blue%20Live%20720.mp4", shadowOf(wall).getNextStartedActivity().getDataString());
		// This news check expects video titles, unlike the first news check, which listed tracks.
		VkScreens.waitFor(VkScreens.list(VkScreens.open(new Intent(app, VKMyNews.class))),
				"Jam Session", "Kraftwerk Live in Kyiv", "Concert in Grodno");
	}

	@Test
	public void aGroupIsLeftAnotherFoundAndJoinedAndAGroupShowsItsAudioVideoAndWall() throws Exception {
		VkScreens.signedIn();
		VKMyGroups groups = VkScreens.open(new Intent(app, VKMyGroups.class));
		ListView list = (ListView) groups.findViewById(R.id.groupList);
		VkScreens.waitFor(list, "Electronic Music", "Jazz Club");
		// Row 0 is selected through the action mode and removed, after which the server's group
		// list for 1001 holds only 2001.
		VkScreens.selectAndTap(groups, list, 0, R.id.action_del_selected);
		TestApp.until("leaving", () -> VkScreens.serverList(1001, "groups").equals("2001"));

		VKSearchGroup search = VkScreens.open(new Intent(app, VKSearchGroup.class).putExtra("query", "rock"));
		ListView found = (ListView) search.findViewById(R.id.listItems);
		VkScreens.waitFor(found, "Rock Kyiv");
		ImageView avatar = (ImageView) found.getAdapter().getView(0, null, found).findViewById(R.id.image);
		// The row is built fresh through getView, so the wait checks that the adapter asks for the
		// group's avatar URL.
		waitForImage(avatar, "http://vk.com/images/community_100.gif");
		VkScreens.selectAndTap(search, found, 0, R.id.action_favorite);
		// Joining adds 2003 after 2001 in the server's list.
		TestApp.until("joining", () -> VkScreens.serverList(1001, "groups").equals("2001, 2003"));

		VKMyGroups mine = VkScreens.open(new Intent(app, VKMyGroups.class));
		list = (ListView) mine.findViewById(R.id.groupList);
		// A new screen is opened to reload the list, and the joined group now appears first.
		VkScreens.waitFor(list, "Rock Kyiv", "Jazz Club");
		VkScreens.tap(list, 1);
		// The intent is kept so the same group can be opened twice: once in the default mode and
		// once after the group mode setting changes.
		Intent club = shadowOf(mine).getNextStartedActivity();
		VKGroup group = VkScreens.open(club);
		VkScreens.waitFor(VkScreens.list(group), "Miles Davis - So What", "Minsk Trio - Blue Morning");
		TestApp.menu(group, R.id.action_wall);
		VkScreens.waitFor(VkScreens.list(VkScreens.next(group)), "Miles Davis - So What", "Minsk Trio - Blue Morning");
		// Mode 1 is stored before the same intent is reopened, and the group screen then lists its
		// videos instead of its tracks.
		app.setLastVKGroupMode(1);
		VkScreens.waitFor(VkScreens.list(VkScreens.open(club)), "Jam Session");
	}

	@Test
	public void aFriendsMusicAndVideosAreListedAndATrackIsAddedToMine() throws Exception {
		VkScreens.signedIn();
		Friends friends = VkScreens.open(new Intent(app, Friends.class));
		ListView list = (ListView) friends.findViewById(R.id.friendList);
		VkScreens.waitFor(list, "Boris Ivanov", "Olga Shevchenko");
		// The first friend's avatar is checked by its URL tag before that row is tapped.
		waitForImage((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.image), "http://vk.com/images/camera_b.gif");
		VkScreens.tap(list, 0);
		VKFriendMusic music = VkScreens.next(friends);
		ListView tracks = VkScreens.list(music);
		VkScreens.waitFor(tracks, "Kino - Gruppa Krovi", "Polesie Band - River Song");
		// Row 1 is chosen and then added with the favorite menu item; serverList then puts that
		// track first, ahead of the audios that were already there.
		VkScreens.tap(tracks, 1);
		TestApp.menu(music, R.id.action_favorite);
		TestApp.until("the added track", () -> VkScreens.serverList(1001, "audios").startsWith("Polesie Band - River Song, "));

		// The video_parent extra makes the same friend list lead to a friend's videos instead of
		// their music.
		Friends videoFriends = VkScreens.open(new Intent(app, Friends.class).putExtra("video_parent", true));
		ListView people = (ListView) videoFriends.findViewById(R.id.friendList);
		VkScreens.waitFor(people, "Boris Ivanov", "Olga Shevchenko");
		VkScreens.tap(people, 0);
		VKFriendVideo video = VkScreens.next(videoFriends);
		VkScreens.waitFor(VkScreens.list(video), "Concert in Grodno");
	}

	@Test
	public void theWallPhotosRunAsASlideshowAndOneIsDownloaded() throws Exception {
		// A connected Wi-Fi network is set before the screen starts, so any connectivity check in
		// the slideshow or download sees one.
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		VkScreens.signedIn();
		VKPhotoSlideshow slideshow = VkScreens.open(new Intent(app, VKPhotoSlideshow.class).putExtra("id", "1001").putExtra("type", "photo"));
		String newest = "https://api.vk.com/media/image/photo%201001_303%20807.jpg";
		// The background waits for the newest photo, and the download must then carry that photo's
		// URL.
		waitForImage((ImageView) slideshow.findViewById(R.id.ivBackground), newest);
		TestApp.menu(slideshow, R.id.action_download);
		// service() skips any earlier service intents until it reaches one with the download
		// action.
		Intent download = VkScreens.service(MusicService.ACTION_DOWNLOAD);
		assertEquals(newest, download.getStringExtra("track_uri"));
		assertTrue(download.getBooleanExtra("is_photo", false));
	}
}
