/*
 * Shows the app's playback history in a list, with a message instead when it is empty, and offers
 * a Clear menu item that empties both the stored history and the list. The history is read once in
 * onActivityCreated and saved each time the fragment pauses. Each resume also starts Zaycev
 * authentication while the device is connected and no token is held.
 */
package com.renrovan.tubik.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.model.HistoryItem;
import com.renrovan.tubik.ui.MainActivity;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.adapter.HistoryAdapter;

import java.util.ArrayList;

public class HistoryFragment extends BaseListFragment {

	private HistoryAdapter mAdapter;
	private MusicApp app;
	private TextView nohistory;

	public static HistoryFragment newInstance() {
		return new HistoryFragment();
	}

	public HistoryFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_history, container,
				false);
		if (rootView != null) {
			nohistory = (TextView) rootView.findViewById(R.id.nohistory);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Because the token check runs on every resume, authentication is retried until
		// getZaycevToken returns a value.
		if (app != null && app.checkConnection()
				&& app.getZaycevToken() == null) {
			app.runZaycevAuth();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (app != null) {
			app.saveHistoryList();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		app = (MusicApp) getActivity().getApplication();
		getHistoryTrackList();
	}

	private void getHistoryTrackList() {

		ArrayList<HistoryItem> historyList = app.getHistory();

		// With an empty history only the message is made visible, and the list is not given an
		// adapter.
		if (historyList.size() == 0) {
			nohistory.setVisibility(View.VISIBLE);
		} else {
			// The adapter wraps the app's own history list, so a later call only needs to notify
			// it of changes.
			if (mAdapter == null) {
				mAdapter = new HistoryAdapter(getActivity(),
						R.layout.row_history, historyList);
				setListAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}
			getListView().setVisibility(View.VISIBLE);
			nohistory.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(5);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem add = menu.add(getString(R.string.clear));
		add.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				app.clearHistoryCache();

				if (mAdapter != null) {
					mAdapter.clear();
					// Dropping the adapter makes the next non-empty load build a new one rather
					// than notify an adapter that was cleared.
					mAdapter = null;
				}
				getListView().setVisibility(View.INVISIBLE);
				nohistory.setVisibility(View.VISIBLE);
				return true;
			}
		});
	}

}
