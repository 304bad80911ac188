/*
 * Watches connectivity by registering itself for the connectivity broadcast on the given context
 * as soon as it is built. It passes each change on to every registered I2WNetworkChangeHandler.
 * close removes all handlers and unregisters, so call it once, when monitoring ends.
 */
package com.torrobex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torrobex.sdk.utility.L;

import java.util.ArrayList;

public class I2WNetworkMonitor extends BroadcastReceiver {
	private Context								mContext	= null;
	private ArrayList<I2WNetworkChangeHandler>	mHandler	= new ArrayList<I2WNetworkChangeHandler>();
	
	public I2WNetworkMonitor(Context ctx) {
		mContext = ctx;
		
		IntentFilter filters = new IntentFilter();
		filters.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		
		mContext.registerReceiver(this, filters);
	}
	
	public void close() {
		mHandler.clear();

		if (mContext != null) {
			mContext.unregisterReceiver(this);
		}
	}

	public interface I2WNetworkChangeHandler {
		public void onNetworkChanged(Boolean connected, int networkType);
	}

	public void addHandler(I2WNetworkChangeHandler handler){
		mHandler.add(handler);
	}
	
	public void removeHandler(I2WNetworkChangeHandler handler){
		mHandler.remove(handler);
	}
    
	@Override
	public void onReceive(Context ctx, Intent intent) {
		long startTime = 0;
		if (I2WConfig.DEBUG_MODE) {
			startTime = System.currentTimeMillis();
			L.d("Receive broadcast message " + startTime);
		}
		
		ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
		
		// No active network reports (false, -1), and a network that is connected or connecting
		// reports (true, its type). A network that is present but neither connected nor connecting
		// notifies no handler.
		if (activeNetwork==null) {
			for(I2WNetworkChangeHandler h : mHandler){
				h.onNetworkChanged(false, -1);
			}
		} else if (activeNetwork.isConnectedOrConnecting()) {
			for(I2WNetworkChangeHandler h : mHandler){
				h.onNetworkChanged(true, activeNetwork.getType());
			}
		}
		if (I2WConfig.DEBUG_MODE) {
			L.d("Receive broadcast message done " + startTime + " -" + (startTime - System.currentTimeMillis()));
		}
	}

}
