/*
 * Lists genre tags, and each row shows a name, an info button and a checkbox that mirrors whether
 * the application's favourite-genre store holds the tag's code. Ticking or clearing the box writes
 * to MusicApp at once. The info button passes its tag to the optional OnGenreSelectedListener.
 */
package com.renrovan.tubik.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.model.LastFMTag;
import com.renrovan.tubik.ui.MusicApp;

public class GenreListAdapter extends ArrayAdapter<LastFMTag> {
	private final MusicApp mApp;
	private int mLayoutResourceId;
	/**
	 * Optional; while it is null, taps on the info button are ignored.
	 */
	OnGenreSelectedListener mGenreSelectedListener;

	public GenreListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.mLayoutResourceId = textViewResourceId;
		// The application context must be a MusicApp, or this cast fails.
		this.mApp = (MusicApp) context.getApplicationContext();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;

		if (row == null) {
			LayoutInflater inflater = ((Activity) getContext())
					.getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);

			holder = new ViewHolder();
			if (row != null) {
				holder.info = (ImageButton) row.findViewById(R.id.infoGenre);
				holder.title = (TextView) row.findViewById(R.id.textGenre);
				holder.check = (CheckBox) row.findViewById(R.id.check);
				row.setTag(holder);
			}

		} else {
			holder = (ViewHolder) row.getTag();
		}

		LastFMTag item = getItem(position);
		// The tag is reset on each bind so a recycled button reports the row's current genre.
		holder.info.setTag(item);
		holder.info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mGenreSelectedListener != null) {
					mGenreSelectedListener
							.onGenreSelected((LastFMTag) v.getTag());
				}
			}
		});

		holder.title.setText(item.getName());
		holder.check.setTag(item);
		// The check state is reloaded from the store on every bind, so recycled checkboxes keep no
		// stale value.
		holder.check.setChecked(mApp.containsFavoriteGenre(item.getCode()));
		holder.check.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox ch = (CheckBox) v;
				LastFMTag item = (LastFMTag) ch.getTag();
				String genreCode = item.getCode();
				// By the time onClick runs, the checkbox has already toggled, so isChecked is the
				// new state.
				if (ch.isChecked()) {
					mApp.putFavoriteGenre(genreCode);
				} else {
					mApp.removeFavoriteGenre(genreCode);
				}

			}
		});

		return row;
	}

	static class ViewHolder {
		ImageButton info;
		TextView title;
		CheckBox check;
	}

	public void setOnGenreSelectedListener(
			OnGenreSelectedListener genreSelectedListener) {
		this.mGenreSelectedListener = genreSelectedListener;
	}

	public interface OnGenreSelectedListener {
		public void onGenreSelected(LastFMTag tag);
	}

}
