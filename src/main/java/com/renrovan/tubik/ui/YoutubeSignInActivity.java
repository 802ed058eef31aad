/*
 * Runs YouTube sign-in in two asynchronous steps. First the system account picker is started,
 * limited to Google accounts. The chosen account name goes to GoogleGetAccessTokenTask with the
 * YouTube scope. Its listener stores the account and token in settings, or shows a failure toast.
 * Every path ends by finishing the activity.
 */
package com.renrovan.tubik.ui;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.tools.task.GoogleGetAccessTokenTask;

/**
 * YouTube sign-in: the user picks a Google account, whose YouTube access token is fetched and
 * stored with the account under "youtube_account_mail" and "youtube_access_token". The result is
 * RESULT_OK only when a token was stored.
 */
public class YoutubeSignInActivity extends BaseActivity {
    private static final int REQUEST_ACCOUNT_PICKER = 1;
    private static final String YOUTUBE_SCOPE = "https://www.googleapis.com/auth/youtube";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_sign_in);
        // Canceled is the default result, so leaving through back, a cancelled picker or a failed
        // token still reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        // The picker is started only on first creation, so a recreated activity does not open a
        // second picker.
        if (savedInstanceState == null) {
            Intent intent = AccountManager.newChooseAccountIntent(null, null,
                    new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE}, false, null, null, null, null);
            startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ACCOUNT_PICKER) {
            // data can be null when the picker is dismissed, so the name is read only when it is
            // present.
            String mail = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (resultCode == RESULT_OK && mail != null) {
                requestToken(mail);
            } else {
                // Any cancelled or empty pick ends the activity with the canceled result.
                finish();
            }
        }
    }

    private void requestToken(final String mail) {
        GoogleGetAccessTokenTask task = new GoogleGetAccessTokenTask(mApp, YOUTUBE_SCOPE);
        task.setLoadTokenListener(new GoogleGetAccessTokenTask.OnLoadTokenListener() {
            @Override
            public void onComplete(String token) {
                // A null token means the fetch failed; nothing is stored and the result stays
                // canceled.
                if (token == null) {
                    Toast.makeText(mApp, R.string.youtube_sign_in_failed, Toast.LENGTH_LONG).show();
                } else {
                    SettingsManager.setValue(mApp, "youtube_account_mail", mail);
                    SettingsManager.setValue(mApp, "youtube_access_token", token);
                    // The result is set before finish so the caller receives RESULT_OK.
                    setResult(RESULT_OK);
                }
                finish();
            }
        });
        // The account name is the task's only argument; the callback arrives later through the
        // listener.
        task.execute(mail);
    }
}
