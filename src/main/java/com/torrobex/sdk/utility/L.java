package com.torrobex.sdk.utility;

import android.util.Log;

import com.torrobex.sdk.I2WConfig;

import java.util.IllegalFormatException;

/**
 * The SDK's logger. Messages below I2WConfig.LOGGER_LEVEL are dropped; a message is only
 * formatted when arguments are given, so text that holds a '%' is logged as it is.
 */
public class L {
	private static final String TAG = "I2W";

	public static void v(String fmt, Object... args) {
		log(I2WConfig.Level.V, TAG, fmt, null, args);
	}

	public static void d(String fmt, Object... args) {
		log(I2WConfig.Level.D, TAG, fmt, null, args);
	}

	public static void d(String tag, String fmt, Object... args) {
		logTagged(I2WConfig.Level.D, tag, fmt, args);
	}

	public static void w(String fmt, Object... args) {
		log(I2WConfig.Level.W, TAG, fmt, null, args);
	}

	public static void w(String tag, String fmt, Object... args) {
		logTagged(I2WConfig.Level.W, tag, fmt, args);
	}

	public static void e(String fmt, Object... args) {
		log(I2WConfig.Level.E, TAG, fmt, null, args);
	}

	public static void e(String tag, String fmt, Object... args) {
		logTagged(I2WConfig.Level.E, tag, fmt, args);
	}

	public static void e(String fmt, Throwable t, Object... args) {
		log(I2WConfig.Level.E, TAG, fmt, t, args);
	}

	/**
	 * Debug line that names its caller (class, method and line), so an empty message still
	 * tells where it came from.
	 */
	public static void dd(String msg) {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		String where = stack.length > 1 ? stack[1].getClassName() + "." + stack[1].getMethodName()
				+ ":" + stack[1].getLineNumber() : "";
		log(I2WConfig.Level.D, TAG, where + " " + msg, null);
	}

	/**
	 * A call such as d("sent %s", text) also lands on the tagged form: a "tag" that holds a
	 * format is taken as the format, and the rest as its arguments. A Throwable last argument is
	 * logged with its stack.
	 */
	private static void logTagged(I2WConfig.Level level, String tag, String fmt, Object... args) {
		Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
		if (tag != null && tag.indexOf('%') != -1) {
			Object[] all = new Object[args.length + 1];
			all[0] = fmt;
			System.arraycopy(args, 0, all, 1, args.length);
			log(level, TAG, tag, t, all);
		} else {
			log(level, tag, fmt, t, args);
		}
	}

	private static void log(I2WConfig.Level level, String tag, String fmt, Throwable t, Object... args) {
		if (level.getValue() < I2WConfig.LOGGER_LEVEL.getValue()) {
			return;
		}
		String msg = fmt;
		if (args != null && args.length > 0) {
			try {
				msg = String.format(fmt, args);
			} catch (IllegalFormatException e) {
				msg = fmt;
			}
		}
		switch (level) {
		case V:
			Log.v(tag, msg, t);
			break;
		case D:
			Log.d(tag, msg, t);
			break;
		case W:
			Log.w(tag, msg, t);
			break;
		default:
			Log.e(tag, msg, t);
			break;
		}
	}
}
