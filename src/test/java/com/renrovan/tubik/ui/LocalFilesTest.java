/*
 * Exercises the Local tab's file handling on Robolectric's external storage: opening a video,
 * editing tags, moving and deleting tracks, building a playlist from chosen files, clearing
 * history and choosing folders in Settings. Tests write real small MP3 files with mp3(), start
 * MainActivity on a chosen tab through the saved slide position, and act through the UI helpers:
 * row() finds a laid-out row by its text, tap() fires a menu item by title from whichever bar is
 * showing, pick() and click() work the file chooser and dialogs. Each acting helper idles the main
 * looper a second afterwards, and setUp makes background tasks run inline, so each step's results
 * are in place before the next assertion.
 */
package com.renrovan.tubik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.androidquery.util.AQUtility;
import com.mpatric.mp3agic.Mp3File;
import com.renrovan.tubik.R;
import com.renrovan.tubik.TestApp;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.StoreList;
import com.renrovan.tubik.ui.fragment.slide.SlideLocalTrackListFragment;
import com.renrovan.tubik.ui.fragment.slide.SlidePlaylistFragment;
import com.renrovan.tubik.ui.fragment.slide.SlidingTabListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {

	private final MusicApp app = (MusicApp) RuntimeEnvironment.getApplication();
	/**
	 * Robolectric's external storage directory; the Tracks and Clips folders are made under it.
	 */
	private final File root = Environment.getExternalStorageDirectory();

	@Before
	public void setUp() {
		// The app's background tasks run at once, in order; their results come with the next idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The file screens need both storage permissions to list, change and delete files.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** A small MP3: an ID3v2.3 tag holding the title "Old", then five silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz). */
	private static File mp3(File dir, String name) throws IOException {
		byte[] tag = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 14, 'T', 'I', 'T', '2', 0, 0, 0, 4, 0, 0, 0, 'O', 'l', 'd'};
		// Leaves room for five 417-byte frames after the tag; copyOf pads with zeros, so only
		// bytes written below are non-zero.
		byte[] data = Arrays.copyOf(tag, tag.length + 5 * 417);
		for (int frame = 0; frame < 5; frame++) {
			// Only the first four bytes of each frame are set, at tag.length + frame × 417; with
			// the 24-byte tag that is 24, 441, 858, 1275 and 1692, for a 2109-byte file.
			System.arraycopy(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64}, 0, data, tag.length + frame * 417, 4);
		}
		// The folder must exist before Files.write creates the file; an existing file of that name
		// is overwritten.
		dir.mkdirs();
		return Files.write(new File(dir, name).toPath(), data).toFile();
	}

	private static void idle() {
		// One second of looper time delivers posted UI work and the results of the inline
		// background tasks.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Starts the app on the tab of the Popular page. */
	private MainActivity start(int tab) {
		// Saves the slide position MainActivity reads when it starts, so it opens on that tab.
		SettingsManager.setValue(app, "selected_slide_position", tab);
		return TestApp.start();
	}

	private MainActivity startOnLocalTab(File folder) {
		// Points the Local tab at the folder before the activity starts, so the first listing is
		// of that folder.
		app.setLastLocalPath(folder.getPath());
		return start(SlidingTabListFragment.NAV_LOCAL);
	}

	private static ListView tabList(MainActivity activity, Class<?> tabType, int listId) {
		// The open page's child fragments are its tabs; the first of the requested type supplies
		// the list, and a missing one fails the test.
		for (Fragment tab : page(activity).getChildFragmentManager().getFragments()) {
			if (tabType.isInstance(tab)) {
				return (ListView) tab.getView().findViewById(listId);
			}
		}
		throw new AssertionError("no tab " + tabType);
	}

	private static ListView localList(MainActivity activity) {
		return tabList(activity, SlideLocalTrackListFragment.class, R.id.listPlayItems);
	}

	private static Fragment page(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static void open(MainActivity activity, int page) {
		activity.onNavigationDrawerItemSelected(page);
		idle();
	}

	/** The row of the list that shows the text. */
	private static View row(ListView list, String text) {
		// Only rows currently laid out as children are searched, so the wanted row must be on
		// screen; findViewsWithText matches text that contains the string, ignoring case, so "One"
		// finds "Ann - One.mp3".
		for (int i = 0; i < list.getChildCount(); i++) {
			ArrayList<View> found = new ArrayList<>();
			list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty()) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Taps the item of the selection bar while one is open, else of the action bar. */
	private static void tap(Activity activity, int titleId) {
		// Idles first so a selection bar opened by the previous step is showing before the menus
		// are read.
		idle();
		Menu menu = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
		ViewGroup selection = (ViewGroup) activity.findViewById(R.id.action_context_bar);
		// While the selection bar is visible, its ActionMenuView menu replaces the toolbar's; if
		// it held several, the last one would be used.
		for (int i = 0; selection != null && selection.getVisibility() == View.VISIBLE && i < selection.getChildCount(); i++) {
			if (selection.getChildAt(i) instanceof ActionMenuView) {
				menu = ((ActionMenuView) selection.getChildAt(i)).getMenu();
			}
		}
		for (int i = 0; i < menu.size(); i++) {
			// Items are matched by their full title, so the string resource must equal the item's
			// title.
			if (activity.getString(titleId).contentEquals(menu.getItem(i).getTitle())) {
				((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
				idle();
				return;
			}
		}
		// No item with that title in the chosen menu fails the test.
		throw new AssertionError("no menu item " + activity.getString(titleId));
	}

	/** Taps the row of a list that handles taps itself, as the file chooser does. */
	private static void pick(ListView list, String text) {
		View row = row(list, text);
		// performItemClick hands the row's adapter position to the list's item listener, which a
		// plain click on the row view would bypass.
		list.performItemClick(row, list.getPositionForView(row), 0);
		idle();
	}

	private static void click(Dialog dialog, int buttonId) {
		dialog.findViewById(buttonId).performClick();
		idle();
	}

	@Test
	public void aVideoInTheVideoFolderOpensInAnOutsidePlayer() throws Exception {
		File clip = new File(root, "Clips/clip.mp4");
		clip.getParentFile().mkdirs();
		Files.write(clip.toPath(), new byte[64]);
		// The video folder is the clip's folder, while the Local tab starts on the Tracks folder.
		app.setDownloadsVideoPath(clip.getParent());
		MainActivity activity = startOnLocalTab(new File(root, "Tracks"));

		// The video action switches the Local list to the video folder, where the clip is listed.
		tap(activity, R.string.title_activity_vk_friend_video);
		row(localList(activity), "clip").performClick();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("video/mp4", started.getType());
		// The view intent carries the plain absolute path as its data, typed video/mp4.
		assertEquals(clip.getAbsolutePath(), started.getData().toString());
	}

	@Test
	public void selectedRowsGetNewTagsMoveToAnotherFolderAndAreDeleted() throws Exception {
		File tracks = new File(root, "Tracks");
		File one = mp3(tracks, "Ann - One.mp3");
		File two = mp3(tracks, "Bob - Two.mp3");
		File three = mp3(tracks, "Cid - Three.mp3");
		// Kept lies in the default music folder, outside Tracks, and serves as the move target.
		File kept = new File(app.getDefaultMusicFolder(), "Kept");
		kept.mkdirs();
		MainActivity activity = startOnLocalTab(tracks);
		ListView list = localList(activity);

		// A long click starts selection on the One row, so the edit applies to that file alone.
		row(list, "One").performLongClick();
		tap(activity, R.string.action_edit);
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.editArtist)).setText("Dee");
		((EditText) edit.findViewById(R.id.editTitle)).setText("Four");
		// Saving renames the file to "Artist - Title.mp3" from the new fields and rewrites the
		// ID3v2 title inside it.
		click(edit, R.id.btnYes);
		File four = new File(tracks, "Dee - Four.mp3");
		assertFalse(one.exists());
		assertEquals("Four", new Mp3File(four.getPath()).getId3v2Tag().getTitle());

		row(list, "Two").performLongClick();
		// While selecting, a plain click adds Three to the selection: two checked positions, and
		// the row is shown activated.
		row(list, "Three").performClick();
		idle();
		assertEquals(2, list.getCheckedItemPositions().size());
		assertTrue(row(list, "Three").isActivated());
		tap(activity, R.string.action_move);
		Dialog chooser = ShadowDialog.getLatestDialog();
		// Kept must appear in the chooser's listing for pick() to find its row.
		pick((ListView) chooser.findViewById(R.id.listFS), "Kept");
		click(chooser, R.id.btnOk);
		// Both selected files moved under their own names and are gone from Tracks.
		assertTrue(new File(kept, two.getName()).isFile() && new File(kept, three.getName()).isFile());
		assertFalse(two.exists() || three.exists());

		row(list, "Four").performLongClick();
		tap(activity, R.string.action_delete);
		// Delete asks for confirmation; OK removes the file.
		click(ShadowDialog.getLatestDialog(), R.id.btnOk);
		assertFalse(four.exists());
	}

	@Test
	public void aTrackMovedToItsOwnFolderAndTheParentRowDeletedStayOnDisk() throws Exception {
		File music = new File(app.getDefaultMusicFolder());
		File one = mp3(music, "Ann - One.mp3");
		MainActivity activity = startOnLocalTab(music);
		ListView list = localList(activity);

		row(list, "One").performLongClick();
		tap(activity, R.string.action_move);
		// Confirming the chooser without picking a folder targets the file's own folder, and the
		// file stays where it is.
		click(ShadowDialog.getLatestDialog(), R.id.btnOk);
		assertTrue(one.isFile());

		// "..." is the parent-folder row; deleting it with confirmation still leaves the track on
		// disk.
		row(list, "...").performLongClick();
		tap(activity, R.string.action_delete);
		click(ShadowDialog.getLatestDialog(), R.id.btnOk);
		assertTrue(one.isFile());
	}

	@Test
	public void filesChosenForAPlaylistAreAddedAndEntriesAndPlaylistsDeleted() throws Exception {
		File music = new File(app.getDefaultMusicFolder());
		mp3(music, "Ann - One.mp3");
		File two = mp3(music, "Bob - Two.mp3");
		File road = new File(app.getPlaylistHome(), "Road.local");
		road.getParentFile().mkdirs();
		// An empty Road.local file in the playlist home is enough for the Playlists tab to list
		// it.
		road.createNewFile();
		MainActivity activity = start(3); // the Playlists tab
		ListView playlists = tabList(activity, SlidePlaylistFragment.class, R.id.playList);

		row(playlists, "Road").performClick();
		// Tapping the playlist starts the Playlist activity; the test builds it from that started
		// intent.
		Playlist playlist = Robolectric.buildActivity(Playlist.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		idle();
		tap(playlist, R.string.action_add_files);
		Dialog chooser = ShadowDialog.getLatestDialog();
		// The chooser keeps several picks, so One and Two are both added on OK.
		pick((ListView) chooser.findViewById(R.id.listFS), "One");
		pick((ListView) chooser.findViewById(R.id.listFS), "Two");
		click(chooser, R.id.btnOk);
		ListView entries = (ListView) playlist.findViewById(R.id.listPlayItems);
		assertEquals(2, entries.getCount());

		row(entries, "One").performLongClick();
		tap(playlist, R.string.action_delete);
		assertEquals(1, entries.getCount());
		// The playlist file now lists only Two's path, as StoreList reads it back.
		assertEquals(Arrays.asList(two.getPath()), new StoreList().load(road.getPath()));

		// Deleting from the tab removes both the .local file and its row.
		row(playlists, "Road").performLongClick();
		tap(activity, R.string.action_delete);
		assertFalse(road.exists());
		assertEquals(0, playlists.getCount());
	}

	@Test
	public void clearingTheHistoryAfterPlayingEmptiesItForGood() throws Exception {
		File tracks = new File(root, "Tracks");
		mp3(tracks, "Ann - One.mp3");
		MainActivity activity = startOnLocalTab(tracks);
		row(localList(activity), "One").performClick();
		// MusicService reports that the track plays.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("service").putExtra("status", 6));
		idle();

		open(activity, MainActivity.NAV_HISTORY);
		// Playing the track has put an entry into History.
		assertNotEquals(0, ((ListFragment) page(activity)).getListView().getCount());
		tap(activity, R.string.clear);
		// Leaving History and returning makes it rebuild its list, so an empty list shows the
		// clear was stored, not only shown.
		open(activity, MainActivity.NAV_GENRE_LIST);
		open(activity, MainActivity.NAV_HISTORY);
		assertEquals(0, ((ListFragment) page(activity)).getListView().getCount());
	}

	@Test
	public void theSettingsFolderPickersSaveTheFolderChosen() throws Exception {
		// Each Picked folder is made inside the folder its setting holds now, where the chooser
		// must list it for pick() to find it.
		File music = new File(app.getDownloadsPath(), "Picked");
		File video = new File(app.getDownloadsVideoPath(), "Picked");
		File cache = new File(AQUtility.getCacheDir(app), "Picked");
		for (File folder : new File[] {music, video, cache}) {
			folder.mkdirs();
		}
		MainActivity activity = start(SlidingTabListFragment.NAV_LOCAL);
		open(activity, MainActivity.NAV_SETTINGS);

		// The same pick-and-confirm runs for the music, video and cache pickers in turn.
		for (int picker : new int[] {R.id.path, R.id.pathVideo, R.id.pathCache}) {
			activity.findViewById(picker).performClick();
			idle();
			Dialog chooser = ShadowDialog.getLatestDialog();
			pick((ListView) chooser.findViewById(R.id.listFS), "Picked");
			click(chooser, R.id.btnOk);
		}
		assertEquals(music.getPath(), app.getDownloadsPath());
		assertEquals(video.getPath(), app.getDownloadsVideoPath());
		// The cache folder is read back from the "aq_cache_dir" setting.
		assertEquals(cache.getPath(), SettingsManager.getString(app, "aq_cache_dir"));
	}
}
