/*
 * Shows the photos from a VK owner's wall album as a timed, full-screen background slideshow, and
 * lets the user save the photo currently on screen. onCreate reads the owner id from the intent
 * and requests the photo list through AQuery. Its callback fills mPhotoArray and starts
 * runSlideshow, which shows the first photo at once and, after five seconds, starts a Timer that
 * repeats every five seconds. Timer ticks, prevPhoto and nextPhoto all share mPhotoPosition and
 * end in changeBG on the main thread. changeBG also keeps mDownloadURI pointing at the displayed
 * link for the download menu item.
 */
package com.renrovan.tubik.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.renrovan.tubik.R;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.tools.Connectivity;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.ui.fragment.VKPhotoSlideshowFragment;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKPhotoArray;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VKPhotoSlideshow extends BaseActivity {
	public static final int REQUEST_UPDATE = 1000;
	
	VKPhotoArray mPhotoArray;
	private String mName;
	private String mType;
	private String mId;
	Timer mTimer;
	private boolean mIsCommunity;

	/**
	 * Runs on the Timer's own thread, so it only posts mRun to the main thread, where changeBG can
	 * touch views. runUpdateBackgroundTimer makes a fresh task each time it schedules, since a
	 * cancelled TimerTask cannot be scheduled again.
	 */
	private TimerTask mTimeToUpdatePhoto;
	private ArrayAdapter<String> mSearchTypeListAdapter;

	/**
	 * Points at the photo on screen, -1 before the first one; changeBG wraps it back to 0 once
	 * it runs past the end of the array.
	 */
	int mPhotoPosition = -1;
	private int mSkippedPhotos;
	private CountDownTimer mStartDelay;
	private boolean mRestartTimer;
	/**
	 * Does nothing until the photo list has arrived; otherwise advances to the following photo
	 * and shows it.
	 */
	Runnable mRun = new Runnable() {

		@Override
		public void run() {
			if (mPhotoArray != null) {
				mPhotoPosition++;
				changeBG();
			}
		}
	};
	private AQuery aq;
	private String mDownloadURI;
	/**
	 * Parses the photos.get reply into a fresh array; a parse failure is only logged, and the
	 * slideshow starts only when at least one photo was read, so an empty album leaves the screen
	 * unchanged.
	 */
	private AjaxCallback<JSONObject> mGetPhotos = new AjaxCallback<JSONObject>() {
		@Override
		public void callback(String url, JSONObject json, AjaxStatus status) {
			// json is null when the request failed
			if (json != null && json.has("response")) {
				mPhotoArray = new VKPhotoArray();
				try {
					mPhotoArray.parse(json);
				} catch (JSONException e) {
					Logger.debug(this, e);
				}
				if (mPhotoArray.size() > 0) {
					runSlideshow();
				}
			}
		}
	};

	/**
	 * Wraps an index past the end back to the start, for example position 3 with 3 photos becomes
	 * 0, then stores the chosen link in mDownloadURI so the download button saves what is on
	 * screen.
	 */
	private void changeBG() {
		if (mPhotoPosition > mPhotoArray.size() - 1)
			mPhotoPosition = 0;
		VKApiPhoto photo = mPhotoArray.get(mPhotoPosition);
		String link = getActualImageFrom(photo);
		mDownloadURI = link;
		// A null link means getActualImageFrom found no size for the current connection, so the
		// position is advanced and the method calls itself for the next photo, trying each photo
		// at most once.
		if (link == null) {
			if (mPhotoPosition != mPhotoArray.size() && mSkippedPhotos < mPhotoArray.size()) {
				mSkippedPhotos++;
				mPhotoPosition++;
				changeBG();
			}
			mSkippedPhotos = 0;
		} else {
			// Landscape keeps the whole photo visible with CENTER_INSIDE; portrait fills the
			// screen with CENTER_CROP and trims the edges.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				updateBg(link, ImageView.ScaleType.CENTER_INSIDE);
			} else {
				updateBg(link, ImageView.ScaleType.CENTER_CROP);
			}
		}
	}

	/**
	 * Each resolution helper returns the largest URL it finds up to its own cap, falling back to
	 * smaller sizes and finally to null.
	 */
	private String getMaxResolution(VKApiPhoto photo) {
		return photo.photo_807 != null ? photo.photo_807 : photo.photo_604 != null ? photo.photo_604
				: photo.photo_130 != null ? photo.photo_130 : photo.photo_75 != null ? photo.photo_75 : null;
	}

	private String getMiddleResolution(VKApiPhoto photo) {
		return photo.photo_604 != null ? photo.photo_604 : photo.photo_130 != null ? photo.photo_130
				: photo.photo_75 != null ? photo.photo_75 : null;
	}

	private String getLowResolution(VKApiPhoto photo) {
		return photo.photo_130 != null ? photo.photo_130 : photo.photo_75 != null ? photo.photo_75 : null;
	}

	/**
	 * Wi-Fi allows up to photo_807, fast mobile up to photo_604, slow mobile up to photo_130; with
	 * neither Wi-Fi nor mobile it returns null.
	 */
	private String getActualImageFrom(VKApiPhoto photo) {
		return Connectivity.isConnectedWifi(mApp) ? getMaxResolution(photo)
				: Connectivity.isConnectedMobile(mApp) ? Connectivity.isConnectedFast(mApp) ? getMiddleResolution(photo)
						: getLowResolution(photo) : null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vk_photo_slide_show);
		// Each extra is read from the launching intent only while its field is still null;
		// "community" is read every time and defaults to false.
		if (mName == null) {
			Intent intent = getIntent();
			if (intent != null) {
				mName = intent.getStringExtra("name");
			}
		}
		if (mType == null) {
			Intent intent = getIntent();
			if (intent != null) {
				mType = intent.getStringExtra("type");
			}
		}
		if (mId == null) {
			Intent intent = getIntent();
			if (intent != null) {
				mId = intent.getStringExtra("id");
			}
		}
		{
			Intent intent = getIntent();
			if (intent != null) {
				mIsCommunity = intent.getBooleanExtra("community", false);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (mName == null) {
			actionBar.setSubtitle(null);
		} else {
			actionBar.setTitle("");
			actionBar.setSubtitle("");
		}

		// The fragment is added only on a fresh start, because after recreation the fragment
		// manager restores it itself.
		if (savedInstanceState == null) {
			selectFragment();
		}
		// aq must exist before getPhotoList, which sends the request through it.
		aq = new AQuery(this);
		getPhotoList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mRestartTimer = mTimer != null || mStartDelay != null;
		if (mStartDelay != null) {
			mStartDelay.cancel();
			mStartDelay = null;
		}
		// Stops the background timer thread while hidden; nulling the field lets prevPhoto,
		// nextPhoto and onDestroy see that no timer is running.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	private void getPhotoList() {
		// mId is placed directly into owner_id; the reply is delivered asynchronously to
		// mGetPhotos.
		String url = String
				.format("https://api.vk.com/method/photos.get?owner_id=%s&album_id=wall&rev=1&extended=1&photo_sizes=0&v=5.50",
						mId);
		aq.ajax(url, JSONObject.class, mGetPhotos);
	}

	private void runSlideshow() {
		// The first photo appears at once; the CountDownTimer then waits 5000 ms before the
		// repeating timer starts, and its first run has no delay, so the second photo appears at
		// about five seconds.
		runOnUiThread(mRun);
		mStartDelay = new CountDownTimer(5000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				mStartDelay = null;
				runUpdateBackgroundTimer();
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		VKUIHelper.onResume(this);
		if (mRestartTimer) {
			mRestartTimer = false;
			runUpdateBackgroundTimer();
		}
	}

	private void runUpdateBackgroundTimer() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mTimer = new Timer("photo_update");
				// Uses a fresh mTimeToUpdatePhoto task, which posts to the main thread every
				// 5000 ms.
				mTimeToUpdatePhoto = new TimerTask() {
		
					@Override
					public void run() {
						runOnUiThread(mRun);
					}
				};
				mTimer.schedule(mTimeToUpdatePhoto, 0, 5000);
			}
		});
	}

	@Override
	protected void onDestroy() {
		VKUIHelper.onDestroy(this);
		if (mTimer != null) {
			mTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results without data are ignored; otherwise the VK SDK gets them and any exception it
		// throws is only logged.
		if (data != null) {
			try {
				VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
			} catch (Exception ex) {
				Logger.error(this, ex);
			}
		}
	}

	private void selectFragment() {
		replaceFragment(VKPhotoSlideshowFragment.newInstance(mId));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.vk_photo_slide_show, menu);
		MenuItem actionDownload = menu.findItem(R.id.action_download);
		if (actionDownload != null) {
			actionDownload.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(final MenuItem item) {
					// Nothing happens until a photo link has been shown; if the file already
					// exists in the downloads folder the user is asked first, otherwise the
					// download starts at once.
					if (mDownloadURI != null) {
						String fileName = Tools.getFileNameFromURI(mDownloadURI);
						String storeName = File.separatorChar + fileName;
						File mediaFile = new File(mApp.getDownloadsPath().concat(storeName));
						if (mediaFile.exists()) {
							confirmDownload(fileName, mediaFile);
						} else {
							startDownload(fileName);
						}
						if (item != null) {
							item.setVisible(false);// hide button for some time
							// The button comes back after 2000 ms; errors while restoring it are
							// logged, not thrown.
							new CountDownTimer(2000, 1000) {

								@Override
								public void onTick(long millisUntilFinished) {
								}

								@Override
								public void onFinish() {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											try {
												item.setVisible(true);
											} catch (Exception ex) {
												Logger.debug(this, ex);
											}
										}
									});

								}
							}.start();
						}
					}
					return true;
				}
			});
			actionDownload.setVisible(true);
		}
		return true;
	}

	/**
	 * Hands the download to MusicService with the photo link, its file name and is_photo set to
	 * true.
	 */
	private void startDownload(String fileName) {
		Intent serviceIntent = new Intent(this, MusicService.class);
		serviceIntent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
		serviceIntent.putExtra("track_uri", mDownloadURI);
		serviceIntent.putExtra("track_name", fileName);
		serviceIntent.putExtra("is_photo", true);
		startService(serviceIntent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Cancels the automatic timer so manual browsing is not overridden, then steps back and wraps,
	 * for example 0 with 4 photos becomes 3. If the list has not loaded yet, it does nothing.
	 */
	public void prevPhoto() {
		try {
			if (mPhotoArray == null) {
				return;
			}
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			mPhotoPosition--;
			if (mPhotoPosition < 0) {
				mPhotoPosition = mPhotoArray.size() - 1;
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					changeBG();
				}
			});
		} catch (Exception ex) {
			Logger.debug(this, ex);
		}
	}

	/**
	 * Same as prevPhoto in the other direction: with 3 photos, position 2 becomes 3 and wraps to
	 * 0.
	 */
	public void nextPhoto() {
		try {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			mPhotoPosition++;
			if (mPhotoPosition > mPhotoArray.size() - 1) {
				mPhotoPosition = 0;
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					changeBG();
				}
			});
		} catch (Exception ex) {
			Logger.debug(this, ex);
		}
	}
}
