/*
 * Callbacks through which TTSArticle reports starting, stopping, each utterance, wrapping to the
 * start and the end.
 */
package com.tellerel.wolterskluwer_lib.tts;

public interface  TTSArticleProgressListener {
    void startSpeakingAnotherYetUtterance(String utterance);
    void reachEndOfSpeaking();

    void didStartSpeaking();

    void didStopSpeaking();

    void startSpeakingFromVeryBeginning();
}
