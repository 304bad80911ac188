package com.torrobex.sdk;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.text.TextUtils;

import com.torrobex.sdk.interfaces.MsgObj;
import com.torrobex.sdk.manager.CampaignManager;
import com.torrobex.sdk.manager.DBManager;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.manager.FileManager;
import com.torrobex.sdk.manager.MessageCenter;
import com.torrobex.sdk.manager.PrefManager;
import com.torrobex.sdk.manager.PropertyManager;
import com.torrobex.sdk.model.CampaignProfile;
import com.torrobex.sdk.model.EngageHistory;
import com.torrobex.sdk.model.StoredEngage;
import com.torrobex.sdk.model.StoredEvent;
import com.torrobex.sdk.utility.HttpHandler;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.StringTool;
import com.torrobex.sdk.utility.SystemTool;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The background service that the SDK's apps share. It answers the clients' version request
 * (202), takes their events (200) and talks to the ad network's server; all server work runs in
 * order on I2WEventWorker.
 */
public class I2WService2 extends Service implements MessageCenter.IMessageObserver,
		I2WNetworkMonitor.I2WNetworkChangeHandler {

	static final int MSG_EVENT = 200;
	/** Typed request from the app and the service's reply: the ready campaigns. */
	static final int MSG_CAMPAIGNS = 201;
	static final int MSG_VERSION = 202;
	/** From the service to the apps that asked for campaigns: new campaigns are ready. */
	static final int MSG_CAMPAIGNS_READY = 203;

	/** The name of the app's campaign request (MSG_CAMPAIGNS). */
	static final String REQUEST_CAMPAIGNS = "$campaigns";

	/** Internal command: the app's push registration id, for the Register request. */
	static final String EVENT_REGISTER = "$register";

	/** Marks the service's own news that a shared file changed, which it need not fetch again. */
	private static final String EXTRA_SAVED = "saved";

	private Messenger mMessenger = null;
	private MessageCenter mMessageCenter = null;
	private I2WNetworkMonitor mNetworkMonitor = null;
	private final ArrayList<Messenger> mCampaignClients = new ArrayList<Messenger>();

	private final BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, final Intent intent) {
			if (intent.getBooleanExtra(EXTRA_SAVED, false)) {
				return;
			}
			queue(new Job(intent.getAction()) {
				@Override
				void run() {
					if (I2WConstants.ACTION_CAMPAIGN_REFRESH.equals(intent.getAction())) {
						fetchCampaignQueue();
					} else {
						fetchMember();
					}
				}
			});
		}
	};

	/** The foreground app being sampled: its package, when it came up and when it was last seen. */
	private final Handler mSampler = new Handler(Looper.getMainLooper());
	private String mEngagePackage = null;
	private long mEngageStart = 0;
	private long mEngageLast = 0;

	private final Runnable mSample = new Runnable() {
		@Override
		public void run() {
			sampleForegroundApp();
			mSampler.postDelayed(this, DBManager.getInstance().getPlatformSamplingInterval() * 1000L);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		PropertyManager.getInstance().init(this);
		PrefManager.getInstance().init(this);
		DataManager.getInstance().init(this);
		DBManager.getInstance().init(this);

		CampaignManager.getInstance().init(this);
		mMessageCenter = new MessageCenter();
		mMessageCenter.registerObserver(CampaignManager.getInstance());
		mMessageCenter.registerObserver(this);
		mMessageCenter.init(this);

		mNetworkMonitor = new I2WNetworkMonitor(this);
		mNetworkMonitor.addHandler(this);

		IntentFilter refresh = new IntentFilter(I2WConstants.ACTION_CAMPAIGN_REFRESH);
		refresh.addAction(I2WConstants.ACTION_PROFILE_UPDATE);
		refresh.addAction(I2WConstants.ACTION_UNCLAIM_UPDATE);
		registerReceiver(mRefreshReceiver, refresh);
		if (((PowerManager) getSystemService(POWER_SERVICE)).isInteractive()) {
			mSampler.post(mSample);
		}

		mMessenger = new Messenger(new IncomingHandler(Looper.getMainLooper()));

		queue(new Job("start") {
			@Override
			void run() {
				register(null);
				fetchCampaignQueue();
				updateAssets();
				fetchMember();
				uploadPackages();
			}
		});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public void onDestroy() {
		mSampler.removeCallbacks(mSample);
		unregisterReceiver(mRefreshReceiver);
		mNetworkMonitor.close();
		mMessageCenter.fini();
		super.onDestroy();
	}

	private class IncomingHandler extends Handler {
		IncomingHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_VERSION) {
				Message reply = Message.obtain(null, MSG_VERSION);
				Bundle b = new Bundle();
				b.putString("version", String.valueOf(I2WSDKVersion.VERSION));
				reply.setData(b);
				try {
					msg.replyTo.send(reply);
				} catch (Exception e) {
					L.e("Failed to reply version : %s", e.toString());
				}
			} else if (msg.what == MSG_CAMPAIGNS) {
				replyCampaigns(msg);
			} else if (msg.what == MSG_EVENT) {
				try {
					JSONObject data = new JSONObject(msg.getData().getString("data"));
					final String name = data.getString(I2WConstants.SDK_MSG_NAME);
					final JSONObject param = data.optJSONObject(I2WConstants.SDK_MSG_PARAM);
					queue(new Job(name) {
						@Override
						void run() {
							onEvent(name, param);
						}
					});
				} catch (Exception e) {
					L.e("Bad event message : %s", e.toString());
				}
			}
		}
	}

	/**
	 * Replies with the ready campaigns, after counting a view for each campaign that the app's ad
	 * screen showed (param "shown"), and tells the app when more become ready.
	 */
	private void replyCampaigns(Message msg) {
		final CampaignManager cm = CampaignManager.getInstance();
		try {
			JSONObject param = new JSONObject(msg.getData().getString("data")).optJSONObject(I2WConstants.SDK_MSG_PARAM);
			JSONArray shown = param == null ? null : param.optJSONArray("shown");
			for (int i = 0; shown != null && i < shown.length(); i++) {
				cm.increaseCampaignViews(shown.getInt(i));
			}
		} catch (Exception e) {
			L.e("Bad campaign request : %s", e.toString());
		}

		synchronized (mCampaignClients) {
			if (!mCampaignClients.contains(msg.replyTo)) {
				mCampaignClients.add(msg.replyTo);
			}
		}
		cm.setCampaignReadyListener(new CampaignManager.CampaignReadyListener() {
			@Override
			public void onCampaignReady() {
				synchronized (mCampaignClients) {
					for (Messenger client : mCampaignClients) {
						try {
							client.send(Message.obtain(null, MSG_CAMPAIGNS_READY));
						} catch (Exception e) {
							L.e("Failed to tell a client of new campaigns : %s", e.toString());
						}
					}
				}
			}
		});

		Message reply = Message.obtain(null, MSG_CAMPAIGNS);
		Bundle b = new Bundle();
		b.putParcelableArrayList("campaigns", cm.getCampaigns());
		reply.setData(b);
		try {
			msg.replyTo.send(reply);
		} catch (Exception e) {
			L.e("Failed to reply campaigns : %s", e.toString());
		}
	}

	/** One piece of the service's server work, run on I2WEventWorker. */
	abstract static class Job implements MsgObj {
		private final String mName;

		Job(String name) {
			mName = name;
		}

		abstract void run();

		@Override
		public boolean proccess() {
			run();
			return true;
		}

		@Override
		public String toString() {
			return "Job[" + mName + "]";
		}
	}

	static void queue(Job job) {
		I2WEventWorker.getInstance().queueI2WEventWorker(job);
	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		if (I2WConstants.ACTION_GATHER_INFO.equals(action)) {
			closeEngage();
			queue(new Job("gather") {
				@Override
				void run() {
					uploadEngages();
					fetchCampaignQueue();
					updateAssets();
					fetchMember();
				}
			});
		} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
			mSampler.removeCallbacks(mSample);
			mSampler.post(mSample);
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			mSampler.removeCallbacks(mSample);
			closeEngage();
		} else if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			onPackageChanged(action, intent.getData().getSchemeSpecificPart());
		}
	}

	/**
	 * A package installed while the SDK runs is kept in InstallHistory. One removed again goes
	 * on the block list, and its campaign's engage history goes.
	 */
	private void onPackageChanged(String action, String packageName) {
		DBManager db = DBManager.getInstance();
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			db.addInstallHistory(packageName);
		} else if (db.getInstallHistory().contains(packageName)) {
			db.removeInstallHistory(packageName);
			db.addBlocklist(packageName);
			db.removeEngageHistory(packageName);
		}
	}

	/**
	 * Notes which app is in the foreground. A run of samples of one app is one engage; a
	 * campaign's engage history is completed once its app has run for the campaign's engage time.
	 */
	private synchronized void sampleForegroundApp() {
		String foreground = null;
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo p : processes == null ? new ArrayList<ActivityManager.RunningAppProcessInfo>() : processes) {
			if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && p.pkgList != null
					&& p.pkgList.length > 0) {
				foreground = p.pkgList[0];
				break;
			}
		}
		DBManager db = DBManager.getInstance();
		if (foreground != null && db.getBlocklist().contains(foreground)) {
			foreground = null;
		}
		long now = System.currentTimeMillis();
		if (foreground == null || !foreground.equals(mEngagePackage)) {
			closeEngage();
			mEngagePackage = foreground;
			mEngageStart = now;
		}
		mEngageLast = now;
		if (foreground == null) {
			return;
		}
		for (EngageHistory eh : db.getEngageHistory()) {
			if (eh.getPackageName().equals(foreground) && !eh.isCompleted()
					&& (mEngageLast - mEngageStart) / 1000 >= eh.getEngageTime()) {
				db.setEngageHistoryCompleted(foreground);
			}
		}
	}

	/** Stores the engage being sampled, if any. */
	private synchronized void closeEngage() {
		if (mEngagePackage != null) {
			DBManager.getInstance().addStoredEngage(mEngagePackage, mEngageStart, mEngageLast);
		}
		mEngagePackage = null;
	}

	/** Uploads the stored engages, and removes them once the server has them. */
	private void uploadEngages() {
		DBManager db = DBManager.getInstance();
		ArrayList<StoredEngage> engages = db.getStoredEngages();
		if (engages == null || engages.isEmpty()) {
			return;
		}
		try {
			JSONArray list = new JSONArray();
			int last = 0;
			for (StoredEngage e : engages) {
				list.put(new JSONObject().put("pkg", e.getPackageName()).put("start", e.getStart()).put("end", e.getEnd()));
				last = Math.max(last, e.getID());
			}
			JSONObject params = identity().put("engages", list);
			if (request(I2WConfig.ENGAGE_URL, params) != null) {
				db.removeStoredEngages(last);
			}
		} catch (Exception e) {
			L.e("Failed to upload engages : %s", e.toString());
		}
	}

	/** Uploads the installed packages once. */
	private void uploadPackages() {
		DBManager db = DBManager.getInstance();
		if (db.getPkgUploaded() == 1) {
			return;
		}
		try {
			JSONArray list = new JSONArray();
			for (PackageInfo pi : getPackageManager().getInstalledPackages(0)) {
				list.put(pi.packageName);
			}
			if (request(I2WConfig.PKGINFO_URL, identity().put("packages", list)) != null) {
				db.setPkgUploaded(true);
			}
		} catch (Exception e) {
			L.e("Failed to upload packages : %s", e.toString());
		}
	}

	/**
	 * Fetches the member's data and writes the shared files the apps' DataManager reads
	 * (member_info, unclaims, SERVER_DIFF_TIME), passes the profile through
	 * DataManager.updateProfile, and tells the apps when something changed.
	 */
	private void fetchMember() {
		FileManager fm = FileManager.getInstance();
		String resp = request(I2WConfig.GET_MEMBER_INFO_URL + "?uid=" + getUID() + "&aid="
				+ PropertyManager.getInstance().getAppID(), null);
		if (resp == null) {
			return;
		}
		try {
			JSONObject res = new JSONObject(resp);
			boolean profileChanged = saveIfChanged(fm.getValidMemberInfoAbsPath(), res.getJSONObject("member").toString());
			boolean unclaimsChanged = saveIfChanged(fm.getValidUnclaimsAbsPath(), res.getJSONArray("unclaims").toString());
			if (res.has("serverTime")) {
				fm.saveData(fm.getServerDiffTImeAbsPath(), String.valueOf(res.getLong("serverTime") - System.currentTimeMillis()));
			}
			String profile = request(I2WConfig.GET_PROFILE_URL + "?uid=" + getUID(), null);
			if (profile != null) {
				DataManager.getInstance().updateProfile(new JSONObject(profile));
			}
			if (profileChanged) {
				sendBroadcast(new Intent(I2WConstants.ACTION_PROFILE_UPDATE).putExtra(EXTRA_SAVED, true));
			}
			if (unclaimsChanged) {
				sendBroadcast(new Intent(I2WConstants.ACTION_UNCLAIM_UPDATE).putExtra(EXTRA_SAVED, true));
			}
		} catch (Exception e) {
			L.e("Bad member info : %s", e.toString());
		}
	}

	private static boolean saveIfChanged(String path, String content) {
		FileManager fm = FileManager.getInstance();
		if (content.equals(fm.getData(path))) {
			return false;
		}
		return fm.saveData(path, content);
	}

	private JSONObject identity() throws Exception {
		return new JSONObject().put(I2WConstants.TRACK_EVENT_UID, getUID()).put(I2WConstants.TRACK_EVENT_AID,
				PropertyManager.getInstance().getAppID());
	}

	/**
	 * Asks the server for this device's campaign queue, reporting the campaigns dropped since the
	 * last ask, and hands it to CampaignManager, which fetches the new ones.
	 */
	private void fetchCampaignQueue() {
		CampaignManager cm = CampaignManager.getInstance();
		ArrayList<Integer> dropped = new ArrayList<Integer>(cm.getDroppedCampaign());
		String url = I2WConfig.CAMPAIGN_QUEUE_URL + "?uid=" + getUID() + "&aid=" + PropertyManager.getInstance().getAppID();
		if (!dropped.isEmpty()) {
			url += "&dropped=" + TextUtils.join(",", dropped);
		}
		String resp = request(url, null);
		if (resp == null) {
			return;
		}
		try {
			cm.getDroppedCampaign().removeAll(dropped);
			cm.syncCampaignList(new JSONObject(resp).getJSONArray("items"));
		} catch (Exception e) {
			L.e("Bad campaign queue : %s", e.toString());
		}
	}

	/**
	 * Checks the theme's version at most once within RESOURCE_GUARD_TIME and, when it is new or
	 * the ASSETS_OK marker is missing, downloads the theme files into ddad/assets/.
	 */
	private void updateAssets() {
		if (!SystemTool.isExternalStorageAvailable()) {
			return;
		}
		DBManager db = DBManager.getInstance();
		FileManager fm = FileManager.getInstance();
		int now = (int) (System.currentTimeMillis() / 1000);
		if (now - db.getVersionByName(I2WConstants.RESOURCE_LAST_UPDATE) < I2WConstants.RESOURCE_GUARD_TIME / 1000) {
			return;
		}
		String resp = request(I2WConfig.RESOURCE_VERSION_URL + "?aid=" + PropertyManager.getInstance().getAppID(), null);
		if (resp == null) {
			return;
		}
		try {
			JSONObject res = new JSONObject(resp);
			int version = res.getInt("version");
			File ok = new File(fm.getAssetsOKAbsPath());
			if (version != db.getVersionByName(I2WConstants.RESOURCE_VERSION_NAME) || !ok.exists()) {
				db.setVersionByName(0, I2WConstants.RESOURCE_STATE);
				ok.delete();
				JSONArray files = res.getJSONArray("files");
				for (int i = 0; i < files.length(); i++) {
					JSONObject file = files.getJSONObject(i);
					if (!download(file.getString("url"), new File(fm.getAssetsAbsPath(), file.getString("name")))) {
						return;
					}
				}
				fm.saveData(ok.getPath(), String.valueOf(version));
				db.setVersionByName(version, I2WConstants.RESOURCE_VERSION_NAME);
				db.setVersionByName(1, I2WConstants.RESOURCE_STATE);
			}
			db.setVersionByName(now, I2WConstants.RESOURCE_LAST_UPDATE);
		} catch (Exception e) {
			L.e("Failed to update the theme : %s", e.toString());
		}
	}

	@Override
	public void onNetworkChanged(Boolean connected, int networkType) {
		if (connected) {
			queue(new Job("network") {
				@Override
				void run() {
					register(null);
					sendStoredEvents();
				}
			});
		}
	}

	private void onEvent(String name, JSONObject param) {
		if (EVENT_REGISTER.equals(name)) {
			register(param.optString(I2WConstants.REGISTER_APP_PUSH_ID));
			return;
		}
		String prop = param == null ? null : param.toString();
		if (postEvent(name, prop)) {
			sendStoredEvents();
		} else {
			DBManager.getInstance().addStoredEvent(name, prop);
		}
		try {
			onCommand(name, param == null ? new JSONObject() : param);
		} catch (Exception e) {
			L.e("Failed to act on %s : %s", name, e.toString());
		}
	}

	/**
	 * The app's commands: "$profile" keeps the member's sign-in and fetches their data;
	 * "$update_points", "$update_firstAD" and "$remove_unclaim" change the shared files so every
	 * app sees the same; a "campaign" event for an app starts its engage history.
	 */
	private void onCommand(String name, JSONObject param) throws Exception {
		FileManager fm = FileManager.getInstance();
		if ("$profile".equals(name)) {
			DBManager db = DBManager.getInstance();
			for (String key : new String[] { "memberid", "email", "token" }) {
				db.setMemberInfo(key, param.optString(key));
			}
			fetchMember();
		} else if ("$update_points".equals(name) || "$update_firstAD".equals(name)) {
			JSONObject member = new JSONObject(fm.getData(fm.getValidMemberInfoAbsPath()));
			if ("$update_points".equals(name)) {
				member.put("points", param.getInt("points"));
			} else {
				member.put("firstAdTime", System.currentTimeMillis());
			}
			if (saveIfChanged(fm.getValidMemberInfoAbsPath(), member.toString())) {
				sendBroadcast(new Intent(I2WConstants.ACTION_PROFILE_UPDATE).putExtra(EXTRA_SAVED, true));
			}
		} else if ("$remove_unclaim".equals(name)) {
			JSONArray unclaims = new JSONArray(fm.getData(fm.getValidUnclaimsAbsPath()));
			JSONArray kept = new JSONArray();
			for (int i = 0; i < unclaims.length(); i++) {
				if (!unclaims.getJSONObject(i).getString("source").equals(param.getString("source"))) {
					kept.put(unclaims.getJSONObject(i));
				}
			}
			if (saveIfChanged(fm.getValidUnclaimsAbsPath(), kept.toString())) {
				sendBroadcast(new Intent(I2WConstants.ACTION_UNCLAIM_UPDATE).putExtra(EXTRA_SAVED, true));
			}
			fetchMember();
		} else if ("campaign".equals(name)) {
			CampaignProfile cp = new CampaignProfile(param);
			if (!StringTool.isNullEmpty(cp.getPackageName())) {
				DBManager.getInstance().addEngageHistory(cp.getPackageName(), cp.getID(), cp.getEngageTime(), 0);
			}
		}
	}

	/** Posts the events kept while the server could not be reached, oldest first. */
	private void sendStoredEvents() {
		DBManager db = DBManager.getInstance();
		StoredEvent evt;
		while ((evt = db.getStoredEvent()) != null && postEvent(evt.getName(), evt.getParam())) {
			db.removeStoredEvent(evt.getID());
		}
	}

	private boolean postEvent(String name, String prop) {
		try {
			JSONObject params = new JSONObject();
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			params.put(I2WConstants.TRACK_EVENT_NAME, name);
			params.put(I2WConstants.TRACK_EVENT_UID, getUID());
			params.put(I2WConstants.TRACK_EVENT_TIME, System.currentTimeMillis());
			params.put(I2WConstants.TRACK_EVENT_AID, PropertyManager.getInstance().getAppID());
			params.put(I2WConstants.TRACK_EVENT_PROPERTIES, prop);
			params.put(I2WConstants.TRACK_EVENT_PKGNAME, getPackageName());
			params.put(I2WConstants.TRACK_EVENT_VCODE, pi.versionCode);
			params.put(I2WConstants.TRACK_EVENT_VNAME, pi.versionName);
			return request(I2WConfig.TRACKING_URL, params) != null;
		} catch (Exception e) {
			L.e("Failed to send event %s : %s", name, e.toString());
			return false;
		}
	}

	/**
	 * Registers the device and this app once, again with "upgrade" when the app's version code
	 * has changed, and whenever the app hands on a push id.
	 */
	private void register(String pushID) {
		DBManager db = DBManager.getInstance();
		PropertyManager pm = PropertyManager.getInstance();
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			boolean registered = db.getPlatformRegisted() == 1;
			boolean upgrade = registered && db.getVersionCode() != pi.versionCode;
			if (registered && !upgrade && StringTool.isNullEmpty(pushID)) {
				return;
			}

			JSONObject params = new JSONObject();
			params.put(I2WConstants.REGISTER_APP_ID, getUID());
			params.put(I2WConstants.REGISTER_APP_APPID, pm.getAppID());
			params.put(I2WConstants.REGISTER_APP_CREATE_TIME, System.currentTimeMillis());
			params.put(I2WConstants.REGISTER_APP_OS_TYPE, I2WConstants.OS_TYPE_ANDROID);
			params.put(I2WConstants.REGISTER_APP_OS_VERSION, pm.getOSVer());
			params.put(I2WConstants.REGISTER_APP_SDK_VERSION, String.valueOf(I2WSDKVersion.VERSION));
			params.put(I2WConstants.REGISTER_APP_VCODE, pi.versionCode);
			params.put(I2WConstants.REGISTER_APP_VNAME, pi.versionName);
			params.put(I2WConstants.REGISTER_APP_IS_UPGRADE, upgrade);
			params.put(I2WConstants.REGISTER_APP_ANDROID_ID, pm.getAndroidID());
			params.put(I2WConstants.REGISTER_APP_MAC, pm.getMAC());
			params.put(I2WConstants.REGISTER_APP_IMEI, pm.getIMEI());
			params.put(I2WConstants.REGISTER_APP_CARRIER, pm.getOperator());
			params.put(I2WConstants.REGISTER_APP_DEVICE_MODEL, pm.getModel());
			params.put(I2WConstants.REGISTER_APP_MANUFACTURER, pm.getManufacturer());
			if (!StringTool.isNullEmpty(pushID)) {
				params.put(I2WConstants.REGISTER_APP_PUSH_ID, pushID);
			}

			if (request(I2WConfig.PLATFORM_REGISTER_URL, params) != null) {
				db.setPlatformRegisted(true);
				db.setVersion(pi.versionCode, pi.versionName == null ? "" : pi.versionName);
				PrefManager.getInstance().setRegistered(true);
			}
		} catch (Exception e) {
			L.e("Failed to register : %s", e.toString());
		}
	}

	/** The device's id, made once and kept in the shared data folder. */
	static synchronized String getUID() {
		FileManager fm = FileManager.getInstance();
		String uid = fm.getData(fm.getValidUIDAbsPath());
		if (StringTool.isNullEmpty(uid)) {
			uid = UUID.randomUUID().toString();
			fm.saveData(fm.getValidUIDAbsPath(), uid);
		}
		return uid;
	}

	/**
	 * Posts a JSON object, or GETs when there is none, and gives the answer; null when the
	 * request fails. It runs on the calling thread.
	 */
	static String request(String url, JSONObject params) {
		try {
			SyncHttpClient client = new SyncHttpClient();
			client.setTimeout(I2WConfig.HTTP_TIMEOUT);
			HttpHandler handler = new HttpHandler();
			if (params == null) {
				client.get(url, handler);
			} else {
				client.post(null, url, new StringEntity(params.toString(), "UTF-8"), "application/json", handler);
			}
			return handler.getResult() ? handler.getResponse() : null;
		} catch (Exception e) {
			L.e("Failed to request %s : %s", url, e.toString());
			return null;
		}
	}

	/** Downloads a file, on the calling thread. */
	static boolean download(String url, final File file) {
		final boolean[] done = { false };
		file.getParentFile().mkdirs();
		new SyncHttpClient().get(url, new BinaryHttpResponseHandler(new String[] { ".*" }) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] data) {
				try (FileOutputStream out = new FileOutputStream(file)) {
					out.write(data);
					done[0] = true;
				} catch (Exception e) {
					L.e("Failed to save %s : %s", file, e.toString());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
				L.e("Failed to download %s : %d", file, statusCode);
			}
		});
		return done[0];
	}
}
