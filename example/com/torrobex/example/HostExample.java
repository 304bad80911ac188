package com.torrobex.example;

import com.torrobex.sdk.Host;
import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.utility.StringTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A host app under Robolectric (the Android host): it declares its meta-data, lets Android
 * answer bindService with the real I2WService2, and calls I2WAPI.init as a host app does.
 * Run with the README's start command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void run() throws Exception {
		Host host = new Host();
		try {
			host.initConnected();
			int version = (Integer) Host.field(Host.client(), "mServiceVersion");
			System.out.println("Client connected to I2WService2, service version " + version + " ("
					+ StringTool.convertToVersionName(version) + "), SDK " + I2WAPI.getInstance().getSDKVersion());
		} finally {
			host.close();
		}
	}
}
