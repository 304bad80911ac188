package com.torrobex.sdk.ui;

import android.content.Context;
import android.widget.ListView;

/**
 * A ListView that may be pulled past either end by at most the given distance, and springs back.
 */
public class BouncedListView extends ListView {
    private final int mBounceDistance;

    public BouncedListView(Context ctx, int bounceDistance) {
        super(ctx);
        mBounceDistance = bounceDistance;
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
            int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, mBounceDistance, isTouchEvent);
    }
}
