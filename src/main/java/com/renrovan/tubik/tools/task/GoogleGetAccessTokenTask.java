/*
 * Fetches an OAuth2 access token for a Google account through GoogleAuthUtil and passes it to a
 * listener. The scope is fixed at construction, the account name comes as params[0], and the scope
 * is sent with an "oauth2:" prefix. If the request throws an IOException or GoogleAuthException,
 * the error is logged and the listener receives null.
 */
package com.renrovan.tubik.tools.task;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.renrovan.tubik.tools.AsyncTask;
import com.renrovan.tubik.tools.Logger;

import java.io.IOException;

public class GoogleGetAccessTokenTask extends AsyncTask<String, Void, String> {
    OnLoadTokenListener onLoadTokenListener;
    private final Context mContext;
    private final String mScope;

    public GoogleGetAccessTokenTask(Context ctx, String scope) {
        mContext = ctx;
        mScope = scope;
    }

    @Override
    protected String doInBackground(String... params) {
        String token = null;
        try {
            String accountName = params[0];
            Account account = new Account(accountName, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
            // getToken blocks on the network, which is why it sits in the background step.
            token = GoogleAuthUtil.getToken(mContext, account, "oauth2:" + mScope);
        } catch (IOException | GoogleAuthException e) {
            Logger.debug(mContext, e);
        }
        return token;
    }

    @Override
    protected void onPostExecute(String token) {
        super.onPostExecute(token);
        // Called whether or not a token was obtained, so listeners must handle null.
        if (onLoadTokenListener != null)
            onLoadTokenListener.onComplete(token);
    }

    public void setLoadTokenListener(OnLoadTokenListener onLoadTokenListener) {
        this.onLoadTokenListener = onLoadTokenListener;
    }

    public interface OnLoadTokenListener {
        void onComplete(String token);
    }
}
