/*
 * Exchanges a login and password for an access token off the UI thread, using the password grant
 * of the OAuth token endpoint. doInBackground records any failure in mVKError instead of throwing.
 * onPostExecute then reads that field and calls either onReceiveNewToken or onFail on the listener
 * set beforehand.
 */
package com.vk.ex;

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
	private VKError mVKError;	
	protected OnDirectVKAuthExistsListener mDirectVKAuthListener;
	private String scope;
	
	@Override
	protected VKAccessToken doInBackground(String... params) {
		VKAccessToken token = null;
		
		// params must hold the login at index 0 and the password at index 1. Both are encoded
		// before they go into the query string.
		String login = params[0];
		String password = params[1];
		String scope = VKStringJoiner.join(Const.VK_SCOPE, ",");
		login = HttpTools.encodeForUTF8(login);
		password = HttpTools.encodeForUTF8(password);
		
		String url = String.format("https://oauth.vk.com/token?grant_type=password&scope=%s&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&username=%s&password=%s",
				scope, login, password);  
		
		try {
			String content = HttpTools.getContent(url);
			
			if(content != null && content.length() != 0){
				JSONObject json = new JSONObject(content);
				
				// A body with an error key yields ERROR_DIRECT_AUTH, with the error as the reason
				// and the optional description as the message. Any other JSON is taken as the
				// token response.
				if(json.has("error"))
				{
					mVKError = new VKError(VKApiConstEx.ERROR_DIRECT_AUTH);
					mVKError.errorReason = json.getString("error");
					
					if(json.has("error_description"))
						mVKError.errorMessage = json.getString("error_description");
				}
				else
				{
					token = VKAccessToken.tokenFromParameters(toMap(json));
				}
			}
			else
			{
				mVKError = new VKError(VKApiConstEx.ERROR_DIRECT_AUTH_EMPTY_RESPONSE);
			}
			
		} catch (Exception e) {
			// Network and JSON failures alike map to ERROR_DIRECT_AUTH, and the exception text is
			// kept as the message.
			mVKError = new VKError(VKApiConstEx.ERROR_DIRECT_AUTH);
			mVKError.errorMessage = e.getMessage();
			Logger.debug(this, e);
		}
		
		return token;
	}
    /**
     * Every value is turned into a string, e.g. {"expires_in":86400} gives "86400", since
     * tokenFromParameters takes a string map.
     */
    public static Map<String, String> toMap(JSONObject object) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            map.put(key, String.valueOf(object.get(key)));
        }
        return map;
    }
	
	@Override
	protected void onPostExecute(VKAccessToken vkAccessToken) {
		super.onPostExecute(vkAccessToken);
		// With no listener set, the result is dropped silently.
		if(mVKError == null)
		{
			if(mDirectVKAuthListener != null)
				mDirectVKAuthListener.onReceiveNewToken(vkAccessToken);
			
		}
		else
		{
			if(mDirectVKAuthListener != null)
				mDirectVKAuthListener.onFail(mVKError);
		}
	}
	
	public void setOnDirectVKExistsListener(OnDirectVKAuthExistsListener l) {
		mDirectVKAuthListener = l;
	}
	
	public interface OnDirectVKAuthExistsListener {
		abstract void onReceiveNewToken(VKAccessToken vkAccessToken);
		abstract void onFail(VKError error);
	}
}
