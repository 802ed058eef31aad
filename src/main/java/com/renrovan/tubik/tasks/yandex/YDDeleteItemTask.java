/*
 * Deletes a file or folder on Yandex Disk and tells the listener whether it succeeded. The display
 * name and collection flag are not sent to the server; they are only handed back unchanged in
 * onComplete. Failure follows the same pattern as the other tasks: the exception is stored, false
 * is returned, and onPostExecute routes it to onError.
 */
package com.renrovan.tubik.tasks.yandex;

import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.yandex.Credentials;
import com.renrovan.tubik.tools.yandex.RestClientUtil;
import com.yandex.disk.rest.RestClient;
import com.yandex.disk.rest.exceptions.ServerException;
import com.yandex.disk.rest.exceptions.http.HttpCodeException;

import java.io.IOException;

public class YDDeleteItemTask extends AsyncTask<Void, Void, Boolean> {

    private final Credentials mCredentials;
    private final String mPath;
    private final String mDisplayName;
    private final boolean mIsCollection;
    private Exception mException;

    public YDDeleteItemTask(Credentials credentials, String path, String name, boolean isCollection) {
        mCredentials = credentials;
        mPath = path;
        mDisplayName = name;
        mIsCollection = isCollection;
    }

    OnResultListener onResultListener;

    @Override
    protected Boolean doInBackground(Void... params) {

        try {
            RestClient client = RestClientUtil.getInstance(mCredentials);
            // Any HTTP, server or I/O exception thrown here makes the task return false with the
            // exception kept for onError.
            client.delete(mPath, false);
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
                onResultListener.onComplete(mIsCollection, mDisplayName);
        } else if (mException != null) {
            if (onResultListener != null)
                onResultListener.onError(mException);
        }
    }

    public void setOnResultListener(OnResultListener listener) {
        onResultListener = listener;
    }

    public static interface OnResultListener {
        void onComplete(boolean isCollection, String displayName);

        void onError(Exception e);
    }
}
