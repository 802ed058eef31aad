/*
 * Shows an album's tracks in a list and drives playback by sending action intents to MusicService.
 * getView binds each row and tints the selected row by paused or playing state, and row or
 * play-button taps reach the registered OnItemClickListener. play(), playNext() and playPrevious()
 * choose between resume, pause and a new URL stream, and record the selection. mSelectedTrack and
 * mIsPaused are the shared state: play() writes both, pause() and setPlayStatus() flip the flag,
 * and each change calls notifyDataSetChanged() so highlights are redrawn.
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
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.ui.AlbumInside;

import java.util.Collection;
import java.util.List;
import java.util.Random;

public class TrackListAdapter extends ArrayAdapter<Track> {

    /**
     * Caches a row's child views as the row's tag, so a recycled row is rebound without
     * findViewById lookups.
     */
    static class ViewHolder
    {
        TextView title;
        TextView duration;
        Button play;
    }

    protected OnItemClickListener mItemClickListener;
    private final int mLayoutResourceId;
    /**
     * Pending timer that clears the activity's action list; updateActions cancels the old one so
     * only the latest is pending.
     */
    private CountDownTimer mTimer;
    /**
     * Track last started by play(); it is compared by adapter position (getPosition) to choose
     * between pause, resume and highlight.
     */
    private Track mSelectedTrack;
    /**
     * True after pause() until the next play() or setPlayStatus(); it selects the paused colour
     * and makes play() on the selected track resume.
     */
    private boolean mIsPaused;
    /**
     * Sent unchanged as the track_image extra for every track of this adapter.
     */
    private final String mAlbumImage;

    public TrackListAdapter(Context context, int layoutResourceId, String albumImage, Collection<Track> trackList)
    {
        // The cast needs trackList to really be a List; any other Collection throws
        // ClassCastException here.
        super(context, layoutResourceId, (List<Track>) trackList);
        mLayoutResourceId = layoutResourceId;
        mAlbumImage = albumImage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        ViewHolder holder;

        if (row == null)
        {
            // Inflation goes through the context cast to Activity, so the adapter must be built
            // with an Activity context.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new ViewHolder();

            if (row != null)
            {
                holder.play = (Button) row.findViewById(R.id.play);
                holder.title = (TextView) row.findViewById(R.id.title);
                holder.duration = (TextView) row.findViewById(R.id.duration);

                row.setTag(holder);
            }
        }
        else
            holder = (ViewHolder) row.getTag();

        Track item = getItem(position);

        // Keeping the track on the title view lets the click handlers find the row's current track
        // after recycling, instead of relying on a captured position.
        holder.title.setTag(item);
        holder.title.setText(item.getName().trim());
        holder.duration.setText(Tools.toHumanStringDuration(item.getDuration()));

        // Tracks without a download only get the disabled icon here; playNext and playPrevious
        // skip them.
        if (item.isDownloadAvailable())
            holder.play.setBackgroundResource(R.drawable.ic_play_state);
        else
            holder.play.setBackgroundResource(R.drawable.ic_play_state_disabled);

        if (row != null)
        {
            // The button forwards its tap to its direct parent, so a button tap and a row tap end
            // in the same handler.
            holder.play.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(v.getParent() != null)
                    {
                        View row = (View)v.getParent();
                        row.performClick();
                    }
                }
            });

            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Track track = getTrack(v);

                    // getPosition searches the current items and gives -1 if the track was removed
                    // since binding.
                    if (mItemClickListener != null)
                        mItemClickListener.onItemClick(getPosition(track), track);
                }
            });

            row.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    Track track = getTrack(v);

                    if (mItemClickListener != null)
                        mItemClickListener.onItemLongClick(getPosition(track));

                    return true;
                }
            });

            // Only the selected track's row is tinted; the others get the selector back, because a
            // recycled row may still carry the tint.
            if (mSelectedTrack != null && getPosition(mSelectedTrack) == position)
            {
                if (mIsPaused)
                    row.setBackgroundColor(getContext().getResources().getColor(R.color.pressed_holo_paused));
                else
                    row.setBackgroundColor(getContext().getResources().getColor(R.color.pressed_holo_dark));
            }
            else
                row.setBackgroundResource(R.drawable.item_selector);
        }

        return row;
    }

    /**
     * Shows actions for the track in the hosting AlbumInside and schedules their removal; a second
     * call restarts the countdown, e.g. calls at 0 s and 10 s clear the list at 25 s. The context
     * must be an AlbumInside or the cast fails.
     */
    public void updateActions(Track track)
    {
        AlbumInside activity  = (AlbumInside) getContext();
        activity.updateActionList(track);

        if (mTimer != null)
            mTimer.cancel();

        mTimer = new CountDownTimer(15000, 1000)
        {
            public void onTick(long millisUntilFinished) {}

            public void onFinish() {
                ((AlbumInside)getContext()).updateActionList(null);
            }
        }.start();
    }

    /**
     * The selected track resumes if paused or pauses if playing; any other track, or no selection,
     * starts a new stream.
     */
    public void play(Track track)
    {
        boolean startPlay = true;

        if (mSelectedTrack != null)
        {
            int selectedPosition = getPosition(mSelectedTrack);
            int currentPosition = getPosition(track);

            if(mIsPaused)
            {
                if(selectedPosition == currentPosition)
                {
                    Intent intent = new Intent(getContext(), MusicService.class);
                    intent.setAction("com.renrovan.tubik.player.action.PLAY");
                    getContext().startService(intent);

                    startPlay = false;
                }
            }
            else
            {
                boolean trackIsPlay = selectedPosition == currentPosition;

                // Same position while playing asks the service to pause; the paused tint appears
                // only once pause() is called.
                if(trackIsPlay)
                {
                    Intent intent = new Intent(getContext(), MusicService.class);
                    intent.setAction("com.renrovan.tubik.player.action.PAUSE");
                    getContext().startService(intent);

                    startPlay = false;
                }
            }
        }

        if(startPlay)
        {
            String link = track.getURL();

            // Without a URL nothing is sent and the old selection stays, though the flag is still
            // cleared and the list redrawn.
            if (link != null)
            {
                Intent intent = new Intent(getContext(), MusicService.class);
                intent.setAction("com.renrovan.tubik.player.action.URL");
                intent.setData(Uri.parse(link));
                intent.putExtra("track_name", track.getName());
                intent.putExtra("track_artist", track.getArtist());
                intent.putExtra("track_image", mAlbumImage);

                getContext().startService(intent);

                mSelectedTrack = track;

                updateActions(track);
            }
        }

        mIsPaused = false;
        notifyDataSetChanged();
    }

    /**
     * Order of rules: repeat, then random, then the next available track; with no selection it
     * starts at the first item.
     */
    public void playNext()
    {
        if (mSelectedTrack == null)
        {
            if (getCount() > 0)
                play(getItem(0));
        }
        else
        {
            // A selected track no longer in the list gives -1, and then newPostion becomes 0 when
            // the list is non-empty.
            int currentPos = getPosition(mSelectedTrack);
            int newPostion = currentPos;

            // Wraps to the start: with 5 tracks and currentPos 4, newPostion becomes 0.
            if (getCount() > currentPos + 1)
                newPostion++;
            else
                newPostion = 0;

            if (SettingsManager.isValue(getContext(), "media_player_repeat", false))
            {
                // Clearing the selection makes play() restart the track; otherwise the same
                // position would be taken as a pause request.
                mSelectedTrack = null;

                // With currentPos -1 nothing is replayed, and the code falls through with the
                // selection already cleared.
                if (currentPos >= 0 && getCount() > currentPos)
                {
                    play(getItem(currentPos));
                    return;
                }
            }

            if (SettingsManager.isValue(getContext(), "media_player_random", false) && getCount() > 0)
            {
                Random selectRandomTrack = new Random();
                newPostion = selectRandomTrack.nextInt(getCount());
                // Cleared for the same reason, so a random pick equal to the current track
                // restarts it.
                mSelectedTrack = null;
                play(getItem(newPostion));
            }
            else if (getCount() > 0)
            {
                Track newTrack = getItem(newPostion);

                // Skips tracks without a download, wrapping at the end; i bounds the search, so
                // with 3 tracks and none available the loop advances 5 times, breaks, and plays
                // the track it reached.
                int i = 0;
                while (newTrack.isDownloadAvailable() == false)
                {
                    newPostion++;

                    if ( getCount() == newPostion )
                        newPostion = 0;

                    if( i > getCount() )
                        break;

                    i++;
                    newTrack = getItem(newPostion);
                }
                play(getItem(newPostion));
            }
        }
    }

    /**
     * Mirrors playNext going backwards, without the repeat and random settings; with no selection
     * it starts at the last item.
     */
    public void playPrevious()
    {
        int lastTrack = getCount() == 0 ? 0 : getCount() - 1;

        if (mSelectedTrack == null)
        {
            if (getCount() > 0)
                play(getItem(lastTrack));
        }
        else
        {
            int currentPos = getPosition(mSelectedTrack);
            int newPosition = currentPos;

            // Wraps to the end; a selected track no longer in the list (position -1) also lands on
            // lastTrack.
            if (currentPos - 1 < 0)
                newPosition = lastTrack;
            else
                newPosition--;

            if ( getCount() > 0 )
            {
                Track newTrack = getItem(newPosition);

                int i = 0;
                // Same bounded skip as playNext, walking backwards and wrapping from 0 to
                // lastTrack.
                while (newTrack.isDownloadAvailable() == false)
                {
                    if(newPosition == 0)
                        newPosition = lastTrack;
                    else
                        newPosition--;

                    if( i > getCount() )
                        break;

                    i++;
                    newTrack = getItem(newPosition);
                }
                play(getItem(newPosition));
            }
        }
    }

    /**
     * The row must come from getView, so that its tag is a ViewHolder whose title carries the
     * track.
     */
    private Track getTrack(View row)
    {
        ViewHolder holder = (ViewHolder) row.getTag();
        return (Track) holder.title.getTag();
    }

    /**
     * Only records the paused state and redraws; the service is not contacted.
     */
    public void pause()
    {
        mIsPaused = true;
        notifyDataSetChanged();
    }

    public void setPlayStatus()
    {
        mIsPaused = false;
        notifyDataSetChanged();
    }

    public Track getSelectedTrack()
    {
        return mSelectedTrack;
    }

    //Listener
    //=======================================================================================================================
    public void setOnItemClickListener(OnItemClickListener listener)
    {
        mItemClickListener = listener;
    }

    /**
     * Implemented by the host to react to taps; positions come from getPosition and may be -1.
     */
    public interface OnItemClickListener
    {
        public void onItemClick(int position, Track track);
        public void onItemLongClick(int position);
    }
}
