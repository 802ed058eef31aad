/*
 * Backs a list of playlist items, inflating rows once and reusing them through a ViewHolder stored
 * as the row tag. Each row shows the item's title. The image and the artist line depend on whether
 * the item is remote and on isVK(). Taps pass the item and its position to an OnItemClickListener,
 * while long taps pass only the position.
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
import com.renrovan.tubik.model.PlaylistItem;

public class PlaylistAdapter extends ArrayAdapter<PlaylistItem> {

	public interface OnItemClickListener {
		void onItemClick(int position, PlaylistItem item);

		void onItemLongClick(int position);
	}

	static class ViewHolder {
		TextView title;
		TextView artist;
		ImageView image;
	}

	private final AQuery aq;
	private final int mLayoutResourceId;
	protected OnItemClickListener mItemClickListener;

	public PlaylistAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		aq = new AQuery(context);
		mLayoutResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView;
		ViewHolder holder = null;

		// first time cell inflate
		if (cell == null) {
			// The context must be an Activity for this cast to succeed.
			LayoutInflater inflater = ((Activity) getContext())
					.getLayoutInflater();
			cell = inflater.inflate(mLayoutResourceId, parent, false);

			holder = new ViewHolder();
			if (cell != null) {
				holder.title = ((TextView) cell.findViewById(R.id.text));
				holder.artist = ((TextView) cell.findViewById(R.id.artist));
				holder.image = (ImageView) cell.findViewById(R.id.image);
				cell.setTag(holder);
			}
		} else {
			holder = (ViewHolder) cell.getTag();
		}

		// get current item from adapter
		PlaylistItem item = getItem(position);

		holder.title.setText(item.getTitle());
		// The item is kept on the title view so the click handlers can recover it from the tapped
		// cell after recycling.
		holder.title.setTag(item);
		// There are three cases. A local item shows the placeholder with no artist. A remote item
		// with isVK() true shows the ic_vk icon with no artist. Any other remote item shows its
		// artist and loads its image URL, falling back to the placeholder when the URL is null or
		// empty.
		if (item.isRemote()) {
			if (item.isVK()) {
				holder.image.setImageResource(R.drawable.ic_vk);
				holder.artist.setVisibility(View.GONE);
			} else {
				holder.artist.setText(item.getArtist());
				holder.artist.setVisibility(View.VISIBLE);
				// recycle binds AQuery to this cell, so the image load targets the reused view.
				AQuery itemAq = aq.recycle(cell);
				String imageURL = item.getImageURL();
				if (imageURL == null || imageURL.length() == 0) {
					((AQuery) itemAq.id(holder.image))
							.image(R.drawable.ic_playlist);
				} else {
					((AQuery) itemAq.id(holder.image)).image(imageURL);
				}
			}
		} else {
			holder.artist.setVisibility(View.GONE);
			holder.image.setImageResource(R.drawable.ic_playlist);
		}

		if (cell != null) {
			// bind item click to listener method
			cell.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The item is read from the title tag instead of the captured variable, so the
					// value comes from the cell's current binding.
					PlaylistItem item = (PlaylistItem) ((PlaylistAdapter.ViewHolder) v
							.getTag()).title.getTag();
					if (mItemClickListener != null) {
						mItemClickListener.onItemClick(getPosition(item), item);
					}
				}
			});

			// bind item long click to listener method
			cell.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					PlaylistItem item = (PlaylistItem) ((PlaylistAdapter.ViewHolder) v
							.getTag()).title.getTag();
					if (mItemClickListener != null) {
						// The long-press callback receives only the position, not the item.
						mItemClickListener.onItemLongClick(getPosition(item));
					}
					// Returning true consumes the long press, so no plain click follows.
					return true;
				}
			});
		}

		return cell;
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
