/*
 * Lazily created singleton that persists the SDK's state: registration flags, ids, points, claim
 * data, app version and the gathering and sampling intervals. Two stores are used. Old UUID and
 * email go to a SharedPreferences file, which needs init to have set a context first. Every other
 * value is a text file per key under the SDK root "data" directory, read and written through
 * FileManager through the inner I2WEditors. Each getter reads storage again on every call and
 * copies the result into a same-named field before returning it.
 */
package com.torrobex.sdk.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrobex.sdk.I2WConfig;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.StringTool;
import com.torrobex.sdk.utility.SystemTool;

public class PrefManager {

  /**
   * Name of the SharedPreferences file used only by the old-UUID and email accessors.
   */
  private final String PREFERENCE_FILE = "com.torrobex.sdk";
  /**
   * The remaining keys double as file names in the data directory, so renaming one makes its
   * getter miss the value already stored and return the default.
   */
  private final String PREF_REGISTER_KEY = "REGISTERED";
  private final String PREF_PLATFORM_REGISTER_KEY = "PLATFORM_REGISTERED";
  private final String PREF_GCM_REGISTER_KEY = "GCM_REGISTERED";
  private final String PREF_UUID_KEY = "UUID";
  private final String PREF_PROFILE_UPDATED = "PROFILE_UPDATED";
  private final String PREF_MEMBER_ID = "MEMBERID";
  private final String PREF_EMAIL = "EMAIL";
  private final String PREF_TOKEN = "TOKEN";
  private final String PREF_FIRST_AD = "FIRST_AD";
  private final String PREF_POINTS = "POINTS";
  private final String PREF_UNCLAIMS = "UNCLAIMS";
  private final String PREF_MYPOINTS = "MYPOINTS";
  private final String PREF_SERVER_TIME = "SERVER_TIME";
  private final String PREF_CLIENT_TIME = "CLIENT_TIME";
  private final String PREF_FIRST_CLAIM = "FIRST_CLAIM";
  private final String PREF_NEED_PREFETCH = "NEED_PREFETCH";
  private final String PREF_LAST_CHANNEL = "LAST_CHANNEL";
  private final String PREF_OLD_UUID = "PREF_OLD_UUID";
  private final String PREF_APP_VERSION_CODE = "APP_VERSION_CODE";
  private final String PREF_APP_VERSION_NAME = "APP_VERSION_NAME";
  private final String PREF_PACKAGE_UPLOADED = "PACKAGE_UPLOADED";
  private final String PREF_GATHER_TIME = "GATHER_TIME";
  private final String PREF_GATHER_INTERVAL = "GATHER_INTERVAL";
  private final String PREF_SAMPLE_INTERVAL = "SAMPLE_INTERVAL";
  private final String PREF_BLOCK_LIST = "BLOCK_LIST";

  private static PrefManager mInstance = null;


  /**
   * Synchronized, so concurrent first calls still create a single instance; the constructor needs
   * no context.
   */
  public synchronized static PrefManager getInstance() {
    if (mInstance == null) {
      mInstance = new PrefManager();
    }
    return mInstance;
  }

  private PrefManager() {
    this.fileEditors = new I2WEditors();
  }

  private Context mContext = null;

  public void init(Context ctx) {
    // A second init with another context is ignored until fini clears this field.
    if (mContext == null) {
      // The application's context, so that an activity passed here is not kept.
      this.mContext = ctx.getApplicationContext();
    }
  }

  public void fini() {
    this.mContext = null;
  }

  private SharedPreferences getReference() {
    // Throws if init was never called or fini has run, since mContext is then null; the
    // file-backed accessors do not depend on it.
    return mContext.getSharedPreferences(PREFERENCE_FILE, 0);
  }

  I2WEditors fileEditors = null;

