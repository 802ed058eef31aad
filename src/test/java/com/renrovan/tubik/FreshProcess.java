package com.renrovan.tubik;

import android.support.v4.content.LocalBroadcastManager;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;

import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.nativeruntime.DefaultNativeRuntimeLoader;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Robolectric gives each test a new application, but the libraries' static state stays, where a new
 * process on a device starts without it: the support library's LocalBroadcastManager with the receivers
 * of earlier tests' screens, which would answer this test's broadcasts, and AQuery's cache folder and
 * image loads still in flight when an earlier test ended, which keep later loads of the same URL waiting.
 * Robolectric calls it before each test (META-INF/services), before it loads its native runtime; AQuery's
 * classes make a Bitmap as they initialise, which under native graphics needs that runtime, so it is loaded first.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
	@Override
	public void onSetupApplicationState() {
		if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
			DefaultNativeRuntimeLoader.injectAndLoad();
		}
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
			Method clearTasks = BitmapAjaxCallback.class.getDeclaredMethod("clearTasks");
			clearTasks.setAccessible(true);
			clearTasks.invoke(null);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
		BitmapAjaxCallback.clearCache();
		AQUtility.setCacheDir(null);
	}
}
