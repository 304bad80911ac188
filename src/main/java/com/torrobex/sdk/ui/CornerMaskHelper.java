/*
 * applyCornerMask adds at most one mask to a root, finding an existing one by its tag. The mask
 * rebuilds its path on every draw from the view's current size and the radius scaled by
 * LayoutManager.
 */
package com.torrobex.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Rounds a page's corners: a full-size overlay, added last, paints the four corners outside a
 * rounded rectangle in the ad screen's background colour.
 */
public class CornerMaskHelper {
    static final int BACKGROUND_COLOR = 0xFF202020;
    private static final int RADIUS = 16;
    private static final String TAG = "CornerMask";

    public static void applyCornerMask(Context ctx, ViewGroup root) {
        // A root that already holds a view with this tag is left unchanged, so repeated calls do
        // not stack masks.
        if (root.findViewWithTag(TAG) != null) {
            return;
        }
        View mask = new View(ctx) {
            private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path mPath = new Path();

            @Override
            protected void onDraw(Canvas canvas) {
                float r = LayoutManager.getInstance().applyScaling(RADIUS);
                mPath.reset();
                mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
                // The outer rectangle is wound clockwise and the rounded one counter-clockwise;
                // under the default non-zero fill rule their overlap cancels, so only the four
                // corner pieces are painted.
                mPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, Path.Direction.CCW);
                mPaint.setColor(BACKGROUND_COLOR);
                canvas.drawPath(mPath, mPaint);
            }
        };
        mask.setTag(TAG);
        // Not clickable, so the mask does not consume touches and they pass on to the views
        // beneath it.
        mask.setClickable(false);
        mask.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(mask);
    }
}
