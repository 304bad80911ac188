/*
 * Public singleton a host app calls to start the SDK and send events to the shared I2WService2.
 * init readies the managers once and hooks ACRA crash reports when the app allows it. It also
 * listens for profile and unclaim broadcasts, and on its own HandlerThread it builds the I2WClient
 * and starts the service. trackEvent sends straight to the service while connected and otherwise
 * stores the event through DBManager. onConnected drains those stored events and then asks for
 * campaigns, and the reply in onMessageReply replaces mCampaigns. The instance lock guards
 * mClient, sending tied to mConnected, and mCampaigns.
 */
package com.torrobex.sdk;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.manager.DBManager;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.manager.NotificationHelper;
import com.torrobex.sdk.manager.PrefManager;
import com.torrobex.sdk.manager.PropertyManager;
import com.torrobex.sdk.model.CampaignProfile;
import com.torrobex.sdk.model.StoredEvent;
import com.torrobex.sdk.model.StoredNotification;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.StringTool;

import java.util.ArrayList;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's public entry point in a host app. init starts and binds the shared I2WService2
 * through an I2WClient; events go to the service, and wait in the AppEvent table while the
 * service is not connected.
 */
public class I2WAPI implements I2WClient.I2WMessageHandler, I2WClient.I2WClientStateHandler {

	/**
	 * Legacy push intents: the register request goes to the push package, and the answer comes
	 * back as a REGISTRATION broadcast.
	 */
	static final String GCM_REGISTER_ACTION = "com.google.android.c2dm.intent.REGISTER";
	static final String GCM_PACKAGE = "com.google.android.gsf";
	static final String GCM_REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";

	/** Push message types that handleMessage takes besides the refresh actions. */
	static final String MESSAGE_TYPE_NOTIFICATION = "notification";

	/**
	 * Created lazily; getInstance is synchronized on the class, so only one instance is ever made.
	 */
	private static I2WAPI mInstance = null;

	public static synchronized I2WAPI getInstance() {
		if (mInstance == null) {
			mInstance = new I2WAPI();
		}
		return mInstance;
	}

	/**
	 * Holds the application context. A non-null value marks init as done, and a second init
	 * returns at once.
	 */
	private Context mContext = null;
	private I2WClient mClient = null;
	private Handler mClientHandler = null;
	/**
	 * Volatile because onDisconnected writes it without holding the instance lock.
	 */
	private volatile boolean mConnected = false;
	private BroadcastReceiver mGCMReceiver = null;
	/**
	 * Replaced as a whole in onMessageReply and copied out by getCampaigns, so callers never share
	 * it.
	 */
	private ArrayList<CampaignProfile> mCampaigns = new ArrayList<CampaignProfile>();

	private I2WAPI() {
	}

