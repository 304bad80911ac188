/*
 * Draws a row of page indicators: a home icon followed by up to six dots, where active index 0
 * highlights the home icon and index k highlights dot k-1. Both constructors build the children in
 * init and then call updateView. updateView rereads the active index and page count to swap
 * drawables and set margins, sizes and visibility. The setters change that state and call
 * updateView again.
 */
package com.torrobex.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.ui.LayoutManager.LayoutID;

public class PageIndexView extends LinearLayout {

    /**
     * Fixed number of dot views created in init; page counts above MAX_PAGES + 1 show no more
     * dots.
     */
    private static final int MAX_PAGES = 6;
    private ImageView[] mAdView;
    private ImageView mHomeView;
    /**
     * Counts the home page too, so a count of n shows n - 1 dots.
     */
    private int mPageCount = 0;
    /**
     * 0 means the home icon is active; k >= 1 means dot k-1 is active.
     */
    private int mActiveIndex = 0;

    public PageIndexView(Context context) {
        super(context);
        init();
        updateView();
    }

    public PageIndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        updateView();
    }

    /**
     * Resets the highlight to the home icon on every count change, so a later setActiveIndex must
     * come after this call.
     */
    public void setPageCount(int count) {
        mActiveIndex = 0;
        mPageCount = count;
        updateView();
    }

    public void setActiveIndex(int index) {
        mActiveIndex = index;
        updateView();
    }

    public int getActiveIndex() {
        return mActiveIndex;
    }

    /**
     * Must run before updateView: it adds every child, and addView gives each one the
     * LinearLayout.LayoutParams that updateView casts and edits in place.
     */
    private void init() {
        AssetsManager am = AssetsManager.getInstance();
        mHomeView = new ImageView(getContext());
        mHomeView.setImageDrawable(am.getThemeDrawable("page_home_at.png"));
        addView(mHomeView);
        mAdView = new ImageView[MAX_PAGES];
        for (int i = 0; i < MAX_PAGES; i++) {
            mAdView[i] = new ImageView(getContext());
            mAdView[i].setImageDrawable(am.getThemeDrawable("page_circle_nm.png"));
            mAdView[i].setVisibility(View.GONE);
            addView(mAdView[i]);
        }
    }

    public void updateView() {
        AssetsManager am = AssetsManager.getInstance();
        LayoutManager lm = LayoutManager.getInstance();

        if (mActiveIndex == 0) {
            mHomeView.setImageDrawable(am.getThemeDrawable("page_home_at.png"));
            for (int i = 0; i < MAX_PAGES; i++) {
                mAdView[i].setImageDrawable(am.getThemeDrawable("page_circle_nm.png"));
            }
        } else {
            mHomeView.setImageDrawable(am.getThemeDrawable("page_home_nm.png"));
            for (int i = 0; i < MAX_PAGES; i++) {
                // Active index 3 highlights mAdView[2]; an index above MAX_PAGES highlights no dot
                // while the home icon still shows as inactive.
                if ((i + 1) == mActiveIndex) {
                    mAdView[i].setImageDrawable(am.getThemeDrawable("page_circle_at.png"));
                } else {
                    mAdView[i].setImageDrawable(am.getThemeDrawable("page_circle_nm.png"));
                }
            }
        }

        // The home icon gets the spacing even for a count of 1, when no dot follows it.
        if (mPageCount != 0) {
            int rightMargin = lm.getMetric(LayoutID.PAGE_INDEX_ICON_MARGIN);
            ((LinearLayout.LayoutParams) mHomeView.getLayoutParams()).rightMargin = rightMargin;
            for (int i = 0; i < MAX_PAGES; i++) {
                // Only the last visible dot, index mPageCount - 2, loses its margin: with a count
                // of 4, dots 0 and 1 get the margin and dot 2 gets 0.
                if (i < (mPageCount - 2)) {
                    ((LinearLayout.LayoutParams) mAdView[i].getLayoutParams()).rightMargin = rightMargin;
                } else {
                    ((LinearLayout.LayoutParams) mAdView[i].getLayoutParams()).rightMargin = 0;
                }
            }
        } else {
            ((LinearLayout.LayoutParams) mHomeView.getLayoutParams()).rightMargin = 0;
        }

        // The icon size is reapplied on every update, so a changed metric takes effect on the next
        // setter call.
        int iconSize = lm.getMetric(LayoutID.PAGE_INDEX_ICON_SIZE);
        ((LinearLayout.LayoutParams) mHomeView.getLayoutParams()).width = iconSize;
        ((LinearLayout.LayoutParams) mHomeView.getLayoutParams()).height = iconSize;
        for (int i = 0; i < MAX_PAGES; i++) {
            ((LinearLayout.LayoutParams) mAdView[i].getLayoutParams()).width = iconSize;
            ((LinearLayout.LayoutParams) mAdView[i].getLayoutParams()).height = iconSize;
        }

        // With a count of 4, dots 0 to 2 show; a count of 0 or 1 hides all dots and leaves only
        // the home icon.
        for (int i = 0; i < MAX_PAGES; i++) {
            if (i < (mPageCount - 1)) {
                mAdView[i].setVisibility(View.VISIBLE);
            } else {
                mAdView[i].setVisibility(View.GONE);
            }
        }
    }
}
