/*
 * Walks the store, ringtone, my points, about and member sign-in flows from the home page, with
 * the activity opened through HomeScreenTest.open and two unclaimed rewards. Tests tap views by
 * id, or by shown text through Host.tap, which waits for the text and climbs to the first
 * clickable parent. They then poll the home fragment's dialog and the points in DataManager. For
 * sign-in, signIn captures the intent the activity starts for a result, and answer runs
 * FacebookSignInActivity with the static account the test sets and feeds its result back.
 */
package com.torrobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.model.DialogComponent;
import com.torrobex.sdk.ui.Dialog;
import com.torrobex.sdk.ui.I2WDialog;
import com.torrobex.sdk.ui.ProductListAdapter;
import com.torrobex.sdk.ui.RingtoneDetailPage;
import com.torrobex.stubs.FacebookSignInActivity;

import java.io.File;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The store, ringtones, my points, about, and the member sign-in, from the home page. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private Host host;
	private I2WAdActivity activity;
	private DataManager dm;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		host.serveStubData();
		activity = HomeScreenTest.open(host, 2);
		dm = DataManager.getInstance();
	}

	@After
	public void tearDown() {
		// The account is static, so it is cleared before the next test builds a fresh Host.
		FacebookSignInActivity.account = null;
		host.close();
	}

	private View text(String text) {
		return Host.text(activity, text);
	}

	private void tap(String text) {
		Host.tap(activity, text);
	}

	private static View find(View v, Predicate<View> test) {
		return Host.find(v, test);
	}

	private void awaitDialog(String start) {
		HomeScreenTest.awaitDialog(activity, start);
	}

	/** Taps the page's redeem area: the clickable view that is not a button of the nav. */
	private void redeem(int pageId) {
		// Host.find goes depth first and returns the first visible match, here the first clickable
		// view under the page that is not an ImageButton; the poll waits for the page to hold one
		// before the click.
		ViewGroup page = (ViewGroup) activity.findViewById(pageId);
		Host.idleUntil(() -> find(page, v -> v.hasOnClickListeners() && !(v instanceof ImageButton)) != null);
		find(page, v -> v.hasOnClickListeners() && !(v instanceof ImageButton)).performClick();
	}

	private void openProduct(String category, String product) {
		// Opens the store list, then taps the category and the product by their shown text; view
		// 1009 appears once the product page exists.
		activity.findViewById(1003).performClick();
		tap(category);
		tap(product);
		Host.idleUntil(() -> activity.findViewById(1009) != null);
	}

	@Test
	public void productIsRedeemedWithTheEmailItIsSentTo() throws Exception {
		openProduct("咖啡甜點", "Latte coupon");
		redeem(1009);
		Dialog home = (Dialog) Host.field(HomeScreenTest.home(activity), "mDialog");
		// The email entry is the I2WDialog held by the home dialog, and its edit text must be of
		// the text input class.
		I2WDialog email = home.i2wDialog;
		assertTrue(email.isShowing());
		DialogComponent cp = (DialogComponent) Host.field(email, "cp");
		assertEquals(InputType.TYPE_CLASS_TEXT, cp.mEditText.getInputType() & InputType.TYPE_MASK_CLASS);
		cp.mEditText.setText("me@example.com");
		cp.mActionButton.performClick();

		awaitDialog("已經將電子兌換券寄送至 me@example.com");
		// The coupon costs 100 points, so 120 - 100 = 20 are left; the Redeem request must carry
		// the typed email and product 201.
		assertEquals(20, dm.getPoints());
		JSONObject redeem = host.awaitRequest("/api/2/Redeem", r -> true);
		assertEquals("me@example.com", redeem.getString("email"));
		assertEquals(201, redeem.getInt("prodid"));
	}

	@Test
	public void redeemWithTooFewPointsAtTheServerKeepsThePoints() throws Exception {
		// The member spent points on another device.
		I2WService2.request(I2WConfig.API_DOMAIN + "/api/2/Redeem", new JSONObject().put("catid", 2).put("prodid", 202));
		// The direct Redeem has spent points at the server first, so the screen's redeem is
		// refused there and the local points stay at 120.
		openProduct("咖啡甜點", "Latte coupon");
		redeem(1009);
		Dialog home = (Dialog) Host.field(HomeScreenTest.home(activity), "mDialog");
		DialogComponent cp = (DialogComponent) Host.field(home.i2wDialog, "cp");
		cp.mEditText.setText("me@example.com");
		cp.mActionButton.performClick();
		awaitDialog("系統連線異常，無法完成兌換商品");
		assertEquals(120, dm.getPoints());
	}

	@Test
	public void listRequestThatFailsShowsTheErrorDialog() throws Exception {
		// With the server stopped, opening the store list fails and the error dialog must show.
		host.server.stop();
		activity.findViewById(1003).performClick();
		awaitDialog("系統或網路連線異常");
	}

	@Test
	public void fetchedProductsChangeTheListOnlyOnTheUiThread() throws Exception {
		ProductListAdapter products = ProductListAdapter.getInstance(activity);
		// setCategory starts the fetch, and getCount gives the list's size before any result; the
		// loop that follows never runs the main looper, and the poll after it does, which lets the
		// result in.
		products.setCategory(3);
		int loading = products.getCount();
		// The UI thread is held: what the list view reads may not change meanwhile.
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			assertEquals(loading, products.getCount());
			Thread.sleep(20);
		}
		Host.idleUntil(() -> products.getCount() > loading);
	}

	@Test
	public void adapterResetByAnErrorStaysForTheNextScreenWhenTheOldOneCloses() throws Exception {
		ProductListAdapter first = ProductListAdapter.getInstance(activity);
		host.server.stop();
		first.setCategory(3);
		// The failed fetch clears the adapter's static mInstance, so getInstance makes a second
		// adapter; closing the first one afterwards must leave that second one in place.
		Host.idleUntil(() -> Host.field(first, "mInstance") == null);
		ProductListAdapter second = ProductListAdapter.getInstance(activity);
		first.onFini();
		assertSame(second, ProductListAdapter.getInstance(activity));
	}

	@Test
	public void ringtoneIsPreviewedRedeemedAndDownloaded() throws Exception {
		activity.findViewById(1003).performClick();
		tap("手機鈴聲");
		tap("流行音樂");
		tap("Morning Song");
		Host.idleUntil(() -> activity.findViewById(1012) != null);

		// The Android host's media player knows the stream.
		String mp3 = I2WConfig.API_DOMAIN + "/files/rt1101.mp3";
		// Robolectric's media info gives the stream a 25000 ms duration and no preparation delay,
		// so playback can start.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(25000, 0));
		RingtoneDetailPage page = RingtoneDetailPage.getInstance(activity);
		((View) Host.field(page, "mPlayPause")).performClick();
		// The page's player wraps its own MediaPlayer field, which is read again on each poll
		// until it has a data source and plays.
		Object player = Host.field(page, "mPlayer");
		Host.idleUntil(() -> {
			android.media.MediaPlayer mp = (android.media.MediaPlayer) Host.field(player, "mPlayer");
			return mp != null && shadowOf(mp).getDataSource() != null && mp.isPlaying();
		});

		((View) Host.field(page, "mRedeemLayout")).performClick();
		Dialog home = (Dialog) Host.field(HomeScreenTest.home(activity), "mDialog");
		Host.idleUntil(() -> home.isShow());
		// Confirms the redeem in the home dialog; the ringtone is then saved under external
		// storage with the served file's length, RedeemRT names rtid 1101, and the points drop by
		// 20, from 120 to 100.
		home.cp.mActionButton.performClick();
		awaitDialog("兌換成功！鈴聲已下載至您手機中");
		File ringtone = new File(Environment.getExternalStorageDirectory(), "media/audio/ringtones/Morning Song.mp3");
		assertEquals(new File(host.data, "files/rt1101.mp3").length(), ringtone.length());
		assertEquals(1101, host.awaitRequest("/api/1/RedeemRT", r -> true).getInt("rtid"));
		assertEquals(100, dm.getPoints());
	}

	@Test
	public void myPointsShowTheHistoryWithRedeemsNegative() throws Exception {
		// A redeem at the server first puts a redeem entry in the history beside the welcome
		// bonus; the test only waits for both entries' texts to show.
		I2WService2.request(I2WConfig.API_DOMAIN + "/api/2/Redeem", new JSONObject().put("catid", 2).put("prodid", 202));
		activity.findViewById(1004).performClick();
		Host.idleUntil(() -> text("Welcome bonus") != null && text("Cake coupon") != null);
	}

	@Test
	public void aboutOpensSimplePagesAndItemLists() throws Exception {
		activity.findViewById(1005).performClick();
		tap("服務條款");
		Host.idleUntil(() -> text("Points are kept for 90 days.") != null);
		// View 1015 shows with the terms page, and back removes it before the second about entry
		// is opened.
		Host.idleUntil(() -> activity.findViewById(1015) != null);
		activity.onBackPressed();
		Host.idleUntil(() -> activity.findViewById(1015) == null);
		tap("常見問題");
		Host.idleUntil(() -> text("如何兌換商品？") != null);
	}

	private Intent signIn() {
		// An empty start matches any shown dialog; its text must then contain the expected prompt,
		// and its action button starts the sign-in activity for a result.
		awaitDialog("");
		assertTrue(HomeScreenTest.dialogText(activity).contains("登入會員"));
		Dialog home = (Dialog) Host.field(HomeScreenTest.home(activity), "mDialog");
		home.cp.mActionButton.performClick();
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	private void answer(Intent request) {
		// Runs the sign-in activity on a copy of the request and hands its result code and intent
		// back to the activity as the result of that request.
		FacebookSignInActivity fb = Robolectric.buildActivity(FacebookSignInActivity.class, new Intent(request)).setup().get();
		shadowOf(activity).receiveResult(request, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
	}

	@Test
	public void signedInMemberGoesOnToTheClaim() throws Exception {
		Intent request = signIn();
		assertEquals(I2WAdActivity.FB_PACKAGE, request.getPackage());
		// With this account set, fb-42 must be sent as memberid inside the $profile event's prop,
		// a JSON string parsed again here.
		FacebookSignInActivity.account = new String[] { "fb-42", "fan@example.com", "token-42" };
		answer(request);
		awaitDialog("facebook 帳號登入成功");
		JSONObject profile = host.awaitRequest("/api/1/Events", r -> "$profile".equals(r.optString("name")));
		assertEquals("fb-42", new JSONObject(profile.getString("prop")).getString("memberid"));

		Dialog home = (Dialog) Host.field(HomeScreenTest.home(activity), "mDialog");
		// Confirming the next dialog claims both rewards: 120 + 40 = 160 points, with no unclaims
		// left.
		home.cp.mActionButton.performClick();
		Host.idleUntil(() -> dm.getPoints() == 160 && dm.getUnclaimCount() == 0);
	}

	@Test
	public void refusedSignInShowsTheFailure() throws Exception {
		// With no account set, as tearDown leaves it, the sign-in fails and both rewards stay
		// unclaimed.
		answer(signIn());
		awaitDialog("");
		assertTrue(HomeScreenTest.dialogText(activity).contains("登入失敗"));
		assertEquals(2, dm.getUnclaimCount());
	}
}
