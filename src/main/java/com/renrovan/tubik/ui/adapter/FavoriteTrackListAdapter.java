/*
 * Renders a list of tracks, each row showing title, artist, played date, cover image, a loading
 * spinner and a play indicator, and it controls MusicService by sending intents. play() decides
 * whether a tap pauses, resumes or starts a track, and keeps mSelectedTrack and mIsPaused up to
 * date. setProgressBar, clearProgressBar, pause and setPlayStatus change that state and then call
 * notifyDataSetChanged so that getView redraws the highlight and the spinner. playNext and
 * playPrevious pick a neighbouring track, using the repeat and random settings, and pass it to the
 * listener's onItemClick instead of playing it themselves.
 */
package com.renrovan.tubik.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.renrovan.tubik.tools.Tools;

import java.util.Random;

public class FavoriteTrackListAdapter extends ArrayAdapter<Track> {
	/**
	 * Receives row clicks and next/previous requests; while it is null those calls do nothing.
	 */
	protected OnItemClickListener mItemClickListener;
	private final AQuery aq;
	private final int mLayoutResourceId;
	/**
	 * Row that shows the spinner; -1 means no row shows one.
	 */
	private int mLoadingPosition = -1;
	/**
	 * Starting point for getNextTrack. setProgressBar sets it, and so does play() when a track is
	 * already selected; it starts at -1.
	 */
	private int mPreviousLoadingPosition = -1;
	/**
	 * Track last sent to MusicService for playback. Its row is highlighted and play() uses it to
	 * tell a pause or resume from a new start.
	 */
	private Track mSelectedTrack;
	private boolean mIsPaused;

	public FavoriteTrackListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		aq = new AQuery(context);
		mLayoutResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;

		// A row is inflated only when there is none to recycle, and its holder is stored as the
		// tag so recycled rows skip findViewById.
		if (row == null) {
			LayoutInflater inflater = ((Activity) getContext())
					.getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);

			holder = new ViewHolder();

