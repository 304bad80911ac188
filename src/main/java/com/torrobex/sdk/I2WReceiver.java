/*
 * Handles three broadcasts: the store's install referrer, user-present or boot-completed, and the
 * SDK's own message action. Each branch calls I2WAPI.init with the application context before any
 * other I2WAPI call. Any other action is only logged, and only in debug mode.
 */
package com.torrobex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torrobex.sdk.manager.PropertyManager;
import com.torrobex.sdk.utility.L;

public class I2WReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		
		String action = intent.getAction();
		long startTime = 0;
		
		if (I2WConfig.DEBUG_MODE) {
			startTime = System.currentTimeMillis();
			L.d("Receive broadcast message : " + intent.getAction() + "  " + startTime);
		}
		
		if (action.equals(I2WConstants.ACTION_INSTALL_REFERRER)) {
			I2WAPI.getInstance().init(ctx.getApplicationContext());

			Bundle extras = intent.getExtras();
			String referrerString = extras.getString("referrer");
			
			I2WAPI.getInstance().trackInstallReferrer(referrerString);
		} else if (action.equals(Intent.ACTION_USER_PRESENT) || action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			I2WAPI.getInstance().init(ctx.getApplicationContext());

			I2WAPI.getInstance().registerGCM("");
			
			I2WAPI.getInstance().checkService();
			
			// Unlike user-present, boot also records a "boot" event with no properties, after GCM
			// registration and the service check.
			if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
				I2WAPI.getInstance().trackEvent("boot", null);
			}
		} else if (action.equals("com.torrobex.sdk.message")) {
			PropertyManager.getInstance().init(ctx);
			String myAppID = PropertyManager.getInstance().getAppID();
			
			Bundle extras = intent.getExtras();
			String appID = extras.getString("aid");
			String type = extras.getString("type");
			String data = extras.getString("data");
			
			if (I2WConfig.DEBUG_MODE) {
				L.d("recv", "myAppID : %s , type : %s", myAppID, type);
			}

			// messages without an app id go to every app
			if (appID != null) {
				// A targeted message is handled only when its aid equals this app's id from
				// PropertyManager; any other message is ignored.
				if (myAppID.equals(appID)) {
					I2WAPI.getInstance().init(ctx.getApplicationContext());
					I2WAPI.getInstance().handleMessage(type, data);
				}
			} else {
				I2WAPI.getInstance().init(ctx.getApplicationContext());
				I2WAPI.getInstance().handleMessage(type, data);
			}
		}
		if (I2WConfig.DEBUG_MODE) {
			L.d("Receive broadcast message : " + intent.getAction() + "  " + startTime + " done");
		}
	}
}
