/*
 * Turns three kinds of broadcast into start commands for TTSService: system media-button key
 * events, key codes sent as an int extra by the remote control fragment, and a start-speaking
 * action. Each recognised key maps to one service action, such as toggle playback, next or
 * previous chapter, or next or previous section. Unknown keys and other actions send nothing. The
 * receiver keeps no state of its own; each broadcast yields at most one service start.
 */
package com.tellerel.wolterskluwer_lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.tellerel.wolterskluwer_lib.service.TTSService;
import com.tellerel.wolterskluwer_lib.ui.TTSRemoteControlFragment;

public class TTSControlsIntentsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // System media buttons carry their KeyEvent in the standard EXTRA_KEY_EVENT extra.
        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);

            // One physical press sends both a down and an up event, so only the down event passes
            // and each press sends one command.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }

            Intent serviceIntent = new Intent(context, TTSService.class);

            // Play, pause, play/pause and the headset hook all send the same toggle, so a Play
            // press during playback flips the state too. Next and previous move by chapter, and
            // any other key is ignored.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    context.startService(serviceIntent.setAction("com.example.android.ttsservice.action.TOGGLE_PLAYBACK"));
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    context.startService(serviceIntent.setAction("com.example.android.ttsservice.action.NEXT_CHAPTER"));
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    context.startService(serviceIntent.setAction("com.example.android.ttsservice.action.PREV_CHAPTER"));
                    break;
            }

        } else if (intent.getAction().equals("com.example.android.ttsremotecontrolsfragment.action.MEDIA_BUTTON")) {

            Intent serviceIntent = new Intent(context, TTSService.class);
            // This key code is compared against the fragment's own constants, not KeyEvent codes.
            // Rewind and fast-forward move by chapter, and previous and next move by section.
            switch (intent.getExtras().getInt("com.example.android.ttsremotecontrolsfragment.extra.KEY_CODE")) {

                case TTSRemoteControlFragment.KEYCODE_MEDIA_PLAY_PAUSE:
                    context.startService(serviceIntent.setAction("com.example.android.ttsservice.action.TOGGLE_PLAYBACK"));
                    break;
                case TTSRemoteControlFragment.KEYCODE_MEDIA_REWIND:
                    context.startService(serviceIntent.setAction("com.example.android.ttsservice.action.PREV_CHAPTER"));
                    break;
                case TTSRemoteControlFragment.KEYCODE_MEDIA_FAST_FORWARD:
                    context.startService(serviceIntent.setAction("com.example.android.ttsservice.action.NEXT_CHAPTER"));
                    break;
                case TTSRemoteControlFragment.KEYCODE_MEDIA_PREVIOUS:
                    context.startService(serviceIntent.setAction("com.example.android.ttsservice.action.PREVIOUS_SECTION"));
                    break;
                case TTSRemoteControlFragment.KEYCODE_MEDIA_NEXT:
                    context.startService(serviceIntent.setAction("com.example.android.ttsservice.action.NEXT_SECTION"));
                    break;
                case TTSRemoteControlFragment.KEYCODE_MEDIA_START_FROM_BEGINNING:
                    context.startService(serviceIntent.setAction("com.example.android.ttsservice.action.START_FROM_BEGINNING"));
                    break;
            }

        } else if (intent.getAction().equals("com.tellerel.wolterskluwer_lib.ui.action.START_SPEAKING")) {
            // Start-speaking sends the same toggle action as the play/pause buttons.
            context.startService(new Intent(context, TTSService.class).setAction("com.example.android.ttsservice.action.TOGGLE_PLAYBACK"));
        }
    }
}
