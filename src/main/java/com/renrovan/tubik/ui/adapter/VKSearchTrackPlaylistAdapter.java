/*
 * Binds VK audio search results to list rows and drives their playback through MusicService with
 * action intents: URL starts a track, PLAY resumes it and PAUSE pauses it. The adapter keeps the
 * selected track and a paused flag. play() updates both and redraws, and getView() reads them to
 * color the selected row as playing or paused. Row clicks and long clicks go, with the track's
 * position, to an OnItemClickListener. playNext() and playPrevious() pick a neighbouring, repeated
 * or random item and pass it to play(). Starting a track can also send it to VK as a status
 * broadcast and shows its actions for fifteen seconds.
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
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.tools.Logger;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.task.VKTrackDetailsTask;
import com.renrovan.tubik.tools.vk.VKApi;
import com.renrovan.tubik.ui.BaseActivity;
import com.renrovan.tubik.ui.MusicApp;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.util.VKUtil;

import java.util.Random;

public class VKSearchTrackPlaylistAdapter extends ArrayAdapter<VKApiAudio> {

    /**
     * Layout resource used both as the ArrayAdapter's resource and to inflate each row in
     * getView().
     */
    private final int mLayoutResourceId;
    protected OnItemClickListener mItemClickListener;
    /**
     * Track last started by play(). It is matched against rows by list position, so a track no
     * longer in the list (position -1) highlights no row.
     */
    private VKApiAudio mSelectedTrack;
    /**
     * Only changes the selected row's color and whether play() resumes or pauses; setting it sends
     * nothing to the service.
     */
    private boolean mIsPaused;
    /**
     * Countdown that clears the action list; it is kept so a newer start can cancel the one
     * already running.
     */
    private CountDownTimer mTimer;

    public VKSearchTrackPlaylistAdapter(final Context context,
            final int textViewResourceId) {
        super(context, textViewResourceId);
        this.mLayoutResourceId = textViewResourceId;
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

            // The adapter's context must be an Activity, because the inflater comes from it;
            // another context type fails this cast.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            cell = inflater.inflate(mLayoutResourceId, parent, false);

            // initialize the view holder
            holder = new ViewHolder();

            if (cell != null) {
                holder.play = (Button) cell.findViewById(R.id.play);
                holder.title = (TextView) cell.findViewById(R.id.title);
                holder.artist = (TextView) cell.findViewById(R.id.artist);
                holder.duration = (TextView) cell
                        .findViewById(R.id.duration);
                holder.bitrate = (TextView) cell
                        .findViewById(R.id.bitrate);
                // The holder is stored on the row so that recycled rows skip the findViewById
                // lookups.
                cell.setTag(holder);
            }
        } else {
            holder = (ViewHolder) cell.getTag();
        }

        VKApiAudio track = getItem(position);

        holder.title.setText(track.title.trim());
        // The track is kept as the title's tag so the click handlers read back the track currently
        // bound to this row.
        holder.title.setTag(track);
        holder.artist.setText(track.artist.trim());
        String duration = Tools.toHumanStringDuration(track.duration);
        holder.duration.setText(duration);
        // Runs on every bind; a recycled row drops the bitrate text of the track it held before.
        checkVKBitrate(holder, track);
        if (cell != null) {
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    VKApiAudio track = getTrack(view);
                    play(track);
                    updateActions (track);
                }
            });

            // The play button hands its click to the row, so both take the same path.
            holder.play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (view.getParent() != null) {
                        ((View) view.getParent()).performClick();
                    }
                }
            });

            // Reports the bound track and its current list position to the listener; with no
            // listener set, the click does nothing.
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    VKApiAudio track = (VKApiAudio) holder.title
                            .getTag();

                    if (mItemClickListener != null) {
                        // Event send to receiver;
                        mItemClickListener.onItemClick(
                                getPosition(track), track);
                    }
                }
            });

            // Returns true so the long click is consumed and no normal click follows it.
            cell.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View view) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    VKApiAudio track = (VKApiAudio) holder.title
                            .getTag();

                    if (mItemClickListener != null) {
                        // Event send to receiver;
                        mItemClickListener.onItemLongClick(
                                getPosition(track));
                    }
                    return true;
                }
            });

            // The selected row is colored by play state. Every other row gets the selector back,
            // which also clears a highlight left on a recycled row.
            if (mSelectedTrack != null
                    && getPosition(mSelectedTrack) == position) {
                if (mIsPaused) {
                    cell.setBackgroundColor(getContext().getResources()
                            .getColor(R.color.pressed_holo_paused));
                } else {
                    cell.setBackgroundColor(getContext().getResources()
                            .getColor(R.color.pressed_holo_dark));
                }
            } else {
                cell.setBackgroundResource(R.drawable.item_selector);
            }
        }
        return cell;
    }

    private void checkVKBitrate(ViewHolder holder,
            VKApiAudio track) {
        // The "show_bitrate_in_vk" setting, off by default, decides whether the bitrate field is
        // shown at all; when it is off the field is hidden and no lookup runs.
        if (SettingsManager.isValue(getContext(), "show_bitrate_in_vk",
               false)) {
            holder.bitrate.setVisibility(View.VISIBLE);
            // A non-empty text is kept as the bitrate while the row still shows the same track, so
            // the lookup only runs for a new track or while the view's text is still empty.
            CharSequence previousFoundedBitrate = holder.bitrate.getTag() == track
                    ? holder.bitrate.getText() : null;
            holder.bitrate.setTag(track);
            if (previousFoundedBitrate != null
                    && previousFoundedBitrate.length() > 0) {
                holder.bitrate.setText(previousFoundedBitrate);
            } else {
                // The lookup runs asynchronously and writes into the holder when it finishes,
                // unless the row has been bound to another track by then.
                holder.bitrate.setText("");
                // The task is built with the track's duration and run with the track itself. Its
                // result is the bitrate as a string, empty when none was found.
                VKTrackDetailsTask task = new VKTrackDetailsTask(track.duration);
                task.setOnResultListener(new VKTrackDetailsTask.OnResultListener() {
                    @Override
                    public void onComplete(String bitrate) {
                        if (holder.bitrate.getTag() != track) {
                            return;
                        }
                        // A result such as "320" is shown as "320Kb". An empty result leaves the
                        // field blank, so the next bind of the same track looks it up again.
                        if (bitrate.length() > 0) {
                            holder.bitrate.setText(bitrate + "Kb");
                        } else {
                            holder.bitrate.setText("");
                        }
                    }
                });
                task.execute(track);
            }
        } else {
            holder.bitrate.setVisibility(View.GONE);
        }
    }

    /**
     * In a BaseActivity, shows the track's actions and clears them after 15 seconds; other context
     * types get nothing. A new call cancels the running timer, so starts at 0 s and 10 s clear the
     * list at 25 s.
     */
    private void updateActions(VKApiAudio track) {
        if (getContext() instanceof BaseActivity) {
            BaseActivity result = (BaseActivity) getContext();
            result.updateActionList(track);
            if (mTimer != null) {
                mTimer.cancel();
            }

            // 15000 ms in total with 1000 ms ticks; only onFinish does any work.
            mTimer = new CountDownTimer(15000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    ((BaseActivity) getContext())
                            .updateActionList(null);
                }
            }.start();
        }
    }

    /**
     * Reads the track the row is bound to from the title's tag set in getView().
     */
    private VKApiAudio getTrack(View cell) {
        ViewHolder h = (ViewHolder) cell.getTag();
        VKApiAudio track = (VKApiAudio) h.title
                .getTag();
        return track;
    }

    /**
     * Decides by list position. The selected track pressed again is resumed when paused or paused
     * when playing; any other track, or any track when nothing is selected, starts from its URL.
     */
    public void play(VKApiAudio track) {
        boolean startPlay = true;
        if (mSelectedTrack != null) {
            int selectedPosition = getPosition(mSelectedTrack);
            int currentPosition = getPosition(track);
            if (mIsPaused) {
                if (selectedPosition == currentPosition) {
                    // Resume the paused track if the same track is pressed again
                    Intent mServiceIntent = new Intent(getContext(),
                           MusicService.class);
                    mServiceIntent
                            .setAction("com.renrovan.tubik.player.action.PLAY");
                    getContext().startService(mServiceIntent);
                    startPlay = false;
                }
            } else if (selectedPosition == currentPosition) {
                // Pause track if the same track is pressed again
                Intent mServiceIntent = new Intent(getContext(),
                       MusicService.class);
                mServiceIntent
                        .setAction("com.renrovan.tubik.player.action.PAUSE");
                getContext().startService(mServiceIntent);
                startPlay = false;
            }
        }
        if (startPlay) {
            String link = track.url;
            // A track without a URL is ignored: nothing is sent and the selection stays as it was.
            if (link != null) {
                // Set link
                Intent mServiceIntent = new Intent(getContext(),
                       MusicService.class);
                mServiceIntent
                        .setAction("com.renrovan.tubik.player.action.URL");
                mServiceIntent.setData(Uri.parse(link));
                mServiceIntent.putExtra("track_name", track.title);
                mServiceIntent.putExtra("track_artist", track.artist);
                mServiceIntent.putExtra("track_image", "");
                getContext().startService(mServiceIntent);
                sendVKBroadcast(track);
                // From here on getView() highlights this track's row.
                mSelectedTrack = track;
                updateActions (track);
            }
        }
        // Every path ends unpaused and redraws, so the highlight follows the new state.
        mIsPaused = false;
        notifyDataSetChanged();
    }

    /**
     * Sets the track as the user's VK audio status only when MusicApp has both sync and broadcast
     * enabled. The audio id is owner_id and id joined by an underscore, e.g. owner 5 and id 42
     * give "5_42".
     */
    private void sendVKBroadcast(VKApiAudio track) {
        try {
            MusicApp app = (MusicApp) getContext()
                    .getApplicationContext();
            if (app.isSyncVK() && app.isSendBroadcastToVK()) {
                VKParameters params = VKUtil.paramsFrom("audio", track.owner_id
                           + "_" + track.id);
                VKRequest request = VKApi.audios().setBroadcast(params);
                request.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                    }
                });
            }
        } catch (Exception ex) {
            // Any failure, including the MusicApp cast, is logged and dropped, so the playback
            // already started goes on.
            Logger.debug(this, ex);
        }
    }

    /**
     * With no selection the first item plays. Otherwise the next position wraps, e.g. in 5 items
     * position 4 goes to 0; a selection no longer in the list (position -1) also goes to 0.
     */
    public void playNext() {
        if (mSelectedTrack == null) {
            if (getCount() > 0) {
                play(getItem (0));
            }
        } else {
            int position = getPosition(mSelectedTrack);
            int nextTrackPosition = getCount() > position + 1? position + 1: 0;
            // Repeat clears the selection first so play() starts the same track from its URL
            // instead of taking it as a second press and pausing it.
            if (SettingsManager.isValue(getContext(), "media_player_repeat", false)) {
                this.mSelectedTrack = null;
                // If the selection is no longer in the list, repeat falls through to the random or
                // next-position logic below, with the selection already cleared.
                if (position >= 0 && getCount() > position) {
                    play (getItem(position));
                    return;
                }
            }
            // Random takes any index in [0, count), possibly the current one, and clears the
            // selection for the same reason as repeat.
            if (SettingsManager.isValue(getContext(), "media_player_random", false)
                    && getCount() > 0) {
                nextTrackPosition = new Random().nextInt(getCount());
                this.mSelectedTrack = null;
                play(getItem(nextTrackPosition));
            } else if (getCount() > 0) {
                play(getItem(nextTrackPosition));
            }
        }
    }

    /**
     * With no selection the last item plays; otherwise the position steps back and wraps, e.g.
     * from 0 to 4 in a 5-item list. A selection no longer in the list gives -2, which also wraps
     * to the last item. With one item the step lands on the selected track, which play() then
     * pauses or resumes.
     */
    public void playPrevious() {
        int lastItem = getCount() == 0 ? 0 : getCount() - 1;
        if (mSelectedTrack == null) {
            if (getCount() > 0) {
                play(getItem(lastItem));
            }
        } else {
            int position = getPosition(mSelectedTrack);
            position = position - 1 < 0 ? lastItem: position - 1;

            if (getCount() > 0) {
                play(getItem(position));
            }
        }
    }

    /**
     * Only marks the state for drawing; nothing is sent to MusicService.
     */
    public void pause() {
        mIsPaused = true;
        this.notifyDataSetChanged();
    }

    public VKApiAudio getSelectedTrack() {
        return mSelectedTrack;
    }

    /**
     * Clears the paused flag for drawing only; the service is not told.
     */
    public void setPlayStatus() {
        mIsPaused = false;
        this.notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    /**
     * Receives row clicks with the track's current position, and long clicks with the position
     * alone.
     */
    public static interface OnItemClickListener {
        void onItemClick(int position, VKApiAudio track);
        void onItemLongClick(int position);
    }

    /**
     * Views of one row, found once when the row is inflated.
     */
    static class ViewHolder {
        Button play;
        TextView title;
        TextView artist;
        TextView duration;
        TextView bitrate;
    }
}
