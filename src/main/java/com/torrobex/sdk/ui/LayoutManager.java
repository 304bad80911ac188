package com.torrobex.sdk.ui;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Sizes of the ad screen in screen pixels, scaled from its 768x1280 portrait design to the
 * screen's own size, which it reads itself.
 */
public class LayoutManager {

	public enum LayoutID {
		SCREEN_WIDTH, SCREEN_HEIGHT
	}

	private static LayoutManager mInstance = null;

	public static synchronized LayoutManager getInstance() {
		if (mInstance == null) {
			mInstance = new LayoutManager();
		}
		return mInstance;
	}

	public int mScreenWidth;
	public int mScreenHeight;

	private LayoutManager() {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
	}

	public int getMetric(LayoutID id) {
		switch (id) {
		case SCREEN_WIDTH:
			return mScreenWidth;
		case SCREEN_HEIGHT:
			return mScreenHeight;
		default:
			return 0;
		}
	}
}
