/*
 * Binds video and channel entries to rows with title, description, a new-item badge, and either a
 * round channel image or a video thumbnail. Entries with a thumbnail URL load it through AQuery.
 * Other videos use the YouTube thumbnail API: the view is initialized, ThumbnailListener stores
 * its loader in a per-view map, and later binds reuse that loader. Selection and a paused flag
 * tint the selected row. playNext() and playPrevious() report a wrapped position through the
 * OnItemClickListener, and releaseLoaders() frees every stored loader.
 */
package com.renrovan.tubik.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.renrovan.tubik.R;
import com.renrovan.tubik.model.VideoEntry;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.view.RoundedImageView;

import java.util.HashMap;
import java.util.Map;

public class YoutubeVideoListAdapter extends ArrayAdapter<VideoEntry> {

	public interface OnItemClickListener {
		public void onItemClick(int position, VideoEntry entity);

		public void onItemLongClick(int position);
	}

	private final int mLayoutResourceId;

	protected OnItemClickListener mItemClickListener;

	static class ViewHolder {
		TextView title;
		TextView total;
		YouTubeThumbnailView videoThumb;
		RoundedImageView channelThumb;
		TextView description;
	}

	private final AQuery aq;

	private boolean mIsLabelsVisible;
	private boolean mIsPaused;
	private VideoEntry mSelectedVideo;
	/**
	 * Filled only by ThumbnailListener on successful initialization; getView checks it to set the
	 * video on an existing loader.
	 */
	private final Map<YouTubeThumbnailView, YouTubeThumbnailLoader> thumbnailViewToLoaderMap;
	/**
	 * One listener shared by all thumbnail views; it also receives load results.
	 */
	private final ThumbnailListener thumbnailListener;

	public YoutubeVideoListAdapter(Context context, int resource) {
		super(context, resource);
		aq = new AQuery(context);
		mIsLabelsVisible = true;
		mLayoutResourceId = resource;
		thumbnailViewToLoaderMap = new HashMap<YouTubeThumbnailView, YouTubeThumbnailLoader>();
		thumbnailListener = new ThumbnailListener();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		final ViewHolder holder;
		if (row == null) {
			// The cast requires the context to be a BaseActivity.
			LayoutInflater inflater = ((BaseActivity) getContext())
					.getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);

			holder = new ViewHolder();
			if (row != null) {

				holder.title = (TextView) row.findViewById(R.id.title);
				holder.total = (TextView) row.findViewById(R.id.total);
				holder.videoThumb = (YouTubeThumbnailView) row
						.findViewById(R.id.videoThumb);
				holder.channelThumb = (RoundedImageView) row
						.findViewById(R.id.channelThumb);
				holder.description = (TextView) row
						.findViewById(R.id.description);

				row.setTag(holder);
			}
		} else {
			holder = (ViewHolder) row.getTag();
		}

		VideoEntry item = getItem(position);

		holder.title.setTag(item);

		// The video id in the tag is what onInitializationSuccess reads once asynchronous
		// initialization finishes.
		holder.videoThumb.setTag(item.getId());
		holder.total.setText(String.valueOf(item.newTotal));
		// The badge appears only when the count is above zero.
		holder.total.setVisibility(item.newTotal>0?View.VISIBLE:View.GONE);
		final AQuery itemAq = aq.recycle(row);

		holder.title.setVisibility(View.VISIBLE);
		holder.title.setText(item.getTitle());
		holder.title.setVisibility(mIsLabelsVisible ? View.VISIBLE
				: View.GONE);
		holder.description.setVisibility(mIsLabelsVisible ? View.VISIBLE
				: View.GONE);

		String imageUrl = item.getThumbUrl();

		holder.channelThumb
				.setVisibility(item.isChannel() ? View.VISIBLE : View.GONE);
		holder.videoThumb
				.setVisibility(item.isChannel() ? View.GONE : View.VISIBLE);

		if (imageUrl != null && imageUrl.length() > 0) {
			itemAq.id(item.isChannel() ? holder.channelThumb
					: holder.videoThumb).image(imageUrl);
		} else {
			if (item.isChannel()) {
				itemAq.id(holder.channelThumb).image(R.drawable.loading_thumbnail);
			} else {
				// Initialization finishes later through thumbnailListener, so the loader lookup
				// below may still find nothing for this view.
				holder.videoThumb.initialize(
						"YOUR_YOUTUBE_API_KEY", thumbnailListener);
				YouTubeThumbnailLoader loader = thumbnailViewToLoaderMap
						.get(holder.videoThumb);
				if (loader == null) {
					// The view is not initialized yet. We store the
					// current video id in the tag.
					holder.videoThumb.setTag(item.getId());
				} else {
					// The view is already initialized.
					// Simply set the right
					// video id on the loader.
					holder.videoThumb
							.setImageResource(R.drawable.loading_thumbnail);
					loader.setVideo(item.getId());
				}
			}
		}

