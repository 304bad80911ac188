/*
 * Keeps an SDK's local state in one SQLite file: app version profile, a single Platform settings
 * row, queued events and engage records, a blocklist, campaigns, pending notifications, key-value
 * member data, and engage and install history. Each public accessor opens the database through
 * SQLiteOpenHelper and runs one query or statement, most writes inside their own transaction.
 * Exceptions are logged and swallowed, and the caller gets a default such as -1, 0, null or an
 * empty list. Most public accessors are synchronized on the helper, so they run one at a time and
 * share the cache fields under that lock. Building the schema takes two steps: the helper calls
 * onCreate for base tables, and checkUpgrade must then run to add the Version table and the tables
 * of the later numbered steps.
 */
package com.torrobex.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torrobex.sdk.model.EngageHistory;
import com.torrobex.sdk.model.StoredCampaign;
import com.torrobex.sdk.model.StoredEngage;
import com.torrobex.sdk.model.StoredEvent;
import com.torrobex.sdk.model.StoredNotification;
import com.torrobex.sdk.utility.L;

import java.util.ArrayList;

/**
 * Local SQLite store behind IDBAccessor. The schema has two version counters: SQLiteOpenHelper's
 * own version, which drives onUpgrade, and a "DB_VERSION" row in the Version table, which
 * checkUpgrade drives through handleMyUpgrade. Each cached setting keeps a flag and a value; once
 * the flag is set, the getter reads the database again only when reset() clears that flag.
 */
public class I2WDBHelper extends SQLiteOpenHelper implements IDBAccessor {

	/**
	 * Flag and value pair. Once the flag is true, getVersionCode returns mVersionCode without a
	 * query. The getter and setVersion set the flag, and reset clears it.
	 */
	private boolean  mCacheVersionCode     = false;
	private int      mVersionCode          = 0;

	private boolean  mCacheVersionName     = false;
	private String   mVersionName          = null;

	/**
	 * Mirrors the 0 or 1 stored in Platform._REGISTED.
	 */
	private boolean  mCachePlatformRegisted = false;
	private int      mPlatformRegisted      = 0;

	/**
	 * Mirrors the 0 or 1 stored in Platform._PKGUPLOADED. reset clears this flag, since it zeroes
	 * that column.
	 */
	private boolean  mCachePkgUploaded     = false;
	private int      mPkgUploaded          = 0;

	/**
	 * reset leaves _GATHERTIME and both interval columns untouched, so it leaves these three flags
	 * set as well. Their cached values last as long as this helper object.
	 */
	private boolean  mCacheGatherTime      = false;
	private long     mGatherTime           = 0;

	private boolean  mCacheGatherInterval  = false;
	private int      mGatherInterval       = 0;

	private boolean  mCacheSampleInterval  = false;
	private int      mSampleInterval       = 0;

	/**
	 * Version number handed to SQLiteOpenHelper, which drives onCreate and onUpgrade. It is
	 * separate from the DB_VERSION row, whose target of 6 is set in checkUpgrade. Raising this
	 * constant to 3 makes the helper call onUpgrade(db, 2, 3) on existing files.
	 */
	static final int DUMMY_DB_VERSION = 2;

	/**
	 * Opens I2WAPI.db by plain name, which SQLiteOpenHelper places in the context's default
	 * database directory.
	 */
	public I2WDBHelper(Context ctx) {
		super(ctx, "I2WAPI.db", null, DUMMY_DB_VERSION);
	}

	/**
	 * Joins the directory and file name with a slash, e.g. path "/data/x" gives
	 * "/data/x/I2WAPI.db".
	 */
	public I2WDBHelper(Context ctx, String path) {
		super(ctx, path + "/" + "I2WAPI.db", null, DUMMY_DB_VERSION);
	}

	/**
	 * Closes the open database. Being synchronized, it waits for any running synchronized
	 * accessor. A later accessor reopens the file through getReadableDatabase or
	 * getWritableDatabase.
	 */
	@Override
	public synchronized void fini() {
		close();
	}

	/**
	 * SQLiteOpenHelper calls this once, for a file that has no schema yet. It builds the base
	 * tables and the Platform row with _id 1, which every Platform getter and setter addresses.
	 * Version, CampaignFetch, Notification and Member are not made here; checkUpgrade adds them.
	 * EngageHistory and InstallHistory are also made by steps 4->5 and 5->6, where IF NOT EXISTS
	 * turns them into no-ops on a file built here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// Create profile table
		String CREATE_PROFILE_TABLE = "CREATE TABLE IF NOT EXISTS AppProfile (_id INTEGER PRIMARY KEY, _VCODE INTEGER, _VNAME VARCHAR(50));";
		// Create event table
		String CREATE_EVENT_TABLE = "CREATE TABLE IF NOT EXISTS AppEvent (_id INTEGER PRIMARY KEY AUTOINCREMENT, _NAME VARCHAR(100), _PARAM TEXT);";
		// Create platform state table
		String CREATE_PLATFORM_TABLE = "CREATE TABLE IF NOT EXISTS Platform (_id INTEGER PRIMARY KEY, _REGISTED INTEGER, _PKGUPLOADED INTEGER,_GATHERINTERVAL INTEGER,_SAMPLINGINTERVAL INTEGER,_GATHERTIME INTEGER);";
		// Seeds the single Platform row: not registered, package list not uploaded, gather
		// interval 300, sampling interval 5, gather time 0. Without this row, each Platform setter
		// would update zero rows and each getter would fall back to its default.
		String CREATE_DEFAULT_PLATFORM_STATE = "INSERT INTO Platform (_id, _REGISTED, _PKGUPLOADED, _GATHERINTERVAL, _SAMPLINGINTERVAL, _GATHERTIME) VALUES(1, 0, 0, 300, 5, 0);";
		// Create engage state table
		String CREATE_ENGAGE_TABLE = "CREATE TABLE IF NOT EXISTS Engage (_id INTEGER PRIMARY KEY AUTOINCREMENT, _PACKAGE TEXT, _START INTEGER, _END INTEGER);";
		// Create blocklist table
		String CREATE_BLOCKLIST_TABLE = "CREATE TABLE IF NOT EXISTS Blocklist (_id TEXT PRIMARY KEY);";
		// Create campaign table
		String CREATE_CAMPAIGN_TABLE = "CREATE TABLE IF NOT EXISTS Campaign (_id INTEGER PRIMARY KEY, _VIEWS INTEGER, _READY INTEGER, _PARAM TEXT);";
		// Create engage history table
		String CREATE_ENGAGE_HISTORY_TABLE = "CREATE TABLE IF NOT EXISTS EngageHistory (_id VARCHAR(100) PRIMARY KEY, _CAMPID INTEGER," +
				"_ENGAGE_TIME INTEGER,_COMPLETED INTEGER);";
		// Create broadcast history table
		String BROADCAST_HISTORY_TABLE_NAME = "CREATE TABLE IF NOT EXISTS InstallHistory (_PACKAGE TEXT PRIMARY KEY);";

		// The outer try catches a failing beginTransaction. The inner catch skips
		// setTransactionSuccessful, so endTransaction discards every table and row created in this
		// block, not just the failing statement.
		try {
			db.beginTransaction();
			try {
				db.execSQL(CREATE_PROFILE_TABLE);
				db.execSQL(CREATE_EVENT_TABLE);
				db.execSQL(CREATE_PLATFORM_TABLE);
				db.execSQL(CREATE_DEFAULT_PLATFORM_STATE);
				db.execSQL(CREATE_ENGAGE_TABLE);
				db.execSQL(CREATE_BLOCKLIST_TABLE);
				db.execSQL(CREATE_CAMPAIGN_TABLE);
				db.execSQL(CREATE_ENGAGE_HISTORY_TABLE);
				db.execSQL(BROADCAST_HISTORY_TABLE_NAME);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("Catch exception during create database : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}
	}

	/**
	 * Runs the numbered steps oldVer+1 through newVer in order. For example, oldVer 3 and newVer 6
	 * run 3_4, 4_5 and then 5_6. When oldVer is not below newVer the loop never runs, and numbers
	 * outside 1..6 match no case. Each step commits or rolls back on its own and writes its own
	 * number into the DB_VERSION row. The stored number is therefore whatever the last step to
	 * commit wrote.
	 */
	private void handleMyUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		if (I2WConfig.DEBUG_MODE) {
			L.e("Handle my db upgrade : %d --> %d", oldVer, newVer);
		}
		if (oldVer == newVer) {
			return;
		}

