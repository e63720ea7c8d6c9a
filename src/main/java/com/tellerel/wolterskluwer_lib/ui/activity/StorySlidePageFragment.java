/*
 * Shows one story as a scrolling page of title, date and HTML content, and highlights text as it
 * is spoken. newInstance packs the story, optional search keys and text size into arguments, which
 * onCreate unpacks. onCreateView then builds the views, greys titles already in history, turns
 * links into clickable spans and paints search-key matches yellow. Taps on the text and on links
 * go to the host activity, which must implement OnFragmentInteractionListener. Each utterance
 * passed to onStartSpeakingAnotherYetUtterance scrolls the page and moves a single highlight span;
 * a forward-moving search offset, reset to zero by the jump methods, locates the utterance.
 */
package com.tellerel.wolterskluwer_lib.ui.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.modelclass.DetailModel;
import com.tellerel.wolterskluwer_lib.utils.DataBaseUtils;
import com.tellerel.wolterskluwer_lib.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

public class StorySlidePageFragment extends Fragment implements View.OnClickListener{

    private static final String ARG_SEARCH_KEYS = "SearchKey";
    private static final String ARG_STORY_MODEL = "StoryModel";
    private static final String ARG_TEXT_SIZE = "TextSize";

    private DetailModel mStoryModel = null;
    private ArrayList<String> mSearchKeys = null;
    /**
     * Used only when no arguments are set; onCreate overwrites it with the argument value.
     */
    private float mTextSize = 14;

    private TextView mTitleView;
    private TextView mDateView;
    private TextView mContentView;
    private ScrollView mScrollView;
    private OnFragmentInteractionListener mListener;
    /**
     * The one highlight span applied for speech. It is kept so the next utterance, or the end of
     * text, can remove it from whichever view holds it.
     */
    private Object mLastUtteranceSpanObject = null;
    /**
     * Offset in the content text where the last spoken utterance was found. Later searches start
     * here, so a repeated phrase matches its next occurrence rather than the first.
     */
    private int mLastUtteranceStartIndex;

    public StorySlidePageFragment() {
        // Required empty public constructor
    }

    public static StorySlidePageFragment newInstance(DetailModel storyModel, ArrayList<String> searchKey, float textSize) {
        StorySlidePageFragment fragment = new StorySlidePageFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_STORY_MODEL, storyModel);
        // Search keys are stored only when given; otherwise onCreate reads null and onCreateView
        // skips highlighting.
        if(searchKey != null){
            args.putStringArrayList(ARG_SEARCH_KEYS, searchKey);
        }
        args.putFloat(ARG_TEXT_SIZE,textSize);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mStoryModel = (DetailModel) getArguments().getSerializable(ARG_STORY_MODEL);
            mSearchKeys = getArguments().getStringArrayList(ARG_SEARCH_KEYS);
            mTextSize = getArguments().getFloat(ARG_TEXT_SIZE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mScrollView = (ScrollView) inflater.inflate(R.layout.details_supporting, container, false);
        mTitleView = (TextView) mScrollView.findViewById(R.id.NewsTitle);
        mDateView  = (TextView) mScrollView.findViewById(R.id.NewsDate);
        mContentView = (TextView) mScrollView.findViewById(R.id.NewsContent);
        // Applies the size before any text is set. updateTextSize needs these three views, so it
        // must not run before this point.
        updateTextSize(mTextSize);

        DataBaseUtils dataBaseUtils = new DataBaseUtils(getActivity());
        try {
            StringBuilder sb = new StringBuilder();
            // Titles of stories found in history are wrapped in a grey font tag before HTML
            // parsing.
            if(dataBaseUtils.isInHistory(mStoryModel.StoryID)) {
                sb.append("<font color=\"grey\">").append(mStoryModel.Title).append("</font>");
            } else {
                sb.append(mStoryModel.Title);
            }
            mTitleView.setText(Html.fromHtml(sb.toString()), TextView.BufferType.SPANNABLE);
            mDateView.setText(PreferenceUtils.formatDateByApplicationFormat(mStoryModel.Date));
            setTextViewHTML(mContentView, mStoryModel.Content);

            // Highlighting runs last because it copies the current text with its spans, so the
            // clickable links survive alongside the yellow matches. Example: key "dose" on content
            // "Dose and dose" marks 0–4 and 9–13.
            if(mSearchKeys != null) {
                mTitleView.setText(getSearchKeysHighlightingSpans(mSearchKeys, mTitleView.getText()));
                mContentView.setText(getSearchKeysHighlightingSpans(mSearchKeys, mContentView.getText()));
            }

            // Every text view sends taps to onClick, which tells the listener.
            mTitleView.setOnClickListener(this);
            mDateView.setOnClickListener(this);
            mContentView.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            mContentView.setText(mStoryModel.Content);
        }
        return mScrollView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement the listener; any other host throws at attach time.
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that page taps and link taps after detach are ignored by the null checks.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        if(mListener != null){
            mListener.onStorySlideClick();
        }
    }

    public void prepareForShowing(){
    }

    /**
     * Stores the size and applies it to all three text views. Calling this before onCreateView
     * would hit null views.
     */
    public void updateTextSize(float textSize) {
        mTextSize = textSize;
        mTitleView.setTextSize(textSize);
        mDateView.setTextSize(textSize);
        mContentView.setTextSize(textSize);
    }

