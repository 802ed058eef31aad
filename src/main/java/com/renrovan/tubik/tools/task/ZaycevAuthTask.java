/*
 * Obtains an account token from an external service in two requests. It fetches a base token,
 * appends a salt, MD5-hashes the result, and exchanges both for the real token. It runs on
 * android.os.AsyncTask: onPreExecute cancels when offline, and doInBackground performs the
 * requests. A ZException raised by either response goes through publishProgress to
 * onProgressUpdate, which stores it and logs or reacts to it. onPostExecute then reports success
 * for a non-empty token, or failure with the stored exception.
 */
package com.renrovan.tubik.tools.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.renrovan.tubik.R;
import com.renrovan.tubik.model.ZException;
import com.renrovan.tubik.tools.HttpTools;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receive zaycev.net account token-key
 */
public class ZaycevAuthTask extends AsyncTask<Void, Object, String> {
	/**
	 * JSON key read from both responses.
	 */
	private static final String TAG_TOKEN = "token";
	private static final String BASE_TOKEN_URL = "http://zaycev.net/external/hello";
	/**
	 * The first %s receives the base token, the second its hash.
	 */
	private static final String REAL_TOKEN_URL = "http://zaycev.net/external/auth?code=%s&hash=%s";

	/** ZaycevAuthTask events */
	public interface ZaycevLoginEvent {
		public void onLoginSuccess(String token);

		/**
		 * Call if was zaycev API errors
		 * @param zException 
		 */
		public void onLoginFail(ZException zException);
	}

	/** Event listener */
	protected ZaycevLoginEvent mZaycevLoginListener;
	private Context mContext;
	private ZException mZException;

	
	/**
	 * Constructor
	 * @param ctx - Context
	 */
	public ZaycevAuthTask(Context ctx) {
		mContext = ctx;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// After this cancel, doInBackground returns at once and, as usual for AsyncTask,
		// onPostExecute is not called, so the listener gets no callback when offline.
		if (mContext != null && !Tools.isOnline(mContext))
			cancel(true);
	}

	@Override
	protected String doInBackground(Void... pm) {
		if (isCancelled()) return "";
		String realToken = "";
		try {
			String jsToken = HttpTools.getContent(BASE_TOKEN_URL);
			ZException.check(jsToken);

			// Get base token and hash it
			String baseToken = "";
			String hashData = "";
			try {
				baseToken = (String) new JSONObject(jsToken).get(TAG_TOKEN);
				String data = baseToken + "YOUR_ZAYCEV_SALT";
				hashData = Tools.md5(data);
			} catch (JSONException e) {
				// On a parse failure the second request still goes out, with the defaults left
				// unchanged.
				Logger.error(this,"JSON parser error parsing data " + e.toString());
			}

			// Get real token
			String url = String.format(REAL_TOKEN_URL, baseToken, hashData);
			String jsRealToken = HttpTools.getContent(url);
			ZException.check(jsRealToken);
			try {
				realToken = (String) new JSONObject(jsRealToken).get(TAG_TOKEN);
			} catch (JSONException e) {
				Logger.error(this, "JSON parser error parsing data " + e.toString());
			}
		} catch (ZException e) {
			// Handing the exception to onProgressUpdate records it on the UI thread before
			// onPostExecute runs; the token stays empty.
			publishProgress(e);
		}
		return realToken;
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		if (values[0] instanceof ZException) {
			mZException = (ZException) values[0];
			switch (mZException.getErrorCode()) {
				case ZException.NO_DATA : {
					Logger.warning(this, mZException.getMessage());
					// For NO_DATA, the country is looked up by IP. If the code is "us" and the
					// device is online, a long toast with R.string.us_server_io_error is shown.
					GetCountryByIPTask resolver = new GetCountryByIPTask();
					resolver.setOnResultListener(new GetCountryByIPTask.OnResultListener() {					
						@Override
						public void onComplete(String countryCode) {
							if (Tools.isOnline(mContext) && countryCode
									.compareTo("us") == 0) {
								Toast.makeText(
										mContext,
										mContext.getString(R.string.us_server_io_error),
										Toast.LENGTH_LONG).show();
							}
						}
					});
					resolver.execute(mContext.getString(R.string.infodb_id));
					break;
				}

				default : {
					Logger.debug(this, mZException);
					break;
				}
			}
		}
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(String result) {
		// An empty token with no stored ZException, as after a JSON parse error, triggers neither
		// callback.
		if (result.length() > 0) {
			if (mZaycevLoginListener != null)
				mZaycevLoginListener.onLoginSuccess(result);
		} else if (mZException != null && mZaycevLoginListener != null) {
			mZaycevLoginListener.onLoginFail(mZException);
		}
		super.onPostExecute(result);
	}

	/**
	 * Setup ZaycevAuthTask event listener
	 * @param zaycevLoginListener
	 */
	public void setOnLoginEventListener(ZaycevLoginEvent zaycevLoginListener) {
		mZaycevLoginListener = zaycevLoginListener;
	}
}
