/*
 * Binds a VK track list to rows that show a title, cover image, loading spinner, checked marks and
 * a play-state highlight, and starts, pauses or resumes tracks through MusicService intents.
 * play() stores the selected track, the paused flag and the last used position. getView() reads
 * these, together with the loading position and the checked positions, to draw each row.
 * playNext() and playPrevious() do not call play() themselves: they pick a track with
 * getNextTrack() or getPreviousTrack() and hand it to the OnItemClickListener as if its row had
 * been clicked. Cover images load through AQuery, and each cached image file is renamed after the
 * track's id and owner.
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
import com.androidquery.util.AQUtility;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.ui.MusicApp;
import com.vk.sdk.api.model.VKApiAudio;

import java.io.File;
import java.util.Random;

public class VKTopTrackListAdapter extends ArrayAdapter<VKApiAudio> {

    /**
     * Row that shows the loading spinner; -1 means no row does.
     */
    private int mLoadingPosition = -1;
    private final int mLayoutResourceId;
    protected OnItemClickListener mItemClickListener;
    private VKApiAudio mSelectedTrack;
    private boolean mIsPaused;
    /**
     * Checked marks keyed by row position, not by track, so they stay on the same positions when
     * items are added or removed.
     */
    private SparseBooleanArray mCheckedItemPositions;
    private final AQuery aq;
    /**
     * Last position passed to play() or setProgressBar(). getNextTrack() steps from it, while
     * getPreviousTrack() steps from the selected track.
     */
    private int mPreviousLoadingPosition = -1;
    /**
     * Application object, used for AQuery's cache directory.
     */
    private MusicApp mApp;

    public VKTopTrackListAdapter(final Context context,
            final int textViewResourceId) {
        super(context, textViewResourceId);
        this.aq = new AQuery(context);
        // The context's application must be a MusicApp, or the constructor fails on this cast.
        this.mApp = (MusicApp)context.getApplicationContext();
        this.mLayoutResourceId = textViewResourceId;
        mCheckedItemPositions = new SparseBooleanArray();
    }

    @Override
    public View getView(final int position, View convertView,
            final ViewGroup parent) {
        View cell = convertView;

        // The ViewHolder will buffer the assess to the individual fields of the row
        // layout

        ViewHolder holder = null;
        // Check if an existing view is being reused, otherwise inflate the view
        if (cell == null) {

            // The context must be an Activity, because the inflater comes from it.
            LayoutInflater inflater = ((Activity) getContext())
                    .getLayoutInflater();
            cell = inflater.inflate(mLayoutResourceId, parent, false);

            // initialize the view holder
            holder = new ViewHolder();

            if (cell != null) {
                holder.play = (Button) cell.findViewById(R.id.play);
                holder.title = (TextView) cell.findViewById(R.id.text);
                holder.image = (ImageView) cell.findViewById(R.id.image);
                holder.checkbox = (ImageView) cell.findViewById(R.id.checkbox);
                holder.selection = cell.findViewById(R.id.selection);
                holder.trackProgress = (ProgressBar) cell.findViewById(R.id.trackProgress);
                cell.setTag(holder);
            }
        } else {
            holder = (ViewHolder) cell.getTag();
        }

        VKApiAudio track = getItem(position);
        holder.title.setText(track.title + " - " + track.artist);
        holder.title.setTag(track);
        // Binds the shared AQuery to this row so image loads are tied to the recycled view.
        AQuery passAq = aq.recycle(cell);
        // The track's tag carries its image URL as a String; with no URL the playlist icon is
        // shown.
        String urlImage = (String) track.getTag();
        if (urlImage != null && urlImage.length() != 0) {
            passAq.id(holder.image).image(urlImage);
            try {
                // After the image request, the cached file for the URL is moved to
                // "<id>_<owner_id>" in AQuery's cache directory, e.g. id 42 and owner 5 give
                // ".../42_5". Any exception is logged and binding goes on.
                File file = aq.getCachedFile(urlImage);
                String newFileName = AQUtility.getCacheDir(mApp).getAbsolutePath () +
                        File.separatorChar + track.getId () + "_" + track.owner_id;
                File newFile = new File (newFileName);
                // renameTo reports failure by returning false rather than throwing, so both
                // outcomes are only logged.
                if (file.renameTo(newFile)) {
                    Logger.debug(getContext(),
                            "rename cached file is ok");
                } else {
                    Logger.debug(getContext(),
                            "cached file was not renamed");
                }
            } catch (Exception ex) {
                Logger.debug(getContext(), ex);
            }
        } else {
            passAq.id(holder.image).image(R.drawable.ic_playlist);
        }
        // Only the row at the loading position shows the spinner; all others hide it, including
        // recycled rows.
        if (mLoadingPosition != -1) {
            holder.trackProgress.setVisibility(position == mLoadingPosition? View.VISIBLE: View.GONE);
        } else {
            holder.trackProgress.setVisibility(View.GONE);
        }
        if (cell != null) {
            // The play button hands its click to the row.
            holder.play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (view.getParent() != null) {
                        ((View) view.getParent()).performClick();
                    }
                }
            });

            // Reports the row's bound track and its current position to the listener.
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    VKApiAudio track = getCellTrack(view);

                    if (mItemClickListener != null) {
                        // Event send to receiver;
                        mItemClickListener.onItemClick(
                                getPosition(track), track);
                    }
                }
            });

            cell.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View view) {
                    if (mItemClickListener != null) {
                        VKApiAudio track = getCellTrack(view);
                        // Event send to receiver;
                        mItemClickListener.onItemLongClick(
                                getPosition(track), track);
                    }
                    // Consumes the long click so no normal click follows it.
                    return true;
                }
            });


            // A checked position shows both the selection overlay and the checkbox; unchecked or
            // unknown positions hide them.
            boolean isChecked = mCheckedItemPositions.get(position, false);
            holder.selection.setTag(track);
            holder.selection.setVisibility(isChecked? View.VISIBLE: View.GONE);
            holder.checkbox.setVisibility(isChecked? View.VISIBLE: View.GONE);
            // A click on the overlay is reported like a row click, using the track stored on the
            // overlay.
            holder.selection.setOnClickListener(new View.OnClickListener() {
               @Override
                public void onClick(View view) {
                   VKApiAudio track = (VKApiAudio) view.getTag();
                   if (mItemClickListener != null) {
                       // Event send to receiver;
                       mItemClickListener.onItemClick(
                               getPosition(track), track);
                   }
                }
            });
            // While playing, the selected row shows the play button on a transparent background;
            // while paused, it shows the paused color without the button. Other rows hide the
            // button and get the selector back.
            if (mSelectedTrack != null
                    && getPosition(mSelectedTrack) == position) {
                if (mIsPaused) {
                    holder.play.setVisibility(View.GONE);
                    cell.setBackgroundColor(getContext().getResources()
                            .getColor(R.color.pressed_holo_paused));
                } else {
                    holder.play.setVisibility(View.VISIBLE);
                    cell.setBackgroundColor(getContext().getResources()
                            .getColor(android.R.color.transparent));
                }
            } else {
                holder.play.setVisibility(View.GONE);
                cell.setBackgroundResource(R.drawable.item_selector);
            }
        }
        return cell;
    }

    /**
     * The selected track pressed again resumes when paused or pauses when playing; otherwise the
     * track starts from its URL. In every case its position becomes the base for getNextTrack().
     */
    public void play(VKApiAudio track) {
        boolean startPlay = true;
        if (mSelectedTrack != null) {
            int position = getPosition(track);
            this.mPreviousLoadingPosition = position;
            int selectedPosition = getPosition(mSelectedTrack);
            if (mIsPaused) {
                if (selectedPosition == position) {
                    // Resume the paused track if the same track is pressed again
                    Intent mServiceIntent = new Intent(getContext (),
                           MusicService.class);
                    mServiceIntent
                            .setAction("com.renrovan.tubik.player.action.PLAY");
                    getContext().startService(mServiceIntent);
                    startPlay = false;
                }
            } else if (selectedPosition == position) {
                // Pause track if the same track is pressed again
                Intent mServiceIntent = new Intent(getContext (),
                       MusicService.class);
                mServiceIntent
                        .setAction("com.renrovan.tubik.player.action.PAUSE");
                getContext().startService(mServiceIntent);
                startPlay = false;
            }
        }
        if (startPlay) {
            this.mPreviousLoadingPosition = getPosition(track);
            String link = track.url;
            // A track without a URL only updates the last position; the selection is unchanged.
            if (link != null) {
                // Set link
                Intent mServiceIntent = new Intent(getContext (),
                       MusicService.class);
                mServiceIntent
                        .setAction("com.renrovan.tubik.player.action.URL");
                mServiceIntent.setData(Uri.parse(link));
                mServiceIntent.putExtra("track_name", track.title);
                mServiceIntent.putExtra ("track_artist", track.artist);
                // The image URL from the track's tag is sent with the intent and may be null.
                mServiceIntent.putExtra ("track_image", (String) track.getTag());
                getContext().startService(mServiceIntent);
                mSelectedTrack = track;
            }
        }
        mIsPaused = false;
        notifyDataSetChanged ();
    }

    /**
     * Shows the spinner on one row and makes that row the base for the next track.
     */
    public void setProgressBar (int position) {
        mLoadingPosition = position;
        this.mPreviousLoadingPosition = position;
        notifyDataSetChanged ();
    }

    /**
     * Hides every spinner; the last position is kept.
     */
    public void clearProgressBar () {
        mLoadingPosition = -1;
        notifyDataSetChanged ();
    }

    /**
     * Clears the paused flag for drawing only; nothing is sent to the service.
     */
    public void setPlayStatus() {
        mIsPaused = false;
        this.notifyDataSetChanged();
    }

    /**
     * Marks the state for drawing only; nothing is sent to the service.
     */
    public void pause() {
        mIsPaused = true;
        this.notifyDataSetChanged();
    }

    public VKApiAudio getSelectedTrack() {
        return mSelectedTrack;
    }

    /**
     * With no selection, the next play() of any track starts it from its URL instead of toggling
     * pause.
     */
    public void clearSelectedTrack() {
        mSelectedTrack = null;
        notifyDataSetChanged();
    }

    /**
     * Does nothing without a listener; the chosen track goes through the listener's onItemClick,
     * not through play().
     */
    public void playNext() {
        if (mItemClickListener != null) {
            VKApiAudio track = getNextTrack();
            if (track != null) {
                mItemClickListener.onItemClick(getPosition (track), track);
            }
        }
    }

    public void playPrevious() {
        if (mItemClickListener != null) {
            VKApiAudio track = getPreviousTrack();
            if (track != null) {
                mItemClickListener.onItemClick(getPosition (track), track);
            }
        }
    }

    /**
     * With 3 items and last position 2, position 3 is out of range, so it wraps to 0. Repeat keeps
     * the last position, random overrides both, and each clears the selected track, which redraws.
     * A position outside the list, such as -1 under repeat before anything played, falls back to
     * item 0. An empty list gives null.
     */
    public VKApiAudio getNextTrack() {
        VKApiAudio track = null;
        if (this.getCount() == 0) {
            return track;
        }
        int position = this.mPreviousLoadingPosition + 1;
        position = this.getCount() > position ? position: 0;
        if (SettingsManager.isValue(getContext(), "media_player_repeat", false)) {
            position = this.mPreviousLoadingPosition;
            this.clearSelectedTrack();
        }
        if (SettingsManager.isValue(getContext(), "media_player_random", false)) {
            Random rnd = new Random();
            position = rnd.nextInt(this.getCount());
            this.clearSelectedTrack();
        }
        if (getCount() > position && position > -1) {
            track = this.getItem(position);
        } else {
            track = this.getItem(0);
        }
        return track;
    }

    /**
     * Steps back from the selected track and wraps from 0 to the last item, e.g. 0 to 4 in 5
     * items. With no selection it returns the last item, and null on an empty list.
     */
    public VKApiAudio getPreviousTrack() {
        VKApiAudio track = null;
        int lastItem = getCount() == 0 ? 0: this.getCount() - 1;
        if (mSelectedTrack == null) {
            if (getCount() > 0) {
                track = getItem(lastItem);
            }
        } else if (getCount() > 0) {
            int position = getPosition(mSelectedTrack);
            position = position - 1 < 0 ? lastItem: position - 1;
            track = getItem(position);
        }
        return track;
    }

    private VKApiAudio getCellTrack(View cell) {
        ViewHolder holder = (ViewHolder) cell.getTag();
        VKApiAudio track = (VKApiAudio) holder.title .getTag();
        return track;
    }

    /**
     * Returns the adapter's own array, so changes made by the caller show up in getView().
     */
    public SparseBooleanArray getCheckedItemPositions() {
        return mCheckedItemPositions;
    }

    /**
     * Stores the value, false included, without redrawing; the caller must call
     * notifyDataSetChanged() for the row to change.
     */
    public void setItemChecked(int position, boolean value) {
        mCheckedItemPositions.put(position, value);
    }

    /**
     * Removes the entry, which getView() then reads as unchecked; this does not redraw either.
     */
    public void deleteCheckedItem(int position) {
        this.mCheckedItemPositions.delete(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    /**
     * Both callbacks get the track's current position and the track.
     */
    public static interface OnItemClickListener {
        void onItemClick(int position, VKApiAudio track);
        void onItemLongClick(int position, VKApiAudio track);
    }

    /**
     * Views of one row, found once when the row is inflated.
     */
    static class ViewHolder {
        ImageView image;
        Button play;
        ImageView checkbox;
        View selection;
        TextView title;
        ProgressBar trackProgress;
    }
}
