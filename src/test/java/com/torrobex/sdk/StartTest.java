/*
 * Checks the SDK's connect handshake with its service. initConnected binds the real service and
 * expects its version, while assertNotKept binds a Messenger that answers with an older version or
 * with none. In that case the client must unbind and stay unconnected.
 */
package com.torrobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void initBindsTheServiceAndConnects() {
		host.initConnected();
		assertEquals(I2WSDKVersion.VERSION, Host.field(Host.client(), "mServiceVersion"));
	}

	@Test
	public void aServiceWithAnOlderVersionIsNotKept() {
		assertNotKept("20010011");
	}

	@Test
	public void aServiceThatReportsNoVersionIsNotKept() {
		assertNotKept(null);
	}

	/** Binds the client to a service that answers the version request with the given version. */
	private void assertNotKept(final String version) {
		// Counts version requests; the handler answers each with a message of what 202 whose data
		// holds the given version, or no version key when it is null.
		final int[] asked = { 0 };
		Messenger other = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Message reply = Message.obtain(null, 202);
				Bundle b = new Bundle();
				if (version != null) {
					b.putString("version", version);
				}
				reply.setData(b);
				try {
					msg.replyTo.send(reply);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				asked[0]++;
			}
		});
		// From here bindService hands out this Messenger's binder instead of the real service's.
		org.robolectric.Shadows.shadowOf(host.app).setComponentNameAndServiceForBindService(
				new android.content.ComponentName(host.app, I2WService2.class), other.getBinder());
		I2WAPI.getInstance().init(host.app);
		// Waits for one answered request and for the client's unbind before mConnected is checked.
		Host.idleUntil(() -> asked[0] == 1 && Host.client() != null && !Host.client().isServiceBound());
		assertFalse(Host.connected());
	}
}
