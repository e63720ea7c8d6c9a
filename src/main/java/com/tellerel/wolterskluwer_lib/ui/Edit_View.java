/*
 * Turns vertical drags and sideways flings on list rows into reorder and remove callbacks by
 * looking at each touch event before the ListView does. ACTION_DOWN records the row and the start
 * point. ACTION_MOVE decides whether the gesture becomes a drag, and from then on the list gets no
 * more events. ACTION_UP either reports the drop or lets the GestureDetector look for a fling.
 * mFrom, mDragging and mFlung are reset on every down and shared with the fling listener, so a
 * callback can only act on the row the current gesture started on.
 */
package com.tellerel.wolterskluwer_lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows are moved by touching a row and dragging it up or down onto another row
 * (DropListener.drop(from, to) on release), and removed by flinging a row sideways
 * (RemoveListener.remove(which)). While a row is dragged near the top or bottom edge the list
 * scrolls.
 */
public class Edit_View extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private GestureDetector mGestureDetector;
	private int mTouchSlop;
	/**
	 * Row under the finger at ACTION_DOWN, or INVALID_POSITION when the touch began off every row;
	 * both the drag and the fling need it valid.
	 */
	private int mFrom = INVALID_POSITION;
	private float mStartX;
	private float mStartY;
	private boolean mDragging;
	/**
	 * Set by the fling listener while ACTION_UP is fed to the detector, and read right after that
	 * call in the same ACTION_UP.
	 */
	private boolean mFlung;

	public Edit_View(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Minimum distance in pixels before a move counts as a drag, so taps and small jitter
		// still reach the rows.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only a sideways fling that did not start a drag removes the row it began on.
				if (!mDragging && mRemoveListener != null && mFrom != INVALID_POSITION
						&& Math.abs(velocityX) > Math.abs(velocityY)) {
					mFlung = true;
					mRemoveListener.remove(mFrom);
					return true;
				}
				return false;
			}
		});
		mGestureDetector.setIsLongpressEnabled(false);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// pointToPosition gives INVALID_POSITION for a point below the last row or outside the
			// list, which keeps both gestures off for this touch.
			mFrom = pointToPosition((int) x, (int) y);
			mStartX = x;
			mStartY = y;
			mDragging = false;
			mFlung = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Example: a move 30 px down and 10 px across starts a drag once 30 exceeds the slop;
			// 10 down and 30 across never does, and is left for the fling check.
			if (!mDragging && mFrom != INVALID_POSITION && mDropListener != null
					&& Math.abs(y - mStartY) > mTouchSlop && Math.abs(y - mStartY) > Math.abs(x - mStartX)) {
				// The drag takes over: the row under the finger no longer sees the touch.
				mDragging = true;
				cancel(ev);
			}
			if (mDragging) {
				// The scroll band is a sixth of the height. With a height of 600, edge is 100:
				// y=40 scrolls by -60 (up) and y=580 scrolls by +80, each over 100 ms. Scrolling
				// continues only while move events keep arriving.
				int edge = getHeight() / 6;
				if (y < edge) {
					smoothScrollBy((int) (y - edge), 100);
				} else if (y > getHeight() - edge) {
					smoothScrollBy((int) (y - getHeight() + edge), 100);
				}
				// Returning without calling super stops the list from scrolling or pressing rows
				// on its own during the drag.
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mDragging = false;
				// The target is the row under the release point. A release off every row, or on
				// the starting row, calls nothing. mDropListener is non-null here because a drag
				// only starts when it is set.
				int to = pointToPosition((int) x, (int) y);
				if (to != INVALID_POSITION && to != mFrom) {
					mDropListener.drop(mFrom, to);
				}
				return true;
			}
			// The detector sees the release only when no drag happened, so it can measure the
			// fling against the down it was given through the call below.
			mGestureDetector.onTouchEvent(ev);
			if (mFlung) {
				// The row is gone, so the release must not click anything.
				cancel(ev);
				return true;
			}
			return super.dispatchTouchEvent(ev);
		}
		// Down and move events also go to the detector, so a fling has a starting point and a
		// velocity.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	private void cancel(MotionEvent ev) {
		// A copy of the event with its action changed to ACTION_CANCEL is sent to the ListView so
		// the pressed row lets go; obtain takes the copy from a pool, and recycle returns it.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
	}
}
