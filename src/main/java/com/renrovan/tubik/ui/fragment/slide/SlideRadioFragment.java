/*
 * Shows a list of internet radio stations fetched as JSON, and lets the user play or stop a
 * station, pick a stream quality and countries, and switch to favorites only. The first time the
 * fragment becomes active, onUpdateActiveFragment builds the adapter and calls getRadioList. That
 * method builds the request URL from the country list and the resolved quality, and
 * mRadioListCallback fills the adapter from the response. A local broadcast receiver turns status
 * codes into next or previous moves in the adapter, or closes the activity. mAdapter,
 * mIsFavoriteShow and mQuality are shared by these paths, and aq must exist before any list
 * request.
 */
package com.renrovan.tubik.ui.fragment.slide;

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
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.CountryItem;
import com.renrovan.tubik.model.RadioInfo;
import com.renrovan.tubik.tools.Connectivity;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.ui.AppDialog;
import com.renrovan.tubik.ui.adapter.RadioListAdapter;
import com.renrovan.tubik.ui.fragment.BaseFragment;
import com.renrovan.tubik.ui.view.SelectCountryDialog;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SlideRadioFragment extends BaseFragment {
	
	/**
	 * Page number sent with every list request; it starts at 1.
	 */
	private int mCurrentPage = 1;
	private RadioListAdapter mAdapter;
	/**
	 * True while the adapter shows favorites only; it picks the menu icon and is reset to false by
	 * every new list request.
	 */
	private boolean mIsFavoriteShow;
	/***
	 * Broadcast receiver for status actions from the radio service
	 */
	private BroadcastReceiver mMessageReceiver;
	private LocalBroadcastManager mBroadcastManager;
	private AQuery aq;
	private ProgressBar pbLoad;
	private ListView lv;
	private TextView tvNotFound;
	/**
	 * Comma-joined country list sent with the last request.
	 */
	private String mCountries;
	/**
	 * Quality value sent with the last request, already resolved from "auto" where possible;
	 * onResume compares it with a fresh resolution.
	 */
	private String mQuality = "auto";
	/**
	 * Lets the saved favorites toggle be applied once, after the first list response.
	 */
	private boolean isFirstRun = true;
	
	/**
	 * Static creator
	 * @return SlideRadioFragment
	 */
	public static SlideRadioFragment newInstance() {
		return new SlideRadioFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_slide_radio, container, false);
		if(rootView != null) {
			pbLoad = (ProgressBar) rootView.findViewById(R.id.pbLoad);
			lv = (ListView) rootView.findViewById(R.id.listRadioItems);
			tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getRadioList depends on aq, so list requests must not start before the activity is
		// created.
		aq = new AQuery(getActivity());
	}

	/**
	 * Initialize adapter when fragment created
	 */
	private void initAdapter() {
		mAdapter = new RadioListAdapter(getActivity(), R.layout.row_radio_item);
		lv.setAdapter(mAdapter);
	}

	
	/**
	 * Initialize events for adapter
	 */
	private void initAdapterEvents() {
		mAdapter.setOnItemClickListener(new RadioListAdapter.OnItemClickListener() {

			@Override
			public void onItemLongClick(int position) {

			}

			@Override
			public void onItemClick(int position, RadioInfo radio) {
				// A click on the station that is already playing stops it and clears the
				// selection; any other click, including one on the same station while it is
				// stopped, makes it the app's radio and plays it.
				if (isRadioSameAndStatusPlaying(radio.getStationUrl())) {
					// Stop
					Tools.stopRadio(mApp);
					mAdapter.clearSelected();
				} else {
					// Play
					mApp.setRadio(radio);
					Tools.playRadio(mApp);
					mAdapter.setSelected(radio);
				}
			}
		});
	}

	@Override
	protected void initReceiver() {
		super.initReceiver();
		// Prepare local receiver
		mMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Only broadcasts with the "radio_service" action are handled; a missing status
				// gives -1, and that or any code other than 2, 3 or 8 is ignored.
				if(action != null && action.compareTo("radio_service") == 0) {
					int status = intent.getIntExtra("status", -1);
					switch (status) {
						case 2:
							// Next station
							Logger.info(getActivity(), "RadioPlayer next!");
							if (mAdapter != null) {
								mAdapter.playNext();
							}
							break;
						case 3:
							// Previous station
							Logger.info(getActivity(), "RadioPlayer previous!");
							if (mAdapter != null) {
								mAdapter.playPrevious();
							}
							break;
						case 8:
							// Close the activity
							if (getActivity() != null) {
								getActivity().finish();
							}
							break;
					}
				}

			}
		};

		// Get an instance of the broadcast manager and register the receiver
		mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		// getFilter also accepts the "status" action, but such broadcasts fail the action check in
		// onReceive and do nothing.
		mBroadcastManager.registerReceiver(mMessageReceiver, getFilter());
	}

	@Override
	protected void detachReceiver() {
		super.detachReceiver();
		// Unregister the broadcast receiver
		if (mBroadcastManager != null) {
			mBroadcastManager.unregisterReceiver(mMessageReceiver);
			mBroadcastManager = null;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.radio_inside, menu);
		MenuItem quality = menu.findItem(R.id.action_quality);
		quality.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				chooseQuality();
				return true;
			}
		});
		MenuItem country = menu.findItem(R.id.action_country);
		country.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				chooseCountry();
				return true;
			}
		});
		MenuItem favorite = menu.findItem(R.id.action_favorite);
		// The icon follows mIsFavoriteShow; the favorites methods and getRadioList invalidate the
		// menu so this method runs again and the icon refreshes.
		if(mIsFavoriteShow) {
			favorite.setIcon(R.drawable.ic_action_important);
		} else{
			favorite.setIcon(R.drawable.ic_action_not_important);
		}
		favorite.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				toggleFavorites();
				return true;
			}
		});
	}

	@Override
	protected void onUpdateActiveFragment() {
		super.onUpdateActiveFragment();
		// Update title
		setToolbarTitle(getString(R.string.radio));
		// Set play fragment
		mApp.setCurrentPlayFragment(this);
		// On first activation the adapter is created, wired and loaded; later activations keep the
		// loaded items, rewire the click listener and bind the same adapter to the list again.
		if(mAdapter == null) {
			initAdapter();
			initAdapterEvents();
			getRadioList();
		} else {
			initAdapterEvents();
			lv.setAdapter(mAdapter);
		}
	}
	
	private void toggleFavorites() {
		if(mIsFavoriteShow) {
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
	
	private void showFavorites() {
		mIsFavoriteShow = true;
		mAdapter.showFavorites();
		// The adapter count is checked after switching to favorites; when it is zero the user is
		// told and the view switches back, which also saves false, so an empty favorites view is
		// never kept.
		if(mAdapter.getCount() == 0) {
			Toast.makeText(mApp, R.string.favorite_no_added_radio, Toast.LENGTH_LONG).show();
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

		// The saved value picks the button to pre-check; a value outside these four leaves none
		// checked. The buttons are checked before any listener is attached, so pre-checking starts
		// no request.
		String quality = SettingsManager.getString(mApp, "radio_quality", "auto");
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

		// Each listener dismisses the dialog on both checked and unchecked events, but saves the
		// value and reloads the list only when its own button becomes checked.
		rdAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					SettingsManager.setValue(mApp, "radio_quality", "auto");
					getRadioList();
				}
				dialog.dismiss();
			}
		});

		rd32.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					SettingsManager.setValue(mApp, "radio_quality", "32");
					getRadioList();
				}
				dialog.dismiss();
			}
		});

		rd64.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					SettingsManager.setValue(mApp, "radio_quality", "64");
					getRadioList();
				}
				dialog.dismiss();
			}
		});
		
		rd128.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					SettingsManager.setValue(mApp, "radio_quality", "128");
					getRadioList();
				}
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}

	/**
	 * Choose radio countries
	 */
	public void chooseCountry() {
		// The country dialog opens only while online; otherwise a no-connection toast is shown and
		// nothing else happens.
		if(Tools.isOnline(mApp)) {
			SelectCountryDialog dialog = new SelectCountryDialog();
			dialog.setTitle(getString(R.string.country));
			dialog.setOnChoseListener(new SelectCountryDialog.ChosenListener() {
				@Override
				public void onChoseOK() {
					// Confirming the dialog reloads the list; getRadioList reads the country list
					// again from mApp.
					getRadioList();
				}
			});
			dialog.show(getFragmentManager(), "select_country");
		} else {
			Toast.makeText(mApp, R.string.no_connection, Toast.LENGTH_LONG).show();
		}
	}

	public IntentFilter getFilter() {
		// The filter matches the "radio_service" action and the "status" action.
		IntentFilter f = new IntentFilter("radio_service");
		f.addAction("status");
		return f;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if(mApp != null) {
			// The favorite radio list held by mApp is saved whenever the fragment detaches.
			mApp.saveFavoriteRadioList();
		}
	}

	/**
	 * Handles the radio list response
	 */
	private AjaxCallback<JSONObject> mRadioListCallback = new AjaxCallback<JSONObject>() {
		@Override
		public void callback(String url, JSONObject json, AjaxStatus status) {
			// A null json means the request failed. Code -101 shows the network error string and
			// any other code shows the status message; nothing is shown when the message is null
			// or the fragment has no activity.
			if (json == null) {
				if(status.getMessage() != null && getActivity() != null) {
					if(status.getCode() == -101) {
						Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getActivity(), status.getMessage(), Toast.LENGTH_LONG).show();
					}
					tvNotFound.setVisibility(View.VISIBLE);
				}
			} else {
				try {
					// When the response has no "Stations" key, tvNotFound keeps its current
					// visibility. Each station field is optional, and a missing key leaves that
					// RadioInfo field unset.
					if (json.has("Stations")) {
						JSONArray stationsArr = json.getJSONArray("Stations");
						if (stationsArr.length() > 0) {
							for (int i = 0; i < stationsArr.length(); i++) {
								JSONObject jsonStation = stationsArr.getJSONObject(i);
								RadioInfo radio = new RadioInfo();
								if (jsonStation.has("id")) {
									radio.setId(jsonStation.getString("id"));
								}
								if (jsonStation.has("name")) {
									radio.setName(jsonStation.getString("name"));
								}
								if (jsonStation.has("url")) {
									radio.setStationUrl(jsonStation.getString("url"));
								}
								if (jsonStation.has("quality")) {
									radio.setSpeed(jsonStation.getInt("quality"));
								}
								if (jsonStation.has("image")) {
									radio.setImageLink(jsonStation.getString("image"));
								}
								if (jsonStation.has("country")) {
									radio.setCountry(new CountryItem(jsonStation.getString("country")));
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
			// The progress bar is hidden after every response, success or failure.
			pbLoad.setVisibility(View.GONE);
			if(isFirstRun) {
				// getRadioList has just reset mIsFavoriteShow to false, so toggleFavorites here
				// calls showFavorites when the saved toggle is on.
				if (SettingsManager.isValue(mApp, "toggle_radio_favorites", false)) {
					toggleFavorites();
				}
				isFirstRun = false;
			}
		}
	};

	
	/**
	 * Request radio list
	 */
	private void getRadioList() {
		if(mAdapter != null) {
			// Old items are cleared first so the response replaces the list instead of adding to
			// it.
			mAdapter.clear();
		}
		pbLoad.setVisibility(View.VISIBLE);
		mCountries = getRadioCountryList();
		mQuality = getRadioQuality();
		// Locale.US keeps the %d numbers in ASCII digits whatever the device locale. For page 1,
		// countries "us,de" and quality 64, the query holds page=1&countries=us,de&quality=64
		// followed by the limit.
		String url = String.format(Locale.US, "http://radio.example/android/update/abcmusic/radio/main.php?action=list&page=%d&countries=%s&quality=%s&limit=%d",
				mCurrentPage, mCountries, mQuality, Const.RADIO_TOTAL_ITEMS_30);
		aq.ajax(url, JSONObject.class, mRadioListCallback);
		// The new list is the full list, so the favorites flag is cleared and the menu is rebuilt
		// to show the matching icon.
		mIsFavoriteShow = false;
		if (getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Generate country string
	 * @return country string
	 */
	private String getRadioCountryList() {
		String result = "";
		ArrayList<String> list = mApp.getRadioCountryList();
		// Joins the entries with commas and no trailing comma; ["us","de"] gives "us,de", one
		// entry gives just that entry, and an empty list gives an empty string.
		for(int i = 0; i < list.size(); i++) {
			boolean isLast = (i == list.size() -1);
			result = result + list.get(i) + (isLast ? "" : "," );
		}
		return result;
	}
	
	/**
	 * Get radio quality
	 * @return correct quality
	 */
	private String getRadioQuality() {
		String quality = SettingsManager.getString(mApp, "radio_quality", "auto");
		// "auto" resolves to 128 on Wi-Fi, to 64 on a fast mobile link and to 32 on a slow one.
		// With neither link, "auto" is returned unchanged. Any other saved value is returned as it
		// is.
		if(quality.compareTo("auto") == 0) {
			if(Connectivity.isConnectedWifi(mApp)) {
				quality = "128";
			} else if(Connectivity.isConnectedMobile(mApp)) {
				if(Connectivity.isConnectedFast(mApp)) {
					quality = "64";
				} else {
					quality = "32";
				}
			}
		}
		return quality;
	}
	
	/**
	 * Check selected radio same and is playing state
	 * @param url station url
	 * @return true, if same radio else false
	 */
	private boolean isRadioSameAndStatusPlaying(String url) {
		// Expects mApp to hold a radio with a station URL; true only when the URLs match exactly
		// and that radio is playing.
		return (mApp.getRadio().getStationUrl().compareTo(url) == 0) && (mApp.getRadio().getIsPlaying());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is reloaded only in auto mode and only when the network now resolves to a
		// different quality than the last request used. For example, a list loaded on Wi-Fi sent
		// 128; back on a fast mobile link the quality resolves to 64, so the list is fetched
		// again.
		if(SettingsManager.getString(mApp, "radio_quality", "auto").compareTo("auto") == 0
				&& mQuality.compareTo(getRadioQuality()) != 0) {
			getRadioList();
		}
	}
}
