package com.torrobex.sdk.ui;

import android.content.Context;
import android.widget.ImageView;

/**
 * An ImageView that always takes the size it is given, also inside a ScrollView, which would
 * otherwise size it to its drawable.
 */
public class AdImageView extends ImageView {
    private int mWidth;
    private int mHeight;

    public AdImageView(Context ctx, int width, int height) {
        super(ctx);
        mWidth = width;
        mHeight = height;
    }

    public void setHeight(int height) {
        mHeight = height;
        if (getLayoutParams() != null) {
            getLayoutParams().height = height;
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mWidth, mHeight);
    }
}
