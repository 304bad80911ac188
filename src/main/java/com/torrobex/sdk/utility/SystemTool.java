/*
 * Reads device state through Android: the SDK's folder on external storage, whether that storage
 * is mounted writable or read-only, and whether a package is installed.
 */
package com.torrobex.sdk.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.torrobex.sdk.I2WConfig;

public class SystemTool {

	/** The SDK's shared folder on external storage, ending with '/'. */
	public static String getRootPath() {
		return Environment.getExternalStorageDirectory().getPath() + I2WConfig.SDK_FOLDER;
	}

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isExternalStorageReadOnly() {
		return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
	}

	public static boolean isPackageInstalled(Context ctx, String packageName) {
		try {
			// The lookup throws NameNotFoundException for an absent package, which becomes false;
			// flags 0 asks for no extra package details.
			ctx.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
