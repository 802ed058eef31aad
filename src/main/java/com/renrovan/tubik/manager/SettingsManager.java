/*
 * Stores and reads app settings as typed values in a single private SharedPreferences file,
 * addressed by the string key constants declared in the class. Every getter and setter is static,
 * takes a Context and reopens the same named preferences file on each call, so the class itself
 * holds no state. Setters commit each change before returning. Getters fall back to a fixed or
 * caller-supplied default when a key is absent. A key has to be read back with the type it was
 * written with, since SharedPreferences throws ClassCastException on a type mismatch.
 */
package com.renrovan.tubik.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsManager {
		
	public static final String NOTIFICATION_BIG = "big_notification";
	
	public static final String TAG_RANDOM = "media_player_random";
	public static final String TAG_REPEAT = "media_player_repeat";
	
	/**
	 * Tokens are kept as plain strings in the same preferences file as the flags.
	 */
	public static final String TAG_GOOGLE_DRIVE_TOKEN = "google_drive_access_token";
	
	public final static String TAG_TOGGLE_RADIO_FAVORITES = "toggle_radio_favorites";
	
	public final static String TAG_AQ_CACHE_DIR = "aq_cache_dir";
	
	public final static String TAG_RADIO_QUALITY = "radio_quality";
	
	public final static String TAG_SELECTED_SLIDE_POSITION = "selected_slide_position";
	
	public final static String TAG_YOUTUBE_ACCOUNT_MAIL = "youtube_account_mail";
	public final static String TAG_YOUTUBE_TOKEN = "youtube_access_token";
	public final static String TAG_USER_LEARNED_YOUTUBE_BUTTON = "btn_youtube_learned";
	public final static String TAG_YOUTUBE_PLAY_FIRST = "youtube_play_first";
	public final static String TAG_YOUTUBE_POPULAR_TOP_VIDEO_TYPE = "youtube_is_popular_in_top";
	
	public final static String TAG_YOUTUBE_ONLY = "youtube_only";
	
	// drawer
	public static final String TAG_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	
	public static final String TAG_CURRENT_GENRE_TRACKS_INDEX = "current_genre_tracks_index";
	public static final String TAG_MUCH_GENRES = "lastfm_much_genres";
	
	// nav page
	public static final String TAG_NAV_PAGE_STORE = "nav_page_stored";
	
	//** setting constants
	private final static String PREFS_NAME = "tubik_settings";
	
	
    /**
     * A missing key reads as true, so a flag that was never written counts as enabled; use the
     * three-argument overload when absence should mean false.
     */
    public static boolean isValue(Context context, String TAG) {
    	SharedPreferences data = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
    	return data.getBoolean(TAG, true);
    }
    
    public static boolean isValue(Context context, String TAG, boolean defaultValue) {
    	SharedPreferences data = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
    	return data.getBoolean(TAG, defaultValue);
    }
    
    /**
     * Returns null when the key was never written.
     */
    public static String getString(Context context, String TAG) {
    	SharedPreferences data = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
    	return data.getString(TAG, null);
    }
    
    public static String getString(Context context, String TAG, String defValue) {
    	SharedPreferences data = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
    	return data.getString(TAG, defValue);
    }
    
    /**
     * Returns -1 for a missing key, so a stored -1 cannot be told apart from no value; the long
     * variant below follows the same rule.
     */
    public static int getInt(Context context, String TAG) {
    	SharedPreferences data = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
    	return data.getInt(TAG, -1);
    }
    
    public static int getInt(Context context, String TAG, int defValue) {
    	SharedPreferences data = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
    	return data.getInt(TAG, defValue);
    }
    
    public static long getLong(Context context, String TAG) {
    	SharedPreferences data = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
    	return data.getLong(TAG, -1);
    }
    
    /**
     * commit() persists the change on the calling thread before returning; its boolean result is
     * not checked here, and the other setters follow the same pattern.
     */
    public static void setValue(Context context, String TAG, boolean isValue) {
    	SharedPreferences data = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = data.edit();
    	editor.putBoolean(TAG, isValue);
    	editor.commit();
    }
    
    /**
     * Passing null removes the key, so getString then returns its default again.
     */
    public static void setValue(Context context, String TAG, String value) {
    	SharedPreferences data = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = data.edit();
    	editor.putString(TAG, value);
    	editor.commit();
    }
    
    public static void setValue(Context context, String TAG, int value) {
    	SharedPreferences data = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = data.edit();
    	editor.putInt(TAG, value);
    	editor.commit();
    }
    
    public static void setValue(Context context, String TAG, long value) {
    	SharedPreferences data = context.getSharedPreferences(PREFS_NAME, context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = data.edit();
    	editor.putLong(TAG, value);
    	editor.commit();
    }
	
	public static final String TAG_BG_LINK = "bg_link";
	
	// counter for ad
	public final static String TAG_INTERESTIAL_COUNT_AD = "interestial_count_ad";
	
	public static final String DOWNLOAD_IMAGES_FOR_VK_ITEMS = "popular_vk_images";
	
	// VK
	public static final String TAG_SHOW_BITRATE_IN_VK = "show_bitrate_in_vk";
	public static final String VK_IN_POPULAR_ACTIVE = "vk_in_popular";
	
		
	public final static String TAG_SKU_WITHOUT_AD = "is_owned";
	
	public static final String TAG_SHOW_TRACK_NOT_FOUND_MSG = "show_track_not_found";
	
	public static final String TAG_TRANSLATE_GENRES = "not_translate_genre";
	
	public static final String TAG_SPACES_BLOCK_ADULT = "spaces_block_adult";
	
	public final static String TAG_YOUTUBE_PLAY_FIRST_ON_FULLSCREEN = "youtube_play_first_fullscreen";
	
	/**
	 * Read through the two-argument isValue, this key reports true until false has been stored.
	 */
	public final static String TAG_FIRST_LAUNCH = "first_launch";
}
