/*
 * Lists one folder on a background thread and streams its contents to an OnLoadFolderListener.
 * doInBackground first publishes each subfolder, sorted by name. When file loading is on, it then
 * publishes each video or music file, newest first, as a FolderItem, and onProgressUpdate forwards
 * each item to onProgress. While scanning, the task adds up the count, the size in MiB and the
 * duration of the files it publishes, and onPostExecute hands these totals to onComplete unless
 * the task was cancelled. Set the listener before execute, since onPreExecute reads it to fire
 * onBegin.
 */
package com.renrovan.tubik.tools.task;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.renrovan.tubik.model.FolderItem;
import com.renrovan.tubik.model.LocalTrack;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Load files from folder and send event about loading process and loading completes
 */
public class LoadFolderTask extends AsyncTask<String, FolderItem, Void> {
	/**
	 * Load local files data event
	 */
	public interface OnLoadFolderListener {
		/**
		 * Call when process begins 
		 */
		public void onBegin();
		/**
		 * Call when process update
		 * @param item - loaded item
		 */
		public void onProgress(FolderItem item);
		/**
		 * Call when process completes
		 * @param fileItemsCount - total files count
		 * @param allSize - summary size of files
		 * @param totalDuration - total duration
		 */
		public void onComplete(int fileItemsCount, float allSize, long totalDuration);
	}
	
	/** Event listener */
	OnLoadFolderListener onLoadFolderListener;

	/**
	 * Folder path taken from the first execute argument; only params[0] is read.
	 */
	private String mCurrentFolder;
	/**
	 * Number of file items published; subfolders are not counted.
	 */
	private int mFileItemsCount;
	private boolean mIsLoadFiles;
	private boolean mIsLoadVideo;

	/**
	 * Running total of published file sizes in MiB (bytes / 1048576).
	 */
	private float mAllSize;
	/**
	 * Sum of music durations from LocalTrack.getDurationLong; videos and non-positive durations
	 * add nothing.
	 */
	private long mTotalDuration;
	
	
	/**
	 * Constructor
	 * @param isLoadFiles - load files (true) or only folders (false)
	 * @param isVideo - load video files
	 */
	public LoadFolderTask(boolean isLoadFiles, boolean isVideo) {
		mIsLoadFiles = isLoadFiles;
		mIsLoadVideo = isVideo;
	}

	@Override
	protected Void doInBackground(String... params) {
		mCurrentFolder = params[0];
		Logger.debug(this, mCurrentFolder);		
		
		// Get folders
		File f = new File(mCurrentFolder);
		FileFilter dirFilter = new FileFilter() {

			@Override
			public boolean accept(File f) {
				return f.isDirectory();
			}
		};
		// listFiles gives null when the path is not a readable directory, so both listings are
		// null-checked before use.
		File[] foldersFiles = f.listFiles(dirFilter);
		
		if (foldersFiles != null && foldersFiles.length > 0) {
			Comparator<File> comp = new Comparator<File>() {

				@Override
				public int compare(File lhs, File rhs) {
					// Case-sensitive String order, so "Zeta" sorts before "alpha".
					return lhs.getName().compareTo(rhs.getName());
				}
			};
			Arrays.sort(foldersFiles, comp);

			for (File folderFile : foldersFiles) {
				// Cancelling stops publishing, but the method still returns normally;
				// onPostExecute then skips onComplete.
				if (isCancelled())
					break;

				FolderItem folderItem = new FolderItem(folderFile);
				publishProgress(folderItem);				
			}
		}

		if (mIsLoadFiles) {
			// Get files
			FileFilter fileFilter = new FileFilter() {

				@Override
				public boolean accept(File f) {
					return f.isFile();
				}
			};
			
			File[] musicFiles = f.listFiles(fileFilter);
			
			if (musicFiles != null) {
				Arrays.sort(musicFiles, new Comparator<File>() {

					@Override						
					public int compare(File object1, File object2) {
						// Descending lastModified, so the most recently changed file is published
						// first.
						return object1.lastModified() > object2.lastModified() ? -1
								: (object1.lastModified() < object2
										.lastModified()) ? 1 : 0;
					}
				});
				for (File musicFile : musicFiles) {
					if (isCancelled())
						break;

					// Video
					if (mIsLoadVideo && Tools.getIsMP4File(musicFile)) {
						String fileName = musicFile.getName();
						String fullPath = musicFile.getAbsolutePath();

						LocalTrack localTrack = new LocalTrack();
						localTrack.setPath(fullPath);
						// replace drops every ".mp4" in the name and is case-sensitive, so
						// "clip.MP4" keeps its extension.
						localTrack.setTitle(fileName.replace(".mp4", ""));
						localTrack.setIsVideo(mIsLoadVideo);

						Bitmap thumb = ThumbnailUtils.createVideoThumbnail(fullPath, MediaStore.Images.Thumbnails.MINI_KIND);
						localTrack.setThumb(thumb);

						// Calc file size
						float size = musicFile.length() / (1024f * 1024f);
						String result = String.format(Locale.getDefault(),
								"%.2f", size).replace(",", ".");
						localTrack.setSizeHumanString(result);
						mAllSize += size;

						mFileItemsCount++;
						FolderItem item = new FolderItem(localTrack);
						publishProgress(item);
					}
					// Music
					if (Tools.getIsMusicFile(musicFile)) {
						String fullPath = musicFile.getAbsolutePath();
						LocalTrack localTrack = new LocalTrack(fullPath);

						// Calc file size
						float size = musicFile.length() / (1024f * 1024f);
						String result = String.format(Locale.getDefault(),
								"%.2f", size).replace(",", ".");
						localTrack.setSizeHumanString(result);
						mAllSize += size;

						mFileItemsCount++;
						// Only positive durations are summed, so a zero or negative value never
						// reduces the total.
						if (localTrack.getDurationLong() > 0)
							mTotalDuration += localTrack.getDurationLong();

						FolderItem item = new FolderItem(localTrack);
						publishProgress(item);
					}
				}
			} 
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(FolderItem... values) {
		// Items that arrive after cancellation are dropped rather than passed to the listener.
		if (onLoadFolderListener != null && !isCancelled())
			onLoadFolderListener.onProgress(values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPreExecute() {
		if (onLoadFolderListener != null)
			onLoadFolderListener.onBegin();
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Void result) {
		if (onLoadFolderListener != null && !isCancelled())
			onLoadFolderListener.onComplete(mFileItemsCount, mAllSize,
					mTotalDuration);
		super.onPostExecute(result);
	}

	/**
	 * Setup event listener
	 * @param onLoadFolderListener
	 */
	public void setLoadFolderListener(OnLoadFolderListener onLoadFolderListener) {
		this.onLoadFolderListener = onLoadFolderListener;
	}
}
