/*
 * Plays real small MP3 files through MainActivity, the full Player, the notification, media keys,
 * the home-screen widget and the equalizer, checking Robolectric's media player state after each
 * step. Two shadows act as the device: DeviceMetadata reads title, artist, length and cover from
 * the file's ID3v2 tag through mp3agic, and DeviceEqualizer keeps band levels and presets in
 * memory and records which equalizers are unreleased. Started-service intents queue up in
 * Robolectric until serve() hands the MusicService ones to a single service instance, so every UI
 * action is followed by serve() before the player is checked. open() and close() keep activity
 * controllers so tearDown can close screens newest first and then destroy the service.
 */
package com.renrovan.tubik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;
import com.renrovan.tubik.R;
import com.renrovan.tubik.TestApp;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.receiver.MusicIntentReceiver;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.ui.fragment.HistoryFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Playback as a user drives it: real small MP3 files in a folder the Local tab is pointed at, the
 * MusicService fed the intents the app starts, and Robolectric's media stack as the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlaybackTest.DeviceMetadata.class, PlaybackTest.DeviceEqualizer.class})
public class PlaybackTest {

	private final MusicApp app = (MusicApp) RuntimeEnvironment.getApplication();
	// setUp's create listener adds every media player Robolectric creates; playing() reads the
	// newest.
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	// Screens still open, in opening order, so close() and tearDown can run their lifecycle to the
	// end.
	private final List<ActivityController<?>> screens = new ArrayList<>();
	// Created by serve() on the first MusicService intent and reused for all later ones, as a
	// single started service would be; null until then.
	private ServiceController<MusicService> service;
	// The folder the Local tab lists, under the app's external files directory.
	private File music;

	/** The device's media extractor: reads what the file's own ID3v2 tag holds. */
	@Implements(MediaMetadataRetriever.class)
	public static class DeviceMetadata extends ShadowMediaMetadataRetriever {
		private ID3v2 tag;
		private long length;

		@Implementation
		@Override
		protected void setDataSource(String path) {
			try {
				Mp3File file = new Mp3File(path);
				tag = file.getId3v2Tag();
				length = file.getLengthInMilliseconds();
			} catch (Exception ex) {
				throw new IllegalArgumentException(ex);
			}
		}

		@Implementation
		@Override
		protected String extractMetadata(int key) {
			switch (key) {
				case MediaMetadataRetriever.METADATA_KEY_TITLE: return tag.getTitle();
				case MediaMetadataRetriever.METADATA_KEY_ARTIST: return tag.getArtist();
				case MediaMetadataRetriever.METADATA_KEY_DURATION: return String.valueOf(length);
				case MediaMetadataRetriever.METADATA_KEY_BITRATE: return "128000";
				default: return null;
			}
		}

		/**
		 * The embedded picture is the tag's album image, the 8x6 PNG mp3() stores.
		 */
		@Implementation
		protected byte[] getEmbeddedPicture() { return tag.getAlbumImage(); }
	}

	/** The device's equalizer: three bands and two presets, as a phone's audio effect offers them. */
	@Implements(Equalizer.class)
	public static class DeviceEqualizer extends ShadowEqualizer {
		/**
		 * Indexed by preset number: preset 0 ("Flat") sets every band to 0, preset 1 ("Rock") to
		 * 500, -200 and 400.
		 */
		private static final short[][] PRESETS = {{0, 0, 0}, {500, -200, 400}};
		/**
		 * Static so the test can reach equalizers the app creates; each is added on construction
		 * and removed on release, and setUp clears it since it outlives a test.
		 */
		static final List<Equalizer> live = new ArrayList<>();
		/**
		 * Current level of each of the three bands, set by setBandLevel, usePreset or
		 * setProperties.
		 */
		private final short[] levels = new short[3];
		/**
		 * Current preset: 0 on construction, -1 once a band is set by hand.
		 */
		private short preset;
		@RealObject
		private Equalizer real;

		@Implementation
		protected void __constructor__(int priority, int audioSession) {
			// Runs Equalizer's real constructor on the real object, then records it as live.
			Shadow.invokeConstructor(Equalizer.class, real, ClassParameter.from(int.class, priority), ClassParameter.from(int.class, audioSession));
			live.add(real);
		}

