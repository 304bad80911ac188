package com.torrobex.sdk.utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeFormater {
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/** The time n days after timeMs, in milliseconds. */
	public static long afterNDay(long timeMs, int n) {
		return timeMs + n * DAY;
	}

	/** Whether a record made at timeSec (seconds) is more than days days old. */
	public static boolean isDataExpired(int days, long timeSec) {
		return afterNDay(timeSec * 1000L, days) < System.currentTimeMillis();
	}

	/**
	 * A server time in milliseconds shown on the device's clock: serverDiff is how far the
	 * server's clock runs ahead of the device's.
	 */
	public static String format(long serverDiff, long timeMs) {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date(timeMs - serverDiff));
	}
}
