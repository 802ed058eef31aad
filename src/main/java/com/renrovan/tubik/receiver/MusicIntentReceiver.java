/*
 * Maps two kinds of system broadcast to MusicService start intents: the audio-becoming-noisy event
 * pauses, and a media key press becomes the matching playback action. Each mapping ends in
 * startService, which hands the action to the service's onStartCommand.
 */
package com.renrovan.tubik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.renrovan.tubik.service.MusicService;

/**
 * Turns media button presses and headphone unplugging into MusicService actions.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            // Headphones were pulled out: pause instead of playing through the speaker.
            startService(context, MusicService.ACTION_PAUSE);
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Reacts only to the first key-down, and returns when the broadcast carries no key
            // event. Key-up events and auto-repeats of a held key are dropped, so one press gives
            // one action rather than a toggle per event.
            if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN || keyEvent.getRepeatCount() > 0) {
                return;
            }
            switch (keyEvent.getKeyCode()) {
                // Wired headset buttons send HEADSETHOOK, so they toggle like play/pause; keys not
                // listed here are ignored.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    startService(context, MusicService.ACTION_TOGGLE_PLAYBACK);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    startService(context, MusicService.ACTION_PLAY);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    startService(context, MusicService.ACTION_PAUSE);
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    startService(context, MusicService.ACTION_STOP);
                    break;
                // Next maps to the service's skip action and previous to its rewind action.
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    startService(context, MusicService.ACTION_SKIP);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    startService(context, MusicService.ACTION_REWIND);
                    break;
            }
        }
    }

    private void startService(Context context, String action) {
        // An explicit intent to MusicService with only the action set; no extras are passed.
        Intent serviceIntent = new Intent(context, MusicService.class);
        serviceIntent.setAction(action);
        context.startService(serviceIntent);
    }
}
