/*
 * Reads an article aloud through the Android TextToSpeech engine, one sentence-like piece at a
 * time. setModel turns the title and plain-text body into a list of paragraphs, each a list of
 * pieces, and resets the reading position. The engine initialises asynchronously, so onInit
 * configures it and starts any speech that setModel deferred. Each piece is queued under an id
 * built from the position. The onDone callback advances and queues the next piece only while
 * speech has not been stopped and the finished id matches the current position.
 */
package com.tellerel.wolterskluwer_lib.tts;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.util.Log;

import com.tellerel.wolterskluwer_lib.modelclass.DetailModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TTSArticle extends TTSBase implements TextToSpeech.OnInitListener {

    private static final String TAG = "TTSArticle";

    /**
     * Pairs a DetailModel with the paragraph index where reading should begin; index 0 is the
     * title paragraph that buildChunks puts first, so 1 is the first body paragraph.
     */
    public static class TTSArticleModel {

        private DetailModel storyDetailModel;
        private String modelID;
        private int paragraphIndex;

        public TTSArticleModel(DetailModel storyDetailModel, int aParagraphIndex){
            this.storyDetailModel = storyDetailModel;
            modelID = storyDetailModel.StoryID;
            paragraphIndex = aParagraphIndex;
        }


        public TTSArticleModel(DetailModel detailModel) {
            storyDetailModel = detailModel;
            modelID = detailModel.StoryID;
            paragraphIndex = 0;
        }

        public String getTextToSpeech() {
            // Markup is stripped on every call; line breaks in the resulting text are what
            // buildChunks splits into paragraphs.
            return Html.fromHtml(storyDetailModel.Content).toString();
        }

        public int getParagraphIndex() {
            return paragraphIndex;
        }

        public void setParagraphIndex(int aParagraphIndex) {
            paragraphIndex = aParagraphIndex;
         }

        public String getModelID() {
            return modelID;
        }

        public String getTopicID() {
            return storyDetailModel.topicID;
        }

        public String getTitle() {
            return  Html.fromHtml(storyDetailModel.Title).toString();

        }
    }

    String mTextToSpeech;
    String mTitle;

    TTSArticleProgressListener mProgressListener = null;
    private TextToSpeech mTTS;
    private boolean mTTSReady = false;
    /**
     * Set by setModel so speech can start once the engine is ready; onInit consumes it once, and
     * stopSpeech clears it so a stop before init wins.
     */
    private boolean mStartSpeakingAfterInit = false;
    private List<String> mUtterances;
    private int mCurrentUtterancesId = 0;
    private int mCurrentParagraph = 0;
    /**
     * Rebuilt by buildChunks; element 0 is always the title, and every later element holds at
     * least one non-blank piece.
     */
    private List<List<String>> mParagraphs;
    /**
     * Raised when speech is stopped or ends so that onDone callbacks arriving afterwards do not
     * advance and queue the next piece; toggleSpeech lowers it when speech starts again.
     */
    private boolean mShouldNotProcessTTSOnDone = false;
    private boolean mIsSpeaking = false;
    private boolean mIsEndDocumentReached = false;
    private String mArticleID;


    public TTSArticle(Context context, TTSArticleProgressListener progressListener) {
        setContext(context);
        setProgressListener(progressListener);

        // Initialisation completes later through onInit, so until then mTTSReady is false and
        // toggleSpeech does nothing.
        mTTS = new TextToSpeech(context, this);
    }

    public TTSArticle(Context context) {
        this(context, null);
    }

    public void setProgressListener(TTSArticleProgressListener progressListener) {
        mProgressListener = progressListener;
    }

    /**
     * Must run before toggleSpeech, which reads the chunks built here; the stored paragraph index
     * is used as is and has to fall inside the rebuilt list.
     */
    public void setModel(TTSArticleModel model, boolean startSpeakingAfterInit)
    {
        mArticleID = model.getModelID();
        mTitle = model.getTitle();
        mTextToSpeech = model.getTextToSpeech();
        mCurrentParagraph = model.getParagraphIndex();
        mCurrentUtterancesId = 0;
        mStartSpeakingAfterInit = startSpeakingAfterInit;
        buildChunks();
    }

    public void setModel(String title, String textToSpeech, String articleID, boolean startSpeakingAfterInit) {
        mTitle = title;
        mTextToSpeech = textToSpeech;
        mCurrentUtterancesId = 0;
        mCurrentParagraph = 0;
        mStartSpeakingAfterInit = startSpeakingAfterInit;

        mArticleID = articleID;

        buildChunks();
    }

    public void stopSpeech() {
        // The flag is raised before stop() so that any onDone still delivered for the interrupted
        // piece is ignored.
        mShouldNotProcessTTSOnDone = true;
        mStartSpeakingAfterInit = false;
        mIsSpeaking = false;
        mTTS.stop();

        if (mProgressListener != null)
            mProgressListener.didStopSpeaking();
    }

    /**
     * Releases the engine when this reader is discarded; it speaks no more after this.
     */
    public void shutdown() {
        mTTS.shutdown();
    }


    public void toggleSpeech()
    {
        if( mTTSReady ) {
            if( mIsSpeaking ) {
                stopSpeech();
            }
            else {
                mShouldNotProcessTTSOnDone = false;
                mIsSpeaking = true;
                if( mParagraphs.size() != 0 ) {
                    speechCurrentUtterance();
                    if (mProgressListener != null)
                        mProgressListener.didStartSpeaking();
                }
            }
        }
    }

    public void previousSection(){

    }

    public void nextSection(){

    }

    /**
     * Moving and then stopping leaves mIsSpeaking false, so toggleSpeech takes its start branch
     * and speaks the first piece of the new paragraph; from paragraph 0 it wraps to the last one.
     */
    public void previousChapter(){
        reverseIterateParagraph();

        stopSpeech();
        toggleSpeech();
    }

    /**
     * From the last paragraph this wraps to the title and fires startSpeakingFromVeryBeginning
     * before speech restarts.
     */
    public void nextChapter(){
        iterateParagraph();
        stopSpeech();
        toggleSpeech();
    }

    @Override
    public void startFromBeginning() {

        stopSpeech();
        resetSpeechPosition();
        toggleSpeech();
    }

    @Override
    public boolean isSpeaking()
    {
        return mIsSpeaking;
    }

    /**
     * Here a chapter is a paragraph and paragraph moves wrap around, so they are always offered;
     * the section methods have empty bodies and are never offered.
     */
    public boolean canSpeechPreviousChapter() {
        return true;
    }
    public boolean canSpeechNextChapter() {
        return true;
    }
    public boolean canSpeechPreviousSection() {
        return false;
    }
    public boolean canSpeechNextSection() {
        return false;
    }

    public int getCurrentParagraphIndex()
    {
        return mCurrentParagraph;
    }

    @Override
    public boolean isEndOfDocumentReached() {
        return mIsEndDocumentReached;
    }

    @Override
    public void setSpeechRate(float speechRate) {
        super.setSpeechRate(speechRate);
        if (mTTS!=null) mTTS.setSpeechRate(speechRate);
    }

    @Override
    public String getModelID() {
        return mArticleID;
    }

    @Override
    public void onInit(int status) {
        // The engine is configured before it is marked ready, and the deferred flag is cleared
        // before toggleSpeech so the start happens only once.
        if (status == TextToSpeech.SUCCESS) {
            Log.d(TAG, "TTS setups");
            ttsInit();
            mTTSReady = true;
            if( mStartSpeakingAfterInit ) {
                mStartSpeakingAfterInit = false;
                toggleSpeech();
            }
        } else {
            mTTSReady = false;
        }
    }


    protected void resetSpeechPosition(){
        mCurrentParagraph = 0;
        mCurrentUtterancesId = 0;
    }

    /**
     * The position stays on the last piece, so a later toggleSpeech speaks that piece again and
     * then reports the end once more.
     */
    protected void speechDidReachEndOfArticle(){
        mShouldNotProcessTTSOnDone = true;
        mIsSpeaking = false;
        mIsEndDocumentReached = true;
        if(mProgressListener != null) {
            mProgressListener.reachEndOfSpeaking();
        }
    }

    /**
     * QUEUE_ADD appends behind anything already queued; the stop() call in stopSpeech is what
     * clears the queue.
     */
    protected void speechCurrentUtterance(){
        mIsEndDocumentReached = false;
        HashMap<String, String> ttsParams = new HashMap<String, String>();

        ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
        // The id encodes the position, e.g. paragraph 2, piece 1 gives "2-1", which onDone
        // compares with the position when the piece finishes.
        ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, composeCurrentUtteranceId());

        mTTS.speak(getCurrentUtterance(), TextToSpeech.QUEUE_ADD, ttsParams);

        if (mProgressListener != null) {
            mProgressListener.startSpeakingAnotherYetUtterance(getCurrentUtterance());
        }
    }

    protected void reverseIterateParagraph(){
        // Example: with five paragraphs, stepping back from 0 lands on 4; the piece index always
        // returns to 0.
        if(mCurrentParagraph -  1 >= 0) {
            mCurrentParagraph-- ;
            mCurrentUtterancesId = 0;
        }
        else {
            mCurrentParagraph = mParagraphs.size() -1;
            mCurrentUtterancesId = 0;

        }

        Log.d(TAG, "TTSArticle:reverse" + String.valueOf(mCurrentParagraph) + ":" + String.valueOf(mCurrentUtterancesId));
    }

    protected void iterateParagraph(){
        if(mParagraphs.size() >  mCurrentParagraph + 1) {
            mCurrentParagraph++;
            mCurrentUtterancesId = 0;
        }
        else {
            mCurrentParagraph = 0;
            mCurrentUtterancesId = 0;
            if (mProgressListener != null) {
                mProgressListener.startSpeakingFromVeryBeginning();
            }
        }

        Log.d(TAG, "TTS iterateParagraph: " + String.valueOf(mCurrentParagraph) + ":" + String.valueOf(mCurrentUtterancesId));

    }

    /**
     * Moves to the next piece, or to the first piece of the next paragraph; at the very last piece
     * nothing changes. It returns false in every case, and onDone ignores the result.
     */
    protected boolean iterateUtterance(){
        if( mParagraphs.get(mCurrentParagraph).size() >  mCurrentUtterancesId + 1) {
            mCurrentUtterancesId++;
        }
        else if( mParagraphs.size() >  mCurrentParagraph + 1 ) {
            mCurrentParagraph++;
            mCurrentUtterancesId = 0;
        }

        return false;
    }

    protected boolean isSpeakingReachEndOfArticle() {
        // Example: with paragraph sizes [1, 3], only position (1, 2) is the end.
        return mParagraphs.size() - 1==mCurrentParagraph && mParagraphs.get(mCurrentParagraph).size()-1==mCurrentUtterancesId;
    }

    protected String getCurrentUtterance() {

        return mParagraphs.get(mCurrentParagraph).get(mCurrentUtterancesId);
    }

    // The title is the first paragraph; each text line is split into sentence-like utterances.
    protected void buildChunks() {
        mParagraphs = new ArrayList<List<String>>();

        List<String> titleParagraph = new ArrayList<String>();
        titleParagraph.add(mTitle);
        mParagraphs.add(titleParagraph);

        // Text lines become paragraphs here; a line that yields no pieces is skipped below, so
        // stored paragraph indices count only lines that produced pieces.
        for (String paragraphPart : Arrays.asList(mTextToSpeech.split("\\n"))) {
            List<String> tUtterances = new ArrayList<String>();
            // The separators are dropped and pieces are not trimmed; for example "Fees rise
            // (again). Why?" yields "Fees rise ", "again", an empty piece and " Why", and the
            // empty one is discarded.
            List<String> splitted = Arrays.asList(paragraphPart.split("[.;?!()]"));

            for (String sPart : splitted) {
                if (sPart.trim().length() != 0) {
                    tUtterances.add(sPart);
                }
            }
            if (tUtterances.size() != 0){
                mParagraphs.add(tUtterances);
            }

        }
    }

    private String composeCurrentUtteranceId() {
        return String.valueOf(mCurrentParagraph) + "-" + String.valueOf(mCurrentUtterancesId);
    }

    private void ttsInit() {
        mTTS.setLanguage(Locale.UK);
        mTTS.setSpeechRate(getSpeechRate());

        mTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {

            @Override
            public void onStart(String utteranceId) {
            }


            @Override
            public void onDone(String utteranceId) {
                // A mismatched id means the position moved after that piece was queued, for
                // example through navigation, so the stale callback must not advance again.
                if(!mShouldNotProcessTTSOnDone && utteranceId.compareTo(composeCurrentUtteranceId()) == 0)
                {
                    // The end is checked first because iterateUtterance does not move at the last
                    // piece; without the check that piece would be spoken over and over.
                    if( isSpeakingReachEndOfArticle() ) {
                        speechDidReachEndOfArticle();
                    }
                    else {
                        iterateUtterance();
                        speechCurrentUtterance();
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


}
