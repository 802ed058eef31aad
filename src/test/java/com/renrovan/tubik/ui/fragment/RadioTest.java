/*
 * Drives the radio list under Robolectric against the stub radio data and runs RadioService by
 * hand. Settings such as radio_quality and selected_slide_position are written before
 * TestApp.start(), and waitForList polls until the list shows exactly the expected station names
 * in order. A tapped station asks for RadioService through a recorded start intent, which the
 * tests replay into a ServiceController. Progress is read from "radio_service" local broadcasts.
 * The main looper is idled after commands so queued work runs before each check.
 */
package com.renrovan.tubik.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.TestApp;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.CountryItem;
import com.renrovan.tubik.model.RadioInfo;
import com.renrovan.tubik.service.RadioService;
import com.renrovan.tubik.ui.MainActivity;
import com.renrovan.tubik.ui.MusicApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The radio lists of the radio servers' data (stubs/data/radio.json) and RadioService. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
	/**
	 * Shared application; getRadio() holds the current station, which a list tap sets and
	 * RadioService then reads.
	 */
	private final MusicApp app = (MusicApp) RuntimeEnvironment.getApplication();

	/**
	 * One RadioInfo name per row, in list order.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((RadioInfo) list.getItemAtPosition(i)).getName());
		}
		return names;
	}

	/**
	 * Passes only on an exact match, order included; the label carries the expected names, so a
	 * timeout shows which list was awaited.
	 */
	private static void waitForList(ListView list, String... names) throws InterruptedException {
		TestApp.until("stations " + Arrays.toString(names), () -> names(list).equals(Arrays.asList(names)));
	}

	/** Starts on the Radio tab, at 128 Kb/s, once the default country's stations are listed. */
	private ListView radioTab(MainActivity[] activity) throws InterruptedException {
		SettingsManager.setValue(app, "radio_quality", "128");
		SettingsManager.setValue(app, "selected_slide_position", 6);
		// The one-element array works as an out parameter, handing the started activity back
		// alongside the returned list.
		activity[0] = TestApp.start();
		ListView list = (ListView) activity[0].findViewById(R.id.listRadioItems);
		waitForList(list, "Minsk Jazz", "Belarus Rock", "Polesie Talk", "Grodno Retro");
		return list;
	}

	@Test
	public void drawerPageListsTheStationsWithFlagsByQualityAndCountry() throws Exception {
		SettingsManager.setValue(app, "radio_quality", "128");
		MainActivity activity = TestApp.start();
		TestApp.open(activity, R.string.title_section_radio);
		ListView list = (ListView) activity.findViewById(R.id.listRadioItems);
		waitForList(list, "Minsk Jazz", "Belarus Rock", "Polesie Talk", "Grodno Retro");
		// The flag image loads asynchronously, so the test waits until the first row's view has a
		// drawable.
		ImageView flag = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.flag);
		TestApp.until("the flag", () -> flag.getDrawable() != null);

		// The quality dialog ticks the current quality as it opens, which reloads the list.
		TestApp.menu(activity, R.id.action_quality);
		waitForList(list, "Minsk Jazz", "Belarus Rock", "Polesie Talk", "Grodno Retro");
		// At the 32 Kb/s setting only one station remains listed.
		ShadowDialog.getLatestDialog().findViewById(R.id.rd32kbit).performClick();
		waitForList(list, "Polesie Talk");

		TestApp.menu(activity, R.id.action_quality);
		waitForList(list, "Polesie Talk");
		// Going back to 128 restores the four stations before the country dialog is opened.
		ShadowDialog.getLatestDialog().findViewById(R.id.rd128kbit).performClick();
		waitForList(list, "Minsk Jazz", "Belarus Rock", "Polesie Talk", "Grodno Retro");
		TestApp.menu(activity, R.id.action_country);
		ListView countries = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listCountry);
		// The dialog fills asynchronously; once it holds four countries, their short codes must
		// come in this order.
		TestApp.until("the countries", () -> countries.getCount() == 4);
		List<String> codes = new ArrayList<>();
		for (int i = 0; i < countries.getCount(); i++) {
			codes.add(((CountryItem) countries.getItemAtPosition(i)).getShortName());
		}
		assertEquals(Arrays.asList("by", "de", "ru", "ua"), codes);
		// Clicking rows 0 (by) and 3 (ua) and then OK leaves only ua's two stations listed.
		countries.getAdapter().getView(0, null, countries).performClick();
		countries.getAdapter().getView(3, null, countries).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		waitForList(list, "Kyiv Classic", "Odesa Pop");
	}

	@Test
	public void radioTabShowsFavouritesAndATapPlaysTheStation() throws Exception {
		MainActivity[] activity = new MainActivity[1];
		ListView list = radioTab(activity);

		// Marking row 1 as favourite and switching the favourites filter on leaves only that
		// station; the second menu call switches the filter off before row 0 is tapped.
		list.getAdapter().getView(1, null, list).findViewById(R.id.favorite).performClick();
		TestApp.menu(activity[0], R.id.action_favorite);
		assertEquals(Arrays.asList("Belarus Rock"), names(list));
		TestApp.menu(activity[0], R.id.action_favorite);

		// The tap makes Minsk Jazz the app's current radio and asks for RadioService with
		// ACTION_PLAY; Robolectric only records that start, so the intent is checked rather than
		// run.
		list.getAdapter().getView(0, null, list).performClick();
		assertEquals(RadioService.ACTION_PLAY, shadowOf(app).getNextStartedService().getAction());
		assertEquals("Minsk Jazz", app.getRadio().getName());
	}

	@Test
	public void radioServicePlaysTheStreamReadsItsTitlesAndTakesTheControls() throws Exception {
		MainActivity[] activity = new MainActivity[1];
		ListView list = radioTab(activity);
		List<String> heard = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int status = intent.getIntExtra("status", -1);
				// Records each broadcast as its status number in text. For status 9 it records
				// "artist - title" of the current radio instead, so titles can later be told apart
				// by " - ".
				heard.add(status == 9 ? app.getRadio().getArtist() + " - " + app.getRadio().getTitle() : String.valueOf(status));
			}
		}, new IntentFilter("radio_service"));

		list.getAdapter().getView(0, null, list).performClick();
		// Registers the station url with ShadowMediaPlayer as media 600000 ms long with no
		// preparation delay, so the service's MediaPlayer can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getRadio().getStationUrl()), new ShadowMediaPlayer.MediaInfo(600000, 0));
		ServiceController<RadioService> service = Robolectric.buildService(RadioService.class).create();
		// Replays the tap's recorded start intent into the service built here, since Robolectric
		// records service starts without running them.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		TestApp.until("the stream's first title", () -> heard.contains("Miles Davis - So What"));
		// The first status heard must be 6, ahead of any title.
		assertEquals("6", heard.get(0));
		assertTrue(app.getRadio().getIsPlaying());

		heard.clear();
		// Toggle twice, then skip, then rewind. Idling after each command delivers its broadcast
		// before the next command is sent.
		for (String action : new String[] {RadioService.ACTION_TOGGLE_PLAYBACK, RadioService.ACTION_TOGGLE_PLAYBACK,
				RadioService.ACTION_SKIP, RadioService.ACTION_REWIND}) {
			service.withIntent(new Intent(action)).startCommand(0, 2);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Title lines are dropped, so only the four statuses remain, one per command in order.
		heard.removeIf(text -> text.contains(" - "));
		assertEquals(Arrays.asList("7", "6", "2", "3"), heard);
		// Skip followed by rewind returns to the starting station.
		assertEquals("Minsk Jazz", app.getRadio().getName());

		// Stop clears the playing flag and stops the service itself; exit then finishes the
		// activity once the looper runs.
		service.withIntent(new Intent(RadioService.ACTION_STOP)).startCommand(0, 3);
		assertFalse(app.getRadio().getIsPlaying());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.withIntent(new Intent(RadioService.ACTION_EXIT)).startCommand(0, 4);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity[0].isFinishing());
	}

	/** Next and Prev move along the list that plays; the Popular page's Radio tab, made beside the YouTube tab but never shown, has no list and lets them pass. */
	@Test
	public void nextAndPreviousMoveAlongThePlayingListAndARadioTabWithoutOneLetsThemPass() throws Exception {
		SettingsManager.setValue(app, "radio_quality", "128");
		SettingsManager.setValue(app, "selected_slide_position", 5);
		MainActivity activity = TestApp.start();
		TestApp.open(activity, R.string.title_section_radio);
		ListView list = (ListView) activity.findViewById(R.id.listRadioItems);
		waitForList(list, "Minsk Jazz", "Belarus Rock", "Polesie Talk", "Grodno Retro");
		list.getAdapter().getView(0, null, list).performClick();
		ServiceController<RadioService> service = Robolectric.buildService(RadioService.class).create();
		// Skip moves from row 0 to row 1, and rewind moves back, as the two name checks trace.
		service.withIntent(new Intent(RadioService.ACTION_SKIP)).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Belarus Rock", app.getRadio().getName());
		service.withIntent(new Intent(RadioService.ACTION_REWIND)).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Minsk Jazz", app.getRadio().getName());

		TestApp.open(activity, R.string.title_section_popular);
		// Confirms that a listRadioItems view exists after the switch, so the unchanged station
		// below is the tab letting the commands pass, not a missing view.
		assertNotNull(activity.findViewById(R.id.listRadioItems));
		service.withIntent(new Intent(RadioService.ACTION_SKIP)).startCommand(0, 3);
		service.withIntent(new Intent(RadioService.ACTION_REWIND)).startCommand(0, 4);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Minsk Jazz", app.getRadio().getName());
	}

	@Test
	public void aStationWithoutAStreamStopsAtOnce() throws Exception {
		ListView list = radioTab(new MainActivity[1]);

		// Row 3, Grodno Retro, has no stream, so starting the service with its intent stops it
		// without ever playing.
		list.getAdapter().getView(3, null, list).performClick();
		ServiceController<RadioService> service = Robolectric.buildService(RadioService.class).create();
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		assertFalse(app.getRadio().getIsPlaying());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
