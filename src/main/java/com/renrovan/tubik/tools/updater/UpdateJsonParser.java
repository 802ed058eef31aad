/*
 * Turns an update-description JSON string into an UpdateInfo. parse checks the text, unwraps the
 * "updateInfo" object and hands it to parseUpdateInfo. parseUpdateInfo copies each optional field
 * onto a fresh UpdateInfo and passes the nested "updateTips" object to parseUpdateTips. The TAG
 * constants are the JSON keys read. Failures are logged rather than thrown, so callers get either
 * null or a possibly partial result.
 */
package com.renrovan.tubik.tools.updater;

import android.text.TextUtils;

import com.renrovan.tubik.tools.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateJsonParser {
	public final static String TAG_UPDATE_INFO="updateInfo";
	public final static String TAG_APP_NAME="appName";
	public final static String TAG_APP_DESCRIPTION="appDescription";
	public final static String TAG_PACKAGE_NAME="packageName";
	public final static String TAG_VERSION_CODE="versionCode";
	public final static String TAG_VERSION_NAME="versionName";
	public final static String TAG_FORCE_UPDATE="forceUpdate";
	public final static String TAG_AUTO_UPDATE="autoUpdate";
	public final static String TAG_CAN_DOWNLOAD="canDownload";
	public final static String TAG_IS_IN_GOOGLE_PUBLIC="inGooglePublic";
	public final static String TAG_CAN_USE_IMAGES="canUseImages";
	public final static String TAG_APK_URL="apkUrl";
	public final static String TAG_APK_SIZE="apkSize";
	public final static String TAG_UPDATE_TIPS="updateTips";

	/**
	 * 解析包名、版本、文件名
	 */
	public UpdateInfo parse(String jsonStr) {
		// Stays null when the text is empty, cannot be parsed as JSON, or has no "updateInfo" key,
		// so callers must handle null.
		UpdateInfo updateInfo = null;
		if (TextUtils.isEmpty(jsonStr)) {
			Logger.error(this,new UpdateException(UpdateException.EMPTY_INFO).getMessage());
		} else {
			try {
				JSONObject json = new JSONObject(jsonStr);
				if (json.has(TAG_UPDATE_INFO)) {
					JSONObject jsonInfo = json.getJSONObject(TAG_UPDATE_INFO);
					updateInfo = parseUpdateInfo(jsonInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return updateInfo;
	}
	/*
	*{
 	"updateInfo":{
  		"appName": "Barlies",
  		"appDescription":"barlies desription",
  		"packageName": "com.renrovan.barlies",
  		"versionCode": "2",
	  	"versionName": "2.0.0",
	  	"forceUpdate": false,
	  	"autoUpdate": false,
	  	"canDownload": true,
	  	"inGooglePublic": true,
	  	"canUseImages": true,
	  	"apkUrl": "http://icon.png",
	  	"apkSize": 123456789,
	  	"updateTips":{
	  		"en": "english",
	  		"de": "deutsch",
	  		"fr": "french"
	  	}
 	}
	}*/
	private UpdateInfo parseUpdateInfo(JSONObject jsonInfo) throws IOException {
		UpdateInfo updateInfo = new UpdateInfo();
		// One try guards every field, so the first value of the wrong type (for example
		// "forceUpdate": "maybe") stops reading the rest, yet the partly filled object is still
		// returned. A missing key is skipped and leaves that field as the new UpdateInfo set it.
		try {
	  		if (jsonInfo.has(TAG_APP_NAME)) {
	  			updateInfo.setAppName(jsonInfo.getString(TAG_APP_NAME));
	  		}
	  		if (jsonInfo.has(TAG_APP_DESCRIPTION)) {
	  			updateInfo.setAppDescription(jsonInfo.getString(TAG_APP_DESCRIPTION));
	  		}
	  		if (jsonInfo.has(TAG_PACKAGE_NAME)) {
	  			updateInfo.setPackageName(jsonInfo.getString(TAG_PACKAGE_NAME));
	  		}
	  		if (jsonInfo.has(TAG_VERSION_CODE)) {
	  			// getString also converts a numeric JSON value, so both "versionCode": "2" and
	  			// "versionCode": 2 store the string "2".
	  			updateInfo.setVersionCode(jsonInfo.getString(TAG_VERSION_CODE));
	  		}
	  		if (jsonInfo.has(TAG_VERSION_NAME)) {
	  			updateInfo.setVersionName(jsonInfo.getString(TAG_VERSION_NAME));
	  		}
	  		if (jsonInfo.has(TAG_FORCE_UPDATE)) {
	  			updateInfo.setForceUpdate(jsonInfo.getBoolean(TAG_FORCE_UPDATE));
	  		}
	  		if (jsonInfo.has(TAG_AUTO_UPDATE)) {
	  			updateInfo.setAutoUpdate(jsonInfo.getBoolean(TAG_AUTO_UPDATE));
	  		}
	  		if (jsonInfo.has(TAG_CAN_DOWNLOAD)) {
	  			updateInfo.setCanDownload(jsonInfo.getBoolean(TAG_CAN_DOWNLOAD));
	  		}
	  		if (jsonInfo.has(TAG_IS_IN_GOOGLE_PUBLIC)) {
	  			updateInfo.setGooglePublic(jsonInfo.getBoolean(TAG_IS_IN_GOOGLE_PUBLIC));
	  		}
	  		if (jsonInfo.has(TAG_CAN_USE_IMAGES)) {
	  			updateInfo.setCanUseImages(jsonInfo.getBoolean(TAG_CAN_USE_IMAGES));
	  		}
	  		if (jsonInfo.has(TAG_APK_URL)) {
	  			updateInfo.setApkUrl(jsonInfo.getString(TAG_APK_URL));
	  		}
	  		if (jsonInfo.has(TAG_APK_SIZE)) {
	  			// In the sample, 123456789 is read as a long, so sizes beyond the int range are
	  			// kept.
	  			updateInfo.setApkSize(jsonInfo.getLong(TAG_APK_SIZE));
	  		}
	  		if (jsonInfo.has(TAG_UPDATE_TIPS)) {
	  			Map<String, String> tips = parseUpdateTips(jsonInfo.getJSONObject(TAG_UPDATE_TIPS));
	  			updateInfo.setUpdateTips(tips);
	  		}
		} catch (Exception e) {
			Logger.debug(this,e);
		}
  		return updateInfo;
	}
	private Map<String, String> parseUpdateTips(JSONObject jsonTips) throws IOException {
		// Keys are taken as given, such as "en", "de" and "fr" in the sample, and an empty object
		// yields an empty map.
		Map<String, String> tips = new HashMap<String, String>();
		Iterator<String> iterator = jsonTips.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			try {
				// A value that getString rejects is logged and left out, while the remaining tips
				// are still collected.
				String value = jsonTips.getString(key);
				tips.put(key, value);
			} catch (JSONException e) {
				Logger.debug(this,e);
			}
		}
		return tips;
	}
}
