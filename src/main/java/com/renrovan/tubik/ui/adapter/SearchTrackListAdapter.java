/*
 * Backs the track search result list and drives playback of its tracks through MusicService
 * intents. getView draws each track with its listener count and art. It also draws a play icon
 * that depends on whether download is available, a spinner on the row at mLoadingPosition, and a
 * highlight on the selected track that changes when paused. play() either toggles pause and resume
 * on the selected track or starts a new one by URL, then shows that track's actions in the Search
 * activity for 15 seconds. Next and previous picks follow the repeat and random settings and are
 * handed to the registered listener instead of being played here.
 */
package com.renrovan.tubik.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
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
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.Search;

import de.umass.lastfm.ImageSize;

import java.util.Collection;
import java.util.List;
import java.util.Random;

public class SearchTrackListAdapter extends ArrayAdapter<Track> {
    static class ViewHolder {
        TextView title;
        TextView artist;
        TextView listeners;
        ImageView image;
        ImageView play;
        ProgressBar trackProgress;
    }

    /**
     * The row that shows the spinner, or -1 for none.
     */
    private int mLoadingPosition = -1;
    /**
     * The last position given to setProgressBar or reached in play(). It survives
     * clearProgressBar, so getNextTrack can step on from it.
     */
    private int mPreviousLoadingPosition = -1;
    private final int mLayoutResourceId;
    private final AQuery aq;
    /**
     * The track last started by URL in play(), whose row gets the highlight. getNextTrack clears
     * it when repeat or random is on.
     */
    private Track mSelectedTrack;
    /**
     * Set true only by pause(); play() and setPlayStatus() set it back to false.
     */
    private boolean mIsPaused;
    protected OnItemClickListener mItemClickListener;
    private CountDownTimer mTimer;
    private MusicApp mApp;

