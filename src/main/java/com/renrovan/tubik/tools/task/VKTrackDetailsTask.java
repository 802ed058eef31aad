/*
 * Estimates the bitrate of an audio item from the size of the file at its url and the duration
 * passed to the constructor. The size request, the kbps calculation and the bitrate snapping all
 * run inside a Callable on a separate executor. doInBackground waits at most 7 seconds for it, and
 * a timeout or error yields an empty string. onPostExecute passes the string, empty or not, to
 * OnResultListener, and onCancelled cancels the pending Future.
 */
package com.renrovan.tubik.tools.task;

import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.HttpTools;
import com.renrovan.tubik.tools.Logger;
import com.vk.sdk.api.model.VKApiAudio;

import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Determine VK track bitrate by URL.
 * Max operation timeout - 7 sec.
 */
public class VKTrackDetailsTask extends AsyncTask<VKApiAudio, Void, String> {
	/** Finish event */
	public interface OnResultListener {
		public void onComplete(String bitrate);
	}

	private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
	private Future<String> mFuture;
	OnResultListener onResultListener;
	private int mDuration;
	
	/**
	 * Constructor
	 * @param duration - track duration in seconds
	 */
	public VKTrackDetailsTask(int duration) {
		mDuration = duration;
	}

	@Override
	protected String doInBackground(VKApiAudio... params) {
		final VKApiAudio item = params[0];
		// Fallback result, returned when the wait times out or throws.
		String _bitrate = "";

		try {
			mFuture = executor.submit(new Callable<String>() {
				@Override
				public String call() throws Exception {
					long fileSize = HttpTools.tryGetFileSize(new URL(item.url));
					String result = "";
					if (fileSize > 0) {
						// Without a positive size and duration the result stays empty rather than
						// defaulting to "128".
						if (mDuration > 0) {
							// E.g. 9,600,000 bytes over 240 s gives 76,800,000 / 240,000 = 320
							// kbps, which maps to "320".
							int speed = (int) (8 * fileSize / (mDuration * 1000));
							result = normalizeBitrate(speed);
						}
					}					
					return result;					
				}
			});

			return mFuture.get(7, TimeUnit.SECONDS);
		} catch (Exception ex) {
			Logger.debug(this, ex);
		}
		return _bitrate;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (mFuture != null)
			mFuture.cancel(true);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (onResultListener != null)
			onResultListener.onComplete(result);
	}

	/**
	 * Same mapping as in the track variant: 80 to 120 kbps gives "96", 121 to 140 gives "128",
	 * higher bands step up to 300, above 300 gives "320", and below 80 keeps the "128" default.
	 */
	private String normalizeBitrate(int kbps) {
		String bitsrate = "128";
		if (80 <= kbps && kbps <= 120)
			bitsrate = "96";

		if (120 < kbps && kbps <= 140)
			bitsrate = "128";
		else if (140 < kbps && kbps <= 180)
			bitsrate = "160";
		else if (180 < kbps && kbps <= 200)
			bitsrate = "192";
		else if (200 < kbps && kbps <= 240)
			bitsrate = "224";
		else if (240 < kbps && kbps <= 300)
			bitsrate = "256";
		else if (300 < kbps)
			bitsrate = "320";

		return bitsrate;
	}
	
	/**
	 * Setup event listener
	 * @param onResultListener
	 */
	public void setOnResultListener(OnResultListener onResultListener) {
		this.onResultListener = onResultListener;
	}
}
