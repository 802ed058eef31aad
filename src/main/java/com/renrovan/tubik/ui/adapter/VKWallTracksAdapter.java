/*
 * Lists audio items as rows with title, artist, duration and an optional bitrate fetched in the
 * background, and tracks which one is playing. A selected track and a paused flag are shared by
 * play(), pause(), setPlayStatus() and getView: play() turns a tap into a resume, pause or
 * new-stream intent for MusicService, and every change triggers notifyDataSetChanged so the
 * matching row is recoloured. Next and previous navigation wraps around the list, honours the
 * repeat and random settings and funnels into play(). Row taps and long presses are handed to a
 * listener registered by the owner.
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

public class VKWallTracksAdapter extends ArrayAdapter<VKApiAudio> {
    private final int mLayoutResourceId;

    /**
     * Track most recently sent to the service as a stream. Its position picks the highlighted row
     * and makes play() toggle instead of restarting, and a track with a null URL never becomes
     * selected.
     */
    private VKApiAudio mSelectedTrack;
    /**
     * Set by pause() and cleared by play() or setPlayStatus(). It chooses between the two
     * highlight colours and between resume and pause in play().
     */
    private boolean mIsPaused;
    /**
     * Holds the single pending timer that clears the action list. Starting a new one cancels the
     * old one, so only the latest track's 15 seconds count.
     */
    private CountDownTimer mTimer;
    protected OnItemClickListener mItemClickListener;

    public VKWallTracksAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId);
        mLayoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final ViewHolder holder;

        if (row == null) {
            // Requires an Activity context, because the inflater is taken from a cast.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);

            // The holder is built only for freshly inflated rows and stored in the row tag, so
            // recycled rows skip the lookups.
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

        final VKApiAudio item = getItem(position);
        holder.title.setText(item.title.trim());
        // Tagging the title view with the item lets every handler recover the track from the row,
        // whatever position the row is currently showing.
        holder.title.setTag(item);
        holder.artist.setText(item.artist.trim());
        holder.duration.setText(Tools.toHumanStringDuration(item.duration));
        checkVKBitrate(holder, item);

        if (row != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final VKApiAudio track = getTrack(v);
                    play(track);
                    updateActions(track);
                }
            });

            // The button only forwards its tap to the parent row, so it behaves like a tap on the
            // row itself.
            holder.play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getParent() != null)
                        ((View) v.getParent()).performClick();
                }
            });

            // A row tap, or a tap forwarded from the play button, passes the item and its current
            // adapter position to the listener, and is ignored when no listener is registered.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    VKApiAudio item = (VKApiAudio) holder.title.getTag();
                    if (mItemClickListener != null)
                        mItemClickListener.onItemClick(getPosition(item), item);
                }
            });

            // The long press is consumed by returning true, whether or not a listener is set.
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    VKApiAudio item = (VKApiAudio) holder.title.getTag();
                    if (mItemClickListener != null)
                        mItemClickListener.onItemLongClick(getPosition(item));
                    return true;
                }
            });

            // The colour depends on the selected track's position, not on the recycled view. Rows
            // at other positions get the selector back, so stale highlights are cleared.
            if (mSelectedTrack != null && getPosition(mSelectedTrack) == position) {
                if (mIsPaused)
                    row.setBackgroundColor(getContext().getResources().getColor(R.color.pressed_holo_paused));
                else
                    row.setBackgroundColor(getContext().getResources().getColor(R.color.pressed_holo_dark));
            } else {
                row.setBackgroundResource(R.drawable.item_selector);
            }
        }

        return row;
    }

    private void checkVKBitrate(final ViewHolder holder, final VKApiAudio item) {
        // The bitrate field is hidden unless the show_bitrate_in_vk setting is on, and the default
        // is off.
        if (SettingsManager.isValue(getContext(), "show_bitrate_in_vk", false)) {
            holder.bitrate.setVisibility(View.VISIBLE);
            // The earlier text is reused only when the row still shows the same track; otherwise
            // a lookup runs.
            CharSequence previousFoundedBitrate = holder.bitrate.getText();
            if (item.equals(holder.bitrate.getTag()) && previousFoundedBitrate != null && previousFoundedBitrate.length() > 0) {
                holder.bitrate.setText(previousFoundedBitrate);
            } else {
                // The track is compared with equals here, so an equal item object also counts as
                // the same track when reusing text and when accepting a late result.
                holder.bitrate.setTag(item);
                holder.bitrate.setText("");
                VKTrackDetailsTask task = new VKTrackDetailsTask(item.duration);
                task.setOnResultListener(new VKTrackDetailsTask.OnResultListener() {
                    @Override
                    public void onComplete(String bitrate) {
                        // Writes only if the holder still shows this track.
                        if (!item.equals(holder.bitrate.getTag()))
                            return;
                        // A result such as 128 is shown as 128Kb. An empty result leaves the field
                        // blank, which makes the next bind of this row start another lookup.
                        if (bitrate.length() > 0)
                            holder.bitrate.setText(bitrate + "Kb");
                        else holder.bitrate.setText("");
                    }
                });
                task.execute(item);
            }
        } else {
            holder.bitrate.setVisibility(View.GONE);
        }
    }

    /**
     * If the host is a BaseActivity, this shows the track's action list and arms a 15-second timer
     * that calls updateActionList(null) when it finishes. The per-second ticks are empty, and
     * non-BaseActivity hosts are left untouched.
     */
    private void updateActions(VKApiAudio track) {
        if (getContext() instanceof BaseActivity) {
            final BaseActivity result = (BaseActivity) getContext();
            result.updateActionList(track);

            if (mTimer != null)
                mTimer.cancel();

            mTimer = new CountDownTimer(15000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    BaseActivity activity = (BaseActivity) getContext();
                    activity.updateActionList(null);
                }
            }.start();
        }
    }

    /**
     * Walks from the row tag to the holder and from the title tag to the item, so the view must be
     * a row built by getView.
     */
    private VKApiAudio getTrack(View row) {
        ViewHolder holder = (ViewHolder) row.getTag();
        return (VKApiAudio) holder.title.getTag();
    }

    /**
     * Comparing list positions gives three outcomes. The selected track while paused gets PLAY,
     * the selected track while playing gets PAUSE, and anything else streams its URL with title
     * and artist extras. When the URL is null, nothing is started and the selection stays as it
     * was.
     */
    public void play(VKApiAudio track) {
        boolean isNeedStartService = true;
        if (mSelectedTrack != null) {
            int tmpPosPlaying = getPosition(mSelectedTrack);
            int tmpPos = getPosition(track);

            if (mIsPaused) {
                if (tmpPosPlaying == tmpPos) {
                    // continue play current track
                    Intent intent = new Intent(getContext(), MusicService.class);
                    intent.setAction("com.renrovan.tubik.player.action.PLAY");
                    getContext().startService(intent);
                    isNeedStartService = false;
                }
            } else {
                if (tmpPosPlaying == tmpPos) {
                    Intent intent = new Intent(getContext(), MusicService.class);
                    intent.setAction("com.renrovan.tubik.player.action.PAUSE");
                    getContext().startService(intent);
                    isNeedStartService = false;
                }
            }
        }
        if (isNeedStartService) {
            String link = track.url;
            if (link != null) {
                Intent intent = new Intent(getContext(), MusicService.class);
                intent.setAction("com.renrovan.tubik.player.action.URL");
                intent.setData(Uri.parse(link));
                intent.putExtra("track_name", track.title);
                intent.putExtra("track_artist", track.artist);
                intent.putExtra("track_image", "");

                getContext().startService(intent);
                // The selection is updated after the stream request, so the broadcast and the
                // action list that follow both use the new track.
                mSelectedTrack = track;
                sendVKBroadcast(track);
                updateActions(track);
            }
        }
        mIsPaused = false;
        notifyDataSetChanged();
    }

    /**
     * With both the VK sync and broadcast options enabled, this sends the track to VK's audio
     * broadcast call under the key owner_id_id, e.g. 7_900 for owner 7 and id 900. Any exception
     * is logged at debug level and swallowed, leaving the playback already requested in place.
     */
    private void sendVKBroadcast(VKApiAudio track) {
        try {
            MusicApp app = (MusicApp) getContext().getApplicationContext();
            if (app.isSyncVK() && app.isSendBroadcastToVK()) {
                VKParameters parameters = VKUtil.paramsFrom("audio", track.owner_id + "_" + track.id);
                VKRequest request = VKApi.audios().setBroadcast(parameters);
                request.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                    }
                });
            }
        } catch (Exception ex) {
            Logger.debug(this, ex);
        }
    }

    /**
     * An empty selection starts row 0. Otherwise the next index wraps: with 3 rows and the
     * selection at 2 the next is 0, and a selection missing from the list gives -1, which also
     * leads to 0. Repeat wins over random, and random wins over the plain step.
     */
    public void playNext() {
        if (mSelectedTrack == null) {
            if (getCount() > 0)
                play(getItem(0));
        } else {
            int position = getPosition(mSelectedTrack);
            int nextPosition;
            if (getCount() > position + 1) {
                nextPosition = position + 1;
            } else {
                nextPosition = 0;
            }

            // Clearing the selection makes play() treat the same track as new and start it from
            // the stream rather than pausing it.
            if (SettingsManager.isValue(getContext(), "media_player_repeat", false)) {
                // reset position
                mSelectedTrack = null;
                // When the selected track is gone, position is -1 and the track is not replayed.
                if (position >= 0 && getCount() > position) {
                    play(getItem(position));
                    return;
                }
            }
            // The random branch discards the wrapped next index and draws any row uniformly, e.g.
            // 0 to 2 for 3 rows.
            if (SettingsManager.isValue(getContext(), "media_player_random", false) && getCount() > 0) {
                Random rand = new Random();
                // Random may choose the current track; clearing the selection makes play() restart
                // it instead of toggling pause.
                nextPosition = rand.nextInt(getCount());
                mSelectedTrack = null;
                play(getItem(nextPosition));
            } else if (getCount() > 0) {
                // simple next track
                play(getItem(nextPosition));
            }
        }
    }

    /**
     * Moves one row back and wraps to the last row: with 3 rows, position 0 gives -1 and then 2. A
     * missing selection gives -2 and also wraps to the last row. With no selection, the last row
     * starts, and an empty list plays nothing.
     */
    public void playPrevious() {
        final int max = (getCount() == 0) ? 0 : getCount() - 1;
        if (mSelectedTrack == null) {
            if (getCount() > 0)
                play(getItem(max));
        } else {
            int position = getPosition(mSelectedTrack);
            int nextPosition = position - 1;

            if (nextPosition < 0)
                nextPosition = max;

            if (getCount() > 0)
                play(getItem(nextPosition));
        }
    }

    /**
     * Only records the paused state for the highlight and for play()'s resume branch. No intent is
     * sent to the service.
     */
    public void pause() {
        mIsPaused = true;
        notifyDataSetChanged();
    }

    public VKApiAudio getSelectedTrack() {
        return mSelectedTrack;
    }

    /**
     * Clears the paused state and repaints without sending anything to the service.
     */
    public void setPlayStatus() {
        mIsPaused = false;
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView title;
        TextView artist;
        TextView duration;
        TextView bitrate;
        Button play;
    }

    /**
     * Positions are found with getPosition on the tagged item, so they match the current list and
     * are -1 when that item is no longer in it.
     */
    public interface OnItemClickListener {
        public void onItemClick(int position, VKApiAudio item);
        public void onItemLongClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }
}
