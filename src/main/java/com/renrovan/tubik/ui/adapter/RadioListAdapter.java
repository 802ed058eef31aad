/*
 * Backs a radio station list whose rows show the station name, bitrate, logo, country flag and a
 * favorite star. Favorites are stored in the MusicApp application object, and tapping the star
 * toggles membership there. mSelectedRadio, set through setSelected and clearSelected, decides
 * which row is highlighted. playNext and playPrevious wrap around the list and go through the
 * click listener. showFavorites saves the full list and replaces the contents with favorites only,
 * and hideFavorites restores that saved copy, so hideFavorites depends on showFavorites having run
 * first.
 */
package com.renrovan.tubik.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renrovan.tubik.R;
import com.renrovan.tubik.model.RadioInfo;
import com.renrovan.tubik.ui.MusicApp;

import java.util.ArrayList;

public class RadioListAdapter extends ArrayAdapter<RadioInfo> {

	public interface OnItemClickListener {
		void onItemClick(int position, RadioInfo item);

		void onItemLongClick(int position);
	}

	static class ViewHolder {
		public ImageView flag;
		public ImageView logo;
		public TextView title;
		public TextView speed;
		public ImageView favorite;
	}

	private AQuery aq;
	private final int mLayoutResourceId;
	private RadioInfo mSelectedRadio;
	protected OnItemClickListener mItemClickListener;
	/**
	 * The application context is cast to MusicApp, which owns the favorites set used by every row.
	 */
	private final MusicApp mApp;
	/**
	 * Favorites gathered by showFavorites from the list as it stood at that moment.
	 */
	private ArrayList<RadioInfo> mFilteredList;
	/**
	 * Full copy of the adapter's contents taken by showFavorites, which hideFavorites restores. It
	 * is assigned only in showFavorites.
	 */
	private ArrayList<RadioInfo> mList;

	public RadioListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		mLayoutResourceId = textViewResourceId;
		aq = new AQuery(context);
		mApp = ((MusicApp) getContext().getApplicationContext());
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;

		// first time row inflate
		if (row == null) {
			LayoutInflater inflater = ((Activity) getContext())
					.getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);

