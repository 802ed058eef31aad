/*
 * Searches VK communities for the query from the launching intent. It titles the screen, saves the
 * query to recent search suggestions and, on a fresh start, shows a fragment with the results. VK
 * SDK lifecycle and activity-result calls are forwarded through VKUIHelper.
 */
package com.renrovan.tubik.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.Window;

import com.renrovan.tubik.R;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.ui.fragment.VKSearchGroupFragment;
import com.vk.sdk.VKUIHelper;

public class VKSearchGroup extends BaseActivity {
	/**
	 * A different request code from the 1000 used by VKSearch and VKPhotoSlideshow.
	 */
	public static final int REQUEST_UPDATE = 1001;

	private String mQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate and setContentView, which add the window content.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vksearch_group);
		// The query comes from the standard search extra; the title is set only when an intent
		// exists.
		if (mQuery == null) {
			Intent intent = getIntent();
			if (intent != null) {
				mQuery = intent.getStringExtra(SearchManager.QUERY);
				restoreTitle();
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setSubtitle(mQuery);
		}
		// A null query is skipped; an error from the suggestion provider is only logged.
		saveQueryToRecent(mQuery);
		if (savedInstanceState == null) {
			// On recreation the fragment manager restores the existing fragment, so a new one is
			// added only on a fresh start.
			replaceFragment(VKSearchGroupFragment.newInstance(mQuery));
		}
	}

	private void saveQueryToRecent(String query) {
		if (query != null) {
			try {
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
						"com.renrovan.tubik.tools.CustomSuggestionProvider", 1);
				suggestions.saveRecentQuery(query, null);
			} catch (Exception ex) {
				Logger.debug(this, ex);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		VKUIHelper.onResume(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			try {
				VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
				// After the VK SDK handles a result, a successful result restarts this screen with
				// the same query so the search runs again.
				if (resultCode == Activity.RESULT_OK) {
					finish();
					Intent intent = getIntent();
					intent.putExtra(SearchManager.QUERY, mQuery);
					startActivity(intent);
				}
			} catch (Exception ex) {
				Logger.error(this, ex);
			}
		}
	}

	@Override
	protected void onDestroy() {
		VKUIHelper.onDestroy(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.vk_search_group, menu);
		return true;
	}

	private void restoreTitle() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.title_short_activity_vk_search_group));
			actionBar.setSubtitle(mQuery);
		}
		supportInvalidateOptionsMenu();
	}
}
