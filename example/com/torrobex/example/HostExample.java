/*
 * Drives the SDK end to end from a host app under Robolectric and saves a PNG of each screen it
 * reaches. A Host object serves the data the SDK fetches and records the requests it gets. run
 * starts the client and checks the tracked and registration requests. It waits for campaigns,
 * assets and points to arrive, then opens I2WAdActivity and walks through sign-in, the claim,
 * every pager page, a store redeem, a ringtone redeem, my points and the about pages. Before each
 * picture a step waits with Host.idleUntil or idleFor, and host.close runs in finally whichever
 * step throws.
 */
package com.torrobex.example;

import com.torrobex.sdk.Host;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.content.Intent;

import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.I2WAdActivity;
import com.torrobex.sdk.manager.CampaignManager;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.model.DialogComponent;
import com.torrobex.sdk.ui.Dialog;
import com.torrobex.sdk.ui.RingtoneDetailPage;
import com.torrobex.sdk.ui.ViewPagerAdapter;
import com.torrobex.stubs.FacebookSignInActivity;
import com.torrobex.sdk.model.CampaignProfile;
import com.torrobex.sdk.utility.StringTool;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import static org.robolectric.Shadows.shadowOf;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A host app under Robolectric (the Android host): it declares its meta-data, lets Android
 * answer bindService with the real I2WService2, and calls I2WAPI.init as a host app does.
 * Run with the README's start command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w384dp-h640dp-xhdpi")
public class HostExample {

