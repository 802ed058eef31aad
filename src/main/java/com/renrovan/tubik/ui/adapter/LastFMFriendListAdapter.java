/*
 * Shows last.fm users in a list, with name, real name and an extra-large picture loaded through
 * AQuery, using a placeholder when there is no URL. The online icon is shown for users where
 * isSubscriber() is true. Clicks and long clicks recover the User from the name view's tag and
 * pass it to the optional listener, with the position from getPosition.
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

import de.umass.lastfm.ImageSize;
import de.umass.lastfm.User;

public class LastFMFriendListAdapter extends ArrayAdapter<User> {
	/**
	 * Optional; while it is null, clicks are ignored.
	 */
	protected OnItemClickListener mItemClickListener;
	private final AQuery aq;
	private final int mLayoutResourceId;

	public LastFMFriendListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		aq = new AQuery(context);
		mLayoutResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView;
		ViewHolder holder;
		AQuery itemAq;

		// New cells are inflated and tagged with a holder, and recycled ones reuse that holder.
		if (cell == null) {
			LayoutInflater inflater = ((Activity) getContext())
					.getLayoutInflater();
			cell = inflater.inflate(mLayoutResourceId, parent, false);

			holder = new ViewHolder();

			if (cell != null) {
				holder.firstName = (TextView) cell.findViewById(R.id.firstName);
				holder.lastName = (TextView) cell.findViewById(R.id.lastName);
				holder.image = (ImageView) cell.findViewById(R.id.image);
				holder.online = (ImageView) cell.findViewById(R.id.online_state);
				holder.mobile = (ImageView) cell
						.findViewById(R.id.mobile_online_state);
				cell.setTag(holder);
			}

		} else {
			holder = (ViewHolder) cell.getTag();
		}

		User item = getItem(position);
		holder.firstName.setText(item.getName());
		// The user is stored here because the click handlers only get the cell and read it back
		// from this tag.
		holder.firstName.setTag(item);
		holder.lastName.setText(item.getRealname());
		holder.online.setVisibility(item.isSubscriber() ? View.VISIBLE : View.GONE);

		// recycle binds AQuery to this cell so the image load lands in the cell's current holder
		// when views are reused.
		itemAq = aq.recycle(cell);
		String imageURL = item.getImageURL(ImageSize.EXTRALARGE);
		// A null or empty image URL shows the playlist icon instead of starting a load.
		if (imageURL == null || imageURL.length() == 0) {
			itemAq.id(holder.image).image(R.drawable.ic_playlist);
		} else {
			itemAq.id(holder.image).image(imageURL);
		}

		if (cell != null) {
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position comes from getPosition on the tagged user rather than a
					// captured index, so recycled cells report the item they show now.
					User item = (User) ((ViewHolder) v.getTag()).firstName.getTag();
					if (mItemClickListener != null) {
						mItemClickListener.onItemClick(getPosition(item), item);
					}
				}
			});

			cell.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					User item = (User) ((ViewHolder) v.getTag()).firstName.getTag();
					if (mItemClickListener != null) {
						mItemClickListener.onItemLongClick(getPosition(item));
					}
					// Returning true consumes the long press so that no normal click follows it.
					return true;
				}
			});
		}
		return cell;
	}

	public interface OnItemClickListener {
		public void onItemClick(int position, User user);

		public void onItemLongClick(int position);
	}

	public void setOnItemClickListener(
			OnItemClickListener onItemCheckListItemClickListener) {
		mItemClickListener = onItemCheckListItemClickListener;
	}

	/**
	 * Caches one cell's child views so getView need not look them up again.
	 */
	static class ViewHolder {
		ImageView image;
		ImageView mobile;
		TextView firstName;
		TextView lastName;
		ImageView online;
	}
}
