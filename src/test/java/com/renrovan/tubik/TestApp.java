package com.renrovan.tubik;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;

import com.renrovan.tubik.ui.MainActivity;
import com.renrovan.tubik.ui.MusicApp;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts the app as the launcher does and lets it wait on the stand-in server (started by surefire). */
public final class TestApp {
	private TestApp() {
	}

	public static MainActivity start() {
		MusicApp app = (MusicApp) RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		launcher.setClassName(app, app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return activity;
	}

	/** Taps the drawer entry with the given title, as a user would. */
	public static void open(MainActivity activity, int titleId) {
		ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		for (int row = 0; row < list.getCount(); row++) {
			if (activity.getString(titleId).equals(list.getItemAtPosition(row))) {
				list.performItemClick(list, row, row);
				ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
				return;
			}
		}
		throw new AssertionError("no drawer entry " + activity.getString(titleId));
	}

	/** The page's options menu, built and dispatched as the action bar does it. */
	public static MenuBuilder menu(AppCompatActivity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		menu.setCallback(new MenuBuilder.Callback() {
			@Override
			public boolean onMenuItemSelected(MenuBuilder builder, MenuItem item) {
				return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			}

			@Override
			public void onMenuModeChange(MenuBuilder builder) {
			}
		});
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Taps the item of the page's options menu. */
	public static void menu(AppCompatActivity activity, int id) {
		MenuBuilder menu = menu(activity);
		MenuItem item = menu.findItem(id);
		if (item == null || !item.isVisible() || !menu.performIdentifierAction(id, 0)) {
			throw new AssertionError("no menu item " + activity.getResources().getResourceEntryName(id));
		}
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void until(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** As {@link #until}, with the main looper's clock going on as a device's does, for work that the app delays. */
	public static void untilLater(String what, BooleanSupplier condition) throws InterruptedException {
		until(what, () -> {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			return condition.getAsBoolean();
		});
	}

	/** The value of a field that the object's own class declares, as the app keeps it. */
	public static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * A copy of the stand-in server's data file as the server holds it now. The server runs outside
	 * Robolectric's class loader, so the test reaches it through the system class loader.
	 */
	public static JSONObject serverData(String name) {
		try {
			Object data = ClassLoader.getSystemClassLoader().loadClass("stubserver.StubServer").getMethod("data", String.class).invoke(null, name);
			return new JSONObject(data.toString());
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}
}
