/*
 * Plain holder of the update description: the setters fill the fields and the getters read them
 * back, with no checks of its own. Until they are set, the flags stay false, apkSize stays 0 and
 * the objects stay null.
 */
package com.renrovan.tubik.tools.updater;

import java.util.Map;

/**
 * The update server's description of the newest build, as read by UpdateJsonParser.
 */
public class UpdateInfo {
	private String appName;
	private String appDescription;
	private String packageName;
	/**
	 * Kept as text, so callers must parse it before comparing. BaseActivity trims it and parses it
	 * as an int, and treats text that does not parse as "not newer".
	 */
	private String versionCode;
	private String versionName;
	private boolean forceUpdate;
	private boolean autoUpdate;
	/**
	 * BaseActivity ors this with the stored purchase flag before it reaches the app, so false here
	 * does not close downloads for an owner.
	 */
	private boolean canDownload;
	private boolean googlePublic;
	/**
	 * The app's copy of this flag decides whether AlbumInside turns an album cover into the screen
	 * background.
	 */
	private boolean canUseImages;
	private String apkUrl;
	private long apkSize;
	/**
	 * May stay null, and then no notes are shown with the update offer.
	 */
	private Map<String, String> updateTips;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String value) {
		appName = value;
	}

	public String getAppDescription() {
		return appDescription;
	}

	public void setAppDescription(String value) {
		appDescription = value;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String value) {
		packageName = value;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String value) {
		versionCode = value;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String value) {
		versionName = value;
	}

	public boolean isForceUpdate() {
		return forceUpdate;
	}

	public void setForceUpdate(boolean value) {
		forceUpdate = value;
	}

	public boolean isAutoUpdate() {
		return autoUpdate;
	}

	public void setAutoUpdate(boolean value) {
		autoUpdate = value;
	}

	public boolean isCanDownload() {
		return canDownload;
	}

	public void setCanDownload(boolean value) {
		canDownload = value;
	}

	public boolean isGooglePublic() {
		return googlePublic;
	}

	public void setGooglePublic(boolean value) {
		googlePublic = value;
	}

	public boolean isCanUseImages() {
		return canUseImages;
	}

	public void setCanUseImages(boolean value) {
		canUseImages = value;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String value) {
		apkUrl = value;
	}

	public long getApkSize() {
		return apkSize;
	}

	public void setApkSize(long value) {
		apkSize = value;
	}

	/**
	 * Update notes by language code, for example "en" or "de".
	 */
	public Map<String, String> getUpdateTips() {
		return updateTips;
	}

	public void setUpdateTips(Map<String, String> value) {
		updateTips = value;
	}
}
