/*
 * Runs text-to-speech playback of either a single article or a sectioned list inside an Android
 * service, and mirrors its state to a foreground notification, lock-screen remote controls and
 * EventBus subscribers. Requests arrive three ways: as intents dispatched in onStartCommand
 * (including the ones the notification buttons send back), as sticky EventBus initiate events, and
 * as calls on TTSServiceBinder. Every load path first runs releaseTTS, so at most one of
 * mTTSArticle and mTTSList is held, and getTTS picks whichever exists. After a control request,
 * updateRemoteControlsState posts a speaking or stopped event, requests audio focus, rebuilds the
 * notification and updates the RemoteControlClient. Progress callbacks from the models are
 * forwarded as EventBus events.
 */
package com.tellerel.wolterskluwer_lib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;

import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.helpers.AudioFocusHelper;
import com.tellerel.wolterskluwer_lib.helpers.MusicFocusable;
import com.tellerel.wolterskluwer_lib.helpers.TrackerHelper;
import com.tellerel.wolterskluwer_lib.receivers.TTSControlsIntentsReceiver;
import com.tellerel.wolterskluwer_lib.tts.TTSArticle;
import com.tellerel.wolterskluwer_lib.tts.TTSArticleProgressListener;
import com.tellerel.wolterskluwer_lib.tts.TTSList;
import com.tellerel.wolterskluwer_lib.tts.TTSListProgressListener;
import com.tellerel.wolterskluwer_lib.tts.TTSWrapper;

import de.greenrobot.event.EventBus;

import java.util.Locale;

/**
 * Serves as the progress listener for both TTSArticle and TTSList and as the MusicFocusable
 * callback for AudioFocusHelper, so model progress and focus changes arrive directly on this
 * instance.
 */
public class TTSService extends Service implements TextToSpeech.OnInitListener, TTSArticleProgressListener, TTSListProgressListener, MusicFocusable {

    // TTS object to interface with the Text to Speech Engine
    private TextToSpeech mTts;
    /**
     * A single binder per service instance; bound clients call through it straight into this
     * service's fields and methods.
     */
    private IBinder mBinder = new TTSServiceBinder();
    AudioManager mAudioManager;