    /**
     * Parses the HTML, then swaps every URLSpan for a ClickableSpan so that links report to the
     * listener. LinkMovementMethod is what lets those spans receive taps.
     */
    protected void setTextViewHTML(TextView text, String html)
    {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Puts a ClickableSpan over the same range with the same flags, then removes the URLSpan. The
     * link no longer opens its URL by itself; it only passes the URL to onStorySlideURLClick.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                if(mListener != null){
                    mListener.onStorySlideURLClick(span.getURL());
                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Returns a copy of the text with a yellow background span on every case-insensitive match of
     * every key, or the original text when no key matched. Matching runs on a lowercased string,
     * while spans go on one builder made from the original. Example: keys ["cat", "dog"] on "Cat
     * and dog" give spans 0–3 and 8–11.
     */
    protected static CharSequence getSearchKeysHighlightingSpans(ArrayList<String> search, CharSequence charSequence) {
        SpannableStringBuilder spannableString = null;
        List<Integer> Starts = new ArrayList<Integer>();

        int start;
        int end;

        for(int i = 0; i < search.size(); i++) {
            String originalText = charSequence.toString();
            String lowerCaseText = charSequence.toString().toLowerCase();
            String searchkey = search.get(i).toLowerCase();
            start = lowerCaseText.indexOf(searchkey);

            if(start >= 0) {
                if(spannableString == null) {
                    spannableString = new SpannableStringBuilder(charSequence);
                }

                // Each next search starts at the end of the previous match, so overlapping
                // occurrences are not marked. For example, key "aa" in "aaa" marks only 0–2.
                while (start >= 0) {
                    start = Math.min(start, lowerCaseText.length());
                    end = Math.min(searchkey.length()+start, lowerCaseText.length());

                    BackgroundColorSpan yellowSpan = new BackgroundColorSpan(Color.rgb(255, 255, 51));
                    spannableString.setSpan(yellowSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    start = lowerCaseText.indexOf(searchkey, end);
                }
            } else if(start < 0 && i == search.size()-1) {
                if(spannableString != null) {
                    charSequence = spannableString;
                }
                return charSequence;
            }
        }
        return spannableString;
    }

    /**
     * Looks for the utterance first in the content, from the last match onward, and then in the
     * title from its start. A title match leaves the stored offset unchanged. When found, the page
     * scrolls to that line and the highlight moves there. Returns at once before the views exist.
     */
    public void onStartSpeakingAnotherYetUtterance(String text) {
        if(mScrollView == null || mTitleView == null || mContentView == null) return;

        TextView parentTextView = null;
        int startUtteranceText = mContentView.getText().toString().indexOf(text, mLastUtteranceStartIndex);
        if (startUtteranceText != -1) {
            parentTextView = mContentView;
            mLastUtteranceStartIndex = startUtteranceText;
        } else {
            startUtteranceText = mTitleView.getText().toString().indexOf(text, 0);
            if (startUtteranceText != -1) {
                parentTextView = mTitleView;
            }
        }

        if (parentTextView != null) {
            final int finalStartUtteranceText = startUtteranceText;
            final TextView finalTextView = parentTextView;
            final int utteranceLength = text.length();
            // The layout line holding the utterance's first character gives the scroll target,
            // taken below the text view's own place in the page.
            int currentLineStartOffset = parentTextView.getLayout().getLineForOffset(startUtteranceText);
            final Rect parentTextViewRect = new Rect();
            parentTextView.getLayout().getLineBounds(currentLineStartOffset, parentTextViewRect);

            // Scrolling and span changes are posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mScrollView.scrollTo(finalTextView.getScrollX(), finalTextView.getTop() + parentTextViewRect.top);

                    // The old span is removed from both views, since either may hold it.
                    if (mLastUtteranceSpanObject != null) {
                        ((Spannable) mContentView.getText()).removeSpan(mLastUtteranceSpanObject);
                        ((Spannable) mTitleView.getText()).removeSpan(mLastUtteranceSpanObject);
                    }

                    // A fresh span covers exactly the utterance; for example, start 120 and length
                    // 15 give 120–135.
                    mLastUtteranceSpanObject = new BackgroundColorSpan(Color.rgb(255, 255, 51));
                    ((Spannable) finalTextView.getText()).setSpan(mLastUtteranceSpanObject,
                            finalStartUtteranceText,
                            finalStartUtteranceText + utteranceLength,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            });
        }
    }

    /**
     * Resets the content search offset so the next utterance is searched from the start of the
     * content.
     */
    public void onJumpToPreviousChapter() {
        mLastUtteranceStartIndex = 0;
    }

    /**
     * Same reset as onJumpToPreviousChapter.
     */
    public void onJumpToFirstUtterance() {
        mLastUtteranceStartIndex = 0;
    }

    /**
     * Removes the current speech highlight on the UI thread and forgets it, so later calls do not
     * try to remove it again.
     */
    public void onSpeakingReachEndofText() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLastUtteranceSpanObject != null) {
                    ((Spannable) mTitleView.getText()).removeSpan(mLastUtteranceSpanObject);
                    ((Spannable) mContentView.getText()).removeSpan(mLastUtteranceSpanObject);
                    mLastUtteranceSpanObject = null;
                }
            }
        });
    }

    /**
     * Implemented by the host activity: onStorySlideClick for taps on the page text, and
     * onStorySlideURLClick with the URL of a tapped link.
     */
    public interface OnFragmentInteractionListener {
        public void onStorySlideClick();
        public void onStorySlideURLClick(String url);
    }
}
