/*
 * Shows a list of online radio stations fetched from a JSON endpoint and lets the user play, stop
 * and filter them. getRadioList resolves the country and quality settings into a request URL, and
 * mRadioListCallback fills RadioListAdapter from the response. Tapping a row either starts that
 * station through the application object or stops it if it is already playing. Options-menu items
 * open the quality and country dialogs, which reload the list, or toggle a favorites-only view
 * whose state is persisted and restored after the first load. A local broadcast receiver lets the
 * player service step to the next or previous station or close the activity.
 */
package com.renrovan.tubik.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.renrovan.tubik.R;
import com.renrovan.tubik.adapters.RadioListAdapter;
import com.renrovan.tubik.tools.Connectivity;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.CountryItem;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.RadioInfo;
import com.renrovan.tubik.tools.SettingsManager;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.ui.AppDialog;
import com.renrovan.tubik.ui.MainActivity;
import com.renrovan.tubik.ui.view.SelectCountryDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioFragment extends BaseFragment {

	private ProgressBar pbLoad;
	private ListView lv;
	private TextView tvNotFound;

	private RadioListAdapter mAdapter;
	/**
	 * Page number sent with each request; nothing in this class changes it, so every request asks
	 * for page 1.
	 */
	private int mCurrentPage = 1;
	/**
	 * Countries and quality actually sent in the last request; onResume compares mQuality against
	 * a freshly resolved value to detect connectivity changes.
	 */
	private String mCountries;
	private String mQuality = "auto";

	private AQuery aq;

	private LocalBroadcastManager mBroadcastManager;
	private BroadcastReceiver mMessageReceiver;

	private boolean mIsFavoriteShow;

	/**
	 * Cleared after the first list response so that the saved favorites toggle is applied only
	 * once, not after every reload.
	 */
	private boolean isFirstRun = true;

	public static RadioFragment newInstance() {
		RadioFragment fragment = new RadioFragment();
		return fragment;
	}

	public RadioFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_main_radio,
				container, false);
		if (rootView != null) {
			pbLoad = (ProgressBar) rootView.findViewById(R.id.pbLoad);
			lv = (ListView) rootView.findViewById(R.id.listRadioItems);
			tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound);

			mAdapter = new RadioListAdapter(getActivity(),
					R.layout.row_radio_item);
			mAdapter.setOnItemClickListener(new RadioListAdapter.OnItemClickListener() {

				@Override
				public void onItemLongClick(int position) {
				}

				@Override
				public void onItemClick(int position, RadioInfo radio) {
					// Same URL and playing means a second tap on the active station, so it stops
					// playback and clears the highlight; any other tap switches the application's
					// current radio before playing it.
					if (isRadioSameAndStatusPlaying(radio.getStationUrl())) {
						Tools.stopRadio(mApp);
						mAdapter.clearSelected();
					} else {
						mApp.setRadio(radio);
						Tools.playRadio(mApp);
						mAdapter.setSelected(radio);
					}
				}
			});
			lv.setAdapter(mAdapter);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// aq must exist before getRadioList, which issues the request through it.
		aq = new AQuery(getActivity());
		getRadioList();

		mMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The filter also accepts the "status" action, but only "radio_service" intents
				// are handled here.
				if (action != null
						&& action.compareTo("radio_service") == 0) {
					int status = intent
							.getIntExtra("status", -1);
					// Only statuses 2, 3 and 8 are acted on; the -1 default for a missing extra
					// and any other value fall through with no effect.
					switch (status) {
					case 2:
						Logger.info(getActivity(), "RadioPlayer next!");
						mAdapter.playNext();
						break;
					case 3:
						Logger.info(getActivity(), "RadioPlayer previous!");
						mAdapter.playPrevious();
						break;
					case 8:
						if (getActivity() != null) {
							getActivity().finish();
						}
						break;
					}
				}
			}
		};

		mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		mBroadcastManager.registerReceiver(mMessageReceiver, getFilter());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.radio_inside, menu);
		MenuItem qualityItem = menu.findItem(R.id.action_quality);
		qualityItem
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						chooseQuality();
						return true;
					}
				});
		MenuItem countryItem = menu.findItem(R.id.action_country);
		countryItem
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						chooseCountry();
						return true;
					}
				});
		MenuItem favoriteItem = menu.findItem(R.id.action_favorite);
		// The icon reflects mIsFavoriteShow at the time the menu is built, which is why the
		// favorites methods and getRadioList invalidate the options menu after changing the flag.
		if (mIsFavoriteShow) {
			favoriteItem.setIcon(R.drawable.ic_action_important);
		} else {
			favoriteItem.setIcon(R.drawable.ic_action_not_important);
		}
		favoriteItem
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						toggleFavorites();
						return true;
					}
				});
	}

	private void toggleFavorites() {
		if (mIsFavoriteShow) {
			hideFavorites();
		} else {
			showFavorites();
		}
	}

	private void hideFavorites() {
		mIsFavoriteShow = false;
		mAdapter.hideFavorites();
		if (getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}
		SettingsManager.setValue(mApp, "toggle_radio_favorites", false);
	}

	/**
	 * Switches the adapter to favorites first and then checks its count: if nothing is left, it
	 * shows a toast and reverts through hideFavorites, which also stores false, so an empty
	 * favorites view is never persisted as on.
	 */
	private void showFavorites() {
		mIsFavoriteShow = true;
		mAdapter.showFavorites();
		if (mAdapter.getCount() == 0) {
			Toast.makeText(mApp, R.string.favorite_no_added_radio,
					Toast.LENGTH_LONG).show();
			hideFavorites();
		} else {
			SettingsManager.setValue(mApp, "toggle_radio_favorites", true);
			if (getActivity() != null) {
				getActivity().supportInvalidateOptionsMenu();
			}
		}
	}

	public void chooseQuality() {
		final AppDialog dialog = new AppDialog(getActivity());
		dialog.setTitle(R.string.quality);
		dialog.setContentView(R.layout.dialog_quality);
		RadioButton rdAuto = (RadioButton) dialog.findViewById(R.id.rdAuto);
		RadioButton rd32 = (RadioButton) dialog.findViewById(R.id.rd32kbit);
		RadioButton rd64 = (RadioButton) dialog.findViewById(R.id.rd64kbit);
		RadioButton rd128 = (RadioButton) dialog.findViewById(R.id.rd128kbit);
		// Mark the current choice before listeners are attached, so it does not trigger a reload
		String quality = SettingsManager.getString(mApp, "radio_quality",
				"auto");
		switch (quality) {
		case "auto":
			rdAuto.setChecked(true);
			break;
		case "32":
			rd32.setChecked(true);
			break;
		case "64":
			rd64.setChecked(true);
			break;
		case "128":
			rd128.setChecked(true);
			break;
		}
		// Selecting a new button fires this listener with true on the new choice and with false on
		// the one being unchecked; only the true call saves and reloads, while both dismiss the
		// dialog.
		rdAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					SettingsManager.setValue(mApp, "radio_quality",
							"auto");
					getRadioList();
				}
				dialog.dismiss();
			}
		});
		rd32.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					SettingsManager.setValue(mApp, "radio_quality", "32");
					getRadioList();
				}
				dialog.dismiss();
			}
		});
		rd64.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					SettingsManager.setValue(mApp, "radio_quality", "64");
					getRadioList();
				}
				dialog.dismiss();
			}
		});
		rd128.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					SettingsManager.setValue(mApp, "radio_quality", "128");
					getRadioList();
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public void chooseCountry() {
		// The country dialog is opened only while online; after the user confirms, the list is
		// reloaded so the new country selection is used.
		if (Tools.isOnline(mApp)) {
			SelectCountryDialog dialog = new SelectCountryDialog();
			dialog.setTitle(getString(R.string.country));
			dialog.setOnChoseListener(new SelectCountryDialog.ChosenListener() {
				@Override
				public void onChoseOK() {
					getRadioList();
				}
			});
			dialog.show(getFragmentManager(), "select_country");
		} else {
			Toast.makeText(mApp, R.string.no_connection, Toast.LENGTH_LONG)
					.show();
		}
	}

	public IntentFilter getFilter() {
		IntentFilter filter = new IntentFilter("radio_service");
		filter.addAction("status");
		return filter;
	}

	/**
	 * Unregisters the receiver registered in onActivityCreated; the null check covers a fragment
	 * destroyed before that method ran.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBroadcastManager != null)
			mBroadcastManager.unregisterReceiver(mMessageReceiver);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Favorites toggled in the adapter are written out when the fragment leaves its activity.
		if (mApp != null) {
			mApp.saveFavoriteRadioList();
		}
	}

	/**
	 * Each call discards the current rows and shows the progress bar until mRadioListCallback
	 * hides it. It also resets the favorites view to off, so any reload from quality, country or
	 * onResume returns to the full list.
	 */
	private void getRadioList() {
		mAdapter.clear();
		pbLoad.setVisibility(View.VISIBLE);
		mCountries = getRadioCountryList();
		mQuality = getRadioQuality();

		final String url = String.format("http://app.example/android/update/abcmusic/radio/main.php?action=list&page=%d&countries=%s&quality=%s&limit=%d",
				mCurrentPage, mCountries, mQuality, Const.RADIO_TOTAL_ITEMS_30);
		aq.ajax(url, JSONObject.class, mRadioListCallback);

		mIsFavoriteShow = false;
		if (getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Joins the selected country codes with commas and no trailing separator, e.g. ["ru", "ua"]
	 * gives "ru,ua"; an empty list leaves the countries parameter empty.
	 */
	private String getRadioCountryList() {
		String result = "";
		ArrayList<String> list;
		list = mApp.getRadioCountryList();
		for (int i = 0; i < list.size(); i++) {
			boolean isLast = (i == list.size() - 1);
			result += list.get(i) + (isLast ? "" : ",");
		}
		return result;
	}

	/**
	 * Only "auto" is resolved, based on the current network: Wi-Fi gives "128", fast mobile "64",
	 * other mobile "32". With neither network connected, "auto" is returned unchanged; a fixed
	 * setting such as "64" is returned as is.
	 */
	private String getRadioQuality() {
		String quality = SettingsManager.getString(mApp, "radio_quality",
				"auto");
		if (quality.compareTo("auto") == 0) {
			if (Connectivity.isConnectedWifi(mApp)) {
				quality = "128";
			} else if (Connectivity.isConnectedMobile(mApp)) {
				if (Connectivity.isConnectedFast(mApp)) {
					quality = "64";
				} else {
					quality = "32";
				}
			}
		}
		return quality;
	}

	/**
	 * Compares against the application's current radio, so mApp.getRadio() and its station URL
	 * must be non-null when a row is tapped.
	 */
	private boolean isRadioSameAndStatusPlaying(String url) {
		return mApp.getRadio().getStationUrl().compareTo(url) == 0
				&& mApp.getRadio().getIsPlaying();
	}

	private AjaxCallback<JSONObject> mRadioListCallback = new AjaxCallback<JSONObject>() {

		@Override
		public void callback(String url, JSONObject json, AjaxStatus status) {
			// With no JSON, the "not found" text is shown only when a status message exists and
			// the fragment still has an activity; code -101 gets a localized message instead of
			// the raw one.
			if (json == null) {
				if (status.getMessage() != null && getActivity() != null) {
					if (status.getCode() == -101) { // Network error
						Toast.makeText(getActivity(), R.string.network_error,
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getActivity(), status.getMessage(),
								Toast.LENGTH_LONG).show();
					}
					tvNotFound.setVisibility(View.VISIBLE);
				}
			} else {
				try {
					// Each station key is optional; a missing key leaves that RadioInfo field
					// unset. A parse error stops the loop and is only logged, so stations added
					// before it stay in the list.
					if (json.has("Stations")) {
						JSONArray stationsArr = json.getJSONArray("Stations");
						if (stationsArr.length() > 0) {
							for (int i = 0; i < stationsArr.length(); i++) {
								JSONObject jsonStation = stationsArr
										.getJSONObject(i);
								RadioInfo radio = new RadioInfo();
								if (jsonStation.has("id")) {
									radio.setId(jsonStation.getString("id"));
								}
								if (jsonStation.has("name")) {
									radio.setName(jsonStation
											.getString("name"));
								}
								if (jsonStation.has("url")) {
									radio.setStationUrl(jsonStation
											.getString("url"));
								}
								if (jsonStation.has("quality")) {
									radio.setSpeed(jsonStation
											.getInt("quality"));
								}
								if (jsonStation.has("image")) {
									radio.setImageLink(jsonStation
											.getString("image"));
								}
								if (jsonStation.has("country")) {
									radio.setCountry(new CountryItem(
											jsonStation.getString("country")));
								}
								mAdapter.add(radio);
							}
							tvNotFound.setVisibility(View.GONE);
						} else {
							tvNotFound.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception ex) {
					Logger.debug(this, ex);
				}
			}
			// Reached on every path, including errors, so the progress bar started by getRadioList
			// is always hidden.
			pbLoad.setVisibility(View.GONE);
			if (isFirstRun) {
				if (SettingsManager.isValue(mApp,
						"toggle_radio_favorites", false)) {
					toggleFavorites();
				}
				isFirstRun = false;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on return only in "auto" mode, when the network has changed the resolved
		// quality, e.g. the last request used "128" over Wi-Fi and the device is now on slow
		// mobile, which resolves to "32".
		if (SettingsManager.getString(mApp, "radio_quality",
				"auto").compareTo("auto") == 0
				&& mQuality.compareTo(getRadioQuality()) != 0) {
			getRadioList();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity or this cast throws; 4 is passed as this fragment's
		// section number.
		MainActivity main = (MainActivity) activity;
		main.onSectionAttached(4);
		main.restoreActionBar();
	}
}
