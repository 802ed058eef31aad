/*
 * Shows the licence string resource in a text view and, on attach, tells MainActivity that the
 * licence section is the current one.
 */
package com.renrovan.tubik.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.ui.MainActivity;

/**
 * The licence page of the drawer: shows the licence text.
 */
public class LicenseFragment extends BaseFragment {

    public static Fragment newInstance() {
        return new LicenseFragment();
    }

    public LicenseFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_license, container, false);
        if (rootView != null) {
            TextView tvLicense = (TextView) rootView.findViewById(R.id.tvLicense);
            tvLicense.setText(R.string.license_text);
        }
        return rootView;
    }

    /**
     * Assumes the host is MainActivity; under any other activity the cast throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(MainActivity.NAV_LICENCE);
    }
}
