/*
 * Asks the VK OAuth token endpoint for a token with a username and password, inside
 * doInBackground, and turns the JSON reply into an SDK access token. Failures are recorded in
 * mVKError and never thrown. onPostExecute then calls onFail when an error was recorded and
 * onReceiveNewToken otherwise, and calls nothing when no listener is set, so the listener must be
 * set before the task finishes.
 */
package com.renrovan.tubik.tools.vk;

import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.HttpTools;
import com.renrovan.tubik.tools.Logger;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;
import com.vk.sdk.util.VKStringJoiner;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VKDirectAuthTask extends AsyncTask<String, Void, VKAccessToken> {
    public interface OnDirectVKAuthExistsListener {
        void onReceiveNewToken(VKAccessToken token);
        void onFail(VKError error);
    }

    protected OnDirectVKAuthExistsListener mDirectVKAuthListener;
    private VKError mVKError;
    private String scope;

    @Override
    protected VKAccessToken doInBackground(String... params) {
        VKAccessToken token = null;

        // params[0] is the username and params[1] the password, and both are URL-encoded. A null
        // username stays null.
        String username = params[0] == null ? null : HttpTools.encodeForUTF8(params[0]);
        String password = HttpTools.encodeForUTF8(params[1]);

        // The Const.VK_SCOPE entries are joined with commas into the scope query parameter.
        String scope = VKStringJoiner.join(Const.VK_SCOPE, ",");

        String url = String.format("https://oauth.vk.com/token?grant_type=password&scope=%s&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&username=%s&password=%s", scope, username, password);

        try {
            String content = HttpTools.getContent(url);
            // A null or empty body records code 335 and returns a null token.
            if (content == null || content.length() == 0) {
                mVKError = new VKError(VKApiConstEx.ERROR_DIRECT_AUTH_EMPTY_RESPONSE);
                return token;
            }

            JSONObject json = new JSONObject(content);

            // An "error" key records code 333, with the error string as the reason and the
            // optional error_description as the message.
            if (json.has("error")) {
                mVKError = new VKError(VKApiConstEx.ERROR_DIRECT_AUTH);
                mVKError.errorReason = json.getString("error");
                if (json.has("error_description")) mVKError.errorMessage = json.getString("error_description");
                return token;
            }

            // The SDK builds the token from the reply's top-level fields, each flattened to a
            // string by toMap.
            token = VKAccessToken.tokenFromParameters(toMap(json));

        } catch(Exception ex) {
            // Network and JSON failures also become code 333, carrying the exception message.
            mVKError = new VKError(VKApiConstEx.ERROR_DIRECT_AUTH);
            mVKError.errorMessage = ex.getMessage();
            Logger.debug(this, ex);
        }

        return token;
    }

    /**
     * Maps each top-level key to String.valueOf of its value, so numbers become their decimal text
     * and nested objects their JSON text. An empty object gives an empty map.
     */
    public static Map<String, String> toMap(JSONObject object) throws JSONException {
        Map<String, String> map = new HashMap<>();
        Iterator keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
            String value = String.valueOf(object.get(key));
            map.put(key, value);
        }
        return map;
    }

    @Override
    protected void onPostExecute(VKAccessToken vkAccessToken) {
        super.onPostExecute(vkAccessToken);

        // mVKError decides which callback fires, so the token passed on success is whatever
        // tokenFromParameters returned.
        if (mVKError == null && mDirectVKAuthListener != null) mDirectVKAuthListener.onReceiveNewToken(vkAccessToken);
        else if (mVKError != null && mDirectVKAuthListener != null) mDirectVKAuthListener.onFail(mVKError);
    }

    public void setOnDirectVKExistsListener (OnDirectVKAuthExistsListener listener) {
        mDirectVKAuthListener = listener;
    }
}