    /**
     * Stays null below Froyo, and tryToGetAudioFocus and giveUpAudioFocus test for null, so on
     * those versions focus is never requested or abandoned.
     */
    AudioFocusHelper mAudioFocusHelper = null;
    enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume
                        // ("ducking")
        Focused           // we have full audio focus
    }
    /**
     * Starts without focus and is changed by tryToGetAudioFocus, giveUpAudioFocus and the two
     * MusicFocusable callbacks; onCreate forces it to Focused when no helper is created.
     */
    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    /**
     * Reported by the binder: List or Article when exactly that one model is loaded, None
     * otherwise.
     */
    public enum TTSServiceModelType {
        TTSServiceModelNone,
        TTSServiceModelList, TTSServiceModelArticle
    }

    // Action to be performed
    public static final String ACTION_TOGGLE_PLAYBACK = "com.example.android.ttsservice.action.TOGGLE_PLAYBACK";
    /**
     * Actions dispatched in onStartCommand; the notification's Prev, Play/Pause and Next buttons
     * send the chapter and toggle actions back to this service.
     */
    public static final String ACTION_STOP_PLAYBACK = "com.example.android.ttsservice.action.STOP_PLAYBACK";
    public static final String ACTION_PREVIOUS_SECTION = "com.example.android.ttsservice.action.PREVIOUS_SECTION";
    public static final String ACTION_NEXT_SECTION = "com.example.android.ttsservice.action.NEXT_SECTION";
    public static final String ACTION_INITIATE_ARTICLE_SPEECH = "com.example.android.ttsservice.action.INITIATE_ARTICLE_SPEECH";
    public static final String ACTION_INITIATE_LIST_SPEECH = "com.example.android.ttsservice.action.INITIATE_LIST_SPEECH";
    public static final String ACTION_SET_SPEECH_RATE = "com.example.android.ttsservice.action.SET_SPEECH_RATE";
    public static final String ACTION_NEXT_CHAPTER = "com.example.android.ttsservice.action.NEXT_CHAPTER";
    public static final String ACTION_PREVIOUS_CHAPTER = "com.example.android.ttsservice.action.PREV_CHAPTER";
    public static final String ACTION_START_FROM_BEGINNING = "com.example.android.ttsservice.action.START_FROM_BEGINNING";
    

    // TTS service parameters
    public static final String EXTRA_SPEECH_MODEL_ARTICLE = "com.example.android.ttsservice.extra.SPEECH_MODEL_ARTICLE";
    /**
     * Extra keys read in onStartCommand: all article keys for INITIATE_ARTICLE_SPEECH, the list
     * model as a Parcelable for INITIATE_LIST_SPEECH, and a float for SET_SPEECH_RATE.
     */
    public static final String EXTRA_SPEECH_TITLE_TOPIC_ARTICLE = "com.example.android.ttsservice.extra.SPEECH_TITLE_TOPIC_ARTICLE";
    public static final String EXTRA_SPEECH_TITLE_ARTICLE = "com.example.android.ttsservice.extra.SPEECH_TITLE_ARTICLE";
    public static final String EXTRA_SPEECH_ID_ARTICLE = "com.example.android.ttsservice.extra.SPEECH_ID_ARTICLE";
    public static final String EXTRA_SPEECH_START_SPEAKING_AFTER_INIT_ARTICLE = "com.example.android.ttsservice.extra.SPEECH_START_SPEAKING_AFTER_INIT_ARTICLE";
    public static final String EXTRA_SPEECH_MODEL_LIST = "com.example.android.ttsservice.extra.SPEECH_MODEL_LIST";
    public static final String EXTRA_SPEECH_RATE = "com.example.android.ttsservice.extra.SPEECH_RATE";

    /**
     * At most one of these is non-null at a time, because every load path calls releaseTTS, which
     * clears both, before it creates its own model.
     */
    TTSArticle mTTSArticle;
    TTSList mTTSList;

    Bitmap mDummyAlbumArt;
    /**
     * Shown as the notification title and the remote-control album; in list mode it follows the
     * item being spoken through startSpeakingAnotherYetListItem.
     */
    private String mArticleTitle;
    /**
     * Shown as the notification text and the remote-control title; list loads set it to null.
     */
    private String mTopicTitle;
    NotificationManager mNotificationManager;
    /**
     * Every refresh calls startForeground with this same id, so the one notification is replaced
     * in place rather than stacked.
     */
    final int NOTIFICATION_ID = 1;
    Notification mNotification = null;

    // Component receiving the media button events
    ComponentName mMediaButtonReceiverComponent;

    /**
     * Created lazily by the first setupRemoteClient call; onDestroy uses its null check to decide
     * whether anything was registered.
     */
    RemoteControlClient mRemoteControlClient;

    @Override
    public void onCreate() {
    	// Sticky registration delivers the latest TTSServiceInitiateListSpeech or
    	// TTSServiceInitiateArticleSpeech posted sticky before the service existed to the onEvent
    	// handlers, so a model sent ahead of startup is still loaded.
    	EventBus.getDefault().registerSticky(this);

        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Decoded once and reused as the artwork in every remote-control metadata update.
        mDummyAlbumArt = BitmapFactory.decodeResource(getResources(), R.drawable.dummy_album_art);
        mMediaButtonReceiverComponent = new ComponentName(this, TTSControlsIntentsReceiver.class);
        // Within this class this engine is used only for the language check in onInit and is shut
        // down in onDestroy; speech itself goes through TTSArticle and TTSList, which get the
        // application context.
        mTts = new TextToSpeech( this, this);

        // Create the Audio Focus Helper, if the Build version is correct.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
            mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        } else {
            mAudioFocus = AudioFocus.Focused; // no focus feature, so we always "have" audio focus
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Dispatch on the action; an action that matches no branch does nothing and the service
        // just returns.
        final String action = intent.getAction();
        if (action.equals(ACTION_TOGGLE_PLAYBACK))
            processTogglePlaybackRemoteControlRequest();
        else if (action.equals(ACTION_STOP_PLAYBACK))
            processStopPlayback();
        else if (action.equals(ACTION_PREVIOUS_CHAPTER)) {
            processPreviousChapterRemoteControlRequest();
        } else if (action.equals(ACTION_NEXT_CHAPTER)) {
            processNextChapterRemoteControlRequest();
        } else if (action.equals(ACTION_NEXT_SECTION)) {
            processNextRemoteControlRequest();
        } else if (action.equals(ACTION_PREVIOUS_SECTION)) {
            processPreviousRemoteControlRequest();
        } else if (action.equals(ACTION_START_FROM_BEGINNING)) {
            processStartFromBeginningControlRequest();
        } else if (action.equals(ACTION_INITIATE_ARTICLE_SPEECH)) {
            // The extras bundle must be present for the initiate and rate actions; a missing
            // string key reads as null, a missing boolean as false and a missing float as 0.
            processInitiateArticleSpeech(intent.getExtras().getString(EXTRA_SPEECH_TITLE_TOPIC_ARTICLE),
                    intent.getExtras().getString(EXTRA_SPEECH_TITLE_ARTICLE),
                    intent.getExtras().getString(EXTRA_SPEECH_MODEL_ARTICLE),
                    intent.getExtras().getBoolean(EXTRA_SPEECH_START_SPEAKING_AFTER_INIT_ARTICLE),
                    intent.getExtras().getString(EXTRA_SPEECH_ID_ARTICLE)
            );
        } else if (action.equals(ACTION_INITIATE_LIST_SPEECH)) {
            // Goes through the one-argument overload, which passes speakAsSoonAsReady as false.
            processInitiateListSpeech((TTSList.TTSListModel) intent.getExtras().getParcelable(EXTRA_SPEECH_MODEL_LIST));
        } else if (action.equals(ACTION_SET_SPEECH_RATE)) {
            setSpeechRate(intent.getExtras().getFloat(EXTRA_SPEECH_RATE));
        }

        return START_NOT_STICKY; // Means we started the service, but don't want it to
        // restart in case it's killed.
    }

    /**
     * The article wins when set; returns null when neither model is loaded, and every caller
     * checks for that before use.
     */
    protected TTSWrapper getTTS() {
        if (mTTSArticle != null) {
            return mTTSArticle;
        } else {
            return mTTSList;
        }
    }

    /**
     * Returns the list model or null; the article model is not considered.
     */
    protected TTSList getTTSList() {
        if (mTTSList != null) {
            return mTTSList;
        } else {
            return null;
        }
    }

    @Override
    public void onInit( int status ) {
        // Check the english language is supported
        if( status == TextToSpeech.SUCCESS ) {
            // Only US English is checked; when the engine lacks data or support for it, the system
            // activity that installs voice data is opened.
            int result = mTts.isLanguageAvailable( Locale.US );
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Intent installIntent = new Intent( TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA );
                // A Service has no activity task of its own, so starting an activity from it
                // requires FLAG_ACTIVITY_NEW_TASK.
                installIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                startActivity( installIntent );
            }
        }
    }

    public void onDestroy() {
    	// Unregistering first keeps EventBus from calling the onEvent handlers while the models
    	// are being torn down.
    	EventBus.getDefault().unregister(this);

    	// Service is being killed, so make sure we release our resources
        giveUpAudioFocus();
        releaseTTS();
        mTTSArticle = null;
        mTTSList = null;
        mTts.shutdown();
        // The media buttons and the lock screen controls go with the service.
        if (mRemoteControlClient != null) {
            // The client and the media-button receiver are registered together in
            // setupRemoteClient, so one null check covers unregistering both.
            mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
            mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Leaving the foreground state when the app's task is swiped away removes the
        // notification; speech is not stopped here.
        stopForeground(true);
    }

    /**
     * Loads an article from raw text plus an id; releaseTTS has just cleared mTTSArticle, so a
     * fresh TTSArticle is created on every call.
     */
    void processInitiateArticleSpeech(String topicTitle, String articleTitle, String articleToSpeech, boolean speakAfterInit, String id) {
        releaseTTS();
        if (mTTSArticle == null) {
            mTTSArticle = new TTSArticle(getApplicationContext(), this);
        }
        mArticleTitle = articleTitle;
        mTopicTitle = topicTitle;

        mTTSArticle.setModel(articleTitle, articleToSpeech, id, speakAfterInit);
    }

    /**
     * EventBus variant: takes a prepared model and reads the article title from it rather than
     * from a separate argument.
     */
    void processInitiateArticleSpeech(TTSArticle.TTSArticleModel model, String topicTitle, boolean speakAfterInit) {
        releaseTTS();
        if (mTTSArticle == null) {
            mTTSArticle = new TTSArticle(getApplicationContext(), this);
        }
        mArticleTitle = model.getTitle();
        mTopicTitle = topicTitle;

        mTTSArticle.setModel(model, speakAfterInit);
    }

    void processInitiateListSpeech(TTSList.TTSListModel model, boolean speakAsSoonAsReady) {
        releaseTTS();
        if (mTTSList == null) {
            mTTSList = new TTSList(getApplicationContext(), this);
        }
        // Uses the first entry of the first section as the title, or null when there are no
        // sections or the first is empty; for example, sections [["News","Item 1"],["Sport"]] give
        // "News".
        mArticleTitle = (model.getSectionsToSpeech().size() > 0 && model.getSectionsToSpeech().get(0).size() > 0 ?
                model.getSectionsToSpeech().get(0).get(0) : null);
        // With no topic in list mode, the notification text and the metadata title are left empty.
        mTopicTitle = null;
        mTTSList.setModel(model, speakAsSoonAsReady);
    }

    void processInitiateListSpeech(TTSList.TTSListModel model) {
        processInitiateListSpeech(model, false /* speakASAP */);
    }

    void processTogglePlaybackRemoteControlRequest() {
        if (getTTS() != null) {
            // Track the start of voice playback
            if (!getTTS().isSpeaking()) {
                TrackerHelper.trackStartVoice(this);
            }

            getTTS().toggleSpeech();
            updateRemoteControlsState();
        }
    }

    /**
     * stopForeground has to run last: updateRemoteControlsState calls setUpAsForeground, which
     * would put the notification back if it ran after.
     */
    void processStopPlayback() {
        stopSpeaking();
        updateRemoteControlsState();
        stopForeground(true);
    }

    void processPreviousChapterRemoteControlRequest() {
        if (getTTS() != null) {
            // The jump event is posted before the model moves and before updateRemoteControlsState
            // posts the speaking-state event.
            EventBus.getDefault().post(new TTSServiceJumpToPreviousChapterEvent());

            getTTS().previousChapter();
            updateRemoteControlsState();
        }
    }

    void processNextChapterRemoteControlRequest() {
        if (getTTS() != null) {
            getTTS().nextChapter();
            updateRemoteControlsState();
        }
    }

    void processPreviousRemoteControlRequest() {
        if (getTTS() != null) {
            getTTS().previousSection();
            updateRemoteControlsState();
        }
    }

    /**
     * Unlike the other navigation requests, this posts TTSServiceJumpToBeginning after restarting
     * and does not call updateRemoteControlsState, so the notification and remote client keep
     * their previous state until the next refresh.
     */
    void processStartFromBeginningControlRequest() {
        if (getTTS() != null) {
            getTTS().startFromBeginning();
            EventBus.getDefault().post(new TTSServiceJumpToBeginning());
        }
    }

    void processNextRemoteControlRequest() {
        if (getTTS() != null) {
            getTTS().nextSection();
            updateRemoteControlsState();
        }
    }

    /**
     * Ignored when no model is loaded; the rate is handed to whichever model getTTS returns.
     */
    public void setSpeechRate(float speed) {
        if (getTTS() != null) {
            getTTS().setSpeechRate(speed);
        }
    }

    void stopSpeaking() {
        if (getTTS() != null) {
            getTTS().stopSpeech();
        }
    }

    /**
     * The shared refresh after each control request and each new list item; the order is event,
     * then focus, then notification, then lock-screen client.
     */
    private void updateRemoteControlsState()
    {
        // Read once here to pick the event; setUpAsForeground and setupRemoteClient each read the
        // speaking state again themselves.
        boolean isSpeaking = isSpeaking();
        EventBus.getDefault().post(isSpeaking ? new TTSServiceStartSpeakingEvent() : new TTSServiceStopSpeakingEvent());

        tryToGetAudioFocus();
        /*
            Set up this Service to run as a known foreground service (i.e. something the user
            is aware of and taking actions by interacting with).
        */
        setUpAsForeground();

        setupRemoteClient();
    }

    void releaseTTS()
    {
        // The listeners are detached before the model is stopped and shut down, so callbacks from
        // the outgoing model are not turned into service events during teardown.
        if (mTTSArticle != null) {
            mTTSArticle.setProgressListener(null);
        }
        if (mTTSList != null) {
            mTTSList.setProgressListener(null);
        }

        // Acts on whichever model getTTS returns, the article first.
        stopSpeaking();
        // The discarded models' engines are released with them.
        if (mTTSArticle != null) {
            mTTSArticle.shutdown();
        }
        if (mTTSList != null) {
            mTTSList.shutdown();
        }

        mTTSArticle = null;
        mTTSList = null;
    }

    private boolean isSpeaking() {
        return getTTS() == null ? false : getTTS().isSpeaking();
    }

    //RemoteControlClient
    void setupRemoteClient()
    {
        // Registration happens once per client; later calls only refresh the playback state, flags
        // and metadata.
        if (mRemoteControlClient == null) { // If we don't already have a remote client.

            // Register the Component with the Android Audio Manager
            mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);

            // Build the media button pending intent
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(mMediaButtonReceiverComponent);

            // Media-button presses reach TTSControlsIntentsReceiver as a broadcast through this
            // PendingIntent, which also backs the RemoteControlClient.
            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(
                    getApplicationContext() /*context*/,
                    0                       /*requestCode*/,
                    mediaButtonIntent       /*intent*/,
                    0                       /*flags*/);

            mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);

            // Register the remote client object
            mAudioManager.registerRemoteControlClient(mRemoteControlClient);
        }

        /*
            Determine the current state of the RemoteControlClient, then update the
            metadata if there is any (at the moment we don't have any..add dummy data
            provided from the remote control example).
        */
        boolean isSpeaking = isSpeaking();

        // Only PLAYING or PAUSED are reported; a stopped or empty service shows as paused.
        mRemoteControlClient.setPlaybackState(isSpeaking ?
                RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);

        // Advertises play, pause, previous and next; the metadata below starts empty on each call,
        // since editMetadata(true) clears the old values, and stores the article title under the
        // album key and the topic title under the title key.
        mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                RemoteControlClient.FLAG_KEY_MEDIA_NEXT);

        // Build a metadata instance with the dummy artwork.

        mRemoteControlClient.editMetadata(true)
                .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, mArticleTitle)
                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mTopicTitle)
                .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, mDummyAlbumArt)
                .apply();
    }

    // Show the playback notification and run as a foreground service
    void setUpAsForeground()
    {
        // Build the required pending intents for the remote controls
        PendingIntent prevChapterPendingIntent = PendingIntent.getService(this, 0 /* No RequestCode */,
                new Intent( this, TTSService.class )
                        .setAction(ACTION_PREVIOUS_CHAPTER),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // All three use request code 0 but differ in action, so Android keeps them as separate
        // PendingIntents; FLAG_UPDATE_CURRENT reuses the existing one for the same action.
        PendingIntent togglePlaybackPendingIntent = PendingIntent.getService(this, 0 /* No RequestCode */,
                new Intent( this, TTSService.class )
                        .setAction(ACTION_TOGGLE_PLAYBACK),
                PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent nextChapterPendingIntent = PendingIntent.getService(this, 0 /* No RequestCode */,
                new Intent( this, TTSService.class )
                        .setAction(ACTION_NEXT_CHAPTER),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The middle button's icon and label are fixed when the notification is built, so it must
        // be rebuilt after each toggle, which updateRemoteControlsState does.
        boolean isSpeaking = isSpeaking();
        // VISIBILITY_PUBLIC lets the full notification, controls included, show on the lock
        // screen.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.logo)
                .addAction(R.drawable.tts_rewind_32, "Prev", prevChapterPendingIntent)
                .addAction(isSpeaking ? R.drawable.tts_pause_32 : R.drawable.tts_play_32,
                        isSpeaking ? "Pause" : "Play",
                        togglePlaybackPendingIntent)
                .addAction(R.drawable.tts_fast_forward_32, "Next", nextChapterPendingIntent)
                .setContentTitle(mArticleTitle)
                .setContentText(mTopicTitle);

        // Tapping the notification opens the app's launcher activity, resolved through the package
        // manager.
        final Intent nIntent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent());
        PendingIntent pendingIntent = PendingIntent.getActivity(TTSService.this,
                0, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        //noinspection deprecation
        mNotification = builder.build();

        // Re-entering the foreground with the same id replaces the notification already shown.
        startForeground(NOTIFICATION_ID, mNotification);
    }

    // Give up User Audio Focused
    void giveUpAudioFocus() {
        // The state changes only when the helper reports that abandoning succeeded; below Froyo
        // the helper is null and the state stays Focused.
        if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus())
            mAudioFocus = AudioFocus.NoFocusNoDuck;
    }

    // Try to get the User Audio Focus
    void tryToGetAudioFocus() {
        // The state changes only when the helper grants the request; if it is refused, the next
        // refresh asks again.
        if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus())
            mAudioFocus = AudioFocus.Focused;
    }

    // Called by when we gain User Audio Focused
    @Override
    public void onGainedAudioFocus() {
        // Called back by AudioFocusHelper, so focus can return without a new request from this
        // class.
        mAudioFocus = AudioFocus.Focused;
    }

    // Called when we lose User Audio Focused
    @Override
    public void onLostAudioFocus(boolean canDuck) {
        // Records whether playback could continue at a reduced volume.
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
    }

    @Override
    public void startSpeakingAnotherYetUtterance(String utterance) {
        // Forwards each utterance the article model starts to speak to UI subscribers.
        EventBus.getDefault().post(new TTSServiceStartSpeakingAnotherYetUtteranceEvent(utterance));
    }

    @Override
    public void startSpeakingFromVeryBeginning() {
        // Reported as a previous-chapter jump, the same event
        // processPreviousChapterRemoteControlRequest posts.
        EventBus.getDefault().post(new TTSServiceJumpToPreviousChapterEvent());
    }

    @Override
    public void didStopSpeaking() {
        // Posts the same stop event that updateRemoteControlsState uses, so subscribers see one
        // event type however speech stopped.
        EventBus.getDefault().post(new TTSServiceStopSpeakingEvent());
    }

    @Override
    public void didStartSpeaking() {
        // Posts the same start event that updateRemoteControlsState uses.
        EventBus.getDefault().post(new TTSServiceStartSpeakingEvent());
    }

    @Override
    public void startSpeakingAnotherYetListItem(int sectionIndex, int listItemIndex, String articleTitle) {
        // Switches the shown title to the item now being spoken, then refreshes the notification
        // and remote metadata so they display it.
        mArticleTitle = articleTitle;
        EventBus.getDefault().post(new TTSServiceStartSpeakingAnotherYetListItemEvent(sectionIndex, listItemIndex));
        updateRemoteControlsState();
    }

    @Override
    public void finishSpeakingAnotherYetListItem(int sectionIndex, int listItemIndex) {
        // Carries the section and item indices of the item that just finished.
        EventBus.getDefault().post(new TTSServiceFinishSpeakingAnotherYetListItemEvent(sectionIndex, listItemIndex));
    }

    @Override
    public void reachEndOfSpeaking() {
        // Forwarded so subscribers can react once the whole model has been spoken.
        EventBus.getDefault().post(new TTSServiceReachEndOfSpeakingEvent());
    }

    /**
     * greenrobot EventBus finds handlers by the onEvent name and parameter type; the event's flag
     * is passed on as speakAsSoonAsReady.
     */
    public void onEvent(TTSServiceInitiateListSpeech event) {
        processInitiateListSpeech(event.model, event.shouldStartSpeech);
    }

    public void onEvent(TTSServiceInitiateArticleSpeech event) {
        // Loads the event's prepared article model, replacing any model that is loaded.
        processInitiateArticleSpeech(event.model, event.topicTitle, event.shouldStartSpeech);
    }

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class TTSServiceBinder extends Binder {
        
        /**
         * Builds a new snapshot on each call, so later changes in the service do not show up in a
         * state already returned.
         */
        public SpeakingState getSpeakingState() {
            SpeakingState state = new SpeakingState();
            
            state.mIsSpeaking = isSpeaking();
            state.mSpeechRate = getSpeechRate();
            
            return state;
        }
        
        public TTSServiceModelType getServiceModelType() {
            // Keyed on which model field is set; both null, or both set, give None.
            if (mTTSList != null && mTTSArticle == null) {
                return TTSServiceModelType.TTSServiceModelList;
            } else if(mTTSArticle != null && mTTSList == null) {
                return TTSServiceModelType.TTSServiceModelArticle;
            } else {
                return TTSServiceModelType.TTSServiceModelNone;
            }
        }
        
        public boolean isSpeaking() {
            return TTSService.this.isSpeaking();
        }

        public int getSpeakingListItemIndex() {
            // -1 whenever a list is not the loaded model, including when nothing is loaded.
            return getServiceModelType() == TTSServiceModelType.TTSServiceModelList ? mTTSList.getCurrentListIndex() : -1;
        }

        public int getSpeakingSectionIndex() {
            return getServiceModelType() == TTSServiceModelType.TTSServiceModelList ? mTTSList.getCurrentSectionIndex() : -1;
        }

        public int getSpeakingParagraphIndex() {
            // -1 unless an article is the loaded model.
            return getServiceModelType() == TTSServiceModelType.TTSServiceModelArticle ? mTTSArticle.getCurrentParagraphIndex() : -1;
        }

        public String getSpeakingListItemText() {
            // An empty string rather than null when no list is loaded.
            return getServiceModelType() == TTSServiceModelType.TTSServiceModelList ? mTTSList.getCurrentSpeakingText() : "";
        }

        public String getSpeakingListItemID() {
            return getServiceModelType() == TTSServiceModelType.TTSServiceModelList ? mTTSList.getCurrentSpeakingItemID() : "";
        }

        public boolean canJumpToNextChapter() {
            return true;
        }

        public boolean canJumpToPreviousChapter() {
            return true;
        }
        
        public void setSpeechRate(float speed) {
            TTSService.this.setSpeechRate(speed);
        }
        
        public float getSpeechRate() {
            // Falls back to 1.0 when no model is loaded.
            return getTTS() != null ? getTTS().getSpeechRate()  : 1.0f;
        }
        
        public String getModelID() {
            return getTTS() != null ? getTTS().getModelID() : "";
        }
        
        public boolean isEndOfDocumentReached() {
            // False when no model is loaded.
            return getTTS() != null ? getTTS().isEndOfDocumentReached() : false;
        }

        public void stopSpeech() {
            // Same path as the STOP_PLAYBACK action: stops speech, refreshes, then leaves the
            // foreground.
            processStopPlayback();
        }
    }
    
    /**
     * Filled by getSpeakingState, which sets only mIsSpeaking and mSpeechRate; the four chapter
     * and item flags keep their false defaults there.
     */
    public class SpeakingState {
        private boolean mIsSpeaking = false;
        boolean mHasPreviousChapter = false;
        boolean mHasNextChapter = false;
        boolean mHasPreviousItem = false;
        boolean mHasNextItem = false;
        private float mSpeechRate = 0.0f;
        
        public boolean isSpeaking() {
            return mIsSpeaking;
        }
        
        public float getSpeechRate() {
            return mSpeechRate;
        }
    }

    // Event posted on the EventBus
    public class TTSServiceStartSpeakingAnotherYetUtteranceEvent {
        /**
         * This and the other outgoing events are inner classes, so only code holding a TTSService
         * instance can construct them; subscribers match them by class.
         */
        public TTSServiceStartSpeakingAnotherYetUtteranceEvent(String utterance) {
            mUtterance = utterance;
        }

        public final String mUtterance;
        public String getUtterance () {
            return mUtterance;
        }
    }

    // Event posted on the EventBus
    public class TTSServiceStartSpeakingEvent {
    }

    // Event posted on the EventBus
    public class TTSServiceStopSpeakingEvent {
    }

    // Event posted on the EventBus
    public class TTSServiceJumpToPreviousChapterEvent {
    }

    // Event posted on the EventBus
    public class TTSServiceJumpToBeginning {

    }

    // Event posted on the EventBus
    public class TTSServiceStartSpeakingAnotherYetListItemEvent {
        /**
         * Indices locate the list item within its section, as reported by the list model.
         */
        public TTSServiceStartSpeakingAnotherYetListItemEvent(int sectionIndex, int listItemIndex) {
            mSectionIndex = sectionIndex;
            mListItemIndex = listItemIndex;
        }

        public final int mSectionIndex;
        public int getSectionIndex () {
            return mSectionIndex;
        }

        public final int mListItemIndex;
        public int getListItemIndex () {
            return mListItemIndex;
        }
    }

    // Event posted on the EventBus
    public class TTSServiceFinishSpeakingAnotherYetListItemEvent {
        /**
         * Carries the same index pair as the start event for the item that just finished.
         */
        public TTSServiceFinishSpeakingAnotherYetListItemEvent(int sectionIndex, int listItemIndex) {
            mSectionIndex = sectionIndex;
            mListItemIndex = listItemIndex;
        }

        public final int mSectionIndex;
        public int getSectionIndex () {
            return mSectionIndex;
        }

        public final int mListItemIndex;
        public int getListItemIndex () {
            return mListItemIndex;
        }
    }

    /**
     * Posted from reachEndOfSpeaking.
     */
    public class TTSServiceReachEndOfSpeakingEvent {
    }

    /**
     * Static, unlike the outgoing events, so other components can build and post it without a
     * service instance; it is handled by onEvent(TTSServiceInitiateListSpeech).
     */
    public static class TTSServiceInitiateListSpeech {
        public TTSList.TTSListModel model;
        public boolean shouldStartSpeech;
    }

    /**
     * Static for the same reason; topicTitle becomes the notification text and the remote-control
     * title.
     */
    public static class TTSServiceInitiateArticleSpeech {
        public TTSArticle.TTSArticleModel model;
        public String topicTitle;
        public boolean shouldStartSpeech;
    }
}
