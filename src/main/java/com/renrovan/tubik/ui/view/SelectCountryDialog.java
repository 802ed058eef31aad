/*
 * Loads the radio countries offered by a server into a multi-choice list, and on OK replaces the
 * app's saved radio country list with the adapter's list. onCreateView only finds the views;
 * onActivityCreated sets the title, wires the adapter and buttons, and starts the request. The
 * request's callback fills the adapter and hides the progress bar. The chosen listener is read
 * only when OK is pressed, so it can be set any time before then.
 */
package com.renrovan.tubik.ui.view;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.renrovan.tubik.R;
import com.renrovan.tubik.model.CountryItem;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.adapter.CountryListAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectCountryDialog extends DialogFragment {
    private ChosenListener mChoseListener;
    private String mTitle;
    private CountryListAdapter adapter;
    private ListView lv;
    private Button btnOk;
    private TextView tvTitle;
    private Button btnCancel;
    private TextView tvEmpty;
    private ProgressBar pbLoad;
    private MusicApp mApp;
    private AQuery aq;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog's content is set, which
        // happens after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x88000000));
        View rootView = inflater.inflate(R.layout.dialog_select_country,
                container, false);
        if (rootView != null) {
            lv = (ListView) rootView.findViewById(R.id.listCountry);
            btnOk = (Button) rootView.findViewById(R.id.btnOk);
            btnCancel = (Button) rootView.findViewById(R.id.btnCancel);
            tvTitle = (TextView) rootView.findViewById(R.id.title);
            tvEmpty = (TextView) rootView.findViewById(R.id.empty);
            pbLoad = (ProgressBar) rootView.findViewById(R.id.progressBar);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        aq = new AQuery(getActivity());
        mApp = (MusicApp)getActivity().getApplication();
        // The title is applied only here, so setTitle takes effect only when called before this
        // point; otherwise the layout's own title stays.
        if (mTitle != null){
            tvTitle.setText(mTitle);
        }
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);


        adapter = new CountryListAdapter(getActivity(), R.layout.row_country_item);


        lv.setAdapter(adapter);
        getCountryList();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first means countries from an earlier choice stay only if the adapter's
                // list holds them again; the new list is then saved.
                mApp.clearRadioCountryList();

                for (String country: adapter.getCountryList()) {
                    mApp.putRadioCountry(country);
                }
                mApp.saveRadioCountriesList();
                // The dialog is dismissed before the listener runs, so the listener sees the new
                // list already saved.
                dismiss();
                if (mChoseListener != null){
                    mChoseListener.onChoseOK();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setTitle(String value){
        mTitle = value;
    }

    private AjaxCallback<JSONObject> mRadioCountryListCallback = new AjaxCallback<JSONObject>(){
        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            // On failure a toast appears only if the status has a message and the fragment is
            // still attached; network errors use a fixed string, any other error shows the status
            // message.
            if (json == null){
                if (status.getMessage() != null && getActivity() != null) {
                    if (status.getCode() == AjaxStatus.NETWORK_ERROR){
                        Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), status.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                try{
                    boolean defCounPresents = false;
                    // A response without "Countries" leaves the list empty. Any parse error inside
                    // the loop stops before a single item reaches the adapter, because items are
                    // only added after it.
                    if (json.has("Countries")){
                        JSONArray arr = json.getJSONArray("Countries");

                        ArrayList<CountryItem> result = new ArrayList<>();

                        // The default country goes first, the rest keep the server order
                        for (int i = 0; i < arr.length(); i++) {
                            String name = arr.getString(i);
                            // Example: for ["DE", "RU", "US"] with default "RU", the adapter gets
                            // RU, DE, US. Repeated entries of the default collapse into one.
                            if (name.compareTo(mApp.getDefaultCountryShortName()) == 0){
                                defCounPresents = true;
                            } else {
                                result.add(new CountryItem(name));
                            }
                        }
                        if (defCounPresents){
                            adapter.add(new CountryItem(mApp.getDefaultCountryShortName()));
                        }
                        for (int i = 0; i < result.size(); i++){
                            adapter.add(result.get(i));
                        }
                    }
                } catch (Exception ex){
                    Logger.debug(this, ex);
                }
            }
            // Runs after both the error and success paths, so the spinner is hidden whatever the
            // outcome.
            pbLoad.setVisibility(View.GONE);
        }
    };


    private void getCountryList(){
        pbLoad.setVisibility(View.VISIBLE);
        String url = String.format("http://updates.example/android/update/abcmusic/radio/main.php?action=countries");
        aq.ajax(url, JSONObject.class, mRadioCountryListCallback);
    }

    /**
     * Called only after a new selection has been saved and the dialog dismissed.
     */
    public interface ChosenListener{
        void onChoseOK();
    }

    public void setOnChoseListener(ChosenListener value){
        mChoseListener = value;
    }
}
