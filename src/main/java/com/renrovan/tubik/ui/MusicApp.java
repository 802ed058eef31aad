/*
 * Holds app-wide state and services for the music player. At start it sets a crash handler, opens
 * the default and separate secure preference stores, sets logging flags and image-loading limits,
 * and gives the Last.fm client a file cache. It runs sign-in flows for Last.fm, VK and the Zaycev
 * task, and reports results to one listener field per service; the Zaycev token and Last.fm
 * session live only in fields. Favourite genres, radios, radio countries, tags and play history
 * are files under the app home folder, each loaded lazily into a field on first access and written
 * back by save, flush or fill calls; favourite tracks are read and written straight from their
 * file. Most other methods get or set preference keys with fixed defaults.
 */
package com.renrovan.tubik.ui;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.CountryItem;
import com.renrovan.tubik.model.FavoriteItem;
import com.renrovan.tubik.model.HistoryItem;
import com.renrovan.tubik.model.LastFMTag;
import com.renrovan.tubik.model.LocalTrack;
import com.renrovan.tubik.model.RadioInfo;
import com.renrovan.tubik.model.StoreHashList;
import com.renrovan.tubik.model.StoreList;
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.model.VideoEntry;
import com.renrovan.tubik.model.ZException;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.GlobalErrorHandler;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.SecurePreferences;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.task.LastFMAuthTask;
import com.renrovan.tubik.tools.task.ZaycevAuthTask;
import com.renrovan.tubik.tools.vk.VKApiConstEx;
import com.renrovan.tubik.tools.vk.VKDirectAuthTask;
import com.renrovan.tubik.ui.fragment.BaseFragment;
import com.renrovan.tubik.ui.fragment.BaseListFragment;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.dialogs.VKCaptchaDialog;

