package com.tellerel.wolterskluwer_lib.helpers;

/**
 *
 * An interface representing something that can react to audio focus events.
 * Used by the AudioFocusHelper as callback.
 */
public interface MusicFocusable {
    // signal that audio gain has increased and playback can be (re)started
    void onGainedAudioFocus();

    // signal that audio gain has decreased, and playback must stop or lower volume.
    //     canDuck: true if the system hinted that this is a case for "ducking"
    void onLostAudioFocus(boolean canDuck);
}
