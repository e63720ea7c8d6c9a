/*
 * Callbacks through which TTSList reports each item starting and finishing, and the end of the
 * list.
 */
package com.tellerel.wolterskluwer_lib.tts;

public interface TTSListProgressListener {
    void startSpeakingAnotherYetListItem(int sectionIndex, int listItemIndex, String utterance);
    void finishSpeakingAnotherYetListItem(int sectionIndex, int listItemIndex);
    void reachEndOfSpeaking();
}