		@Override
		protected void native_release() {
			live.remove(real);
			super.native_release();
		}

		@Implementation protected short getNumberOfBands() { return 3; }
		/**
		 * Levels range from -1500 to 1500 millibels, the unit Equalizer uses for band levels.
		 */
		@Implementation protected short[] getBandLevelRange() { return new short[] {-1500, 1500}; }
		/**
		 * Equalizer reports centre frequencies in milliHertz; shifting three bits per band gives
		 * 60000, 480000 and 3840000, that is 60 Hz, 480 Hz and 3840 Hz.
		 */
		@Implementation protected int getCenterFreq(short band) { return 60000 << (band * 3); }
		@Implementation protected short getBandLevel(short band) { return levels[band]; }

		@Implementation
		protected void setBandLevel(short band, short level) {
			levels[band] = level;
			// A hand-set band leaves no preset in force, which getProperties reports as curPreset
			// -1.
			preset = -1;
		}

		@Implementation protected short getNumberOfPresets() { return 2; }
		@Implementation protected String getPresetName(short index) { return index == 0 ? "Flat" : "Rock"; }
		@Implementation protected short getCurrentPreset() { return preset; }

		@Implementation
		protected void usePreset(short index) {
			preset = index;
			// Copies the preset's three levels, so later band edits leave PRESETS unchanged.
			System.arraycopy(PRESETS[index], 0, levels, 0, 3);
		}

		@Implementation
		protected Equalizer.Settings getProperties() {
			Equalizer.Settings settings = new Equalizer.Settings();
			settings.curPreset = preset;
			settings.numBands = 3;
			// Returns a copy, so the caller's Settings don't share the shadow's array.
			settings.bandLevels = levels.clone();
			return settings;
		}

