package com.torrobex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrobex.stubs.AdNetworkServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The Android host's part for the tests: the app's manifest meta-data, a mounted external
 * storage, bindService answered with the real I2WService2's binder, and the ad network's
 * stand-in server on 127.0.0.1, where I2WConfig points.
 */
public class Host {
	public static final String APP_ID = "app-1";
	static final int PORT = freePort();

	static {
		System.setProperty("torrobex.api.domain", "http://127.0.0.1:" + PORT);
	}

	public final Application app = RuntimeEnvironment.getApplication();
	public final File data;
	public final AdNetworkServer server;
	public ServiceController<I2WService2> service;

	public Host() throws Exception {
		resetSingletons();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		Bundle meta = new Bundle();
		meta.putString("I2WAPI_KEY", APP_ID);
		meta.putString("I2WAPI_PID", "ID_sender-1");
		pi.applicationInfo.metaData = meta;
		pi.versionCode = 3;
		pi.versionName = "1.3";
		// The device has LINE and the app that the LINE referral campaign is for.
		installApp("jp.naver.line.android");
		installApp("com.example.chat");

		org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", new LegacyMediaStore());

		data = Files.createTempDirectory("stand-in").toFile();
		server = new AdNetworkServer(data);
		startServer();
	}

	public void installApp(String packageName) {
		PackageInfo app = new PackageInfo();
		app.packageName = packageName;
		app.applicationInfo = new android.content.pm.ApplicationInfo();
		app.applicationInfo.packageName = packageName;
		shadowOf(this.app.getPackageManager()).installPackage(app);
	}

	public void startServer() throws Exception {
		for (int i = 0; ; i++) {
			try {
				server.start(PORT);
				return;
			} catch (java.net.BindException e) {
				if (i > 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/** Serves the data files of stubs/data (campaigns, theme assets, lists) from now on. */
	public void serveStubData() throws Exception {
		Path from = Paths.get("stubs/data");
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path to = data.toPath().resolve(from.relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(to);
				} else {
					Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** Puts a data file for the stand-in to serve at the path. */
	public void serve(String path, String json) throws Exception {
		serveFile(path + ".json", json);
	}

	public void serveFile(String name, String json) throws Exception {
		File f = new File(data, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	/** Creates the real service, as Android would, and answers bindService with its binder. */
	public I2WService2 startService() {
		// Android hands a new receiver of the connectivity action its sticky state.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		service = Robolectric.buildService(I2WService2.class).create();
		IBinder binder = service.get().onBind(null);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, I2WService2.class), binder);
		return service.get();
	}

	/** Starts the service and the SDK, and waits for the client's version handshake. */
	public void initConnected() {
		startService();
		I2WAPI.getInstance().init(app);
		idleUntil(() -> client() != null && client().isServiceBound() && connected());
	}

	public static I2WClient client() {
		return (I2WClient) field(I2WAPI.getInstance(), "mClient");
	}

	public static boolean connected() {
		return (Boolean) field(I2WAPI.getInstance(), "mConnected");
	}

	/**
	 * Runs the main looper, as Android would, until the condition holds. It waits 60 s at most:
	 * a chain through the service, the stand-in and back can take that long on a busy machine.
	 */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// The main looper's clock keeps pace with the time the test waits.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The first shown view under v that passes the test. */
	public static View find(View v, Predicate<View> test) {
		if (v.getVisibility() == View.VISIBLE && test.test(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static View text(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), v -> v instanceof TextView
				&& ((TextView) v).getText().toString().contains(text));
	}

	/** Waits for a text to show, then taps it, or the row it is in, as a person would. */
	public static void tap(Activity activity, String text) {
		idleUntil(() -> text(activity, text) != null);
		View v = text(activity, text);
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	/** Runs the main looper for a while, as Android would. */
	public static void idleFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// The main looper's clock keeps pace with the time the test waits.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the stand-in to receive a request at the path that the test accepts. */
	public JSONObject awaitRequest(String path, Predicate<JSONObject> test) {
		JSONObject[] found = { null };
		idleUntil(() -> {
			for (JSONObject r : server.received(path)) {
				if (test.test(r)) {
					found[0] = r;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Waits until the service's worker has done all the work queued so far. */
	public static void drainWorker() {
		shadowOf(Looper.getMainLooper()).idle();
		boolean[] done = { false };
		I2WService2.queue(new I2WService2.Job("test") {
			@Override
			void run() {
				done[0] = true;
			}
		});
		idleUntil(() -> done[0]);
	}

	/** Stops the stand-in even when the work before it fails, so that later tests get the port. */
	public void close() {
		try {
			drainWorker();
		} finally {
			server.stop();
		}
	}

	/** Reads a field of the object or of one of its classes' parents. */
	public static Object field(Object target, String name) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException("no field " + name);
	}

	/**
	 * The device's media store as an app targeting SDK 28 sees it: it takes the file path of what
	 * it registers (Robolectric's own refuses that, as for later targets).
	 */
	public static class LegacyMediaStore extends android.content.ContentProvider {
		public final java.util.List<android.content.ContentValues> inserted = new java.util.ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			inserted.add(values);
			return android.content.ContentUris.withAppendedId(uri, inserted.size());
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** The SDK's singletons live for a process; each test is a new process here. */
	private static void resetSingletons() throws Exception {
		String[] classes = { "com.torrobex.sdk.I2WAPI", "com.torrobex.sdk.manager.DBManager",
				"com.torrobex.sdk.manager.DataManager", "com.torrobex.sdk.manager.PrefManager",
				"com.torrobex.sdk.manager.PropertyManager", "com.torrobex.sdk.manager.CampaignManager",
				"com.torrobex.sdk.I2WUserDataManager", "com.torrobex.sdk.manager.AssetsManager",
				"com.torrobex.sdk.manager.BitmapManager", "com.torrobex.sdk.ui.ProductListAdapter",
				"com.torrobex.sdk.ui.MusicCategoryListAdapter", "com.torrobex.sdk.ui.RingtoneListAdapter",
				"com.torrobex.sdk.ui.AboutCategoryListAdapter", "com.torrobex.sdk.ui.AboutItemListAdapter",
				"com.torrobex.sdk.ui.RingtoneDetailPage" };
		Field acra = org.acra.ACRA.class.getDeclaredField("mApplication");
		acra.setAccessible(true);
		acra.set(null, null);
		for (String name : classes) {
			Field f = Class.forName(name).getDeclaredField("mInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	private static int freePort() {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