			if (row != null) {
				holder.logo = (ImageView) row.findViewById(R.id.image);
				holder.play = (ImageView) row.findViewById(R.id.playFavorite);
				holder.title = (TextView) row.findViewById(R.id.title);
				holder.artist = (TextView) row.findViewById(R.id.artist);
				holder.date = (TextView) row.findViewById(R.id.date);
				holder.trackProgress = (ProgressBar) row
						.findViewById(R.id.trackProgress);
				row.setTag(holder);
			}

		} else {
			holder = (ViewHolder) row.getTag();
		}

		Track item = getItem(position);
		holder.title.setText(item.getName());
		// The Track is kept on the title's tag because the click listeners only get the row view
		// and use getTrack to recover the item.
		holder.title.setTag(item);
		holder.artist.setText(item.getArtist());
		holder.date
				.setText(Tools.toHumanSimpleDate(item.getPlayedWhen()));

		// recycle binds AQuery to this row so that an image load lands in the row's current holder
		// even after the view is reused.
		AQuery itemAq = aq.recycle(row);
		String imageURL = item.getLargeImageURL();
		if (imageURL == null || imageURL.length() == 0) {
			itemAq.id(holder.logo).image(R.drawable.ic_playlist);
		} else {
			itemAq.id(holder.logo).image(imageURL);
		}
		holder.play
				.setBackgroundResource(item.isDownloadAvailable() ? R.drawable.ic_play_state
						: R.drawable.ic_play_state_disabled);
		// Only the row whose index equals mLoadingPosition shows the spinner; every other row
		// hides it.
		if (mLoadingPosition != -1) {
			holder.trackProgress
					.setVisibility(position == mLoadingPosition ? View.VISIBLE
							: View.GONE);
		} else {
			holder.trackProgress.setVisibility(View.GONE);
		}

		if (row != null) {
			// Listeners are rebuilt on each bind and look up the position from the tagged track,
			// so a recycled row never reports an old position.
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Track track = getTrack(v);
					if (mItemClickListener != null) {
						mItemClickListener.onItemClick(getPosition(track),
								track);
					}
				}
			});

			row.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Track track = getTrack(v);
					if (mItemClickListener != null) {
						mItemClickListener.onItemLongClick(getPosition(track));
					}
					// Returning true consumes the long press so that the normal click does not
					// fire as well.
					return true;
				}
			});

			// Only the selected row is highlighted. When paused, the play icon is hidden.
			if (mSelectedTrack != null
					&& getPosition(mSelectedTrack) == position) {
				// On the selected row, paused and playing states get different background colours;
				// rows that are not selected go back to item_selector.
				if (mIsPaused) {
					holder.play.setVisibility(View.GONE);
					row.setBackgroundColor(getContext().getResources()
							.getColor(R.color.pressed_holo_paused));
				} else {
					holder.play.setVisibility(View.VISIBLE);
					row.setBackgroundColor(getContext().getResources()
							.getColor(R.color.pressed_holo_dark));
				}
			} else {
				holder.play.setVisibility(View.GONE);
				row.setBackgroundResource(R.drawable.item_selector);
			}

		}
		return row;
	}

	/**
	 * Reads the row's holder and returns the Track stored on its title tag in getView.
	 */
	private Track getTrack(View row) {
		ViewHolder h = (ViewHolder) row.getTag();
		Track track = (Track) h.title.getTag();
		return track;
	}

	/**
	 * Example: if track A is playing and A is tapped, a PAUSE intent is sent; if A is paused and A
	 * is tapped, PLAY resumes it; tapping B starts B from its URL. mIsPaused is cleared on every
	 * path, so the paused look returns only after pause() is called.
	 */
	public void play(Track track) {
		boolean startPlay = true;
		if (mSelectedTrack != null) {
			int selectedPosition = getPosition(mSelectedTrack);
			int currentPosition = getPosition(track);
			mPreviousLoadingPosition = currentPosition;
			if (mIsPaused) {
				if (selectedPosition == currentPosition) {
					Intent i = new Intent(getContext(), MusicService.class);
					i.setAction("com.renrovan.tubik.player.action.PLAY");
					getContext().startService(i);
					startPlay = false;
				}
			} else {
				boolean isEqual = (selectedPosition == currentPosition);
				if (isEqual) {
					Intent i = new Intent(getContext(), MusicService.class);
					i.setAction("com.renrovan.tubik.player.action.PAUSE");
					getContext().startService(i);
					startPlay = false;
				}
			}
		}
		if (startPlay) {
			String link = track.getURL();
			// If the URL is null, no intent is sent and the previous selection stays as it was.
			if (link != null) {
				Intent i = new Intent(getContext(), MusicService.class);
				i.setAction("com.renrovan.tubik.player.action.URL");
				i.setData(Uri.parse(link));
				i.putExtra("track_name", track.getName());
				i.putExtra("track_artist", track.getArtist());
				i.putExtra("track_image", "");
				getContext().startService(i);
				mSelectedTrack = track;
			}
		}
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
	 * Example: with 5 items and previous position 4, the next position is 5, which wraps to 0.
	 * Repeat replaces it with the same position, and random replaces either choice. Clearing
	 * mSelectedTrack makes the next play() start fresh instead of toggling pause. A position of -1
	 * falls back to item 0.
	 */
	public Track getNextTrack() {
		Track track;
		if (getCount() == 0) {
			track = null;
		} else {
			int position = mPreviousLoadingPosition + 1;
			if (getCount() <= position) {
				position = 0;
			}

			if (SettingsManager.isValue(getContext(),
					"media_player_repeat", false)) {
				position = mPreviousLoadingPosition;
				mSelectedTrack = null;
			}

			if (SettingsManager.isValue(getContext(),
					"media_player_random", false)) {
				position = new Random().nextInt(getCount());
				mSelectedTrack = null;
			}
			
		    track = getCount() > position && position > -1 ? getItem(position) : getItem(0);
		}
		return track;
	}

	/**
	 * With no selection it returns the last item. Otherwise it returns the item before the
	 * selected one, wrapping to the last. Example: 4 items with item 0 selected gives item 3. An
	 * empty list gives null.
	 */
	public Track getPreviousTrack() {
		Track track = null;

		int lastPosition = getCount() == 0 ? 0 : getCount() - 1;
		if (mSelectedTrack == null) {
			track = getCount() > 0 ? getItem(lastPosition) : track;
		} else {
			int currentPosition = getPosition(mSelectedTrack);
			currentPosition = (currentPosition - 1 < 0) ? lastPosition
					: (currentPosition - 1);

			track = getCount() > 0 ? getItem(currentPosition) : track;
		}

		return track;
	}

	/**
	 * This also moves the base that getNextTrack counts from.
	 */
	public void setProgressBar(int position) {
		mLoadingPosition = position;
		mPreviousLoadingPosition = position;
		notifyDataSetChanged();
	}

	/**
	 * mPreviousLoadingPosition is left as it is so that next-track lookup still works after
	 * loading ends.
	 */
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

		public void onItemLongClick(int position);
	}

	public Track getSelectedTrack() {
		return mSelectedTrack;
	}

	public void setOnItemClickListener(
			OnItemClickListener onItemCheckListItemClickListener) {
		mItemClickListener = onItemCheckListItemClickListener;
	}

	/**
	 * Caches one row's child views so getView need not look them up again.
	 */
	static class ViewHolder {
		ImageView logo;
		ImageView play;
		TextView title;
		TextView artist;
		TextView date;
		ProgressBar trackProgress;
	}
}
