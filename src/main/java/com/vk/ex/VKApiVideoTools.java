/*
 * Opens a video model in an external player. play chooses between a quality dialog and an
 * immediate launch, and both paths end in openByExternalApp, which builds an ACTION_VIEW intent.
 * The last chosen quality and whether to ask at all live on the MusicApp object, so they are
 * shared across calls.
 */
package com.vk.ex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.ui.AppDialog;
import com.renrovan.tubik.ui.MusicApp;

public class VKApiVideoTools {
	/**
	 * The Yes handler reads the radio buttons at click time, so it acts on what the user left
	 * checked rather than on the defaults set below.
	 */
	public static void chooseVideoQuality(final Context ctx, final com.vk.sdk.api.model.VKApiVideo video) {
		final MusicApp app = (MusicApp) ctx.getApplicationContext();
		final AppDialog dialog = new AppDialog(ctx);
		dialog.setContentView(R.layout.dialog_video_quality);
		dialog.setTitle(R.string.quality);

		Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
		Button btnNo = (Button) dialog.findViewById(R.id.btnNo);

		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RadioButton rd240 = (RadioButton) dialog.findViewById(R.id.rd240);
				RadioButton rd360 = (RadioButton) dialog.findViewById(R.id.rd360);
				RadioButton rd480 = (RadioButton) dialog.findViewById(R.id.rd480);
				RadioButton rd720 = (RadioButton) dialog.findViewById(R.id.rd720);
				CheckBox chMaxQuality = (CheckBox) dialog.findViewById(R.id.max_video_quality);

				// Each checked quality launches its own stream and records that height as the last
				// stored quality.
				if (rd240.isChecked()) {
					openByExternalApp(video, video.mp4_240, ctx);
					app.setLastStoredVideoQuality(240);
				}

				if (rd360.isChecked()) {
					openByExternalApp(video, video.mp4_360, ctx);
					app.setLastStoredVideoQuality(360);
				}

				if (rd480.isChecked()) {
					openByExternalApp(video, video.mp4_480, ctx);
					app.setLastStoredVideoQuality(480);
				}

				if (rd720.isChecked()) {
					app.setLastStoredVideoQuality(720);
					openByExternalApp(video, video.mp4_720, ctx);
				}

				// Ticking the checkbox turns the dialog off, so later play calls go straight to
				// getPath, which picks the highest available stream.
				if (chMaxQuality.isChecked()) {
					app.setIsChooseVideoQuality(false);
				}

				dialog.dismiss();

			}
		});

		RadioButton rd240 = (RadioButton) dialog.findViewById(R.id.rd240);
		RadioButton rd360 = (RadioButton) dialog.findViewById(R.id.rd360);
		RadioButton rd480 = (RadioButton) dialog.findViewById(R.id.rd480);
		RadioButton rd720 = (RadioButton) dialog.findViewById(R.id.rd720);

		// Only qualities with a non-empty URL become visible. They are checked in order from 240
		// to 720, so the highest available one is checked last.
		if (video.mp4_240 != null && video.mp4_240.length() > 0) {
			rd240.setVisibility(View.VISIBLE);
			rd240.setChecked(true);
		}

		if (video.mp4_360 != null && video.mp4_360.length() > 0) {
			rd360.setVisibility(View.VISIBLE);
			rd360.setChecked(true);
		}

		if (video.mp4_480 != null && video.mp4_480.length() > 0) {
			rd480.setVisibility(View.VISIBLE);
			rd480.setChecked(true);
		}

		if (video.mp4_720 != null && video.mp4_720.length() > 0) {
			rd720.setVisibility(View.VISIBLE);
			rd720.setChecked(true);
		}

		// prefer the quality the user picked last time, if available
		int qmp4 = app.getLastStoredVideoQuality();

		// Example: with 360 and 720 available and 360 stored, the defaults check 720 and then this
		// step checks 360. A stored quality that is hidden changes nothing.
		if (qmp4 == 240 && rd240.getVisibility() == View.VISIBLE)
			rd240.setChecked(true);

		if (qmp4 == 360 && rd360.getVisibility() == View.VISIBLE)
			rd360.setChecked(true);

		if (qmp4 == 480 && rd480.getVisibility() == View.VISIBLE)
			rd480.setChecked(true);

		if (qmp4 == 720 && rd720.getVisibility() == View.VISIBLE)
			rd720.setChecked(true);

		dialog.show();
	}

	public static boolean isDirect(com.vk.sdk.api.model.VKApiVideo video) {
		return (video.mp4_720 != null && video.mp4_720.length() > 0)
				|| (video.mp4_480 != null && video.mp4_480.length() > 0)
				|| (video.mp4_360 != null && video.mp4_360.length() > 0)
				|| (video.mp4_240 != null && video.mp4_240.length() > 0);
	}
	
	/**
	 * Picks the highest non-empty mp4 URL, from 720 down to 240, and falls back to the player
	 * link, which may be null.
	 */
	public static String getPath(com.vk.sdk.api.model.VKApiVideo video) {
		String path = null;
		
		if ((video.mp4_720 != null && video.mp4_720.length() > 0))
			path = video.mp4_720;
		else
		if((video.mp4_480 != null && video.mp4_480.length() > 0))
			path = video.mp4_480;
		else
		if((video.mp4_360 != null && video.mp4_360.length() > 0))
			path = video.mp4_360;
		else
		if((video.mp4_240 != null && video.mp4_240.length() > 0))
			path = video.mp4_240;
		else
			path = video.player;	
		
		return path;
	}
	
	public static void play(com.vk.sdk.api.model.VKApiVideo video, Context ctx) {
		if (null == ctx)
			return;
		
		MusicApp app = (MusicApp) ctx.getApplicationContext();
		
		// The dialog is offered only when choosing is enabled and a direct stream exists;
		// otherwise a null or empty path opens nothing.
		if (app.getIsChooseVideoQuality() && isDirect(video)) {
			chooseVideoQuality(ctx, video);
		} else {
			String path = getPath(video);
			if (path != null && path.length() > 0)
				openByExternalApp(video, path, ctx);
		}
	}
	
	/**
	 * Returns mp4 for any video with a direct stream. Otherwise it names the host found in the
	 * player link, or www when none of the listed substrings appear.
	 */
	public static String getType(com.vk.sdk.api.model.VKApiVideo video) {
		String type = "mp4";
		if (!isDirect(video)) {
			// Not direct here, so the path is the player link; a null player is treated as empty.
			String path = getPath(video);
			if (path == null) path = "";
			
			if (path.indexOf("vk.dca-media") > 0 || path.indexOf("youtube") > 0)
				type = "youtube";
			else if (path.indexOf("rutube") > 0)
				type = "rutube";
			else if(path.indexOf("vimeo") > 0)
				type = "vimeo";
			else
				type = "www";
		}
		return type;
	}
	
	private static void openByExternalApp(com.vk.sdk.api.model.VKApiVideo video, String path, Context ctx) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			
			// The choice follows the video, not the path: when any mp4 field is set, the path is
			// treated as an mp4 file with an explicit MIME type.
			if (isDirect(video)) {
				intent.setDataAndType(normalizeUri(path), "video/mp4");
			} else {
				intent.setData(Uri.parse(path.indexOf("vk.dca-media") > 0 
						? path.replace("https://vk.dca-media.ru/iframe.php?id=", "https://www.youtube.com/watch?v=") 
								: path));
			}
			
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException exc) {
			showDownloadVideoApp(ctx);
			Toast.makeText(ctx, exc.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	private static void showDownloadVideoApp(Context ctx) {
		Toast.makeText(ctx, R.string.download_video_app, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Example: .../clip.mp4?extra=1 becomes .../clip.mp4. A path without .mp4, or with it only at
	 * index 0, is parsed unchanged.
	 */
	private static Uri normalizeUri(String path) {
		
	        // drop anything following the ".mp4" extension
	        if(path.lastIndexOf(".mp4") > 0) {
	        	path = path.substring(0, path.lastIndexOf(".mp4") + 4);
	        }
			
		return Uri.parse(path);
	}
}
