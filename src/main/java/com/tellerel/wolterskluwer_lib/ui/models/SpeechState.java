/*
 * Holds a text-to-speech position made of a section index and a list item index, plus a speaking
 * flag and an end-of-model flag. It copies that position to and from three places: a TTSService
 * binder, an activity's saved-instance Bundle and a Parcel. Reading from the binder fills the
 * indexes according to the service's model type. The Bundle and the Parcel carry the two indexes
 * and the speaking flag but not the end-of-model flag, so a restored copy always starts with it
 * false.
 */
package com.tellerel.wolterskluwer_lib.ui.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.tellerel.wolterskluwer_lib.service.TTSService;

public class SpeechState implements Parcelable {

    /**
     * Bundle keys; SHOULD_START_SPEECH_KEY stores isSpeechWorking.
     */
    public final static String SPEECH_SECTION_INDEX_KEY = "com.tellerel.wolterskluwer_lib.ui.SpeakingListActivity.SPEECH_SECTION_INDEX_KEY";
    public final static String SPEECH_LIST_ITEM_INDEX_KEY = "com.tellerel.wolterskluwer_lib.ui.SpeakingListActivity.SPEECH_LIST_ITEM_INDEX_KEY";
    public final static String SHOULD_START_SPEECH_KEY = "com.tellerel.wolterskluwer_lib.ui.SpeakingListActivity.SHOULD_START_SPEECH_KEY";

    private int speechSectionIndex = 0;
    private int speechListItemIndex = 0;
    private boolean isSpeechWorking = false;
    private boolean isReachEndOfModel = false;

    public int getSpeechSectionIndex() {
        return speechSectionIndex;
    }

    /**
     * Return the speech position
     */
    public int getArticleSpeechPosition() {
        // Same value as getSpeechSectionIndex, because for article models the section index holds
        // the paragraph position.
        return speechSectionIndex;
    }

    /**
     * Return the list item index, advanced by one when the end of the model was reached
     */
    public int getSpeechListItemIndex(int listSize) {
        // Example: item 3 with the end reached and listSize 5 gives 4, but item 4 stays 4, so an
        // in-range index is never pushed past the last item.
        if (isReachEndOfModel() && speechListItemIndex + 1 < listSize){
            return speechListItemIndex+1;
        } else {
            return speechListItemIndex;
        }
    }

    public SpeechState() {
    }

    public boolean isSpeechWorking() {
        return isSpeechWorking;
    }

    public void setSpeechWorking(boolean speechWorking) {
        isSpeechWorking = speechWorking;
    }

    /**
     * Set the speech position
     */
    public void setSpeechArticlePosition(int speechPositionIndex) {
        this.speechSectionIndex = speechPositionIndex;
    }

    public boolean isReachEndOfModel() {
        return isReachEndOfModel;
    }

    public boolean setReachEndOfModel(boolean reachEndOfModel) {
        isReachEndOfModel = reachEndOfModel;
        // Returns the value just set, so callers can use it inline.
        return isReachEndOfModel;
    }

    /**
     * get the information's from binder
     */
    public void initWithTTSServiceBinder(TTSService.TTSServiceBinder binder){

        // A null binder only clears the working flag, and both indexes keep their earlier values.
        if (binder == null)
            isSpeechWorking = false;
        else {
            isSpeechWorking = binder.isSpeaking();
            initSpeechPositionWithTTSServiceBinder(binder);
        }
    }

    /*Specifically copy speech position indexes information from binder*/
    public void initSpeechPositionWithTTSServiceBinder(TTSService.TTSServiceBinder binder){


        // The binder must be non-null here. A list model copies both indexes, while an article
        // model copies only the paragraph index into the section index and leaves the list item
        // index as it was. Any other type changes nothing.
        if (binder.getServiceModelType() == TTSService.TTSServiceModelType.TTSServiceModelList){
            speechSectionIndex = binder.getSpeakingSectionIndex();
            speechListItemIndex = binder.getSpeakingListItemIndex();
        } else if (binder.getServiceModelType() == TTSService.TTSServiceModelType.TTSServiceModelArticle){
            speechSectionIndex = binder.getSpeakingParagraphIndex();
        }
    }

    public static SpeechState buildPlainListNextItemSpeechState(TTSService.TTSServiceBinder binder){

        SpeechState speechState = new SpeechState();

        speechState.initWithTTSServiceBinder(binder);
        // Section resets to 0 and the item moves on by one: a binder speaking item 2 yields item
        // 3, and a null binder yields item 1 from the default 0.
        speechState.speechSectionIndex = 0;
        speechState.speechListItemIndex = speechState.speechListItemIndex +1;

        return speechState;
    }

    /**
     * Pass the state info
     */
    public void initWithSavedInstance(Bundle savedInstanceState){
        if (savedInstanceState != null) {
            // getInt gives 0 for a missing key, which is what happens when writeToBundle skipped
            // the indexes.
            speechSectionIndex = savedInstanceState.getInt(SpeechState.SPEECH_SECTION_INDEX_KEY);
            speechListItemIndex = savedInstanceState.getInt(SpeechState.SPEECH_LIST_ITEM_INDEX_KEY);
            isSpeechWorking = savedInstanceState.getBoolean(SpeechState.SHOULD_START_SPEECH_KEY);
        }
    }

    /**
     * Write the state info in bundle
     */
    public void writeToBundle(Bundle bundle){
        bundle.putBoolean(SpeechState.SHOULD_START_SPEECH_KEY, isSpeechWorking);
        // Indexes are stored only while speaking and both are non-negative, so otherwise a restore
        // reads both as 0.
        if (isSpeechWorking && speechSectionIndex >= 0 && speechListItemIndex >= 0) {
            bundle.putInt(SpeechState.SPEECH_SECTION_INDEX_KEY, speechSectionIndex);
            bundle.putInt(SpeechState.SPEECH_LIST_ITEM_INDEX_KEY, speechListItemIndex);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor.
        dest.writeInt(this.speechSectionIndex);
        dest.writeInt(this.speechListItemIndex);
        dest.writeByte(this.isSpeechWorking ? (byte) 1 : (byte) 0);
    }

    protected SpeechState(Parcel in) {
        this.speechSectionIndex = in.readInt();
        this.speechListItemIndex = in.readInt();
        this.isSpeechWorking = in.readByte() != 0;
    }

    /**
     * Android uses this to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<SpeechState> CREATOR = new Parcelable.Creator<SpeechState>() {
        @Override
        public SpeechState createFromParcel(Parcel source) {
            return new SpeechState(source);
        }

        @Override
        public SpeechState[] newArray(int size) {
            return new SpeechState[size];
        }
    };
}
