package com.tellerel.wolterskluwer_lib.ui;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.tellerel.wolterskluwer_lib.service.TTSService;
import com.tellerel.wolterskluwer_lib.tts.TTSList;
import com.tellerel.wolterskluwer_lib.ui.activity.Details;
import com.tellerel.wolterskluwer_lib.ui.models.SpeechState;

import de.greenrobot.event.EventBus;

public class SpeakingListActivity extends SpeakingActivity {

	protected TTSList.TTSListModel mTTSListModel;
	private boolean mIsTTSInitiated = false;

	@Override
	protected void onResume() {
		super.onResume();
		if ( !isSpeechReadingCurrentModel() ) {
			setTTSModel(mTTSListModel);
		}
	}
	
	@Override
	protected boolean isShowPreviousAndNext() {
		return true;
	}
	
	@Override
	protected void didConnectToTTSService() {
		if (isNeedsToSetModelButNoServiceBind() && mTTSListModel != null) {
			setNeedsToSetModelButNoServiceBind(false);
			setTTSModel(mTTSListModel);
		}
	};
	
	@Override
	protected String getCurrentModelId() {
		return mTTSListModel != null ? mTTSListModel.getModelID() : null;
	}
	
	@Override
	public void startActivity(Intent intent) {
		// should prepare speech state here only if opening details
		if(new Intent(this, Details.class).getComponent().equals(intent.getComponent())){
			prepareForOpenStory(intent);
		}
		
		super.startActivity(intent);
	}
	
	protected void prepareForOpenStory( Intent intent ){
		// Details starts speaking only if this list is being spoken right now.
		intent.putExtra(SpeakingActivity.SHOULD_START_SPEECH_EXTRA,
				getTTSServiceBinder() != null && getTTSServiceBinder().isSpeaking());
	}
	
	protected void prepareForOpenFullList( Intent intent ){
		
		SpeechState speechState = SpeechState.buildPlainListNextItemSpeechState(getTTSServiceBinder());
		
		// The state extra is attached only when speech should continue. Otherwise the receiver
		// falls back to an empty SpeechState.
		intent.putExtra(SHOULD_START_SPEECH_EXTRA, speechState.isSpeechWorking());
		// no need to pass in extra the speech state if we should not start speaking
		if(speechState.isSpeechWorking()){
			intent.putExtra(SPEECH_STATE_EXTRA, speechState);
		}
		
	}
	
	protected void setTTSModel( TTSList.TTSListModel model){
		if( model != null 
				&& !isGoingToSpeechCurrentModel(model.getModelID())){
			mIsTTSInitiated = false;
			
			if( getSpeechState() != null ){
				// The list item index is resolved against the model size, so the start position
				// fits this list.
				model.setStartSpeechPosition(getSpeechState().getSpeechSectionIndex(), getSpeechState().getSpeechListItemIndex(model.getSize()));
			}
			
			if (getTTSServiceBinder() == null) {
				setNeedsToSetModelButNoServiceBind(true);
				mTTSListModel = model;
			} else {
				this.mTTSListModel = model;
				mIsTTSInitiated = false;
				initTTS(getSpeechState() != null ? getSpeechState().isSpeechWorking() : false );
				// reset the speech state
				resetSpeechState();
			}
		}
	}
	
	private void initTTS(boolean shouldStartSpeech){
	
	    // An empty section list sends nothing and leaves mIsTTSInitiated false, so a later call
	    // can still initiate.
	    if ( !mIsTTSInitiated && mTTSListModel != null && mTTSListModel.getSectionsToSpeech().size() != 0) {

	        TTSService.TTSServiceInitiateListSpeech event = new TTSService.TTSServiceInitiateListSpeech();
	        event.model = mTTSListModel;
	        event.shouldStartSpeech = shouldStartSpeech;
	        
	        EventBus.getDefault().postSticky(event);
	        
	         
	        mIsTTSInitiated  = true;
	    }
	}

	protected void highlightSpeech(View view, int position){
		
		if( getTTSServiceBinder() != null 
				&& getTTSServiceBinder().isSpeaking()  ){
			// While speaking, only the row at the speaking index is yellow. Other rows, and every
			// row when idle, are reset to white.
			if(getTTSServiceBinder().getSpeakingListItemIndex() == position){
				 view.setBackgroundColor(Color.YELLOW);
			} else {
				view.setBackgroundColor(Color.WHITE);
			}
		} else {
			view.setBackgroundColor(Color.WHITE);
		}
	}
	
	/**
	 * Should override this method in child classes if should also react to scroll events
	 */
	protected void onScrollUp() {

		// Scrolling up hides the panel only when bound and idle.
		if (getTTSServiceBinder() != null && !getTTSServiceBinder().isSpeaking()) {
			hideTTSControlPanel();
		}

	}
	
	/**
	 * Should override this method in child classes if should also react to scroll events
	 */
	protected void onScrollDown() {
		
	}
	
	public void onEvent( TTSService.TTSServiceReachEndOfSpeakingEvent event ){
		// Records that the model was spoken to its end in this activity's speech state.
		getSpeechState().setReachEndOfModel(true);
	}
}
