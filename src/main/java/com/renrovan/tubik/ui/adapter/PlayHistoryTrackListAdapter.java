/*
 * Backs a play-history list with Track rows, showing each track's title, artist, played date,
 * cover, play icon, favorite star and loading spinner, and passing row taps and long taps to an
 * OnItemClickListener. Rows read shared playback state from mSelectedTrack, mIsPaused and
 * mLoadingPosition. play, pause, setPlayStatus, setProgressBar and clearProgressBar change that
 * state and call notifyDataSetChanged so visible rows redraw. play chooses between PLAY, PAUSE and
 * URL intents to MusicService. playNext and playPrevious pick a neighbour and hand it to the
 * listener as if it had been tapped. toggleFavorite loves or unloves the track on Last.fm,
 * starting authorization first when no session exists.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.renrovan.tubik.R;
import com.renrovan.tubik.manager.SettingsManager;
import com.renrovan.tubik.model.Track;
import com.renrovan.tubik.service.MusicService;
import com.renrovan.tubik.tools.Tools;
import com.renrovan.tubik.tools.task.LastFMLoveTrackTask;
import com.renrovan.tubik.tools.task.LastFMUnloveTrackTask;
import com.renrovan.tubik.ui.MusicApp;
import com.renrovan.tubik.ui.PlayHistory;

import de.umass.lastfm.Session;

import java.util.Random;
import java.util.concurrent.TimeoutException;

public class PlayHistoryTrackListAdapter extends ArrayAdapter<Track> {

	public interface OnItemClickListener {
		void onItemClick(int position, Track item);

		void onItemLongClick(int position, Track item);
	}

	/**
	 * Caches a row's child views and is stored as the row's tag, so a recycled row is rebound
	 * without calling findViewById again.
	 */
	static class ViewHolder {
		TextView title;
		ImageView logo;
		ImageView play;
		ProgressBar trackProgress;
		TextView artist;
		TextView date;
		ImageButton favorite;
	}

	private final int mLayoutResourceId;
	private final AQuery aq;
	protected OnItemClickListener mItemClickListener;
	/**
	 * The track that play last sent to MusicService by URL. getView highlights the row whose
	 * position matches it, and play compares against it to choose resume, pause or a new stream.
	 */
	private Track mSelectedTrack;
	private boolean mIsPaused;
	private CountDownTimer mTimer;
	/**
	 * Index of the row whose spinner is visible. -1 hides every spinner.
	 */
	private int mLoadingPosition = -1;
	/**
	 * Position that getNextTrack advances from. It starts at -1, so the first "next" is row 0.
	 * setProgressBar sets it, and play sets it whenever a track is already selected.
	 */
	private int mPreviousLoadingPosition = -1;

	public PlayHistoryTrackListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		aq = new AQuery(context);
		mLayoutResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;

		// first time row inflate
		if (row == null) {
			// The context must be an Activity, because the cast here throws otherwise.
			LayoutInflater inflater = ((Activity) getContext())
					.getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);

			holder = new ViewHolder();
			if (row != null) {
				holder.logo = ((ImageView) row.findViewById(R.id.image));
				holder.play = ((ImageView) row.findViewById(R.id.playItem));
				holder.title = ((TextView) row.findViewById(R.id.title));
				holder.artist = ((TextView) row.findViewById(R.id.artist));
				holder.date = ((TextView) row.findViewById(R.id.date));
				holder.trackProgress = (ProgressBar) row
						.findViewById(R.id.trackProgress);
				holder.favorite = (ImageButton) row
						.findViewById(R.id.favorite);
				row.setTag(holder);
			}
		} else {
			holder = (ViewHolder) row.getTag();
		}

		// get current track item from adapter
		final Track item = getItem(position);

		holder.title.setText(item.getName());
		// The Track is kept on the title view so that getTrack can recover it from whichever row
		// was clicked, even after the view has been rebound to another item.
		holder.title.setTag(item);

		holder.artist.setText(item.getArtist());
		holder.date.setText(Tools.toHumanSimpleDate(item.getPlayedWhen()));
		// recycle points AQuery at this row, so image loads land in the reused view.
		AQuery itemAq = aq.recycle(row);
		String imageURL = item.getLargeImageURL();
		// A null or empty cover URL falls back to the playlist placeholder drawable.
		if (imageURL == null || imageURL.length() == 0) {
			((AQuery) itemAq.id(holder.logo)).image(R.drawable.ic_playlist);
		} else {
			((AQuery) itemAq.id(holder.logo)).image(imageURL);
		}

		holder.play
				.setBackgroundResource(item.isDownloadAvailable() ? R.drawable.ic_play_state
						: R.drawable.ic_play_state_disabled);

		((AQuery) itemAq.id(holder.favorite))
				.image(item.isFavorite() ? R.drawable.ic_action_important
						: R.drawable.ic_action_not_important);

		// toggleFavorite reads the track back from this tag.
		holder.favorite.setTag(item);

		holder.favorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				toggleFavorite(view);
			}
		});

		// Every row is set explicitly because recycled views keep their old visibility. For
		// example, with mLoadingPosition 3 only row 3 shows the spinner and all other rows hide
		// it.
		if (mLoadingPosition != -1) {
			holder.trackProgress.setVisibility(position == mLoadingPosition ? View.VISIBLE
					: View.GONE);
		} else {
			holder.trackProgress.setVisibility(View.GONE);
		}

		if (row != null) {
			// bind item click to listener method
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Track track = getTrack(v);
					if (mItemClickListener != null) {
						// getPosition finds the track's current index in the adapter's list.
						mItemClickListener.onItemClick(getPosition(track),
								track);
					}
				}
			});

			// bind item long click to listener method
			row.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (mItemClickListener != null) {
						Track track = getTrack(v);
						mItemClickListener.onItemLongClick(getPosition(track),
								track);
					}
					// Returning true consumes the long press, so the plain click listener does not
					// also fire.
					return true;
				}
			});

			// set selected item and play status
			if (mSelectedTrack != null
					&& getPosition(mSelectedTrack) == position) {
				// A paused row hides the play icon; only the playing row shows it.
				if (mIsPaused) {
					holder.play.setVisibility(View.GONE);
					row.setBackgroundColor(getContext().getResources().getColor(
							R.color.pressed_holo_paused));
				} else {
					holder.play.setVisibility(View.VISIBLE);
					row.setBackgroundColor(getContext().getResources().getColor(
							R.color.pressed_holo_dark));
				}
			} else {
				// Non-selected rows reset the background because a recycled view may still carry
				// the previous highlight.
				holder.play.setVisibility(View.GONE);
				row.setBackgroundResource(R.drawable.item_selector);
			}
		}

		return row;
	}

	/**
	 * Toggles favorite status of track
	 * 
	 * @param view
	 */
	private void toggleFavorite(final View view) {
		// The track comes from the tag that getView put on the star button. Nothing happens unless
		// Last.fm sync is enabled.
		final Track track = ((Track) view.getTag());
		final MusicApp mApp = (MusicApp) getContext().getApplicationContext();
		if (mApp.isSyncLastFM()) {
			Session session = mApp.getLastFMSession();
			if (session == null) {
				// Without a session, a listener is registered that calls toggleFavorite again once
				// authorization succeeds, and then authorization is started. A timeout shows a
				// fixed message, while other failures show the exception message only if it is
				// non-null.
				mApp.setOnLastFMSessionExistsListener(new MusicApp.OnLastFMSessionExistsListener() {

							@Override
							public void onLastFMSessionExists() {
								toggleFavorite(view);
							}

							@Override
							public void onLastFMSessionFail(Exception e) {
								if (e instanceof TimeoutException) {
									if (getContext() != null) {
										Toast.makeText(getContext(),
												R.string.lastfm_auth_timeout,
												Toast.LENGTH_LONG).show();
									}
								} else {
									String errorMessage = e.getMessage();
									if (errorMessage != null
											&& getContext() != null) {
										Toast.makeText(getContext(),
												errorMessage, Toast.LENGTH_LONG)
												.show();
									}
								}
							}
						});
				mApp.runLastFMAuth();
			} else {
				// Artist and name are both required because they are the two arguments passed to
				// the task.
				if (session != null && track != null
						&& track.getArtist() != null && track.getName() != null) {
					if (track.isFavorite()) {
						// unlove track
						String artist = track.getArtist();
						String trackName = track.getName();
						LastFMUnloveTrackTask task = new LastFMUnloveTrackTask(
								session);
						task.setOnUnloveListener(new LastFMUnloveTrackTask.UnloveEvent() {

							@Override
							public void onSuccess() {
								// The favorite flag changes only after Last.fm confirms, so the
								// star always reflects the server result.
								track.setFavorite(false);
								notifyDataSetChanged();
							}

							@Override
							public void onFail(Exception e) {
								if (mApp.getApplicationContext() != null) {
									String errorMessage = e.getMessage();
									if (errorMessage != null) {
										Toast.makeText(
												mApp.getApplicationContext(),
												errorMessage,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						});
						// The arguments are passed in the order artist, then track name.
						task.execute(new String[] { artist, trackName });
					} else {
						// love track
						String artist = track.getArtist();
						String trackName = track.getName();
						LastFMLoveTrackTask task = new LastFMLoveTrackTask(
								session);
						task.setOnLoveListener(new LastFMLoveTrackTask.LoveEvent() {

							@Override
							public void onSuccess(String trackName) {
								Toast.makeText(
										getContext(),
										getContext()
												.getString(
														R.string.track_was_loved,
														trackName),
										Toast.LENGTH_SHORT).show();
								track.setFavorite(true);
								notifyDataSetChanged();
							}

							@Override
							public void onFail(Exception e) {
								if (mApp.getApplicationContext() != null) {
									String errorMessage = e.getMessage();
									if (errorMessage != null) {
										Toast.makeText(
												mApp.getApplicationContext(),
												errorMessage,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						});
						task.execute(new String[] { artist, trackName });
					}
				}
			}
		}
	}

	public Track getSelectedTrack() {
		return mSelectedTrack;
	}

	/**
	 * Shows the action list for the track and clears it after a timeout.
	 */
	private void updateActions(Track track) {
		// This runs only when the adapter lives inside PlayHistory, and pushes the track to its
		// action list.
		if (getContext() instanceof PlayHistory) {
			PlayHistory result = (PlayHistory) getContext();
			result.updateActionList(track);
			// Cancelling the previous timer means only the latest 15-second countdown clears the
			// list. Ticks every 1000 ms do nothing, and onFinish passes null to clear the list.
			if (mTimer != null) {
				mTimer.cancel();
			}
			mTimer = new CountDownTimer(15000, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					((PlayHistory) getContext()).updateActionList(null);
				}
			}.start();
		}
	}

	/**
	 * Retrieve Track object by row view
	 * 
	 * @param row
	 *            - view which holds library tracks
	 * @return Track object of the specified row view
	 */
	private Track getTrack(View row) {
		// This depends on the ViewHolder tag set on the row and the Track tag set on its title in
		// getView.
		ViewHolder h = (ViewHolder) row.getTag();
		return (Track) h.title.getTag();
	}

	/**
	 * Plays specified track
	 * 
	 * @param track
	 */
	public void play(Track track) {
		// With a selected, paused track, tapping the same track sends PLAY, which resumes
		// playback. With a selected, playing track, tapping the same track sends PAUSE. Any other
		// track streams its URL.
		boolean startPlay = true;
		if (mSelectedTrack != null) {
			int selectedPosition = getPosition(mSelectedTrack);
			int currentPosition = getPosition(track);
			// Records the tapped position so that getNextTrack advances from it.
			mPreviousLoadingPosition = currentPosition;
			// case: selected paused
			if (mIsPaused) {
				if (selectedPosition == currentPosition) {
					Intent serviceIntent = new Intent(getContext(),
							MusicService.class);
					serviceIntent.setAction("com.renrovan.tubik.player.action.PLAY");
					getContext().startService(serviceIntent);
					startPlay = false;
				}
			} else {
				// case: selected is the same and playing
				if (selectedPosition == currentPosition) {
					Intent serviceIntent = new Intent(getContext(),
							MusicService.class);
					serviceIntent.setAction("com.renrovan.tubik.player.action.PAUSE");
					getContext().startService(serviceIntent);
					startPlay = false;
				}
			}
		}
		// start service only if needed !
		if (startPlay) {
			String link = track.getURL();
			// A track with no URL sends nothing and leaves the selection unchanged.
			if (link != null) {
				Intent serviceIntent = new Intent(getContext(),
						MusicService.class);
				serviceIntent.setAction("com.renrovan.tubik.player.action.URL");
				serviceIntent.setData(Uri.parse(link));
				serviceIntent.putExtra("track_name", track.getName());
				serviceIntent.putExtra("track_artist", track.getArtist());
				serviceIntent.putExtra("track_image", "");
				getContext().startService(serviceIntent);
				// The selection moves only after a new stream is started. Then the action list is
				// shown for this track.
				mSelectedTrack = track;
				updateActions(track);
			}
		}
		// mIsPaused is reset on every path. Only pause() sets it to true.
		mIsPaused = false;
		notifyDataSetChanged();
	}

	/**
	 * The chosen track goes to the listener's onItemClick as though its row had been tapped.
	 * Nothing happens without a listener.
	 */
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
			Track track = getPreviousTrack();
			if (track != null) {
				mItemClickListener.onItemClick(getPosition(track), track);
			}
		}
	}

	/**
	 * Retrieves the next track.
	 * 
	 * @return next track object if exists, null otherwise.
	 */
	public Track getNextTrack() {
		// Example: with 5 items and mPreviousLoadingPosition 4, the next position 5 is not below
		// 5, so it wraps to 0. The repeat setting keeps the same position, and the random setting
		// picks any index. Random is checked last, so it overrides repeat.
		Track result = null;
		int position = 0;
		if (getCount() == 0) {
			result = null;
		} else {
			int nextPosition = mPreviousLoadingPosition + 1;
			if (getCount() > nextPosition) {
				position = nextPosition;
			} else {
				position = 0;
			}

			if (SettingsManager.isValue(getContext(),
					"media_player_repeat", false)) {
				position = mPreviousLoadingPosition;
				// Clearing the selection makes play() restart the track from its URL instead of
				// treating the tap as pause or resume of the same track.
				mSelectedTrack = null;
			}
			if (SettingsManager.isValue(getContext(),
					"media_player_random", false)) {
				position = new Random().nextInt(getCount());
				mSelectedTrack = null;
			}

			// An out-of-range position, such as -1 under repeat before anything has loaded, falls
			// back to item 0.
			result = (getCount() > position && position > -1) ? getItem(position)
					: getItem(0);
		}
		return result;
	}

	/**
	 * Retrieves previous track.
	 * 
	 * @return previous track object if exists, null otherwise.
	 */
	public Track getPreviousTrack() {
		// With no selection, this returns the last item. Otherwise it steps back one and wraps.
		// Example: selected at 0 with 5 items gives 4. A selected track no longer in the list
		// gives getPosition -1, then -2, and so wraps to the last item as well.
		Track result = null;
		int lastPosition = 0;
		if (getCount() == 0) {
			lastPosition = 0;
		} else {
			lastPosition = getCount() - 1;
		}

		if (mSelectedTrack == null || getCount() == 0) {
			result = (getCount() > 0) ? getItem(lastPosition) : null;
		} else {
			int currentPosition = getPosition(mSelectedTrack);
			int previousPosition = currentPosition - 1;
			if (previousPosition < 0) {
				previousPosition = lastPosition;
			}
			result = getItem(previousPosition);
		}
		return result;
	}

	/**
	 * Sets progress bar to row corresponding to specified position
	 * 
	 * @param position
	 */
	public void setProgressBar(int position) {
		// This also records the position as the base for getNextTrack.
		mLoadingPosition = position;
		mPreviousLoadingPosition = position;
		notifyDataSetChanged();
	}

	/**
	 * Hides progress bar
	 */
	public void clearProgressBar() {
		// Only the spinner is cleared. mPreviousLoadingPosition is kept so "next" still works.
		mLoadingPosition = -1;
		notifyDataSetChanged();
	}

	/**
	 * This only updates the row icons and backgrounds and sends nothing to MusicService. pause
	 * below does the same.
	 */
	public void setPlayStatus() {
		mIsPaused = false;
		notifyDataSetChanged();
	}

	/**
	 * pause playing
	 */
	public void pause() {
		mIsPaused = true;
		notifyDataSetChanged();
	}

	/**
	 * Sets item click listener to this adapter
	 * 
	 * @param listener
	 */
	public void setOnItemClickListener(OnItemClickListener listener) {
		mItemClickListener = listener;
	}
}
