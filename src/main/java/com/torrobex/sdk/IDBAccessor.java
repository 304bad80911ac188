/*
 * Declares the storage contract that the SDK reads and writes its persistent state through. It
 * covers the SDK version and per-name versions, registration and package-upload flags, gather time
 * and the gather and sampling intervals, queued events, engagements and notifications, a package
 * blocklist, campaigns, member key-value pairs, and engage and install histories. Only signatures
 * are declared here, so ordering, empty-result and failure behaviour belong to the implementing
 * class.
 */
package com.torrobex.sdk;

import com.torrobex.sdk.model.EngageHistory;
import com.torrobex.sdk.model.StoredCampaign;
import com.torrobex.sdk.model.StoredEngage;
import com.torrobex.sdk.model.StoredEvent;
import com.torrobex.sdk.model.StoredNotification;

import java.util.ArrayList;

public interface IDBAccessor {
    public void setVersion(int sdkVersion, String sdkVersionName);

    public int getVersionCode();
    public String getVersionName();

    /**
     * The registration and package-upload flags are written as booleans but read back as ints.
     */
    public int getPlatformRegisted();

    public void setPlatformRegisted(boolean flag);

    public int  getPkgUploaded();

    public void setPkgUploaded(boolean flag);

    public long getPlatformGatherTime();

    public void setPlatformGatherTime(long timestamp);

    public int getPlatformGatherInterval();

    public void setPlatformGatherInterval(int interverl);

    public int getPlatformSamplingInterval();

    public void setPlatformSamplingInterval(int interverl);

    public long addStoredEvent(String params, String target);

    /**
     * Events and engagements are added one at a time but removed by passing a count, not a single
     * row.
     */
    public StoredEvent getStoredEvent();

    public int removeStoredEvent(int count);

    public long addStoredEngage(String engage, long bTime, long eTime);

    public ArrayList<StoredEngage> getStoredEngages();

    public int removeStoredEngages(int count);

    public long addBlocklist(String pkgName);

    public ArrayList<String> getBlocklist();

    public boolean checkCampaignExist(int Id);

    public long addCampaign(int Id, int rc, int ready, String param);

    public int updateCampaignParam(int Id, String param);

    public int updateCampaignViews(int Id, int rc);

    public int updateCampaignReady(int Id, int ready);

    public int removeCampaign(int Id);

    public ArrayList<StoredCampaign> getCampaignList();

    public int getVersionByName(String name);

    public void setVersionByName(int versionCode, String name);

    public long addNotification(String id, String msg, String data);

    public ArrayList<StoredNotification> getStoredNotification();

    public int removeStoredNotification(int id);

    public void setMemberInfo(String key, String value);

    public String getMemberInfo(String key);

    public ArrayList<EngageHistory> getEngageHistory();

    public long addEngageHistory(String instanceId, int engageId, int shownCount, int clickCount);

    public int removeEngageHistory(String instanceId);

    public void setEngageHistoryCompleted(String instanceId);

    public long addInstallHistory(String packageName);

    public ArrayList<String> getInstallHistory();

    public int removeInstallHistory(String packageName);

    public void fini();

    public void checkUpgrade();
}
