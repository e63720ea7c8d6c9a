/*
 * Adds text-to-speech controls to a screen that talks to TTSService in two ways: a bound binder
 * for queries such as speaking state, model ID and position, and intents and broadcasts for stop
 * and toggle commands. Binding and EventBus registration happen in onStart and are released in
 * onStop, with subclasses reacting through didConnectToTTSService. A SpeechState carries the
 * reading position between screens: it may come from the launching intent, is saved and restored
 * with instance state, and is refreshed before any activity starts and when the service reports
 * speech stopped.
 */
package com.tellerel.wolterskluwer_lib.ui;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.service.TTSService;
import com.tellerel.wolterskluwer_lib.ui.models.SpeechState;

import de.greenrobot.event.EventBus;

/**
 * Base class that adds TTS Controls to the activity
 * 
 * Use by subclasses and implementations should focus on managing all the model specific data but not TTS Controls
 *
 */
public class SpeakingActivity extends BaseActivity {
	
	private static final String TAG = "SpeakingActivity";
	
	// extra boolean key passed in intent. If true indicates that the content should be spoken when activity will show
	public static final String SHOULD_START_SPEECH_EXTRA = "com.tellerel.wolterskluwer_lib.ui.activity.SpeakingActivity.SHOULD_START_SPEECH_EXTRA";
	// extra parcelable speech state object
	public static final String SPEECH_STATE_EXTRA = "com.tellerel.wolterskluwer_lib.ui.activity.SpeakingActivity.SPEECH_STATE_EXTRA";
	// ACTION that would start/stop speech
	public static final String ACTION_TOGGLE_SPEAKING = "com.tellerel.wolterskluwer_lib.ui.action.START_SPEAKING";
	
	// wraps the speech about to come
	private SpeechState speechState = new SpeechState();
	