	/** Pages that slid out are gone; no screen frame has drawn their last step here. */
	static void settle(View v) {
		// Only a ViewGroup can hold disappearing children, so the recursion stops at leaf views
		// and reaches every descendant of the root.
		if (v instanceof ViewGroup) {
			((ViewGroup) v).clearDisappearingChildren();
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				settle(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	/** Saves a picture of what the activity shows under target/screens/. */
	static void save(Activity activity, String name) throws Exception {
		// The decor view is the whole window: the pager, the page index and the progress overlay
		// all draw into the bitmap.
		View root = activity.getWindow().getDecorView();
		settle(root);
		// The size comes from the laid-out root, so save only works after layout. createBitmap
		// throws on a zero width or height. Under the w384dp-h640dp-xhdpi qualifier, at 2 px per
		// dp, a full-window root is 768 x 1280 px.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory of the run.
		File file = new File("target/screens", name);
		// Creates target/screens when it is missing; the result is ignored, since an existing
		// directory is fine.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved a picture of the ad screen: " + file);
	}


	@Test
	public void run() throws Exception {
		// The served data is set up first. initConnected follows, and the next line reads the
		// client's service version, so the client must exist by then.
		Host host = new Host();
		host.serveStubData();
		try {
			host.initConnected();
			// Reads the client's private field by reflection; the cast unboxes the int the service
			// reported.
			int version = (Integer) Host.field(Host.client(), "mServiceVersion");
			System.out.println("Client connected to I2WService2, service version " + version + " ("
					+ StringTool.convertToVersionName(version) + "), SDK " + I2WAPI.getInstance().getSDKVersion());

			// While connected, I2WAPI sends the event straight to the service. awaitRequest then
			// waits for an Events request whose name is level_up and returns its JSON.
			I2WAPI.getInstance().trackEvent("level_up", new JSONObject().put("level", 7));
			JSONObject event = host.awaitRequest("/api/1/Events", r -> "level_up".equals(r.optString("name")));
			System.out.println("The stand-in server received the event: " + event);
			// get(0) is the first Register request; it throws if none was received.
			System.out.println("and the registration: " + host.server.received("/api/1/Register").get(0));

			File ddad = new File(Environment.getExternalStorageDirectory(), "ddad");
			// Waits for three things together: I2WAPI holds 4 ready campaigns, CampaignManager has
			// dropped 1, and the ASSETS_OK marker exists in ddad/assets on external storage.
			Host.idleUntil(() -> I2WAPI.getInstance().getCampaigns().size() == 4
					&& CampaignManager.getInstance().getDroppedCampaign().size() == 1
					&& new File(ddad, "assets/ASSETS_OK").isFile());
			for (CampaignProfile cp : I2WAPI.getInstance().getCampaigns()) {
				System.out.println("I2WAPI holds the ready campaign " + cp.getID() + " (" + cp.getType() + ")");
			}
			System.out.println("The service dropped the expired campaigns " + CampaignManager.getInstance().getDroppedCampaign());
			System.out.println("Creatives in ddad/campaigns: " + Arrays.toString(new File(ddad, "campaigns").list()));
			// list() returns null for a missing directory; the wait above has already found
			// ASSETS_OK inside assets, so the directory exists.
			System.out.println("Theme files in ddad/assets: " + new File(ddad, "assets").list().length);

			DataManager dm = DataManager.getInstance();
			// The starting balance is 120 points with 2 unclaimed rewards. The claim below reaches
			// 160 with 0 left, so the two rewards are worth 40 together.
			Host.idleUntil(() -> dm.getPoints() == 120 && dm.getUnclaimCount() == 2);
			System.out.println("The member has " + dm.getPoints() + " points and " + dm.getUnclaimCount()
					+ " unclaimed rewards worth " + dm.getUnclaimPoints() + " points");

			// setup runs create, start and resume, so onResume's askForLogin can show the sign-in
			// dialog on the home page.
			I2WAdActivity activity = Robolectric.buildActivity(I2WAdActivity.class).setup().get();
			Host.idleFor(3000);
			save(activity, "home.png");

			// Claiming needs a signed-in member: the home page asks, and the Facebook app (its
			// stand-in, with the device's account) answers.
			Host.idleUntil(() -> Host.text(activity, "登入會員") != null);
			save(activity, "sign_in.png");
			// Item 0 of the adapter is the home page; its private mDialog is the dialog that both
			// the sign-in prompt and the claim results use.
			Dialog dialog = (Dialog) Host.field(((ViewPagerAdapter) Host.field(activity, "mAdapter")).getItem(0), "mDialog");
			// The action button starts the sign-in activity for result. Robolectric records that
			// request instead of launching it, and the next line picks it up.
			dialog.cp.mActionButton.performClick();
			Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
			// The three values come back as user_id, email and access_token, the extras
			// onActivityResult reads.
			FacebookSignInActivity.account = new String[] { "fb-42", "fan@example.com", "token-42" };
			FacebookSignInActivity fb = Robolectric.buildActivity(FacebookSignInActivity.class, new Intent(login)).setup().get();
			// Feeds the result back, so onActivityResult stores the member profile and fans out
			// onFBLoginSuccess to the pages.
			shadowOf(activity).receiveResult(login, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
			Host.idleUntil(() -> Host.text(activity, "facebook 帳號登入成功") != null);
			System.out.println("Signed in; the stand-in received " + host.awaitRequest("/api/1/Events",
					r -> "$profile".equals(r.optString("name"))).getString("prop"));
			// With a signed-in member, the same button now claims the unclaimed rewards: 120 + 40
			// = 160 points.
			dialog.cp.mActionButton.performClick();
			Host.idleUntil(() -> dm.getPoints() == 160 && dm.getUnclaimCount() == 0);
			Host.idleFor(1500);
			System.out.println("After the claim the member has " + dm.getPoints() + " points");
			save(activity, "claimed.png");
			dialog.cp.mActionButton.performClick();

			// Each campaign's page, then the DD channel and EC pages.
			ArrayList<CampaignProfile> campaigns = I2WAPI.getInstance().getCampaigns();
			ViewPager pager = (ViewPager) Host.field(activity, "mPager");
			// Starts at 1 because page 0 is home. The names follow onCreate's order, campaigns,
			// then DDCHANNEL, then ec. With 4 campaigns, page 5 is DDCHANNEL and later pages are
			// ec.
			for (int i = 1; i < pager.getAdapter().getCount(); i++) {
				// false jumps without a smooth scroll, so the shorter idle is enough before the
				// picture.
				pager.setCurrentItem(i, false);
				Host.idleFor(1500);
				save(activity, "page" + i + "_" + (i <= campaigns.size() ? campaigns.get(i - 1).getType() : i == campaigns.size() + 1 ? "DDCHANNEL" : "ec") + ".png");
			}
			pager.setCurrentItem(0, false);
			Host.idleFor(500);

			// The store: categories, products, a product's detail, and its redeem with the e-mail.
			activity.findViewById(1003).performClick();
			Host.tap(activity, "咖啡甜點");
			save(activity, "store_categories.png");
			Host.tap(activity, "Latte coupon");
			save(activity, "store_products.png");
			Host.idleUntil(() -> activity.findViewById(1009) != null);
			Host.idleFor(1000);
			save(activity, "store_product_detail.png");
			ViewGroup detail = (ViewGroup) activity.findViewById(1009);
			// The redeem control is taken as the first view in the detail page that has a click
			// listener and is not an ImageButton.
			Host.find(detail, v -> v.hasOnClickListeners() && !(v instanceof ImageButton)).performClick();
			// The redeem opens a nested dialog under dialog.i2wDialog; its cp holds the e-mail
			// field and the send button.
			DialogComponent email = (DialogComponent) Host.field(dialog.i2wDialog, "cp");
			email.mEditText.setText("fan@example.com");
			email.mActionButton.performClick();
			Host.idleUntil(() -> Host.text(activity, "已經將電子兌換券寄送至") != null);
			System.out.println("Redeemed the latte coupon; the member has " + dm.getPoints() + " points; the stand-in received "
					+ host.server.received("/api/2/Redeem").get(0));
			save(activity, "store_redeemed.png");
			dialog.cp.mActionButton.performClick();
			Host.idleUntil(() -> !dialog.isShow());
			// Presses back once per page and waits until that id is gone before the next press.
			// Each press goes to the pages first, so an open page closes instead of the activity
			// finishing.
			for (int id : new int[] { 1009, 1008, 1007 }) {
				activity.onBackPressed();
				Host.idleUntil(() -> activity.findViewById(id) == null);
			}

			// Ringtones: the music categories, their ringtones, and one downloaded and redeemed.
			activity.findViewById(1003).performClick();
			Host.tap(activity, "手機鈴聲");
			Host.tap(activity, "流行音樂");
			Host.idleUntil(() -> Host.text(activity, "Evening Song") != null);
			Host.idleFor(1000);
			save(activity, "ringtone_list.png");
			Host.tap(activity, "Morning Song");
			Host.idleUntil(() -> activity.findViewById(1012) != null);
			Host.idleFor(1000);
			save(activity, "ringtone_detail.png");
			((View) Host.field(RingtoneDetailPage.getInstance(activity), "mRedeemLayout")).performClick();
			Host.idleUntil(() -> dialog.isShow());
			dialog.cp.mActionButton.performClick();
			Host.idleUntil(() -> Host.text(activity, "兌換成功！鈴聲已下載至您手機中") != null);
			save(activity, "ringtone_redeemed.png");
			// File.length() is 0 for a missing file, so the printed size shows whether the
			// download landed.
			System.out.println("Downloaded " + new File(Environment.getExternalStorageDirectory(), "media/audio/ringtones/Morning Song.mp3")
					.length() + " bytes of Morning Song; the member has " + dm.getPoints() + " points");
			dialog.cp.mActionButton.performClick();
			Host.idleUntil(() -> !dialog.isShow());
			for (int id : new int[] { 1012, 1011, 1010, 1007 }) {
				activity.onBackPressed();
				Host.idleUntil(() -> activity.findViewById(id) == null);
			}

			// My points: the history, with the redeem taken off.
			activity.findViewById(1004).performClick();
			Host.idleUntil(() -> Host.text(activity, "Latte coupon") != null);
			Host.idleFor(1000);
			save(activity, "my_points.png");
			activity.onBackPressed();
			Host.idleUntil(() -> activity.findViewById(1006) == null);

			// About: a simple page, and a category's items.
			activity.findViewById(1005).performClick();
			Host.tap(activity, "服務條款");
			Host.idleFor(1000);
			save(activity, "about_simple.png");
			activity.onBackPressed();
			Host.idleUntil(() -> activity.findViewById(1015) == null);
			Host.tap(activity, "常見問題");
			Host.idleUntil(() -> Host.text(activity, "如何兌換商品？") != null);
			Host.idleFor(1000);
			save(activity, "about_items.png");
		} finally {
			// Runs even when a wait or a cast above throws.
			host.close();
		}
	}
}
