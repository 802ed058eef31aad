/*
 * Shows a folder listing of local tracks and folders (FolderItem) and plays the tracks through
 * MusicService. Each row shows either a folder entry, including a "..." parent entry, or a track
 * with artist and duration, and a thumbnail instead of the play button for videos. play() pauses
 * or resumes the selected item, starts a local file, or on a folder moves ahead through playNext.
 * playNext and playPrevious apply the repeat and random settings and skip tracks whose files are
 * missing. The selected item and the paused flag are shared between the play methods and the row
 * highlighting in getView.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.FolderItem;
import com.renrovan.tubik.model.LocalTrack;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.tools.Tools;

import java.io.File;
import java.util.Random;

public class LocalTrackListAdapter extends ArrayAdapter<FolderItem> {

    protected OnItemClickListener mItemClickListener;

    private final AQuery aq;

    private final int mLayoutResourceId;

    private FolderItem mSelectedTrack;
    /**
     * Counts folders passed over in a row by play(); it stops the play/playNext recursion once it
     * reaches the item count.
     */
    private int folderCount;

    private boolean mIsPaused;

    public LocalTrackListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        aq = new AQuery(context);
        mLayoutResourceId = textViewResourceId;
        folderCount = 0;
    }

    /**
     * Rows are recycled, so every branch sets the visibility of each view; a folder row must hide
     * the track views and a track row must hide the folder views.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new ViewHolder();
            if (row != null) {
                holder.ivFolder = (ImageView) row.findViewById(R.id.ivFolder);
                holder.folderName = (TextView) row.findViewById(R.id.fName);
                holder.play = (Button) row.findViewById(R.id.play);
                holder.title = (TextView) row.findViewById(R.id.title);
                holder.artist = (TextView) row.findViewById(R.id.artist);
                holder.rlTrackDetails = (RelativeLayout) row.findViewById(R.id.trackDetails);
                holder.duration = (TextView) row.findViewById(R.id.duration);
                holder.videoThumb = (ImageView) row.findViewById(R.id.videoThumb);
                row.setTag(holder);
            }
        } else {
            holder = (ViewHolder) row.getTag();
        }
        FolderItem item = getItem(position);
        LocalTrack itemTrack = item.getTrack();
        // The FolderItem is stored on the title view so the click handlers can recover the current
        // item of a recycled row.
        holder.title.setTag(item);
        AQuery aq = this.aq.recycle(row);

        if (itemTrack == null) {
            File file = item.get();
            if (item.getIsParent()) {
                holder.folderName.setText("...");
            } else if (file != null && file.isDirectory()) {
                holder.folderName.setText(file.getName());
            }
            holder.folderName.setVisibility(View.VISIBLE);
            holder.title.setVisibility(View.GONE);
            holder.ivFolder.setVisibility(View.VISIBLE);
            aq.id(holder.ivFolder).image(R.drawable.ic_folder);
            holder.play.setVisibility(View.INVISIBLE);
            holder.rlTrackDetails.setVisibility(View.GONE);
            holder.artist.setVisibility(View.GONE);
            holder.duration.setVisibility(View.INVISIBLE);
        } else {
            holder.title.setVisibility(View.VISIBLE);
            holder.folderName.setVisibility(View.GONE);
            holder.ivFolder.setVisibility(View.GONE);
            holder.artist.setVisibility(View.VISIBLE);
            holder.rlTrackDetails.setVisibility(View.VISIBLE);
            holder.duration.setVisibility(View.VISIBLE);

            holder.title.setText(itemTrack.getTitle());
            holder.artist.setText(itemTrack.getArtist());
            holder.duration.setText(itemTrack.getDuration());
            // Clears the folder background when no file is given or the entry is neither the
            // parent nor a directory, since the row may be reused.
            holder.duration.setTag(position);

            // its a video
            if (itemTrack.getIsVideo()) {
                holder.play.setVisibility(View.GONE);
                holder.videoThumb.setVisibility(View.VISIBLE);
                aq.id(holder.videoThumb).image(itemTrack.getThumb());
            } else {
                holder.play.setVisibility(View.VISIBLE);
                holder.videoThumb.setVisibility(View.GONE);
            }
        }

        if (row != null) {
            // Forwards a tap on the play button to the row, so it goes through the same row click
            // handler.
            holder.play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getParent() != null) {
                        ((View) v.getParent()).performClick();
                    }
                }
            });

            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    FolderItem item = (FolderItem) holder.title.getTag();
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemClick(getPosition(item), item);
                    }
                }
            });

            row.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    FolderItem item = (FolderItem) holder.title.getTag();
                    if (mItemClickListener != null) {
                        // Only the position is passed on a long press, not the item.
                        mItemClickListener.onItemLongClick(getPosition(item));
                    }
                    return true;
                }
            });

            // Highlights the selected row in one colour while paused and another while playing;
            // all other rows get the normal selector.
            if (mSelectedTrack != null && getPosition(mSelectedTrack) == position) {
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
     * On the selected item, a call resumes playback when paused and pauses it otherwise. A folder
     * is selected only so playNext can move past it. Example with three folders: each call raises
     * folderCount to 1, 2 and then 3, and at 3 the count is reset and the selection cleared, which
     * ends the recursion.
     */
    public void play(FolderItem playTrack) {
        boolean toPlay = true;
        if (mSelectedTrack != null) {
            int sPosition = getPosition(mSelectedTrack);
            int dPosition = getPosition(playTrack);
            if (mIsPaused) {
                if (sPosition == dPosition) {
                    Intent intent = new Intent(getContext(), MusicService.class);
                    intent.setAction("com.renrovan.tubik.player.action.PLAY");
                    getContext().startService(intent);
                    toPlay = false;
                }
            } else if (sPosition == dPosition) {
                Intent intent = new Intent(getContext(), MusicService.class);
                intent.setAction("com.renrovan.tubik.player.action.PAUSE");
                getContext().startService(intent);
                toPlay = false;
            }
        }
        if (toPlay) {
            LocalTrack track = playTrack.getTrack();
            if (track == null) {
                mSelectedTrack = playTrack;
                folderCount++;
                if (folderCount < getCount()) {
                    playNext();
                } else {
                    folderCount = 0;
                    mSelectedTrack = null;
                }
            } else {
                // A real track resets the folder run so later folders can be skipped again.
                folderCount = 0;
                Intent intent = new Intent(getContext(), MusicService.class);
                intent.setAction("com.renrovan.tubik.player.action.START");
                intent.setData(Uri.fromFile(new File(track.getPath())));
                intent.putExtra("track_name", track.getTitle());
                intent.putExtra("track_artist", track.getArtist());
                getContext().startService(intent);
                mSelectedTrack = playTrack;
            }
        }
        mIsPaused = false;
        notifyDataSetChanged();

    }

    /**
     * With no selection this plays the first item. Otherwise it moves one past the selection and
     * wraps to 0, so with 4 items and the selection at 3, next is 0.
     */
    public void playNext() {
        int currentIndex = 0;
        if (mSelectedTrack == null) {
            if (getCount() > 0) {
                play(getItem(0));
            }
        } else {
            currentIndex = getPosition(mSelectedTrack);

            int next = currentIndex + 1;
            next = getCount() > next ? next : 0;

            // Repeat clears the selection first so play() restarts the current item instead of
            // pausing it; it returns early and skips the random and skip logic.
            if (SettingsManager.isValue(getContext(), "media_player_repeat", false)) {
                mSelectedTrack = null;
                if (currentIndex >= 0 && getCount() > currentIndex) {
                    play(getItem(currentIndex));
                    return;
                }
            }

            if (SettingsManager.isValue(getContext(), "media_player_random", false) && getCount() > 0) {
                next = new Random().nextInt(getCount());
                mSelectedTrack = null;
                play(getItem(next));
            } else if (getCount() > 0) {
                // Skips entries whose file is missing but is still a music file by name, wrapping
                // at the end. If every track is such an entry, the search stops after one full
                // pass without playing. Folders stop the loop and are handled by play().
                int skipped = 0;
                // Only track entries count here. With 3 entries all missing, the counter reaches 3
                // after one pass and the method returns without playing.
                while (getItem(next).getTrack() != null && !new File(getItem(next).getTrack().getPath()).exists()
                        && (Tools.getIsMusicFile(new File(getItem(next).getTrack().getPath())))) {
                    next++;
                    if (getCount() == next) {
                        next = 0;
                    }
                    if (++skipped >= getCount()) {
                        return;
                    }
                }
                play(getItem(next));
            }
        }
    }

    public void playPrevious() {
        int currentIndex = 0;
        // With an empty list this is 0, but it is used only when at least one item exists.
        int last = getCount() == 0 ? currentIndex : getCount() - 1;
        if (mSelectedTrack != null && getCount() > 0) {
            currentIndex = getPosition(mSelectedTrack);

            int previous = currentIndex - 1;
            previous = previous < 0 ? last : previous;

            int videoCnt = 0;

            // Steps backwards over tracks whose file is missing, wrapping from 0 to the last item.
            // Unlike playNext it does not check the music-file rule, and the counter ends the loop
            // after a little more than one pass. The item it stops on is played even if its file
            // is still missing.
            while (getItem(previous).getTrack() != null && !new File(getItem(previous).getTrack().getPath()).exists()) {
                previous = previous == 0 ? last : --previous;
                if (videoCnt > getCount()) break;
                videoCnt++;
            }
            play(getItem(previous));
        } else if (getCount() > 0) {
            play(getItem(last));
        }
    }

    public void setPlayStatus() {
        mIsPaused = false;
        notifyDataSetChanged();
    }

    /**
     * Returns null when nothing is selected or the selection is a folder.
     */
    public LocalTrack getSelectedTrack() {
        return mSelectedTrack != null ? mSelectedTrack.getTrack() : null;
    }

    public void pause() {
        mIsPaused = true;
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(int position, FolderItem item);

        void onItemLongClick(int position);
    }

    static class ViewHolder {
        ImageView ivFolder;
        TextView folderName;
        TextView title;
        TextView artist;
        Button play;
        RelativeLayout rlTrackDetails;
        TextView duration;
        ImageView videoThumb;
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        mItemClickListener = l;
    }
}
