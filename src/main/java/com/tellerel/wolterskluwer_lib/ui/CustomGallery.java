package com.tellerel.wolterskluwer_lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class CustomGallery extends Gallery {
	private int galleryWidth;
	/**
	 * Flings whose vertical speed is above 400 or below -400 are left unhandled and return false,
	 * so vertical swipes don't page the gallery.
	 */
	private final int MAX_VELOCITY_Y = 400;
	
	public CustomGallery(Context context, AttributeSet attrs) {
	        super(context, attrs, 0);
	}
    
	// used to keep touch and selection in sync
    private boolean mIsItemSelectedByUser = false;

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean result = true;
		// This is the width of the gallery view, not of the screen.
		galleryWidth = getWidth();
	    if (velocityY > MAX_VELOCITY_Y || velocityY < -MAX_VELOCITY_Y) {
	        result = false;
	    } else {
			try {
				// move by a single item: half the width plus a small density-based offset
				if (e1.getRawX() > e2.getRawX()) {
			        setItemSelectedByUser(true);
					// Pages by half the view width plus ten density-scaled pixels. For example,
					// width 480 at density 1.5 gives 240 + 15 = 255 px. The other direction uses
					// the negated value.
					super.onScroll(e1, e2, galleryWidth/2 + (int)(BaseActivity.getMetrics().getScreenDensity()*10), 0);
				} else {
					setItemSelectedByUser(true);
					super.onScroll(e1, e2, -(galleryWidth/2+(int)(BaseActivity.getMetrics().getScreenDensity()*10)), 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	    return result;
	}

    /**
     * Drag scrolling is swallowed, so the gallery moves only through the fling path above, which
     * calls super.onScroll directly.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    	return true;
    }
    
    /**
     * Whether the current selected item was selected by user touch
     */
    public boolean isItemSelectedByUser() {
        return mIsItemSelectedByUser;
    }

    /**
     * Sets whether the current selected item was selected by user touch
     * @param isItemSelectedByUser
     */
    public void setItemSelectedByUser(boolean isItemSelectedByUser) {
        mIsItemSelectedByUser = isItemSelectedByUser;
    }

}
