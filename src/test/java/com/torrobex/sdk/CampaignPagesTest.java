/*
 * Drives the ad activity under Robolectric with the host's stub data served. Each test finds a
 * campaign's page in the pager, waits until it has a clickable view, and clicks it. It then checks
 * the intent that is started and the campaign event the server receives. Campaign pages sit at
 * their list index plus one, as pagesByCampaign and the position loops assume, with the DD channel
 * at 5 and the EC page at 6. The last test reopens the activity to check that the channel saved
 * earlier is read back.
 */
package com.torrobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.torrobex.sdk.manager.PrefManager;
import com.torrobex.sdk.model.CampaignProfile;
import com.torrobex.sdk.ui.AdAppBasicFragment;
import com.torrobex.sdk.ui.AdAppLineReferralFragment;
import com.torrobex.sdk.ui.AdAppSocialFragment;
import com.torrobex.sdk.ui.AdDDChannelFragment;
import com.torrobex.sdk.ui.AdECFragment;
import com.torrobex.sdk.ui.AdWebRedirectFragment;
import com.torrobex.sdk.ui.Dialog;
import com.torrobex.sdk.ui.PageIndexView;
import com.torrobex.sdk.ui.ViewPagerAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The campaign pages, acting on them, the LINE referral link and the DD channel. */
@RunWith(RobolectricTestRunner.class)
public class CampaignPagesTest {
	private Host host;
	private I2WAdActivity activity;
	private ViewPager pager;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		host.serveStubData();
		activity = HomeScreenTest.open(host, 2);
		pager = (ViewPager) Host.field(activity, "mPager");
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** Swipes to the page and waits until it is built. */
	private Fragment show(int position) {
		pager.setCurrentItem(position);
		Fragment page = ((ViewPagerAdapter) pager.getAdapter()).getItem(position);
		// Waits for a visible view with a click listener, not just for getView, because the tests
		// click whatever clickable finds and a view without one yet would give null there.
		Host.idleUntil(() -> page.getView() != null && clickable(page.getView()) != null);
		return page;
	}