	protected MenuItem mSpeechMenuItem;

	
	/**
	 * Set only while the service is connected; the binder-based getters below fall back to 0, null
	 * or false when it is null.
	 */
	TTSService.TTSServiceBinder  mTTSServiceBinder = null;
	boolean mBound = false;
	/**
	 * Raised by subclasses when a model arrives before the binder; they clear it and apply the
	 * model in didConnectToTTSService.
	 */
	private boolean mNeedsToSetModelButNoServiceBind = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The passed speech state is adopted only when speech start was also requested; otherwise
		// the empty default is kept.
		if( getIntent().getBooleanExtra(SHOULD_START_SPEECH_EXTRA, false)
			&& getIntent().getParcelableExtra( SPEECH_STATE_EXTRA ) != null){
			speechState = (SpeechState)getIntent().getParcelableExtra( SPEECH_STATE_EXTRA );
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		speechState.writeToBundle(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, so on recreation the saved state replaces anything taken from the
		// intent.
		speechState.initWithSavedInstance(savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		// The speech menu is inflated before super adds the navigation items. mSpeechMenuItem
		// stays null until the options menu is created.
		inflater.inflate(R.menu.speech_menu, menu);
		super.onCreateOptionsMenu(menu);
		mSpeechMenuItem = menu.findItem(R.id.tts_menu);
		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Intent intent = new Intent(this,TTSService.class);
		
		// BIND_AUTO_CREATE creates the service if needed; the binder arrives later,
		// asynchronously, in mConnection.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        
        // Lets onEvent receive service events while the screen is started; onStop undoes it.
        EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onStop() {
		// mBound becomes true only in onServiceConnected, so unbinding is skipped if no connection
		// was made.
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
        
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
	
	/**
	 * The speech item is consumed here; the up button first stops speech and then goes back
	 * through the base class; any other item is delegated.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled  = true;
		
		if(item.getItemId() == R.id.tts_menu){
			onSpeakButtonSelected();
		}
		else if (item.getItemId() == android.R.id.home){
			stopSpeaking();
			handled = super.onOptionsItemSelected(item);
		}
		else{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	};

	@Override
	public void startActivity(Intent intent) {
		// Every launch from this screen records the service's model and position and then asks the
		// service to stop.
		willOpenActivity();
		super.startActivity(intent);
	}
	
	protected SpeechState getSpeechState() {
		return speechState;
	}
	
	protected void setArticleSpeechPosition( int speechPositionIndex ){
		speechState.setSpeechArticlePosition(speechPositionIndex);
	}
	
	protected int getArticleSpeechPosition(){
		// Paragraph index the service is speaking, or 0 when not bound.
		return getTTSServiceBinder() == null ? 0 : getTTSServiceBinder().getSpeakingParagraphIndex();
	}
	
	/**
	 * Subclasses override this with their own model's ID, which turns isSpeechReadingCurrentModel
	 * into a check on whether the service is speaking this screen's model.
	 */
	protected String getCurrentModelId(){
		return getTTSServiceBinder() == null ? null : getTTSServiceBinder().getModelID();
	}
	
	protected Fragment getControlPanelFragment(){
		return getFragmentManager().findFragmentById(R.id.tts_remote_control_fragment_container);
	}
	
	protected TTSService.TTSServiceBinder getTTSServiceBinder() {
		return mTTSServiceBinder;
	}
	
	public void setNeedsToSetModelButNoServiceBind(boolean mNeedsToSetModelButNoServiceBind) {
		this.mNeedsToSetModelButNoServiceBind = mNeedsToSetModelButNoServiceBind;
	}
	
	protected boolean isSpeechReadingCurrentModel(){
		return isGoingToSpeechCurrentModel(getCurrentModelId());
	}
	
	/**
	 * True only if bound, the ID is non-null, the service is speaking, and the service's model ID
	 * equals the given one.
	 */
	protected boolean isGoingToSpeechCurrentModel(String modelId){
		return getTTSServiceBinder() != null && 
				modelId != null && 
				getTTSServiceBinder().isSpeaking() && 
				getTTSServiceBinder().getModelID().equals(modelId);
	}
	
	public boolean isNeedsToSetModelButNoServiceBind() {
		return mNeedsToSetModelButNoServiceBind;
	}
	
	/**
	 * The default hides previous and next buttons in the control panel; SpeakingListActivity
	 * returns true.
	 */
	protected boolean isShowPreviousAndNext(){
		return false;
	}
	
	/**
	 * Any fragment in the container counts as the panel being shown.
	 */
	protected boolean isControlPanelShowed(){
		return getControlPanelFragment() != null;
	}
	
	protected void resetSpeechState() {
		speechState = new SpeechState();
	}
	/*
	 * Update the speech state with the current modelID and position in model
	 * useful for restoring correctly the speech state when activities change
	 */
	protected void saveSpeechState(){
		// getTTSServiceBinder may return null here when the service is not bound.
		speechState.initWithTTSServiceBinder(getTTSServiceBinder());
	}
	
	private void saveSpeechPosition(){
		speechState.initSpeechPositionWithTTSServiceBinder(getTTSServiceBinder());
	}
	
	/**
	 * The state is read from the binder before the stop request is sent.
	 */
	private void willOpenActivity() {
		saveSpeechState();
		stopSpeaking();
	}
	
	private void stopSpeaking(){
		// stop any previous speech
        Intent stopSpeakingIntent = new Intent(this, TTSService.class);
        // Stop is sent as a started-service intent rather than through the binder, so it can go
        // out even when not bound.
        stopSpeakingIntent.setAction("com.example.android.ttsservice.action.STOP_PLAYBACK");
        startService(stopSpeakingIntent);
	}
	
	protected void onSpeakButtonSelected(){
		// The panel is shown only when bound and idle; while speaking, or when unbound, it is
		// hidden.
		if( getTTSServiceBinder() != null && !getTTSServiceBinder().isSpeaking() ){
			showTTSControlPanel();
		} else {
			hideTTSControlPanel();
		}
		
		// notify the service that something changed in the control panel state
        Intent toggleSpeakingIntent = new Intent(ACTION_TOGGLE_SPEAKING);
        // Broadcast on every press, whichever way the panel changed.
        sendBroadcast(toggleSpeakingIntent);
	}

	protected void showTTSControlPanel(){
		// Checking the container first keeps repeated presses from stacking panels.
		if( !isControlPanelShowed() ){
			
			TTSRemoteControlFragment remoteControlFragment = new TTSRemoteControlFragment();
			remoteControlFragment.setIsPreviousAndNextVisible(isShowPreviousAndNext());
			
			getFragmentManager()
	    		.beginTransaction()
	    		.add(R.id.tts_remote_control_fragment_container, remoteControlFragment )
	    		.commit();
	    	
			// commit() is asynchronous, so the fragment may not be attached yet when its speaking
			// state is set here.
			if(getTTSServiceBinder() != null){
				remoteControlFragment.setSpeakingState(mTTSServiceBinder.getSpeakingState());
			}
		}
		
	}
	
	protected void hideTTSControlPanel(){
		if( isControlPanelShowed()  ){
			getFragmentManager().beginTransaction().remove(getControlPanelFragment()).commit();
		}
		
	}
	
	protected void toggleTTSControlPanel(){
		if ( isControlPanelShowed() ) {
			hideTTSControlPanel();
		} else {
			showTTSControlPanel();
		}
	}
	
	/**
	 * Hook run after the binder is stored and the control state event is posted; empty by default.
	 */
	protected void didConnectToTTSService(){
		
	}

	/**
	 * Hook run after the binder is cleared when the connection is lost; empty by default.
	 */
	protected void didDisconnectToTTSService(){
	
	}
	
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // The cast works because TTSService hands back its own binder class in the same process.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to TTSService, cast the IBinder to its binder
            mTTSServiceBinder = (TTSService.TTSServiceBinder) service;
            mBound = true;
            
            // Posts the service's current speaking state on EventBus so listening control panels
            // refresh once bound.
            EventBus.getDefault().post(new TTSRemoteControlFragment.TTSRemoteControlsStateUpdated(mTTSServiceBinder.getSpeakingState()));
            
            didConnectToTTSService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
            mTTSServiceBinder = null;
            didDisconnectToTTSService();
        }
    };
    
    /**
     * EventBus calls this by method name when the service reports speech stopped; it copies the
     * service's current position into speechState.
     */
    public void onEvent(TTSService.TTSServiceStopSpeakingEvent event) {
    	saveSpeechPosition();
    	Log.d(getClass().toString(), "!!! Speech state is: " + speechState.isSpeechWorking());
 	}
}
