/*
 * Binds a list of Yandex Disk entries to rows that show a folder icon, an audio track with a play
 * button, or another file with a thumbnail fetched in the background. The adapter keeps the
 * selected item and a paused flag, which getView uses to tint the selected row. play() turns taps
 * into MusicService intents. playNext() and playPrevious() pick a neighbouring entry and either
 * call play() or report it through the OnItemClickListener. setData() replaces the whole list, and
 * positions are always recomputed with getPosition on the held item.
 */
package com.renrovan.tubik.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renrovan.tubik.R;
import com.renrovan.tubik.player.MusicService;
import com.renrovan.tubik.tasks.yandex.GetYandexThumbPreviewTask;
import com.renrovan.tubik.tools.LocalTrack;
import com.renrovan.tubik.tools.SettingsManager;
import com.renrovan.tubik.tools.YandexDiskItem;
import com.renrovan.tubik.tools.yandex.Credentials;

import java.io.File;
import java.util.List;
import java.util.Random;

public class YandexDiskListAdapter extends ArrayAdapter<YandexDiskItem> {

	public interface OnItemClickListener {
		public void onItemClick(int position, YandexDiskItem entity);

		public void onItemLongClick(int position);
	}

	private final int mLayoutResourceId;
	/**
	 * Item currently playing or paused, or null when nothing is selected; compared by position via
	 * getPosition.
	 */
	private YandexDiskItem mSelectedTrack;
	private boolean mIsPaused;
	private final Credentials mCredentials;
	/**
	 * Counts directories passed through in a row by play(); reset to 0 on any non-directory entry
	 * or once it reaches getCount(), which bounds how far a run of folders is followed.
	 */
	private int folderCount;

	protected OnItemClickListener mItemClickListener;

	/**
	 * Caches a row's child views; stored as the row's tag and read back by getView and the row
	 * click listeners.
	 */
	static class ViewHolder {
		TextView title;
		TextView artist;
		TextView duration;
		ImageView ivFolder;
		TextView folderName;
		Button play;
		RelativeLayout rlTrackDetails;
		ImageView videoThumb;
	}

	private final AQuery aq;

	public YandexDiskListAdapter(Context context, int resource,
			Credentials credentials) {
		super(context, resource);
		this.mCredentials = credentials;
		aq = new AQuery(context);
		mLayoutResourceId = resource;
		folderCount = 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		final ViewHolder holder;
		// Inflates only when no recycled row is supplied; the cast requires the adapter's context
		// to be an Activity.
		if (row == null) {
			LayoutInflater inflater = ((Activity) getContext())
					.getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);

			holder = new ViewHolder();
			if (row != null) {
				holder.ivFolder = (ImageView) row.findViewById(R.id.ivFolder);
				holder.folderName = (TextView) row.findViewById(R.id.fName);
				holder.play = (Button) row.findViewById(R.id.play);
				holder.title = (TextView) row.findViewById(R.id.title);
				holder.artist = (TextView) row.findViewById(R.id.artist);
				holder.rlTrackDetails = (RelativeLayout) row
						.findViewById(R.id.trackDetails);
				holder.duration = (TextView) row.findViewById(R.id.duration);
				holder.videoThumb = (ImageView) row
						.findViewById(R.id.videoThumb);

				row.setTag(holder);
			}
		} else {
			holder = (ViewHolder) row.getTag();
		}

		final YandexDiskItem item = getItem(position);
		// The bound item is kept on the title view so click handlers and the thumbnail callback
		// see whatever item the possibly recycled row shows now.
		holder.title.setTag(item);

