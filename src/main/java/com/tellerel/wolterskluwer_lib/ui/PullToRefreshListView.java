/*
 * Lets the user pull a list down from its top to ask for a refresh, with a text header that grows
 * with the pull. dispatchTouchEvent sees every touch before the list does, measures the pull from
 * the point where the list was at its top, and moves mState through DONE, PULL_TO_REFRESH,
 * RELEASE_TO_REFRESH and REFRESHING via setState. setState also sets the header's top padding and
 * text. While REFRESHING, pulls are ignored until the caller calls onRefreshComplete.
 */
package com.tellerel.wolterskluwer_lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellerel.wolterskluwer_lib.R;

/**
 * A ListView with one header row, the pull indicator. Pulling the list down at its top and
 * releasing past the threshold calls OnRefreshListener.onRefresh once; onRefreshComplete hides
 * the indicator again. The header is not selectable, so item positions start at 1.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * The four states only move forward through pulling; only onRefreshComplete leaves REFRESHING.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	// The header moves half as far as the finger; past this many dp a release refreshes.
	private static final int THRESHOLD_DP = 60;

	private LinearLayout mHeader;
	private TextView mHeaderText;
	private OnRefreshListener mOnRefreshListener;
	private int mState = DONE;
	/**
	 * Y where pull measurement starts, or -1 while the list is not at its top or no gesture is
	 * running.
	 */
	private float mStartY = -1;
	private int mThreshold;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Example: at density 2 the threshold is 120 px, and the header text gets 30 px of padding
		// above and below.
		mThreshold = (int) (THRESHOLD_DP * context.getResources().getDisplayMetrics().density);
		mHeader = new LinearLayout(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeaderText = new TextView(context);
		mHeaderText.setPadding(0, mThreshold / 4, 0, mThreshold / 4);
		mHeader.addView(mHeaderText);
		// Passing false makes the header unselectable; the null is the header's data object.
		addHeaderView(mHeader, null, false);
		setHeaderDividersEnabled(false);
		setState(DONE, 0);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	/**
	 * Hides the indicator, so the next pull can refresh again.
	 */
	public void onRefreshComplete() {
		setState(DONE, 0);
	}

	private boolean isAtTop() {
		// The list is at its top when the first visible position is 0 (the header) and that child
		// starts no higher than the list's top padding. An empty list counts as at its top.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = isAtTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mState == REFRESHING) {
				break;
			}
			if (mStartY < 0 || !isAtTop()) {
				// The pull is measured from where the list reached its top.
				mStartY = isAtTop() ? ev.getY() : -1;
				break;
			}
			// Example: the finger is 300 px below mStartY, so pull is 150; with a 120 px threshold
			// that is RELEASE_TO_REFRESH. At 200 px the pull is 100, which gives PULL_TO_REFRESH.
			// Moving back above the start gives DONE.
			int pull = (int) ((ev.getY() - mStartY) / 2);
			if (pull <= 0) {
				setState(DONE, 0);
			} else {
				setState(pull > mThreshold ? RELEASE_TO_REFRESH : PULL_TO_REFRESH, pull);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mStartY = -1;
			// A cancelled gesture never refreshes. REFRESHING survives the release and is ended
			// only by onRefreshComplete.
			if (mState == RELEASE_TO_REFRESH && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				setState(REFRESHING, 0);
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh();
				}
			} else if (mState != REFRESHING) {
				setState(DONE, 0);
			}
			break;
		}
		// Every event is still passed on, so the list scrolls normally while the header stretches.
		return super.dispatchTouchEvent(ev);
	}

	private void setState(int state, int pull) {
		mState = state;
		// The top padding is what stretches the header by the pull. Refreshing passes 0, so only
		// the text's own height stays visible.
		mHeader.setPadding(0, pull, 0, 0);
		if (state == DONE) {
			// With its text gone the header row has no height.
			mHeaderText.setVisibility(View.GONE);
			return;
		}
		mHeaderText.setVisibility(View.VISIBLE);
		if (state == PULL_TO_REFRESH) {
			mHeaderText.setText(R.string.ptr_pull_to_refresh);
		} else if (state == RELEASE_TO_REFRESH) {
			mHeaderText.setText(R.string.ptr_release_to_refresh);
		} else {
			mHeaderText.setText(R.string.ptr_refreshing);
		}
	}
}
