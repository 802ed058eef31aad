/*
 * Creates a folder at the given Yandex Disk path with a client built from the stored credentials,
 * then reports success through onComplete or the caught exception through onError. doInBackground
 * records any HTTP, server or I/O failure in mException and returns false, and onPostExecute picks
 * the callback from that flag.
 */
package com.renrovan.tubik.tasks.yandex;

import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.yandex.Credentials;
import com.renrovan.tubik.tools.yandex.RestClientUtil;
import com.yandex.disk.rest.RestClient;
import com.yandex.disk.rest.exceptions.ServerException;
import com.yandex.disk.rest.exceptions.http.HttpCodeException;

import java.io.IOException;

public class YDCreateFolderTask extends AsyncTask<Void, Void, Boolean> {

    private final Credentials mCredentials;
    private final String mPath;
    /**
     * Set only when doInBackground fails; every false result comes with it set, so the failure
     * branch in onPostExecute reaches onError whenever a listener is present.
     */
    private Exception mException;

    public YDCreateFolderTask(Credentials credentials, String path) {
        mCredentials = credentials;
        mPath = path;
    }

    OnResultListener onResultListener;

    @Override
    protected Boolean doInBackground(Void... params) {

        try {
            RestClient client = RestClientUtil.getInstance(mCredentials);
            client.makeFolder(mPath);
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
                onResultListener.onComplete();
        } else if (mException != null) {
            if (onResultListener != null)
                onResultListener.onError(mException);
        }
    }

    public void setOnResultListener(OnResultListener listener) {
        onResultListener = listener;
    }

    public static interface OnResultListener {
        void onComplete();

        void onError(Exception e);
    }
}