		// AQuery bound to this row, used for both the folder icon and the asynchronous thumbnail.
		final AQuery itemAq = aq.recycle(row);
		if (item.isDir()) {
			holder.folderName.setText(item.getName());
			holder.folderName.setVisibility(View.VISIBLE);
			holder.title.setVisibility(View.GONE);
			holder.ivFolder.setVisibility(View.VISIBLE);
			itemAq.id(holder.ivFolder).image(R.drawable.ic_folder);
			holder.play.setVisibility(View.INVISIBLE);
			holder.rlTrackDetails.setVisibility(View.GONE);
			holder.artist.setVisibility(View.GONE);
			holder.duration.setVisibility(View.INVISIBLE);
			holder.videoThumb.setVisibility(View.GONE);
		} else {
			final ViewHolder viewHolder = holder;
			holder.title.setVisibility(View.VISIBLE);
			holder.folderName.setVisibility(View.GONE);
			holder.ivFolder.setVisibility(View.GONE);
			holder.artist.setVisibility(View.VISIBLE);
			holder.rlTrackDetails.setVisibility(View.VISIBLE);
			holder.duration.setVisibility(View.VISIBLE);
			holder.title.setText(item.getName());
			holder.duration.setTag(position);
			if (item.isAudio()) {
				holder.play.setVisibility(View.VISIBLE);
				holder.videoThumb.setVisibility(View.GONE);
			} else {
				holder.play.setVisibility(View.GONE);
				if (!item.isDir()) {
					holder.videoThumb.setVisibility(View.VISIBLE);

					// A thumbnail task is started on every bind of a non-audio file that has a
					// preview; nothing is requested when the preview is null.
					if (item.getPreview() != null) {
						GetYandexThumbPreviewTask readVideoThumbTask = new GetYandexThumbPreviewTask(
								mCredentials, getContext());
						readVideoThumbTask
								.setOnResultListener(new GetYandexThumbPreviewTask.OnResultListener() {

									@Override
									public void onComplete(String path) {
										if (path != null) {
											// Identity check: the row may have been rebound to
											// another item before the task finished, so the image
											// is applied only if it still shows this one.
											if (viewHolder.title.getTag() == item)
												itemAq.id(viewHolder.videoThumb)
														.image(path);
											// The fetched thumbnail file is marked for deletion
											// when the JVM exits, whether or not it was displayed.
											File f = new File(path);
											f.deleteOnExit();
										}
									}
								});
						readVideoThumbTask.execute(item);
					}
				}
			}
		}
		if (row != null) {

			// Pressing the play button forwards the click to its parent view.
			holder.play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getParent() != null)
						((View) v.getParent()).performClick();
				}
			});

			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The item comes from the tag, not a captured position, so the reported
					// position is recomputed for the item now shown.
					ViewHolder holder = (ViewHolder) v.getTag();
					final YandexDiskItem entity = (YandexDiskItem) holder.title
							.getTag();

					if (mItemClickListener != null) {
						mItemClickListener.onItemClick(
								YandexDiskListAdapter.this
										.getPosition(entity), entity);
					}
				}
			});

			row.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
					final YandexDiskItem entity = (YandexDiskItem) holder.title
							.getTag();

					if (mItemClickListener != null) {
						mItemClickListener
								.onItemLongClick(YandexDiskListAdapter.this
										.getPosition(entity));
					}
					// Returning true consumes the long press so no ordinary click follows it.
					return true;
				}
			});

			// The selected row is tinted by pause state; every other row gets the default
			// selector, which also resets recycled rows.
			if (mSelectedTrack != null
					&& getPosition(mSelectedTrack) == position) {
				if (mIsPaused) {
					row.setBackgroundColor(getContext().getResources()
							.getColor(R.color.pressed_holo_paused));
				} else {
					row.setBackgroundColor(getContext().getResources()
							.getColor(R.color.pressed_holo_dark));
				}
			} else {
				row.setBackgroundResource(R.drawable.item_selector);
			}
		}
		return row;
	}

	/**
	 * Tapping the selected item again toggles playback: PLAY if paused, PAUSE if playing. Any
	 * other item becomes the new selection, with directories passed on to playNext().
	 */
	public void play(YandexDiskItem entity) {
		boolean startPlay = true;
		if (mSelectedTrack != null) {
			int selPos = getPosition(mSelectedTrack);
			int pos = getPosition(entity);
			if (mIsPaused) {
				if (selPos == pos) {
					Intent startIntent = new Intent(getContext(),
							MusicService.class);
					startIntent.setAction("com.renrovan.tubik.player.action.PLAY");
					getContext().startService(startIntent);
					startPlay = false;
				}
			} else {
				if (selPos == pos) {
					Intent startIntent = new Intent(getContext(),
							MusicService.class);
					startIntent.setAction("com.renrovan.tubik.player.action.PAUSE");
					getContext().startService(startIntent);
					startPlay = false;
				}
			}
		}
		if (startPlay) {
			if (entity.isDir()) {
				mSelectedTrack = entity;
				// Example with 3 entries: each directory passed through raises folderCount; at 3
				// the count is reset and the selection cleared instead of moving on.
				folderCount++;
				if (folderCount < getCount()) {
					playNext();
				} else {
					folderCount = 0;
					mSelectedTrack = null;
				}
			} else {
				folderCount = 0;
				// An entry without a preview starts nothing and leaves the current selection
				// unchanged.
				if (entity != null && entity.getPreview() != null) {
					// LocalTrack parsed from the preview string supplies the title and artist
					// extras.
					LocalTrack track = new LocalTrack(entity.getPreview());
					Intent startIntent = new Intent(getContext(),
							MusicService.class);
					startIntent.setAction("com.renrovan.tubik.player.action.START");
					startIntent.setData(Uri.parse(entity.getPreview()));
					startIntent.putExtra("track_name", track.getTitle());
					startIntent.putExtra("track_artist", track.getArtist());
					getContext().startService(startIntent);
					mSelectedTrack = entity;
				}
			}
		}
		// The paused flag is cleared in every branch, then all rows are redrawn so the highlight
		// follows the selection.
		mIsPaused = false;
		notifyDataSetChanged();
	}

	/**
	 * With nothing selected the first entry is played directly. Otherwise the next index wraps;
	 * with 5 entries and the current one at 4, next is 0.
	 */
	public void playNext() {
		int nextPosition = 0;
		if (mSelectedTrack == null) {
			if (getCount() > 0) {
				play(getItem(nextPosition));
			}
		} else {
			int currentPosition = getPosition(mSelectedTrack);
			nextPosition = (getCount() > currentPosition + 1) ? currentPosition + 1
					: 0;
			if (SettingsManager
					.isValue(getContext(), "media_player_repeat", false)) {
				// Clearing the selection first stops play() from treating the same item as a pause
				// toggle, so repeat restarts it.
				mSelectedTrack = null;
				if (currentPosition >= 0 && getCount() > currentPosition) {
					play(getItem(currentPosition));
					return;
				}
			}
			if (SettingsManager
					.isValue(getContext(), "media_player_random", false)
					&& getCount() > 0) {
				// Random mode may pick the current entry or a non-audio one; play() handles
				// either.
				Random generator = new Random();
				int randomIndex = generator.nextInt(getCount());
				play(getItem(randomIndex));
			} else {
				// Skips non-audio items, wrapping at the end; returns without playing once a full
				// lap finds no audio item.
				int counter = 0;
				while (!getItem(nextPosition).isAudio()) {
					nextPosition++;
					if (getCount() == nextPosition)
						nextPosition = 0;
					if (++counter >= getCount())
						return;
				}

				// The sequential choice goes through the listener rather than play().
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(nextPosition,
							getItem(nextPosition));
				}
			}
		}
	}

	/**
	 * Walks backwards and wraps to the last entry; with 5 entries and the current one at 0, the
	 * start is 4. Non-audio entries are skipped up to a bounded number of steps. With nothing
	 * selected, the last entry is played directly.
	 */
	public void playPrevious() {
		int lastPosition;
		if (getCount() == 0)
			lastPosition = 0;
		else
			lastPosition = getCount() - 1;
		if (mSelectedTrack != null) {
			int prevPosition = getPosition(mSelectedTrack);
			prevPosition = (prevPosition - 1 >= 0) ? (prevPosition - 1)
					: lastPosition;
			int counter = 0;
			while (!getItem(prevPosition).isAudio()) {
				prevPosition = (prevPosition == 0) ? lastPosition
						: prevPosition - 1;
				if (counter++ > getCount())
					break;
			}
			if (mItemClickListener != null) {
				mItemClickListener.onItemClick(prevPosition,
						getItem(prevPosition));
			}
		} else {
			if (getCount() > 0) {
				play(getItem(lastPosition));
			}
		}
	}

	/**
	 * Clears the paused flag and redraws the rows.
	 */
	public void setPlayStatus() {
		mIsPaused = false;
		notifyDataSetChanged();
	}

	public YandexDiskItem getSelectedTrack() {
		return mSelectedTrack != null ? mSelectedTrack : null;
	}

	/**
	 * Only changes the highlight; the player service is not contacted.
	 */
	public void pause() {
		mIsPaused = true;
		notifyDataSetChanged();
	}

	/**
	 * Replaces all entries; a null list leaves the adapter empty.
	 */
	public void setData(List<YandexDiskItem> data) {
		clear();
		if (data != null) {
			for (YandexDiskItem item : data) {
				add(item);
			}
		}
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mItemClickListener = listener;
	}

}
