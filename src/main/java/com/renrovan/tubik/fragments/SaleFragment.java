/*
 * Shows a purchase screen for removing ads, plus buttons that share the app on three social sites.
 * If the "is_owned" setting is true, it shows thank-you text and hides the buy button. Otherwise
 * the button calls MainActivity.doSale. Share buttons open a browser page with the form-encoded
 * app name and description. Entry, exit, purchase attempts and shares are each logged through
 * Logger.action under "Sale".
 */
package com.renrovan.tubik.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.ui.MainActivity;
import com.renrovan.tubik.ui.fragment.BaseFragment;

import java.net.URLEncoder;

public class SaleFragment extends BaseFragment {

    private Button btnBuy;
    private TextView info;

    public static SaleFragment newInstance() {
        SaleFragment fragment = new SaleFragment();
        return fragment;
    }

    public SaleFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_sale,
                container, false);
        if (rootView != null) {
            info = (TextView) rootView.findViewById(R.id.info);
            btnBuy = (Button) rootView.findViewById(R.id.btnBuy);
            
            initShare(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (SettingsManager.isValue(getActivity(), "is_owned", false)) {
            info.setText(R.string.tnx_no_adv_text);
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            btnBuy.setVisibility(View.INVISIBLE);
        } else {
            btnBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) getActivity()).doSale();
                    Logger.action(mApp,
                            "User trying to buy",
                            "Sale",
                            getFragmentName());
                }
            });
            info.setText(R.string.no_adv_text);
            btnBuy.setVisibility(View.VISIBLE);
        }
    }
    
    private void initShare(View rootView) {
        ImageView ok = (ImageView) rootView.findViewById(R.id.btnODNK);
        ImageView fb = (ImageView) rootView.findViewById(R.id.btnFB);
        ImageView vk = (ImageView) rootView.findViewById(R.id.btnVK);
        String msg = getString(R.string.app_name) + ": "
                + getString(R.string.app_description);
        // The message is form-encoded once and reused by all three buttons; two of the URLs wrap
        // it in single quotes, while the third appends it as a bare title parameter.
        final String t = URLEncoder.encode(msg);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendToSocial("http://www.odnoklassniki.ru/dk?st.cmd=addShare&st.s=1&st._surl=http://app.example/android/update/abcmusic/redirect/page.php&st.comments='"
                        + t + "\'");
                Logger.action(mApp, "Share application to ok.ru", "Sale",
                        getFragmentName());
            }
        });
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendToSocial("https://m.facebook.com/sharer.php?u=http://app.example/android/update/abcmusic/redirect/page.php&t='"
                        + t + "\'");
                Logger.action(mApp, "Share application to facebook", "Sale",
                        getFragmentName());
            }
        });
        vk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendToSocial("http://vk.com/share.php?url=http://app.example/android/update/abcmusic/redirect/page.php"
                        + "&title=" + t);
                Logger.action(mApp, "Share application to VK", "Sale",
                        getFragmentName());
            }
        });
    }
    
    /**
     * Opens the URL in whatever app handles browsable VIEW intents; if none is installed,
     * startActivity throws ActivityNotFoundException.
     */
    private void sendToSocial(String url_social) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(url_social));
        startActivity(intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sale, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Has no cases of its own, so every item is passed to the superclass.
        switch (item.getItemId()) {
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.action(mApp, "User in", "Sale", getFragmentName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.action(mApp, "User out", "Sale", getFragmentName());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity; 8 is passed as this fragment's section number.
        MainActivity main = (MainActivity) activity;
        main.onSectionAttached(8);
        main.restoreActionBar();
    }
}
