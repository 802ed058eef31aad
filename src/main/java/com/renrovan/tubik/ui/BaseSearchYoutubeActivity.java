/*
 * Hosts a YouTube player fragment in a video box next to a list fragment and rearranges them for
 * fullscreen, portrait and landscape. onCreate must run before setContentView, which looks up the
 * fragments and views by id, checks that the YouTube service is available, asks the music service
 * to give up audio focus, stops the radio service and runs the first layout(). layout() runs again
 * on each configuration change and fullscreen callback, and it reads the shared isFullscreen flag.
 * Back presses, the close button and onPause hide the video box, and the close paths slide it out
 * first.
 */
package com.renrovan.tubik.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.renrovan.tubik.R;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.service.RadioService;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.ui.fragment.YoutubeIntroVideoListFragment;
import com.renrovan.tubik.ui.fragment.YoutubeRelatedVideoListFragment;
import com.renrovan.tubik.ui.fragment.YoutubeSearchVideoListFragment;
import com.renrovan.tubik.ui.fragment.YoutubeVideoFragment;

public class BaseSearchYoutubeActivity extends BaseSearchActivity implements YouTubePlayer.OnFullscreenListener {
	
	/**
	 * Read in onCreate to decide whether the title feature is dropped and the support action bar
	 * hidden, and read in layout() to decide whether the action bar is shown again.
	 */
	protected boolean mIsHideActionBar = true;

	private LinearLayout topPanel;

	/**
	 * Set only by the player's onFullscreen callback; layout() and onBackPressed branch on it.
	 */
	protected boolean isFullscreen;

	protected FragmentManager mFragmentManager;

	protected ListFragment listFragment;

	private View videoBox;

	private View controlPanel;

	private YoutubeVideoFragment videoFragment;

	private static final int RECOVERY_DIALOG_REQUEST = 1;

	private static final int LANDSCAPE_VIDEO_PADDING_DP = 5; // 5dp

	protected void onCreate(Bundle savedInstanceState) {
		// The window feature is requested before super.onCreate, because window features must be
		// requested before the window content is set up.
		if (mIsHideActionBar) {
			supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null && mIsHideActionBar) {
			getSupportActionBar().hide();
		}
		// setContentView depends on this manager, so onCreate has to run first.
		mFragmentManager = getSupportFragmentManager();
	}

	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		videoFragment = (YoutubeVideoFragment) mFragmentManager
				.findFragmentById(R.id.video_fragment_container);
		listFragment = (ListFragment) mFragmentManager
				.findFragmentById(R.id.list_fragment);

		videoBox = findViewById(R.id.video_box);

		controlPanel = findViewById(R.id.controlPanel);

		topPanel = (LinearLayout) findViewById(R.id.topPanel); // ActionBar

		// The box stays invisible until something shows it; isVideoBoxOnScreen treats anything
		// other than VISIBLE as closed.
		videoBox.setVisibility(View.INVISIBLE);

		checkYouTubeApi();

		letMusicServiceGiveUpAudio();

		letRadioServiceStop();