	/**
	 * Depth-first search for the first visible view with a click listener. A hidden view with a
	 * listener is passed over, but its children are still searched. Returns null when none is
	 * found.
	 */
	private static View clickable(View v) {
		if (v.hasOnClickListeners() && v.getVisibility() == View.VISIBLE) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = clickable(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Position 0 is not a campaign page, so campaign i is read from the adapter at i + 1.
	 */
	private Map<Integer, Fragment> pagesByCampaign() throws Exception {
		Map<Integer, Fragment> pages = new HashMap<>();
		ArrayList<CampaignProfile> campaigns = I2WAPI.getInstance().getCampaigns();
		for (int i = 0; i < campaigns.size(); i++) {
			pages.put(campaigns.get(i).getID(), ((ViewPagerAdapter) pager.getAdapter()).getItem(i + 1));
		}
		return pages;
	}

	/**
	 * Matches an Events request named campaign whose prop, itself a JSON string, holds this
	 * campid. A missing or non-JSON prop counts as no match instead of failing the lookup.
	 */
	private JSONObject campaignEvent(int campid) {
		return host.awaitRequest("/api/1/Events", r -> {
			try {
				return "campaign".equals(r.optString("name")) && new JSONObject(r.getString("prop")).getInt("campid") == campid;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void eachCampaignShowsAsItsPageAndSwipingMovesTheIndex() throws Exception {
		Map<Integer, Fragment> pages = pagesByCampaign();
		assertSame(AdAppBasicFragment.class, pages.get(101).getClass());
		assertSame(AdWebRedirectFragment.class, pages.get(102).getClass());
		assertSame(AdAppSocialFragment.class, pages.get(104).getClass());
		assertSame(AdAppLineReferralFragment.class, pages.get(105).getClass());
		ViewPagerAdapter adapter = (ViewPagerAdapter) pager.getAdapter();
		assertTrue(adapter.getItem(5) instanceof AdDDChannelFragment);
		assertTrue(adapter.getItem(6) instanceof AdECFragment);

		// After the swipe to 3, both the page index view and the adapter's nowIdx must follow the
		// pager.
		show(3);
		assertEquals(3, ((PageIndexView) Host.field(activity, "mPageIndex")).getActiveIndex());
		assertEquals(3, adapter.nowIdx);
	}

	@Test
	public void typeTheAdapterDoesNotListFallsBackToTheBasicPage() throws Exception {
		ArrayList<CampaignProfile> list = new ArrayList<>();
		list.add(new CampaignProfile(new JSONObject("{\"campid\": 9, \"type\": \"APP_FB_REFERRAL\"}")));
		ViewPagerAdapter adapter = new ViewPagerAdapter(activity.getSupportFragmentManager(), null, list);
		assertSame(AdAppBasicFragment.class, adapter.getItem(1).getClass());
	}

	@Test
	public void actingOnAnAppPageTracksItAndOpensTheStore() throws Exception {
		// The first click opens the page's dialog, and only its action button starts the store
		// intent.
		int position = I2WAPI.getInstance().getCampaigns().indexOf(I2WAPI.getInstance().getCampaigns().stream()
				.filter(c -> c.getID() == 101).findFirst().get()) + 1;
		Fragment page = show(position);
		clickable(page.getView()).performClick();
		Dialog dialog = (Dialog) Host.field(page, "mDialog");
		assertTrue(dialog.isShow());
		dialog.cp.mActionButton.performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.example.puzzle", store.getDataString());
		// The click must also send a campaign event carrying campid 101.
		campaignEvent(101);
	}

	@Test
	public void actingOnAWebPageTracksItAndOpensItsUrl() throws Exception {
		// Counting up before the check leaves position at the index plus one, the same rule as
		// pagesByCampaign.
		int position = 0;
		for (CampaignProfile cp : I2WAPI.getInstance().getCampaigns()) {
			position++;
			if (cp.getID() == 102) {
				break;
			}
		}
		Fragment page = show(position);
		clickable(page.getView()).performClick();
		// A web page opens its URL straight from the click, with no dialog step as on the app
		// page.
		assertEquals("http://example.com/offer", shadowOf(activity).getNextStartedActivity().getDataString());
		campaignEvent(102);
	}

	/**
	 * Shared by both referral tests: it opens the page and clicks through its dialog, then returns
	 * the page so the caller can read its dialog.
	 */
	private Fragment lineReferralPage() {
		int position = 0;
		for (CampaignProfile cp : I2WAPI.getInstance().getCampaigns()) {
			position++;
			if (cp.getID() == 105) {
				break;
			}
		}
		Fragment page = show(position);
		clickable(page.getView()).performClick();
		Dialog dialog = (Dialog) Host.field(page, "mDialog");
		assertTrue(dialog.isShow());
		dialog.cp.mActionButton.performClick();
		return page;
	}

	@Test
	public void lineReferralSharesTheMembersLinkToLine() throws Exception {
		lineReferralPage();
		// The share is started for a result, so the test waits until one appears before reading
		// its intent.
		Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("jp.naver.line.android", share.getComponent().getPackageName());
		String uid = com.torrobex.sdk.manager.DataManager.getInstance().getUID();
		// The shared text joins a fixed line with the API domain, /r/, the campaign ID and the
		// member's UID.
		assertEquals("Come and play with me: " + I2WConfig.API_DOMAIN + "/r/105/" + uid, share.getStringExtra(Intent.EXTRA_TEXT));
		campaignEvent(105);
	}

	@Test
	public void lineReferralWithoutALinkSaysSo() throws Exception {
		// With the server stopped before the click, the dialog must show the text checked below
		// and no share may be started.
		host.server.stop();
		Fragment page = lineReferralPage();
		Dialog dialog = (Dialog) Host.field(page, "mDialog");
		Host.idleUntil(() -> dialog.isShow() && dialog.cp.mPrimaryText.getText().toString().startsWith("系統或網路連線異常"));
		assertEquals(null, shadowOf(activity).peekNextStartedActivityForResult());
	}

	@Test
	public void ddChannelIsFetchedSavedAndShownOnItsPage() throws Exception {
		// Before any channel is saved the page holds a profile with ID 0. The fetched channel, ID
		// 7, must then reach the preferences.
		AdDDChannelFragment first = (AdDDChannelFragment) show(5);
		assertEquals(0, ((com.torrobex.sdk.model.DDChannelProfile) Host.field(first, "mProfile")).getID());
		Host.idleUntil(() -> PrefManager.getInstance().getLastChannel().contains("\"channelid\":7"));

		// A fresh activity must read channel 7 back from the preferences, open its link on click,
		// and send an event carrying channelid 7.
		activity.finish();
		activity = org.robolectric.Robolectric.buildActivity(I2WAdActivity.class).setup().get();
		I2WAdActivity again = activity;
		pager = (ViewPager) Host.field(again, "mPager");
		AdDDChannelFragment page = (AdDDChannelFragment) show(5);
		com.torrobex.sdk.model.DDChannelProfile channel = (com.torrobex.sdk.model.DDChannelProfile) Host.field(page, "mProfile");
		assertEquals(7, channel.getID());
		clickable(page.getView()).performClick();
		assertEquals("http://example.com/game-news", shadowOf(again).getNextStartedActivity().getDataString());
		host.awaitRequest("/api/1/Events", r -> r.optString("prop").contains("\"channelid\":7"));
	}
}
