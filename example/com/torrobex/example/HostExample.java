package com.torrobex.example;

import com.torrobex.sdk.Host;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.I2WAdActivity;
import com.torrobex.sdk.manager.CampaignManager;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.model.CampaignProfile;
import com.torrobex.sdk.utility.StringTool;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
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

	/** Saves a picture of what the activity shows under target/screens/. */
	static void save(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens", name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved a picture of the ad screen: " + file);
	}


	@Test
	public void run() throws Exception {
		Host host = new Host();
		host.serveStubData();
		try {
			host.initConnected();
			int version = (Integer) Host.field(Host.client(), "mServiceVersion");
			System.out.println("Client connected to I2WService2, service version " + version + " ("
					+ StringTool.convertToVersionName(version) + "), SDK " + I2WAPI.getInstance().getSDKVersion());

			I2WAPI.getInstance().trackEvent("level_up", new JSONObject().put("level", 7));
			JSONObject event = host.awaitRequest("/api/1/Events", r -> "level_up".equals(r.optString("name")));
			System.out.println("The stand-in server received the event: " + event);
			System.out.println("and the registration: " + host.server.received("/api/1/Register").get(0));

			File ddad = new File(Environment.getExternalStorageDirectory(), "ddad");
			Host.idleUntil(() -> I2WAPI.getInstance().getCampaigns().size() == 4
					&& CampaignManager.getInstance().getDroppedCampaign().size() == 1
					&& new File(ddad, "assets/ASSETS_OK").isFile());
			for (CampaignProfile cp : I2WAPI.getInstance().getCampaigns()) {
				System.out.println("I2WAPI holds the ready campaign " + cp.getID() + " (" + cp.getType() + ")");
			}
			System.out.println("The service dropped the expired campaigns " + CampaignManager.getInstance().getDroppedCampaign());
			System.out.println("Creatives in ddad/campaigns: " + Arrays.toString(new File(ddad, "campaigns").list()));
			System.out.println("Theme files in ddad/assets: " + new File(ddad, "assets").list().length);

			DataManager dm = DataManager.getInstance();
			Host.idleUntil(() -> dm.getPoints() == 120 && dm.getUnclaimCount() == 2);
			System.out.println("The member has " + dm.getPoints() + " points and " + dm.getUnclaimCount()
					+ " unclaimed rewards worth " + dm.getUnclaimPoints() + " points");

			I2WAdActivity activity = Robolectric.buildActivity(I2WAdActivity.class).setup().get();
			Host.idleFor(3000);
			save(activity, "home.png");

			// The member claims the two rewards.
			((ViewGroup) activity.findViewById(1017)).getChildAt(0).performClick();
			Host.idleUntil(() -> dm.getPoints() == 160 && dm.getUnclaimCount() == 0);
			Host.idleFor(1500);
			System.out.println("After the claim the member has " + dm.getPoints() + " points");
			save(activity, "claimed.png");

			// Each campaign's page, then the DD channel and EC pages.
			ArrayList<CampaignProfile> campaigns = I2WAPI.getInstance().getCampaigns();
			ViewPager pager = (ViewPager) Host.field(activity, "mPager");
			for (int i = 1; i < pager.getAdapter().getCount(); i++) {
				pager.setCurrentItem(i, false);
				Host.idleFor(1500);
				save(activity, "page" + i + "_" + (i <= campaigns.size() ? campaigns.get(i - 1).getType() : i == campaigns.size() + 1 ? "DDCHANNEL" : "ec") + ".png");
			}
		} finally {
			host.close();
		}
	}
}
