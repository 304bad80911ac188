/*
 * Exercises the SDK's entry points against the host's server. It covers events tracked through
 * I2WAPI, platform registration, the DB helper's reset, and the broadcasts the SDK receives:
 * connectivity, install referrer, boot and push messages. An event that cannot be sent yet is kept
 * in the database. It must reach the server later and leave the store empty.
 */
package com.torrobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.torrobex.sdk.manager.DBManager;
import com.torrobex.sdk.manager.PrefManager;
import com.torrobex.stubs.PushRegistrationService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Events, registration, the receiver's broadcasts and push messages, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EntryJobsTest {
	private static final String EVENTS = "/api/1/Events";
	private static final String REGISTER = "/api/1/Register";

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
	public void trackedEventReachesTheServerThroughTheService() throws Exception {
		host.initConnected();
		// The event carries aid, prop as a JSON string, and vc, which is 3 here.
		I2WAPI.getInstance().trackEvent("level_up", new JSONObject().put("level", 7));
		JSONObject evt = host.awaitRequest(EVENTS, r -> "level_up".equals(r.optString("name")));
		assertEquals(Host.APP_ID, evt.getString("aid"));
		assertEquals(7, new JSONObject(evt.getString("prop")).getInt("level"));
		assertEquals(3, evt.getInt("vc"));
	}

	@Test
	public void eventMadeBeforeTheServiceConnectsIsKeptAndSentOnConnect() throws Exception {
		// The service is started but not yet connected when init and trackEvent run, so the event
		// must be stored first.
		host.startService();
		I2WAPI.getInstance().init(host.app);
		I2WAPI.getInstance().trackEvent("early");
		assertEquals("early", DBManager.getInstance().getStoredEvent().getName());
		Host.idleUntil(Host::connected);
		host.awaitRequest(EVENTS, r -> "early".equals(r.optString("name")));
		Host.idleUntil(() -> DBManager.getInstance().getStoredEvent() == null);
	}

	@Test
	public void eventMadeWhileTheServerIsDownReachesItOnceTheNetworkIsBack() throws Exception {
		host.initConnected();
		// With the server stopped the event stays stored, and draining the worker shows that no
		// Events request went out.
		host.server.stop();
		I2WAPI.getInstance().trackEvent("offline");
		Host.idleUntil(() -> DBManager.getInstance().getStoredEvent() != null);
		host.drainWorker();
		assertTrue(host.server.received(EVENTS).isEmpty());

		// Restarting the server and broadcasting a connectivity change must deliver the stored
		// event and then clear the store.
		host.startServer();
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.awaitRequest(EVENTS, r -> "offline".equals(r.optString("name")));
		Host.idleUntil(() -> DBManager.getInstance().getStoredEvent() == null);
	}

	@Test
	public void registrationIsSentOnceAndAgainOnAnUpgrade() throws Exception {
		host.initConnected();
		JSONObject first = host.awaitRequest(REGISTER, r -> true);
		assertEquals(Host.APP_ID, first.getString("aid"));
		assertFalse(first.getBoolean("upgrade"));
		assertEquals(3, first.getInt("vc"));
		assertNotNull(first.getString("uid"));

		// A second service start at the same version must not register again.
		host.startService();
		Host.drainWorker();
		assertEquals(1, host.server.received(REGISTER).size());

		// Raising the package's version code to 4 must make the next start register again with
		// upgrade true and the same uid.
		shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).versionCode = 4;
		host.startService();
		JSONObject upgrade = host.awaitRequest(REGISTER, r -> r.optBoolean("upgrade"));
		assertEquals(4, upgrade.getInt("vc"));
		assertEquals(first.getString("uid"), upgrade.getString("uid"));
	}

	@Test
	public void resetStoreIsReadAgainByItsCachedGetters() {
		// Uses the helper alone. After reset, getVersionCode must give 1 and getPlatformRegisted
		// 0, so the values set before reset are not served from the cache.
		I2WDBHelper db = new I2WDBHelper(host.app);
		db.checkUpgrade();
		db.setVersion(4, "1.4");
		db.setPlatformRegisted(true);
		db.reset();
		assertEquals(1, db.getVersionCode());
		assertEquals(0, db.getPlatformRegisted());
	}

	@Test
	public void installReferrerBroadcastReachesTheServer() throws Exception {
		host.initConnected();
		// The referrer extra must come back as the referrer field of prop.
		host.app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));
		JSONObject evt = host.awaitRequest(EVENTS, r -> "install_referrer".equals(r.optString("name")));
		assertEquals("utm_source=ad", new JSONObject(evt.getString("prop")).getString("referrer"));
	}

	@Test
	public void bootStartsTheSdkRegistersForPushAndTracksBoot() throws Exception {
		host.startService();
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idleUntil(Host::connected);
		host.awaitRequest(EVENTS, r -> "boot".equals(r.optString("name")));

		Intent request = null;
		// Drains every started service and keeps the last one with the push registration action.
		for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null;) {
			if (I2WAPI.GCM_REGISTER_ACTION.equals(i.getAction())) {
				request = i;
			}
		}
		assertEquals("sender-1", request.getStringExtra("sender"));
		// The registration service is run by hand with that intent. The registration it leads to
		// must carry a pid that starts with the sender, and the preference must record it.
		Robolectric.buildService(PushRegistrationService.class, request).create().startCommand(0, 1);
		JSONObject reg = host.awaitRequest(REGISTER, r -> r.has("pid"));
		assertTrue(reg.getString("pid").startsWith("sender-1:"));
		assertTrue(PrefManager.getInstance().isGCMRegistered());
	}

	@Test
	public void pushMessageForThisAppIsShownAndOneForAnotherAppIsIgnored() throws Exception {
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A message for another aid, sent before the service starts, shows nothing and leaves
		// I2WAPI without a context.
		host.app.sendBroadcast(message("other-app", "notification", "{\"title\":\"Not mine\",\"message\":\"-\"}"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertNull(Host.field(I2WAPI.getInstance(), "mContext"));

		host.startService();
		// For this app's aid the notification is shown, and the stored notification list stays
		// empty.
		host.app.sendBroadcast(message(Host.APP_ID, "notification", "{\"title\":\"Reward\",\"message\":\"20 points\"}"));
		Host.idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Reward", shadowOf(n).getContentTitle().toString());
		assertTrue(DBManager.getInstance().getStoredNotification().isEmpty());

		// A message with no aid whose type is the refresh action must lead to a broadcast of that
		// action.
		host.app.sendBroadcast(message(null, I2WConstants.ACTION_CAMPAIGN_REFRESH, null));
		Host.idleUntil(() -> shadowOf(host.app).getBroadcastIntents().stream()
				.anyMatch(i -> I2WConstants.ACTION_CAMPAIGN_REFRESH.equals(i.getAction())));
	}

	/**
	 * Builds the message broadcast; null values are put as extras as they are.
	 */
	private static Intent message(String aid, String type, String data) {
		return new Intent("com.torrobex.sdk.message").putExtra("aid", aid).putExtra("type", type).putExtra("data", data);
	}
}
