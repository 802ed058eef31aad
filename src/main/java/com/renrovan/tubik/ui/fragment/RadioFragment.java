/*
 * Shows a list of internet radio stations loaded as JSON from a web service, plays or stops a
 * station when it is tapped, and filters the list by country, stream quality or favorites.
 * getRadioList clears the adapter, builds the request from the stored country list and a resolved
 * quality, and mRadioListCallback fills the adapter and hides the progress bar. A local broadcast
 * receiver registered in onActivityCreated passes player next and previous commands to the adapter
 * and finishes the activity on exit. The favorites mode is saved in settings and restored once,
 * after the first list arrives. In onResume, an "auto" quality is resolved again so that a change
 * of network reloads the list.
 */
package com.renrovan.tubik.ui.fragment;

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
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.CountryItem;
import com.renrovan.tubik.model.RadioInfo;
import com.renrovan.tubik.tools.Connectivity;
import com.renrovan.tubik.tools.Const;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.ui.AppDialog;
import com.renrovan.tubik.ui.MainActivity;
import com.renrovan.tubik.ui.adapter.RadioListAdapter;
import com.renrovan.tubik.ui.view.SelectCountryDialog;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioFragment extends BaseFragment {

    /**
     * Page number sent with every list request; nothing in this class changes it, so each request
     * asks for page 1.
     */
    private int mCurrentPage = 1;

    private RadioListAdapter mAdapter;

    private ListView lv;
    private ProgressBar pbLoad;
    private TextView tvNotFound;
    private AQuery aq;

    private LocalBroadcastManager mBroadcastManager;
    private BroadcastReceiver mMessageReceiver;

    /**
     * Country and quality values used by the last request; onResume compares mQuality with a
     * freshly resolved quality to decide whether to reload.
     */
    private String mCountries;
    private String mQuality;
    /**
     * True while the adapter shows only favorites; it picks the menu icon, and every reload resets
     * it to false.
     */
    private boolean mIsFavoriteShow;
    /**
     * Makes the stored favorites mode apply only in the first list callback, not after later
     * reloads.
     */
    private boolean isFirstRun = true;

    public RadioFragment() {
        mQuality = "auto";
    }

    public static RadioFragment newInstance() {
        RadioFragment fragment = new RadioFragment();
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_main_radio, container, false);
        if (rootView != null) {

            pbLoad = (ProgressBar) rootView.findViewById(R.id.pbLoad);
            lv = (ListView) rootView.findViewById(R.id.listRadioItems);
            tvNotFound = (TextView) rootView.findViewById(R.id.tvNotFound);

            mAdapter = new RadioListAdapter(getActivity(), R.layout.row_radio_item);
            mAdapter.setOnItemClickListener(new RadioListAdapter.OnItemClickListener() {

                @Override
                public void onItemClick(final int position, final RadioInfo radio) {

                    // Tapping the station that is current and playing stops it; tapping any other
                    // station, or the current one while stopped, makes it the app's radio and
                    // starts it.
                    if (isRadioSameAndStatusPlaying(radio.getStationUrl())) {
                        Tools.stopRadio(mApp);
                        mAdapter.clearSelected();
                    } else {
                        mApp.setRadio(radio);
                        Tools.playRadio(mApp);
                        mAdapter.setSelected(radio);
                    }
                }

                @Override
                public void onItemLongClick(final int position) {

                }
            });
            lv.setAdapter(mAdapter);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        aq = new AQuery(getActivity());

        // Relies on mAdapter and pbLoad from onCreateView and on aq created just above, so it must
        // come after both.
        getRadioList();

        // If onActivityCreated runs again, the earlier receiver is removed first; otherwise it
        // would stay registered and each broadcast would be handled twice.
        if (mBroadcastManager != null && mMessageReceiver != null) {
            mBroadcastManager.unregisterReceiver(mMessageReceiver);
        }

        mMessageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                // Only the "radio_service" action is handled; broadcasts with the "status" action,
                // which getFilter also admits, do nothing here.
                if (action != null && action.compareTo("radio_service") == 0) {
                    // A missing extra gives -1, which falls to the default branch and is ignored.
                    int status = intent.getIntExtra("status", -1);

                    // Player status codes: 2 = next, 3 = previous, 8 = exit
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
                    default:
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

        MenuItem searchItem = menu.findItem(R.id.action_quality);
        searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                chooseQuality();
                return true;
            }
        });

        MenuItem cloudPlayerItem = menu.findItem(R.id.action_country);
        cloudPlayerItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                chooseCountry();
                return true;
            }
        });

        // supportInvalidateOptionsMenu rebuilds the menu through this method, which is how the
        // icon follows mIsFavoriteShow.
        MenuItem favoriteItem = menu.findItem(R.id.action_favorite);
        if (mIsFavoriteShow) {
            favoriteItem.setIcon(R.drawable.ic_action_important);
        } else {
            favoriteItem.setIcon(R.drawable.ic_action_not_important);
        }
        favoriteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                toggleFavorites();

                return true;
            }
        });
    }

    /**
     * Switches between showing only favorites and showing the full loaded list, based on the
     * current mode.
     */
    private void toggleFavorites() {

        if (mIsFavoriteShow) {
            hideFavorites();
        } else {
            showFavorites();
        }
    }

    /**
     * Leaves favorites mode, refreshes the menu icon and stores false so the next start shows the
     * full list.
     */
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

        // If no favorites exist, a message is shown and hideFavorites undoes the switch, which
        // also stores false, so a later start does not try favorites mode again.
        if (mAdapter.getCount() == 0) {
            Toast.makeText(mApp, R.string.favorite_no_added_radio, Toast.LENGTH_LONG)
                    .show();
            hideFavorites();
        } else {
            SettingsManager.setValue(mApp, "toggle_radio_favorites", true);
            if (getActivity() != null) {
                getActivity().supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Opens a dialog of four quality choices; choosing one stores it under "radio_quality" and
     * reloads the list.
     */
    public void chooseQuality() {

        final AppDialog dialog = new AppDialog(getActivity());
        dialog.setTitle(R.string.quality);
        dialog.setContentView(R.layout.dialog_quality);

        RadioButton rdAuto = (RadioButton) dialog.findViewById(R.id.rdAuto);
        RadioButton rd32 = (RadioButton) dialog.findViewById(R.id.rd32kbit);
        RadioButton rd64 = (RadioButton) dialog.findViewById(R.id.rd64kbit);
        RadioButton rd128 = (RadioButton) dialog.findViewById(R.id.rd128kbit);

        // The stored value is applied before the listeners are attached, so setChecked here fires
        // no listener. An unknown stored value checks nothing.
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

        // The dialog closes on any check change; only a newly checked button writes its value and
        // reloads.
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
     * Needs a connection; when the dialog is confirmed, getRadioList reads the country list from
     * the application object again.
     */
    public void chooseCountry() {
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
            Toast.makeText(mApp, R.string.no_connection, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Matches both the "radio_service" and "status" actions; the receiver acts only on the first.
     */
    public IntentFilter getFilter() {
        final IntentFilter filter = new IntentFilter("radio_service");
        filter.addAction("status");
        return filter;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mBroadcastManager is set only in onActivityCreated, so the null check covers a fragment
        // destroyed before that ran.
        if (mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver(mMessageReceiver);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Saves the favorite station list held by the application object when the fragment leaves
        // its activity.
        if (mApp != null) {
            mApp.saveFavoriteRadioList();
        }
    }

    /**
     * Starts an asynchronous reload; the progress bar shown here is hidden in mRadioListCallback
     * on success and on failure alike.
     */
    private void getRadioList() {

        mAdapter.clear();

        pbLoad.setVisibility(View.VISIBLE);

        mCountries = getRadioCountryList();
        mQuality = getRadioQuality();

        // Locale.US keeps the %d digits ASCII; with page 1, countries "a,b" and quality "64" the
        // query reads page=1&countries=a,b&quality=64 followed by the limit.
        String url = String.format(Locale.US,
                "http://radio-service.example/android/update/abcmusic/radio/main.php?action=list&page=%d&countries=%s&quality=%s&limit=%d",
                mCurrentPage, mCountries, mQuality, Const.RADIO_TOTAL_ITEMS_30);
        aq.ajax(url, JSONObject.class, mRadioListCallback);

        // The adapter now holds no filtered list, so favorites mode is cleared and the menu icon
        // is refreshed.
        mIsFavoriteShow = false;
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Joins the country codes with commas and no trailing comma, e.g. ["a","b","c"] gives "a,b,c";
     * an empty list gives "".
     */
    private String getRadioCountryList() {

        String result = "";
        ArrayList<String> list = mApp.getRadioCountryList();
        for (int i = 0; i < list.size(); i++) {
            boolean isLast = i == list.size() - 1;
            result += list.get(i) + ((isLast) ? "" : ",");
        }

        return result;
    }

    /**
     * Turns "auto" into a bitrate from the current network: Wi-Fi gives "128", fast mobile "64",
     * other mobile "32"; with neither connected it stays "auto". Any other stored value is
     * returned as it is.
     */
    private String getRadioQuality() {
        String quality = SettingsManager.getString(mApp, "radio_quality", "auto");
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

    private AjaxCallback<JSONObject> mRadioListCallback = new AjaxCallback<JSONObject>() {

        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            // With no JSON, a message appears only if the status has one and the fragment is
            // attached; a network error uses the string resource and other errors show the status
            // message itself.
            if (json == null) {
                if (status.getMessage() != null && getActivity() != null) {
                    if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                        Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Toast.makeText(getActivity(), status.getMessage(), Toast.LENGTH_LONG)
                                .show();
                    }

                    tvNotFound.setVisibility(View.VISIBLE);
                }
            } else {
                try {
                    // A reply without "Stations" leaves tvNotFound unchanged; each station field
                    // is optional and is set only when present.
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

            // Runs after both branches, so the progress bar is hidden whatever the reply was.
            pbLoad.setVisibility(View.GONE);

            // On the first result, a stored favorites mode is applied; getRadioList has just set
            // mIsFavoriteShow to false, so toggleFavorites calls showFavorites, which then filters
            // the stations that have just been added.
            if (isFirstRun) {

                if (SettingsManager.isValue(mApp, "toggle_radio_favorites", false)) {
                    toggleFavorites();
                }
                isFirstRun = false;
            }
        }
    };

    /**
     * True only when the given URL equals the current radio's station URL and that radio reports
     * it is playing.
     */
    private boolean isRadioSameAndStatusPlaying(String url) {
        return mApp.getRadio().getStationUrl().compareTo(url) == 0 && mApp.getRadio().getIsPlaying();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only an "auto" setting is checked; e.g. a list loaded at "128" on Wi-Fi and resumed on
        // fast mobile resolves to "64", which differs, so the list reloads.
        if (SettingsManager.getString(mApp, "radio_quality", "auto").compareTo("auto") == 0) {
            if (mQuality.compareTo(getRadioQuality()) != 0) {
                getRadioList();
            }
        }
    }

    /**
     * Casts the host to MainActivity, so attaching to any other activity throws
     * ClassCastException; 4 is passed as this fragment's section number.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(4);
        ((MainActivity) activity).restoreActionBar();
    }
}
