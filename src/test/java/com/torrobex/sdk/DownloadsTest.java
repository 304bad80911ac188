/*
 * Runs the SDK service with the host's stub data and checks what lands under ddad on external
 * storage: campaign creatives and theme assets. Tests wait on campaign counts, files and server
 * requests. Some drive the work with refresh, gather and connectivity broadcasts.
 */
package com.torrobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.torrobex.sdk.manager.BitmapManager;
import com.torrobex.sdk.manager.CampaignManager;
import com.torrobex.sdk.manager.DBManager;
import com.torrobex.sdk.model.CampaignProfile;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service's downloads: campaigns with their creatives, and the theme assets. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	private Host host;
	private File ddad;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		host.serveStubData();
		// The folder the tests expect campaign files and assets to be written into.
		ddad = new File(Environment.getExternalStorageDirectory(), "ddad");
	}

	@After
	public void tearDown() {
		host.close();
	}

	private static ArrayList<Integer> heldCampaigns() {
		return I2WAPI.getInstance().getCampaigns().stream().map(CampaignProfile::getID)
				.collect(Collectors.toCollection(ArrayList::new));
	}

	@Test
	public void readyCampaignsReachTheAppAndTheExpiredOneIsDropped() throws Exception {
		host.initConnected();
		// Four campaigns become held. The expired 103 is not among them.
		Host.idleUntil(() -> heldCampaigns().size() == 4);
		assertTrue(heldCampaigns().contains(101) && heldCampaigns().contains(102));
		assertTrue(new File(ddad, "campaigns/c101_image.jpg").isFile());
		assertTrue(new File(ddad, "campaigns/c102_icon.png").isFile());
		String image = new File(ddad, "campaigns/c101_image.jpg").getPath();
		Host.idleUntil(() -> BitmapManager.getInstance().isCampaignHasBitmap(image));

		// 103, fetched before 104 and 105, is dropped. The next queue request, the first gather's
		// or this refresh's, tells of it, and no later one does.
		assertEquals(4, CampaignManager.getInstance().getCampaignCount());
		// The refreshed queue lists only 101 and 102, but this test checks only the dropped field
		// of the queue requests.
		host.serve("api/1/CampaignQueues", "{\"items\": [{\"campid\": 101, \"viewed\": 0}, {\"campid\": 102, \"viewed\": 0}]}");
		host.app.sendBroadcast(new Intent(I2WConstants.ACTION_CAMPAIGN_REFRESH));
		host.awaitRequest("/api/1/CampaignQueues", r -> "103".equals(r.optString("dropped")));
		// Draining lets the first refresh finish, so the count taken next includes every queue
		// request it made. The second refresh must add exactly one request, and that request must
		// not carry dropped.
		Host.drainWorker();
		int sent = host.server.received("/api/1/CampaignQueues").size();
		host.app.sendBroadcast(new Intent(I2WConstants.ACTION_CAMPAIGN_REFRESH));
		Host.idleUntil(() -> host.server.received("/api/1/CampaignQueues").size() == sent + 1);
		assertFalse(host.server.received("/api/1/CampaignQueues").get(sent).has("dropped"));
	}

	@Test
	public void creativeThatFailsStaysPendingAndIsRetried() throws Exception {
		// Deleting the served creative makes its download fail. Its bytes are kept so it can be
		// put back later.
		File image = new File(host.data, "files/c101_image.jpg");
		byte[] bytes = Files.readAllBytes(image.toPath());
		image.delete();
		host.initConnected();
		host.awaitRequest("/files/c101_image.jpg", r -> true);
		Host.drainWorker();
		// With 101's image missing no campaign reaches the app at all, and 101 stays not ready in
		// the database.
		assertTrue(heldCampaigns().isEmpty());
		assertFalse(DBManager.getInstance().getCampaignList().stream().filter(c -> c.getID() == 101).findFirst().get().getReady());

		Files.write(image.toPath(), bytes);
		// The fetcher hears a connectivity change only while it waits after its failure; one told
		// before that is lost and its retry comes 60 s later. So the test tells it each second.
		int[] polls = { 0 };
		Host.idleUntil(() -> {
			// idleUntil calls this check repeatedly; every 50th call, the first included, sends a
			// connectivity broadcast.
			if (polls[0]++ % 50 == 0) {
				host.app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
			}
			return heldCampaigns().size() == 4;
		});
	}

	@Test
	public void campaignWhoseProfileFailsDoesNotHoldUpTheOthers() throws Exception {
		// An empty items list for 101's profile makes that fetch fail, and the other three
		// campaigns must still be held.
		host.serve("api/1/Campaigns/101", "{\"items\": []}");
		host.initConnected();
		// As above, the fetcher's wait after each failure is cut short by a connectivity change.
		int[] polls = { 0 };
		Host.idleUntil(() -> {
			if (polls[0]++ % 50 == 0) {
				host.app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
			}
			return heldCampaigns().size() == 3;
		});
		assertFalse(heldCampaigns().contains(101));
	}

	@Test
	public void campaignNoLongerQueuedIsRemovedWithItsFiles() throws Exception {
		host.initConnected();
		Host.idleUntil(() -> heldCampaigns().size() == 4);
		// A queue naming only 102 must, after a refresh, delete 101's image and icon and leave a
		// count of 1.
		host.serve("api/1/CampaignQueues", "{\"items\": [{\"campid\": 102, \"viewed\": 0}]}");
		host.app.sendBroadcast(new Intent(I2WConstants.ACTION_CAMPAIGN_REFRESH));
		Host.idleUntil(() -> !new File(ddad, "campaigns/c101_image.jpg").exists());
		assertFalse(new File(ddad, "campaigns/c101_icon.png").exists());
		assertEquals(1, CampaignManager.getInstance().getCampaignCount());
	}

	@Test
	public void themeAssetsAreDownloadedAndCheckedOnlyOnceWithinTheGuardTime() throws Exception {
		host.initConnected();
		Host.idleUntil(() -> new File(ddad, "assets/ASSETS_OK").isFile());
		// The downloaded folder must hold every served asset plus one entry, since the ASSETS_OK
		// file waited on above is in it too.
		assertEquals(new File(host.data, "assets").list().length, new File(ddad, "assets").list().length - 1);
		assertTrue(new File(ddad, "assets/btn_ok_nm.png").isFile());

		// A gather right after the download must not fetch the assets again.
		host.app.sendBroadcast(new Intent(I2WConstants.ACTION_GATHER_INFO));
		Host.drainWorker();
		assertEquals(1, host.server.received("/api/Assets").size());

		DBManager db = DBManager.getInstance();
		// Moving RESOURCE_LAST_UPDATE back by 2 * 3600 puts it past the guard time, so the next
		// gather must fetch once more.
		db.setVersionByName(db.getVersionByName(I2WConstants.RESOURCE_LAST_UPDATE) - 2 * 3600, I2WConstants.RESOURCE_LAST_UPDATE);
		host.app.sendBroadcast(new Intent(I2WConstants.ACTION_GATHER_INFO));
		Host.drainWorker();
		assertEquals(2, host.server.received("/api/Assets").size());
	}
}
