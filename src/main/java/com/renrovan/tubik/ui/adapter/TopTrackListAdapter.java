/*
 * Binds Track items to list rows. Each row shows "name - artist", artwork loaded through AQuery
 * with a playlist-icon fallback, a spinner on the loading row, check marks from a position-keyed
 * array, and a highlight plus play button on the selected track. Clicks on the row, its play
 * button and its selection overlay all reach one OnItemClickListener with the track's adapter
 * position. play() turns a chosen track into a MusicService intent to resume, pause or stream a
 * URL. getView reads the shared selection, pause and loading fields, and every method that changes
 * them calls notifyDataSetChanged so visible rows redraw.
 */
package com.renrovan.tubik.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.ui.MusicApp;

import de.umass.lastfm.ImageSize;

import java.util.Collection;
import java.util.List;
import java.util.Random;

public class TopTrackListAdapter extends ArrayAdapter<Track> {

    /**
     * A single AQuery is recycled onto each row in getView rather than created per row.
     */
    private final AQuery aq;
    private final int mLayoutResourceId;
    /**
     * Checked flags keyed by adapter position; they change only through setItemChecked and
     * deleteCheckedItem, not when the list contents change.
     */
    private SparseBooleanArray mCheckedItemPositions;
    /**
     * Position whose row shows the progress bar; -1 means no row does.
     */
    private int mLoadingPosition = -1;
    /**
     * Last position recorded by setProgressBar or play; getNextTrack steps from it, and
     * clearProgressBar and setPlayStatus leave it untouched so it survives the end of loading.
     */
    private int mPreviousLoadingPosition = -1;
    private boolean mIsPaused;
    private Track mSelectedTrack;
    private MusicApp mApp;

