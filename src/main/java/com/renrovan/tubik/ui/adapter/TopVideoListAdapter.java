/*
 * Binds VideoEntry items to rows with a title, a new-item count badge, and either a rounded
 * channel image or a YouTube thumbnail. A non-empty thumbnail URL is loaded through AQuery.
 * Otherwise channels get a loading placeholder, and video views are initialised once through the
 * YouTube player library, after which ThumbnailListener keeps their loaders in a map keyed by view
 * so recycled rows reuse them. Selection and pause state set the selected row's colour; select,
 * clearSelect and pause update it and redraw. playNext and playPrevious pick a wrap-around
 * position and hand it to the OnItemClickListener, and releaseLoaders frees the loaders held in
 * the map.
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

public class TopVideoListAdapter extends ArrayAdapter<VideoEntry>  {

    private final AQuery aq;
    private final int mLayoutResourceId;
    /**
     * A view has an entry only after onInitializationSuccess, so no entry means initialisation is
     * pending or has failed.
     */
    private final Map<YouTubeThumbnailView, YouTubeThumbnailLoader> thumbnailViewToLoaderMap;
    private final ThumbnailListener thumbnailListener;
    /**
     * Controls whether titles show; changed through setLabelVisibility.
     */
    private boolean mIsLabelsVisible;
    private VideoEntry mSelectedVideo;
    private boolean mIsPaused;

    public TopVideoListAdapter(Context context, int layoutResourceId) {
        // No list is passed, so items arrive through ArrayAdapter's add methods.
        super(context, layoutResourceId);
        aq = new AQuery(context);
        mIsLabelsVisible = true;
        mLayoutResourceId = layoutResourceId;
        thumbnailViewToLoaderMap = new HashMap<YouTubeThumbnailView, YouTubeThumbnailLoader>();
        thumbnailListener = new ThumbnailListener();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if (row == null) {
            // The cast requires the adapter's context to be a BaseActivity.
            LayoutInflater inflater = ((BaseActivity) getContext()).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new ViewHolder();
            
            if (row != null) {
                holder.title = (TextView) row.findViewById(R.id.title);
                holder.total = (TextView) row.findViewById(R.id.total);
                holder.videoThumb = (YouTubeThumbnailView) row.findViewById(R.id.videoThumb);
                holder.channelThumb = (RoundedImageView) row.findViewById(R.id.channelThumb);
                row.setTag(holder);
            }
        } else {
            holder = (ViewHolder) row.getTag();
        }
        VideoEntry video = getItem(position);
                
        /**
         * Association between a video and the row's views so it can be later
         * carried over.
         */
        holder.title.setTag(video);
        // The video id in the thumbnail's tag lets ThumbnailListener load it once asynchronous
        // initialisation completes.
        holder.videoThumb.setTag(video.getId());
        
        // Binds AQuery to this row so image loads target the reused views.
        AQuery itemAq = aq.recycle(row);

        holder.channelThumb.setVisibility(video.isChannel() ? View.VISIBLE : View.GONE);
        holder.videoThumb.setVisibility(video.isChannel() ? View.GONE : View.VISIBLE);
        holder.title.setVisibility(View.VISIBLE);
        
        holder.title.setText(video.getTitle());
        // The badge shows newTotal and is hidden when it is zero or less.
        holder.total.setText(String.valueOf(video.newTotal));
        holder.total.setVisibility(video.newTotal > 0 ? View.VISIBLE : View.GONE);
        
        // The title's final visibility comes from mIsLabelsVisible, overriding the VISIBLE set
        // above.
        holder.title.setVisibility(mIsLabelsVisible ? View.VISIBLE : View.GONE);
        holder.channelThumb.setVisibility(video.isChannel() ? View.VISIBLE : View.GONE);

        holder.videoThumb.setVisibility(video.isChannel() ? View.GONE : View.VISIBLE);

        String imageUrl = video.getThumbUrl();
        // A null or empty URL means channels show a placeholder and videos fetch their thumbnail
        // through the YouTube loader.
        if ((imageUrl == null) || imageUrl.length() <= 0) {
            if (video.isChannel()) {
                ((AQuery) itemAq.id(holder.channelThumb)).image(R.drawable.loading_thumbnail);
            } else {
                // A missing loader means this view has not finished initialising, so it is
                // initialised and the id re-tagged; if a recycled view is still initialising, the
                // listener loads whichever id the row holds when it completes.
                YouTubeThumbnailLoader loader = thumbnailViewToLoaderMap.get(holder.videoThumb);
                if (loader == null) {
                    /**
                     * 1) The view has not yet been initialized; keep the video id
                     * so it is loaded once initialization finishes.
                     */
                    holder.videoThumb.initialize("YOUR_YOUTUBE_API_KEY", thumbnailListener);
                    holder.videoThumb.setTag(video.getId());
                } else {
                    /**
                     * 2) The thumbnail view is already initialized, and we simply
                     * load the new video.
                     */
                    holder.videoThumb.setImageResource(R.drawable.loading_thumbnail);
                    // Simple Cue the new Video to the loader
                    loader.setVideo(video.getId());
                }
            }
        } else {
            ((AQuery) itemAq.id(video.isChannel() ? holder.channelThumb : holder.videoThumb)).image(imageUrl);
        }
        
        if (row != null) {        
            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reads the entry from the title tag so a recycled row reports its current
                    // video.
                    ViewHolder holder = (ViewHolder) v.getTag();
                    VideoEntry video = (VideoEntry) holder.title.getTag();
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemClick(getPosition(video), video);
                    }
                }
            });
            
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    VideoEntry video = (VideoEntry) holder.title.getTag();
                    if (mItemClickListener != null) {
                        // Long presses pass only the position, unlike clicks, which also pass the
                        // entry.
                        mItemClickListener.onItemLongClick(getPosition(video));
                    }
                    return true;
                }
            });
            // The selected row gets the paused or dark pressed colour; others get the selector
            // back so recycled rows drop any colour.
            if ((mSelectedVideo != null) && getPosition(mSelectedVideo) == position) {
                if (mIsPaused) {
                    row.setBackgroundColor(getContext().getResources().getColor(R.color.pressed_holo_paused));
                } else {
                    row.setBackgroundColor(getContext().getResources().getColor(R.color.pressed_holo_dark));
                }
            } else {
                row.setBackgroundResource(R.drawable.item_selector);
            }
        }        
        
        return row;
    }
    
    /**
     * Redraws so every visible row applies the new title visibility.
     */
    public void setLabelVisibility(boolean isVisible) {
        mIsLabelsVisible = isVisible;
        notifyDataSetChanged();
    }
    
    /**
     * Without a selection starts at the first item; otherwise the next one, wrapping, e.g. 4 items
     * with selection at 3 gives 4, not below 4, so 0. A selection missing from the list gives -1
     * and so 0. Nothing is sent when the list is empty or no listener is set, and the selection
     * itself is not changed here.
     */
    public void playNext() {
        int position = 0;
        
        if (mSelectedVideo == null) {
            if (getCount() > 0 && mItemClickListener != null) {
                mItemClickListener.onItemClick(position, getItem(position));
            }
        } else {
            position = getPosition(mSelectedVideo);
            position = getCount() > (position + 1) ? position + 1 : 0;
            if (getCount() > 0 && mItemClickListener != null) {
                mItemClickListener.onItemClick(position, getItem(position));
            }
        }
    }
    
    /**
     * Without a selection picks the last item; otherwise the one before it, wrapping from 0 to the
     * last, e.g. 4 items with selection at 0 gives 3.
     */
    public void playPrevious() {
        int position = getCount() == 0 ? 0 : getCount() - 1; 
        if (mSelectedVideo == null) {
            if (getCount() > 0 && mItemClickListener != null) {
                mItemClickListener.onItemClick(position, getItem(position));
            }
        } else {
            int currentPosition = getPosition(mSelectedVideo);            
            position = (currentPosition - 1) >= 0 ? currentPosition - 1 : position;
            if (getCount() > 0 && mItemClickListener != null) {
                mItemClickListener.onItemClick(position, getItem(position));
            }
        }      
    }
    
    /**
     * Selecting always clears the paused state, so the row shows the playing colour.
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
    
    /**
     * Keeps the selection and only switches its row to the paused colour.
     */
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
     * Releases any resources being held by the ThumbnailLoaders.
     */
    public void releaseLoaders() {
        // Only views that finished initialising are in the map, so only their loaders are
        // released.
        for (YouTubeThumbnailLoader loader : thumbnailViewToLoaderMap.values()) {
            loader.release();
        }
    }        

    /**
     * Handles initialization of the thumbnail views and the loading of their
     * thumbnails.
     */
    private final class ThumbnailListener implements
                        YouTubeThumbnailView.OnInitializedListener,
                        YouTubeThumbnailLoader.OnThumbnailLoadedListener {

        /**
         * When the thumbnailView is initiated, add it to the map of thumbnail
         * views to loaders so it can be released later
         */
        @Override
        public void onInitializationSuccess(YouTubeThumbnailView view,
                YouTubeThumbnailLoader loader) {
            // Registers for load callbacks and stores the loader so getView reuses it and
            // releaseLoaders frees it, then shows the placeholder and loads the id left in the
            // view's tag.
            loader.setOnThumbnailLoadedListener(this);
            thumbnailViewToLoaderMap.put(view, loader);
            view.setImageResource(R.drawable.loading_thumbnail);
            String videoId = (String) view.getTag();
            loader.setVideo(videoId);
        }

        @Override
        public void onInitializationFailure(YouTubeThumbnailView view,
                YouTubeInitializationResult loader) {
            // Failure leaves no map entry, so the next bind of this view tries initialisation
            // again.
            view.setImageResource(R.drawable.no_thumbnail);
        }

        @Override
        public void onThumbnailLoaded(YouTubeThumbnailView view, String videoId) {
        	// After a load the tag becomes Boolean true in place of the id; getView writes the id
        	// back on each bind.
        	view.setTag(true);
        }

        @Override
        public void onThumbnailError(YouTubeThumbnailView view,
                YouTubeThumbnailLoader.ErrorReason errorReason) {
            // A failed load keeps the loader in the map and shows the no-thumbnail image.
            view.setImageResource(R.drawable.no_thumbnail);
        }
    }

    static class ViewHolder {
        RoundedImageView channelThumb;
        TextView title;
        TextView total;
        YouTubeThumbnailView videoThumb;
    }
    
    public static interface OnItemClickListener {
        public void onItemClick(int position, VideoEntry video);
        public void onItemLongClick(int position);
    }
    
    /**
     * While null, clicks and playNext or playPrevious do nothing.
     */
    protected OnItemClickListener mItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }
}
