/*
 * A Fragment showing text-to-speech remote controls: six buttons and a speech-rate spinner. Each
 * button click broadcasts ACTION_MEDIA_BUTTON with a key code extra that names the button, while a
 * spinner choice starts TTSService with a set-speech-rate action and a float extra. Between
 * onStart and onStop it is registered on the default EventBus. Start, stop and end-of-speaking
 * events swap the play/pause background on the UI thread, and TTSRemoteControlsStateUpdated events
 * store the service state and redraw. mLastSpeakingState holds a state that arrives before the
 * view exists, so onActivityCreated can apply it.
 */
package com.tellerel.wolterskluwer_lib.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.service.TTSService;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A custom remote controls fragment for Text-To-Speech
 * ({@link com.tellerel.wolterskluwer_lib.service.TTSService}).
 *
 * Speech rate changes are sent to the service through an intent
 * instead of direct calls.
 */
public class TTSRemoteControlFragment extends Fragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    Button mStartFromBeginning;
    Button mTogglePlayButton;
    Button mPrevChapterButton;
    Button mNextChapterButton;
    Button mPreviousButton;
    Button mNextButton;
    Spinner mSpinner;

    /**
     * Set by setIsPreviousAndNextVisible, saved in onSaveInstanceState and restored in
     * onActivityCreated; updateUI only turns the two buttons visible when this is true and never
     * hides them.
     */
    private boolean mIsPrevAndNextVisible = false;
    /**
     * The first onItemSelected callback only clears this flag and sends nothing to the service;
     * each later callback sends the chosen rate.
     */
    private boolean mInitialSpeechRateSelection = true;

    /**
     * Set in onCreateView; setSpeakingState calls updateUI only once it is true, because updateUI
     * dereferences the buttons and spinner found there.
     */
    private boolean mIsViewCreated = false;

    /**
     * Latest state from setSpeakingState; may be null, in which case updateUI applies only the
     * prev/next visibility.
     */
    TTSService.SpeakingState mLastSpeakingState = null;

    /**
     * Constant for {@link #EXTRA_KEY_CODE keyCode} extra in {@link #ACTION_MEDIA_BUTTON}.
     */
    public static final int KEYCODE_MEDIA_START_FROM_BEGINNING = 6;

    /**
     * Constant for {@link #EXTRA_KEY_CODE keyCode} extra in {@link #ACTION_MEDIA_BUTTON}.
     */
    public static final int KEYCODE_MEDIA_PLAY_PAUSE = 1;

    /**
     * Constant for {@link #EXTRA_KEY_CODE keyCode} extra in {@link #ACTION_MEDIA_BUTTON}.
     */
    public static final int KEYCODE_MEDIA_NEXT = 5;

    /**
     * Constant for {@link #EXTRA_KEY_CODE keyCode} extra in {@link #ACTION_MEDIA_BUTTON}.
     */
    public static final int KEYCODE_MEDIA_PREVIOUS = 4;

    /**
     * Constant for {@link #EXTRA_KEY_CODE keyCode} extra in {@link #ACTION_MEDIA_BUTTON}.
     */
    public static final int KEYCODE_MEDIA_FAST_FORWARD = 3;

    /**
     * Constant for {@link #EXTRA_KEY_CODE keyCode} extra in {@link #ACTION_MEDIA_BUTTON}.
     */
    public static final int KEYCODE_MEDIA_REWIND = 2;

    /**
     * Action which is broadcasted for media buttons.
     */
    public static final String ACTION_MEDIA_BUTTON =
            "com.example.android.ttsremotecontrolsfragment.action.MEDIA_BUTTON";

    /**
     * Extra key to indicate which media button.
     */
    public static final String EXTRA_KEY_CODE =
            "com.example.android.ttsremotecontrolsfragment.extra.KEY_CODE";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TTSRemoteControlFragment.
     */
    public static TTSRemoteControlFragment newInstance(String param1, String param2) {
        TTSRemoteControlFragment fragment = new TTSRemoteControlFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public TTSRemoteControlFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the plain constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means the onEvent handlers run only while
        // the fragment is started, when getActivity() is expected to be non-null.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        mIsViewCreated = true;

        View view = inflater.inflate(R.layout.fragment_ttsremote_control, container, false);

        mStartFromBeginning = (Button) view.findViewById(R.id.tts_start_from_beginning);
        mStartFromBeginning.setOnClickListener(this);

        mTogglePlayButton = (Button) view.findViewById(R.id.play);
        mTogglePlayButton.setOnClickListener(this);

        mPrevChapterButton = (Button) view.findViewById(R.id.tts_prev_chapter);
        mPrevChapterButton.setOnClickListener(this);

        mNextChapterButton = (Button) view.findViewById(R.id.tts_next_chapter);
        mNextChapterButton.setOnClickListener(this);

        mPreviousButton = (Button) view.findViewById(R.id.tts_previous);
        mPreviousButton.setOnClickListener(this);

        mNextButton = (Button) view.findViewById(R.id.tts_next);
        mNextButton.setOnClickListener(this);

        // The spinner gets no adapter or listener here; updateUI attaches both once a non-null
        // state arrives.
        mSpinner = (Spinner) view.findViewById(R.id.tts_speed_spinner);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must match the one read in onActivityCreated.
        outState.putBoolean("mIsPrevAndNextVisible", mIsPrevAndNextVisible);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            mIsPrevAndNextVisible = savedInstanceState.getBoolean("mIsPrevAndNextVisible");
        }
        // Applies a state that setSpeakingState stored before the view existed, plus the restored
        // prev/next flag.
        updateUI(mLastSpeakingState);
    }

    /**
     * Update fragment UI according to current playback status.
     */
    public void setSpeakingState(final TTSService.SpeakingState speakingState) {
        // Stored even without a view so onActivityCreated can draw it later.
        mLastSpeakingState = speakingState;
        if (mIsViewCreated) {
            updateUI(mLastSpeakingState);
        }
    }

    /**
     * Picks the toggle background from isSpeaking, rebuilds the spinner adapter from
     * tts_speed_values_array, and selects the entry whose label equals the service rate followed
     * by "x".
     */
    protected void updateUI(TTSService.SpeakingState speakingState) {
        if (mIsPrevAndNextVisible) {
            mPreviousButton.setVisibility(View.VISIBLE);
            mNextButton.setVisibility(View.VISIBLE);
        }
        if (null != speakingState) {
            if (speakingState.isSpeaking()) {
                mTogglePlayButton.setBackgroundResource(R.drawable.tts_pause);
            } else {
                mTogglePlayButton.setBackgroundResource(R.drawable.tts_play);
            }
            // speech rate selection
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.tts_speed_values_array, R.layout.tts_speed_spinner_textview);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner.setAdapter(adapter);
            mSpinner.setOnItemSelectedListener(this);
            ArrayList speechRateValues = new ArrayList(Arrays.asList(
                    getActivity().getResources().getTextArray(R.array.tts_speed_values_array)));
            // Float.toString(1.0f) gives "1.0", rewritten to "1" so the lookup is "1x"; a rate of
            // 1.5f gives "1.5x"; a label not in the array gives -1 and leaves the selection
            // unchanged.
            String speechRateString = Float.toString(speakingState.getSpeechRate());
            if(speechRateString.equals("1.0")) {
                speechRateString = "1";
            }
            int speechRateIndex = speechRateValues.indexOf(speechRateString.concat("x"));
            if (speechRateIndex > 0) {
                mSpinner.setSelection(speechRateIndex);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View target) {
        // Each click sends one broadcast; the target is matched by identity against the buttons
        // found in onCreateView.
        Intent intent = new Intent(ACTION_MEDIA_BUTTON);
        if (target == mStartFromBeginning) {
            intent.putExtra(EXTRA_KEY_CODE, KEYCODE_MEDIA_START_FROM_BEGINNING);
        } else if (target == mTogglePlayButton) {
            intent.putExtra(EXTRA_KEY_CODE, KEYCODE_MEDIA_PLAY_PAUSE);
        } else if (target == mPrevChapterButton) {
            // The chapter buttons map to the REWIND and FAST_FORWARD codes, the previous/next
            // buttons to PREVIOUS and NEXT.
            intent.putExtra(EXTRA_KEY_CODE, KEYCODE_MEDIA_REWIND);
        } else if (target == mNextChapterButton) {
            intent.putExtra(EXTRA_KEY_CODE, KEYCODE_MEDIA_FAST_FORWARD);
        } else if (target == mPreviousButton) {
            intent.putExtra(EXTRA_KEY_CODE, KEYCODE_MEDIA_PREVIOUS);
        } else if (target == mNextButton) {
            intent.putExtra(EXTRA_KEY_CODE, KEYCODE_MEDIA_NEXT);
        }

        getActivity().sendBroadcast(intent);
    }

    /**
     * Sets whether the previous and next buttons are shown.
     */
    public void setIsPreviousAndNextVisible(boolean isPrevAndNextVisible) {
        // Only stores the flag; it takes effect on the next updateUI call, from onActivityCreated
        // or setSpeakingState after the view exists.
        mIsPrevAndNextVisible = isPrevAndNextVisible;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (mInitialSpeechRateSelection) {
            mInitialSpeechRateSelection = false;
        } else {
            // position indexes the same array the adapter was built from, so it maps to a label
            // such as "1.5x"; removing "x" and parsing gives 1.5f, and a label that fails to parse
            // keeps the 1.0 default.
            ArrayList speechRateValues = new ArrayList(Arrays.asList(
                    getActivity().getResources().getTextArray(R.array.tts_speed_values_array)));
            CharSequence speechRateCharSequence = (CharSequence)speechRateValues.get(position);
            float speechRate = (float) 1.0;
            try {
                speechRate = Float.parseFloat(
                        speechRateCharSequence.toString().replace("x", ""));
            } catch (NumberFormatException ex) {

            }
            // pass the new speech rate to the service through an intent
            Intent setSpeechRateIntent = new Intent(getActivity(), TTSService.class);
            setSpeechRateIntent.setAction("com.example.android.ttsservice.action.SET_SPEECH_RATE");
            setSpeechRateIntent.putExtra("com.example.android.ttsservice.extra.SPEECH_RATE", speechRate);
            getActivity().startService(setSpeechRateIntent);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public void onEvent(TTSService.TTSServiceStartSpeakingEvent event) {
        // EventBus onEvent methods run on the posting thread, so the background change is moved to
        // the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTogglePlayButton.setBackgroundResource(R.drawable.tts_pause);
            }
        });
    }

    public void onEvent(TTSService.TTSServiceStopSpeakingEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTogglePlayButton.setBackgroundResource(R.drawable.tts_play);
            }
        });
    }

    /**
     * Reaching the end is shown the same way as a stop: the play background.
     */
    public void onEvent(TTSService.TTSServiceReachEndOfSpeakingEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTogglePlayButton.setBackgroundResource(R.drawable.tts_play);
            }
        });
    }

    public void onEvent(final TTSRemoteControlsStateUpdated event) {
        // Unlike the other handlers, this one does not switch threads, so updateUI runs on the
        // thread that posted the event.
        setSpeakingState(event.getSpeakingState());
    }

    /**
     * A custom event of updating fragment remote controls with tts-service state.
     */
    public static class TTSRemoteControlsStateUpdated {
        /**
         * Service state carried to the fragment; passed through unchanged to setSpeakingState and
         * may be null.
         */
        TTSService.SpeakingState mSpeakingState;

        public TTSRemoteControlsStateUpdated(TTSService.SpeakingState speakingState) {
            mSpeakingState = speakingState;
        }

        public TTSService.SpeakingState getSpeakingState() {
            return mSpeakingState;
        }
    }

}
