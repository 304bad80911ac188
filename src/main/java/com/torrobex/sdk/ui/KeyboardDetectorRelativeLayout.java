/*
 * Watches its own height and tells registered listeners when the soft keyboard appears or goes
 * away. Two separate checks feed the same notifications. onMeasure compares the proposed height
 * with the current height and with the LayoutManager screen height. onLayout compares each new
 * bottom edge with the largest one seen. Listeners live in a public list that the add, remove and
 * release methods change.
 */
package com.torrobex.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.torrobex.sdk.utility.L;

import java.util.ArrayList;

public class KeyboardDetectorRelativeLayout extends RelativeLayout {

	Context context = null;
    /**
     * Only the constructor that takes a LayoutManager sets this, and onMeasure reads its
     * mScreenHeight.
     */
    public LayoutManager lm = null;

    /**
     * mHeight holds the largest bottom edge seen since the first layout. mHasKeybord records that
     * a shrink was reported, so that hidden is reported only after shown.
     */
    private boolean mHasKeybord;
    private boolean mHasInit;
    private int mHeight;

    public KeyboardDetectorRelativeLayout(Context context, LayoutManager _lm) {
        super(context);
        this.context = context;
        lm = _lm;
    }
    public KeyboardDetectorRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Drops the context and empties the listener list, but the list stays non-null, so later add
     * calls still work.
     */
    public void release() {

        context = null;
        if (keyboardListener != null) {
            keyboardListener.clear();
        }
    }
	public interface KeyboardChanged {
        public void onKeyboardShown();
        public void onKeyboardHidden();
	}

    public ArrayList<KeyboardChanged> keyboardListener = new ArrayList<KeyboardChanged>();

    public void addKeyboardStateChangedListener(KeyboardChanged listener) {
    	if ( keyboardListener != null ) {
    		keyboardListener.add(listener);
    	}
    }
    public void removeKeyboardStateChangedListener(KeyboardChanged listener) {
    	if ( keyboardListener != null ) {
    		keyboardListener.remove(listener);
    	}
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	L.dd("");
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	super.onLayout(changed, l, t, r, b);
    	L.dd("");
    	// The first layout sets the baseline and later ones only raise it, so mHeight is the
    	// tallest bottom edge seen. Example: bottoms of 1800 then 1000 keep mHeight at 1800, and
    	// 1000 < 1800 reports shown.
    	if (!mHasInit) {
    	    mHasInit = true;
    	    mHeight = b;
    	} else {
    	    mHeight = mHeight < b ? b : mHeight;
    	}
    	if (mHasInit && mHeight > b) {
    	    mHasKeybord = true;
    	    notifyKeyboardShown();
    	}

    	// Hidden is reported only after a shown state, and only once the bottom is back at the
    	// tallest value, such as 1800 again.
    	if (mHasInit && mHasKeybord && mHeight == b) {
    	    mHasKeybord = false;
    	    notifyKeyboardHidden();
    	}
    }

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            L.dd("");
            final int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
            final int  actualHeight = getHeight();

            // The cast makes this a float division. Example: a screen of 1920 and a proposed
            // height of 1000 give a = 1.92, which counts as shown if the view is now taller than
            // 1000. A proposed height of 1200 gives 1.6, which lies between the two thresholds, so
            // neither event fires.
            float a = (float)lm.mScreenHeight/proposedheight;
            if (actualHeight > proposedheight && a > 1.7) {
                L.d("dd", lm.mScreenHeight + " oriH =" + actualHeight + " mH " + heightMeasureSpec + " proposedheight=" + proposedheight + " a=" + a, new Object[0]);
                notifyKeyboardShown();
            } else if (actualHeight < proposedheight && a < 1.5) {
                L.d("dd", lm.mScreenHeight + " oriH =" + actualHeight + " mH " + heightMeasureSpec + " proposedheight=" + proposedheight + " a=" + a, new Object[0]);
                notifyKeyboardHidden();
            }
        } catch (RuntimeException e) {
            L.e("", e, e.toString());
        } catch (Exception e) {
            L.e("", e, e.toString());
        }
        // This call sits outside the try, so the view is measured whatever happened above; View
        // requires every onMeasure to set a measured size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

	private void notifyKeyboardHidden() {
        try {
    		// Each listener has its own try, so one that throws does not stop the rest. The outer
    		// catch covers the iteration itself, such as a ConcurrentModificationException when a
    		// callback changes the list; that exception ends the loop for the remaining listeners.
    		if ( keyboardListener != null && keyboardListener.size() > 0 ) {
    			for ( KeyboardChanged listener : keyboardListener ) {
                    try {
    				    listener.onKeyboardHidden();
                    } catch (RuntimeException e) {
                        L.e("", e, e.toString());
                    } catch (Exception e) {
                        L.e("", e, e.toString());
                    }
    			}
    		}
        } catch (Exception e) {
            L.e("", e, e.toString());
        }
	}

	/**
	 * Follows the same pattern as notifyKeyboardHidden but calls onKeyboardShown on each listener.
	 */
	private void notifyKeyboardShown() {

        try {
            if ( keyboardListener != null && keyboardListener.size() > 0 ) {
                for ( KeyboardChanged listener : keyboardListener ) {
                    try {
                        listener.onKeyboardShown();
                    } catch (RuntimeException e) {
                        L.e("", e, e.toString());
                    } catch (Exception e) {
                        L.e("", e, e.toString());
                    }
                }
            }
        } catch (Exception e) {
            L.e("", e, e.toString());
        }
	}
}