		int i = oldVer + 1;
		while (i <= newVer) {
			switch (i) {
			case 1:
				onMyUpgrade_0_1(db);
				break;
			case 2:
				onMyUpgrade_1_2(db);
				break;
			case 3:
				onMyUpgrade_2_3(db);
				break;
			case 4:
				onMyUpgrade_3_4(db);
				break;
			case 5:
				onMyUpgrade_4_5(db);
				break;
			case 6:
				onMyUpgrade_5_6(db);
				break;
			}
			i++;
		}
	}

	/**
	 * Creates the Version table and its DB_VERSION row at 1. Campaign already exists on files
	 * built by onCreate, so its CREATE is then a no-op. The plain INSERT fails if a DB_VERSION row
	 * already exists, which rolls back this whole step.
	 */
	private void onMyUpgrade_0_1(SQLiteDatabase db) {
		String CREATE_VERSION_TABLE   = "CREATE TABLE IF NOT EXISTS Version (_id VARCHAR(100) PRIMARY KEY, _VERSION INTEGER);";
		String CREATE_DEFAULT_VERSION = "INSERT INTO Version (_id, _VERSION) VALUES(\"DB_VERSION\", 1);";
		String CREATE_CAMPAIGN_TABLE  = "CREATE TABLE IF NOT EXISTS Campaign (_id INTEGER PRIMARY KEY, _VIEWS INTEGER, _READY INTEGER, _PARAM TEXT);";
		if (I2WConfig.DEBUG_MODE) {
			L.e("[I2WDBHelper] Process db upgrade: 0 -> 1");
		}
		try {
			db.beginTransaction();
			try {
				db.execSQL(CREATE_VERSION_TABLE);
				db.execSQL(CREATE_DEFAULT_VERSION);
				db.execSQL(CREATE_CAMPAIGN_TABLE);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("[I2WDBHelper] Exception at upgrading DB [0->1] : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("[I2WDBHelper] Exception at upgrading db [0->1] : %s", e.toString());
		}
	}

	/**
	 * Adds CampaignFetch and sets the stored version to 2 in one transaction, so the table and the
	 * number commit or roll back together.
	 */
	private void onMyUpgrade_1_2(SQLiteDatabase db) {
		String CREATE_CAMPAIGN_FETCH_TABLE = "CREATE TABLE IF NOT EXISTS CampaignFetch (_id INTEGER PRIMARY KEY, _VIEWS INTEGER);";
		String UPDATE_VERSION = "UPDATE Version SET _VERSION=2 WHERE _id=\"DB_VERSION\";";
		if (I2WConfig.DEBUG_MODE) {
			L.e("[I2WDBHelper] Process db upgrade: 1 -> 2");
		}
		try {
			db.beginTransaction();
			try {
				db.execSQL(CREATE_CAMPAIGN_FETCH_TABLE);
				db.execSQL(UPDATE_VERSION);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("[I2WDBHellper] Exception at upgrading DB [1->2] : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("[I2WDBHelper] Exception at upgrading DB[1->2] : %s", e.toString());
		}
	}

	/**
	 * Adds the Notification table behind addNotification, getStoredNotification and
	 * removeStoredNotification. Until this step commits, those methods hit a missing table and
	 * only log.
	 */
	private void onMyUpgrade_2_3(SQLiteDatabase db) {
		String CREATE_PENDING_NOTIFICATION_TABLE = "CREATE TABLE IF NOT EXISTS Notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, _AID TEXT, _TITLE TEXT, _MESSAGE TEXT);";
		String UPDATE_VERSION = "UPDATE Version SET _VERSION=3 WHERE _id=\"DB_VERSION\";";
		if (I2WConfig.DEBUG_MODE) {
			L.e("[I2WDBHellper] Process db upgrade: 2 -> 3");
		}
		try {
			db.beginTransaction();
			try {
				db.execSQL(CREATE_PENDING_NOTIFICATION_TABLE);
				db.execSQL(UPDATE_VERSION);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("[I2WDBHelper] Exception at upgrading DB[2->3] : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("[I2WDBHelper] Exception at upgrading DB[2->3] : %s", e.toString());
		}
	}

	/**
	 * Adds the Member key-value table read and written by getMemberInfo and setMemberInfo. Each
	 * key maps to one text value.
	 */
	private void onMyUpgrade_3_4(SQLiteDatabase db) {
		String CREATE_MEMBER_TABLE = "CREATE TABLE IF NOT EXISTS Member (_id TEXT PRIMARY KEY, _VALUE TEXT);";
		String UPDATE_VERSION = "UPDATE Version SET _VERSION=4 WHERE _id=\"DB_VERSION\";";
		if (I2WConfig.DEBUG_MODE) {
			L.e("[I2WDBHellper] Process db upgrade: 3 -> 4");
		}
		try {
			db.beginTransaction();
			try {
				db.execSQL(CREATE_MEMBER_TABLE);
				db.execSQL(UPDATE_VERSION);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("[I2WDBHelper] Exception at upgrading DB[3->4] : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("[I2WDBHelper] Exception at upgrading DB[3->4] : %s", e.toString());
		}
	}

	/**
	 * On a file built by the current onCreate, EngageHistory already exists, so only the stored
	 * version number changes here.
	 */
	private void onMyUpgrade_4_5(SQLiteDatabase db) {
		String CREATE_ENGAGE_HISTORY_TABLE = "CREATE TABLE IF NOT EXISTS EngageHistory (_id VARCHAR(100) PRIMARY KEY, _CAMPID INTEGER," +
				"_ENGAGE_TIME INTEGER,_COMPLETED INTEGER);";
		String UPDATE_VERSION = "UPDATE Version SET _VERSION=5 WHERE _id=\"DB_VERSION\";";
		if (I2WConfig.DEBUG_MODE) {
			L.e("[I2WDBHellper] Process db upgrade: 4 -> 5");
		}
		try {
			db.beginTransaction();
			try {
				db.execSQL(CREATE_ENGAGE_HISTORY_TABLE);
				db.execSQL(UPDATE_VERSION);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("[I2WDBHelper] Exception at upgrading DB[4->5] : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("[I2WDBHelper] Exception at upgrading DB[4->5] : %s", e.toString());
		}
	}

	/**
	 * On a file built by the current onCreate, InstallHistory already exists, so only the stored
	 * version number changes here.
	 */
	private void onMyUpgrade_5_6(SQLiteDatabase db) {
		String BROADCAST_HISTORY_TABLE_NAME = "CREATE TABLE IF NOT EXISTS InstallHistory (_PACKAGE TEXT PRIMARY KEY);";
		String UPDATE_VERSION = "UPDATE Version SET _VERSION=6 WHERE _id=\"DB_VERSION\";";
		if (I2WConfig.DEBUG_MODE) {
			L.e("[I2WDBHellper] Process db upgrade: 5 -> 6");
		}
		try {
			db.beginTransaction();
			try {
				db.execSQL(BROADCAST_HISTORY_TABLE_NAME);
				db.execSQL(UPDATE_VERSION);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("[I2WDBHelper] Exception at upgrading DB[5->6] : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("[I2WDBHelper] Exception at upgrading DB[5->6] : %s", e.toString());
		}
	}

	/**
	 * Reads the DB_VERSION row and runs the numbered steps up to 6. On a fresh file the Version
	 * table is missing, so the query throws, dbVer stays 0, and all six steps run, the first one
	 * creating Version. When the row is missing, as after reset, the count is 0 and all six steps
	 * run again; their CREATE IF NOT EXISTS statements are harmless and step 0->1 re-inserts the
	 * row. Callers need this before using the Notification or Member tables.
	 */
	@Override
	public void checkUpgrade() {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			int dbVer         = 0;
			Cursor cursor     = null;
			try {
				// With null columns the query returns every column in table order (_id, _VERSION),
				// so index 1 below is _VERSION.
				cursor = db.query(false, "Version", null, "_id=?", new String[] {
					"DB_VERSION"
				}, null, null, null, null);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					dbVer = cursor.getInt(1);
				}
			} catch (Exception e) {
				if (I2WConfig.DEBUG_MODE) {
					L.d("[I2WDBHelper] Exception at query DBVERSION : %s", e.toString());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// The target 6 must match the highest case in handleMyUpgrade. Adding a step needs a
			// new case, a method that writes its number, and a higher target here.
			handleMyUpgrade(db, dbVer, 6);
		} catch (Exception e) {
			L.e("Catch database exception : %s", e, e.toString());
		}
	}

	/**
	 * Brings files created under helper version 1 up to date by adding _GATHERTIME to Platform.
	 * Its DEFAULT 0 fills the existing row, so getPlatformGatherTime then reads 0. The success
	 * flag only feeds the debug log.
	 */
	private void onUpgrade_1_2(SQLiteDatabase db) {
		boolean success = false;
		String ADD_GATHERTIME_COLUMN = "ALTER TABLE Platform ADD COLUMN _GATHERTIME INTEGER DEFAULT 0;";

		try {
			db.beginTransaction();
			try {
				db.execSQL(ADD_GATHERTIME_COLUMN);
				db.setTransactionSuccessful();
				success = true;
			} catch (Exception e) {
				L.e("Catch exception during add gather timestamp : %s", e.toString());
			} finally {
				db.endTransaction();
			}
			if (I2WConfig.DEBUG_MODE) {
				L.v("Upgrade db [1 -> 2] completed : %s", (success)? "Success" : "Failed");
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}
	}

	/**
	 * Adds the Campaign table for files that predate it. IF NOT EXISTS leaves an existing table
	 * alone.
	 */
	private void onUpgrade_2_3(SQLiteDatabase db) {
		boolean success = false;
		String CREATE_CAMPAIGN_TABLE = "CREATE TABLE IF NOT EXISTS Campaign (_id INTEGER PRIMARY KEY, _VIEWS INTEGER, _READY INTEGER, _PARAM TEXT);";

		try {
			db.beginTransaction();
			try {
				db.execSQL(CREATE_CAMPAIGN_TABLE);
				db.setTransactionSuccessful();
				success = true;
			} catch (Exception e) {
				L.e("Catch exception during add campaign table : %s", e.toString());
			} finally {
				db.endTransaction();
			}
			if (I2WConfig.DEBUG_MODE) {
				L.v("Upgrade db [2 -> 3] completed : %s", (success)? "Success" : "Failed");
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}
	}

	/**
	 * SQLiteOpenHelper calls this when the file's stored version is below DUMMY_DB_VERSION. For
	 * example, a file at 1 with the constant at 2 runs only onUpgrade_1_2. Case 3 runs only when
	 * the constant is 3 or more. None of these steps touches the Version table row.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		if (oldVer == newVer) {
			return;
		}

		int i = oldVer + 1;
		while (i <= newVer) {
			switch (i) {
			case 2:
				onUpgrade_1_2(db);
				break;
			case 3:
				onUpgrade_2_3(db);
				break;
			}
			i++;
		}
	}

	/**
	 * Empties the profile, events, engages, blocklist, campaigns, notifications and the Version
	 * rows, and zeroes _REGISTED and _PKGUPLOADED. Gather time, both intervals, Member,
	 * CampaignFetch, EngageHistory and InstallHistory are kept. Because Version is emptied, the
	 * next checkUpgrade reads 0 and replays all six steps. Everything runs in one transaction, so
	 * if one statement fails (say Notification has not been created yet), every delete is
	 * discarded and the cache flags stay as they were.
	 */
	public synchronized void reset() {
		String RESET_PROFILE = "DELETE FROM AppProfile ;";
		String RESET_EVENT = "DELETE FROM AppEvent ;";
		String RESET_PLATFORM = "UPDATE Platform SET _REGISTED=0, _PKGUPLOADED=0 WHERE _id=1;";
		// SQLite keeps AUTOINCREMENT counters in sqlite_sequence. Deleting the AppEvent and Engage
		// rows there restarts their ids at 1 instead of continuing from the highest id ever used.
		String RESET_EVENT_ID = "DELETE FROM sqlite_sequence where name='AppEvent';";
		String RESET_ENGAGE = "DELETE FROM Engage ;";
		String RESET_ENGAGE_ID = "DELETE FROM sqlite_sequence where name='Engage';";
		String RESET_BLOCKLIST = "DELETE FROM Blocklist ;";
		String RESET_CAMPAIGN = "DELETE FROM Campaign ;";
		String RESET_VERSION = "DELETE FROM Version ;";
		String RESET_NOTIFICATION = "DELETE FROM Notification ;";

		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL(RESET_PROFILE);
				db.execSQL(RESET_PLATFORM);
				db.execSQL(RESET_EVENT);
				db.execSQL(RESET_EVENT_ID);
				db.execSQL(RESET_ENGAGE);
				db.execSQL(RESET_ENGAGE_ID);
				db.execSQL(RESET_BLOCKLIST);
				db.execSQL(RESET_CAMPAIGN);
				db.execSQL(RESET_VERSION);
				db.execSQL(RESET_NOTIFICATION);
				db.setTransactionSuccessful();
				// The cached flags and versions are read again from the reset tables.
				mCacheVersionCode = mCacheVersionName = mCachePlatformRegisted = mCachePkgUploaded = false;
			} catch (Exception e) {
				L.e("Catch exception during reset database : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}
	}

	/**
	 * Returns the cached code when flagged. Otherwise it reads _VCODE from AppProfile row 1,
	 * falling back to 1 when there is no row or the read fails. The result is cached even after a
	 * failed read, so that fallback stays until reset or setVersion.
	 */
	@Override
	public synchronized int getVersionCode() {
		int result           = 1;
		String[] cols        = new String[] { "_VCODE" };
		Cursor cursor        = null;
		SQLiteDatabase db    = null;

		if (mCacheVersionCode) {
			return mVersionCode;
		}

		try {
			db = this.getReadableDatabase();
			// The query sits outside the inner try, so the finally below only ever runs with a
			// non-null cursor. A failing query goes straight to the outer catch.
			cursor = db.query(false, "AppProfile", cols, "_id=1", null, null, null, null, null);
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					result = cursor.getInt(0);
				}
			} catch (Exception e) {
				L.e("Catch exception during getVersionCode : %s", e.toString());
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}
		mCacheVersionCode = true;
		mVersionCode      = result;

		return result;
	}

	/**
	 * Same flow as getVersionCode, with "1.0" as the fallback. If the row exists but _VNAME is
	 * NULL, getString yields null, and that null is cached.
	 */
	@Override
	public synchronized String getVersionName() {
		String result        = "1.0";
		String[] cols        = new String[] { "_VNAME" };
		Cursor cursor        = null;
		SQLiteDatabase db    = null;

		if (mCacheVersionName) {
			return mVersionName;
		}

		try {
			db = this.getReadableDatabase();
			cursor = db.query(false, "AppProfile", cols, "_id=1", null, null, null, null, null);
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					result = cursor.getString(0);
				}
			} catch (Exception e) {
				L.e("Catch exception during getVersionName : %s", e.toString());
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}
		mCacheVersionName = true;
		mVersionName      = result;

		return result;
	}

	/**
	 * Rejects a code of zero or below and a null name before touching any state. The cache is
	 * updated before the write, so both getters return the new values even if the write fails.
	 * INSERT OR REPLACE keeps AppProfile at a single row with _id 1.
	 */
	@Override
	public synchronized void setVersion(int code, String name) {
		if (code <= 0) {
			throw new IllegalArgumentException("Version code is larget than 0");
		}

		if (name == null) {
			throw new NullPointerException("Version name cannot be null");
		}

		String SQL             = "INSERT OR REPLACE INTO AppProfile (_id, _VCODE, _VNAME) VALUES(1, ?, ?);";
		// The code is bound as text. The column's INTEGER affinity stores it as a number, so "12"
		// is saved as 12 and getInt reads it back.
		String[] args          = new String[] { String.valueOf(code), name };
		SQLiteDatabase db      = null;
		mCacheVersionCode      = true;
		mCacheVersionName      = true;
		mVersionCode           = code;
		mVersionName           = name;
		try {
			db = this.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL(SQL, args);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("Catch exception during setVersion : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}
	}

	/**
	 * Returns the stored 0 or 1 from Platform row 1, or 0 when the row is missing. It caches the
	 * result the same way getVersionCode does.
	 */
	@Override
	public synchronized int getPlatformRegisted() {
		int result           = 0;
		String[] cols        = new String[] { "_REGISTED" };
		Cursor cursor        = null;
		SQLiteDatabase db    = null;

		if (mCachePlatformRegisted) {
			return mPlatformRegisted;
		}
		try {
			db = this.getReadableDatabase();
			cursor = db.query(false, "Platform", cols, "_id=1", null, null, null, null, null);
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					result = cursor.getInt(0);
				}
			} catch (Exception e) {
				L.e("Catch exception during getPlatformRegisted : %s", e.toString());
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}
		mCachePlatformRegisted = true;
		mPlatformRegisted      = result;

		return result;
	}

	/**
	 * The cache is written first, then row 1 is updated. If row 1 is missing, update changes
	 * nothing and no row is inserted, yet the cached value still reports the new state.
	 */
	@Override
	public synchronized void setPlatformRegisted(boolean registed) {
		SQLiteDatabase db  = null;

		mCachePlatformRegisted              = true;
		mPlatformRegisted                   = (registed) ? 1 : 0;

		ContentValues values                = new ContentValues();
		values.put("_REGISTED", (registed) ? 1 : 0);

		try {
			db = this.getWritableDatabase();
			db.beginTransaction();
			try {
				db.update("Platform", values, "_id=1", null);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("Catch exception during setPlatformRegisted : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}
	}

	/**
	 * Same read-and-cache flow as getPlatformRegisted, for _PKGUPLOADED. reset zeroes the column
	 * and clears the flag, so the next call reads 0.
	 */
	@Override
	public synchronized int getPkgUploaded() {
		int result           = 0;
		String[] cols        = new String[] { "_PKGUPLOADED" };
		Cursor cursor        = null;
		SQLiteDatabase db    = null;
		if (mCachePkgUploaded) {
			return mPkgUploaded;
		}
		try {
			db = this.getReadableDatabase();
			cursor = db.query(false, "Platform", cols, "_id=1", null, null, null, null, null);
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					result = cursor.getInt(0);
				}
			} catch (Exception e) {
				L.e("Catch exception during getPkgUploaded : %s", e.toString());
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}

		mCachePkgUploaded = true;
		mPkgUploaded      = result;

		return result;
	}

	/**
	 * Like setPlatformRegisted: cache first, then an update of row 1 that inserts nothing when
	 * that row is missing.
	 */
	@Override
	public synchronized void setPkgUploaded(boolean uploaded) {
		SQLiteDatabase db  = null;

		mCachePkgUploaded                   = true;
		mPkgUploaded                        = (uploaded) ? 1 : 0;
		try {
			db = this.getWritableDatabase();
			ContentValues values            = new ContentValues();
			values.put("_PKGUPLOADED", (uploaded) ? 1 : 0);
			db.beginTransaction();
			try {
				db.update("Platform", values, "_id=1", null);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("Catch exception during setPkgUploaded : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}
	}

	/**
	 * Reads the column as a long. Its fallback of 0 matches both the seeded row and the column
	 * default added by onUpgrade_1_2.
	 */
	@Override
	public synchronized long getPlatformGatherTime() {
		long result          = 0L;
		String[] cols        = new String[] { "_GATHERTIME" };
		Cursor cursor        = null;
		SQLiteDatabase db    = null;
		if (mCacheGatherTime) {
			return mGatherTime;
		}
		try {
			db = this.getReadableDatabase();
			cursor = db.query(false, "Platform", cols, "_id=1", null, null, null, null, null);
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					result = cursor.getLong(0);
				}
			} catch (Exception e) {
				L.e("Catch exception during getPlatformGatherTime : %s", e.toString());
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}

		mCacheGatherTime = true;
		mGatherTime      = result;

		return result;
	}

	/**
	 * Stores the full long value, and its cache is never cleared in this class. This matches
	 * reset, which leaves _GATHERTIME alone.
	 */
	@Override
	public synchronized void setPlatformGatherTime(long time) {
		SQLiteDatabase db  = null;

		mCacheGatherTime                    = true;
		mGatherTime                         = time;
		try {
			db = this.getWritableDatabase();
			ContentValues values            = new ContentValues();
			values.put("_GATHERTIME", time);
			db.beginTransaction();
			try {
				db.update("Platform", values, "_id=1", null);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("Catch exception during setPlatformGatherTime : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}
	}

	/**
	 * I2WConfig.ENGAGE_GATHERING_INTERVAL is used only when Platform has no row 1. With the seeded
	 * row, this returns 300 until a setter changes it.
	 */
	@Override
	public synchronized int getPlatformGatherInterval() {
		int result           = I2WConfig.ENGAGE_GATHERING_INTERVAL;
		String[] cols        = new String[] { "_GATHERINTERVAL" };
		Cursor cursor        = null;
		SQLiteDatabase db    = null;
		if (mCacheGatherInterval) {
			return mGatherInterval;
		}

		try {
			db = this.getReadableDatabase();
			cursor = db.query(false, "Platform", cols, "_id=1", null, null, null, null, null);
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					result = cursor.getInt(0);
				}
			} catch (Exception e) {
				L.e("Catch exception during getPlatformGatherInterval : %s", e.toString());
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}

		mCacheGatherInterval = true;
		mGatherInterval      = result;

		return result;
	}

	/**
	 * No range check is made, so zero or negative intervals are stored and cached as given.
	 */
	@Override
	public synchronized void setPlatformGatherInterval(int interval) {
		SQLiteDatabase db          = null;

		mCacheGatherInterval       = true;
		mGatherInterval            = interval;
		try {
			db = this.getWritableDatabase();
			ContentValues values  = new ContentValues();
			values.put("_GATHERINTERVAL", interval);
			db.beginTransaction();
			try {
				db.update("Platform", values, "_id=1", null);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("Catch exception during setPlatformGatherInterval : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}
	}

	/**
	 * I2WConfig.ENGAGE_SAMPLING_INTERVAL is used only when Platform has no row 1. With the seeded
	 * row, this returns 5 until a setter changes it.
	 */
	@Override
	public synchronized int getPlatformSamplingInterval() {
		int result           = I2WConfig.ENGAGE_SAMPLING_INTERVAL;
		String[] cols        = new String[] { "_SAMPLINGINTERVAL" };
		Cursor cursor        = null;
		SQLiteDatabase db    = null;

		if (mCacheSampleInterval) {
			return mSampleInterval;
		}

		try {
			db = this.getReadableDatabase();
			cursor = db.query(false, "Platform", cols, "_id=1", null, null, null, null, null);
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					result = cursor.getInt(0);
				}
			} catch (Exception e) {
				L.e("Catch exception during getPlatformSamplingInterval : %s", e.toString());
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}

		mCacheSampleInterval = true;
		mSampleInterval      = result;

		return result;
	}

	/**
	 * No range check is made, so any int is stored and cached as given.
	 */
	@Override
	public synchronized void setPlatformSamplingInterval(int interval) {
		SQLiteDatabase db          = null;

		mCacheSampleInterval       = true;
		mSampleInterval            = interval;
		try {
			db = this.getWritableDatabase();
			ContentValues values  = new ContentValues();
			values.put("_SAMPLINGINTERVAL", interval);
			db.beginTransaction();
			try {
				db.update("Platform", values, "_id=1", null);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("Catch exception during setPlatformSamplingInterval : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}
	}

	/**
	 * No explicit transaction is opened, so the insert commits on its own. It returns the new
	 * AUTOINCREMENT id, or -1 when SQLiteDatabase.insert reports an error or the database cannot
	 * be opened.
	 */
	@Override
	public synchronized long addStoredEvent(String name, String param) {
		long rowid                = -1;
		SQLiteDatabase db         = null;
		try {
			db = this.getWritableDatabase();
			ContentValues values  = new ContentValues();
			values.put("_NAME", name);
			values.put("_PARAM", param);
			try {
				rowid = db.insert("AppEvent", null, values);
			} catch (Exception e) {
				L.e("Catch exception during addStoredEvent : %s", e.toString());
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}

		return rowid;
	}

	/**
	 * Reads at most one row (limit "1") with no ORDER BY, so SQLite chooses which queued event
	 * comes back. It returns null when AppEvent is empty. Columns follow the table order _id,
	 * _NAME, _PARAM. A caller can pass the returned id to removeStoredEvent to drop exactly that
	 * row.
	 */
	@Override
	public synchronized StoredEvent getStoredEvent() {
		StoredEvent evt        = null;
		SQLiteDatabase db      = null;
		Cursor cursor          = null;
		try {
			db = this.getReadableDatabase();
			cursor = db.query(false, "AppEvent", null, null, null, null, null, null, "1");
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					evt = new StoredEvent(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
				}
			} catch (Exception e) {
				L.e("Catch exception during getStoredEvent : %s", e.toString());
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}

		return evt;
	}

	/**
	 * Deletes by exact id and returns the count removed, which is 0 or 1 because _id is the
	 * primary key.
	 */
	@Override
	public synchronized int removeStoredEvent(int id) {
		int deleteid       = 0;
		SQLiteDatabase db  = null;

		String[] args     = new String[] { String.valueOf(id) };
		try {
			db = this.getWritableDatabase();
			db.beginTransaction();
			try {
				deleteid = db.delete("AppEvent", "_id=?", args);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("Catch exception during removeStoredEvent : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}

		return deleteid;
	}

	/**
	 * Returns the new AUTOINCREMENT id, or -1 when the insert fails.
	 */
	@Override
	public synchronized long addStoredEngage(String packagename, long start, long end) {
		long rowid = -1;
		SQLiteDatabase db = null;

		try {
			db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("_PACKAGE", packagename);
			values.put("_START", start);
			values.put("_END", end);
			db.beginTransaction();
			try {
				rowid = db.insert("Engage", null, values);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("Catch exception during addStoredEngage : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}

		return rowid;
	}

	/**
	 * Returns every Engage row, built from columns _id, _PACKAGE, _START, _END. When the table is
	 * empty it returns null rather than an empty list, so callers must check for null.
	 */
	@Override
	public synchronized ArrayList<StoredEngage> getStoredEngages() {
		ArrayList<StoredEngage> list = null;
		SQLiteDatabase db            = null;
		Cursor cursor                = null;

		try {
			db = this.getReadableDatabase();
			cursor = db.query(false, "Engage", null, null, null, null, null, null, null);
			try {
				if (cursor.getCount() > 0) {
					list = new ArrayList<StoredEngage>();
					cursor.moveToFirst();
					do {
						list.add(new StoredEngage(cursor.getInt(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3)));
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				L.e("Catch exception during getStoredEngages : %s", e.toString());
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}

		return list;
	}

	/**
	 * Deletes every row whose _id is at most the given id and returns how many went. For example,
	 * with rows 3, 5 and 9 and id 5, rows 3 and 5 are removed and 2 is returned. Passing the
	 * highest id read by getStoredEngages clears that batch and keeps rows added after it.
	 */
	@Override
	public synchronized int removeStoredEngages(int id) {
		int deleteid       = 0;
		SQLiteDatabase db  = null;
		String[] args      = new String[] { String.valueOf(id) };
		try {
			db = this.getWritableDatabase();
			db.beginTransaction();
			try {
				deleteid = db.delete("Engage", "_id<=?", args);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("Catch exception during removeStoredEngages: %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}

		return deleteid;
	}

	/**
	 * The package name is the primary key, so adding the same name twice makes insert fail and
	 * return -1 while the first row stays. On success the implicit rowid is returned.
	 */
	@Override
	public synchronized long addBlocklist(String packagename) {
		long rowid         = -1;
		SQLiteDatabase db  = null;

		try {
			db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("_id", packagename);
			db.beginTransaction();
			try {
				rowid = db.insert("Blocklist", null, values);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("Catch exception during addBlocklist : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}

		return rowid;
	}

	/**
	 * Unlike getStoredEngages, this returns an empty list, not null, when the table has no rows.
	 */
	@Override
	public synchronized ArrayList<String> getBlocklist() {
		ArrayList<String> list = new ArrayList<String>();
		SQLiteDatabase db      = null;
		Cursor cursor          = null;

		try {
			db = this.getReadableDatabase();
			cursor = db.query(false, "Blocklist", null, null, null, null, null, null, null);
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						list.add(cursor.getString(0));
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				L.e("Catch exception during getBlocklist : %s", e.toString());
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}

		return list;
	}

	/**
	 * Not synchronized. When called from addCampaign it runs under that method's lock. It returns
	 * false both when the id is absent and when the query fails.
	 */
	@Override
	public boolean checkCampaignExist(int campid) {
		boolean ret         = false;
		String[] cols       = new String[] { "_id" };
		String[] conds      = new String[] { String.valueOf(campid) };
		SQLiteDatabase db   = null;
		Cursor cursor       = null;
		try {
			db = this.getReadableDatabase();
			cursor = db.query(false, "Campaign", cols, "_id=?", conds, null, null, null, null);
			try {
				if (cursor.getCount() > 0) {
					ret = true;
				}
			} catch (Exception e) {
				L.e("Catch exception during checkCampaignExist : %s", e.toString());
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}

		return ret;
	}

	/**
	 * A campaign already present is left unchanged and 0 is returned. Otherwise the insert returns
	 * the rowid, which equals campid because an INTEGER PRIMARY KEY is SQLite's rowid, e.g. campid
	 * 42 returns 42, and -1 on failure. A newly added campid 0 also returns 0.
	 */
	@Override
	public synchronized long addCampaign(int campid, int views, int ready, String param) {
		long rowid = -1;
		SQLiteDatabase db = null;
		boolean check = checkCampaignExist(campid);
		if (check) {
			return 0;
		}

		try {
			db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("_id", campid);
			values.put("_VIEWS", views);
			values.put("_READY", ready);
			values.put("_PARAM", param);
			db.beginTransaction();
			try {
				rowid = db.insert("Campaign", null, values);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("Catch exception during addCampaign : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}

		return rowid;
	}

	/**
	 * Returns the number of rows changed: 1 for a known campaign, 0 otherwise. An unknown id is
	 * not inserted.
	 */
	@Override
	public synchronized int updateCampaignParam(int campid, String param) {
		int update          = 0;
		SQLiteDatabase db   = null;
		String[] args       = new String[] { String.valueOf(campid) };
		try {
			db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("_PARAM", param);
			db.beginTransaction();
			try {
				update = db.update("Campaign", values, "_id=?", args);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("Catch exception during updateCampaignParam : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}

		return update;
	}

	/**
	 * Overwrites the stored view count with the value given, without adding to it. Returns 1, or 0
	 * for an unknown id.
	 */
	@Override
	public synchronized int updateCampaignViews(int campid, int views) {
		int update        = 0;
		SQLiteDatabase db = null;
		String[] args     = new String[] { String.valueOf(campid) };

		try {
			db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("_VIEWS", views);
			db.beginTransaction();
			try {
				update = db.update("Campaign", values, "_id=?", args);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("Catch exception during updateCampaignViews : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}

		return update;
	}

	/**
	 * Overwrites _READY with the value given. Returns 1, or 0 for an unknown id.
	 */
	@Override
	public synchronized int updateCampaignReady(int campid, int ready) {
		int update         = 0;
		SQLiteDatabase db  = null;
		String[] args      = new String[] { String.valueOf(campid) };

		try {
			db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("_READY", ready);
			db.beginTransaction();
			try {
				update = db.update("Campaign", values, "_id=?", args);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("Catch exception during updateCampaignReady : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}

		return update;
	}

	/**
	 * Deletes one campaign by exact id and returns 0 or 1.
	 */
	@Override
	public synchronized int removeCampaign(int campid) {
		int deleteid       = 0;
		SQLiteDatabase db  = null;
		String[] args      = new String[] { String.valueOf(campid) };
		try {
			db = this.getWritableDatabase();
			db.beginTransaction();
			try {
				deleteid = db.delete("Campaign", "_id=?", args);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("Catch exception during removeCampaign: %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}

		return deleteid;
	}

	/**
	 * Returns all campaigns, highest id first via "_id desc", built from columns _id, _VIEWS,
	 * _READY, _PARAM. It returns null when the table is empty.
	 */
	@Override
	public synchronized ArrayList<StoredCampaign> getCampaignList() {
		ArrayList<StoredCampaign> list = null;
		SQLiteDatabase db              = null;
		Cursor cursor                  = null;

		try {
			db = this.getReadableDatabase();
			cursor = db.query(false, "Campaign", null, null, null, null, null, "_id desc", null);
			try {
				if (cursor.getCount() > 0) {
					list = new ArrayList<StoredCampaign>();
					cursor.moveToFirst();
					do {
						if (I2WConfig.DEBUG_MODE) {
							L.d("CampOrder", "add cmp id[%d]view[%d]",
									cursor.getInt(0), cursor.getInt(1));
						}
						list.add(new StoredCampaign(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3)));
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				L.e("Catch exception during getStoredCampaigns : %s", e.toString());
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}

		return list;
	}

	/**
	 * Reads any named row of Version. Tag "DB_VERSION" gives the last numbered step written. It
	 * returns 0 when the row is absent or the Version table does not exist yet.
	 */
	@Override
	public synchronized int getVersionByName(String tag) {
		int ver            = 0;
		SQLiteDatabase db  = null;
		Cursor cursor      = null;
		String[] cols      = new String[] { "_VERSION" };

		try {
			db = this.getReadableDatabase();
			cursor = db.query(false, "Version", cols, "_id=?", new String[] { tag }, null, null, null, null);
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					ver = cursor.getInt(0);
				}
			} catch (Exception e) {
				L.e("Catch exception during getVersion : %s", e.toString());
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}

		return ver;
	}

	/**
	 * Inserts the row or replaces the value for a tag. String.valueOf turns a null tag into the
	 * text "null". Writing the DB_VERSION tag here changes which steps the next checkUpgrade runs.
	 */
	@Override
	public synchronized void setVersionByName(int ver, String tag) {
		String SQL = "INSERT OR REPLACE INTO Version (_id, _VERSION) VALUES(?, ?);";
		String[] args = new String[] { String.valueOf(tag), String.valueOf(ver)};
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL(SQL, args);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("Catch exception during setVersionByName : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}
	}

	/**
	 * Returns the new id, or -1 when the insert fails, e.g. before step 2->3 has created the
	 * Notification table.
	 */
	@Override
	public synchronized long addNotification(String actid, String title, String msg) {
		long rowid       = -1;
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("_AID", actid);
			values.put("_TITLE", title);
			values.put("_MESSAGE", msg);
			db.beginTransaction();
			try {
				rowid = db.insert("Notification", null, values);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("[I2WDBHelper] Exception at addNotification : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("[I2WDBHelper] Exception at addNotification : %s", e.toString());
		}

		return rowid;
	}

	/**
	 * Returns all pending notifications built from columns _id, _AID, _TITLE, _MESSAGE, or an
	 * empty list when there are none or the read fails.
	 */
	@Override
	public synchronized ArrayList<StoredNotification> getStoredNotification() {
		ArrayList<StoredNotification> result = new ArrayList<StoredNotification>();
		SQLiteDatabase db = null;
		Cursor cursor     = null;
		try {
			db = this.getReadableDatabase();
			cursor = db.query(false, "Notification", null, null, null, null, null, null, null);
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						result.add(new StoredNotification(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				L.e("[I2WDBHelper] Eexception at getStoredNotificaiton : %s", e.toString());
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			L.e("[I2WDBHelper] Eexception at getStoredNotificaiton : %s", e.toString());
		}

		return result;
	}

	/**
	 * Like removeStoredEngages, this deletes every notification with _id up to the given id, not
	 * just that one, and returns how many were removed.
	 */
	@Override
	public synchronized int removeStoredNotification(int id) {
		int deletedId      = 0;
		SQLiteDatabase db  = null;
		String[] args      = new String[] { String.valueOf(id) };

		try {
			db = this.getWritableDatabase();
			db.beginTransaction();
			try {
				deletedId = db.delete("Notification", "_id<=?", args);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("[I2WDBHelper] exception at removeStoredNotification: %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("[I2WDBHelper] exception at removeStoredNotification: %s", e.toString());
		}

		return deletedId;
	}

	/**
	 * Returns the stored text for a key, or null when the key is absent or the read fails.
	 */
	@Override
	public synchronized String getMemberInfo(String name) {
		String result = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		String[] cols = new String[] { "_VALUE" };

		try {
			db = this.getReadableDatabase();
			cursor = db.query(false, "Member", cols, "_id=?", new String[] { name }, null, null, null, null);
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					result = cursor.getString(0);
				}
			} catch (Exception e) {
				L.e("[I2WDBHelper] Exception at getMemberInfo : %s", e.toString());
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			L.e("[I2WDBHelper] Exception at getMemberInfo: %s", e.toString());
		}

		return result;
	}

	/**
	 * INSERT OR REPLACE keeps one value per key. String.valueOf stores a null value as the text
	 * "null", so getMemberInfo then returns "null" rather than null.
	 */
	@Override
	public synchronized void setMemberInfo(String name, String value) {
		String SQL = "INSERT OR REPLACE INTO Member (_id, _VALUE) VALUES(?, ?);";
		String[] args = new String[]{ String.valueOf(name), String.valueOf(value)};
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL(SQL, args);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("[I2WDBHelper] Exception at setMemberInfo : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("[I2WDBHelper] Exception at setMemberInfo : %s", e.toString());
		}
	}

	/**
	 * Returns all rows as (package, campaign id, engage time, completed flag) in table column
	 * order, or an empty list when there are none.
	 */
	@Override
	public synchronized ArrayList<EngageHistory> getEngageHistory() {
		ArrayList<EngageHistory> result = new ArrayList<EngageHistory>();
		SQLiteDatabase db               = null;
		Cursor cursor                   = null;
		try {
			db     = this.getReadableDatabase();
			cursor = db.query(false, "EngageHistory", null, null, null, null, null, null, null);
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						result.add(new EngageHistory(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3)));
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				L.e("[I2WDBHelper] Eexception at getEngageHistory : %s", e.toString());
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			L.e("[I2WDBHelper] Eexception at getEngageHistory : %s", e.toString());
		}

		return result;
	}

	/**
	 * The package name is the primary key, so each package holds at most one history row. A second
	 * add for the same package fails with -1 and keeps the old row; removeEngageHistory must run
	 * first to replace it.
	 */
	@Override
	public synchronized long addEngageHistory(String packageName, int campId, int engageTime, int isComplete) {
		long rowid        = -1;
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("_id", packageName);
			values.put("_CAMPID", campId);
			values.put("_ENGAGE_TIME", engageTime);
			values.put("_COMPLETED", isComplete);
			db.beginTransaction();
			try {
				rowid = db.insert("EngageHistory", null, values);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("[I2WDBHelper] Exception at addEngageHistory : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("[I2WDBHelper] Exception at addEngageHistory : %s", e.toString());
		}

		return rowid;
	}

	/**
	 * Deletes the row for one package and returns 0 or 1.
	 */
	@Override
	public synchronized int removeEngageHistory(String packageName) {
		int result         = 0;
		SQLiteDatabase db  = null;
		String[] args      = new String[] { packageName };

		try {
			db = this.getWritableDatabase();
			db.beginTransaction();
			try {
				result = db.delete("EngageHistory", "_id=?", args);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("[I2WDBHelper] exception at removeEngageHistory: %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("[I2WDBHelper] exception at removeEngageHistory: %s", e.toString());
		}

		return result;
	}

	/**
	 * Sets _COMPLETED to 1 for the package. Nothing in this class sets it back to 0, and an
	 * unknown package updates no row.
	 */
	@Override
	public synchronized void setEngageHistoryCompleted(String packageName) {
		ContentValues values = new ContentValues();
		values.put("_COMPLETED", 1);
		SQLiteDatabase db = null;
		String[] args = new String[] { packageName };

		try {
			db = this.getWritableDatabase();
			db.beginTransaction();
			try {
				db.update("EngageHistory", values, "_id=?", args);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("Catch exception during setEngageHistoryCompleted : %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("Catch database exception : %s", e.toString());
		}
	}

	/**
	 * Not synchronized. _PACKAGE is the primary key, so a package already recorded makes insert
	 * return -1.
	 */
	@Override
	public long addInstallHistory(String packageName) {
		long rowid        = -1;
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("_PACKAGE", packageName);
			db.beginTransaction();
			try {
				rowid = db.insert("InstallHistory", null, values);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("[I2WDBHelper] Exception at addInstallHistory : %s", e, e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("[I2WDBHelper] Exception at addInstallHistory : %s", e, e.toString());
		}

		return rowid;
	}

	/**
	 * Not synchronized. Returns every recorded package name, or an empty list when there are none.
	 */
	@Override
	public ArrayList<String> getInstallHistory() {
		ArrayList<String> result = new ArrayList<String>();
		SQLiteDatabase db        = null;
		Cursor cursor            = null;
		try {
			db = this.getReadableDatabase();
			cursor = db.query(false, "InstallHistory", null, null, null, null, null, null, null);
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						result.add(cursor.getString(0));
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				L.e("[I2WDBHelper] Eexception at getInstallHistory : %s", e, e.toString());
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			L.e("[I2WDBHelper] Eexception at getInstallHistory : %s", e.toString());
		}

		return result;
	}

	/**
	 * Not synchronized. Deletes the row for one package and returns 0 or 1.
	 */
	@Override
	public int removeInstallHistory(String packageName) {
		int result         = 0;
		SQLiteDatabase db  = null;
		String[] args      = new String[] { packageName };
		try {
			db = this.getWritableDatabase();
			db.beginTransaction();
			try {
				result = db.delete("InstallHistory", "_PACKAGE=?", args);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				L.e("[I2WDBHelper] exception at removeInstallHistory: %s", e.toString());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			L.e("[I2WDBHelper] exception at removeInstallHistory: %s", e.toString());
		}

		return result;
	}
}
