/*
 * Holds shared constants for the SDK: payload keys for messages, platform data, app registration
 * and event tracking, OS and network type codes, the database file and table names, version and
 * resource entry names, a one-hour window, broadcast action strings and a day count.
 * Package-private constants are visible only inside com.torrobex.sdk, while the public ones can
 * also be read from other packages. Every value is a compile-time constant.
 */
package com.torrobex.sdk;

public class I2WConstants {

	//Message format
	static final String SDK_MSG_NAME					= "name";
	static final String SDK_MSG_PARAM					= "param";
	
	//OS TYPE
	static final String OS_TYPE_ANDROID					= "1";
	static final String OS_TYPE_IOS						= "2";
	static final String OS_TYPE_WP						= "3";
	
	/**
	 * Network type codes run from 0 to 9. I2WNetworkMonitor reports -1, outside this range, when
	 * there is no active network, and otherwise passes the platform's own getType() value through
	 * unchanged.
	 */
	public static final int NETWORK_TYPE_NONE			= 0;
	public static final int NETWORK_TYPE_WIFI			= 1;
	public static final int NETWORK_TYPE_3G				= 2;
	public static final int NETWORK_TYPE_MMS			= 3;
	public static final int NETWORK_TYPE_SUPL			= 4;
	public static final int NETWORK_TYPE_DUN			= 5;
	public static final int NETWORK_TYPE_WIMAX			= 6;
	public static final int NETWORK_TYPE_BLUETOOTH		= 7;
	public static final int NETWORK_TYPE_DUMMY			= 8;
	public static final int NETWORK_TYPE_ETHERNET		= 9;
	
	
	/**
	 * Short payload keys, with the trailing comment on each giving the Java type of its value. The
	 * same short strings recur in the REGISTER_APP_ group, so both payloads name these fields
	 * alike.
	 */
	static final String  PLATFORM_UID					= "uid";	//String
	static final String  PLATFORM_CREATE_TIME			= "ct";		//Long
	static final String  PLATFORM_OS_TYPE				= "ot";		//String	
	static final String  PLATFORM_OS_VERSION			= "ov";		//String
	static final String  PLATFORM_PROPERTIES			= "props";	//String
	static final String  PLATFORM_ANDROID_ID			= "anid";	//String
	static final String  PLATFORM_MAC					= "mac";	//String
	static final String  PLATFORM_IMEI					= "imei";	//String				
	static final String  PLATFORM_CARRIER				= "cr";		//String
	static final String  PLATFORM_DEVICE_MODEL			= "dm";		//String
	static final String  PLATFORM_MANUFACTURER			= "mf";		//String
	
	/**
	 * This group holds every platform key plus app-level fields: app id, SDK version, version code
	 * and name, upgrade flag and push id. No key string repeats within the group, so each field in
	 * one payload has its own key.
	 */
	static final String REGISTER_APP_ID						= "uid";	///register_app_uid		STRING
	static final String REGISTER_APP_APPID					= "aid";	///register_app_aid		STRING
	static final String REGISTER_APP_CREATE_TIME			= "ct";		///register_app_ct		LONG
	static final String REGISTER_APP_OS_TYPE				= "ot";		///register_app_ot		STRING
	static final String REGISTER_APP_OS_VERSION				= "ov";		///register_app_ov		STRING
	static final String REGISTER_APP_SDK_VERSION			= "sv";		///register_app_sv		STRING
	static final String REGISTER_APP_VCODE					= "vc";		///register_app_vc		INT
	static final String REGISTER_APP_VNAME					= "vn";		///register_app_vn		STRING
	static final String REGISTER_APP_PROPERTIES				= "props";	///register_app_props	STRING
	static final String REGISTER_APP_IS_UPGRADE				= "upgrade";///register_app_upgrade	BOOLEAN
	static final String REGISTER_APP_ANDROID_ID				= "anid";	///register_app_anid	STRING
	static final String REGISTER_APP_MAC					= "mac";	///register_app_mac		STRING
	static final String REGISTER_APP_IMEI					= "imei";	///register_app_imei	STRING
	static final String REGISTER_APP_CARRIER				= "cr";		///register_app_cr		STRING
	static final String REGISTER_APP_DEVICE_MODEL			= "dm";		///register_app_dm		STRING
	static final String REGISTER_APP_MANUFACTURER			= "mf";		///register_app_mf		STRING
	static final String REGISTER_APP_PUSH_ID				= "pid";	///register_app_pid		STRING

