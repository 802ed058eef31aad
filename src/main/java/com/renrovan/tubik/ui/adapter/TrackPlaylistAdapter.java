/*
 * Lists local tracks, each backed by a file path, and drives playback by sending START, PLAY and
 * PAUSE intents to MusicService. getView binds title, artist and duration and tints the selected
 * row by paused or playing state, while taps on a row or its play button reach the registered
 * OnItemClickListener. play() picks resume, pause or a new start from mSelectedTrack and
 * mIsPaused; playNext() and playPrevious() choose a neighbour, skip entries whose file is missing,
 * and pass it to play(). pause() and setPlayStatus() only change the flag, and each state change
 * calls notifyDataSetChanged() to redraw highlights.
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
import android.widget.Button;
import android.widget.TextView;

import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.LocalTrack;
import com.renrovan.tubik.service.MusicService;

import java.io.File;
import java.util.Random;

public class TrackPlaylistAdapter extends ArrayAdapter<LocalTrack> {

    /**
     * Caches a row's child views as the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder
    {
        TextView title;
        TextView artist;
        TextView duration;
        Button play;
    }

    protected OnItemClickListener mItemClickListener;
    private final int mLayoutResourceId;
    /**
     * Track last started by play(); it is compared by adapter position to choose pause, resume or
     * highlight.
     */
    private LocalTrack mSelectedTrack;
    /**
     * True after pause() until play() or setPlayStatus(); it selects the paused colour and makes
     * play() on the selected track resume.
     */
    private boolean mIsPaused;

    public TrackPlaylistAdapter(Context context, int layoutResourceId)
    {
        // The adapter starts with an empty item list, so playNext and playPrevious do nothing
        // until items are added.
        super(context, layoutResourceId);

        mLayoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        ViewHolder holder;

        if (row == null)
        {
            // The context is cast to Activity for inflation, so an Activity context is required.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new ViewHolder();

            if (row != null)
            {
                holder.play = (Button) row.findViewById(R.id.play);
                holder.title = (TextView) row.findViewById(R.id.title);
                holder.artist = (TextView) row.findViewById(R.id.artist);
                holder.duration = (TextView) row.findViewById(R.id.duration);

                row.setTag(holder);
            }
        }
        else
            holder = (ViewHolder) row.getTag();

        LocalTrack item = getItem(position);

        // The title tag carries the track, so click handlers find the row's current item after
        // recycling.
        holder.title.setTag(item);
        holder.title.setText(item.getTitle());
        holder.artist.setText(item.getArtist());
        // Duration is already text and is shown as given.
        holder.duration.setText(item.getDuration());
        holder.duration.setTag(position);

        if (row != null)
        {
            // The button forwards its tap to its direct parent, so both taps reach the row
            // handler.
            holder.play.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(v.getParent() != null)
                    {
                        View row = (View) v.getParent();
                        row.performClick();
                    }
                }
            });

            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // v must be a row built by getView, so that its tag is a ViewHolder.
                    ViewHolder holder = (ViewHolder) v.getTag();
                    LocalTrack track = (LocalTrack) holder.title.getTag();

                    // getPosition gives -1 if the track left the list after binding.
                    if (mItemClickListener != null)
                        mItemClickListener.onItemClick(getPosition(track), track);
                }
            });

            row.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    LocalTrack track = (LocalTrack) holder.title.getTag();

                    if (mItemClickListener != null)
                        mItemClickListener.onItemLongClick(getPosition(track));

                    return true;
                }
            });

            // Only the selected track's row is tinted; the others get the selector back, clearing
            // any tint left on a recycled row.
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
     * The selected track resumes if paused or pauses if playing; any other track, or no selection,
     * starts anew.
     */
    public void play(LocalTrack track)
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
                // Same position while playing means pause; the paused tint waits for pause() to be
                // called.
                boolean trackIsPlay = selectedPosition == currentPosition;

                if(trackIsPlay)
                {
                    Intent intent = new Intent(getContext(), MusicService.class);
                    intent.setAction("com.renrovan.tubik.player.action.PAUSE");
                    getContext().startService(intent);

                    startPlay = false;
                }
            }
        }

        // A new start always sends START with a file Uri built from the path and takes the
        // selection, whether or not the file exists.
        if(startPlay)
        {
            Intent intent = new Intent(getContext(), MusicService.class);
            intent.setAction("com.renrovan.tubik.player.action.START");
            intent.setData(Uri.fromFile(new File(track.getPath())));

            intent.putExtra("track_name", track.getTitle());
            intent.putExtra("track_artist", track.getArtist());

            getContext().startService(intent);

            mSelectedTrack = track;
        }

        // Cleared on every path, so play() always leaves the playing highlight.
        mIsPaused = false;
        notifyDataSetChanged();
    }

    /**
     * Order of rules: repeat, then random, then the next existing file; with no selection it
     * starts at item 0.
     */
    public void playNext()
    {
        if (mSelectedTrack == null)
        {
            if (getCount() > 0)
            {
                LocalTrack track = getItem(0);
                play(track);
            }
        }
        else
        {
            // A selected track no longer in the list gives -1, so newPostion becomes 0.
            int currentPos = getPosition(mSelectedTrack);
            int newPostion = currentPos;

            if (getCount() > (currentPos + 1))
                newPostion++;
            else
                newPostion = 0;

            if (SettingsManager.isValue(getContext(), "media_player_repeat", false))
            {
                // Clearing the selection makes play() restart the same track instead of pausing
                // it.
                mSelectedTrack = null;

                // With currentPos -1 nothing is replayed here, and the code falls through with the
                // selection cleared.
                if (currentPos >= 0 && getCount() > currentPos)
                {
                    LocalTrack track = getItem(currentPos);
                    play(track);
                    return;
                }
            }

            if (SettingsManager.isValue(getContext(), "media_player_random", false) && getCount() > 0)
            {
                Random selectRandomTrack = new Random();
                newPostion = selectRandomTrack.nextInt(getCount());
                // Cleared so a random pick equal to the current track restarts rather than pauses.
                mSelectedTrack = null;

                LocalTrack track = getItem(newPostion);
                play(track);
            }
            else if (getCount() > 0)
            {
                LocalTrack newTrack = getItem(newPostion);

                // Skips entries whose file is absent, wrapping to 0; i bounds the search, so with
                // 4 missing files the loop advances 6 times, breaks, and plays the entry it
                // reached.
                int i=0;
                while (!new File(newTrack.getPath()).exists())
                {
                    newPostion++;

                    if ( getCount() == newPostion )
                        newPostion = 0;

                    if( i>getCount() )
                        break;

                    i++;

                    newTrack = getItem(newPostion);
                }
                play(getItem(newPostion));
            }
        }
    }

    /**
     * The selected branch also checks getCount(), so if the list was cleared while a track stayed
     * selected, nothing is played.
     */
    public void playPrevious()
    {
        int lastTrack = getCount() == 0 ? 0 : getCount() - 1;

        if (mSelectedTrack == null)
        {
            if (getCount() > 0)
            {
                LocalTrack track = getItem(lastTrack);
                play(track);
            }
        }
        else if (getCount() > 0)
        {
            int newPosition = getPosition(mSelectedTrack);

            // Wraps from the first item to lastTrack; position -1 also lands on lastTrack.
            if ((newPosition - 1) < 0)
                newPosition = lastTrack;
            else
                newPosition--;

            LocalTrack newTrack = getItem(newPosition);

            int i=0;
            // Same bounded skip as playNext, walking backwards and wrapping from 0 to lastTrack.
            while (!new File(newTrack.getPath()).exists())
            {
                if( newPosition == 0 )
                    newPosition = lastTrack;
                else
                    newPosition--;

                if( i>getCount() )
                    break;

                i++;

                newTrack = getItem(newPosition);
            }

            play(getItem(newPosition));
        }
    }

    /**
     * Only records the paused state and redraws; the service is not contacted.
     */
    public void pause()
    {
        mIsPaused = true;
        notifyDataSetChanged();
    }

    public LocalTrack getSelectedTrack()
    {
        return mSelectedTrack;
    }

    public void setPlayStatus()
    {
        mIsPaused = false;
        notifyDataSetChanged();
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
        public void onItemClick(int position, LocalTrack track);
        public void onItemLongClick(int position);
    }
}
