/*
 * Uploads a local file to a Yandex Disk path and forwards start, percentage, completion and error
 * events to a listener. doInBackground publishes START_MARK first and asks the server for an
 * upload Link for the target path. It then sends the file through that link while a
 * ProgressListener publishes percentages and reports this task's cancellation state to the
 * transfer. onProgressUpdate maps START_MARK to onStart and other values to onProgress;
 * onPostExecute reports the stored exception or the local file.
 */
package com.renrovan.tubik.tasks.yandex;

import android.content.Context;

import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.yandex.Credentials;
import com.renrovan.tubik.tools.yandex.RestClientUtil;
import com.renrovan.tubik.ui.MusicApp;
import com.yandex.disk.rest.ProgressListener;
import com.yandex.disk.rest.RestClient;
import com.yandex.disk.rest.exceptions.ServerException;
import com.yandex.disk.rest.exceptions.http.HttpCodeException;
import com.yandex.disk.rest.json.Link;

import java.io.File;
import java.io.IOException;

public class YDUploadItemTask extends AsyncTask<Void, Integer, String> {

    // Progress value that signals the start of the upload
    private static final int START_MARK = 997;

    private final Credentials mCredentials;

    private final Context mContext;

    private MusicApp mApp;


    private Exception mException;

    private final String mServerPath;

    private File mLocalFile;

    public YDUploadItemTask(Credentials credentials, Context ctx, String serverPath, String localFilePath) {
        mCredentials = credentials;
        mContext = ctx;
        mApp = (MusicApp) ctx.getApplicationContext();
        mServerPath = serverPath;
        mLocalFile = new File(localFilePath);
    }

    OnResultListener onResultListener;

    @Override
    protected String doInBackground(Void... params) {
        try {

            // Published before the client and link are obtained, so onStart fires even when the
            // link request fails; the listener then sees onStart followed by onError.
            publishProgress(START_MARK);

            RestClient client = RestClientUtil.getInstance(mCredentials);

            Link link = client.getUploadLink(mServerPath, true);

            client.uploadFile(link, true, mLocalFile, new ProgressListener() {
                @Override
                public void updateProgress(long loaded, long total) {
                    int percentage = (int) (((float) loaded / total) * 100f);
                    publishProgress(percentage);
                }

                @Override
                public boolean hasCancelled() {
                    // Answers the transfer's cancellation check with this task's cancelled state.
                    return isCancelled();
                }
            });
        } catch (HttpCodeException ex) {
            Logger.error(mContext, ex);
            mException = ex;
        } catch (IOException | ServerException e) {
            Logger.error(mContext, e);
            mException = e;
        }

        // Always null; success or failure is carried by mException and mLocalFile, not by this
        // value.
        return null;
    }

    @Override
    protected void onPostExecute(String value) {
        super.onPostExecute(value);

        if (mException != null) {
            if (onResultListener != null)
                onResultListener.onError(mException);
            return;
        }

        // mLocalFile is never null once constructed, so onComplete is always called when no
        // error was reported.
        if (onResultListener != null && mLocalFile != null) {
            onResultListener.onComplete(mLocalFile);
        }
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // 997 lies outside the 0 to 100 range that percentages take while loaded does not exceed
        // total, so the start signal cannot be mistaken for progress.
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
