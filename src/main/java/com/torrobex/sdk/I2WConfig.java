/*
 * Holds the build settings: MODE picks one slot of each ENV array, and those values set the
 * logging flags, the sender id and the server domain. Every URL constant is API_DOMAIN plus a
 * fixed path, computed once at class initialization. It also defines the log level scale, timing
 * and fetch constants, file paths and the country filter codes.
 */
package com.torrobex.sdk;

public class I2WConfig {
	/**
	 * Indexes every ENV array, so it must stay between 0 and 2; 0 selects the Local slot, giving
	 * DEBUG_MODE false and LOGGER_LEVEL NONE.
	 */
	public static final int MODE = 0;
	public static final boolean DEBUG_MODE = ENV.DEBUG_MODE[MODE];
	static final boolean ENABLE_FILE_LOG = ENV.ENABLE_FILE_LOG[MODE];
	static final String GCM_SENDER_ID = ENV.GCM_SENDER_ID[MODE];
	// The system property "torrobex.api.domain" points the SDK at another server.
	static final String API_DOMAIN = System.getProperty("torrobex.api.domain", ENV.API_DOMAIN[MODE]);

	/**
	 * Unlike the other mode-derived values, this is not final and can be changed at runtime.
	 */
	public static Level LOGGER_LEVEL = ENV.LOGGER_LEVEL[MODE];

	public enum Level {
		V(1), D(2), I(3), W(4), E(5), NONE(6);

		private int value = 0;

		private Level(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	private static final int Local = 0;
	private static final int Stage = 1;
	private static final int Release = 2;

	/**
	 * Loaded when I2WConfig's static initializers first read it; its static block fills every
	 * array before any value is returned.
	 */
	static class ENV {
		public static final boolean[] DEBUG_MODE;
		public static final boolean[] ENABLE_FILE_LOG;
		public static final String[] API_DOMAIN;
		public static final String[] GCM_SENDER_ID;
		public static final Level[] LOGGER_LEVEL;

		static {
			DEBUG_MODE = new boolean[3]; // must be same as number of mode
			DEBUG_MODE[Local] = false;
			DEBUG_MODE[Stage] = true;
			DEBUG_MODE[Release] = true;

			ENABLE_FILE_LOG = new boolean[3];
			ENABLE_FILE_LOG[Local] = false;
			ENABLE_FILE_LOG[Stage] = true;
			ENABLE_FILE_LOG[Release] = true;

			API_DOMAIN = new String[3];
			API_DOMAIN[Local] = "https://api.adnetwork.example";
			API_DOMAIN[Stage] = "https://op.sdkvendor.example";
			API_DOMAIN[Release] = "https://op.sdkvendor.example:8001";

			GCM_SENDER_ID = new String[3];
			GCM_SENDER_ID[Local] = "YOUR_GCM_SENDER_ID";
			GCM_SENDER_ID[Stage] = "YOUR_GCM_SENDER_ID";
			GCM_SENDER_ID[Release] = "YOUR_GCM_SENDER_ID";

			LOGGER_LEVEL = new Level[3];
			LOGGER_LEVEL[Local] = Level.NONE;
			LOGGER_LEVEL[Stage] = Level.V;
			LOGGER_LEVEL[Release] = Level.V;
		}
	}

	/**
	 * Must stay below API_DOMAIN, since these initializers read it; for example, TRACKING_URL is
	 * API_DOMAIN followed by "/api/1/Events".
	 */
	public static final String PLATFORM_REGISTER_URL = API_DOMAIN
			+ "/api/1/Register";
	public static final String TRACKING_URL = API_DOMAIN + "/api/1/Events";
	public static final String PKGINFO_URL = API_DOMAIN + "/api/packages";
	public static final String ENGAGE_URL = API_DOMAIN + "/api/1/Engages";
	public static final String CRASH_REPORT_URL = API_DOMAIN
			+ "/api/1/CrashReports";
	public static final String CAMPAIGN_URL = API_DOMAIN + "/api/1/Campaigns";
	public static final String CAMPAIGN_QUEUE_URL = API_DOMAIN
			+ "/api/1/CampaignQueues";
	public static final String GET_MEMBER_INFO_URL = API_DOMAIN + "/api/2/GetMemberInfo";
	public static final String ABOUT_CATEGORY_URL = API_DOMAIN + "/api/AboutCategories";
	public static final String ABOUT_ITEM_URL = API_DOMAIN + "/api/AboutItems";
	public static final String POINTS_URL = API_DOMAIN + "/api/2/PointsHistories";
	public static final String CATEGORY_URL = API_DOMAIN + "/api/Categories";
	public static final String PRODUCT_URL = API_DOMAIN + "/api/Products";
	public static final String MUSIC_CATEGORY_URL = API_DOMAIN + "/api/MusicCategories";
	public static final String RINGTONE_URL = API_DOMAIN + "/api/Ringtones";
	public static final String PRODUCT_DETAIL_URL = API_DOMAIN + "/api/ProductDetail";
	
	
	static final String RESOURCE_VERSION_URL = API_DOMAIN + "/api/Assets";
	static final String GET_PROFILE_URL = API_DOMAIN + "/api/GetUserInfo";
	
	/**
	 * 60 * 1000 gives 60000, the same value as BACKOFF, SUSPEND_FETCHING_TIME and
	 * CAMPAIGN_FETCH_INTERVAL.
	 */
	public static final int HTTP_TIMEOUT = 60 * 1000;

	public static final long BACKOFF = 60 * 1000;
	public static final int ENGAGE_SAMPLING_INTERVAL = 5;
	/**
	 * Equals 300, sixty times ENGAGE_SAMPLING_INTERVAL.
	 */
	public static final int ENGAGE_GATHERING_INTERVAL = 5 * 60;

	public static final int MAX_CAMPAIGN_FETCH_TIME = 20 * 1000;
	public static final int DDCHANNEL_DELAY_UPDATE_TIME = 3 * 1000;
	public static final int SUSPEND_FETCHING_TIME = 60 * 1000;

	public static final String SDK_FOLDER = "/ddad/";
	/**
	 * Resolves to "/ddad/uuid".
	 */
	public static final String SDK_UUID_FILE = SDK_FOLDER + "uuid";

	public static final int CAMPAIGN_FETCH_COUNT = 0;
	public static final int CAMPAIGN_FETCH_MAX_COUNT = 4;
	public static final int CAMPAIGN_FETCH_INTERVAL = 60 * 1000;

	/**
	 * Each constant returns its own fixed code string from getMNC.
	 */
	public enum CR_FILTERING_COUNTRY {
		CHINA {
			@Override
			public String getMNC() {
				return "460";
			}
		},
		HK {
			@Override
			public String getMNC() {
				return "454";
			}
		};

		public abstract String getMNC();

	}

	public static final boolean ENABLE_CR_FILTERING = true;

}
