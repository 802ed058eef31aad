/*
 * Publishes or unpublishes a Yandex Disk resource depending on the constructor flag and hands the
 * Link the client returns to the listener. Errors from the client are stored in mException and
 * signalled by a null result, which onPostExecute turns into onError.
 */
package com.renrovan.tubik.tasks.yandex;

import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.yandex.Credentials;
import com.renrovan.tubik.tools.yandex.RestClientUtil;
import com.yandex.disk.rest.RestClient;
import com.yandex.disk.rest.exceptions.ServerException;
import com.yandex.disk.rest.exceptions.http.HttpCodeException;
import com.yandex.disk.rest.json.Link;

import java.io.IOException;

public class YDMakePublicTask extends AsyncTask<Void, Void, Link> {

    private final Credentials mCredentials;
    private final String mPath;
    /**
     * True calls publish and false calls unpublish; it is fixed at construction, so one task
     * performs exactly one of the two.
     */
    private boolean makePublicOrExpire;
    private Exception mException;

    public YDMakePublicTask(Credentials credentials, String path, boolean makePublic) {
        mCredentials = credentials;
        mPath = path;
        makePublicOrExpire = makePublic;
    }

    OnResultListener onResultListener;

    @Override
    protected Link doInBackground(Void... params) {

        try {

            RestClient client = RestClientUtil.getInstance(mCredentials);
            return makePublicOrExpire ? client.publish(mPath) : client.unpublish(mPath);
        } catch (HttpCodeException ex) {
            mException = ex;
        } catch (IOException | ServerException e) {
            mException = e;
        }
        // Reached only after a caught exception, so a null returned from this point always comes
        // with mException set.
        return null;
    }

    @Override
    protected void onPostExecute(Link res) {
        super.onPostExecute(res);
        // A null Link with no stored exception triggers neither callback.
        if (res != null) {
            if (onResultListener != null)
                onResultListener.onComplete(res);
        } else if (mException != null) {
            if (onResultListener != null)
                onResultListener.onError(mException);
        }
    }

    public void setOnResultListener(OnResultListener listener) {
        onResultListener = listener;
    }

    public static interface OnResultListener {
        void onComplete(Link l);

        void onError(Exception e);
    }
}
