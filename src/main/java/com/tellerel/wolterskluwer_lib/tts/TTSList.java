/*
 * Reads a list of text items grouped into sections aloud, one item per utterance, taking texts,
 * matching item ids and a start position from a TTSListModel. The position is a section index plus
 * an item index. Each item is spoken with QUEUE_FLUSH under an id built from that pair. The onDone
 * callback moves to the next item, crossing into the next section, until the last item of the last
 * section, where the end is reported. The engine initialises asynchronously, so speech requested
 * in setModel is started from onInit. Section moves wrap around at both ends, item moves stop
 * there.
 */
package com.tellerel.wolterskluwer_lib.tts;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class TTSList extends TTSBase implements TextToSpeech.OnInitListener  {

    /**
     * The text and id lists must have the same shape, since the current item's id is read with the
     * same section and item indices as its text.
     */
    public static class TTSListModel {
        private int sectionIndex;
        private int listItemIndex;
        private ArrayList<ArrayList<String>> sectionsToSpeech;
        private ArrayList<ArrayList<String>> mItemIDs;
        private String modelID;

        public ArrayList<ArrayList<String>> getSectionsToSpeech() {
            return sectionsToSpeech;
        }

        public void setSectionsToSpeech(ArrayList<ArrayList<String>> sectionsToSpeech) {
            this.sectionsToSpeech = sectionsToSpeech;
        }

        public ArrayList<ArrayList<String>> getItemIDs() {
            return mItemIDs;
        }

        public void setItemIDs(ArrayList<ArrayList<String>> itemIDs) {
            this.mItemIDs = itemIDs;
        }

        public String getModelID() {
            return modelID;
        }

        public void setModelID(String modelID) {
            this.modelID = modelID;
        }

        public void setStartSpeechPosition(int startSectionIndex, int startListItemIndex) {
            sectionIndex = startSectionIndex;
            listItemIndex = startListItemIndex;
        }

        public int getSectionIndex() {
            return sectionIndex;
        }

        public int getListItemIndex() {
            return listItemIndex;
        }

        /**
         * Example: [[a, b, c]] gives 3, the item count of the only section, while [[a], [b, c]]
         * gives 2, the section count.
         */
        public int getSize() {
            if (getSectionsToSpeech().size() == 1){
                return getSectionsToSpeech().get(0).size();
            }
            else{
                return getSectionsToSpeech().size();
            }
        }
    }

    private static final String TAG = "TTSList";

    TTSListProgressListener mProgressListener = null;
    private TextToSpeech mTTS;
    private boolean mTTSReady;
    private boolean mStartSpeakingAfterInit = false;

    /**
     * Null until setModel; toggleSpeech checks for that, but the navigation checks and getModelID
     * read it directly, so setModel must run first.
     */
    TTSListModel model;

    boolean mIsSpeaking = false;
    /**
     * Stops onDone callbacks that arrive after stopSpeech from advancing and queueing another
     * item; toggleSpeech lowers it when speech starts.
     */
    private boolean mShouldNotProcessTTSOnDone = false;

    private int mCurrentSectionIndex = 0;
    private int mCurrentListItemIndex = 0;

    public TTSList(Context context, final TTSListProgressListener progressListener) {
        setContext(context);
        setProgressListener(progressListener);

        mTTS = new TextToSpeech(context, this);
    }

    public TTSList(Context context){
        this(context, null);
    }

    public void setProgressListener(TTSListProgressListener progressListener) {
        mProgressListener = progressListener;
    }

    /**
     * The finish callback fires for the current position on every call, even when nothing was
     * speaking, so navigation methods that stop first report the item being left.
     */
    public void stopSpeech()
    {
        mShouldNotProcessTTSOnDone = true;
        mStartSpeakingAfterInit = false;
        if (mProgressListener != null) {
            mProgressListener.finishSpeakingAnotherYetListItem(mCurrentSectionIndex, mCurrentListItemIndex);
        }
        mIsSpeaking = false;
        Log.d(TAG, "TTS stopSpeech");
        mTTS.stop();
    }

    /**
     * Releases the engine when this reader is discarded; it speaks no more after this.
     */
    public void shutdown() {
        mTTS.shutdown();
    }

    /**
     * Starting speaks the item at the current position; nothing happens before the engine is ready
     * or a model is set.
     */
    public void toggleSpeech()
    {
        if( mTTSReady && model != null) {
            if( mIsSpeaking ) {
                stopSpeech();
            }
            else {
                mIsSpeaking = true;
                mShouldNotProcessTTSOnDone = false;
                if( model.getSectionsToSpeech() != null && model.getSectionsToSpeech().size() != 0 ) {
                    speechCurrentListItem();
                }
            }
        }
    }

    public void previousSection(){
        // Stopping before moving leaves mIsSpeaking false, so toggleSpeech always takes its start
        // branch at the new position when the engine is ready.
        stopSpeech();
        reverseIterateSection();
        toggleSpeech();
    }

    public void nextSection(){
        stopSpeech();
        iterateSection();
        toggleSpeech();
    }


    public void previousChapter(){
        // At the first item of the first section the position does not move, so the same item
        // starts again.
        stopSpeech();
        reverseIterateListItem();
        toggleSpeech();
    }

    public void nextChapter(){
        stopSpeech();

        // At the last item iterateListItem reports the end and returns false, so speech stays
        // stopped.
        if( iterateListItem() ) {
            toggleSpeech();
        }
    }

    public int getCurrentListIndex() {
        return mCurrentListItemIndex;
    }
    public int getCurrentSectionIndex() {
        return mCurrentSectionIndex;
    }

    public String getCurrentSpeakingText() {
        return model.getSectionsToSpeech().get(mCurrentSectionIndex).get(mCurrentListItemIndex);
    }

    public String getCurrentSpeakingItemID() {
        return model.getItemIDs().get(mCurrentSectionIndex).get(mCurrentListItemIndex);
    }

    public void setModel(TTSListModel model, boolean startSpeakingAfterInit)
    {
        // The start indices are copied unchecked; if they fall outside the lists,
        // getCurrentUtterance returns null and nothing is spoken.
        this.model = model;
        mStartSpeakingAfterInit = startSpeakingAfterInit;

        mCurrentSectionIndex = model.getSectionIndex();
        mCurrentListItemIndex = model.getListItemIndex();
    }

    public void setModel(TTSListModel model)
    {
        setModel(model, false);
    }

    @Override
    public void startFromBeginning() {
        // Skipped only while the first item is already speaking, so calling it then does not
        // interrupt that item.
        if (!(isSpeaking()) || mCurrentSectionIndex != 0 || mCurrentListItemIndex !=0)
        {
            stopSpeech();
            mCurrentSectionIndex = 0;
            mCurrentListItemIndex = 0;
            toggleSpeech();
        }

    }

    @Override
    public boolean isSpeaking() {
        return mIsSpeaking;
    }

    public boolean canSpeechPreviousSection() {
        return model.getSectionsToSpeech().size() != 0 && mCurrentSectionIndex - 1 >= 0;
    }

    public boolean canSpeechNextSection() {
        return model.getSectionsToSpeech().size() != 0 && model.getSectionsToSpeech().size() > mCurrentSectionIndex + 1 ;
    }

    /**
     * Example: at section 1, item 0 a previous item exists, the last one of section 0; at section
     * 0, item 0 none does.
     */
    public boolean canSpeechPreviousChapter() {
        boolean canPrevious = false;
        if( model.getSectionsToSpeech().size() != 0 ) {
            if( mCurrentListItemIndex - 1 >= 0 ) {
                canPrevious = true;
            }
            else if( mCurrentSectionIndex - 1 >= 0 ) {
                canPrevious = true;
            }
        }

        return canPrevious;
    }

    /**
     * Example: with section sizes [2, 1], positions (0, 0) and (0, 1) have a next item, and (1, 0)
     * does not.
     */
    public boolean canSpeechNextChapter() {

        if (model.getSectionsToSpeech().size() == 0) {
            return false;
        }
        else if (model.getSectionsToSpeech().get(mCurrentSectionIndex).size() > mCurrentListItemIndex + 1) {
            return true;
        }
        else if (model.getSectionsToSpeech().size() > mCurrentSectionIndex + 1) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void setSpeechRate(float speechRate) {
        super.setSpeechRate(speechRate);
        if (mTTS!=null) mTTS.setSpeechRate(speechRate);
    }

    @Override
    public String getModelID() {
        return model.getModelID();
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            Log.d(TAG, "TTS setups");
            ttsInit();
            mTTSReady = true;
            // Cleared before toggleSpeech so a deferred start happens only once.
            if( mStartSpeakingAfterInit ) {
                mStartSpeakingAfterInit = false;
                toggleSpeech();
            }
        } else {
            mTTSReady = false;
            Log.d(TAG, "TTS error");
        }
    }


    protected void ttsInit() {
        mTTS.setLanguage(Locale.UK);
        mTTS.setSpeechRate(getSpeechRate());

        mTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {

            @Override
            public void onStart(String utteranceId) {
            }


            @Override
            public void onDone(String utteranceId) {
                Log.d(TAG, "TTS onDone: utteranceId:" + utteranceId + "("+ String.valueOf(mCurrentListItemIndex)+","+String.valueOf(mShouldNotProcessTTSOnDone)+")");

                // A mismatched id means the position moved after that item was queued, so the
                // stale callback is ignored.
                if(!mShouldNotProcessTTSOnDone && utteranceId.compareTo(composeUtteranceId()) == 0)
                {
                    // Finish is reported before the position moves, so it names the item that just
                    // ended; at the last item iterateListItem then reports the end and no new item
                    // is queued.
                    if( mProgressListener != null ) {
                        mProgressListener.finishSpeakingAnotherYetListItem(mCurrentSectionIndex, mCurrentListItemIndex);
                    }
                    if( iterateListItem() ) {
                        speechCurrentListItem();
                    }
                }
            }


            @Override
            public void onError(String utteranceId) {
            }

            @Override
            public void onError(String utteranceId, int errorCode) {
            }
        });

    }

    protected void reverseIterateSection() {
        if (this.model.getSectionsToSpeech().size() != 0) {
            // Wraps: from section 0 this goes to the last section; the item index always resets to
            // 0.
            if (!canSpeechPreviousSection()) {
                mCurrentSectionIndex = this.model.getSectionsToSpeech().size() - 1;
            } else {
                mCurrentSectionIndex--;
            }
            mCurrentListItemIndex = 0;
        }
    }



    protected void iterateSection() {
        if (this.model.getSectionsToSpeech().size() != 0) {
            // From the last section this wraps to section 0.
            if (!canSpeechNextSection()) {
                mCurrentSectionIndex = 0;
            } else {
                mCurrentSectionIndex++;
            }
            mCurrentListItemIndex = 0;
        }
    }

    protected void reverseIterateListItem() {

        if (canSpeechPreviousChapter()) {
            if (mCurrentListItemIndex - 1 >= 0) {
                mCurrentListItemIndex--;
            } else if (mCurrentSectionIndex - 1 >= 0) {
                mCurrentSectionIndex--;
                // Stepping back across a section lands on its last item, e.g. from (1, 0) with
                // three items in section 0 to (0, 2).
                mCurrentListItemIndex = this.model.getSectionsToSpeech().get(mCurrentSectionIndex).size() - 1;
            }

            Log.d(TAG, "TTSList:reverseIterateListItem: " + String.valueOf(mCurrentListItemIndex));
        }
    }

    // Returns true when the position moved to another list item.
    protected boolean iterateListItem() {
        boolean isListItemIterated = false;

        if (canSpeechNextChapter()) {
            if (this.model.getSectionsToSpeech().get(mCurrentSectionIndex).size() > mCurrentListItemIndex + 1) {
                mCurrentListItemIndex++;
                isListItemIterated = true;
            } else if (this.model.getSectionsToSpeech().size() > mCurrentSectionIndex + 1) {
                // A new section is entered at its first item.
                mCurrentSectionIndex++;
                mCurrentListItemIndex = 0;
                isListItemIterated = true;
            }
            Log.d(TAG, "TTSList:iterateListItem: " + String.valueOf(mCurrentListItemIndex));
        }
        else {
            // At the end the reader stops and tells the listener; the position stays on the last
            // item.
            mIsSpeaking = false;
            if( mProgressListener != null ) {
                mProgressListener.reachEndOfSpeaking();
            }
        }

        return isListItemIterated;
    }

    protected String getCurrentUtterance() {

        // Returns null instead of failing when the position is outside the lists.
        return this.model.getSectionsToSpeech().size() > mCurrentSectionIndex
                && this.model.getSectionsToSpeech().get(mCurrentSectionIndex).size() > mCurrentListItemIndex ?
                this.model.getSectionsToSpeech().get(mCurrentSectionIndex).get(mCurrentListItemIndex) : null;
    }

    protected void speechCurrentListItem() {
        HashMap<String, String> ttsParams = new HashMap<String, String>();
        ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
        // The id encodes the position, e.g. section 2, item 5 gives "2-5", matched in onDone.
        ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, composeUtteranceId());

        Log.d(TAG, "TTS speechCurrentListItem: " + String.valueOf(mCurrentListItemIndex));

        String utteranceToSpeech = getCurrentUtterance();

        if( utteranceToSpeech != null ) {
            // QUEUE_FLUSH drops anything still queued, so only the current item plays; the
            // listener hears about it only when there is text to speak.
            mTTS.speak(utteranceToSpeech, TextToSpeech.QUEUE_FLUSH, ttsParams);

            if (mProgressListener != null) {
                mProgressListener.startSpeakingAnotherYetListItem(mCurrentSectionIndex, mCurrentListItemIndex, utteranceToSpeech);
            }
        }
    }

    private String composeUtteranceId() {
        return String.valueOf(mCurrentSectionIndex) + "-" + String.valueOf(mCurrentListItemIndex);
    }

}
