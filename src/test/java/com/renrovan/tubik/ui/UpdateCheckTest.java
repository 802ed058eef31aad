/*
 * Tests of the update check against canned server data, plus one direct parser case. The first
 * test forces the installed version code to 0 so the server's version counts as newer, and sets
 * each app flag opposite to what the server sends, so the later asserts prove the answer overwrote
 * them. It then registers a resolving activity for the apk link and checks that the dialog's OK
 * button opens that link. The second test lets the check finish with no offer and runs the manual
 * check from settings, which answers with a toast.
 */
package com.renrovan.tubik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.TestApp;
import com.renrovan.tubik.tools.updater.UpdateJsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check against the update server's data (stubs/data/app.json). */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	private final MusicApp app = (MusicApp) RuntimeEnvironment.getApplication();

	@Test
	public void startOffersANewerVersionAndTakesTheServersFlags() throws Exception {
		// Version code 0 is below any version the server offers, so an offer must follow.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		app.setInGooglePublic(true);
		app.setCanDownload(true);
		// Each flag is set to the opposite of the server's value, so the asserts below fail unless
		// the answer was applied.
		app.setCanUseImages(false);
		MainActivity activity = TestApp.start();

		TestApp.until("the update offer", () -> ShadowDialog.getLatestDialog() != null);
		Dialog offer = ShadowDialog.getLatestDialog();
		// The message is update_available formatted with "1.0", then a blank line and the server's
		// release notes.
		assertEquals(activity.getString(R.string.update_available, "1.0") + "\n\nRadio stations load faster.",
				((TextView) offer.findViewById(R.id.tvMsg)).getText().toString());
		assertFalse(app.isInGooglePublic());
		assertFalse(app.isCanDownload());
		assertTrue(app.isCanUseImages());

		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://updates.example/media/file/tubik-1.0.apk"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "browser";
		info.activityInfo.name = "Browser";
		// Robolectric's package manager knows no browser, so an activity is registered for exactly
		// this link to let the VIEW intent resolve.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(browser, info);
		offer.findViewById(R.id.btnOk).performClick();
		// Only the data URI is compared, because the started intent may carry other fields.
		assertEquals(browser.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void theCurrentVersionIsNotOfferedAndTheManualCheckSaysSo() throws Exception {
		MainActivity activity = TestApp.start();
		// The images flag turning true marks the finished check, after which no offer dialog may
		// exist.
		TestApp.until("the server's flags", app::isCanUseImages);
		assertNull(ShadowDialog.getLatestDialog());

		TestApp.open(activity, R.string.title_section_settings);
		activity.findViewById(R.id.autoUpdate).performClick();
		activity.findViewById(R.id.btnManualUpdate).performClick();
		TestApp.until("the answer", () -> ShadowToast.getLatestToast() != null);
		// The manual check reports the current version through a toast rather than a dialog.
		assertEquals(activity.getString(R.string.no_update_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anAnswerWithoutUpdateInfoIsAFailedCheck() {
		// The answer has a version code and an apk link but no update information, and parse
		// returns null rather than a partial result.
		assertNull(new UpdateJsonParser().parse("{\"versionCode\":\"2\",\"apkUrl\":\"http://updates.example/a.apk\"}"));
	}
}
