/*
 * Shows a list of tracks as rows and controls their playback by sending action intents to
 * MusicService. getView draws each row from shared state: the selected track, the paused flag and
 * the loading position set by setProgressBar and clearProgressBar. Row clicks go to the
 * OnItemClickListener, and so do playNext and playPrevious, so the host decides when to call
 * play(). play() pauses or resumes the selected track, or starts a new track by URL and shows the
 * host's action list for it for a limited time.
 */
package com.renrovan.tubik.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.ui.LastFMFriendMusic;

import de.umass.lastfm.ImageSize;

import java.util.Random;

public class LastFMFriendTrackPlaylistAdapter extends ArrayAdapter<Track> {

	/**
	 * Receives row clicks and the next or previous requests; without a listener those requests do
	 * nothing.
	 */
	protected OnItemClickListener mItemClickListener;

	private final AQuery aq;

	private final int mLayoutResourceId;

	/**
	 * Row index that shows the progress bar, or -1 for none.
	 */
	private int mLoadingPosition = -1;
	/**
	 * Position that getNextTrack counts from; clearProgressBar leaves it unchanged, so the next
	 * track is still worked out after loading ends.
	 */
	private int mPreviousLoadingPosition = -1;

	private Track mSelectedTrack;

	private boolean mIsPaused;

	/**
	 * Timer that hides the action list again; only one runs at a time.
	 */
	private CountDownTimer mTimer;

	public LastFMFriendTrackPlaylistAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		aq = new AQuery(context);
		mLayoutResourceId = textViewResourceId;
	}

	/**
	 * Reuses a recycled row and its ViewHolder when one is given, then rebinds every field,
	 * because a recycled row still shows the previous item's state.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);

			holder = new ViewHolder();
			if (row != null) {
				holder.logo = (ImageView) row.findViewById(R.id.image);
				holder.play = (ImageView) row.findViewById(R.id.play);
				holder.title = (TextView) row.findViewById(R.id.title);
				holder.artist = (TextView) row.findViewById(R.id.artist);
				holder.trackProgress = (ProgressBar) row.findViewById(R.id.trackProgress);
				row.setTag(holder);
			}
		} else {
			holder = (ViewHolder) row.getTag();
		}
		Track item = getItem(position);
		holder.title.setText(item.getName());
		// The Track is stored on the title view, so click handlers can find the row's current item
		// through getTrack after the row is recycled.
		holder.title.setTag(item);
		holder.artist.setText(item.getArtist());
		// Binds AQuery to this row, so image loads target the recycled views and not an earlier
		// binding.
		AQuery aq = this.aq.recycle(row);
		String logoUrl = item.getImageURL(ImageSize.LARGE);
		if (logoUrl != null && logoUrl.length() != 0) {
			aq.id(holder.logo).image(logoUrl);
		} else {
			aq.id(holder.logo).image(R.drawable.ic_playlist);
		}
		holder.play.setBackgroundResource(item.isDownloadAvailable() ? R.drawable.ic_play_state
				: R.drawable.ic_play_state_disabled);
		if (mLoadingPosition != -1)
			holder.trackProgress.setVisibility(position == mLoadingPosition ? View.VISIBLE : View.GONE);
		else {
			holder.trackProgress.setVisibility(View.GONE);
		}

		if (row != null) {
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The item is read from the tag when the click happens rather than captured
					// from position, since the row may since have been rebound to another item.
					Track item = getTrack(v);
					if (mItemClickListener != null) {
						mItemClickListener.onItemClick(getPosition(item), item);
					}
				}
			});

			row.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					if (mItemClickListener != null) {
						Track item = getTrack(v);
						mItemClickListener.onItemLongClick(getPosition(item), item);
					}
					return true;
				}
			});

			// Only the selected row shows the play icon, and only while playing; a paused row hides
			// it.
			if (mSelectedTrack != null && getPosition(mSelectedTrack) == position) {
				if (mIsPaused) {
					holder.play.setVisibility(View.GONE);
					row.setBackgroundColor(getContext().getResources().getColor(R.color.pressed_holo_paused));
				} else {
					holder.play.setVisibility(View.VISIBLE);
					row.setBackgroundColor(getContext().getResources().getColor(R.color.pressed_holo_dark));
				}
			} else {
				holder.play.setVisibility(View.GONE);
				row.setBackgroundResource(R.drawable.item_selector);
			}
		}

		return row;
	}

	/**
	 * Shows the host's actions for the track and hides them after 15 seconds. A second call within
	 * that time cancels the first timer, so the 15 seconds restart from the latest play.
	 */
	private void updateActions(Track track) {
		LastFMFriendMusic context = (LastFMFriendMusic) getContext();
		context.updateActionList(track);
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new CountDownTimer(15 * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				((LastFMFriendMusic) getContext()).updateActionList(null);
			}

		}.start();
	}

	private Track getTrack(View v) {
		ViewHolder h = (ViewHolder) v.getTag();
		return (Track) h.title.getTag();
	}

	/**
	 * The same track as the selection toggles it: it resumes if paused and pauses if playing. Any
	 * other track, or no selection, starts the track's URL, but only when it has one.
	 */
	public void play(Track track) {
		boolean toPlay = true;

		if (mSelectedTrack != null) {
			int sPosition = getPosition(mSelectedTrack);
			int dPosition = getPosition(track);
			// Remembers the requested position so that getNextTrack moves on from it.
			mPreviousLoadingPosition = dPosition;

			if (mIsPaused) {
				if (sPosition == dPosition) {
					Intent intent = new Intent(getContext(), MusicService.class);
					intent.setAction("com.renrovan.tubik.player.action.PLAY");
					getContext().startService(intent);
					toPlay = false;
				}
			} else if (sPosition == dPosition) {
				Intent intent = new Intent(getContext(), MusicService.class);
				intent.setAction("com.renrovan.tubik.player.action.PAUSE");
				getContext().startService(intent);
				toPlay = false;
			}
		}

		if (toPlay) {
			String url = track.getURL();
			if (url != null) {
				Intent intent = new Intent(getContext(), MusicService.class);
				intent.setAction("com.renrovan.tubik.player.action.URL");
				intent.setData(Uri.parse(url));
				intent.putExtra("track_name", track.getName());
				intent.putExtra("track_artist", track.getArtist());
				intent.putExtra("track_image", "");
				getContext().startService(intent);
				mSelectedTrack = track;
				updateActions(track);
			}
		}

		// The paused look is cleared on every call; only pause() sets it again.
		mIsPaused = false;
		notifyDataSetChanged();
	}

	public void playNext() {
		if (mItemClickListener != null) {
			Track track = getNextTrack();
			if (track != null) {
				mItemClickListener.onItemClick(getPosition(track), track);
			}
		}
	}

	public void playPrevious() {
		if (mItemClickListener != null) {
			Track track = getPreviousTrack();
			if (track != null) {
				mItemClickListener.onItemClick(getPosition(track), track);
			}
		}
	}

	/**
	 * Wraps past the end: with 5 items and previous position 4, next becomes 5 and then 0.
	 */
	public Track getNextTrack() {

		if (this.getCount() == 0)
			return null;
		else {
			Track item = null;
			int next = mPreviousLoadingPosition + 1;

			next = getCount() > next ? next : 0;

			// Repeat reuses the same position and clears the selection, so play() starts the track
			// again instead of treating it as a pause toggle.
			if (SettingsManager.isValue(getContext(), "media_player_repeat", false)) {
				next = mPreviousLoadingPosition;
				mSelectedTrack = null;
			}

			// Random is checked after repeat, so when both are on, the random pick wins.
			if (SettingsManager.isValue(getContext(), "media_player_random", false)) {
				next = new Random().nextInt(getCount());
				mSelectedTrack = null;
			}

			// Falls back to the first item when next is out of range, for example when repeat
			// copies a previous position of -1.
			item = getCount() > next && next > -1 ? getItem(next) : getItem(0);
			return item;
		}
	}

	/**
	 * With no selection this returns the last item. Otherwise it returns the item before the
	 * selection, and wraps to the last item when the selection is first or is not in the list
	 * (getPosition gives -1).
	 */
	public Track getPreviousTrack() {
		Track item = null;
		// With an empty list this is 0, but it is only used when at least one item exists.
		int last = getCount() == 0 ? 0 : getCount() - 1;

		if (mSelectedTrack == null) {
			if (getCount() > 0)
				item = getItem(last);
		} else if (getCount() > 0) {
			int previous = getPosition(mSelectedTrack) - 1;
			previous = previous < 0 ? last : previous;
			item = getItem(previous);

		}

		return item;
	}

	/**
	 * Sets both the visible loading row and the position the next track is counted from.
	 */
	public void setProgressBar(int position) {
		mLoadingPosition = position;
		mPreviousLoadingPosition = position;
		notifyDataSetChanged();
	}

	public void clearProgressBar() {
		mLoadingPosition = -1;
		notifyDataSetChanged();
	}

	public void setPlayStatus() {
		mIsPaused = false;
		notifyDataSetChanged();
	}

	public void pause() {
		mIsPaused = true;
		notifyDataSetChanged();
	}

	public interface OnItemClickListener {

		public void onItemClick(int position, Track track);

		public void onItemLongClick(int position, Track track);
	}

	static class ViewHolder {
		ImageView logo;
		TextView title;
		TextView artist;
		ImageView play;
		ProgressBar trackProgress;
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		mItemClickListener = l;
	}
}