import de.umass.lastfm.Caller;
import de.umass.lastfm.Session;
import de.umass.lastfm.Tag;
import de.umass.lastfm.cache.FileSystemCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MusicApp extends Application {

	/**
	 * Lazily creates an empty RadioInfo on the first read, so callers never get null. After
	 * setRadio(null), the next call creates a fresh one.
	 */
	public RadioInfo getRadio() {
		if (mRadioInfo == null) {
			mRadioInfo = new RadioInfo();
		}

		return mRadioInfo;
	}

	public void setRadio(final RadioInfo radio) {
		mRadioInfo = radio;
	}

	/**
	 * Counts as signed in only when a non-empty token is stored under "youtube_access_token". The
	 * empty-string default makes a missing key read as signed out.
	 */
	public boolean isYoutubeAuthenticated() {
		final String token = SettingsManager.getString(this, "youtube_access_token", "");
		return token != null && token.length() > 0;
	}

	public boolean isGoogleDriveAuthenticated() {
		return false;
	}

	public String getYoutubeAccessToken() {
		return SettingsManager.getString(this, "youtube_access_token", "");
	}

	@Override
	public void onCreate() {
		// The analytics instance is fetched first and the crash handler installed next. Any
		// uncaught exception thrown by the remaining setup steps therefore already reaches
		// GlobalErrorHandler.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		initUncaughtCatcher();

		// initSettings must run before anything reads mSettings or mSecureSettings, since every
		// preference getter in this class dereferences those fields.
		initSettings();
		initAQuerySettings();
		initLastfmCache();

		super.onCreate();
	}

	@Override
	public void onLowMemory() {
		// Drops AQuery's in-memory bitmap cache when the system reports it is short of memory.
		BitmapAjaxCallback.clearCache();
		super.onLowMemory();
	}

	private void initUncaughtCatcher() {
		Thread.setDefaultUncaughtExceptionHandler(new GlobalErrorHandler(this));
	}

	private void initAQuerySettings() {
		// Allows at most 8 concurrent network requests, 20 cached icons and 40 cached bitmaps.
		AjaxCallback.setNetworkLimit(8);
		BitmapAjaxCallback.setIconCacheLimit(20);
		BitmapAjaxCallback.setCacheLimit(40);
		// On API 14 and above the pixel limit is 1,024,000 and the max pixel limit is 2048 × 1024
		// = 2,097,152. Older devices get 200 × 200 = 40,000 and 512 × 512 = 262,144.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			BitmapAjaxCallback.setPixelLimit(1024000);
		} else {
			BitmapAjaxCallback.setPixelLimit(200 * 200);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			BitmapAjaxCallback.setMaxPixelLimit(2048 * 1024);
		} else {
			BitmapAjaxCallback.setMaxPixelLimit(512 * 512);
		}
	}

	/**
	 * The single receiver of Last.fm sign-in outcomes. Each call to
	 * setOnLastFMSessionExistsListener replaces it rather than adding another.
	 */
	protected OnLastFMSessionExistsListener mLastfmSessionExistsListener;

	/**
	 * Return the Firebase Analytics object
	 */
	public synchronized FirebaseAnalytics getAnalytics() {
		// Synchronized read of the instance fetched in onCreate. It is null if called before
		// onCreate has run.
		return mFirebaseAnalytics;
	}

	/** Firebase Analytics instance */
	private FirebaseAnalytics mFirebaseAnalytics;

	public boolean checkConnection() {
		return Tools.isOnline(this);
	}

	private Session mLastFMSession;
	/**
	 * Guards runLastFMAuth so only one sign-in task runs at a time. Either callback clears it, and
	 * so does an exception while starting the task.
	 */
	private boolean mIsLastFMAuthAlready = false;

	public Session getLastFMSession() {
		return mLastFMSession;
	}

	public void setLastFMSession(Session session) {
		mLastFMSession = session;
	}

	/**
	 * Auth the user to the last.fm service and get session
	 */
	public void runLastFMAuth() {
		try {
			// Does nothing unless Last.fm sync is on in settings and no sign-in is already
			// running. The flag is set before the task is built, so a second call arriving
			// meanwhile returns here.
			if (!isSyncLastFM() || mIsLastFMAuthAlready)
				return;
			mIsLastFMAuthAlready = true;

			String username = getLastFMUsername();
			String password = getLastFMPassword();

			LastFMAuthTask task = new LastFMAuthTask();
			task.setOnLoginEventListener(new LastFMAuthTask.LastFMLoginEvent() {

				@Override
				public void onLoginSuccess(Session session) {
					// A null session counts as a failure and is routed to onLoginFail. The
					// listener then hears onLastFMSessionFail with the cant_get_lastfm_session
					// message instead of a success.
					if (session == null) {
						onLoginFail(new Exception(getString(R.string.cant_get_lastfm_session)));
					} else {
						// The session is stored before the listener is told, so the listener can
						// read it back through getLastFMSession.
						mLastFMSession = session;
						if (mLastfmSessionExistsListener != null) {
							mLastfmSessionExistsListener.onLastFMSessionExists();
						}
					}

					// Cleared on both outcomes so that a later runLastFMAuth can start a new
					// attempt.
					mIsLastFMAuthAlready = false;
				}

				@Override
				public void onLoginFail(Exception ex) {
					if (mLastfmSessionExistsListener != null) {
						mLastfmSessionExistsListener.onLastFMSessionFail(ex);
					}

					mIsLastFMAuthAlready = false;
				}

			});
			task.execute(username, password);
		} catch (Exception ex) {
			// An exception while building or starting the task is logged and the flag reset. No
			// listener callback fires in this case.
			Logger.error(this, ex);
			mIsLastFMAuthAlready = false;
		}
	}

	/**
	 * On success the token is kept only in mZaycevToken, which also makes isSyncOn report true. On
	 * failure the exception message is shown as a toast.
	 */
	public void runZaycevAuth() {
		final ZaycevAuthTask loginTask = new ZaycevAuthTask(this);
		loginTask.setOnLoginEventListener(new ZaycevAuthTask.ZaycevLoginEvent() {
			@Override
			public void onLoginSuccess(String token) {
				mZaycevToken = token;

			}

			@Override
			public void onLoginFail(ZException ex) {
				showAuthException(ex);
			}
		});
		loginTask.execute();
	}

	/**
	 * Handles VK SDK events: captcha challenges, token expiry, access denial and newly issued
	 * tokens.
	 */
	VKSdkListener vkSdkListener = new VKSdkListener() {
		// The captcha currently shown in a dialog, or null when none is open. While it is set,
		// later captcha errors are queued in mCaptchaErrorList instead of opening more dialogs.
		public VKError mCaptchaError;
		public ArrayList<VKError> mCaptchaErrorList = new ArrayList<>();

		@Override
		public void onCaptchaError(VKError captchaError) {
			// to prevent mass captcha dialogs, store complex array
			if(captchaError != null) {
				// Only the first captcha opens a dialog. Its request gets a listener that clears
				// the slot and repeats every queued request once the request completes, or once it
				// fails with error code -102.
				if (mCaptchaError == null) {
					new VKCaptchaDialog(captchaError).show();
					mCaptchaError = captchaError;
					mCaptchaError.request.setRequestListener(new VKRequest.VKRequestListener() {

						@Override
						public void onComplete(VKResponse response) {
							super.onComplete(response);
							mCaptchaError = null;
							reloadCaptchaRequests();
						}

						@Override
						public void onError(VKError error) {
							super.onError(error);
							if (error.errorCode == -102) {
								mCaptchaError = null;
								reloadCaptchaRequests();
							}
						}

						private void reloadCaptchaRequests() {
							// The queue is copied and cleared before repeating. Requests that
							// raise a captcha again while being repeated go into a fresh queue,
							// not the one being walked.
							ArrayList<VKError> pending = new ArrayList<>(mCaptchaErrorList);
							mCaptchaErrorList.clear();
							for (VKError error : pending) {
								error.request.repeat();
							}
						}
					});
				} else {
					mCaptchaErrorList.add(captchaError);
				}
			}
		}

		@Override
		public void onTokenExpired(VKAccessToken expiredToken) {
			// With trust_app on, expiry is passed to the listener as ERROR_DIRECT_TOKEN_EXPIRED.
			// Otherwise the SDK's own authorize flow starts with Const.VK_SCOPE.
			if (isTrustedApp()) {
				if (mVKAuthListener != null)
					mVKAuthListener.onVKAuthFail(new VKError(VKApiConstEx.ERROR_DIRECT_TOKEN_EXPIRED));
			} else {
				VKSdk.authorize(Const.VK_SCOPE);
			}
		}

		@Override
		public void onAccessDenied(VKError authorizationError) {
			if (mVKAuthListener != null)
				mVKAuthListener.onVKAuthFail(authorizationError);
		}

		@Override
		public void onReceiveNewToken(VKAccessToken newToken) {
			// A new token is saved under "VK_ACCESS_TOKEN", sync is switched on, and runVKAuth is
			// called again. That call now finds the saved token and takes its success branch.
			if (newToken != null) {
				newToken.saveTokenToSharedPreferences(getApplicationContext(), "VK_ACCESS_TOKEN");
				setVKSync(true);
				runVKAuth();
			}

		}
	};

	/**
	 * Command to auth to VK
	 */
	public void runVKAuth() {
		// When offline it returns without calling any listener.
		if (!Tools.isOnline(this))
			return;

		VKAccessToken vkToken = VKAccessToken.tokenFromSharedPreferences(this, "VK_ACCESS_TOKEN");
		// With no saved token, direct username/password sign-in runs only when trust_app is on and
		// both credentials are non-empty; otherwise the SDK web sign-in runs. Example: trust_app
		// true, username set, password "" leads to the web view.
		if (vkToken == null) {
			if (isTrustedApp() && getVKUsername().length() > 0 && getVKPassword().length() > 0) {
				runVKAuthDirect();
			} else {
				runVKAuthInWebView();
			}
		} else {
			// A saved token is handed to the SDK and success is reported at once, before any
			// request has used the token.
			setVKSync(true);
			VKSdk.initialize(vkSdkListener, "YOUR_VK_APP_ID", vkToken);
			if (mVKAuthListener != null) {
				mVKAuthListener.onVKAuthSuccess();
			}
		}
	}

	private void runVKAuthInWebView() {
		// The SDK is initialized without a token before authorize starts. The outcome comes back
		// through vkSdkListener, as onReceiveNewToken or onAccessDenied.
		VKSdk.initialize(vkSdkListener, "YOUR_VK_APP_ID");
		VKSdk.authorize(Const.VK_SCOPE, true, true);
	}

	private void runVKAuthDirect() {
		// When either credential is empty, the listener gets onVKAuthNeedCredentials and no task
		// starts.
		if (getVKUsername().length() > 0 && getVKPassword().length() > 0) {
			VKDirectAuthTask vkDirectAuthTask = new VKDirectAuthTask();
			vkDirectAuthTask.setOnDirectVKExistsListener(new VKDirectAuthTask.OnDirectVKAuthExistsListener() {
				@Override
				public void onReceiveNewToken(VKAccessToken newToken) {
					// A null token from the task becomes ERROR_DIRECT_AUTH. A real token is given
					// to the SDK, saved under the key runVKAuth reads, and sync is switched on
					// before success is reported.
					if (newToken == null) {
						if (mVKAuthListener != null)
							mVKAuthListener.onVKAuthFail(new VKError(VKApiConstEx.ERROR_DIRECT_AUTH));
					} else {
						VKSdk.initialize(vkSdkListener, "YOUR_VK_APP_ID", newToken);
						newToken.saveTokenToSharedPreferences(getApplicationContext(), "VK_ACCESS_TOKEN");
						setVKSync(true);
						if (mVKAuthListener != null)
							mVKAuthListener.onVKAuthSuccess();
					}
				}

				@Override
				public void onFail(VKError error) {
					if (mVKAuthListener != null)
						mVKAuthListener.onVKAuthFail(error);
				}
			});
			vkDirectAuthTask.execute(getVKUsername(), getVKPassword());
		} else {
			if (mVKAuthListener != null)
				mVKAuthListener.onVKAuthNeedCredentials();
		}
	}

	public boolean isSyncOn() {
		// True when VK sync is on in preferences or a Zaycev token is held in the field.
		return isSyncVK() || mZaycevToken != null;
	}

	public void showAuthException(ZException ex) {
		// Shows the exception message as a long toast. A null exception or a null message shows
		// nothing.
		if (ex != null) {
			if (ex.getMessage() != null)
				Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Used here only for the VK and Last.fm passwords; every other setting goes through mSettings.
	 */
	private SecurePreferences mSecureSettings;
	private SharedPreferences mSettings;

	private void initSettings() {
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		mSecureSettings = new SecurePreferences(this);

		// Logger flags are read from preferences once, at start. Later calls to setIsReportOn or
		// setIsLogWriteToFile change only the stored values.
		Logger.SEND_LOG = getIsReportOn();
		Logger.WRITE_TO_FILE = getIsLogWriteToFile();
		Logger.DEBUG = isDebug();

		// enable debug for androidquery
		AQUtility.setDebug(Logger.DEBUG);

		String aqCacheDir = SettingsManager.getString(this, "aq_cache_dir");
		// The AQuery cache folder is changed only when a non-null path is stored under
		// "aq_cache_dir".
		if (aqCacheDir != null) {
			AQUtility.setCacheDir(new File(aqCacheDir));
		}
	}

	public boolean isDebug() {
		boolean result;
		try {
			// True when the installed package carries FLAG_DEBUGGABLE. If the package lookup
			// throws, the error is logged and false is returned.
			result = (getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Exception ex) {
			result = false;
			Logger.error(this, ex);
		}
		return result;
	}

	private void initLastfmCache() {
		Caller caller = Caller.getInstance();
		// Caches the responses of the Last.fm client library as files in the app's internal cache
		// directory.
		caller.setCache(new FileSystemCache(getCacheDir()));
	}

	/**
	 * Lazily loaded list files; each field stays null until its getter runs. The favourite genre
	 * and radio put, remove and contains helpers do nothing while their list is null.
	 */
	private StoreList mFavoriteGenreList;
	private StoreList mFavoriteRadioList;
	private StoreList mRadioCountryList;
	private StoreList mTagList;
	private StoreHashList mHistory;
	private StoreHashList mVideoHistory;
	/**
	 * volatile, so a RadioInfo set on one thread is visible to readers on other threads.
	 */
	private volatile RadioInfo mRadioInfo;

	/**
	 * Held only in memory, set by a successful runZaycevAuth or by setZaycevToken.
	 */
	private String mZaycevToken;


	public ArrayList<String> getFavoriteGenreList() {
		ArrayList<String> result;
		// On the first call the genre file is seeded from mDefaultGenres if it doesn't exist, then
		// loaded. Later calls return the cached list without rereading the file.
		if (mFavoriteGenreList == null) {
			mFavoriteGenreList = new StoreList();
			File f = new File(this.getFavoriteGenreListPath());
			if (!f.exists()) {
				this.fillDefaultGenres();
			}
			result = mFavoriteGenreList.load(this.getFavoriteGenreListPath());
		} else {
			result = mFavoriteGenreList.getAll();
		}

		return result;
	}

	public ArrayList<LastFMTag> getFavoriteGenreTags() {
		ArrayList<LastFMTag> result = new ArrayList<>();

		ArrayList<String> list;
		// Uses the same lazy load as getFavoriteGenreList, then pairs each stored code with its
		// display text.
		if (mFavoriteGenreList == null) {
			mFavoriteGenreList = new StoreList();
			File f = new File(this.getFavoriteGenreListPath());
			if (!f.exists()) {
				this.fillDefaultGenres();
			}
			list = mFavoriteGenreList.load(this.getFavoriteGenreListPath());
			// On API 23 and above, the defaults are added to the returned list when the file still
			// doesn't exist after seeding and nothing was loaded.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !f.exists() && list.size() == 0) {
				for (String g : mDefaultGenres) {
					list.add(g);
				}
			}
		} else {
			list = mFavoriteGenreList.getAll();
		}

		for (String genreCode : list) {

			// Tools.getGenreArrayValueByCode turns the code into display text using the two
			// resource arrays passed.
			String genreValue = Tools.getGenreArrayValueByCode(this, genreCode, R.array.all_genres_codes, R.array.all_genres_array);
			result.add(new LastFMTag(genreCode, genreValue));
		}

		return result;
	}

	private boolean isFirstRun() {
		boolean result;
		// Reports a first run only while first_run is unset or true and the genre file is absent.
		// It clears the flag in the same call, so later calls return false unless the flag is set
		// back to true.
		if (mSettings.getBoolean("first_run", true) && !new File(getFavoriteGenreListPath()).exists()) {
			result = true;
			saveBoolSetting("first_run", false);
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Codes seeded into the favourite genre file on first load. getDefaultGenres returns a new
	 * ArrayList copy, so callers can't change this array through it.
	 */
	private String[] mDefaultGenres = new String[]{
			"awesome",
			"acoustic",
			"alternative",
			"german",
			"guitar",
			"reggae",
			"relax",
			"easy listening",
			"instrumental",
			"indie pop",
			"sexy",
			"spanish",
			"summer",
			"jazz",
			"blues",
			"trance",
			"beautiful",
			"classical",
			"club",
			"pop",
			"cool",
			"dance",
			"disco",
			"dnb",
			"dreamy",
			"dubstep",
			"electro",
			"happy",
			"hip-hop",
			"metal",
			"rock",
			"rnb",
			"russian",
			"russian rock",
			"soundtrack",
			"soul",
			"usa",
			"uk",
			"world music"};

	public ArrayList<String> getDefaultGenres() {
		return new ArrayList<>(Arrays.asList(mDefaultGenres));
	}

	public String[] getAllGenreCodes() {
		return getResources().getStringArray(R.array.all_genres_codes);
	}

	private void fillDefaultGenres() {
		// Each default is put into the in-memory list, and the whole list is flushed once at the
		// end. mFavoriteGenreList must already exist, because putFavoriteGenre ignores calls while
		// it is null.
		for (int i = 0; i < mDefaultGenres.length; i++) {
			this.putFavoriteGenre(mDefaultGenres[i]);
		}
		this.saveFavoriteGenreList();
	}

	public void clearFavoriteGenreList() {
		// The current album genre is reset whether or not the delete works. The in-memory list is
		// emptied only if the file was actually deleted.
		setCurrentAlbumGenre("");
		File file = new File(this.getFavoriteGenreListPath());
		if (file.delete() && mFavoriteGenreList != null) {
			mFavoriteGenreList.clear();
		}
	}

	public void saveFavoriteGenreList() {
		if (mFavoriteGenreList != null) {
			mFavoriteGenreList.flush(this.getFavoriteGenreListPath(), this);
		}
	}

	public void putFavoriteGenre(String value) {
		if (mFavoriteGenreList != null) {
			mFavoriteGenreList.put(value);
		}
	}

	public void removeFavoriteGenre(String value) {
		if (mFavoriteGenreList != null) {
			mFavoriteGenreList.remove(value);
		}
	}

	public boolean containsFavoriteGenre(String value) {
		// Returns false while the list hasn't been loaded, even if the file holds the value.
		return mFavoriteGenreList != null ? mFavoriteGenreList.contains(value) : false;
	}


	public ArrayList<RadioInfo> getFavoriteRadioList() {
		ArrayList<RadioInfo> result;
		if (mFavoriteRadioList == null) {
			mFavoriteRadioList = new StoreList();
			// Each stored line has the form "name;countryShortName", as written by toStringRadio.
			result = fromRadioList(mFavoriteRadioList.load(this.getFavoriteRadioListPath()));
		} else {
			result = fromRadioList(mFavoriteRadioList.getAll());
		}

		return result;
	}

	private ArrayList<RadioInfo> fromRadioList(ArrayList<String> all) {
		ArrayList<RadioInfo> result = new ArrayList<>();
		for (String s : all) {
			// Example: "Rock FM;ru" gives name "Rock FM" and CountryItem("ru"). A line with no ";"
			// sets only the name, and any fields after the second are ignored.
			String[] values = s.split(";");
			RadioInfo radio = new RadioInfo();
			if (values.length > 0) {
				radio.setName(values[0]);
			}

			if (values.length > 1) {
				radio.setCountry(new CountryItem(values[1]));
			}
			result.add(radio);
		}
		return result;
	}

	public void saveFavoriteRadioList() {
		if (mFavoriteRadioList != null) {
			mFavoriteRadioList.flush(this.getFavoriteRadioListPath(), this);
		}
	}

	public void putFavoriteRadio(RadioInfo radio) {
		if (mFavoriteRadioList != null) {
			mFavoriteRadioList.put(toStringRadio(radio));
		}
	}

	private String toStringRadio(RadioInfo radio) {
		// This string is the key for put, remove and contains. Two radios match only when both
		// name and country short name are equal, and the radio must have a non-null country.
		return radio.getName() + ";" + radio.getCountry().getShortName();
	}

	public void removeFavoriteRadio(RadioInfo radio) {
		if (mFavoriteRadioList != null) {
			mFavoriteRadioList.remove(toStringRadio(radio));
		}
	}

	public boolean containsFavoriteRadio(RadioInfo radio) {
		// Loads the list first if needed, so unlike containsFavoriteGenre this never returns false
		// merely because nothing has been loaded yet.
		if (mFavoriteRadioList == null)
			getFavoriteRadioList();
		return mFavoriteRadioList == null ? false : mFavoriteRadioList.contains(toStringRadio(radio));
	}

	/**
	 * Favourite tracks, read from their list file on every call; each line is a FavoriteItem.
	 */
	public ArrayList<FavoriteItem> getFavoriteTrackList() {
		ArrayList<FavoriteItem> result = new ArrayList<>();
		for (String line : new StoreList().load(this.getAppHomePath() + getString(R.string.favorite_track_list_file_name))) {
			result.add(new FavoriteItem(line));
		}
		return result;
	}

	/**
	 * Drops every stored favourite with the track's artist and title, and writes the file at once.
	 */
	public void removeFavoriteTrack(Track track) {
		String path = this.getAppHomePath() + getString(R.string.favorite_track_list_file_name);
		StoreList list = new StoreList();
		// The loaded lines are copied before the loop so that removing from the store doesn't
		// change the sequence being walked. Matching uses exact, case-sensitive String.equals.
		for (String line : new ArrayList<>(list.load(path))) {
			FavoriteItem item = new FavoriteItem(line);
			if (item.getArtist().equals(track.getArtist()) && item.getTitle().equals(track.getTitle())) {
				list.remove(line);
			}
		}
		// The file is rewritten even when nothing matched.
		list.flush(path, this);
	}

	public void clearRadioCountryList() {
		File file = new File(this.getRadioCountryListPath());
		if (file.delete() && mRadioCountryList != null) {
			mRadioCountryList.clear();
		}
	}

	private void fillDefaultRadioCountry() {
		String name = getDefaultCountryShortName();
		// Example: locale country "UA" becomes "ua" and is stored. "DE" becomes "de", which is
		// neither ua nor ru, so "by" is stored instead.
		if (name.compareTo("ua") == 0 || name.compareTo("ru") == 0) { // ua & ru
			putRadioCountry(name);
			this.saveRadioCountriesList();
		} else {
			putRadioCountry("by");
			this.saveRadioCountriesList();
		}
	}

	public String getDefaultCountryShortName() {
		// The default locale's country, lower-cased; it is empty when the locale has no country,
		// which also leads to "by" above.
		return Locale.getDefault().getCountry().toLowerCase();
	}

	public void saveRadioCountriesList() {
		if (mRadioCountryList != null) {
			mRadioCountryList.flush(this.getRadioCountryListPath(), this);
		}
	}

	public ArrayList<String> getRadioCountryList() {
		ArrayList<String> result;
		// Same lazy pattern as the genre list, seeded by fillDefaultRadioCountry when the file is
		// missing.
		if (mRadioCountryList == null) {
			mRadioCountryList = new StoreList();
			File f = new File(this.getRadioCountryListPath());
			if (!f.exists()) {
				this.fillDefaultRadioCountry();
			}
			result = mRadioCountryList.load(this.getRadioCountryListPath());
		} else {
			result = mRadioCountryList.getAll();
		}

		return result;
	}

	public void putRadioCountry(String value) {
		// There is no null check here, so getRadioCountryList must have created the list first.
		mRadioCountryList.put(value);
	}

	public void clearTagList() {
		File file = new File(this.getTagListPath());
		if (file.delete() && mTagList != null) {
			mTagList.clear();
		}
	}

	public ArrayList<String> getStoredTagList() {
		ArrayList<String> result;

		// The tag file is treated as stale after 14 days. It is deleted and the cached list
		// dropped, so the load below starts again from whatever is at the path.
		if (Tools.isFileOldByDays(getTagListPath(), 14)) {
			this.clearTagList();
			mTagList = null;
		}

		if (mTagList == null) {
			mTagList = new StoreList();
			result = mTagList.load(this.getTagListPath());
		} else {
			result = mTagList.getAll();
		}

		return result;
	}

	public ArrayList<String> saveTagList(Collection<Tag> target) {
		// Adds each tag's name, writes the file and returns the full stored list. getStoredTagList
		// must have run first so that mTagList is non-null.
		for (Tag tag : target) {
			mTagList.put(tag.getName());
		}
		if (mTagList != null) {
			mTagList.flush(this.getTagListPath(), this);
		}
		return this.mTagList.getAll();
	}

	public ArrayList<String> saveTagList(String[] target) {
		// String-array form of the method above, with the same precondition on mTagList.
		for (String tag : target) {
			mTagList.put(tag);
		}
		if (mTagList != null) {
			mTagList.flush(this.getTagListPath(), this);
		}
		return this.mTagList.getAll();
	}

	public void removeTag(String value) {
		// Changes only the in-memory list; call flushTagList to persist it.
		mTagList.remove(value);
	}

	public void flushTagList() {
		if (mTagList != null) {
			mTagList.flush(this.getTagListPath(), this);
		}
	}

	public String getTagListPath() {
		return this.getAppHomePath() + getString(R.string.tag_list_file_name);
	}

	public String getFavoriteGenreListPath() {
		return this.getAppHomePath() + getString(R.string.favorite_genre_list_file_name);
	}

	public String getFavoriteRadioListPath() {
		return this.getAppHomePath() + getString(R.string.favorite_radio_list_file_name);
	}

	public String getRadioCountryListPath() {
		return this.getAppHomePath() + getString(R.string.radio_country_list_file_name);
	}

	public String getAppHomePath() {
		// Root for every list and history file: the external storage root, then the app_path
		// resource, then a trailing separator so file names can be appended directly.
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + this.getString(R.string.app_path) + File.separator;
	}

	public String getZaycevToken() {
		return mZaycevToken;
	}

	public void setZaycevToken(String zaycevToken) {
		mZaycevToken = zaycevToken;
	}

	public String getPlaylistHome() {
		// Also ends in a separator; getDownloadsPlaylistPath appends the downloads name plus
		// ".local" to it.
		return this.getAppHomePath()
				+ getString(R.string.playlist_home)
				+ File.separatorChar;
	}

	public String getDefaultMusicFolder() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + this.getString(R.string.default_music_folder);
	}

	public String getDefaultVideoFolder() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + this.getString(R.string.default_video_folder);
	}

	//region Settings get/set
	public boolean getIsVibrateOn() {
		// Always true; no preference is read.
		return true;
	}

	public void saveBoolSetting(String name, boolean value) {
		// The save helpers use commit(), which writes synchronously. Each call blocks until the
		// preferences file is written.
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putBoolean(name, value);
		editor.commit();
	}

	public void saveStringSetting(String name, String value) {
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putString(name, value);
		editor.commit();
	}

	public void saveIntSetting(String name, Integer value) {
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putInt(name, value);
		editor.commit();
	}

	public String getCurrentAlbumGenre() {
		return mSettings.getString("current_genre", "");
	}

	public void setCurrentAlbumGenre(String genre) {
		saveStringSetting("current_genre", genre);

	}

	public ArrayList<HistoryItem> getHistory() {
		ArrayList<HistoryItem> result;
		if (mHistory == null) {
			// History keys have the form "artist - name" and values the form
			// "duration;epochMillis". The store is given ";;" as its separator, not the ";" used
			// inside each value.
			mHistory = new StoreHashList(100);
			mHistory.setSeparator(";;");
			HashMap<String, String> loadedList = mHistory.load(this.getHistoryAppPath());
			result = convertHistory(loadedList);
		} else {
			result = this.convertHistory(mHistory.getAll());
		}
		return result;
	}

	private ArrayList<HistoryItem> convertHistory(HashMap<String, String> loadedList) {
		ArrayList<HistoryItem> result = new ArrayList<>();

		for (Map.Entry<String, String> entry : loadedList.entrySet()) {
			HistoryItem item = new HistoryItem();
			String key = entry.getKey();
			String value = entry.getValue();
			// Example: key "Muse - Uprising" gives artist "Muse" and name "Uprising". A key
			// without " - " uses the whole key for both, and a third part after another " - " is
			// dropped.
			String[] keys = key.split(" - ");
			item.setArtist(keys[0]);
			item.setName(keys.length > 1 ? keys[1] : keys[0]);
			String[] values = value.split(";");

			String duration = values.length > 0 ? values[0] : "";//"112;1428432229973
			if (duration != null && duration.length() > 0) {
				try {
					// A duration containing a colon is skipped, leaving the item's default. A
					// non-numeric value is logged and skipped as well.
					if (!duration.contains(":")) {
						item.setDuration(Integer.valueOf(duration));
					}
				} catch (Exception ex) {
					Logger.error(this, ex);
				}
			}

			String s = values.length > 1 ? values[1] : null;
			if (s != null && s.length() > 0) {
				item.setDate(s);
			}
			result.add(item);
		}

		return result;
	}

	public void clearHistoryCache() {
		File file = new File(this.getHistoryAppPath());
		// Unlike the other clear methods, this empties the in-memory list even when the delete
		// fails.
		file.delete();
		if (mHistory != null) {
			mHistory.clear();
		}
	}

	public void putTrackToHistory(LocalTrack track) {
		// The HistoryItem only supplies the artist and name for the key. The stored value is
		// getDuration(), ";", then the current time in milliseconds, so replaying a track produces
		// the same key.
		HistoryItem item = new HistoryItem(new Date());
		item.setArtist(track.getArtist());
		item.setName(track.getTitle());
		item.setDuration((int) track.getDurationLong());

		// Loads history first so the add below never targets a null store.
		if (mHistory == null)
			this.getHistory();
		String line = track.getDuration() + ";" + String.valueOf(new Date().getTime());
		mHistory.add(item.getArtist() + " - " + item.getName(), line);
	}

	public void putTrackToHistory(Track track) {
		HistoryItem item = new HistoryItem(new Date());
		item.setArtist(track.getArtist());
		item.setName(track.getName());
		item.setDuration(track.getDuration());

		if (mHistory == null)
			this.getHistory();
		// Same record format as the LocalTrack overload, with the duration from Track.getDuration.
		String line = String.valueOf(track.getDuration()) + ";" + String.valueOf(new Date().getTime());
		mHistory.add(item.getArtist() + " - " + item.getName(), line);
	}

	public void putTrackToHistory(VKApiAudio track) {
		HistoryItem item = new HistoryItem(new Date());
		item.setArtist(track.artist);
		item.setName(track.title);
		item.setDuration(track.duration);

		if (mHistory == null)
			this.getHistory();
		// Same record format again, with the duration from the VK audio's duration field.
		String line = String.valueOf(track.duration) + ";" + String.valueOf(new Date().getTime());
		mHistory.add(item.getArtist() + " - " + item.getName(), line);
	}

	public void saveHistoryList() {
		// Written only when history was loaded or added to in this process.
		if (mHistory != null && this.getApplicationContext() != null) {
			mHistory.flush(this.getHistoryAppPath(), this.getApplicationContext());
		}
	}

	private String getHistoryAppPath() {
		return this.getAppHomePath() + this.getString(R.string.app_history);
	}

	public ArrayList<VideoEntry> getVideoHistory() {
		ArrayList<VideoEntry> result;
		if (mVideoHistory == null) {
			// Maps a video id to its total, stored as a decimal long with ";" as the separator.
			mVideoHistory = new StoreHashList(200);
			mVideoHistory.setSeparator(";");
			HashMap<String, String> loadedList = mVideoHistory.load(this.getVideoHistoryAppPath());
			result = convertVideoHistory(loadedList);
		} else {
			result = this.convertVideoHistory(mVideoHistory.getAll());
		}
		return result;
	}

	private ArrayList<VideoEntry> convertVideoHistory(HashMap<String, String> loadedList) {
		ArrayList<VideoEntry> result = new ArrayList<>();

		for (Map.Entry<String, String> entry : loadedList.entrySet()) {
			VideoEntry item = new VideoEntry("", "");
			item.id = entry.getKey();
			// Each stored value must parse as a long, or Long.valueOf throws
			// NumberFormatException. Unlike the audio history, nothing catches it here.
			item.total = Long.valueOf(entry.getValue());
			result.add(item);
		}

		return result;
	}

	public void clearVideoHistoryCache() {
		File file = new File(this.getVideoHistoryAppPath());
		if (file.delete() && mVideoHistory != null) {
			mVideoHistory.clear();
		}
	}

	public void putVideoToHistory(VideoEntry video) {
		// Loads the history first if needed. Keying by video.id means a video stored again
		// produces the same key.
		if (this.mVideoHistory == null)
			this.getVideoHistory();
		mVideoHistory.add(video.id, String.valueOf(video.total));
	}

	public void saveVideoHistoryList() {
		if (mVideoHistory != null && this.getApplicationContext() != null) {
			mVideoHistory.flush(this.getVideoHistoryAppPath(), this.getApplicationContext());
		}
	}

	private String getVideoHistoryAppPath() {
		return this.getAppHomePath() + this.getString(R.string.app_video_history);
	}

	public boolean getSuggestionByArtist() {
		// Suggestions by artist default to on; by album and by track default to off.
		return mSettings.getBoolean("byArtist", true);
	}

	public boolean getSuggestionByAlbum() {
		return mSettings.getBoolean("byAlbum", false);
	}

	public boolean getSuggestionByTrack() {
		return mSettings.getBoolean("byTrack", false);
	}

	public void setSuggestionByAlbum(boolean value) {
		saveBoolSetting("byAlbum", value);
	}

	public void setSuggestionByArtist(boolean value) {
		saveBoolSetting("byArtist", value);
	}

	public void setSuggestionByTrack(boolean value) {
		saveBoolSetting("byTrack", value);
	}

	public boolean getIsReportOn() {
		// Defaults to true, and is copied into Logger.SEND_LOG only during onCreate.
		return mSettings.getBoolean("acra.enable", true);
	}

	public void setIsReportOn(boolean value) {
		saveBoolSetting("acra.enable", value);
	}


	public boolean getIsLogWriteToFile() {
		return mSettings.getBoolean("log_to_file", false);
	}

	public void setIsLogWriteToFile(boolean value) {
		saveBoolSetting("log_to_file", value);
	}

	public void setIsOnlyWifi(boolean value) {
		saveBoolSetting("only.wifi", value);
	}

	public boolean getIsOnlyWifi() {
		return mSettings.getBoolean("only.wifi", true);
	}

	public String getDownloadsPlaylistPath() {
		return getPlaylistHome().concat(getString(R.string.downloads)).concat(".local");
	}

	public boolean getIsDownloadImageLocalTrack() {
		return mSettings.getBoolean("download.image.track.local", true);
	}

	public void setIsDownloadImageLocalTrack(boolean value) {
		saveBoolSetting("download.image.track.local", value);
	}

	public boolean getIsAutoUpdate() {
		return mSettings.getBoolean("auto_update", true);
	}

	public void setIsAutoUpdate(boolean value) {
		saveBoolSetting("auto_update", value);
	}

	public boolean getIsFullScreen() {
		return mSettings.getBoolean("fullscreen", true);
	}

	public void setIsFullScreen(boolean value) {
		saveBoolSetting("fullscreen", value);
	}

	public boolean getIsBlurEnabled() {
		return mSettings.getBoolean("blur", true);
	}

	public void setIsBlurEnabled(boolean value) {
		saveBoolSetting("blur", value);
	}

	public boolean getIsBackgroundBlurEnabled() {
		return mSettings.getBoolean("blur_bg", false);
	}

	public void setIsBackgroundBlurEnabled(boolean value) {
		saveBoolSetting("blur_bg", value);
	}

	public String getDownloadsPath() {
		// Without a stored path, downloads go to the default music folder under external storage.
		return mSettings.getString("downloads_path", getDefaultMusicFolder());
	}

	public void setDownloadsVideoPath(String path) {
		saveStringSetting("downloads_video_path", path);
	}

	public String getDownloadsVideoPath() {
		return mSettings.getString("downloads_video_path", getDefaultVideoFolder());
	}

	public void setDownloadsPath(String path) {
		saveStringSetting("downloads_path", path);
	}

	public int getEqualizerPreset() {
		return mSettings.getInt("eq_type", 0);
	}

	public void setEqualizerPreset(int value) {
		saveIntSetting("eq_type", value);
	}

	public int getLastStoredVideoQuality() {
		return mSettings.getInt("last_video_q", 0);
	}

	public void setLastStoredVideoQuality(int value) {
		saveIntSetting("last_video_q", value);
	}

	public String getVKVideoType() {
		return mSettings.getString("vk_video_type", "mp4");
	}

	public void setVKVideoType(final String value) {
		saveStringSetting("vk_video_type", value);
	}

	public int getVKVideoTypePosition() {
		// Defaults to position 1, unlike the other stored positions, which default to 0.
		return mSettings.getInt("vk_video_type_position", 1);
	}

	public void setVKVideoTypePosition(final int value) {
		saveIntSetting("vk_video_type_position", value);
	}

	public String getEqualizerSettings() {
		return mSettings.getString("eq_state", "");
	}

	public void setEqualizerSettings(String value) {
		saveStringSetting("eq_state", value);
	}

	public int getSearchTypePosition() {
		return mSettings.getInt("search_type_position", 0);
	}

	public void setSearchTypePosition(int value) {
		saveIntSetting("search_type_position", value);
	}

	public boolean isSyncVK() {
		// Also decides isSyncOn and is switched on by every successful VK sign-in path.
		return mSettings.getBoolean("sync_vk", false);
	}

	public void setVKSync(boolean value) {
		saveBoolSetting("sync_vk", value);
	}

	public String getVKUsername() {
		return mSettings.getString("vk_username", "");
	}

	public void setVKUsername(String value) {
		saveStringSetting("vk_username", value);
	}

	public String getVKPassword() {
		// Passwords are read from and written to mSecureSettings, while the usernames stay in the
		// regular preferences.
		return mSecureSettings.getString("vk_password", "");
	}

	public void setVKPassword(String value) {
		SecurePreferences.Editor editor = mSecureSettings.edit();
		editor.putString("vk_password", value);
		editor.commit();
	}

	public boolean isSyncLastFM() {
		return mSettings.getBoolean("sync_lastfm", false);
	}

	public void setLastFMSync(boolean value) {
		saveBoolSetting("sync_lastfm", value);
	}

	public String getLastFMUsername() {
		return mSettings.getString("lastfm_username", "");
	}

	public void setLastFMUsername(String value) {
		saveStringSetting("lastfm_username", value);
	}

	public String getLastFMPassword() {
		return mSecureSettings.getString("lastfm_password", "");
	}

	public void setLastFMPassword(String value) {
		SecurePreferences.Editor editor = mSecureSettings.edit();
		editor.putString("lastfm_password", value);
		editor.commit();
	}

	public boolean isShowProfileServices() {
		return mSettings.getBoolean("show_profile_services", true);
	}

	public void setShowProfileServices(boolean value) {
		saveBoolSetting("show_profile_services", value);
	}

	public boolean isShowProfileStat() {
		return mSettings.getBoolean("show_profile_stat", true);
	}

	public void setShowProfileStat(boolean value) {
		saveBoolSetting("show_profile_stat", value);
	}

	private String mCurrentFragmentName;

	public void setCurrentPlayFragment(BaseFragment fragment) {
		// Both overloads store only the fragment's name, which compareFragmentToPlay checks
		// against.
		if (fragment == null) {
			mCurrentFragmentName = null;
		} else {
			mCurrentFragmentName = fragment.getFragmentName();
		}

	}

	public void setCurrentPlayFragment(BaseListFragment fragment) {
		if (fragment == null) {
			mCurrentFragmentName = null;
		} else {
			mCurrentFragmentName = fragment.getFragmentName();
		}
	}

	public boolean compareFragmentToPlay(String fragmentName) {
		// Example: with "search" stored, "search" matches. "unknown" never matches even when
		// stored, and null on either side gives false.
		return fragmentName != null
				&& mCurrentFragmentName != null
				&& fragmentName.compareTo("unknown") != 0
				&& fragmentName.compareTo(mCurrentFragmentName) == 0;
	}

	public void setIsTopOverall(boolean value) {
		saveBoolSetting("top_overall", value);
	}

	public boolean getIsTopOverall() {
		return mSettings.getBoolean("top_overall", false);
	}

	public void setIsChooseVideoQuality(boolean value) {
		saveBoolSetting("video_quality", value);
	}

	public boolean getIsChooseVideoQuality() {
		return mSettings.getBoolean("video_quality", true);
	}

	public boolean getIsShowControlsOnLockScreen() {
		return mSettings.getBoolean("show_controls_on_lock_screen", true);
	}

	public void setIsShowControlsOnLockScreen(boolean value) {
		saveBoolSetting("show_controls_on_lock_screen", value);
	}

	public void setIsEqualizerEnabled(boolean value) {
		saveBoolSetting("is_equalizer", value);
	}

	public boolean getIsEqualizerEnabled() {
		return mSettings.getBoolean("is_equalizer", true);
	}

	public void setIsTopByRandomGenre(boolean value) {
		saveBoolSetting("top_random_genre", value);
	}

	public boolean getIsTopByRandomGenre() {
		return mSettings.getBoolean("top_random_genre", true);
	}

	public void setCanUseImages(boolean value) {
		saveBoolSetting("is_can_use_images", value);
	}

	public boolean isCanUseImages() {
		return mSettings.getBoolean("is_can_use_images", false);
	}

	public void setCanDownload(boolean value) {
		saveBoolSetting("is_ch_d", value);
	}

	public boolean isCanDownload() {
		return mSettings.getBoolean("is_ch_d", false);
	}

	public void setInGooglePublic(boolean value) {
		saveBoolSetting("is_google_pub", value);
	}

	public boolean isInGooglePublic() {
		return mSettings.getBoolean("is_google_pub", false);
	}

	public void setIsShowArtistNameWithAlbumTitle(boolean value) {
		saveBoolSetting("is_show_artist_name_with_album", value);
	}

	public boolean getIsShowArtistNameWithAlbumTitle() {
		return mSettings.getBoolean("is_show_artist_name_with_album", false);
	}

	public void setSendBroadcastToVK(boolean value) {
		saveBoolSetting("vk_broadcast", value);
	}

	public boolean isSendBroadcastToVK() {
		return mSettings.getBoolean("vk_broadcast", false);
	}

	public boolean isTrustedApp() {
		// Defaults to true. runVKAuth and onTokenExpired use it to choose between direct
		// credential sign-in and the SDK flow.
		return mSettings.getBoolean("trust_app", true);
	}

	public void setIsTrustApp(boolean value) {
		saveBoolSetting("trust_app", value);
		// Changing the mode removes the saved VK token, so the next runVKAuth has to sign in again
		// under the new mode.
		VKAccessToken.removeTokenAtKey(getApplicationContext(), "VK_ACCESS_TOKEN");
	}

	public void setIsTopByFavoriteGenre(boolean value) {
		saveBoolSetting("top_favorite_genre", value);
	}

	public boolean getIsTopByFavoriteGenre() {
		return mSettings.getBoolean("top_favorite_genre", false);
	}

	public void setLastLocalPath(String value) {
		saveStringSetting("last_local_path", value);
	}

	public String getLastLocalPath() {
		return mSettings.getString("last_local_path", getDefaultMusicFolder());
	}

	public void setLastVKGroupMode(int value) {
		saveIntSetting("group_mode", value);
	}

	public int getLastVKGroupMode() {
		return mSettings.getInt("group_mode", 0);
	}

	public void setLastVKWallMode(int value) {
		saveIntSetting("wall_mode", value);
	}

	public int getLastVKWallMode() {
		return mSettings.getInt("wall_mode", 0);
	}

	public int getLastfmScrobbleTimeInterval() {
		// Stored in seconds and returned in milliseconds: the default 30 gives 30000. A stored
		// value above 2,147,483 overflows int after multiplying.
		return mSettings.getInt("last_fm_interval", 30) * 1000;
	}

	public void setLastfmScrobbleInterval(int value) {
		saveIntSetting("last_fm_interval", value);
	}

	public void setIsUpdateBackground(boolean value) {
		saveBoolSetting("set_bg", value);
	}

	public boolean getIsUpdateBackground() {
		return mSettings.getBoolean("set_bg", false);
	}

	public boolean getIsOnBackPress() {
		return mSettings.getBoolean("on_back", false);
	}

	public void setIsOnBackPress(boolean value) {
		saveBoolSetting("on_back", value);
	}

	//endregion

	//region Auth

	public void setOnLastFMSessionExistsListener(OnLastFMSessionExistsListener onLastFMSessionExists) {
		// Replaces any previous listener. Passing null stops callbacks, because every call site
		// checks for null.
		mLastfmSessionExistsListener = onLastFMSessionExists;
	}

	/**
	 * Outcome of runLastFMAuth: onLastFMSessionExists after a non-null session is stored,
	 * onLastFMSessionFail otherwise.
	 */
	public interface OnLastFMSessionExistsListener {
		void onLastFMSessionExists();

		void onLastFMSessionFail(Exception ex);
	}

	/**
	 * Single receiver for VK results from runVKAuth, direct sign-in and vkSdkListener; every call
	 * site checks it for null.
	 */
	protected OnVKAuthListener mVKAuthListener;

	public void setOnVKAuthListener(OnVKAuthListener listener) {
		mVKAuthListener = listener;
	}

	/**
	 * onVKAuthNeedCredentials is sent only by direct sign-in, when the username or password is
	 * empty.
	 */
	public interface OnVKAuthListener {
		void onVKAuthSuccess();

		void onVKAuthFail(VKError error);

		void onVKAuthNeedCredentials();
	}
}
//endregion
