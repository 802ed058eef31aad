/*
 * Adapter for the favorites track list that also steers playback. Each row shows title, artist, a
 * loading spinner, a multi-select marker and a remove button, and the row of mSelectedTrack gets a
 * playing or paused colour. play sends start, pause or resume intents to MusicService.
 * getNextTrack and getPreviousTrack work out neighbours from mPreviousLoadingPosition or
 * mSelectedTrack, with the repeat and random settings applied. Callers report progress and pause
 * state through setProgressBar, clearProgressBar, setPlayStatus and pause, which redraw the list.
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
import android.widget.AbsListView;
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

import java.util.Random;

public class PlaylistFavoriteTrackListAdapter extends ArrayAdapter<Track> {

    private final AQuery aq;
    private final MusicApp mApp;
    private final int mLayoutResourceId;
    protected OnItemClickListener mItemClickListener;
    /**
     * Position whose row shows the spinner; -1 hides the spinner on all rows.
     */
    private int mLoadingPosition = -1;
    /**
     * The last position that was loading or started, used as the base for getNextTrack; starts at
     * -1 so the first next track is position 0.
     */
    private int mPreviousLoadingPosition = -1;
    private boolean mIsPaused;
    /**
     * Track last started through play; its row gets the playing or paused colour, and play uses it
     * to tell a toggle from a new track.
     */
    private Track mSelectedTrack;
    /**
     * The adapter's own checked set, which drives the selection marker; it is separate from any
     * checked state the ListView keeps.
     */
    private SparseBooleanArray mCheckedItemPositions;



    public PlaylistFavoriteTrackListAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId);

        aq = new AQuery(context);
        mLayoutResourceId = layoutResourceId;
        mCheckedItemPositions = new SparseBooleanArray();
        mApp = (MusicApp) context.getApplicationContext();
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        if (row == null) {

            // The context passed to the constructor must be an Activity, because the inflater is
            // taken from it.
            LayoutInflater inflater = ((Activity) getContext())
                    .getLayoutInflater();

            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new ViewHolder();
            if (row != null) {
                holder.play = (Button) row.findViewById(R.id.play);
                holder.title = (TextView) row.findViewById(R.id.title);
                holder.artist = (TextView) row.findViewById(R.id.artist);
                holder.trackProgress = (ProgressBar) row.findViewById(R.id.trackProgress);
                holder.selection = row.findViewById(R.id.selection);
                holder.remove = (ImageView) row.findViewById(R.id.remove);

                row.setTag(holder);
            }
        } else {
            holder = (ViewHolder) row.getTag();
        }

        final Track item = getItem(position);
        holder.title.setText(item.getTitle());
        // The title's tag carries the Track, so click handlers can find the row's current item
        // through getTrack after recycling.
        holder.title.setTag(item);
        holder.remove.setTag(item);
        holder.artist.setText(item.getArtist());

        holder.play.setBackgroundResource(item.isDownloadAvailable() ? R.drawable.ic_play_state : R.drawable.ic_play_state_disabled);

        if (mLoadingPosition != -1) {
            holder.trackProgress.setVisibility(position == mLoadingPosition ? View.VISIBLE : View.GONE);
        } else {
            holder.trackProgress.setVisibility(View.GONE);
        }

        if (row != null) {
            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Track track = getTrack(v);
                    if (mItemClickListener != null) {
                        // The position is looked up from the track at click time instead of being
                        // captured, so it stays correct after rows are removed or reused.
                        mItemClickListener.onItemClick(getPosition(track), track);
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
                    // Returning true consumes the long press, so a plain click is not fired after
                    // it.
                    return true;
                }
            });

            //region удаление из избранного

            holder.remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Track removedTrack = (Track) v.getTag();
                    // The position is read before remove, because after removal getPosition would
                    // no longer find the track.
                    int removedPosition = getPosition(removedTrack);

                    mApp.removeFavoriteTrack(removedTrack);
                    remove(removedTrack);
                    if (removedPosition != -1 && parent instanceof AbsListView) {
                        // Keeps the ListView's checked marks on the same tracks. Example: removing
                        // position 2 with {1, 3, 4} checked gives {1, 2, 3}.
                        shiftCheckedPositions(((AbsListView) parent).getCheckedItemPositions(), removedPosition);
                    }
                    notifyDataSetChanged();
                }
            });

            //endregion

            boolean check = mCheckedItemPositions.get(position, false);

            //region многократный выбор
            holder.selection.setTag(item);
            // The marker follows mCheckedItemPositions, filled through setItemChecked and
            // deleteCheckedItem.
            holder.selection.setVisibility(check ? View.VISIBLE : View.GONE);
            //endregion

            //region если воспроизведение единственного трека то выделение (селекшен) на текуший
            if (mSelectedTrack != null && getPosition(mSelectedTrack) == position) {
                if (mIsPaused) {
                    row.setBackgroundColor(getContext().getResources().getColor(R.color.pressed_holo_paused));
                } else {
                    row.setBackgroundColor(getContext().getResources().getColor(R.color.pressed_holo_dark));
                }
            } else {
                row.setBackgroundResource(R.drawable.item_selector);
            }
            //endregion
        }

        return row;
    }

    /**
     * Entries above the removed key move down by one, the removed key is dropped, and lower keys
     * stay. The result is built in a separate array first and then copied back, so entries are not
     * overwritten while they are still being read.
     */
    private void shiftCheckedPositions(SparseBooleanArray checked, int removedPosition) {
        if (checked == null) return;
        SparseBooleanArray shifted = new SparseBooleanArray();
        for (int i = 0; i < checked.size(); i++) {
            int key = checked.keyAt(i);
            if (key != removedPosition) {
                shifted.put(key > removedPosition ? key - 1 : key, checked.valueAt(i));
            }
        }
        checked.clear();
        for (int i = 0; i < shifted.size(); i++) {
            checked.put(shifted.keyAt(i), shifted.valueAt(i));
        }
    }

    private Track getTrack(View row) {
        ViewHolder h = (ViewHolder) row.getTag();
        return (Track) h.title.getTag();
    }

    /**
     * If the track is the one already selected, the call toggles it: a paused track gets a PLAY
     * intent and a playing one gets a PAUSE intent. Otherwise, or when nothing is selected, the
     * track's URL is sent with a URL action.
     */
    public void play(Track track) {
        boolean startPlay = true;

        if (mSelectedTrack != null) {
            int selectedPosition = getPosition(mSelectedTrack);
            int currentPosition = getPosition(track);

            // Records the tapped track's position as the base for the next getNextTrack, but only
            // when a track was already selected.
            mPreviousLoadingPosition = currentPosition;

            if (mIsPaused) {
                if (selectedPosition == currentPosition) {
                    Intent serviceIntent = new Intent(getContext(), MusicService.class);
                    serviceIntent.setAction("com.renrovan.tubik.player.action.PLAY");
                    getContext().startService(serviceIntent);
                    startPlay = false;
                }
            } else {
                if (selectedPosition == currentPosition) {
                    Intent serviceIntent = new Intent(getContext(), MusicService.class);
                    serviceIntent.setAction("com.renrovan.tubik.player.action.PAUSE");
                    getContext().startService(serviceIntent);
                    startPlay = false;
                }
            }
        }

        if (startPlay) {
            String link = track.getURL();

            if (link != null) {
                // Start service with url in intent data and set action
                Intent serviceIntent = new Intent(getContext(), MusicService.class);
                serviceIntent.setAction("com.renrovan.tubik.player.action.URL");
                serviceIntent.setData(Uri.parse(link));

                serviceIntent.putExtra("track_name",track.getTitle());
                serviceIntent.putExtra("track_artist",track.getArtist());
                serviceIntent.putExtra("track_image","");

                getContext().startService(serviceIntent);
                // The selection moves only when a URL was present; a track without a link leaves
                // the previous selection in place.
                mSelectedTrack = track;
            }
        }

        // Cleared on every call, including after a PAUSE intent; pause() is what marks the paused
        // state.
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

            // getPreviousTrack returns null on an empty list, and then nothing is played.
            Track track = getPreviousTrack();
            if (track != null) {
                mItemClickListener.onItemClick(getPosition(track), track);
            }
        }
    }

    public Track getNextTrack() {
        if (getCount() == 0) {
            return null;
        }
        // Example with 5 tracks: base 4 gives 5, which is out of range and wraps to 0; base -1
        // gives 0.
        int position = mPreviousLoadingPosition + 1;

        position = getCount() > position ? position : 0;
        if (SettingsManager.isValue(getContext(), "media_player_repeat", false)) {
            // Repeat returns the same position and clears mSelectedTrack, so the following play()
            // starts the track again instead of toggling pause.
            position = mPreviousLoadingPosition;
            mSelectedTrack = null;
        }

        if (SettingsManager.isValue(getContext(), "media_player_random", false)) {
            Random random = new Random();
            // Random is checked after repeat, so it overrides it when both are on.
            position = random.nextInt(getCount());
            mSelectedTrack = null;
        }

        // A position outside the list, such as -1 from repeat before anything has played, falls
        // back to the first track.
        return getCount() > position && position > -1 ? getItem(position) : getItem(0);
    }

    public Track getPreviousTrack() {
        // The index of the last track, used when going back from the first track or when nothing
        // is selected; 0 when the list is empty.
        int previousTrackPosition = getCount() == 0 ? 0 : getCount() - 1;
        if (mSelectedTrack == null) {
            return getCount() > 0 ? getItem(previousTrackPosition) : null;
        } else {
            int positionThree = getPosition(mSelectedTrack);
            if (getCount() == 0) {
                return null;
            }
            // Example with 5 tracks: selected position 3 gives 2, and selected position 0 wraps to
            // 4. A selected track no longer in the list has position -1, so this also gives the
            // last track.
            return getItem(positionThree - 1 < 0 ? previousTrackPosition : positionThree - 1);
        }
    }

    /**
     * Also stores the position as the base for getNextTrack; clearProgressBar hides the spinner
     * but keeps that base.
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

    public Track getSelectedTrack() {
        return mSelectedTrack;
    }

    public SparseBooleanArray getCheckedItemPositions() {
        return mCheckedItemPositions;
    }

    /**
     * Changes only the stored flag; the marker updates on the next redraw.
     */
    public void setItemChecked(int position, boolean value) {
        mCheckedItemPositions.put(position, value);
    }

    public void deleteCheckedItem(int position) {
        mCheckedItemPositions.delete(position);
    }

    public void setOnItemClickListener(
            OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position, Track t);

        /**
         * Reports only the position, unlike onItemClick, which also passes the Track.
         */
        void onItemLongClick(int position);
    }

    //region View Holder

    static class ViewHolder {
        Button play;
        TextView title;
        TextView artist;
        ProgressBar trackProgress;
        View selection;
        ImageView remove;
    }

    //endregion
}