		layout();
		// On API levels up to Honeycomb, the custom top panel is hidden as well.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB && topPanel != null) {
			topPanel.setVisibility(View.GONE);
		}

	}
	
	@Override
	public void onBackPressed() {
		// The order matters: a fullscreen player first leaves fullscreen, a visible video is then
		// closed, and only after that does back leave the activity.
		if (isFullscreen) {
			videoFragment.toggleFullscreen();
		} else if (isVideoBoxOnScreen()) {
			closeVideo();
		} else {
			super.onBackPressed();
		}
	}

	protected void centerTitleInParent(TextView tv, boolean value) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tv.getLayoutParams();
		if (value) {
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			tv.setLayoutParams(layoutParams);
		} else {
			// Passing 0 as the subject removes the CENTER_IN_PARENT rule rather than adding it.
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			tv.setLayoutParams(layoutParams);
		}
	}

	public void letMusicServiceGiveUpAudio() {
		Intent serviceIntent = new Intent(this, MusicService.class);
		serviceIntent.setAction("com.renrovan.tubik.player.action.GIVE_UP_AUDIO_FOCUS");
		startService(serviceIntent);
	}

	private void letRadioServiceStop() {
		Intent serviceIntent = new Intent(this, RadioService.class);
		serviceIntent.setAction("com.renrovan.radio.action.STOP");
		startService(serviceIntent);
	}

	private void checkYouTubeApi() {
		YouTubeInitializationResult errorReason = YouTubeApiServiceUtil
				.isYouTubeApiServiceAvailable(this);
		// A recoverable error shows the service's own dialog, whose result comes back through
		// onActivityResult. Any other result that is not SUCCESS is only reported in a toast.
		if (errorReason.isUserRecoverableError()) {
			errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
		} else if (errorReason != YouTubeInitializationResult.SUCCESS) {
			String errorMessage = String.format(
					getString(R.string.error_player), errorReason.toString());
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == RECOVERY_DIALOG_REQUEST) {
			// The activity is recreated whatever resultCode the recovery dialog returned, so the
			// check runs again in the fresh instance.
			recreate();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.debug(this, "onConfigurationChanged:" + newConfig.toString());
		layout();
	}

	@Override
	public void recreate() {
		// On API levels below Honeycomb, the activity restarts by launching its own intent and
		// then finishing itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.recreate();
		} else {
			startActivity(getIntent());
			finish();
		}
	}

	@Override
	public void onFullscreen(boolean isFullscreen) {
		Logger.debug(this, "onFullscreen: " + isFullscreen);
		this.isFullscreen = isFullscreen;
		layout();
	}

	public void onSaveInstanceState(android.os.Bundle outState) {
		// This makes sure the bundle handed to super is never empty.
		if (outState.isEmpty()) {
			outState.putBoolean("bug:fix", true);
		}
		super.onSaveInstanceState(outState);
	}

	protected void onPause() {
		// Clears the list selection and stops and clears the video, so a resumed screen has
		// nothing playing or highlighted.
		if (listFragment!=null) {
			ListView lv = listFragment.getListView();
			if (lv!=null) {
				lv.clearChoices();
				lv.requestLayout();
			}
		}
		if (videoFragment!=null) {
			videoFragment.pause();
			videoFragment.clearVideo();
		}
		videoBox.setVisibility(View.GONE);
		super.onPause();
	}

	@SuppressWarnings("deprecation")
	public void layout() {
		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		// The three cases are fullscreen (the video fills everything), portrait (the video is
		// docked at the bottom under a full list) and landscape (the list takes a quarter of the
		// width and the video the rest).
		videoFragment.setCurrentFullscreenState(isFullscreen);

		if (controlPanel != null) {
			controlPanel.setVisibility(isFullscreen ? View.GONE : View.VISIBLE);
		}
		if (listFragment.getView() != null) {
			listFragment.getView().setVisibility(
					isFullscreen ? View.GONE : View.VISIBLE);
		}

		if (listFragment instanceof YoutubeIntroVideoListFragment) {
			((YoutubeIntroVideoListFragment) listFragment)
					.setLabelVisibility(isPortrait);
		}

		if (listFragment instanceof YoutubeSearchVideoListFragment) {
			((YoutubeSearchVideoListFragment) listFragment)
					.setLabelVisibility(isPortrait);
		}

		if (listFragment instanceof YoutubeRelatedVideoListFragment) {
			((YoutubeRelatedVideoListFragment) listFragment)
					.setLabelVisibility(isPortrait);
		}

		Logger.debug(this, "onLayout:fullscreen: " + isFullscreen);
		Logger.debug(this, "onLayout:portrait: " + isPortrait);

		// In fullscreen the list, the control panel, the action bar and the ad are all hidden, and
		// the translation is reset so the box is not left partly off-screen.
		if (isFullscreen) {
			hideActionBar();
			hideAd();

			ViewHelper.setTranslationY(videoBox, 0);

			setLayoutSize(videoFragment.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			setLayoutSizeAndGravity(videoBox, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
					Gravity.TOP | Gravity.LEFT);

		} else if (isPortrait) {
			if (!mIsHideActionBar) {
				showActionBar();
			}

			setLayoutSize(videoFragment.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			setLayoutSizeAndGravity(videoBox, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM);

			setLayoutSize(listFragment.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		} else {

			if (!mIsHideActionBar) {
				showActionBar();
			}
			
			ViewHelper.setTranslationY(videoBox, 0);

			int screenWidth;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				// Example: 640 dp at density 2 gives a screenWidth of 1280 px, a list width of 320
				// and a 10 px padding, so videoWidth is 1280 - 320 - 10 = 950.
				screenWidth = dpToPx(getResources().getConfiguration().screenWidthDp);
			} else {
				DisplayMetrics displayMetrics = getResources()
						.getDisplayMetrics();
				screenWidth = displayMetrics.widthPixels;
			}

			setLayoutSize(listFragment.getView(), screenWidth / 4, ViewGroup.LayoutParams.MATCH_PARENT);

			int videoWidth = screenWidth - (screenWidth / 4)
					- dpToPx(LANDSCAPE_VIDEO_PADDING_DP);
			setLayoutSize(videoFragment.getView(), videoWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			setLayoutSizeAndGravity(videoBox, videoWidth, ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM | Gravity.RIGHT);

			showSmartAd();
		}
	}

	public void onClickFullscreen(View view) {
		videoFragment.toggleFullscreen();
		Logger.debug(this, "onClickFullscreen: " + isFullscreen);
	}

	public void onClickToggle(View view) {
		Logger.debug(this, "onToggleClick: " + isFullscreen);
		toggle();
	}

	public void toggle() {
		if (videoFragment.isPlayerExists()) {
			// The player is read only after isPlayerExists confirms there is one, and play and
			// pause simply flip the current playing state.
			videoFragment.initEvents();

			YouTubePlayer player = videoFragment.getPlayer();

			if (player.isPlaying()) {
				player.pause();
			} else {
				player.play();
			}
		}
	}

	public void onClickShare(View view) {
		if (videoFragment != null && videoFragment.getVideo() != null) {

			String msg = getString(R.string.app_name) + ": "
					+ getString(R.string.app_description);

			final String shareText;
			// The intro list shares the app name and description with a short link. Other lists
			// share the video title followed by the link.
			if (listFragment instanceof YoutubeIntroVideoListFragment) {
				shareText = msg + " " + "http://youtu.be/"
						+ videoFragment.getVideoId();
			} else {
				shareText = String.format("%s: %s/%s", videoFragment.getVideo()
						.getTitle(), "http://youtu.be",
						videoFragment.getVideoId());
			}

			final AppDialog dialog = new AppDialog(this);
			dialog.setTitle(R.string.action_send);
			dialog.setContentView(R.layout.dialog_input);

			final Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
			final Button btnNo = (Button) dialog.findViewById(R.id.btnNo);
			btnNo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			// The text sent is whatever is in the input when Yes is tapped, so the user's edits
			// replace shareText; the same string goes in as both the text and the subject.
			btnYes.setOnClickListener(new View.OnClickListener() {
				private void shareAction(String text) {
					Intent shareIntent = new Intent(Intent.ACTION_SEND)
							.setAction(Intent.ACTION_SEND)
							.putExtra(Intent.EXTRA_TEXT, text)
							.putExtra(Intent.EXTRA_SUBJECT, text)
							.setType("text/plain");
					startActivity(Intent.createChooser(shareIntent, ""));
				}

				public void onClick(View view) {
					EditText input = (EditText) dialog.findViewById(R.id.input);
					String text = input.getText().toString();
					shareAction(text);
					dialog.dismiss();
				}
			});

			final EditText input = (EditText) dialog.findViewById(R.id.input);
			input.setText(shareText);

			dialog.show();
			// Once the dialog is shown, focus moves to the input and the cursor is placed at the
			// end of the prefilled text.
			if (shareText.length() > 0) {
				input.requestFocus();
				input.setSelection(shareText.length());
			}

		}
	}

	protected boolean isVideoBoxOnScreen() {
		return videoBox!=null && videoBox.getVisibility()==View.VISIBLE; 
	}
	
	protected void closeVideo() {
		// The list selection is cleared and the video paused at once, while the box is hidden only
		// after the slide animation ends.
		listFragment.getListView().clearChoices();
		listFragment.getListView().requestLayout();

		videoFragment.pause();

		final ViewPropertyAnimator animator = ViewPropertyAnimator
				.animate(videoBox).translationYBy(videoBox.getHeight())
				.setDuration(100);

		animator.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				videoBox.setVisibility(View.GONE);
				// The listener is removed so it does not fire for later animations run through the
				// same animator.
				animator.setListener(null);
			}
		});

	}
	
	
	public void onClickClose(View view) {
		closeVideo();
	}

	protected int dpToPx(int dp) {
		// Adding 0.5 rounds to the nearest pixel; for example, 5 dp at density 1.5 gives 7.5 +
		// 0.5, which truncates to 8.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	protected static void setLayoutSize(View view, int width, int height) {
		// This assumes the view already has layout params. The same params object is changed and
		// then set again so that the new size takes effect.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = width;
		params.height = height;
		view.setLayoutParams(params);
	}

	protected static void setLayoutSizeAndGravity(View view, int width,
			int height, int gravity) {
		// Only FrameLayout and RelativeLayout params are changed, and gravity is applied only for
		// FrameLayout. Views with any other params type are left as they are.
		if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view
					.getLayoutParams();
			params.width = width;
			params.height = height;
			params.gravity = gravity;
			view.setLayoutParams(params);
		}
		if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view
					.getLayoutParams();
			params.width = width;
			params.height = height;
			view.setLayoutParams(params);
		}
	}

}