    /**
     * The collection must be a List and the context's application a MusicApp. getView and
     * updateActions also cast the context to Activity and to Search.
     */
    public SearchTrackListAdapter(Context context, int layoutResourceId, Collection<Track> tracks) {
        super(context, layoutResourceId, (List<Track>) tracks);
        aq = new AQuery(context);
        mLayoutResourceId = layoutResourceId;
        mApp = (MusicApp) context.getApplicationContext();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        SearchTrackListAdapter.ViewHolder holder;
        if (row == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new SearchTrackListAdapter.ViewHolder();
            if (row != null) {
                holder.image = (ImageView) row.findViewById(R.id.image);
                holder.play = (ImageView) row.findViewById(R.id.play);
                holder.title = (TextView) row.findViewById(R.id.title);
                holder.artist = (TextView) row.findViewById(R.id.artist);
                holder.listeners = (TextView) row.findViewById(R.id.listeners);
                holder.trackProgress = (ProgressBar) row.findViewById(R.id.trackProgress);
                row.setTag(holder);
            }
        } else {
            holder = (SearchTrackListAdapter.ViewHolder) row.getTag();
        }
        final Track item = getItem(position);
        holder.title.setText(item.getName());
        holder.title.setTag(item);
        holder.artist.setText(item.getArtist());
        int listeners = item.getListeners();
        // A formatting failure is logged and binding goes on, so one bad count does not stop the
        // row from drawing.
        try {
            holder.listeners.setText(Tools.toHumanBigInteger(listeners));
        } catch(Exception ex) {
            Logger.error(getContext(), ex);
        }
        AQuery itemAq = aq.recycle(row);
        String imageURL = item.getImageURL(ImageSize.LARGE);
        if(imageURL!=null && imageURL.length()!=0)
            if(mApp.isCanUseImages()){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    holder.image.setAlpha(1f);
                itemAq.id(holder.image).image(imageURL);
            } else {
                itemAq.id(holder.image).image(R.drawable.ic_playlist);
            }
        else
            itemAq.id(holder.image).image(R.drawable.ic_playlist);
        holder.play.setBackgroundResource(item.isDownloadAvailable()?R.drawable.ic_play_state:R.drawable.ic_play_state_disabled);

        // Only the row at mLoadingPosition shows the spinner. Every other row hides it, as do all
        // rows when the value is -1, which also resets recycled rows.
        if(mLoadingPosition!=-1) {
            holder.trackProgress.setVisibility(position==mLoadingPosition?View.VISIBLE: View.GONE);
        } else {
            holder.trackProgress.setVisibility(View.GONE);
        }

        if(row != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Track item = getTrack(v);

                    if(mItemClickListener != null) {
                        mItemClickListener.onItemClick(getPosition(item), item);
                    }
                }
            });
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(mItemClickListener != null) {
                        Track item = getTrack(v);
                        mItemClickListener.onItemLongClick(getPosition(item), item);
                    }
                    return true;
                }
            });
            // The selected track's position is looked up on every bind, so the highlight follows
            // the track. All other rows get the plain selector and a hidden play icon.
            if(mSelectedTrack != null && getPosition(mSelectedTrack) == position) {
                // When paused the play icon is hidden and the background changes.
                if(mIsPaused) {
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

    public Track getSelectedTrack(){
        return mSelectedTrack;
    }

    /**
     * The context must be a Search activity. Cancelling the earlier timer means only the latest
     * play clears the action list when its time runs out.
     */
    private void updateActions(Track track) {
        Search result = (Search) getContext();
        result.updateActionList(track);
        if(mTimer != null) {
            mTimer.cancel();
        }
        // Clear the action list after 15 seconds
        mTimer = new CountDownTimer(15000,1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                ((Search)getContext()).updateActionList(null);
            }
        }.start();
    }

    /**
     * Returns the track bound to the row through the holder's title tag.
     */
    private Track getTrack(View row) {
        ViewHolder h = (ViewHolder)row.getTag();
        return (Track) h.title.getTag();
    }

    /**
     * If the track is the selected one, this sends PLAY when paused or PAUSE when playing and
     * starts nothing. Otherwise a track with a URL is sent with its name and artist, becomes the
     * selected track and has its actions shown. With a null URL nothing is sent and the selection
     * stays as it was.
     */
    public void play(Track track) {
        boolean startPlay = true;
        if(mSelectedTrack != null) {
            int selectedPosition = getPosition(mSelectedTrack);
            int currentPosition = getPosition(track);
            // Recorded before the branches, so getNextTrack steps on from the tapped track even
            // when only a pause or resume is sent.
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
        if(startPlay) {
            String link = track.getURL();
            if(link != null) {
                Intent serviceIntent = new Intent(getContext(), MusicService.class);
                serviceIntent.setAction("com.renrovan.tubik.player.action.URL");
                serviceIntent.setData(Uri.parse(link));
                serviceIntent.putExtra("track_name", track.getName());
                serviceIntent.putExtra("track_artist", track.getArtist());
                serviceIntent.putExtra("track_image", "");
                getContext().startService(serviceIntent);
                mSelectedTrack = track;
                updateActions(track);
            }
        }
        // Reset on every path; only pause() sets the paused state.
        mIsPaused = false;
        notifyDataSetChanged();
    }

    /**
     * Hands the chosen track to the listener instead of playing it here. Nothing happens when
     * there is no listener or no track.
     */
    public void playNext() {
        if(mItemClickListener != null) {
            Track track = getNextTrack();
            if (track != null) {
                mItemClickListener.onItemClick(getPosition(track), track);
            }
        }
    }

    public void playPrevious() {
        if(mItemClickListener != null) {
            Track track = getPreviousTrack();
            if (track != null) {
                mItemClickListener.onItemClick(getPosition(track), track);
            }
        }
    }

    /**
     * Steps on from mPreviousLoadingPosition and wraps to the first item. For example, with 5
     * tracks and a previous position of 4, the test 5 > 5 fails and position 0 is chosen; the
     * starting value -1 also gives 0.
     */
    public Track getNextTrack() {
        Track item = null;
        int nextPosition = 0;
        if(getCount() == 0){
            item = null;
        } else {
            if (getCount() > (mPreviousLoadingPosition + 1)) {
                nextPosition = (mPreviousLoadingPosition + 1);
            }

            // Repeat replays the previous position, and clearing mSelectedTrack makes play() start
            // that track again instead of pausing it. If no position has been recorded yet (-1),
            // the range check below falls back to item 0.
            if (SettingsManager.isValue(getContext(), "media_player_repeat", false)) {
                nextPosition = mPreviousLoadingPosition;
                mSelectedTrack = null;
            }

            // Checked after repeat, so random wins when both settings are on.
            if (SettingsManager.isValue(getContext(), "media_player_random", false)) {
                nextPosition = new Random().nextInt(getCount());
                mSelectedTrack = null;
            }

            if (getCount() > nextPosition && nextPosition > -1) {
                item = getItem(nextPosition);
            } else {
                item = getItem(0);
            }
        }
        return item;
    }

    /**
     * Steps back from the selected track and wraps to the last one. With 4 tracks and the first
     * selected, -1 becomes 3. With no selection the last track is returned, and an empty list
     * gives null.
     */
    public Track getPreviousTrack() {
        Track item = null;
        int lastPosition = 0;
        if(getCount() == 0) {
            lastPosition = 0;
        } else {
            lastPosition = getCount() - 1;
        }
        if(mSelectedTrack == null) {
            if(getCount() > 0) {
                item = getItem(lastPosition);
            }
        } else if (getCount() > 0) {
            int currentPosition = getPosition(mSelectedTrack);
            int previousPosition = (currentPosition - 1);
            if (previousPosition < 0) {
                previousPosition = lastPosition;
            }
            item = getItem(previousPosition);
        }
        return item;
    }

    /**
     * Also records the position for getNextTrack, and redraws so the spinner moves.
     */
    public void setProgressBar(int position) {
        mLoadingPosition = position;
        mPreviousLoadingPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Leaves mPreviousLoadingPosition unchanged, so next-track stepping still goes on from it.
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

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position, Track track);
        void onItemLongClick(int position, Track track);
    }
}
