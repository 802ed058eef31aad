/*
 * Looks up the remote size of a Track's URL and estimates its bitrate from the duration given to
 * the constructor. doInBackground runs the size request on a separate executor and waits at most 7
 * seconds. On success it stores a human-readable size and a snapped bitrate on the track; on
 * timeout or any error it returns the track unchanged. onPostExecute passes the result to
 * OnResultListener, and onCancelled cancels the pending request.
 */
package com.renrovan.tubik.tools.task;

import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.HttpTools;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;

import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Determine track size and bitrate by URL.
 * Max operation timeout - 7 sec.
 */
public class TrackDetailsTask extends AsyncTask<Track, Void, Track> {
	/**
	 * Finish event
	 */
	public interface OnResultListener {
		public void onComplete(Track track);
	}
	
	private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
	private Future<Track> _future;
	OnResultListener onResultListener;
	private int mDuration;
	
	
	/**
	 * Constructor
	 * @param duration - track duration in seconds
	 */
	public TrackDetailsTask(int duration) {
		mDuration = duration;
	}

	@Override
	protected Track doInBackground(Track... params) {
		final Track item = params[0];
		// A one-slot array lets the anonymous Callable hand the size back; the write is visible
		// here once Future.get returns.
		final long[] sizeHolder = new long[1];
	    try {    	
	         _future = executor.submit(new Callable<Track>() {
	            @Override
	            public Track call() throws Exception {
	            	sizeHolder[0] = HttpTools.tryGetFileSize(new URL(item.getURL()));
	                return item;
	            }
	        });
	         
	        Track t = _future.get(7, TimeUnit.SECONDS);
	        long fileSize = sizeHolder[0];
	        if (fileSize > 0) {
	        	t.setSize(Tools.toHumanSize(fileSize));
	        	if (mDuration > 0) {
	        		// Bytes to kilobits per second: e.g. 4,800,000 bytes over 300 s gives
	        		// 8*4,800,000/300,000 = 128. Integer division truncates any fraction.
	        		int speed = (int) (8 * fileSize / (mDuration * 1000));
	        		String bitrate = normalizeBitrate(speed);
	        		t.setBitrate(bitrate);
	        	}
	        }
	        return t;
	    } catch (Exception ex) {
	    	Logger.debug(this, ex);
	        return item;
	    }	    
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (_future != null)
			_future.cancel(true);
	}
	
	@Override
	protected void onPostExecute(Track result) {
		super.onPostExecute(result);
		if (onResultListener != null)
			onResultListener.onComplete(result);
	}
	
	/**
	 * Maps a measured kbps onto a common bitrate label. 80 to 120 gives "96", the else-if chain
	 * covers values above 120 up to 300, anything higher gives "320", and values under 80 keep the
	 * default "128"; e.g. 150 gives "160".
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
