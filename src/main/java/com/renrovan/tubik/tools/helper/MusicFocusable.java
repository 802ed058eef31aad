/*
 * Callbacks for objects that must react when audio focus is lost or regained.
 */
package com.renrovan.tubik.tools.helper;

public interface MusicFocusable {
    void onLostAudioFocus(boolean canDuck);
    void onGainedAudioFocus();
}
