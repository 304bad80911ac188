package com.torrobex.example;

import com.torrobex.sdk.Host;
import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.utility.StringTool;

import org.json.JSONObject;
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

			I2WAPI.getInstance().trackEvent("level_up", new JSONObject().put("level", 7));
			JSONObject event = host.awaitRequest("/api/1/Events", r -> "level_up".equals(r.optString("name")));
			System.out.println("The stand-in server received the event: " + event);
			System.out.println("and the registration: " + host.server.received("/api/1/Register").get(0));
		} finally {
			host.close();
		}
	}
}