			holder = new ViewHolder();
			if (row != null) {
				holder.flag = ((ImageView) row.findViewById(R.id.flag));
				holder.logo = ((ImageView) row.findViewById(R.id.logo));
				holder.title = ((TextView) row.findViewById(R.id.title));
				holder.speed = ((TextView) row.findViewById(R.id.speed));
				holder.favorite = ((ImageView) row.findViewById(R.id.favorite));
				row.setTag(holder);
			}
		} else {
			holder = (ViewHolder) row.getTag();
		}

		// get current radio item from adapter
		final RadioInfo item = getItem(position);

		// The name is trimmed before display, and the item is kept on the title for getRadio.
		holder.title.setText(item.getName().trim());
		holder.title.setTag(item);

		// A speed of -1 leaves the label blank. Any other value is shown as, for example, "128
		// Kb/s".
		if (item.getSpeed() != -1) {
			holder.speed.setText(String.format("%d Kb/s", item.getSpeed()));
		} else {
			holder.speed.setText("");
		}

		((AQuery) aq.id(holder.logo)).image(item.getImageLink());
		((AQuery) aq.id(holder.flag)).image(item.getCountry()
				.getFlagImageURL());
		((AQuery) aq.id(holder.favorite))
				.image(mApp.containsFavoriteRadio(item) ? R.drawable.ic_action_important
						: R.drawable.ic_action_not_important);

		// The click handler reads the station from this tag. Each tap adds or removes the station
		// in MusicApp's favorites and redraws, so the star icon follows.
		holder.favorite.setTag(item);
		if (row != null) {
			holder.favorite.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					RadioInfo radio = (RadioInfo) v.getTag();
					if (mApp.containsFavoriteRadio(radio)) {
						mApp.removeFavoriteRadio(radio);
					} else {
						mApp.putFavoriteRadio(radio);
					}
					notifyDataSetChanged();
				}
			});

			// bind item click to listener method
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					RadioInfo radio = getRadio(v);
					if (mItemClickListener != null) {
						mItemClickListener
								.onItemClick(getPosition(radio), radio);
					}
				}
			});

			// bind item long click to listener method
			row.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					RadioInfo item = getRadio(v);
					if (mItemClickListener != null) {
						mItemClickListener.onItemLongClick(getPosition(item));
					}
					return true;
				}
			});

			// highlight selected item
			if (mSelectedRadio != null
					&& getPosition(mSelectedRadio) == position) {
				// Only the row at mSelectedRadio's current position is highlighted. Other rows
				// reset to the selector, because recycled views may keep an old background.
				row.setBackgroundColor(getContext().getResources().getColor(
						R.color.pressed_holo_dark));
			} else {
				row.setBackgroundResource(R.drawable.item_selector);
			}
		}
		return row;
	}

	/**
	 * Retrieve Radio object by row view
	 * 
	 * @param row
	 *            - view which holds a radio station
	 * @return RadioInfo object of the specified row view
	 */
	private RadioInfo getRadio(View row) {
		ViewHolder h = (ViewHolder) row.getTag();
		return (RadioInfo) h.title.getTag();
	}

	/**
	 * Plays specified radio
	 * 
	 * @param position
	 */
	private void play(int position) {
		// Nothing plays without a listener. This method does not change mSelectedRadio, so the
		// selection moves only through setSelected.
		if (mItemClickListener != null) {
			mItemClickListener.onItemClick(position, getItem(position));
		}
	}

	public void playNext() {
		if (mSelectedRadio == null) {
			if (getCount() > 0) {
				play(0);
			}
		} else {
			int currentPosition = getPosition(mSelectedRadio);
			// Example: with 4 items and the selection at 3, position 4 is not below 4, so it wraps
			// to 0. A selection missing from the list gives getPosition -1, and so position 0.
			int nextPosition = (getCount() > (currentPosition + 1)) ? currentPosition + 1
					: 0;
			if (getCount() > 0) {
				play(nextPosition);
			}
		}
	}

	public void playPrevious() {
		int lastPosition = 0;
		if (getCount() == 0) {
			lastPosition = 0;
		} else {
			lastPosition = getCount() - 1;
		}

		if (mSelectedRadio == null) {
			if (getCount() > 0) {
				play(lastPosition);
			}
		} else {
			// Stepping back from index 0, or from -1 when the selection is missing, wraps to the
			// last item.
			int currentPosition = getPosition(mSelectedRadio);
			int previousPosition = currentPosition - 1;
			if (previousPosition < 0) {
				previousPosition = lastPosition;
			}
			if (getCount() > 0) {
				play(previousPosition);
			}
		}
	}

	public RadioInfo getSelectedTrack() {
		return mSelectedRadio;
	}

	/**
	 * Clears selected radio
	 */
	public void clearSelected() {
		mSelectedRadio = null;
		notifyDataSetChanged();
	}

	/**
	 * Sets selected radio
	 */
	public void setSelected(RadioInfo radio) {
		mSelectedRadio = radio;
		notifyDataSetChanged();
	}

	public void showFavorites() {
		mList = new ArrayList<RadioInfo>();
		mFilteredList = new ArrayList<RadioInfo>();
		// Every current item is copied into mList before clearing, and the favorites are collected
		// alongside.
		for (int i = 0; i < getCount(); i++) {
			RadioInfo item = getItem(i);
			mList.add(getItem(i));
			if (mApp.containsFavoriteRadio(item)) {
				mFilteredList.add(item);
			}
		}
		clear();
		// With no favorites, the adapter is left empty.
		if (mFilteredList.size() > 0) {
			for (RadioInfo radio : mFilteredList) {
				add(radio);
			}
			notifyDataSetChanged();
		}
	}

	public void hideFavorites() {
		clear();
		// Restores mList in its saved order, discarding the favorites-only view.
		for (RadioInfo radio : mList) {
			add(radio);
		}
		notifyDataSetChanged();
	}

	/**
	 * Sets item click listener to this adapter
	 * 
	 * @param listener
	 */
	public void setOnItemClickListener(OnItemClickListener listener) {
		mItemClickListener = listener;
	}
}
