/*
 * Declares a text-to-speech reader's controls: queries for speaking state, rate and model ID, plus
 * start, stop and toggle, section and chapter steps, and checks on whether each step is possible.
 */
package com.tellerel.wolterskluwer_lib.tts;

public interface TTSWrapper {

	 boolean isSpeaking();
	 
	 float getSpeechRate();
	 
	 String getModelID();

	 void stopSpeech();

	 void startFromBeginning();

	 void nextSection();

	 void previousSection();
	 
	 boolean isEndOfDocumentReached();
	 
	 boolean canSpeechNextChapter();
	 
	 boolean canSpeechNextSection();
	 
	 boolean canSpeechPreviousChapter();
	 
	 boolean canSpeechPreviousSection();
	
	 void toggleSpeech();
	
	 void nextChapter();
	
	 void previousChapter();
	
	 void setSpeechRate(float rate);
	 
}
