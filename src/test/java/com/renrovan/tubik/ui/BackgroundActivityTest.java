/*
 * Starts the app and waits for the default background, then goes Settings, background button, and
 * the dialog's download button to the picker intent, which must name BackgroundActivity. Tapping
 * the third of the four grid cells saves that cell's link under "bg_link" and finishes the picker,
 * and a freshly started app shows that image. waitForImage polls until the view's AQuery URL tag
 * names the link and a drawable has been set.
 */
package com.renrovan.tubik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.androidquery.util.Constants;
import com.renrovan.tubik.R;
import com.renrovan.tubik.TestApp;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.ui.view.BackgroundView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The background picker: the update server's backgrounds (stubs/data/app.json). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundActivityTest {
	private final MusicApp app = (MusicApp) RuntimeEnvironment.getApplication();
	/**
	 * Image links are this base plus a file name, such as "default.jpg" or "sea.jpg".
	 */
	private static final String BG = "http://updates.example/android/update/abcmusic/bg/";

	private static void waitForImage(BackgroundView view, String url) throws InterruptedException {
		// Both conditions are checked, so an image set from another link does not count.
		TestApp.until(url, () -> url.equals(view.getTag(Constants.TAG_URL)) && view.getDrawable() != null);
	}

	@Test
	public void thePickedBackgroundIsSavedAndShownBehindTheScreens() throws Exception {
		MainActivity activity = TestApp.start();
		waitForImage((BackgroundView) activity.findViewById(R.id.ivBackground), BG + "default.jpg");

		TestApp.open(activity, R.string.title_section_settings);
		activity.findViewById(R.id.btnBG).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDownload).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(BackgroundActivity.class.getName(), picker.getComponent().getClassName());
		BackgroundActivity backgrounds = Robolectric.buildActivity(BackgroundActivity.class, picker).setup().get();
		GridView grid = (GridView) backgrounds.findViewById(R.id.gridView);
		// Polls until the grid holds all four backgrounds from the update server.
		TestApp.until("the backgrounds", () -> grid.getCount() == 4);

		// Position 2 is the third background; building its view with no convertView and clicking
		// it runs the cell's own click listener.
		grid.getAdapter().getView(2, null, grid).performClick();
		assertEquals(BG + "sea.jpg", SettingsManager.getString(app, "bg_link"));
		assertTrue(backgrounds.isFinishing());
		// A new start reads "bg_link" again, so the saved link has to come back as the shown
		// image.
		waitForImage((BackgroundView) TestApp.start().findViewById(R.id.ivBackground), BG + "sea.jpg");
	}
}
