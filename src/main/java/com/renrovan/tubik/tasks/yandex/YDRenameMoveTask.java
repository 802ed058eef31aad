/*
 * Moves a Yandex Disk resource from a source path to a destination path, which covers renaming as
 * well as moving since both are a change of path. Success reports the destination path through
 * onComplete; any caught client exception is stored and passed to onError.
 */
package com.renrovan.tubik.tasks.yandex;

import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.yandex.Credentials;
import com.renrovan.tubik.tools.yandex.RestClientUtil;
import com.yandex.disk.rest.RestClient;
import com.yandex.disk.rest.exceptions.ServerException;
import com.yandex.disk.rest.exceptions.http.HttpCodeException;

import java.io.IOException;

public class YDRenameMoveTask extends AsyncTask<Void, Void, Boolean> {
    private final String mDstPath;
    private final String mSrcPath;
    private final Credentials mCredentials;
    private Exception mException;

    public YDRenameMoveTask(Credentials credentials, String src, String dst) {
        mCredentials = credentials;
        mSrcPath = src;
        mDstPath = dst;
    }

    OnResultListener onResultListener;

    @Override
    protected Boolean doInBackground(Void... params) {

        try {

            RestClient client = RestClientUtil.getInstance(mCredentials);
            // Any HTTP, server or I/O exception thrown here makes the task return false with the
            // exception stored for onPostExecute.
            client.move(mSrcPath, mDstPath, false);
        } catch (HttpCodeException ex) {
            mException = ex;
            return false;
        } catch (IOException | ServerException e) {
            mException = e;
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean res) {
        super.onPostExecute(res);
        if (res) {
            if (onResultListener != null)
                onResultListener.onComplete(mDstPath);
        } else if (mException != null) {
            if (onResultListener != null)
                onResultListener.onError(mException);
        }
    }

    public void setOnResultListener(OnResultListener listener) {
        onResultListener = listener;
    }

    public static interface OnResultListener {
        void onComplete(String path);

        void onError(Exception e);
    }
}
