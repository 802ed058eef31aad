/*
 * Checks the two ways the app gets a VK token. The first is a token already saved in shared
 * preferences under the VK_ACCESS_TOKEN key, which the start picks up so the VK tab fills with the
 * user's tracks. The second is a login typed on the settings page: a correct password saves a
 * token for user 1001 and turns VK sync on, while a wrong one leaves a toast with the server's
 * message, no saved token and sync off.
 */
package com.renrovan.tubik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.TestApp;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.ui.fragment.slide.SlideVKTrackPlaylistFragment;
import com.vk.sdk.VKAccessToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** VK sign-in with a stored token or with the password (trusted mode), against stubs/data/vk.json. */
@RunWith(RobolectricTestRunner.class)
public class VkSignInTest {
	private final MusicApp app = VkScreens.app();

	/** Types the login and password into the settings page and taps "try". */
	private MainActivity signInFromSettings(String login, String password) {
		// Each call starts a fresh main screen and opens its settings section before the login
		// fields are looked up by id.
		MainActivity activity = TestApp.start();
		TestApp.open(activity, R.string.title_section_settings);
		((EditText) activity.findViewById(R.id.vk_username)).setText(login);
		((EditText) activity.findViewById(R.id.vk_password)).setText(password);
		// The tap only starts the sign-in, which finishes later, so callers wait for its outcome
		// themselves.
		activity.findViewById(R.id.vk_try).performClick();
		return activity;
	}

	@Test
	public void aStoredTokenSignsInAtStartAndTheVkTabListsTheUsersMusic() throws Exception {
		// Slide position 1 is stored before the start, so the main screen opens on the page that
		// holds the VK track list.
		SettingsManager.setValue(app, "selected_slide_position", 1);
		MainActivity activity = VkScreens.signedIn();
		Fragment tabs = activity.getSupportFragmentManager().findFragmentById(R.id.container);
		// The VK page is picked by type among the pager's child fragments, so the test does not
		// depend on the order of the pages.
		Fragment vkTab = tabs.getChildFragmentManager().getFragments().stream()
				.filter(page -> page instanceof SlideVKTrackPlaylistFragment).findFirst().get();
		VkScreens.waitFor((ListView) vkTab.getView().findViewById(R.id.listPlayItems),
				"Miles Davis - So What", "Nina Simone - Feeling Good", "Minsk Trio - Night Tram");
	}

	@Test
	public void thePasswordOfAPhoneNumberGivesATokenThatIsKept() throws Exception {
		MainActivity activity = signInFromSettings("+375291234567", "kind-of-blue");
		// The visible check mark marks the end of the sign-in, so the token and sync checks below
		// run after it.
		TestApp.until("the check mark", () -> activity.findViewById(R.id.vk_checked_state).getVisibility() == View.VISIBLE);
		assertEquals("1001", VKAccessToken.tokenFromSharedPreferences(app, "VK_ACCESS_TOKEN").userId);
		assertTrue(app.isSyncVK());
		assertTrue(((CheckBox) activity.findViewById(R.id.syncVK)).isChecked());
	}

	@Test
	public void aWrongPasswordShowsVksAnswerAndKeepsNoToken() throws Exception {
		MainActivity activity = signInFromSettings("anna.petrova@example.com", "kind-of-red");
		// A toast appearing is the sign that the request failed; its text is the server's error
		// message, shown unchanged.
		TestApp.until("the error", () -> ShadowToast.getLatestToast() != null);
		assertEquals("Username or password is incorrect", ShadowToast.getTextOfLatestToast());
		assertNull(VKAccessToken.tokenFromSharedPreferences(app, "VK_ACCESS_TOKEN"));
		assertFalse(app.isSyncVK());
		assertEquals(View.GONE, activity.findViewById(R.id.vk_checked_state).getVisibility());
	}
}
