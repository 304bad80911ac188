package com.torrobex.sdk.utility;

import com.torrobex.sdk.I2WAPI;

import org.json.JSONObject;

/** Sends the ad screen's UX actions as events, through the SDK's own event channel. */
public class UITracker {
	private static UITracker mInstance = null;

	public static synchronized UITracker getInstance() {
		if (mInstance == null) {
			mInstance = new UITracker();
		}
		return mInstance;
	}

	public void trackAction(String action) {
		trackAction(action, null);
	}

	public void trackAction(String action, JSONObject props) {
		try {
			I2WAPI.getInstance().trackEvent(action, props);
		} catch (Exception e) {
			L.e("Failed to track action %s : %s", action, e.toString());
		}
	}
}