	// TRACK EVENT
	static final String TRACK_EVENT_NAME					= "name";	///name		STRING
	static final String TRACK_EVENT_UID						= "uid";	///uid		STRING
	static final String TRACK_EVENT_TIME					= "time";	///time		LONG
	static final String TRACK_EVENT_AID						= "aid";	///aid		STRING
	static final String TRACK_EVENT_PROPERTIES				= "prop";	///prop		STRING
	static final String TRACK_EVENT_PKGNAME					= "pkg";	///pkg		STRING
	static final String TRACK_EVENT_VCODE					= "vc";		///vc		INT
	static final String TRACK_EVENT_VNAME					= "vn";		///vn		STRING
	static final String TRACK_EVENT_AMOUNT					= "amount";	///amount	DOUBLE
	static final String TRACK_EVENT_STORE					= "store";	///store	STRING
	static final String TRACK_EVENT_CURRENCY				= "currency";///currency	STRING

	
	/**
	 * Schema version for the SQLite store. I2WMemoryDBHelper does not use it and passes its own
	 * DUMMY_DB_VERSION instead.
	 */
	static final int	DB_VERSION 					= 6;
	/**
	 * I2WMemoryDBHelper opens this file either by the bare name or under a directory the caller
	 * supplies.
	 */
	public static final String  DB_NAME 					= "I2WAPI.db";
	public static final String  PROFILE_TABLE_NAME 			= "AppProfile";
	public static final String  EVENT_TABLE_NAME 			= "AppEvent";
	public static final String  PLATFORM_TABLE_NAME 		= "Platform";
	public static final String  ENGAGE_TABLE_NAME 			= "Engage";
	public static final String  BLOCKLIST_TABLE_NAME 		= "Blocklist";
	public static final String  CAMPAIGN_TABLE_NAME 		= "Campaign";
	public static final String  VERSION_TABLE_NAME 			= "Version";
	public static final String  CAMPAIGN_FETCH_TABLE_NAME 	= "CampaignFetch";
	public static final String  NOTIFICATION_TABLE_NAME 	= "Notification";
	public static final String  MEMBER_TABLE_NAME   		= "Member";
	public static final String  ENGAGE_HISTORY_TABLE_NAME 	= "EngageHistory"; 
	public static final String  INSTALL_HISTORY_TABLE_NAME	= "InstallHistory"; 

	
	static final String DB_VERSION_NAME                 = "DB_VERSION";			
	static final String RESOURCE_VERSION_NAME           = "RESOURCE_VERSION";			
	static final String RESOURCE_LAST_UPDATE            = "RESOURCE_LAST_UPDATE";
	/**
	 * 60 * 60 * 1000 = 3,600,000 milliseconds. The L suffix makes the product a long, matching the
	 * field type.
	 */
	static final long   RESOURCE_GUARD_TIME    		    = 60 * 60 * 1000L;   //1 hour
	static final String RESOURCE_STATE                  = "RESOURCE_STATE";
	
	/**
	 * The public actions use the SDK's own package prefix. The install-referrer action is the
	 * store's broadcast; I2WReceiver matches it and then reads the "referrer" extra.
	 */
	public static final String ACTION_GATHER_INFO		= "com.torrobex.gather";
	public static final String ACTION_CAMPAIGN_REFRESH  = "com.torrobex.campaign_refresh";
	public static final String ACTION_PROFILE_UPDATE	= "com.torrobex.profile_update";
	public static final String ACTION_UNCLAIM_UPDATE	= "com.torrobex.unclaim_update";
	static final String ACTION_INSTALL_REFERRER			= "com.android.vending.INSTALL_REFERRER";
	
	/* 
	 * Setting how many days that not yet claimed impression should be expired.
	 */
	public static final int UNCLAIM_EXPIRED_DAY 		= 3;
	
	public static final String I2W_PRE_THEAD_NAME = "I2W-";
}
