/*
 * Gives an article screen speech of its own model. On resume, or once the service connects if it
 * was not yet bound, the article model goes to TTSService unless the service is already speaking
 * it. The handoff is a sticky EventBus event that carries the model, its topic title from the
 * database and whether to start speaking at once.
 */
package com.tellerel.wolterskluwer_lib.ui;

import com.tellerel.wolterskluwer_lib.service.TTSService;
import com.tellerel.wolterskluwer_lib.tts.TTSArticle;
import com.tellerel.wolterskluwer_lib.utils.DataBaseUtils;

import de.greenrobot.event.EventBus;

public class SpeakingArticleActivity extends SpeakingActivity {

	private TTSArticle.TTSArticleModel mTTSModel;
	/**
	 * Kept only for the deferred case, where didConnectToTTSService replays it.
	 */
	private boolean mStartSpeaking = false;
	/**
	 * Lets ttsInit post once per model; setTTSModel clears it.
	 */
	private boolean mIsTTSInitiated = false;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Speech restarts only if the saved state says it was working; with mTTSModel still null
		// nothing happens.
		if ( !isSpeechReadingCurrentModel() ) {
			setTTSModel(mTTSModel, getSpeechState() != null && getSpeechState().isSpeechWorking());
		}
	}
	
	@Override
	protected void didConnectToTTSService() {
		if (isNeedsToSetModelButNoServiceBind() && mTTSModel != null) {
			setNeedsToSetModelButNoServiceBind(false);
			setTTSModel(mTTSModel, mStartSpeaking);
		}
	};
	
	@Override
	protected String getCurrentModelId() {
		return mTTSModel != null ? mTTSModel.getModelID() : null;
	}
	
	protected void setTTSModel(TTSArticle.TTSArticleModel model, boolean startSpeaking){
		
		if( model != null && !isGoingToSpeechCurrentModel(model.getModelID()) ){
			mIsTTSInitiated = false;
			
			if(getSpeechState() != null){
				// The saved section index becomes the article's starting paragraph.
				model.setParagraphIndex(getSpeechState().getSpeechSectionIndex());
			}
			
			if (getTTSServiceBinder() == null) {
				setNeedsToSetModelButNoServiceBind(true);
				mTTSModel = model;
				mStartSpeaking = startSpeaking;
			} else {
				this.mTTSModel = model;
				ttsInit(startSpeaking);
			}
		}
		
	}
	
	protected void ttsInit(boolean shouldStartSpeech){
		if( !mIsTTSInitiated && mTTSModel != null){
			DataBaseUtils dbUtils = new DataBaseUtils(SpeakingArticleActivity.this);
			String topicName = dbUtils.getTopicName(mTTSModel.getTopicID());
			TTSService.TTSServiceInitiateArticleSpeech event = new TTSService.TTSServiceInitiateArticleSpeech();
			event.model = mTTSModel;
			event.topicTitle = topicName;
			event.shouldStartSpeech = shouldStartSpeech;
			
			// Sticky, so the service still receives the event if it registers after the post.
			EventBus.getDefault().postSticky(event);
	    	
			mIsTTSInitiated  = true;
			
		}
		
	}
	
}
