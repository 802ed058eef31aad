/*
 * Checks how SettingsManager reads and writes the application's preferences: an unset flag reads
 * as true, an unset int or long reads as -1, a stored value reads back as stored, and storing a
 * null string removes the key.
 */
package com.renrovan.tubik.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

	/**
	 * Robolectric builds a new application for each test, so every test starts with no stored
	 * values.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void unsetFlagsReadAsTrueAndStoredValuesReadBack() {
		assertTrue(SettingsManager.isValue(context, SettingsManager.TAG_REPEAT));
		SettingsManager.setValue(context, SettingsManager.TAG_REPEAT, false);
		assertFalse(SettingsManager.isValue(context, SettingsManager.TAG_REPEAT));
		// The explicit default of true only applies to an unset key, and this key now holds false.
		assertFalse(SettingsManager.isValue(context, SettingsManager.TAG_REPEAT, true));
	}

	@Test
	public void unsetNumbersReadAsMinusOne() {
		assertEquals(-1, SettingsManager.getInt(context, SettingsManager.TAG_SELECTED_SLIDE_POSITION));
		assertEquals(-1, SettingsManager.getLong(context, SettingsManager.TAG_INTERESTIAL_COUNT_AD));
		SettingsManager.setValue(context, SettingsManager.TAG_SELECTED_SLIDE_POSITION, 3);
		assertEquals(3, SettingsManager.getInt(context, SettingsManager.TAG_SELECTED_SLIDE_POSITION));
	}

	@Test
	public void nullStringRemovesTheKey() {
		SettingsManager.setValue(context, SettingsManager.TAG_BG_LINK, "/sdcard/bg.jpg");
		assertEquals("/sdcard/bg.jpg", SettingsManager.getString(context, SettingsManager.TAG_BG_LINK));
		// The cast selects the String overload; a null there removes the key, so the plain getter
		// gives null and the getter with a default gives "none".
		SettingsManager.setValue(context, SettingsManager.TAG_BG_LINK, (String) null);
		assertNull(SettingsManager.getString(context, SettingsManager.TAG_BG_LINK));
		assertEquals("none", SettingsManager.getString(context, SettingsManager.TAG_BG_LINK, "none"));
	}
}
