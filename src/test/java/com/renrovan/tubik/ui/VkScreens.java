package com.renrovan.tubik.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.widget.ListView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.TestApp;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.model.VKApiAudio;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;


/** What the VK tests share: Anna's stored sign-in (stubs/data/vk.json), the VK screens and their lists. */
final class VkScreens {
	private VkScreens() {
	}

	static MusicApp app() {
		return (MusicApp) RuntimeEnvironment.getApplication();
	}

	/** Starts the app with VK sync on and Anna's token stored, as after an earlier sign-in. */
	static MainActivity signedIn() {
		Map<String, String> token = new HashMap<>();
		token.put(VKAccessToken.ACCESS_TOKEN, "stored-token-anna");
		token.put(VKAccessToken.USER_ID, "1001");
		token.put(VKAccessToken.EXPIRES_IN, "0");
		VKAccessToken.tokenFromParameters(token).saveTokenToSharedPreferences(app(), "VK_ACCESS_TOKEN");
		app().setVKSync(true);
		return TestApp.start();
	}

	/** Starts the screen that the intent names, as the system does for the app's startActivity. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return activity;
	}

	/** The screen that the activity started last. */
	static <T extends Activity> T next(Activity from) throws Exception {
		return open(shadowOf(from).getNextStartedActivity());
	}

	static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.listPlayItems);
	}

	/** A row as the list shows it: "artist - title" for audio, the name or title for others. */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			names.add(item instanceof VKApiAudio ? ((VKApiAudio) item).artist + " - " + ((VKApiAudio) item).title : String.valueOf(item));
		}
		return names;
	}

	static void waitFor(ListView list, String... names) throws InterruptedException {
		TestApp.until(Arrays.toString(names) + " (have " + names(list) + ")", () -> names(list).equals(Arrays.asList(names)));
	}

	static void tap(ListView list, int row) {
		list.getAdapter().getView(row, null, list).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Long-presses the row (the app's action mode starts), taps the other rows into the selection and gives the mode. */
	static ActionMode select(AppCompatActivity activity, ListView list, int row, int... more) throws Exception {
		list.getAdapter().getView(row, null, list).performLongClick();
		for (int other : more) {
			tap(list, other);
		}
		Field field = null;
		for (Class<?> type = activity.getDelegate().getClass(); field == null && type != null; type = type.getSuperclass()) {
			field = Arrays.stream(type.getDeclaredFields()).filter(f -> f.getName().equals("mActionMode")).findFirst().orElse(null);
		}
		field.setAccessible(true);
		return (ActionMode) field.get(activity.getDelegate());
	}

	/** Selects the rows as {@link #select} does and taps the mode's menu item. */
	static void selectAndTap(AppCompatActivity activity, ListView list, int row, int itemId, int... more) throws Exception {
		ActionMode mode = select(activity, list, row, more);
		if (mode.getMenu().findItem(itemId) == null || !mode.getMenu().findItem(itemId).isVisible()) {
			throw new AssertionError("no action " + activity.getResources().getResourceEntryName(itemId));
		}
		mode.getMenu().performIdentifierAction(itemId, 0);
		ShadowLooper.idleMainLooper();
	}

	/** The next service intent with the action that the app started (earlier ones are passed over). */
	static Intent service(String action) throws InterruptedException {
		Intent[] found = new Intent[1];
		TestApp.until("a service intent " + action, () -> {
			for (Intent next; found[0] == null && (next = shadowOf(app()).getNextStartedService()) != null; ) {
				found[0] = action.equals(next.getAction()) ? next : null;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** A user's (id above 0) or group's data as the VK stand-in now holds it. */
	static JSONObject server(int ownerId) {
		try {
			JSONArray owners = TestApp.serverData("vk").getJSONArray(ownerId > 0 ? "users" : "groups");
			for (int i = 0; i < owners.length(); i++) {
				if (owners.getJSONObject(i).getInt("id") == Math.abs(ownerId)) {
					return owners.getJSONObject(i);
				}
			}
			throw new AssertionError("no owner " + ownerId);
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}

	/** A list of an owner in the server's data: audios as "artist - title", videos as titles (or "owner_id_id" when added), groups as ids. */
	static String serverList(int ownerId, String list) {
		try {
			JSONArray items = server(ownerId).getJSONArray(list);
			List<String> names = new ArrayList<>();
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				names.add(item == null ? items.getString(i) : item.has("artist") ? item.getString("artist") + " - " + item.getString("title")
						: item.optString("title", item.optString("ref")));
			}
			return String.join(", ", names);
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}
}
