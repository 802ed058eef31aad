/*
 * Checks the VK video screens for a signed-in user: playing a video in the chosen quality,
 * deleting one, adding a found video twice, and searching with a stored video kind. Each change is
 * confirmed in the server's video list for user 1001. It is confirmed again by reopening the list
 * screen through myVideos, which waits until exactly the given titles show.
 */
package com.renrovan.tubik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Anna's VK videos and the video search against stubs/data/vk.json. */
@RunWith(RobolectricTestRunner.class)
public class VkVideoTest {
	private final MusicApp app = VkScreens.app();

	/** Opens My video, as the Playlists tab's VK entry does, once it lists the titles. */
	private VKMyVideo myVideos(String... titles) throws Exception {
		VKMyVideo videos = VkScreens.open(new Intent(app, VKMyVideo.class));
		// Every call opens a new screen, so the list it shows is loaded anew from the server.
		VkScreens.waitFor(VkScreens.list(videos), titles);
		return videos;
	}

	@Test
	public void myVideosPlayInTheChosenQualityAndOneIsDeleted() throws Exception {
		VkScreens.signedIn();
		VKMyVideo videos = myVideos("Kind of Blue Live", "Night Tram Clip");
		ListView list = VkScreens.list(videos);
		VkScreens.tap(list, 0);
		// The dialog's btnYes picks the 720 file, and the player is started as a plain VIEW intent
		// with type video/mp4.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
		Intent player = shadowOf(videos).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals("https://api.vk.com/media/video/Kind%20of%20Blue%20Live%20720.mp4", player.getDataString());
		assertEquals("video/mp4", player.getType());

		// Deleting row 1 removes the second video, so the server list then holds only the first
		// one.
		VkScreens.selectAndTap(videos, list, 1, R.id.action_del);
		TestApp.until("the server's list without it", () -> VkScreens.serverList(1001, "videos").equals("Kind of Blue Live"));
		myVideos("Kind of Blue Live");
	}

	@Test
	public void aFoundVideoIsAddedToMyVideosAndAddingItAgainIsRefused() throws Exception {
		VkScreens.signedIn();
		VKSearchVideo search = VkScreens.open(new Intent(app, VKSearchVideo.class).putExtra("query", "grodno"));
		ListView found = VkScreens.list(search);
		VkScreens.waitFor(found, "Concert in Grodno");
		VkScreens.selectAndTap(search, found, 0, R.id.action_favorite);
		// An added video is stored as owner_id_id, so it shows as 1002_211 at the head of the
		// list.
		TestApp.until("the added video", () -> VkScreens.serverList(1001, "videos").startsWith("1002_211, "));
		String added = app.getString(R.string.vk_video_was_added_to_list);
		TestApp.until("the added message", () -> ShadowToast.showedToast(added));

		// Toasts are reset so that the second add is judged on its own messages: the server's
		// error 800 must show, and the success text must not.
		ShadowToast.reset();
		VkScreens.selectAndTap(search, found, 0, R.id.action_favorite);
		TestApp.until("the refusal", () -> ShadowToast.showedToast("Error 800: This video is already added"));
		assertFalse(ShadowToast.showedToast(added));
		myVideos("Concert in Grodno", "Kind of Blue Live", "Night Tram Clip");
	}

	@Test
	public void aSearchKeepsToTheChosenKindOfVideo() throws Exception {
		// Video type position 2 is stored before the start, and the search for "live" then lists
		// only the one matching video of that kind.
		app.setVKVideoTypePosition(2);
		VkScreens.signedIn();
		VkScreens.waitFor(VkScreens.list(VkScreens.open(new Intent(app, VKSearchVideo.class).putExtra("query", "live"))),
				"Kraftwerk Live in Kyiv");
	}
}