  // Stores each value in its own file under the SDK root "data" directory.
  class I2WEditors {
    public boolean remove(String key) {
      return FileManager.getInstance().remove(SystemTool.getRootPath() + "data" + "/" + key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
      String value = FileManager.getInstance().getData(SystemTool.getRootPath() + "data" + "/" + key);

      if (StringTool.isNullEmpty(value)) {
        return defaultValue;
      } else {
        // Anything other than "true", ignoring case, parses to false.
        return Boolean.parseBoolean(value);
      }
    }

    public boolean putBoolean(String key, boolean defaultValue) {
      // Writes "true" or "false", which getBoolean parses back.
      return FileManager.getInstance().saveData(SystemTool.getRootPath() + "data" + "/" + key, "" + defaultValue);
    }

    public String getString(String key, String defaultValue) {
      String value = FileManager.getInstance().getData(SystemTool.getRootPath() + "data" + "/" + key);

      if (StringTool.isNullEmpty(value)) {
        return defaultValue;
      } else {
        return value;
      }
    }

    public boolean putString(String key, String defaultValue) {
      return FileManager.getInstance().saveData(SystemTool.getRootPath() + "data" + "/" + key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
      String value = FileManager.getInstance().getData(SystemTool.getRootPath() + "data" + "/" + key);

      if (StringTool.isNullEmpty(value)) {
        return defaultValue;
      } else {
        // Non-numeric file content throws NumberFormatException here; nothing in this class
        // catches it.
        return Integer.parseInt(value);
      }

    }

    public boolean putInt(String key, int defaultValue) {
      return FileManager.getInstance().saveData(SystemTool.getRootPath() + "data" + "/" + key, "" + defaultValue);

    }

    public long getLong(String key, long defaultValue) {
      String value = FileManager.getInstance().getData(SystemTool.getRootPath() + "data" + "/" + key);

      if (StringTool.isNullEmpty(value)) {
        return defaultValue;
      } else {
        // As with getInt, unparsable content throws NumberFormatException to the caller.
        return Long.parseLong(value);
      }
    }

    public boolean putLong(String key, long defaultValue) {
      return FileManager.getInstance().saveData(SystemTool.getRootPath() + "data" + "/" + key, "" + defaultValue);
    }
  }

  private Boolean isProfileUpdated = null;

  public boolean isProfileUpdated() {

    // Defaults to false, so a fresh install counts as not updated.
    isProfileUpdated = fileEditors.getBoolean(PREF_PROFILE_UPDATED, false);
    L.dd(isProfileUpdated + "");
    return isProfileUpdated;
  }

  public void setIsProfileUpdated(boolean isProfileUpdated) {
    boolean rs = fileEditors.putBoolean(PREF_PROFILE_UPDATED, isProfileUpdated);
    L.dd(isProfileUpdated + " put rs = " + rs);
  }

  private String memberId = null;

  public String getMemberID() {
    memberId = fileEditors.getString(PREF_MEMBER_ID, null);
    return memberId;
  }

  public void setMemberID(String memberId) {
    // A null id deletes the file, so getMemberID then returns its null default instead of reading
    // a stored value.
    if (memberId != null) {
      fileEditors.putString(PREF_MEMBER_ID, memberId);
    } else {
      fileEditors.remove(PREF_MEMBER_ID);
    }

  }

  private String oldUUID = null;

  public String getOldUUID() {
    oldUUID = getReference().getString(PREF_OLD_UUID, null);
    return oldUUID;
  }

  public void setOldUUID(String oldUUID) {
    SharedPreferences.Editor edit = getReference().edit();
    if (oldUUID != null) {
      edit.putString(PREF_OLD_UUID, oldUUID);
    } else {
      edit.remove(PREF_OLD_UUID);
    }
    // commit writes synchronously, so a following getOldUUID sees the new value.
    edit.commit();
  }

  private String email = null;

  public String getEmail() {
    email = getReference().getString(PREF_EMAIL, null);
    return email;
  }

  public void setEmail(String email) {
    SharedPreferences.Editor edit = getReference().edit();
    if (email != null) {
      edit.putString(PREF_EMAIL, email);
    } else {
      edit.remove(PREF_EMAIL);
    }
    edit.commit();
  }

  private String token = null;

  public String getToken() {
    token = fileEditors.getString(PREF_TOKEN, null);
    return token;
  }

  /**
   * Same rule as setMemberID: null removes the file, and getToken then returns null.
   */
  public void setToken(String token) {
    if (token != null) {
      fileEditors.putString(PREF_TOKEN, token);
    } else {
      fileEditors.remove(PREF_TOKEN);
    }
  }

  private Boolean isFirstAD = null;

  public boolean getIsFirstAD() {
    isFirstAD = fileEditors.getBoolean(PREF_FIRST_AD, false);
    return isFirstAD;
  }

  public void setIsFirstAD(boolean isFirstAD) {
    fileEditors.putBoolean(PREF_FIRST_AD, isFirstAD);
  }

  private Integer points = null;

  public int getPoints() {
    points = fileEditors.getInt(PREF_POINTS, 0);
    return points;
  }

  public void setPoints(int points) {
    fileEditors.putInt(PREF_POINTS, points);
  }

  private Boolean isRegistered = null;

  public boolean isRegistered() {
    isRegistered = fileEditors.getBoolean(PREF_REGISTER_KEY, false);
    return isRegistered;
  }

  public void setRegistered(boolean isRegistered) {
    fileEditors.putBoolean(PREF_REGISTER_KEY, isRegistered);
  }

  private Boolean isGCMRegistered = null;

  public boolean isGCMRegistered() {

    isGCMRegistered = fileEditors.getBoolean(PREF_GCM_REGISTER_KEY, false);
    L.dd(isGCMRegistered + "");

    return isGCMRegistered;
  }

  public void setGCMRegistered(boolean isGCMRegistered) {
    fileEditors.putBoolean(PREF_GCM_REGISTER_KEY, isGCMRegistered);
  }

  private Boolean isPlatformRegistered = null;

  public boolean isPlatformRegistered() {

    isPlatformRegistered = fileEditors.getBoolean(PREF_PLATFORM_REGISTER_KEY, false);
    return isPlatformRegistered;
  }

  public void setPlatformRegistered(boolean isRegistered) {
    fileEditors.putBoolean(PREF_PLATFORM_REGISTER_KEY, isRegistered);
  }

  private String UUID = null;

  public String getUUID() {

    UUID = fileEditors.getString(PREF_UUID_KEY, null);
    return UUID;
  }

  public void setUUID(String UUID) {
    fileEditors.putString(PREF_UUID_KEY, UUID);
  }

  /**
   * Key for claim server time, stored as a long in its own file apart from SERVER_TIME.
   */
  private final String CLAIM_SERVERTIME = "CLAIM_SERVERTIME";

  private Long claimServerTime = null;

  public long getClaimServerTime() {
    claimServerTime = fileEditors.getLong(CLAIM_SERVERTIME, 0);
    return claimServerTime;
  }

  public void setClaimServerTime(long claimServerTime) {
    fileEditors.putLong(CLAIM_SERVERTIME, claimServerTime);
  }

  private Integer versionCode = null;

  public int getVersionCode() {
    // Reads 1 until a version code has been stored.
    versionCode = fileEditors.getInt(PREF_APP_VERSION_CODE, 1);
    return versionCode;
  }

  public void setVersionCode(int versionCode) {
    fileEditors.putInt(PREF_APP_VERSION_CODE, versionCode);
  }

  private String versionName = null;

  public String getVersionName() {
    // Reads "1.0" until a version name has been stored.
    versionName = fileEditors.getString(PREF_APP_VERSION_NAME, "1.0");
    return versionName;
  }

  public void setVersionName(String versionName) {
    fileEditors.putString(PREF_APP_VERSION_NAME, versionName);
  }

  private Boolean isPackageUploaded = null;

  public boolean getPackageUploaded() {
    isPackageUploaded = fileEditors.getBoolean(PREF_PACKAGE_UPLOADED, false);
    return isPackageUploaded;
  }

  public void setPackageUploaded(boolean isPackageUploaded) {
    fileEditors.putBoolean(PREF_PACKAGE_UPLOADED, isPackageUploaded);
  }

  private Long gatherTime = null;

  public long getGatherTime() {
    // Defaults to 0 when no gathering time has been stored.
    gatherTime = fileEditors.getLong(PREF_GATHER_TIME, 0);
    return gatherTime;
  }

  public void setGatherTime(long gatherTime) {
    fileEditors.putLong(PREF_GATHER_TIME, gatherTime);
  }

  private Integer gatherInterval = null;

  public int getGatherInterval() {
    // Init default gathering interval as 5 minutes
    gatherInterval = fileEditors.getInt(PREF_GATHER_INTERVAL, I2WConfig.ENGAGE_GATHERING_INTERVAL);
    return gatherInterval;
  }

  public void setGatherInterval(int gatherInterval) {
    fileEditors.putInt(PREF_GATHER_INTERVAL, gatherInterval);
  }

  private Integer sampleInterval = null;

  public int getSampleInterval() {
    // Init default sampling interval as 5 seconds
    sampleInterval = fileEditors.getInt(PREF_SAMPLE_INTERVAL, I2WConfig.ENGAGE_SAMPLING_INTERVAL);
    return sampleInterval;
  }

  public void setSampleInterval(int sampleInterval) {
    fileEditors.putInt(PREF_SAMPLE_INTERVAL, sampleInterval);
  }

  private String blockList = null;

  public String getBlockList() {
    // Empty string, not null, when nothing is stored, so callers need no null check.
    blockList = fileEditors.getString(PREF_BLOCK_LIST, "");
    return blockList;
  }

  public void setBlockList(String blockList) {
    fileEditors.putString(PREF_BLOCK_LIST, blockList);
  }

  private Boolean isFirstClaim = null;

  public boolean getFirstClaim() {
    // Defaults to true: the first claim is assumed until setFirstClaim(false) is stored.
    isFirstClaim = fileEditors.getBoolean(PREF_FIRST_CLAIM, true);
    return isFirstClaim;
  }

  public void setFirstClaim(boolean isFirstClaim) {
    fileEditors.putBoolean(PREF_FIRST_CLAIM, isFirstClaim);
  }

  private Boolean isNeedPrefetch = null;

  public boolean getNeedPrefetch() {
    // Defaults to true, so prefetching is needed until cleared.
    isNeedPrefetch = fileEditors.getBoolean(PREF_NEED_PREFETCH, true);
    return isNeedPrefetch;
  }

  public void setNeedPrefetch(boolean isNeedPrefetch) {
    fileEditors.putBoolean(PREF_NEED_PREFETCH, isNeedPrefetch);
  }

  private String lastChannel = null;

  public String getLastChannel() {
    lastChannel = fileEditors.getString(PREF_LAST_CHANNEL, "");
    return lastChannel;
  }

  public void setLastChannel(String lastChannel) {
    fileEditors.putString(PREF_LAST_CHANNEL, lastChannel);
  }

  private String unclaims = null;

  public String getUnclaims() {
    // Null when unset, unlike getBlockList and getLastChannel.
    unclaims = fileEditors.getString(PREF_UNCLAIMS, null);
    return unclaims;
  }

  public void setUnclaims(String unclaims) {
    fileEditors.putString(PREF_UNCLAIMS, unclaims);
  }

  private String myPoints = null;

  public String getMyPoints() {
    myPoints = fileEditors.getString(PREF_MYPOINTS, null);
    return myPoints;
  }

  public void setMyPoints(String myPoints) {
    fileEditors.putString(PREF_MYPOINTS, myPoints);
  }

  private Integer serverTime = null;

  public int getServerTime() {
    // Stored as int, separate from the long claim server time.
    serverTime = fileEditors.getInt(PREF_SERVER_TIME, 0);
    return serverTime;
  }

  public void setServerTime(int serverTime) {
    fileEditors.putInt(PREF_SERVER_TIME, serverTime);
  }

  private Integer clientTime = null;

  public int getClientTime() {
    clientTime = fileEditors.getInt(PREF_CLIENT_TIME, 0);
    return clientTime;
  }

  public void setClientTime(int clientTime) {
    fileEditors.putInt(PREF_CLIENT_TIME, clientTime);
  }
}
