/*
 * Turns a raw server response body into a ZException when the body signals an error, and carries a
 * numeric error code with the message. Callers pass the body to check. It returns normally for
 * non-empty JSON that has neither an error object nor the captcha code, and any other outcome,
 * unparseable JSON included, surfaces as a ZException.
 */
package com.renrovan.tubik.model;

import com.renrovan.tubik.tools.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ZException extends Exception {
	private static final long serialVersionUID = -9132597113150709664L;
	public static final int NO_DATA = 555;
	public static final int EXPIRED_TOKEN = 4;
	
	private static final int ERROR_CAPTCHA = 403;
	private static final String ERROR_TOKEN = "error";
	private static final String CODE_TOKEN = "code";
	private static final String MSG_TOKEN = "text";

	protected int mErrorCode;
	public ZException(){}
	public ZException(int error_code, String msg)
	{
		super(msg);
		mErrorCode = error_code;
	}

	/**
	 * Example: {"code":"403","text":"t"} throws code 403 with message t, while {"code":"200"}
	 * returns normally. An empty string throws NO_DATA before any parsing.
	 */
	public static void check(String content) throws ZException
	{
		try
		{
			if (content.length() == 0)
				throw new ZException(NO_DATA, "Server did not return any response. Try later.");
			
			JSONObject jObj = new JSONObject(content);
			if (jObj.has(ERROR_TOKEN))
			{
				// The error value is itself parsed as JSON text that holds code and text keys.
				JSONObject json = new JSONObject(jObj.getString(ERROR_TOKEN));
				int code = Integer.parseInt(json.getString(CODE_TOKEN));
				String message = json.getString(MSG_TOKEN);
					throw new ZException(code, message);
			}
			else if (jObj.has(CODE_TOKEN))
			{
				int code = Integer.parseInt(jObj.getString(CODE_TOKEN));
				
				if (code == ERROR_CAPTCHA) {
					String message = jObj.getString(MSG_TOKEN);
					throw new ZException(code, message);
				}
			}
		} catch (JSONException e) {
			Logger.error(new ZException(), "JSON parser error parsing data " + e.toString());
			throw new ZException(NO_DATA, "Server returned an invalid response. Try later.");
		}
	}
	
	public int getErrorCode()
	{
		return mErrorCode;
	}
}
