/*
 * RelativeLayout that plays a 200 ms slide-in each time it is attached to a window, ending at its
 * laid-out position. Horizontal pages start mWidth pixels to the right; vertical pages start
 * mHeight pixels below.
 */
package com.torrobex.sdk.ui;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class SlidingPage extends RelativeLayout {

    public enum Orientation {
        VERTICAL, HORIZONTAL;
    }
    
    private Orientation mOrientation;
    private int mWidth;
    private int mHeight;
    
    public SlidingPage(Context context, int width, int height, Orientation orientation) {
        super(context);
        this.mWidth = width;
        this.mHeight = height;
        this.mOrientation = orientation;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only the axis of the orientation moves. Example: horizontal with width 720 starts at an
        // x offset of 720 and ends at 0.
        Animation animation = new TranslateAnimation(
                (mOrientation == Orientation.HORIZONTAL ? mWidth : 0), 0,
                (mOrientation == Orientation.HORIZONTAL ? 0 : mHeight), 0);
        animation.setDuration(200);
        startAnimation(animation);
    }
    
}
