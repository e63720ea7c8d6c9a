/*
 * Wraps the system AudioManager for one MusicFocusable. The owner calls requestFocus before music
 * playback and abandonFocus when done. In between, the system calls onAudioFocusChange, which
 * turns focus events into the callback's gain or loss calls. Both request methods report only
 * whether the system granted the request.
 */
package com.tellerel.wolterskluwer_lib.helpers;

import android.content.Context;
import android.media.AudioManager;

/**
 * Class that helps with audio focus events.
 * It requests and abandons audio focus through the AudioManager and
 * forwards focus changes to a MusicFocusable.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager mAM;
    MusicFocusable mFocusable; // example: your player implements this

    // initialize the listener sending to it a reference to your player
    // so it can callback into it
    public AudioFocusHelper(Context ctx, MusicFocusable focusable) {

        mAM = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
    }

    public boolean requestFocus() {
        // Asks for long-term focus on the music stream; any result other than granted yields
        // false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                mAM.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A null callback turns every event into a no-op.
        if (mFocusable == null) return;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mFocusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            // Permanent and transient loss both report canDuck false; change codes not listed are
            // ignored.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mFocusable.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mFocusable.onLostAudioFocus(true);
                break;
        }
    }
}
