/*
 * Fetches a JSON record from a web service, using an API key, and reports its countryCode field,
 * lower-cased, to a listener. doInBackground formats the service URL with the key from params[0].
 * It runs the HTTP fetch and JSON parse on the task's own executor and waits up to 15 seconds for
 * them. Any failure, including a timeout, is logged and leaves the empty default, so the listener
 * then receives an empty string. onCancelled cancels the pending fetch with interruption.
 */
package com.renrovan.tubik.tools.task;

import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.HttpTools;
import com.renrovan.tubik.tools.Logger;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class GetCountryByIPTask extends AsyncTask<String, Void, String> {
    private static final String IP_URI = "http://api.ipinfodb.com/v3/ip-country/?key=%s&format=json";
    private final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    private Future<String> mFuture;
    OnResultListener onResultListener;

    @Override
    protected String doInBackground(String... params) {
        String key = params[0];
        String countryCode = "";
        try {
            final String link = String.format(IP_URI, key);
            mFuture = executor.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    String json = HttpTools.getContent(link);
                    JSONObject jsonObject = new JSONObject(json);
                    // JSONObject.get throws if a field is absent, and that error ends as the empty
                    // result.
                    Logger.info(this, ((String) jsonObject.get("ipAddress")));
                    return (String) jsonObject.get("countryCode");
                }
            });
            // A TimeoutException after 15 seconds falls into the catch like any other error.
            countryCode = mFuture.get(15, TimeUnit.SECONDS);
        } catch (Exception ex) {
            Logger.debug(GetCountryByIPTask.this, ex);
        }
        return countryCode;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mFuture != null)
            mFuture.cancel(true);
    }

    @Override
    protected void onPostExecute(String code) {
        if (onResultListener != null) {
            // Locale.US keeps lower-casing independent of the device locale, so "IT" always
            // becomes "it" and never takes a dotless i.
            onResultListener.onComplete(code.toLowerCase(Locale.US));
        }
        super.onPostExecute(code);
    }

    public void setOnResultListener(OnResultListener onResultListener) {
        this.onResultListener = onResultListener;
    }

    public interface OnResultListener {
        void onComplete(String countryCode);
    }
}
