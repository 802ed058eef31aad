/*
 * Counts the files under a directory tree whose names end with a given extension and hands the
 * count to a listener. doInBackground takes the root path and the extension, stores the extension
 * in a field, and then getListFiles walks the tree recursively, reading that field for every file
 * it meets. onPostExecute reports the count only when the task was not cancelled.
 */
package com.renrovan.tubik.tools.task;

import com.renrovan.tubik.tools.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CountFilesTask extends AsyncTask<String, Void, Integer> {
    OnLoadFolderListener onLoadFolderListener;
    private String mCurrentExtension = "";
    private String mCurrentPath;

    /**
     * Walks depth-first. Directories are only descended into and never counted. A null listFiles
     * result, as for a path that is not a readable directory, adds nothing. An empty extension
     * matches every file.
     */
    private List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = parentDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(getListFiles(file));
                } else if (file.getName().endsWith(mCurrentExtension)) {
                    inFiles.add(file);
                }
            }
        }
        return inFiles;
    }

    @Override
    protected Integer doInBackground(String... params) {
        mCurrentPath = params[0];
        // Must be set before the walk, which reads it. For example, root "/m" holding a.mp3, b.txt
        // and sub/c.mp3 with ".mp3" gives 2.
        mCurrentExtension = params[1];
        Integer tracksSize = 0;
        // A null path skips the walk, so the count stays 0.
        if (mCurrentPath != null) {
            List<File> trackedList = getListFiles(new File(mCurrentPath));
            tracksSize = trackedList.size();
        }
        return tracksSize;
    }

    @Override
    protected void onPostExecute(Integer count) {
        if (onLoadFolderListener != null && !isCancelled()) onLoadFolderListener.onComplete(count);
        super.onPostExecute(count);
    }

    public void setLoadFolderListener(OnLoadFolderListener onLoadFolderListener) {
        this.onLoadFolderListener = onLoadFolderListener;
    }

    public interface OnLoadFolderListener {
        void onComplete(int tracksSize);
    }
}
