/*
 * Small string checks: null or empty, a simple email pattern tested after trimming, and splitting
 * an int version into four dotted parts.
 */
package com.torrobex.sdk.utility;

import java.util.regex.Pattern;

public class StringTool {
	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	public static boolean isNullEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isRegularEmail(String s) {
		// Trimming lets surrounding spaces pass, and null gives false rather than throwing.
		return s != null && EMAIL.matcher(s.trim()).matches();
	}

	/**
	 * An 8-digit version such as 20010011 reads as major 2, minor 001, patch 00, build 11:
	 * "2.1.0.11".
	 */
	public static String convertToVersionName(int version) {
		return (version / 10000000) + "." + (version / 10000 % 1000) + "." + (version / 100 % 100) + "."
				+ (version % 100);
	}
}
