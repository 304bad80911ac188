package com.torrobex.sdk;

/**
 * The SDK's version: major 2, minor 001, patch 01, build 00. Services of an older version
 * (from 20010011 on) are left for this one.
 */
public class I2WSDKVersion {
	public static final int VERSION = 20010100;
}
