/*
 * Downloads one Yandex Disk file into the app's local Yandex folder, mirroring the remote
 * directory path, and streams progress to a listener. doInBackground reuses an existing local copy
 * whose length equals the item's content length. Otherwise it deletes that copy, publishes
 * START_MARK and downloads, publishing a percentage on each progress update. onProgressUpdate
 * turns START_MARK into onStart and any other value into onProgress, and onPostExecute reports
 * either the stored exception or the result file field. The listener never receives the string
 * doInBackground returns, only the result field.
 */
package com.renrovan.tubik.tasks.yandex;

import android.content.Context;

import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.YandexDiskItem;
import com.renrovan.tubik.tools.yandex.Credentials;
import com.renrovan.tubik.tools.yandex.RestClientUtil;
import com.renrovan.tubik.ui.MusicApp;
import com.yandex.disk.rest.DownloadListener;
import com.yandex.disk.rest.RestClient;
import com.yandex.disk.rest.exceptions.ServerException;
import com.yandex.disk.rest.exceptions.http.HttpCodeException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class YDDownloadItemTask extends AsyncTask<YandexDiskItem, Integer, String> {

    // Progress value that signals the start of the download
    private static final int START_MARK = 999;

    private final Credentials mCredentials;

    private final Context mContext;

    private MusicApp mApp;

    private Exception mException;
    /**
     * Target file, assigned before the transfer begins and read by onPostExecute; if it is still
     * null after a run, a caught exception was recorded before it could be set, so onError is
     * reported instead.
     */
    private File result;

    public YDDownloadItemTask(Credentials credentials, Context ctx) {
        mCredentials = credentials;
        mContext = ctx;
        mApp = (MusicApp) ctx.getApplicationContext();
    }

    OnResultListener onResultListener;

    @Override
    protected String doInBackground(YandexDiskItem... params) {

        YandexDiskItem item;

        try {
            item = params[0];
            RestClient client = RestClientUtil.getInstance(mCredentials);
            String filePath = Tools.getFilePath(item.getPath());
            String localPath = mApp.getYandexDiskLocalFolder() + filePath;

            File downloadDirectory = new File(localPath);
            if (!downloadDirectory.exists())
                downloadDirectory.mkdirs();

            result = new File(localPath, item.getName());
            if (result.exists()) {
                // A cached copy with matching size returns at once, so the listener gets
                // onComplete with that file but no onStart or onProgress; a mismatch, such as a 3
                // MB partial file for a 5 MB item, is deleted and fetched again.
                if (result.length() == item.getContentLength())
                    return result.getAbsolutePath();
                else
                    result.delete();
            }

            publishProgress(START_MARK);

            client.downloadFile(item.getPath(), result, new DownloadListener() {
                @Override
                public OutputStream getOutputStream(boolean b) throws IOException {
                    return null;
                }

                @Override
                public void updateProgress(long loaded, long total) {
                    // Example: 1,048,576 of 4,194,304 bytes gives 0.25 × 100 = 25; while loaded
                    // does not exceed total the value stays within 0 to 100, so it never collides
                    // with START_MARK.
                    int percentage = (int) (((float) loaded / total) * 100f);

                    publishProgress(percentage);
                    super.updateProgress(loaded, total);
                }
            });

        } catch (HttpCodeException ex) {
            Logger.error(mContext, ex);
            mException = ex;
        } catch (IOException | ServerException e) {
            Logger.error(mContext, e);
            mException = e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(String value) {
        super.onPostExecute(value);

        // On error only onError is called; onComplete is not reported for that run even though
        // result is usually already set.
        if (mException != null) {
            if (onResultListener != null)
                onResultListener.onError(mException);
            return;
        }

        if (onResultListener != null && result != null) {
            onResultListener.onComplete(result);
        }
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (values[0] == START_MARK) {
            if (onResultListener != null)
                onResultListener.onStart();
        } else {
            if (onResultListener != null)
                onResultListener.onProgress(values[0]);
        }
    }

    public void setOnResultListener(OnResultListener listener) {
        onResultListener = listener;
    }

    public static interface OnResultListener {
        void onStart();

        void onProgress(int progress);

        void onComplete(File file);

        void onError(Exception exception);
    }
}
