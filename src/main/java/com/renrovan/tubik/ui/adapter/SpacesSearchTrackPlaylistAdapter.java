/*
 * Backs a track playlist whose rows show trimmed titles and artists, with a highlight on the
 * selected track, and drives playback through MusicService intents. It starts with no items, and
 * its next and previous methods call play() directly, moving from the selected track and following
 * the repeat and random settings. play() toggles pause and resume when the selected track is
 * tapped again. Otherwise it starts the new track by URL and shows its actions on a BaseActivity
 * for 15 seconds.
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
import android.widget.Button;
import android.widget.TextView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.ui.BaseActivity;

import java.util.Random;

public class SpacesSearchTrackPlaylistAdapter extends ArrayAdapter<Track> {

    static class ViewHolder {
        TextView title;
        TextView artist;
        Button play;
    }

    private final int mLayoutResourceId;
    private boolean mIsPaused;
    private Track mSelectedTrack;
    protected OnItemClickListener mItemClickListener;
    private CountDownTimer mTimer;

    /**
     * Creates an empty adapter, so rows appear only once tracks are added. getView needs the
     * context to be an Activity.
     */
    public SpacesSearchTrackPlaylistAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId);
        mLayoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if (row == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new ViewHolder();
            if (row != null) {
                holder.play = (Button) row.findViewById(R.id.play);
                holder.title = (TextView) row.findViewById(R.id.title);
                holder.artist = (TextView) row.findViewById(R.id.artist);
                row.setTag(holder);
            }
        } else {
            holder = (ViewHolder) row.getTag();
        }
        Track item = getItem(position);
        // Whitespace is trimmed from the name and artist only for display; the Track keeps its own
        // values.
        holder.title.setText(item.getName().trim());
        holder.title.setTag(item);
        holder.artist.setText(item.getArtist().trim());

        if(row != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Track item = getTrack(v);
                    play(item);
                    updateActions(item);
                }
            });

            // Forwards the tap to the button's direct parent through performClick, which runs that
            // view's click handler.
            holder.play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getParent() != null) {
                        ((View)v.getParent()).performClick();
                    }
                }
            });

            // Reads the track from the holder's title tag and reports its position as it is at
            // click time.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    Track item = (Track) holder.title.getTag();
                    if(mItemClickListener != null) {
                        mItemClickListener.onItemClick(getPosition(item), item);
                    }
                }
            });
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    Track item = (Track) holder.title.getTag();
                    if(mItemClickListener != null) {
                        mItemClickListener.onItemLongClick(getPosition(item));
                    }
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
            // Only the selected track's row is highlighted, with a different colour when paused.
            // Every other row, recycled ones included, gets the plain selector.
            if(mSelectedTrack != null && getPosition(mSelectedTrack) == position) {
                if(mIsPaused) {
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
     * Runs only when the context is a BaseActivity; otherwise the action list is left alone.
     * Cancelling the old timer means only the latest play's timer clears the list.
     */
    private void updateActions(Track track) {
        if(getContext() instanceof BaseActivity) {
            BaseActivity result = (BaseActivity) getContext();
            result.updateActionList(track);
            if (mTimer != null) {
                mTimer.cancel();
            }
            // Clear the action list after 15 seconds
            mTimer = new CountDownTimer(15000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    ((BaseActivity) getContext()).updateActionList(null);
                }
            }.start();
        }
    }

    private Track getTrack(View row) {
        ViewHolder h = (ViewHolder)row.getTag();
        return (Track) h.title.getTag();
    }

    /**
     * If the selected track is tapped again, this sends PLAY when paused or PAUSE when playing.
     * Any other track with a URL is sent with its name and artist and becomes the selected track.
     * A null URL sends nothing.
     */
    public void play(Track track) {
        boolean startPlay = true;
        if(mSelectedTrack != null) {
            int selectedPosition = getPosition(mSelectedTrack);
            int currentPosition = getPosition(track);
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
     * For example, with 3 tracks and the third selected, 2 + 1 = 3 is out of range, so playback
     * wraps to position 0.
     */
    public void playNext() {
        if(mSelectedTrack == null) {
            // can't select the next yet then
            // just select the first one
            if(getCount() > 0) {
                play(getItem(0));
            }
        } else {
            int currentPosition = getPosition(mSelectedTrack);
            int nextPosition = (currentPosition + 1);
            if(getCount() <= nextPosition) {
                nextPosition = 0;
            }
            // Clearing the selection makes play() restart the current track instead of pausing it.
            // If the track is no longer in the list (position -1), repeat plays nothing here.
            if(SettingsManager.isValue(getContext(),"media_player_repeat",false)){
                mSelectedTrack = null;
                if(currentPosition >= 0 && getCount() > currentPosition) {
                    play(getItem(currentPosition));
                    return;
                }
            }
            // Random is reached only when repeat did not return first, and it may pick the current
            // track again.
            if(SettingsManager.isValue(getContext(),"media_player_random",false)){
                if(getCount() > 0) {
                    nextPosition = new Random().nextInt(getCount());
                    mSelectedTrack = null;
                    play(getItem(nextPosition));
                    return;
                }
            }
            if(getCount() > 0) {
                play(getItem(nextPosition));
            }
        }
    }

    /**
     * With no selection the last track plays. Otherwise it steps back and wraps from the first to
     * the last. A selected track missing from the list gives position -1, then -2, and also wraps
     * to the last.
     */
    public void playPrevious() {
        int lastPosition = 0;
        if(getCount() == 0) {
            lastPosition = 0;
        } else {
            lastPosition = getCount() - 1;
        }
        if(mSelectedTrack == null) {
            if(getCount() > 0) {
                play(getItem(lastPosition));
            }
        } else {
            int currentPosition = getPosition(mSelectedTrack);
            int previousPosition = (currentPosition - 1);
            if (previousPosition < 0) {
                previousPosition = lastPosition;
            }
            if(getCount() > 0) {
                play(getItem(previousPosition));
            }
        }
    }

    /**
     * Marks the selected row as paused and redraws it; nothing is sent to the service.
     */
    public void pause() {
        mIsPaused = true;
        notifyDataSetChanged();
    }

    public Track getSelectedTrack(){
        return mSelectedTrack;
    }

    public void setPlayStatus() {
        mIsPaused = false;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position, Track track);
        void onItemLongClick(int position);
    }

}
