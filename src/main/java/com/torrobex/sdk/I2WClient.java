/*
 * Keeps one Messenger connection to a running I2WService2, which may belong to another package,
 * and passes string payloads to it through Android bound-service messaging. startService picks a
 * running instance, or starts and binds its own when none qualify, and each bind schedules one
 * check that retries startService if nothing is bound 3000 ms later. On connection the client asks
 * for the service version and then either reports onConnected or unbinds and remembers that
 * component as too old. Other replies go to I2WMessageHandler, and a typed send that gets no reply
 * within 5000 ms tears the binding down and reports onDisconnected.
 */
package com.torrobex.sdk;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.torrobex.sdk.manager.FileManager;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.StringTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class I2WClient implements ServiceConnection {
	// Handler
	private Context mContext = null;
	private I2WMessageHandler mMsgHandler = null;
	private I2WClientStateHandler mCSHandler = null;

	public I2WClient(Context ctx, I2WMessageHandler handler,
			I2WClientStateHandler csHandler) {
		this.mContext = ctx;
		this.mMsgHandler = handler;
		this.mCSHandler = csHandler;
	}

	public static interface I2WMessageHandler {
		public void onMessageReply(Message msg);
	}

	public static interface I2WClientStateHandler {
		public void onConnected();

		public void onDisconnected();
	}

	/**
	 * Holds components whose version reply fell in the rejected range, so queryServices does not
	 * offer them again; it is cleared once any service passes the version check.
	 */
	private Map<ComponentName, Integer> lowerServiceVersionMap = new HashMap<ComponentName, Integer>();

	/**
	 * Matches running services by class name in any package and returns the eligible ones in the
	 * order getRunningServices lists them; startService binds index 0 when several qualify.
	 */
	private synchronized ArrayList<ComponentName> queryServices() {
		ArrayList<ComponentName> services = new ArrayList<ComponentName>();

		ActivityManager manager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (I2WService2.class.getName().equals(
					service.service.getClassName())) {
				if (I2WConfig.DEBUG_MODE) {
					L.d("kill",
							mContext.getPackageName()
									+ " get Service [%d][%s][%d][%s][%d]",
							service.pid, service.service.getPackageName(),
							service.restarting, service.started, service.flags);
				}

				// only services that are running and were started explicitly
				if (service.pid == 0 || service.restarting != 0
						|| !service.started || (service.flags & 1) != 1) {
					continue;
				}
				
				if (lowerServiceVersionMap.containsKey(service.service)) {
					if (I2WConfig.DEBUG_MODE) {
						L.d("kill",
								" has connect Service before [%d][%s]",
								lowerServiceVersionMap.get(service.service), service.service.getPackageName());
					}
					continue;
				}

				services.add(service.service);
			}
		}

		if (I2WConfig.DEBUG_MODE) {
			L.d("kill", "services size [%d] ", services.size());
		}
		return services;
	}

	/**
	 * Binds with flags 0, so the service must already be running, which is why startService starts
	 * its own copy first. A true result only means the request was accepted; the messenger arrives
	 * later in onServiceConnected.
	 */
	public synchronized boolean bindService(ComponentName name) {
		if (I2WConfig.DEBUG_MODE) {
			L.d("kill",
					mContext.getPackageName() + " Start binding service : %s",
					name);
		}

		try {
			Intent intent = new Intent();
			intent.setComponent(name);

			if (!mContext.bindService(intent, this, 0)) {
				return false;
			}

			// Recorded before the connection arrives so handleOnServiceConnected can ignore
			// callbacks for any other component.
			mBindedServiceName = name;
			checkService();
			return true;
		} catch (SecurityException e) {
			L.e("bindService exception : %s", e, e.toString());
			return false;
		} catch (Exception e) {
			L.e("bindService exception : %s", e, e.toString());
			return false;
		}
	}

	/**
	 * Both fields are cleared even when no messenger is held, so a connection still pending for
	 * the old target is ignored when it arrives.
	 */
	private synchronized void unbindService() {
		if (I2WConfig.DEBUG_MODE) {
			L.d("kill", mContext.getPackageName() + " unbinding service isServiceBound[%s]", isServiceBound());
		}

		if (isServiceBound()) {
			try {
				mContext.unbindService(this);
			} catch (Exception e) {
				L.e("unbindService exception : %s", e, e.toString());
			}
		}

		mServiceMessenger = null;
		mBindedServiceName = null;
	}

	/**
	 * A bind that was accepted but has not yet delivered its binder counts as not bound.
	 */
	public synchronized boolean isServiceBound() {
		if (mServiceMessenger != null) {
			return true;
		}
		return false;
	}

	public synchronized void startService() {
		ArrayList<ComponentName> services = queryServices();

		if (services.size() == 0) {
			if (I2WConfig.DEBUG_MODE) {
				L.d("kill", mContext.getPackageName()
						+ " Starting new service  %s", ".");
			}

			Intent i = new Intent(mContext, I2WService2.class);
			mContext.startService(i);

			ComponentName name = new ComponentName(mContext, I2WService2.class);
			bindService(name);
		} else if (services.size() == 1) {
			if (mBindedServiceName != null
					&& !mBindedServiceName.equals(services.get(0))) {
				if (I2WConfig.DEBUG_MODE) {
					L.d("kill", mContext.getPackageName()
							+ " Unbind previous service : %s", mBindedServiceName);
				}

				unbindService();
				goToBind(services.get(0));

			} else if (mBindedServiceName == null) {
				goToBind(services.get(0));

			} else {
				if (I2WConfig.DEBUG_MODE) {
					L.d("kill", mContext.getPackageName()
							+ " Service already binded to %s", mBindedServiceName);
				}
			}
		} else {
			if (I2WConfig.DEBUG_MODE) {
				L.d("kill", mContext.getPackageName()
						+ " Detect [%d] services exist", services.size());
			}

			unbindService();
			goToBind(services.get(0));
		}
	}

	private void goToBind(ComponentName name) {
		if (!bindService(name)) {
			if (I2WConfig.DEBUG_MODE) {
				L.d("kill", mContext.getPackageName()
						+ " Failed to bind service %s", ".");
			}
		} else {
			if (I2WConfig.DEBUG_MODE) {
				L.d("kill", mContext.getPackageName()
						+ " Bind service success %s", ".");
			}
		}
	}

	public synchronized boolean sendMessage(String encodeMsg) {
		boolean result = false;

		if (mServiceMessenger != null) {
			try {
				if (I2WConfig.DEBUG_MODE) {
					L.d("Client send message : %s", encodeMsg);
				}

				Bundle b = new Bundle();
				b.putString("data", encodeMsg);

				// Untyped sends always use what code 200 and do not arm the no-reply timer;
				// replyTo sends the answer to mHandler.
				Message msg = Message.obtain(null, 200, 0, 0);
				msg.setData(b);
				msg.replyTo = mMessenger;

				mServiceMessenger.send(msg);

				result = true;
			} catch (RemoteException e) {
				L.e("Send message failed : %s", e, e.toString());
			} catch (IllegalStateException e) {
				L.e("Send message failed : %s", e, e.toString());
			} catch (Exception e) {
				L.e("Send message failed : %s", e, e.toString());
			}
		} else {
			if (I2WConfig.DEBUG_MODE) {
				L.e("Service is not bound yet");
			}
		}

		return result;
	}

	/**
	 * Like sendMessage(String), but with the caller's what code and a 5000 ms no-reply timer: a
	 * pending timer is removed first, and any message reaching mHandler cancels it.
	 */
	public synchronized boolean sendMessage(String encodeMsg, int type) {
		boolean result = false;

		if (mServiceMessenger != null) {
			try {
				mHandler.removeCallbacks(messageNotReplayRunnable);

				if (I2WConfig.DEBUG_MODE) {
					L.d("Client send message : %s", encodeMsg);
				}

				Bundle b = new Bundle();
				b.putString("data", encodeMsg);

				Message msg = Message.obtain(null, type, 0, 0);
				msg.setData(b);
				msg.replyTo = mMessenger;

				mServiceMessenger.send(msg);

				// Posted only after the send succeeds, so a failed send returns false without
				// scheduling a restart.
				mHandler.postDelayed(messageNotReplayRunnable, 5000);

				result = true;
			} catch (RemoteException e) {
				L.e("Send message failed : %s", e, e.toString());
			} catch (IllegalStateException e) {
				L.e("Send message failed : %s", e, e.toString());
			} catch (Exception e) {
				L.e("Send message failed : %s", e, e.toString());
			}
		} else {
			if (I2WConfig.DEBUG_MODE) {
				L.e("Service is not bound yet");
			}
		}

		return result;
	}

	private synchronized boolean getServiceVersion() {
		boolean result = false;

		if (mServiceMessenger != null) {
			try {
				// Reset so a stale version is not kept while the what 202 request is pending.
				mServiceVersion = -1;

				Bundle b = new Bundle();

				Message msg = Message.obtain(null, 202, 0, 0);
				msg.setData(b);
				msg.replyTo = mMessenger;

				mServiceMessenger.send(msg);

				result = true;
			} catch (RemoteException e) {
				L.e("[I2WClient] Send get version message failed : %s", e,
						e.toString());
			} catch (IllegalStateException e) {
				L.e("Send message failed : %s", e, e.toString());
			} catch (Exception e) {
				L.e("Send message failed : %s", e, e.toString());
			}
		}

		return result;
	}

	/**
	 * Built with the default constructor, so replies and the delayed checks run on the looper of
	 * the thread that created this client.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (I2WConfig.DEBUG_MODE) {
				L.v("Client handleMessage : %s", msg.what);
			}
			super.handleMessage(msg);

			mHandler.removeCallbacks(messageNotReplayRunnable);

			if (msg.what == 202) {
				Bundle b = msg.getData();
				String versionStr = b.getString("version");

				if (versionStr != null) {
					mServiceVersion = Integer.parseInt(versionStr);
					if (I2WConfig.DEBUG_MODE) {
						L.d("kill",
								"Get service version[%d], client Version[%d]",
								mServiceVersion, I2WSDKVersion.VERSION);
					}

					// check if correct version
					if (mServiceVersion >= 20010011
							&& mServiceVersion < I2WSDKVersion.VERSION) {
						if (I2WConfig.DEBUG_MODE) {
							L.d("kill", "Unbind service %d, %s ",
									mServiceVersion, mBindedServiceName);
						}
						// Must come before unbindService, which clears mBindedServiceName.
						lowerServiceVersionMap.put(mBindedServiceName, mServiceVersion);
						unbindService();
					} else {
						lowerServiceVersionMap.clear();
						
						if (mCSHandler != null) {
							mCSHandler.onConnected();
						}

						if (I2WConfig.DEBUG_MODE) {
							// Turns ComponentName.toString() into a short label: for package a.b
							// it becomes "(a.b_" plus the version name, ")|" and the SDK version,
							// after the class name and braces are removed and slashes become
							// underscores.
							String nowServiceInfo = mBindedServiceName
									+ StringTool
											.convertToVersionName(mServiceVersion)
									+ ")|"
									+ I2WAPI.getInstance().getSDKVersion();
							if (nowServiceInfo
									.indexOf(I2WService2.class.getName()) != -1) {
								nowServiceInfo = nowServiceInfo.replaceAll(
										I2WService2.class.getName(), "");
							}
							if (nowServiceInfo.indexOf("ComponentInfo{") != -1) {
								nowServiceInfo = nowServiceInfo.replaceAll(
										"ComponentInfo\\{", "(");
							}
							if (nowServiceInfo.indexOf("}") != -1) {
								nowServiceInfo = nowServiceInfo.replaceAll(
										"\\}", "");
							}
							if (nowServiceInfo.indexOf("/") != -1) {
								nowServiceInfo = nowServiceInfo.replaceAll(
										"\\/", "_");
							}
							FileManager.getInstance().saveData(
									FileManager.getInstance()
											.getConnectedServiceInfoPath(
													mContext.getPackageName()),
									nowServiceInfo);
						}
					}
				} else {
					if (I2WConfig.DEBUG_MODE) {
						L.d("kill", "Not service version unBindService %s",
								".");
					}
					unbindService();
				}
			} else {
				// Every reply except 202 goes unchanged to the message handler, if one was given.
				if (mMsgHandler != null) {
					mMsgHandler.onMessageReply(msg);
				}
			}
		}
	};

	// Connection information
	private ComponentName mBindedServiceName = null;
	/**
	 * Must stay declared after mHandler, because its initializer reads that field.
	 */
	private Messenger mMessenger = new Messenger(mHandler);
	private Messenger mServiceMessenger = null;
	private int mServiceVersion = -1;

	/**
	 * Posts a single check, not a repeating poll, so it also covers binds that never connect and
	 * services unbound after the version reply.
	 */
	private void checkService() {
		int DELAY_POLLING = 3000;

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isServiceBound()) {
					startService();
				}
			}
		}, DELAY_POLLING);
	}

	private synchronized void handleOnServiceConnected(ComponentName name,
			IBinder service) {

		// Ignores late connections from a binding that was since replaced or cleared.
		if (mBindedServiceName != null && mBindedServiceName.equals(name)) {
			mServiceMessenger = new Messenger(service);
			if (I2WConfig.DEBUG_MODE) {
				L.d("kill", mContext.getPackageName()
						+ " Service connected : %s", name);
			}

			getServiceVersion();
		} else {
			if (I2WConfig.DEBUG_MODE) {
				L.d("kill", mContext.getPackageName()
						+ " out of date ComponentName : %s", name);
			}
		}
	}

	private Runnable messageNotReplayRunnable = new Runnable() {
		@Override
		public void run() {
			handleOnMessageNotReplay();
		}
	};

	private synchronized void handleOnMessageNotReplay() {
		if (I2WConfig.DEBUG_MODE) {
			L.d("kill", "no replay from service ! %s", ".");
		}

		restart();
	}

	private synchronized void handleOnServiceDisconnected(ComponentName name) {
		if (I2WConfig.DEBUG_MODE) {
			L.d("kill",
					mContext.getPackageName()
							+ " Service disconnected : %s,[%s]", name,
					mServiceMessenger != null);
			FileManager.getInstance().saveData(
					FileManager.getInstance().getConnectedServiceInfoPath(
							mContext.getPackageName()),
					"X|" + I2WAPI.getInstance().getSDKVersion());
		}
		mHandler.removeCallbacks(messageNotReplayRunnable);
		restart();
	}

	/**
	 * Unbinding first makes isServiceBound false, so the check posted last calls startService;
	 * onDisconnected fires even if onConnected was never reported.
	 */
	private void restart() {
		unbindService();
		if (mCSHandler != null) {
			mCSHandler.onDisconnected();
		}
		checkService();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		handleOnServiceConnected(name, service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		handleOnServiceDisconnected(name);
	}
}
