/*
 * Reads device, network and app facts for the SDK: telephony ids and SIM operator, Android ID,
 * Wi-Fi MAC, build model, manufacturer and OS release, and two keys from the app's manifest
 * meta-data. Every lookup except the Build fields uses the application context set by init and
 * fails once fini has cleared it. Telephony and meta-data lookups catch exceptions and return
 * null.
 */
package com.torrobex.sdk.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.torrobex.sdk.utility.L;

public class PropertyManager {

  private static PropertyManager mInstance = null;

  public synchronized static PropertyManager getInstance() {
    if (mInstance == null) {
      mInstance = new PropertyManager();
    }
    return mInstance;
  }
  
  private Context mContext = null;
  
  private PropertyManager() {
  }
  
  public void init(Context ctx) {
    // Keeps the application context, so init with an activity does not hold that activity.
    mContext = ctx.getApplicationContext();
  }
  
  public void fini() {
    mContext = null;
  }
  
  public String getIMEI() {
    String imei = null;
    try {
      TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
      // Without the phone-state permission this throws; the exception is logged and null returned.
      imei = tm.getDeviceId();
    } catch (Exception e) {
      L.e("%s", e.toString());
    }
    return imei;
  }

  public String getOperator() {
    String operator = null;
    try {
      TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
      operator = tm.getSimOperator();
    } catch (Exception e) {
      L.e("%s", e.toString());
    }
    return operator;
  }

  public String getAndroidID() {
    return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public String getMAC() {
    // Null when Wi-Fi service or connection info is unavailable; this method has no try block.
    String mac = null;
    WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    if (wm != null) {
      WifiInfo info = wm.getConnectionInfo();
      if (info != null) {
        mac = info.getMacAddress();
      }
    }
    return mac;
  }

  public String getModel() {
    return Build.MODEL;
  }

  public String getManufacturer() {
    return Build.MANUFACTURER;
  }

  public String getOSVer() {
    return Build.VERSION.RELEASE;
  }
  
  public String getAppID() {
    String appID = null;
    
    try {
      ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
      Bundle bundle = ai.metaData;
      // A manifest with no meta-data leaves bundle null; the resulting exception is caught and
      // null returned.
      appID = bundle.getString("I2WAPI_KEY");
    } catch (Exception e) {
      L.e("Cannot find I2WAPI_KEY : %s", e.toString());
    }
    
    return appID;
  }
  
  // The push id is the part of the I2WAPI_PID meta-data value after "ID_".
  public String getPushID() {
    String pushID = null;
    
    try {
      ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
      Bundle bundle = ai.metaData;
      // Bundle.getString gives null when the meta-data was parsed as a non-string value, such as a
      // bare number.
      pushID = bundle.getString("I2WAPI_PID");
      if (pushID != null) {
        int pos = pushID.indexOf("ID_");
        if (pos != -1) {
          // Takes the first "ID_": "ID_12345" gives "12345" and "X_ID_7" gives "7"; a value
          // without it gives null.
          pushID = pushID.substring(pos + 3);
        } else {
          pushID = null;
        }
      }
    } catch (Exception e) {
      L.e("Cannot find I2WAPI_PID : %s", e.toString());
    }
    
    return pushID;
  }
}