	public synchronized void init(Context ctx) {
		if (mContext != null) {
			return;
		}
		// The application context keeps the singleton from holding on to whatever activity called
		// init.
		mContext = ctx.getApplicationContext();

		// The managers are ready before the receiver below and before the client thread, and both
		// call into DataManager and DBManager.
		PropertyManager.getInstance().init(mContext);
		PrefManager.getInstance().init(mContext);
		DataManager.getInstance().init(mContext);
		DBManager.getInstance().init(mContext);

		try {
			// ACRA.init or the Application cast can throw. The catch leaves crash reports off and
			// lets init carry on.
			ACRA.init((Application) mContext);
			ACRA.getErrorReporter().setReportSender(new I2WReportSender(mContext));
		} catch (Exception e) {
			L.e("Crash reports are off, the host app does not set up ACRA : %s", e.toString());
		}

		AssetsManager.getInstance().preloadResImage();

		// The service tells every app when the member's shared files change.
		IntentFilter updates = new IntentFilter(I2WConstants.ACTION_PROFILE_UPDATE);
		updates.addAction(I2WConstants.ACTION_UNCLAIM_UPDATE);
		mContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				// A profile update re-reads the profiles. The only other action in the filter is
				// the unclaim update, which re-reads the unclaims.
				if (I2WConstants.ACTION_PROFILE_UPDATE.equals(intent.getAction())) {
					DataManager.getInstance().syncProfiles();
				} else {
					DataManager.getInstance().updateUnclaims();
				}
			}
		}, updates);

		// I2WClient needs a Looper of its own for its handler.
		HandlerThread thread = new HandlerThread(I2WConstants.I2W_PRE_THEAD_NAME + "client");
		thread.start();
		mClientHandler = new Handler(thread.getLooper());
		// The client is built under the instance lock because trackEvent and onConnected read
		// mClient under it. Until this runs, mConnected stays false and events go to the database.
		mClientHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (I2WAPI.this) {
					mClient = new I2WClient(mContext, I2WAPI.this, I2WAPI.this);
					mClient.startService();
				}
			}
		});
	}

	public String getSDKVersion() {
		return StringTool.convertToVersionName(I2WSDKVersion.VERSION);
	}

	public void checkService() {
		if (mClientHandler == null) {
			return;
		}
		// Posted to the same looper as init's client creation, so it runs after that. The null
		// check covers a client that was never built.
		mClientHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mClient != null) {
					mClient.startService();
				}
			}
		});
	}

	public void trackEvent(String name) {
		trackEvent(name, null);
	}

	public void trackEvent(String name, JSONObject props) {
		// The props become a string so that the same value can either be sent or stored in the
		// AppEvent table.
		String param = props == null ? null : props.toString();
		synchronized (this) {
			// A failed send while connected falls through and stores the event. Before init,
			// mContext is null and the event is dropped.
			if (mConnected && mClient.sendMessage(encode(name, param))) {
				return;
			}
			if (mContext != null) {
				DBManager.getInstance().addStoredEvent(name, param);
			}
		}
	}

	public void trackInstallReferrer(String referrer) {
		try {
			JSONObject props = new JSONObject();
			props.put("referrer", referrer);
			trackEvent("install_referrer", props);
		} catch (Exception e) {
			L.e("Failed to track install referrer : %s", e.toString());
		}
	}

	/**
	 * Asks the push service for a registration id once, with the sender id given in the app's
	 * I2WAPI_PID meta-data (else I2WConfig.GCM_SENDER_ID). The id is handed to the service, which
	 * registers it with the server as "pid".
	 */
	public void registerGCM(String senderID) {
		// The registered flag is set only when an id arrives, so failed attempts can be repeated.
		if (mContext == null || PrefManager.getInstance().isGCMRegistered()) {
			return;
		}
		// The sender id falls back first to the app's property and then to
		// I2WConfig.GCM_SENDER_ID.
		if (StringTool.isNullEmpty(senderID)) {
			senderID = PropertyManager.getInstance().getPushID();
		}
		if (StringTool.isNullEmpty(senderID)) {
			senderID = I2WConfig.GCM_SENDER_ID;
		}

		// One receiver waits for the answer, however often the request is sent again.
		if (mGCMReceiver == null) {
			mGCMReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context ctx, Intent intent) {
					String regID = intent.getStringExtra("registration_id");
					// On an error the receiver stays registered, so the answer to a later retry
					// still reaches it.
					if (StringTool.isNullEmpty(regID)) {
						L.e("Push registration failed : %s", intent.getStringExtra("error"));
						return;
					}
					ctx.unregisterReceiver(this);
					mGCMReceiver = null;
					PrefManager.getInstance().setGCMRegistered(true);
					try {
						JSONObject props = new JSONObject();
						props.put(I2WConstants.REGISTER_APP_PUSH_ID, regID);
						// Goes through trackEvent, so a push id that arrives while the service is
						// away is queued like any event.
						trackEvent(I2WService2.EVENT_REGISTER, props);
					} catch (Exception e) {
						L.e("Failed to hand on the push id : %s", e.toString());
					}
				}
			};
			// The answer is broadcast by another package, so the receiver has to be exported to
			// receive it.
			mContext.registerReceiver(mGCMReceiver, new IntentFilter(GCM_REGISTRATION_ACTION), Context.RECEIVER_EXPORTED);
		}

		Intent intent = new Intent(GCM_REGISTER_ACTION).setPackage(GCM_PACKAGE);
		// The PendingIntent names the calling package to the push service; FLAG_IMMUTABLE is
		// required by newer Android releases.
		intent.putExtra("app", PendingIntent.getBroadcast(mContext, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra("sender", senderID);
		mContext.startService(intent);
	}

	/**
	 * A push message: "notification" (data {"title","message"}) is kept in the Notification table
	 * and shown; the I2WConstants refresh actions (ACTION_CAMPAIGN_REFRESH, ACTION_PROFILE_UPDATE,
	 * ACTION_UNCLAIM_UPDATE) are broadcast for whoever keeps that data.
	 */
	public void handleMessage(String type, String data) {
		if (MESSAGE_TYPE_NOTIFICATION.equals(type)) {
			try {
				// A missing title or message becomes an empty string through optString; bad JSON
				// is logged and nothing is shown.
				JSONObject msg = new JSONObject(data);
				DBManager db = DBManager.getInstance();
				db.addNotification(PropertyManager.getInstance().getAppID(), msg.optString("title"),
						msg.optString("message"));
				showNotifications();
			} catch (Exception e) {
				L.e("Failed to show push notification : %s", e.toString());
			}
		} else if (I2WConstants.ACTION_CAMPAIGN_REFRESH.equals(type) || I2WConstants.ACTION_PROFILE_UPDATE.equals(type)
				|| I2WConstants.ACTION_UNCLAIM_UPDATE.equals(type)) {
			// The type itself is the broadcast action, so profile and unclaim updates reach the
			// receiver registered in init.
			mContext.sendBroadcast(new Intent(type));
		} else {
			L.w("Unknown push message type : %s", type);
		}
	}

	private void showNotifications() {
		DBManager db = DBManager.getInstance();
		// The launch intent is null for a package without a launcher activity; the notification is
		// then shown with no tap action.
		Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		PendingIntent pi = launch == null ? null
				: PendingIntent.getActivity(mContext, 0, launch, PendingIntent.FLAG_IMMUTABLE);
		// Stays -1 when no notification is stored, so nothing is removed.
		int last = -1;
		for (StoredNotification n : db.getStoredNotification()) {
			NotificationHelper.notify(mContext, n.getTitle(), n.getMessage(), true, true, false, pi);
			last = n.getID();
		}
		if (last != -1) {
			db.removeStoredNotification(last);
		}
	}

	/**
	 * Builds {name, param}, parsing param back into an object so it is nested rather than quoted.
	 * Bad JSON yields null.
	 */
	private static String encode(String name, String param) {
		try {
			JSONObject msg = new JSONObject();
			msg.put(I2WConstants.SDK_MSG_NAME, name);
			if (param != null) {
				msg.put(I2WConstants.SDK_MSG_PARAM, new JSONObject(param));
			}
			return msg.toString();
		} catch (Exception e) {
			L.e("Failed to encode event %s : %s", name, e.toString());
			return null;
		}
	}

	/** The ready campaigns the service handed over, for the ad screen. */
	public synchronized ArrayList<CampaignProfile> getCampaigns() {
		// A copy, so callers can add to it; I2WAdActivity appends two pages without touching the
		// held list.
		return new ArrayList<CampaignProfile>(mCampaigns);
	}

	/** Asks the service for its ready campaigns, telling it which ones the ad screen showed. */
	void requestCampaigns(ArrayList<CampaignProfile> shown) {
		try {
			JSONArray ids = new JSONArray();
			for (CampaignProfile cp : shown) {
				ids.put(cp.getID());
			}
			JSONObject param = new JSONObject();
			param.put("shown", ids);
			synchronized (this) {
				if (mConnected) {
					mClient.sendMessage(encode(I2WService2.REQUEST_CAMPAIGNS, param.toString()), I2WService2.MSG_CAMPAIGNS);
				}
			}
		} catch (Exception e) {
			L.e("Failed to ask for campaigns : %s", e.toString());
		}
	}

	@Override
	public void onMessageReply(Message msg) {
		if (msg.what == I2WService2.MSG_CAMPAIGNS) {
			Bundle b = msg.getData();
			// Bundle needs the class loader to unparcel CampaignProfile objects.
			b.setClassLoader(CampaignProfile.class.getClassLoader());
			ArrayList<CampaignProfile> campaigns = b.getParcelableArrayList("campaigns");
			synchronized (this) {
				// A null list becomes an empty one, so getCampaigns never hands out null.
				mCampaigns = campaigns == null ? new ArrayList<CampaignProfile>() : campaigns;
			}
			// The images preload outside the lock, from a copy of the new list.
			AssetsManager.getInstance().preLoadCampaingImages(getCampaigns());
		} else if (msg.what == I2WService2.MSG_CAMPAIGNS_READY) {
			// The service has new campaigns ready; none are marked shown in this request.
			requestCampaigns(new ArrayList<CampaignProfile>());
		}
	}

	/** Sends the events kept while the service was away, oldest first. */
	@Override
	public synchronized void onConnected() {
		mConnected = true;
		DBManager db = DBManager.getInstance();
		StoredEvent evt;
		// Each event is removed only after its send succeeds. The first failure stops the loop and
		// leaves that event and later ones for the next connection.
		while ((evt = db.getStoredEvent()) != null) {
			if (!mClient.sendMessage(encode(evt.getName(), evt.getParam()))) {
				break;
			}
			db.removeStoredEvent(evt.getID());
		}
		requestCampaigns(new ArrayList<CampaignProfile>());
	}

	@Override
	public void onDisconnected() {
		// From here on, trackEvent stores events instead of sending them.
		mConnected = false;
	}
}
