/*
 * Drives the ad screen's home page under Robolectric against the local ad network server that Host
 * starts and fills with the stub data. Each test goes through open. It waits for the member data,
 * four campaigns and the service's queued work before it builds the activity. The tests then read
 * private state such as the home fragment's mState and mDialog through Host.field. awaitDialog and
 * dialogText poll the home fragment's dialog, so a dialog is seen only after the main looper has
 * run.
 */
package com.torrobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.ui.AdHomeFragment;
import com.torrobex.sdk.ui.Dialog;
import com.torrobex.sdk.ui.PageIndexView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The ad screen's home page and the claim. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	/**
	 * A new Host per test, whose constructor clears the SDK's singletons; tearDown closes it so
	 * the server's port is free for the next test.
	 */
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		host.serveStubData();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Scans the activity's support fragments for the home fragment and returns null until it has
	 * been added, which open and its callers wait out.
	 */
	static AdHomeFragment home(I2WAdActivity activity) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof AdHomeFragment) {
				return (AdHomeFragment) f;
			}
		}
		return null;
	}

	/**
	 * String.valueOf turns mState into text, so tests compare it with names such as Unclaimed,
	 * Welcome and Normal; it needs home to be non-null, since Host.field calls getClass on its
	 * target.
	 */
	static String state(I2WAdActivity activity) {
		return String.valueOf(Host.field(home(activity), "mState"));
	}

	/**
	 * Opens the ad screen once the member's data and the campaigns are in, and the service's
	 * start (with its first gather) is done, so no fetch from before the test lands during it.
	 */
	static I2WAdActivity open(Host host, int unclaims) {
		host.initConnected();
		DataManager dm = DataManager.getInstance();
		// The unclaim count is passed in because tests serve different member data: 2 with the
		// stub file, 0 when a test serves an empty unclaims list.
		Host.idleUntil(() -> dm.isProfileReady() && dm.getUnclaimCount() == unclaims
				&& I2WAPI.getInstance().getCampaigns().size() == 4);
		// Drains the service's worker so that the fetches queued during start finish before the
		// activity exists.
		Host.drainWorker();
		I2WAdActivity activity = Robolectric.buildActivity(I2WAdActivity.class).setup().get();
		// Checks home first, so state is never read from a null fragment; Unknown is the state
		// before the fragment has settled.
		Host.idleUntil(() -> home(activity) != null && !"Unknown".equals(state(activity)));
		return activity;
	}

	static void awaitDialog(I2WAdActivity activity, String start) {
		// An empty start matches any shown dialog.
		Host.idleUntil(() -> dialogText(activity) != null && dialogText(activity).startsWith(start));
	}

	static String dialogText(I2WAdActivity activity) {
		Dialog dialog = (Dialog) Host.field(home(activity), "mDialog");
		// Null while hidden; otherwise the primary and title texts joined by a bar, so a
		// startsWith check tests the primary text.
		return dialog.isShow() ? dialog.cp.mPrimaryText.getText() + "|" + dialog.cp.mTitleText.getText() : null;
	}

	@Test
	public void homeShowsTheUnclaimedRewardsThePagesAndTheirIndex() throws Exception {
		I2WAdActivity activity = open(host, 2);
		assertEquals("Unclaimed", state(activity));
		TextView info = (TextView) Host.field(home(activity), "mUnclaimInfo");
		// With the stub member data, the 2 unclaimed rewards hold 40 points in all.
		assertTrue(info.getText().toString().startsWith("您尚有 2 筆未領取，共 40 點"));
		ViewPager pager = (ViewPager) Host.field(activity, "mPager");
		assertEquals(7, pager.getAdapter().getCount());
		PageIndexView index = (PageIndexView) Host.field(activity, "mPageIndex");
		// Only VISIBLE children of the index are counted, and that count must match the 7 pages of
		// the pager.
		long shown = java.util.stream.IntStream.range(0, index.getChildCount())
				.filter(i -> index.getChildAt(i).getVisibility() == android.view.View.VISIBLE).count();
		assertEquals(7, shown);
		// The campaigns the screen shows count as viewed at the service.
		Host.idleUntil(() -> com.torrobex.sdk.manager.DBManager.getInstance().getCampaignList().stream()
				.filter(c -> c.getID() == 101).findFirst().get().getViews() == 1);
	}

	@Test
	public void homeStateFollowsTheMemberData() throws Exception {
		// Serving a member with no points and an empty unclaims list, and opening with 0 expected,
		// puts the home in the Welcome state.
		host.serveFile("member.json", "{\"points\": 0, \"unclaims\": []}");
		I2WAdActivity activity = open(host, 0);
		assertEquals("Welcome", state(activity));

		// The welcome leads to the first ad; the member is then past the welcome.
		activity.findViewById(1112).performClick();
		// The tap moves the pager from the welcome page at 0 to item 1.
		assertEquals(1, ((ViewPager) Host.field(activity, "mPager")).getCurrentItem());
		Host.idleUntil(() -> "Normal".equals(state(activity)));
	}

	@Test
	public void dialogShownAgainWhileItFadesOutStays() throws Exception {
		I2WAdActivity activity = open(host, 2);
		Dialog dialog = (Dialog) Host.field(home(activity), "mDialog");
		// Hides whatever dialog open left at once, so the test starts from a hidden dialog.
		dialog.dismissImmediately();
		java.util.Map<String, String> props = new java.util.HashMap<>();
		props.put("TYPE", "0");
		props.put("TEXT1", "first");
		dialog.show(props, null);
		Host.idleFor(500);
		// dismiss starts the fade-out, and the show that follows comes while it runs; after a
		// further 1000 ms the dialog must still show the second text.
		dialog.dismiss();
		props.put("TEXT1", "again");
		dialog.show(props, null);
		Host.idleFor(1000);
		// String.valueOf keeps a null text from throwing, so a hidden dialog fails the assert
		// instead.
		assertTrue(String.valueOf(dialogText(activity)).startsWith("again"));
	}

	@Test
	public void claimMovesTheRewardsToThePoints() throws Exception {
		I2WAdActivity activity = open(host, 2);
		ViewGroup claimLayout = (ViewGroup) activity.findViewById(1017);
		claimLayout.getChildAt(0).performClick();
		DataManager dm = DataManager.getInstance();
		// The claim adds the 40 unclaimed points to the 120 held: 120 + 40 = 160, with no unclaims
		// left.
		Host.idleUntil(() -> dm.getPoints() == 160 && dm.getUnclaimCount() == 0);
		awaitDialog(activity, "點數領取成功");
		// None of the Claim requests the server recorded may carry an error key.
		assertEquals(0, host.server.received("/api/2/Claim").stream().filter(r -> r.has("error")).count());
		Host.idleUntil(() -> "Normal".equals(state(activity)));
	}

	@Test
	public void refusedClaimKeepsTheRewardsAndThePoints() throws Exception {
		I2WAdActivity activity = open(host, 2);
		// Another device claimed the newest reward first.
		I2WService2.request(I2WConfig.API_DOMAIN + "/api/2/Claim", new org.json.JSONObject().put("source", "cpi-201"));
		// The direct request has already claimed cpi-201 at the server, so the screen's own claim
		// is refused; the points stay at 120 and both rewards stay unclaimed.
		ViewGroup claimLayout = (ViewGroup) activity.findViewById(1017);
		claimLayout.getChildAt(0).performClick();
		awaitDialog(activity, "系統連線異常，無法完成點數領取");
		assertEquals(120, DataManager.getInstance().getPoints());
		assertEquals(2, DataManager.getInstance().getUnclaimCount());
	}
}
