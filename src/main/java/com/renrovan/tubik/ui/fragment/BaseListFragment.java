/*
 * List-based counterpart of BaseFragment that only logs a screen view when its view is created,
 * naming the screen after its type or "unknown"; refresh is an empty hook for subclasses to reload
 * their list.
 */
package com.renrovan.tubik.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;

import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.ui.MusicApp;

public class BaseListFragment extends ListFragment {


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            Logger.screen((MusicApp) getActivity().getApplication(), getFragmentName());
        }
    }

    public void refresh() {

    }

    public String getFragmentName() {
        String fragmentName = Logger.getSimpleTypeName(this);

        if (fragmentName == null || fragmentName.length() <= 0) {
            fragmentName = "unknown";
        }
        return fragmentName;
    }
}
