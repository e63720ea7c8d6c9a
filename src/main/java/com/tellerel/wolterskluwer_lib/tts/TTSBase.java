/*
 * Base for the readers: default navigation methods that do nothing or report false, and a speech
 * rate kept in private SharedPreferences.
 */
package com.tellerel.wolterskluwer_lib.tts;

import android.content.Context;
import android.content.SharedPreferences;

public class TTSBase implements TTSWrapper {
    private static final String TTS_PREFS_NAME = "TTSPrefsFile";
    private static final String TTS_SPEECH_RATE_PREF_NAME = "ttsSpeechRate";

    private Context mContext;
    /**
     * -1 marks the rate as not yet loaded; getSpeechRate then reads it once from preferences,
     * defaulting to 1, and caches it.
     */
    private float mSpeechRate = -1.0f;

    /**
     * Subclasses call this in their constructors, before any speech rate access.
     */
    protected void setContext(Context context) {
        mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }

    public void stopSpeech() {}
    public void toggleSpeech(){}
    public void previousSection(){}
    public void nextSection(){}
    public void previousChapter(){}
    public void nextChapter(){}

    public void startFromBeginning() {}

    public boolean isSpeaking() {
        return false;
    }

    public boolean canSpeechPreviousChapter() {
        return false;
    }
    public boolean canSpeechNextChapter() {
        return false;
    }
    public boolean canSpeechPreviousSection() {
        return false;
    }
    public boolean canSpeechNextSection() {
        return false;
    }
    public boolean isEndOfDocumentReached(){
        return false;
    }

    public void setSpeechRate(float speechRate) {
        // setContext must have run first; commit() writes synchronously before the cached value is
        // updated.
        SharedPreferences settings = getContext().getSharedPreferences(TTS_PREFS_NAME, Context.MODE_PRIVATE);
        settings.edit().putFloat(TTS_SPEECH_RATE_PREF_NAME, speechRate).commit();
        mSpeechRate = speechRate;
    }

    public float getSpeechRate() {
        if( mSpeechRate < 0 ) {
            SharedPreferences settings = getContext().getSharedPreferences(TTS_PREFS_NAME, Context.MODE_PRIVATE);
            mSpeechRate = settings.getFloat(TTS_SPEECH_RATE_PREF_NAME, 1);
        }
        return mSpeechRate;
    }

    /**
     * Null here; each reader returns the id of the content it holds.
     */
    @Override
    public String getModelID() {
        return null;
    }
}
