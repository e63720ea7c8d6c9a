package com.tellerel.wolterskluwer_lib.ui.tts;

import android.speech.tts.TextToSpeech;

/**
 * Declares four callbacks, one of which receives the TextToSpeech engine instance.
 */
public interface TextToSpeechStartupListener {

    void onRequireLanguageData();

    void onWaitingForLanguageData();

    void onSuccessfulInit(TextToSpeech textToSpeech);

    void onFailedToInit();
}