    public TopTrackListAdapter(Context context, int layoutResourceId, Collection<Track> tackList) {
        // The collection is cast to List, so callers must pass a List or construction fails with
        // ClassCastException.
        super(context, layoutResourceId, (List<Track>) tackList);
        aq = new AQuery(context);
        mLayoutResourceId = layoutResourceId;
        mCheckedItemPositions = new SparseBooleanArray();
        // The application context must be a MusicApp; getView asks it whether remote images may be
        // shown.
        mApp = (MusicApp) context.getApplicationContext();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View cell = convertView;

        ViewHolder holder;
        if (cell == null) {
            // The cast requires the adapter's context to be an Activity.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            cell = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new ViewHolder();
            if (cell != null) {
                holder.play = (Button) cell.findViewById(R.id.play);
                holder.title = (TextView) cell.findViewById(R.id.text);
                holder.image = (ImageView) cell.findViewById(R.id.image);
                holder.checkbox = (ImageView) cell.findViewById(R.id.checkbox);
                holder.selection = cell.findViewById(R.id.selection);
                holder.trackProgress = (ProgressBar) cell.findViewById(R.id.trackProgress);
                // The holder is kept as the cell's tag; getCellTrack reads it back in the click
                // listeners.
                cell.setTag(holder);
            }
        } else {
            holder = (ViewHolder) cell.getTag();
        }
        Track item = getItem(position);
        holder.title.setText(item.getName() + " - " + item.getArtist());
        // The title's tag carries the bound Track so listeners on a recycled cell report its
        // current item, not the one it was created for.
        holder.title.setTag(item);
        // Recycling binds AQuery to this cell so an image load lands in the reused view.
        AQuery itemAq = aq.recycle(cell);
        String imageURL = item.getImageURL(ImageSize.LARGE);
        // A null or empty artwork URL always shows the playlist icon, whatever the app's image
        // setting.
        if (imageURL == null || imageURL.length() == 0) {
            ((AQuery) itemAq.id(holder.image)).image(R.drawable.ic_playlist);
        } else {
            // Remote artwork loads only when the app allows images; otherwise the same fallback
            // icon is used.
            if (mApp.isCanUseImages()) {
                holder.image.setAlpha(1f);
                ((AQuery) itemAq.id(holder.image)).image(imageURL);
            } else {            
                ((AQuery) itemAq.id(holder.image)).image(R.drawable.ic_playlist);
            }
        }
        // Only the row whose position equals mLoadingPosition shows the spinner; with -1 every row
        // hides it.
        if (mLoadingPosition != -1) {
                holder.trackProgress.setVisibility(position == mLoadingPosition ? View.VISIBLE : View.GONE);
        } else {
            holder.trackProgress.setVisibility(View.GONE);
        }
        if (cell != null) {

            // Forward clicks on the play button to the whole cell
            holder.play.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (v.getParent() != null) {
                        ((View) v.getParent()).performClick();
                    }
                }
            });

            cell.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The track comes from the cell's tag rather than the captured position, so
                    // recycled cells stay correct.
                    Track track = getCellTrack(v);
                    if (mItemClickListener != null) {
                        // getPosition matches by equality and returns the first index, so equal
                        // tracks in two slots resolve to the earlier one.
                        mItemClickListener.onItemClick(getPosition(track), track);
                    }
                }
            });

            cell.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mItemClickListener != null) {
                        Track track = getCellTrack(v);
                        mItemClickListener.onItemLongClick(getPosition(track),
                                track);
                    }
                    // Returning true consumes the long press so no ordinary click follows it.
                    return true;
                }
            });

            // Positions never checked read as false, hiding both the selection overlay and the
            // checkbox.
            boolean check = mCheckedItemPositions.get(position, false);
            holder.selection.setTag(item);
            holder.selection.setVisibility(check ? View.VISIBLE : View.GONE);
            holder.checkbox.setVisibility(check ? View.VISIBLE : View.GONE);

            holder.selection.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Track track = (Track) v.getTag();
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemClick(getPosition(track), track);
                    }
                }
            });

            // The selected row is found by comparing getPosition(mSelectedTrack) with this
            // position on each bind.
            if ((mSelectedTrack != null) && getPosition(mSelectedTrack) == position) {
                if (mIsPaused) {
                    holder.play.setVisibility(View.GONE);
                    // A paused selection hides the play button and uses the paused tint.
                    cell.setBackgroundColor(getContext().getResources().getColor(R.color.pressed_holo_paused));
                } else {
                    // The play button appears only on the selected row while it is playing; a
                    // paused selection hides it.
                    holder.play.setVisibility(View.VISIBLE);
                    cell.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
                }
            } else {
                holder.play.setVisibility(View.GONE);
                // Unselected rows get the selector drawable back, clearing any colour a recycled
                // cell carried from the selected row.
                cell.setBackgroundResource(R.drawable.item_selector);
            }
        }
        return cell;
    }
    
    /**
     * Toggles play/pause when the given track is already selected,
     * otherwise starts streaming it.
     */
    public void play(Track track) {
        // Stays true unless the call only toggles the track that is already selected.
        boolean startPlay = true;
        if (mSelectedTrack != null) { 
            int currentPosition = getPosition(mSelectedTrack);
            int newPosition = getPosition(track);
            // The new position is recorded only when a track was already selected; a first play
            // leaves it as it was.
            mPreviousLoadingPosition = newPosition;
            // Same position while paused sends PLAY to resume, same position while playing sends
            // PAUSE; a different position falls through to start a new stream.
            if (mIsPaused) {
                 if (currentPosition == newPosition) {
                     Intent serviceIntent = new Intent(getContext(), MusicService.class);
                     serviceIntent.setAction("com.renrovan.tubik.player.action.PLAY");
                     
                     getContext().startService(serviceIntent);
                     startPlay = false; 
                 }
             } else {
                 if (currentPosition == newPosition) {                 
                    Intent serviceIntent = new Intent(getContext(), MusicService.class);
                    serviceIntent.setAction("com.renrovan.tubik.player.action.PAUSE");

                    getContext().startService(serviceIntent);
                    startPlay = false; 
                 }
             }
        }

        // A new stream sends the URL action with the track link as data and name, artist and
        // extra-large artwork as extras; a null link sends nothing and keeps the previous
        // selection.
        if (startPlay) {
            String link = track.getURL();
            if (link != null) {
               
                Intent serviceIntent = new Intent(getContext(), MusicService.class);
                serviceIntent.setAction("com.renrovan.tubik.player.action.URL");
                serviceIntent.setData(Uri.parse(link));
                serviceIntent.putExtra("track_name", track.getName());
                serviceIntent.putExtra("track_artist", track.getArtist());
                serviceIntent.putExtra("track_image", track.getImageURL(ImageSize.EXTRALARGE));
                
                getContext().startService(serviceIntent);
                mSelectedTrack = track;                
            }
        }
        // Cleared on every call, including the PAUSE branch; the paused tint only returns after
        // pause() is called.
        mIsPaused = false;
        notifyDataSetChanged();
    }
    
    /**
     * Records the position both for the spinner and as the base for getNextTrack.
     */
    public void setProgressBar(int position) {
        mLoadingPosition = position;
        mPreviousLoadingPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Hides the spinner but keeps mPreviousLoadingPosition for the next-track step.
     */
    public void clearProgressBar() {
        mLoadingPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Marks loading as finished and playback as running in one redraw.
     */
    public void setPlayStatus() {
        mLoadingPosition = -1;
        mIsPaused = false;
        notifyDataSetChanged();
    }
    
    public void pause() {
        mIsPaused = true;
        notifyDataSetChanged();
    }
    
    public Track getSelectedTrack() {
        return mSelectedTrack;
    }
    
    public void clearSelectedTrack() {
        mSelectedTrack = null;
        notifyDataSetChanged();
    }
    
    /**
     * Playback is routed through the listener instead of play(); with no listener or no track
     * nothing happens.
     */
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
     * Picks the next track, honouring the repeat and random player settings.
     */
    public Track getNextTrack() {
        // Steps one past mPreviousLoadingPosition and wraps to 0, e.g. 5 items with previous 4
        // gives 5, which is not below 5, so 0. Repeat reuses the previous position, random
        // overrides both, and either one clears mSelectedTrack so play() starts the stream again
        // instead of toggling pause.
        Track track = null;
        if (getCount() == 0) {
            track = null;
        } else {
            int position = mPreviousLoadingPosition + 1;
            position = getCount() > position ? position : 0;
            boolean repeat = SettingsManager.isValue(getContext(), "media_player_repeat", false);
            if (repeat) {
                position = mPreviousLoadingPosition;
                mSelectedTrack = null;                
            }
            boolean random = SettingsManager.isValue(getContext(), "media_player_random", false);
            if (random) {
                position = new Random().nextInt(getCount());
                mSelectedTrack = null;
            }
            // Any position outside the list, such as -1 from repeat before anything has loaded,
            // falls back to the first item.
            track = getCount() > position && position > -1 ? getItem(position) : getItem(0);
        }
        return track;
    }
    
    /**
     * Without a selection returns the last item; otherwise the one before it, wrapping from 0 to
     * the last, e.g. 5 items with selection at 2 gives 1 and at 0 gives 4. A selection no longer
     * in the list gives -1, so it also wraps to the last item; an empty list returns null.
     */
    public Track getPreviousTrack() {
        Track track = null;
        int startingPosition = getCount() == 0 ? 0 : getCount() - 1;

        if (mSelectedTrack == null) {
             if (getCount() > 0) {
                 track = getItem(startingPosition);
             }
        } else if (getCount() > 0) {
            int currentPosition = getPosition(mSelectedTrack);
            track = getItem(currentPosition - 1 < 0 ? startingPosition : currentPosition - 1);
        }
        return track;
    }    

    /**
     * Expects the cell view itself, whose tag is the ViewHolder set in getView.
     */
    private Track getCellTrack(View cell) {
        ViewHolder holder = (ViewHolder) cell.getTag();
        return (Track) holder.title.getTag();
    }

    static class ViewHolder {
        ImageView image;
        Button play;
        TextView title;
        ImageView checkbox;
        View selection;
        ProgressBar trackProgress;
    }

    /**
     * Returns the adapter's own array, so changes made by the caller affect what getView shows.
     */
    public SparseBooleanArray getCheckedItemPositions() {
        return mCheckedItemPositions;
    }

    /**
     * Does not redraw; the caller must call notifyDataSetChanged to show the change.
     */
    public void setItemChecked(int position, boolean checked) {
        mCheckedItemPositions.put(position, checked);
    }

    /**
     * Removing the entry makes the position read as unchecked again.
     */
    public void deleteCheckedItem(int position) {
        mCheckedItemPositions.delete(position);
    }

    public static interface OnItemClickListener {
        public void onItemClick(int postion, Track track);
        public void onItemLongClick(int postion, Track track);
    }
    
    /**
     * While null, clicks, long presses, playNext and playPrevious do nothing.
     */
    protected OnItemClickListener mItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }
}
