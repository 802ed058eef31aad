/*
 * Lists a community's VK audio tracks, can show a bitrate label on each row, and controls playback
 * by sending intents to MusicService. getView binds a row, tags its title view with the track for
 * the listeners, and calls checkVKBitrate. That method starts a VKTrackDetailsTask whose result is
 * shown only if the label is still bound to the same track. play, playNext and playPrevious share
 * mSelectedTrack and mIsPaused, and each change ends with notifyDataSetChanged so the highlighted
 * row follows them.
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

public class VKGroupTracksAdapter extends ArrayAdapter<VKApiAudio> {

    /**
     * Holds one row's child views, including the bitrate label, and is stored as the row's tag so
     * a recycled row skips findViewById.
     */
    static class ViewHolder {
        Button play;
        TextView bitrate;
        TextView title;
        TextView artist;
        TextView duration;
    }

    /**
     * Receives row taps and long presses; when it is null, those gestures report nothing.
     */
    protected OnItemClickListener mItemClickListener;

    private final int mLayoutResourceId;
    /**
     * Set true by pause() and reset by play() and setPlayStatus(); it picks the paused highlight
     * color and makes play() on the selected track send PLAY rather than PAUSE.
     */
    private boolean mIsPaused;
    /**
     * Track last sent to the service by URL. It is null until the first play, and playNext clears
     * it for repeat and random so the following play() starts the track over.
     */
    private VKApiAudio mSelectedTrack;
    /**
     * Countdown that clears the action list; it is kept so that a newer selection can cancel the
     * older one.
     */
    private CountDownTimer mTimer;

    public VKGroupTracksAdapter(Context context, int resource) {
        super(context, resource);
        mLayoutResourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            // The context must be an Activity, because its inflater is used.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new ViewHolder();
            if (row != null) {
                holder.play = (Button) row.findViewById(R.id.play);
                holder.title = (TextView) row.findViewById(R.id.title);
                holder.artist = (TextView) row.findViewById(R.id.artist);
                holder.duration = (TextView) row.findViewById(R.id.duration);
                holder.bitrate = (TextView) row.findViewById(R.id.bitrate);
                row.setTag(holder);
            }
        } else {
            holder = (ViewHolder) row.getTag();
        }

        VKApiAudio item = getItem(position);
        holder.title.setText(item.title.trim());
        // The title view's tag is how the listeners and getTrack find the track of a recycled row.
        holder.title.setTag(item);
        holder.artist.setText(item.artist.trim());
        holder.duration.setText(Tools.toHumanStringDuration(item.duration));

        checkVKBitrate(holder, item);

        if (row != null) {

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VKApiAudio track = getTrack(v);
                    play(track);
                    updateActions(track);
                }
            });

            // Forwards a tap on the button to its parent's click listener, so the button acts like
            // a row tap when it is a direct child of the row.
            holder.play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getParent() != null) {
                        ((View) v.getParent()).performClick();
                    }
                }
            });

            // A row tap reads the track back from the title tag and reports it, with its adapter
            // position, to mItemClickListener.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder)v.getTag();
                    VKApiAudio item = (VKApiAudio)holder.title.getTag();
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemClick(getPosition(item), item);
                    }
                }
            });

            // Returns true even when no listener is set, so the long press is consumed and no
            // click follows it.
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ViewHolder holder = (ViewHolder)v.getTag();
                    VKApiAudio item = (VKApiAudio)holder.title.getTag();
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemLongClick(getPosition(item));
                    }
                    return true;
                }
            });

            // Backgrounds are set on every bind because rows are recycled. Only the selected
            // track's row gets a solid color: the paused color while mIsPaused is true, otherwise
            // the playing color.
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
     * When "show_bitrate_in_vk" is off, the view is hidden. When it is on, a lookup runs only if
     * the view has no text for this track yet. An empty result leaves the view blank, and a non-empty one is
     * shown with a "Kb" suffix.
     */
    private void checkVKBitrate(ViewHolder holder, VKApiAudio item) {

        if(SettingsManager.isValue(getContext(), "show_bitrate_in_vk", false)) {
            holder.bitrate.setVisibility(View.VISIBLE);
            // On a recycled view, this text may belong to the track the view showed before.
            CharSequence previousFoundedBitrate = holder.bitrate.getText();

            // The tag is compared by identity, so a label is kept only when this view was last
            // bound to this very track object; otherwise an earlier track's bitrate could appear
            // on the row.
            if( holder.bitrate.getTag() == item && previousFoundedBitrate != null && previousFoundedBitrate.length() > 0) {
                holder.bitrate.setText(previousFoundedBitrate);
            } else {
                // Blanking the label and tagging it with the item marks this view as waiting on
                // this track's lookup.
                holder.bitrate.setText("");
                holder.bitrate.setTag(item);
                VKTrackDetailsTask task = new VKTrackDetailsTask(item.duration);
                task.setOnResultListener(new VKTrackDetailsTask.OnResultListener() {
                    @Override
                    public void onComplete(String bitrate) {
                        // If the view was rebound to another track while the task ran, this result
                        // is dropped, so a late answer never labels the wrong row.
                        if (holder.bitrate.getTag() != item) {
                            return;
                        }
                        if (bitrate.length() > 0) {
                            holder.bitrate.setText(bitrate + "Kb");
                        } else {
                            holder.bitrate.setText("");
                        }
                    }
                });
                // A bind that finds no label starts a new task. A row whose lookup came back empty
                // therefore starts another lookup each time it is bound again.
                task.execute(new VKApiAudio[]{item});
            }
        } else {
            holder.bitrate.setVisibility(View.GONE);
        }

    }

    /**
     * Only a BaseActivity context gets the action list; with any other context, neither the update
     * nor the 15-second clearing timer runs.
     */
    private void updateActions(VKApiAudio track) {
        if (getContext() instanceof BaseActivity) {
            BaseActivity result = (BaseActivity) getContext();
            result.updateActionList(track);

            // Cancelling the earlier countdown means only the latest selection's timer clears the
            // list with null; the one-second ticks do nothing.
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new CountDownTimer(15000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    BaseActivity result = (BaseActivity) getContext();
                    result.updateActionList(null);
                }
            }.start();
        }
    }

    private VKApiAudio getTrack(View row) {
        ViewHolder h = (ViewHolder) row.getTag();
        return (VKApiAudio) h.title.getTag();
    }

    /**
     * If track sits at the same adapter position as the selected one, this only toggles the
     * service: it sends PLAY when paused and PAUSE otherwise. Any other track, or a call with no
     * selection, is started by URL and becomes the selected track. A track whose url is null
     * changes nothing, but mIsPaused is still reset and the list redrawn.
     */
    public void play(VKApiAudio track) {

        boolean startPlay = true;

        if (mSelectedTrack != null) {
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

        if (startPlay) {
            String link = track.url;
            if (link != null) {
                Intent serviceIntent = new Intent(getContext(), MusicService.class);
                serviceIntent.setAction("com.renrovan.tubik.player.action.URL");
                serviceIntent.setData(Uri.parse(link));
                serviceIntent.putExtra("track_name", track.title);
                serviceIntent.putExtra("track_artist", track.artist);
                serviceIntent.putExtra("track_image", "");
                getContext().startService(serviceIntent);

                mSelectedTrack = track;
                sendVKBroadcast(track);
                updateActions(track);

            }
        }

        // This runs on every path, so only pause() sets the flag back to true.
        mIsPaused = false;
        notifyDataSetChanged();
    }

    /**
     * Announces the track on VK only when MusicApp has both sync and broadcast turned on. The
     * audio parameter is owner_id and id joined by an underscore, so owner 12 and track 34 give
     * "12_34". Any exception, including a failed cast, is only logged, so playback carries on.
     */
    private void sendVKBroadcast(VKApiAudio track) {
        try {
            MusicApp app = (MusicApp) getContext().getApplicationContext();

            if(app.isSyncVK()) {
                if(app.isSendBroadcastToVK()) {
                    VKParameters params = VKUtil.paramsFrom("audio", track.owner_id + "_" + track.id);
                    VKRequest request = VKApi.audios().setBroadcast(params);
                    request.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                        }
                    });
                }
            }

        }catch (Exception ex) {
            Logger.debug(this, ex);
        }
    }

    /**
     * With no selection this starts the first track. Otherwise the next position wraps from the
     * last track to 0: with 5 tracks and position 4 selected, it goes to 0. A selected track that
     * is no longer in the list has position -1, so it also goes to 0.
     */
    public void playNext() {
        if (mSelectedTrack == null) {
            if (getCount() > 0) {
                play(getItem(0));
            }
        } else {
            int position = getPosition(mSelectedTrack);
            int currentPosition = position;

            if (getCount() > position + 1) {
                position += 1;
            } else {
                position = 0;
            }

            // Repeat replays the current track. Clearing mSelectedTrack first keeps play() from
            // treating it as a pause or resume toggle.
            if(SettingsManager.isValue(getContext(), "media_player_repeat", false)) {
                mSelectedTrack = null;
                if (currentPosition >= 0 && getCount() > currentPosition) {
                    play(getItem(currentPosition));
                    return;
                }
            }

            // Random may pick any index, the current one included, and clears the selection so
            // that track restarts rather than toggles. In the plain case, a list with one track
            // lands on the selected track, so play() toggles pause instead of restarting it.
            if(SettingsManager.isValue(getContext(), "media_player_random", false) && getCount() > 0) {
                position = new Random().nextInt(getCount());
                mSelectedTrack = null;
                play(getItem(position));
            } else if (getCount() > 0) {
                play(getItem(position));
            }
        }
    }

    /**
     * Defaults to the last track, which is used both when nothing is selected and for the wrap.
     * With 5 tracks, position 3 goes to 2 and position 0 goes to 4. A selected track missing from
     * the list (-1) also goes to the last track.
     */
    public void playPrevious() {
        int position = 0;
        if (getCount() == 0) {
            position = 0;
        } else {
            position = getCount() - 1;
        }

        if (mSelectedTrack == null) {
            if (getCount() > 0) {
                play(getItem(position));
            }
        } else {

            int currentPosition = getPosition(mSelectedTrack);

            // At the first track, wrap around to the last one
            if (currentPosition - 1 >= 0) {
                position = currentPosition - 1;
            }

            if (getCount() > 0) {
                play(getItem(position));
            }
        }
    }

    /**
     * Marks the state as paused for highlighting only; it sends nothing to the service.
     */
    public void pause() {
        mIsPaused = true;
        notifyDataSetChanged();
    }

    public VKApiAudio getSelectedTrack() {
        return this.mSelectedTrack;
    }

    /**
     * Clears the paused flag and redraws; it sends nothing to the service.
     */
    public void setPlayStatus() {
        this.mIsPaused = false;
        notifyDataSetChanged();
    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }
    /**
     * Callbacks for a row tap, which carries the position and track, and for a long press, which
     * carries the position only.
     */
    public interface OnItemClickListener {
        public void onItemClick(int position, VKApiAudio track);
        public void onItemLongClick(int position);
    }

}
