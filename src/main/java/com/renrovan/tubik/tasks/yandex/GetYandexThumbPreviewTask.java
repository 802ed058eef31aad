/*
 * Downloads the preview image of one Yandex Disk item into a local thumbnail folder and reports
 * the saved file's absolute path through OnResultListener. doInBackground builds the target
 * directory from the app's thumb folder plus Tools.getFilePath of the item's remote path, creating
 * it if needed. It then replaces any existing file of the same name and fetches the item's preview
 * into it. Failures are only logged, so the listener receives null rather than an error callback.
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
import com.yandex.disk.rest.RestClient;
import com.yandex.disk.rest.exceptions.ServerException;
import com.yandex.disk.rest.exceptions.http.HttpCodeException;

import java.io.File;
import java.io.IOException;

public class GetYandexThumbPreviewTask extends AsyncTask<YandexDiskItem, String, String> {

    private Credentials mCredentials;

    private MusicApp mApp;

    public GetYandexThumbPreviewTask(Credentials credentials, Context ctx) {
        mCredentials = credentials;
        mApp = (MusicApp) ctx.getApplicationContext();
    }

    OnResultListener onResultListener;

    @Override
    protected String doInBackground(YandexDiskItem... params) {
        String path = null;
        YandexDiskItem item = params[0];

        try {

            RestClient client = RestClientUtil.getInstance(mCredentials);
            String filePath = Tools.getFilePath(item.getPath());
            String localaPath = mApp.getYandexDiskThumbFolder() + filePath;

            // The fetch runs only if no old file exists or deleting it succeeded; a failed delete
            // skips the download and leaves path null.
            boolean startDownload = true;

            File downloadDirectory = new File(localaPath);
            if (!downloadDirectory.exists())
                downloadDirectory.mkdirs();

            File result = new File(localaPath, item.getName());
            if (result.exists()) {
                startDownload = result.delete();
            }
            if (startDownload) {
                client.downloadFilePreview(item.getPreview(), result, null);
                if (result != null) {
                    path = result.getAbsolutePath();
                }
            }
        } catch (HttpCodeException ex) {
            Logger.debug(this, ex);
        } catch (IOException | ServerException e) {
            Logger.debug(this, e);
        }

        // Null here means either a caught exception or an old file that could not be deleted;
        // onPostExecute passes it to the listener unchanged.
        return path;
    }

    @Override
    protected void onPostExecute(String path) {
        super.onPostExecute(path);
        if (onResultListener != null)
            onResultListener.onComplete(path);
    }

    public void setOnResultListener(OnResultListener listener) {
        onResultListener = listener;
    }

    public static interface OnResultListener {
        void onComplete(String path);
    }
}
