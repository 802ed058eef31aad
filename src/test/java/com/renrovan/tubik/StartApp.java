/*
 * Finds the launcher activity by querying the package manager with a main/launcher intent limited
 * to the app's package, then builds it through Robolectric's lifecycle at the configured screen
 * and lets the main looper run before anything is read. start then hands the window's decor view
 * to printTexts, a depth-first walk over visible views, and draws the same view tree into an ARGB
 * bitmap that is saved as a PNG.
 */
package com.renrovan.tubik;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The README's start command: the host's part only. It starts the launcher activity that the manifest names,
 * with the application the manifest names, as Android would, then prints the texts on the screen and writes
 * a screenshot to target/start.png. Its name keeps it out of surefire's default test pattern.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		// The first matching activity is taken; if the manifest has no launcher entry, get(0)
		// throws IndexOutOfBoundsException and the run stops here.
		String name = found.get(0).activityInfo.name;
		launcher.setClassName(RuntimeEnvironment.getApplication(), name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
		Activity activity = Robolectric.buildActivity(type, launcher).setup().visible().get();
		// Advances the main looper's clock by five seconds and runs the tasks posted with delays
		// up to then, so that delayed UI work is on screen before the texts are read.
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);

		View root = activity.getWindow().getDecorView();
		System.out.println("== " + RuntimeEnvironment.getApplication().getClass().getName() + " started " + name);
		printTexts(root);
		// The bitmap takes the decor view's laid-out size; a view that was never laid out has
		// width 0, which createBitmap rejects.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File file = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + file.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE hides its whole subtree, so the walk stops at that view.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