		@Implementation
		protected void setProperties(Equalizer.Settings settings) {
			preset = settings.curPreset;
			// Takes the first three band levels from the given settings.
			System.arraycopy(settings.bandLevels, 0, levels, 0, 3);
		}
	}

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Equalizers left over from an earlier test are dropped from the static list.
		DeviceEqualizer.live.clear();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		music = new File(app.getExternalFilesDir(null), "music");
		music.mkdirs();
		// The Local tab will list the music folder.
		app.setLastLocalPath(music.getAbsolutePath());
		// Slide position 2 makes MainActivity start on the tab whose listPlayItems list the tests
		// read.
		SettingsManager.setValue(app, "selected_slide_position", 2);
	}

	/** A small real MP3: an ID3v2 tag with artist, title and cover art, then 40 silent MPEG frames. */
	private File mp3(String artist, String title) throws Exception {
		ID3v24Tag tag = new ID3v24Tag();
		tag.setArtist(artist);
		tag.setTitle(title);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8x6 RGB PNG serves as cover art; the full player test checks that size.
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
		tag.setAlbumImage(png.toByteArray(), "image/png");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag.toBytes());
		// Each 417-byte frame sets only its first three bytes; the rest stay zero.
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		for (int i = 0; i < 40; i++) {
			out.write(frame);
		}
		File file = new File(music, artist + " - " + title + ".mp3");
		Files.write(file.toPath(), out.toByteArray());
		// music.list() already counts the file just written, so Alpha gets 1e12 − 1000 ms, Beta
		// 1e12 − 2000 and Gamma 1e12 − 3000: each later file is a second older.
		file.setLastModified(1000000000000L - 1000 * music.list().length);
		// Registers the file's URI with Robolectric's media player as 60000 ms long with no
		// preparation delay, which the seek panel shows as "1:00".
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(60000, 0));
		return file;
	}

	/** Hands the service intents the app started to MusicService, as Android would. */
	private void serve() {
		// Runs posted work first so any services it starts are queued.
		ShadowLooper.idleMainLooper();
		// Takes queued service intents one at a time and idles after each, so intents started
		// while handling one are served too; intents for other services are removed and dropped.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
			if (MusicService.class.getName().equals(intent.getComponent().getClassName())) {
				if (service == null) {
					service = Robolectric.buildService(MusicService.class).create();
				}
				// onStartCommand is called directly with each intent, as Android does for a
				// running service.
				service.get().onStartCommand(intent, 0, 0);
			}
		}
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() creates, starts and resumes the activity; the controller is kept for close().
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		// A second of looper time lets the screen's posted work and timers run.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return screen.get();
	}

	/** Leaves a screen as Android does, so it lets go of what it registered. */
	private void close(Activity activity) {
		for (ActivityController<?> screen : screens) {
			if (screen.get() == activity) {
				// Removing during the loop is sound only because the method returns right after.
				screens.remove(screen);
				// Pause, stop and destroy let the screen release what it registered; serve() then
				// delivers any service intents that teardown started.
				screen.pause().stop().destroy();
				serve();
				return;
			}
		}
	}

	@After
	public void tearDown() {
		while (!screens.isEmpty()) {
			// Closes newest first, the reverse of opening.
			close(screens.get(screens.size() - 1).get());
		}
		if (service != null) {
			service.destroy();
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The file on the device's player and its state, e.g. "STARTED Alpha - One.mp3". */
	private String playing() {
		ShadowMediaPlayer player = players.get(players.size() - 1);
		// State first, then the file name from the player's source URI; at least one player must
		// exist.
		return player.getState() + " " + player.getSourceUri().getLastPathSegment();
	}

	private void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Serves after the click so the player reflects the tap before it is checked.
		serve();
	}

	private MainActivity playFirstTrack() throws Exception {
		mp3("Alpha", "One");
		mp3("Beta", "Two");
		mp3("Gamma", "Three");
		MainActivity activity = open(MainActivity.class, null);
		ListView list = activity.findViewById(R.id.listPlayItems);
		// Row 1 of the Local list is Alpha - One, as the tests' first assertions show; its click
		// starts a service intent that serve() delivers.
		list.getAdapter().getView(1, null, list).performClick();
		serve();
		return activity;
	}

	@Test
	public void localTabPlaysPausesSkipsRepeatsAndShuffles() throws Exception {
		MainActivity activity = playFirstTrack();
		assertEquals("STARTED Alpha - One.mp3", playing());
		assertEquals("Alpha - One", text(activity, R.id.trackName));

		tap(activity, R.id.ivPause);
		assertEquals("PAUSED Alpha - One.mp3", playing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ivPlay).getVisibility());
		tap(activity, R.id.ivPlay);
		assertEquals("STARTED Alpha - One.mp3", playing());

		tap(activity, R.id.ivForward);
		assertEquals("STARTED Beta - Two.mp3", playing());
		tap(activity, R.id.ivBackward);
		assertEquals("STARTED Alpha - One.mp3", playing());

		// With repeat on, forward restarts the same track.
		tap(activity, R.id.ivRepeat);
		tap(activity, R.id.ivForward);
		assertEquals("STARTED Alpha - One.mp3", playing());

		tap(activity, R.id.ivRandom);
		// With shuffle on, each of twenty forwards leaves some track playing; which one is not
		// checked.
		for (int i = 0; i < 20; i++) {
			tap(activity, R.id.ivForward);
			assertTrue(playing(), playing().startsWith("STARTED"));
		}
	}

	@Test
	public void theAudioFocusTheServiceTakesIsHeardAndGivenBackWhenTheAppCloses() throws Exception {
		// Opening and closing MainActivity alone is enough for the service to request audio focus
		// and then abandon it.
		close(open(MainActivity.class, null));
		ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
		assertNotNull(audio.getLastAudioFocusRequest().listener);
		// The listener given back is the same object that was registered.
		assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
	}

	@Test
	public void nextAndPreviousSkipAFileDeletedSinceTheFolderWasListed() throws Exception {
		MainActivity activity = playFirstTrack();
		// Beta is deleted after the folder was listed: forward from Alpha skips to Gamma, and
		// backward from Gamma skips back to Alpha.
		assertTrue(new File(music, "Beta - Two.mp3").delete());
		tap(activity, R.id.ivForward);
		assertEquals("STARTED Gamma - Three.mp3", playing());
		tap(activity, R.id.ivBackward);
		assertEquals("STARTED Alpha - One.mp3", playing());
	}

	/** Draws the screen for a second of animation frames, as the display would. */
	private static void frames(Activity activity) {
		View screen = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		// Sixty passes of 16 ms, 960 ms in all, each advancing the looper and then drawing the
		// whole window into an off-screen bitmap, so updates driven by drawing run.
		for (int i = 0; i < 60; i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			screen.draw(canvas);
		}
	}

	@Test
	public void seekPanelFollowsTheServiceAndSeeksThePlayer() throws Exception {
		MainActivity activity = playFirstTrack();
		SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layout);
		// The time labels are checked with the panel open.
		panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
		frames(activity);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// Two seconds of playback read as 0:02; the total 1:00 is the 60000 ms registered in
		// mp3().
		assertEquals("0:02", text(activity, R.id.tvCurrentTime));
		assertEquals("1:00", text(activity, R.id.tvTotalTime));

		SeekBar seek = activity.findViewById(R.id.seekProgress);
		// The seek bar counts seconds: progress 30 plus one more second of playback shows 0:31.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30, true);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("0:31", text(activity, R.id.tvCurrentTime));

		// Once the panel is collapsed the label stops updating, so three more seconds leave it at
		// 0:31.
		panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		frames(activity);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals("0:31", text(activity, R.id.tvCurrentTime));
	}

	@Test
	public void fullPlayerDrivesTheServiceAndShowsTheFilesOwnArt() throws Exception {
		MainActivity main = playFirstTrack();
		// Tapping the track logo starts the full Player, which the test builds from that intent.
		tap(main, R.id.trackLogo);
		Player player = open(Player.class, shadowOf(app).getNextStartedActivity());
		assertEquals("One", text(player, R.id.tvTitle));
		assertEquals("Alpha", text(player, R.id.tvArtist));
		ImageView art = player.findViewById(R.id.ivPlayerBackground);
		assertEquals(View.VISIBLE, art.getVisibility());
		Bitmap cover = ((BitmapDrawable) art.getDrawable()).getBitmap();
		// The cover is the file's own embedded 8x6 PNG, served by DeviceMetadata.
		assertEquals("8x6", cover.getWidth() + "x" + cover.getHeight());

		tap(player, R.id.ivForward);
		assertEquals("STARTED Beta - Two.mp3", playing());
		assertEquals("Two", text(player, R.id.tvTitle));
		tap(player, R.id.ivBackward);
		assertEquals("STARTED Alpha - One.mp3", playing());
		tap(player, R.id.ivPause);
		assertEquals("PAUSED Alpha - One.mp3", playing());
		assertEquals(View.VISIBLE, player.findViewById(R.id.ivPlay).getVisibility());
		tap(player, R.id.ivPlay);
		assertEquals("STARTED Alpha - One.mp3", playing());

		tap(player, R.id.ivRepeat);
		tap(player, R.id.ivForward);
		assertEquals("STARTED Alpha - One.mp3", playing());
		tap(player, R.id.ivRandom);
		// Turning shuffle on after repeat saves random as on and repeat as off.
		assertTrue(SettingsManager.isValue(app, "media_player_random", false));
		assertFalse(SettingsManager.isValue(app, "media_player_repeat", true));

		SeekBar seek = player.findViewById(R.id.seekProgress);
		// Progress 40 on the Player's seek bar puts the player at 40000 ms, the same seconds scale
		// as the panel.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 40, true);
		serve();
		assertEquals(40000, players.get(0).getCurrentPositionRaw());
	}

	/** A media key pressed on a headset or keyboard, as the system hands it to the app's receiver. */
	private void press(int keyCode) {
		// An explicit intent to MusicIntentReceiver carrying an ACTION_DOWN key event; serve()
		// then delivers whatever service intent the receiver starts.
		Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, MusicIntentReceiver.class);
		app.sendBroadcast(key.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
		serve();
	}

	@Test
	public void notificationAndMediaKeysControlPlayback() throws Exception {
		playFirstTrack();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The playback notification under id 455; its third action is titled "Next".
		Notification shown = shadowOf(manager).getNotification(455);
		assertEquals("One", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Alpha", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Next", shown.actions[2].title);
		// Sending that action's pending intent queues a service intent, which serve() delivers;
		// the notification then shows the new title.
		shown.actions[2].actionIntent.send();
		serve();
		assertEquals("STARTED Beta - Two.mp3", playing());
		assertEquals("Two", shadowOf(manager).getNotification(455).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// Play/pause pauses, the headset hook resumes, and previous goes back to Alpha.
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals("PAUSED Beta - Two.mp3", playing());
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		assertEquals("STARTED Beta - Two.mp3", playing());
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals("STARTED Alpha - One.mp3", playing());
	}

	@Test
	public void widgetButtonsDriveTheServiceWhichPushesTitleAndArt() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// The widget instance exists before playback starts, so the service has one to update.
		int id = widgets.createWidget(MusicAppWidget.class, R.layout.music_app_widget);
		app.setIsShowControlsOnLockScreen(false);
		MainActivity main = playFirstTrack();
		View widget = widgets.getViewFor(id);
		assertEquals("Alpha - One", ((TextView) widget.findViewById(R.id.title)).getText().toString());
		Bitmap art = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.btnWLaunch)).getDrawable()).getBitmap();
		// The art the service pushes to the widget is 256x256.
		assertEquals("256x256", art.getWidth() + "x" + art.getHeight());

		widget.findViewById(R.id.btnWNext).performClick();
		serve();
		assertEquals("STARTED Beta - Two.mp3", playing());
		widget = widgets.getViewFor(id);
		assertEquals("Beta - Two", ((TextView) widget.findViewById(R.id.title)).getText().toString());
		widget.findViewById(R.id.btnWToggle).performClick();
		serve();
		assertEquals("PAUSED Beta - Two.mp3", playing());
		widget.findViewById(R.id.btnWPrev).performClick();
		serve();
		assertEquals("STARTED Alpha - One.mp3", playing());

		// The download button queues an ACTION_DOWNLOAD service intent for the playing file's URI;
		// it is read off the queue directly rather than served.
		widgets.getViewFor(id).findViewById(R.id.btnWDownload).performClick();
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(MusicService.ACTION_DOWNLOAD, download.getAction());
		assertEquals(Uri.fromFile(new File(music, "Alpha - One.mp3")).toString(), download.getStringExtra("track_uri"));

		// The launch button opens MainActivity from the app's own package.
		widgets.getViewFor(id).findViewById(R.id.btnWLaunch).performClick();
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(app.getPackageName(), launch.getComponent().getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// Depth-first: the view itself first, then each child in order; the first match wins, and
		// null means none was found.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Opens the equalizer from the main menu, lets the user act on it, then leaves it. */
	private Equalizer equalize(MainActivity main, java.util.function.Consumer<PlayerEqualizer> use) {
		// The equalizer menu item starts PlayerEqualizer, which is opened from that started
		// intent.
		shadowOf(main).clickMenuItem(R.id.action_equalizer);
		PlayerEqualizer screen = open(PlayerEqualizer.class, shadowOf(app).getNextStartedActivity());
		use.accept(screen);
		close(screen);
		// After the screen closes, exactly one equalizer is still unreleased; it is returned as
		// the one the service applies.
		assertEquals(1, DeviceEqualizer.live.size());
		return DeviceEqualizer.live.get(0);
	}

	@Test
	public void equalizerPresetAndBandAreSavedAndAppliedByTheService() throws Exception {
		MainActivity main = playFirstTrack();
		Equalizer applied = equalize(main, screen -> {
			Spinner presets = find(screen.getWindow().getDecorView(), Spinner.class);
			// Spinner position 1 is "Rock", the second preset DeviceEqualizer names.
			assertEquals("Rock", presets.getItemAtPosition(1));
			presets.setSelection(1);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		});
		// Choosing a preset saves its index and leaves the band settings string empty; the live
		// equalizer takes the preset, band 0 at Rock's 500.
		assertEquals(1, app.getEqualizerPreset());
		assertEquals("", app.getEqualizerSettings());
		assertEquals(1, applied.getCurrentPreset());
		assertEquals(500, applied.getBandLevel((short) 0));

		applied = equalize(main, screen -> {
			SeekBar band = find(screen.findViewById(R.id.eqPlace), SeekBar.class);
			SeekBar.OnSeekBarChangeListener slider = shadowOf(band).getOnSeekBarChangeListener();
			// Starts a drag on the first band's slider, then moves it to progress 1800.
			slider.onStartTrackingTouch(band);
			slider.onProgressChanged(band, 1800, true);
		});
		assertEquals(0, app.getEqualizerPreset());
		// The slider counts from the bottom of the -1500..1500 range, so progress 1800 sets band 1
		// to 300; curPreset is -1 from setBandLevel, bands 2 and 3 keep Rock's -200 and 400, and
		// the saved preset returns to 0.
		assertEquals("Equalizer;curPreset=-1;numBands=3;band1Level=300;band2Level=-200;band3Level=400", app.getEqualizerSettings());
		assertEquals(300, applied.getBandLevel((short) 0));
		assertEquals(-200, applied.getBandLevel((short) 1));

		// Skipping to the next track still works with the saved settings in place.
		tap(main, R.id.ivForward);
		assertEquals("STARTED Beta - Two.mp3", playing());
	}

	@Test
	public void playedLocalTrackIsShownInHistoryAndSavedToItsFile() throws Exception {
		MainActivity main = playFirstTrack();
		TestApp.open(main, R.string.title_section_history);
		HistoryFragment history = (HistoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
		View shown = history.getListAdapter().getView(0, null, history.getListView());
		// History row 0 is the played local track, shown as "Artist - Title".
		assertEquals("Alpha - One", ((TextView) shown.findViewById(R.id.title)).getText().toString());

		// Leaving the page and a second of looper time write the history file under the app home;
		// its first entry begins "Alpha - One;;".
		main.onBackPressed();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		String saved = new String(Files.readAllBytes(new File(app.getAppHomePath(), "history").toPath()));
		assertTrue(saved, saved.startsWith("Alpha - One;;"));
	}

	/** Streams a track as the remote lists do, then opens the full player from the notification. */
	private Player streamAndOpenPlayer(String url) throws Exception {
		// The URL is registered with the media player as 60000 ms long before MusicService is told
		// to stream it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		app.startService(new Intent(app, MusicService.class).setAction(MusicService.ACTION_URL).setData(Uri.parse(url))
				.putExtra("track_name", "Remote").putExtra("track_artist", "Delta"));
		serve();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's content intent opens the full Player, built from the started
		// activity.
		shadowOf(manager).getNotification(455).contentIntent.send();
		return open(Player.class, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void downloadIsHiddenUnpaidAndWhenPaidLandsInTheDownloadsPlaylist() throws Exception {
		String url = "http://music.example.com/Delta%20-%20Remote.mp3";
		Player player = streamAndOpenPlayer(url);
		// Without ownership and download rights the Player's download item is hidden.
		assertFalse(shadowOf(player).getOptionsMenu().findItem(R.id.action_download).isVisible());
		close(player);

		// is_owned, canDownload and a downloads path together make the item visible.
		SettingsManager.setValue(app, "is_owned", true);
		app.setCanDownload(true);
		app.setDownloadsPath(new File(music.getParentFile(), "downloads").getAbsolutePath());
		player = streamAndOpenPlayer(url);
		MenuItem download = shadowOf(player).getOptionsMenu().findItem(R.id.action_download);
		assertTrue(download.isVisible());
		shadowOf(player).getOptionsMenu().performIdentifierAction(R.id.action_download, 0);
		serve();

		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// The tap queues DownloadManager request 0 for the stream URL.
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
		assertEquals(url, request.getUri().toString());
		File file = new File(request.getDestination().getPath());
		// Copies a real MP3 to the request's destination, then marks the request successful and
		// broadcasts its completion with id 0, as DownloadManager would.
		Files.copy(mp3("Delta", "Remote").toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		ShadowLooper.idleMainLooper();
		String playlist = new String(Files.readAllBytes(new File(app.getDownloadsPlaylistPath()).toPath()));
		// The finished file's absolute path is the downloads playlist's only line.
		assertEquals(file.getAbsolutePath(), playlist.trim());
	}
}
