/*
 * Hosts the disk file list behind an OAuth token kept in settings. On creation it first saves a
 * token from the redirect data, if there is any, and then reads the stored token. With no token it
 * prompts for login; with one it shows the list fragment on a fresh start.
 */
package com.renrovan.tubik.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.fragments.YandexDiskFragment;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.SettingsManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YandexDisk extends BaseActivity {
	public static final String FRAGMENT_TAG = "yandex_disk_list";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yandex_disk);
		
		// returning from the OAuth page with the token in the intent data
		if(getIntent() != null && getIntent().getData() != null)
		{
			onLogin();
		}
		
		// Read after onLogin, so a token just saved from the redirect is seen here and the login
		// prompt is skipped.
		String token = SettingsManager.getString(this, "yandex_disk_token", null);
		// With no token the prompt is shown; with one, the fragment is added only when
		// savedInstanceState is null, since a recreated activity restores its own fragment.
		if(token == null)
			confirmLogin();
		else
			if (savedInstanceState == null)	
				replaceFragment(YandexDiskFragment.newInstance());
	}

	private void onLogin() 
	{
		Uri data = getIntent().getData();
		// The intent is cleared once read, so getIntent no longer returns the redirect data in
		// this instance.
		setIntent(null);
		// Example: a return URL ending in #access_token=abc&expires_in=60 gives group 1 = abc,
		// because the lazy match stops at the first & or at the end.
		Pattern pattern = Pattern.compile("access_token=(.*?)(&|$)"); 
		Matcher matcher = pattern.matcher(data.toString());
		if (matcher.find()){
			String token = matcher.group(1);
			if(!TextUtils.isEmpty(token))
			{
				Logger.debug(this, "onLogin: token received");
				saveToken(token);
			}
			else
			{
				Logger.warning(this, "onRegistrationSuccess: empty token");
			}
		}
		else
		{
			Logger.warning(this, "onRegistrationSuccess: token not found in return url");
		}
	}
	
	private void saveToken(String token) {
		SettingsManager.setValue(this, "yandex_disk_token", token);
		// The stored username is reset to empty alongside each new token.
		SettingsManager.setValue(this, "yandex_disk_username", "");
	}
	
	public void reloadContent()
	{
		FragmentManager fm = getSupportFragmentManager();
		if(fm != null && !isFinishing())
		{
			YandexDiskFragment fragment = (YandexDiskFragment) fm.findFragmentByTag(FRAGMENT_TAG);
			fragment.restartLoader();
		}
	}
	
	/**
	 * Yes opens the authorize page in a browser with response_type=token. No closes the activity,
	 * since the list cannot load without a token.
	 */
	public void confirmLogin() {
		final AppDialog dialog = new AppDialog(YandexDisk.this);
		dialog.setContentView(R.layout.dialog_confirm);
		Button btnYes = (Button) dialog.findViewById(R.id.btnOk);
		Button btnNo = (Button) dialog.findViewById(R.id.btnCancel);
		TextView tvMsg = (TextView) dialog.findViewById(R.id.tvMsg);
		
		btnYes.setText(R.string.yes);
		btnNo.setText(R.string.no);
		tvMsg.setText(R.string.yd_auth_message);
		btnNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		
		btnYes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://oauth.yandex.ru/authorize?response_type=token&client_id=YOUR_CLIENT_ID")));
			}
		});
		dialog.show();
	}
}