		if (row != null) {
			// Thumbnail clicks are forwarded to the view two levels up so they act like a row tap.
			holder.videoThumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getParent() != null)
						((View) v.getParent().getParent()).performClick();
				}
			});

			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
					final VideoEntry entity = (VideoEntry) holder.title.getTag();

					if (mItemClickListener != null) {
						mItemClickListener.onItemClick(
								YoutubeVideoListAdapter.this.getPosition(entity),
								entity);
					}
				}
			});

			row.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
					final VideoEntry entity = (VideoEntry) holder.title.getTag();

					if (mItemClickListener != null) {
						mItemClickListener
								.onItemLongClick(YoutubeVideoListAdapter.this
										.getPosition(entity));
					}
					return true;
				}
			});

			// The selected row is tinted by pause state; others get the default selector,
			// resetting recycled rows.
			if (mSelectedVideo != null
					&& getPosition(mSelectedVideo) == position) {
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
	 * Shows or hides titles and descriptions on every row by redrawing the list.
	 */
	public void setLabelVisibility(boolean isVisible) {
		mIsLabelsVisible = isVisible;
		notifyDataSetChanged();
	}

	/**
	 * Only reports the next position; the selection changes when select() is called. With 4
	 * entries and the selection at 3, the reported position is 0.
	 */
	public void playNext() {
		int position = 0;
		if (mSelectedVideo == null) {
			if (getCount() > 0 && mItemClickListener != null) {
				mItemClickListener.onItemClick(position, getItem(position));
			}
		} else {
			int pos = getPosition(mSelectedVideo);
			position = (getCount() > pos + 1) ? pos + 1 : 0;
			if (getCount() > 0 && mItemClickListener != null) {
				mItemClickListener.onItemClick(position, getItem(position));
			}
		}
	}

	/**
	 * With nothing selected, the last entry is reported. With the selection at 0 and 4 entries,
	 * position 3 is reported.
	 */
	public void playPrevious() {
		int position;
		if (getCount() == 0)
			position = 0;
		else
			position = getCount() - 1;
		if (mSelectedVideo == null) {
			if (getCount() > 0 && mItemClickListener != null) {
				mItemClickListener.onItemClick(position, getItem(position));
			}
		} else {
			int pos = getPosition(mSelectedVideo);
			position = (pos - 1 >= 0) ? (pos - 1) : position;
			if (getCount() > 0 && mItemClickListener != null) {
				mItemClickListener.onItemClick(position, getItem(position));
			}
		}
	}

	/**
	 * Starting a new selection always clears the paused state.
	 */
	public void select(VideoEntry video) {
		mIsPaused = false;
		mSelectedVideo = video;
		notifyDataSetChanged();
	}

	public void clearSelect() {
		mIsPaused = false;
		mSelectedVideo = null;
		notifyDataSetChanged();
	}

	public void pause() {
		mIsPaused = true;
		notifyDataSetChanged();
	}

	public VideoEntry getSelectedVideo() {
		return mSelectedVideo;
	}

	public boolean getIsVideoPaused() {
		return mIsPaused;
	}

	/**
	 * Releases each stored loader.
	 */
	public void releaseLoaders() {
		for (YouTubeThumbnailLoader loader : thumbnailViewToLoaderMap.values()) {
			loader.release();
		}
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mItemClickListener = listener;
	}

	private final class ThumbnailListener implements
			YouTubeThumbnailView.OnInitializedListener, YouTubeThumbnailLoader.OnThumbnailLoadedListener {

		@Override
		public void onInitializationSuccess(YouTubeThumbnailView view,
				YouTubeThumbnailLoader loader) {
			loader.setOnThumbnailLoadedListener(this);
			// put returns any loader stored earlier for this view; a different one is released so
			// each view keeps one loader.
			YouTubeThumbnailLoader previous = thumbnailViewToLoaderMap.put(view, loader);
			if (previous != null && previous != loader) {
				previous.release();
			}
			view.setImageResource(R.drawable.loading_thumbnail);
			// The id placed in the tag by getView tells the new loader which video to fetch.
			String videoId = (String) view.getTag();
			loader.setVideo(videoId);
		}

		@Override
		public void onInitializationFailure(YouTubeThumbnailView view,
				YouTubeInitializationResult loader) {
			// Initialization failure shows the fallback image.
			view.setImageResource(R.drawable.no_thumbnail);
		}

		@Override
		public void onThumbnailLoaded(YouTubeThumbnailView view, String videoId) {
			// After loading, the tag holds true instead of the video id until the next bind sets
			// it again.
			view.setTag(true);
		}

		@Override
		public void onThumbnailError(YouTubeThumbnailView view,
				YouTubeThumbnailLoader.ErrorReason errorReason) {
			// Load errors show the same fallback image as initialization failures.
			view.setImageResource(R.drawable.no_thumbnail);
		}
	}
}
