/*
 * Searches VK audio for the current query and shows the results in a fragment; the query and menu
 * helpers come from BaseSearchActivity. When the fragment reports a selection through
 * updateActionList, the screen stores the track, shows its artist and title, and rebuilds the
 * menu. onCreateOptionsMenu then offers download, add-to-my-audio and exit actions, depending on
 * that track and on the app settings. Adding a track runs VKAddAudioTask, which calls the VK audio
 * add method and reports the outcome in a toast.
 */
package com.renrovan.tubik.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.vk.VKApi;
import com.renrovan.tubik.ui.fragment.VKSearchTrackPlaylistFragment;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.util.VKUtil;

import java.io.File;
import java.util.Locale;

public class VKSearch extends BaseSearchActivity {
	public static final int REQUEST_UPDATE = 1000;

	private String mDownloadURI;
	/**
	 * Set together with mDownloadURI by updateActionList; both stay null until a track is
	 * selected.
	 */
	private VKApiAudio mDownloadTrack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate and setContentView add any
		// content.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vksearch);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setSubtitle(mQuery);
		}
	}

	@Override
	protected void onSearch() {
		replaceFragment(VKSearchTrackPlaylistFragment.newInstance(mQuery));
		restoreTitle();
	}

	@Override
	protected void onResume() {
		super.onResume();
		VKUIHelper.onResume(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			try {
				VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
				if (resultCode == Activity.RESULT_OK) {
					finish();
					Intent intent = getIntent();
					intent.putExtra(SearchManager.QUERY, mQuery);
					startActivity(intent);
				}
			} catch (Exception ex) {
				log(ex);
			}
		}
	}

	@Override
	protected void onDestroy() {
		VKUIHelper.onDestroy(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.vk_search, menu);
		restoreActionBarSearch(menu);
		MenuItem actionExit = menu.findItem(R.id.action_exit);
		if (actionExit != null) {
			// The exit action is shown only when mIsSharedContentFound is set.
			if (mIsSharedContentFound) {
				actionExit.setVisible(true);
				actionExit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						closeApp();
						return true;
					}
				});
			} else {
				actionExit.setVisible(false);
			}
		}
		MenuItem actionDownload = menu.findItem(R.id.action_download);
		if (actionDownload != null) {
			// Download is offered only when a track is selected and the app allows downloads.
			if (mDownloadURI != null && mApp.isCanDownload()) {
				actionDownload.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if (mDownloadTrack != null) {
							// The existence check uses "artist - title.mp3" in the downloads
							// folder, while startDownload passes only the URL to the service.
							String fileName = mDownloadTrack.artist + " - " + mDownloadTrack.title;
							String storeName = File.separatorChar + fileName + ".mp3";
							File mediaFile = new File(mApp.getDownloadsPath().concat(storeName));
							if (mediaFile.exists()) {
								confirmDownload(fileName, mediaFile);
							} else {
								startDownload();
							}
							if (item != null) {
								// The item stays hidden until the next updateActionList call
								// rebuilds the menu.
								item.setVisible(false);// hide button for some
														// time
							}
						}
						return true;
					}
				});
				actionDownload.setVisible(true);
			} else {
				actionDownload.setVisible(false);
			}
		}
		final MenuItem actionAdd = menu.findItem(R.id.action_add);
		if (actionAdd != null) {
			// Adding to the user's VK audio needs VK sync to be on and a selected track; the item
			// hides itself after one tap.
			if (mApp.isSyncVK()) {
				if (mDownloadURI == null) {
					actionAdd.setVisible(false);
				} else {
					actionAdd.setVisible(true);
					actionAdd.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							VKAddAudioTask addAudio = new VKAddAudioTask();
							addAudio.execute(mDownloadTrack);
							actionAdd.setVisible(false);
							return true;
						}
					});
				}
			} else {
				actionAdd.setVisible(false);
			}
		}
		return true;
	}

	private void closeApp() {
		// Sends the exit action to MusicService before finishing this screen.
		Intent serviceIntent = new Intent(VKSearch.this, MusicService.class);
		serviceIntent.setAction("com.renrovan.tubik.player.action.EXIT");
		startService(serviceIntent);
		finish();
	}

	private void log(Exception ex) {
		Logger.error(this, ex);
	}

	private void show(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	private void startDownload() {
		Intent serviceIntent = new Intent(this, MusicService.class);
		serviceIntent.setAction("com.renrovan.tubik.player.action.DOWNLOAD");
		serviceIntent.putExtra("track_uri", mDownloadURI);
		startService(serviceIntent);
	}

	@Override
	protected void onConfirmedDownload() {
		startDownload();
		super.onConfirmedDownload();
	}

	private void restoreTitle() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.title_activity_vk_search));
			actionBar.setSubtitle(mQuery);
		}
		// Makes Android call onCreateOptionsMenu again so the item visibility follows the current
		// state.
		supportInvalidateOptionsMenu();
	}

	private void setActionBarTitle(VKApiAudio track) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(track.artist);
			actionBar.setSubtitle(track.title);
		}
		mApp.putTrackToHistory(track);
	}

	@Override
	public void updateActionList(Object item) {
		if (item == null) {
			restoreTitle();
		} else if (item instanceof VKApiAudio) {
			VKApiAudio track = (VKApiAudio) item;
			setActionBarTitle(track);
			mDownloadURI = track.url;
			mDownloadTrack = track;
		}
		supportInvalidateOptionsMenu();
	}

	/**
	 * Adds one track to the user's VK audio list, using the audio_id and owner_id of the track
	 * passed to execute.
	 */
	private class VKAddAudioTask extends AsyncTask<VKApiAudio, Void, Void> {

		private VKApiAudio mAudio;
		public boolean mSuccess;

		@Override
		protected Void doInBackground(final VKApiAudio... params) {
			try {
				mAudio = params[0];
				VKParameters parametrs = VKUtil.paramsFrom("audio_id", mAudio.id);
				parametrs.put("owner_id", mAudio.owner_id);
				VKRequest addRequest = VKApi.audios().add(parametrs);

				VKRequest.VKRequestListener addListener = new VKRequest.VKRequestListener() {

					@Override
					public void onComplete(VKResponse response) {
						super.onComplete(response);
						mSuccess = true;
						setResult(Activity.RESULT_OK, new Intent());
						show(getString(R.string.vk_single_track_was_added_to_list, mAudio.artist + " - " + mAudio.title));
					}

					@Override
					public void onError(VKError error) {
						super.onError(error);
						mSuccess = false;
						// apiError carries the server's code and message when there is one;
						// otherwise the error itself is reported.
						if (error.apiError == null) {
							parse(error);
						} else {
							parse(error.apiError);
						}
					}

					private void parse(final VKError error) {
						String msg = String.format(Locale.ENGLISH, "Error %d: %s", error.errorCode, error.errorMessage);
						// error code 5: authorization failed
						if (error.errorCode == 5) {
							// Starts VK authorization again with the app scope and cancels this
							// task.
							VKSdk.authorize(Const.VK_SCOPE, true, false);
							VKAddAudioTask.this.cancel(true);
						}
						VKSearch.this.show(msg);
					}
				};
				addRequest.executeWithListener(addListener);
			} catch (Exception ex) {
				mSuccess = false;
				log(ex);
			}
			return null;
		}

	}

}
