package com.renrovan.tubik;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;

import com.renrovan.tubik.ui.MainActivity;
import com.renrovan.tubik.ui.MusicApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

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

	/** Taps the item of the screen's options menu, built as the action bar builds it. */
	public static void menu(AppCompatActivity activity, int id) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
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
}
