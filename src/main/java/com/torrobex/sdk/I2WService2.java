package com.torrobex.sdk;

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
import android.text.TextUtils;

import com.torrobex.sdk.interfaces.MsgObj;
import com.torrobex.sdk.manager.CampaignManager;
import com.torrobex.sdk.manager.DBManager;
import com.torrobex.sdk.manager.FileManager;
import com.torrobex.sdk.manager.MessageCenter;
import com.torrobex.sdk.manager.PrefManager;
import com.torrobex.sdk.manager.PropertyManager;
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

	private Messenger mMessenger = null;
	private MessageCenter mMessageCenter = null;
	private I2WNetworkMonitor mNetworkMonitor = null;
	private final ArrayList<Messenger> mCampaignClients = new ArrayList<Messenger>();

	private final BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			queue(new Job("campaign refresh") {
				@Override
				void run() {
					fetchCampaignQueue();
				}
			});
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		PropertyManager.getInstance().init(this);
		PrefManager.getInstance().init(this);
		DBManager.getInstance().init(this);

		CampaignManager.getInstance().init(this);
		mMessageCenter = new MessageCenter();
		mMessageCenter.registerObserver(CampaignManager.getInstance());
		mMessageCenter.registerObserver(this);
		mMessageCenter.init(this);

		mNetworkMonitor = new I2WNetworkMonitor(this);
		mNetworkMonitor.addHandler(this);

		registerReceiver(mRefreshReceiver, new IntentFilter(I2WConstants.ACTION_CAMPAIGN_REFRESH));

		mMessenger = new Messenger(new IncomingHandler(Looper.getMainLooper()));

		queue(new Job("start") {
			@Override
			void run() {
				register(null);
				fetchCampaignQueue();
				updateAssets();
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

		Message reply = Message.obtain(null, MSG_CAMPAIGNS);
		Bundle b = new Bundle();
		b.putParcelableArrayList("campaigns", cm.getCampaigns());
		reply.setData(b);
		try {
			msg.replyTo.send(reply);
		} catch (Exception e) {
			L.e("Failed to reply campaigns : %s", e.toString());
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
		if (I2WConstants.ACTION_GATHER_INFO.equals(intent.getAction())) {
			queue(new Job("gather") {
				@Override
				void run() {
					fetchCampaignQueue();
					updateAssets();
				}
			});
		}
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
