/*
 * Checks the member data and the reports that flow between the SDK, its service and the local ad
 * network server, using the stub data Host serves. Tests start the service and SDK with
 * initConnected. They poll DataManager, DBManager, PrefManager and the shared files at
 * FileManager's paths with Host.idleUntil. Host.drainWorker is used where a result must not change
 * once the service's queued work is done. The server's recorded requests are read back to check
 * what was uploaded and how often.
 */
package com.torrobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.torrobex.sdk.manager.DBManager;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.manager.FileManager;
import com.torrobex.sdk.manager.PrefManager;
import com.torrobex.sdk.model.EngageHistory;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The member's data, the app's commands, and usage and install reports. */
@RunWith(RobolectricTestRunner.class)
public class MemberDataTest {
	/**
	 * Path of the engage uploads that a gather sends to the server.
	 */
	private static final String ENGAGES = "/api/1/Engages";
	private Host host;
	private DataManager dm;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		host.serveStubData();
		dm = DataManager.getInstance();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Counts the unclaims in the shared file; any failure to read or parse gives -1, so a poll
	 * keeps waiting instead of throwing.
	 */
	private static int unclaimsInFile() {
		try {
			FileManager fm = FileManager.getInstance();
			return new JSONArray(fm.getData(fm.getValidUnclaimsAbsPath())).length();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Parses the shared member file and throws when it is missing or unparsable, so callers inside
	 * polls catch.
	 */
	private static JSONObject memberFile() throws Exception {
		FileManager fm = FileManager.getInstance();
		return new JSONObject(fm.getData(fm.getValidMemberInfoAbsPath()));
	}

	@Test
	public void memberDataReachesTheAppAndItsPointsUpdateTheSharedFile() throws Exception {
		host.initConnected();
		// The stub member holds 120 points and two unclaims worth 40 together.
		Host.idleUntil(() -> dm.getPoints() == 120 && dm.getUnclaimCount() == 2);
		assertEquals(40, dm.getUnclaimPoints());
		assertEquals(memberFile().getString("uid"), dm.getUID());

		// The start's fetches are done, so only the command writes the file from here.
		Host.drainWorker();
		// setPoints goes out as a command; the poll waits for the shared file to carry 150.
		dm.setPoints(150);
		Host.idleUntil(() -> {
			try {
				return memberFile().getInt("points") == 150;
			} catch (Exception e) {
				return false;
			}
		});
		// The service's own news of the change fetches nothing that puts the server's points back.
		Host.drainWorker();
		// After the worker is drained the file still holds 150, not the server's 120.
		assertEquals(150, memberFile().getInt("points"));
	}

	@Test
	public void expiredUnclaimsAreLeftOut() throws Exception {
		JSONObject member = new JSONObject(new String(java.nio.file.Files.readAllBytes(new java.io.File(host.data, "member.json").toPath())));
		// Sets the first unclaim's completionTime to minus four days in seconds (-4 × 24 × 3600 =
		// -345600), which the code drops, leaving only cpi-202.
		member.getJSONArray("unclaims").getJSONObject(0).put("completionTime", -4 * 24 * 3600);
		host.serveFile("member.json", member.toString());
		host.initConnected();
		Host.idleUntil(() -> dm.getPoints() == 120 && dm.getUnclaimCount() == 1);
		assertEquals("cpi-202", dm.getUnclaim(0).getSource());
	}

	@Test
	public void commandsActOnTheSharedData() throws Exception {
		host.initConnected();
		Host.idleUntil(() -> dm.getUnclaimCount() == 2);

		// The profile command must reach both PrefManager's member ID and the database's token.
		dm.setMemberProfile("m-9", "m9@example.com", "tok", 120);
		Host.idleUntil(() -> "m-9".equals(PrefManager.getInstance().getMemberID()));
		assertEquals("tok", DBManager.getInstance().getMemberInfo("token"));

		// The reward is claimed at the server, then the app drops it.
		I2WService2.request(I2WConfig.API_DOMAIN + "/api/2/Claim", new JSONObject().put("source", dm.getUnclaim(0).getSource()));
		// After the server has taken the claim, dropping the reward locally leaves one unclaim in
		// the file and in DataManager; the points then reach 150, that is 120 plus the 30 of the
		// claimed reward.
		dm.removeUnclaim(dm.getUnclaim(0));
		Host.idleUntil(() -> unclaimsInFile() == 1 && dm.getUnclaimCount() == 1);
		Host.idleUntil(() -> dm.getPoints() == 150);

		JSONObject campaign = new JSONObject(new String(java.nio.file.Files.readAllBytes(
				new java.io.File(host.data, "api/1/Campaigns/101.json").toPath()))).getJSONArray("items").getJSONObject(0);
		// The first item of campaign 101's served file, with the app ID added, is tracked as a
		// campaign event; it must yield one engage history row for its package with an engage time
		// of 60.
		I2WAPI.getInstance().trackEvent("campaign", campaign.put("aid", Host.APP_ID));
		Host.idleUntil(() -> DBManager.getInstance().getEngageHistory().size() == 1);
		EngageHistory eh = DBManager.getInstance().getEngageHistory().get(0);
		assertEquals("com.example.puzzle", eh.getPackageName());
		assertEquals(60, eh.getEngageTime());
	}

	/**
	 * Makes the ActivityManager shadow report the given package as the one foreground process.
	 */
	private void foreground(String packageName) {
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(packageName, 1000, new String[] { packageName });
		p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		ActivityManager am = (ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Collections.singletonList(p));
	}

	@Test
	public void foregroundAppIsUploadedAsAnEngageOnceAndCompletesItsCampaign() throws Exception {
		// The database is set up and given a history row for the package before the service
		// starts, so the gather finds a campaign to complete once the package is in the
		// foreground.
		DBManager.getInstance().init(host.app);
		DBManager.getInstance().addEngageHistory("com.example.puzzle", 101, 1, 0);
		foreground("com.example.puzzle");
		host.initConnected();
		// The real sleep lets the sampled engage span at least 1000 ms of wall time; the looper is
		// then run 5 s so the service's timed work fires.
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(DBManager.getInstance().getEngageHistory().get(0).isCompleted());

		// With the server stopped, the gather keeps the engage stored rather than losing it.
		host.server.stop();
		host.app.sendBroadcast(new Intent(I2WConstants.ACTION_GATHER_INFO));
		Host.drainWorker();
		assertEquals(1, DBManager.getInstance().getStoredEngages().size());

		host.startServer();
		// Once the server is back, the next gather uploads the stored engage and clears the store,
		// which then reads null.
		host.app.sendBroadcast(new Intent(I2WConstants.ACTION_GATHER_INFO));
		JSONObject upload = host.awaitRequest(ENGAGES, r -> true);
		JSONObject engage = upload.getJSONArray("engages").getJSONObject(0);
		assertEquals("com.example.puzzle", engage.getString("pkg"));
		long start = engage.getLong("start");
		assertTrue(engage.getLong("end") - start >= 1000);
		Host.idleUntil(() -> DBManager.getInstance().getStoredEngages() == null);

		// A different foreground app and another gather check that the uploaded engage, found by
		// its start time, is not sent a second time.
		foreground("com.example.other");
		host.app.sendBroadcast(new Intent(I2WConstants.ACTION_GATHER_INFO));
		Host.drainWorker();
		// A later upload may hold an engage sampled since, never this one again.
		assertTrue(host.server.received(ENGAGES).stream().skip(1)
				.noneMatch(r -> r.optJSONArray("engages").toString().contains("\"start\":" + start)));
	}

	@Test
	public void appInstalledAndRemovedAgainIsBlockedAndItsCampaignDropped() throws Exception {
		host.initConnected();
		DBManager db = DBManager.getInstance();
		db.addEngageHistory("com.example.puzzle", 101, 60, 0);
		android.net.Uri pkg = android.net.Uri.parse("package:com.example.puzzle");
		// The add broadcast records the install; the remove that follows must block the package
		// and drop its engage and install history.
		host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, pkg));
		Host.idleUntil(() -> db.getInstallHistory().contains("com.example.puzzle"));
		host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, pkg));
		Host.idleUntil(() -> db.getBlocklist().contains("com.example.puzzle"));
		assertTrue(db.getEngageHistory().isEmpty());
		assertTrue(db.getInstallHistory().isEmpty());
	}

	@Test
	public void installedPackagesAreUploadedOnce() throws Exception {
		host.initConnected();
		JSONObject upload = host.awaitRequest("/api/packages", r -> true);
		assertTrue(upload.getJSONArray("packages").toString().contains(host.app.getPackageName()));
		// Starting the service a second time and draining its worker must send no second package
		// upload.
		host.startService();
		Host.drainWorker();
		assertEquals(1, host.server.received("/api/packages").size());
	}
}
