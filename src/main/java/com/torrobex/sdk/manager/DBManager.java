package com.torrobex.sdk.manager;

import android.content.Context;

import com.torrobex.sdk.I2WDBHelper;
import com.torrobex.sdk.I2WMemoryDBHelper;
import com.torrobex.sdk.IDBAccessor;
import com.torrobex.sdk.model.EngageHistory;
import com.torrobex.sdk.model.StoredCampaign;
import com.torrobex.sdk.model.StoredEngage;
import com.torrobex.sdk.model.StoredEvent;
import com.torrobex.sdk.model.StoredNotification;
import com.torrobex.sdk.utility.SystemTool;

import java.util.ArrayList;

/**
 * The SDK's one store: SQLite (I2WDBHelper) when external storage is there, otherwise the
 * memory and file store (I2WMemoryDBHelper). init opens it once and brings its tables up to date.
 */
public class DBManager implements IDBAccessor {

	private static DBManager mInstance = null;

	public static synchronized DBManager getInstance() {
		if (mInstance == null) {
			mInstance = new DBManager();
		}
		return mInstance;
	}

	private IDBAccessor mAccessor = null;

	private DBManager() {
	}

	public synchronized void init(Context ctx) {
		if (mAccessor != null) {
			return;
		}
		if (SystemTool.isExternalStorageAvailable()) {
			mAccessor = new I2WDBHelper(ctx);
		} else {
			mAccessor = new I2WMemoryDBHelper(ctx);
		}
		mAccessor.checkUpgrade();
	}

	@Override
	public synchronized void fini() {
		if (mAccessor != null) {
			mAccessor.fini();
			mAccessor = null;
		}
	}

	@Override
	public void checkUpgrade() {
		mAccessor.checkUpgrade();
	}

	@Override
	public void setVersion(int sdkVersion, String sdkVersionName) {
		mAccessor.setVersion(sdkVersion, sdkVersionName);
	}

	@Override
	public int getVersionCode() {
		return mAccessor.getVersionCode();
	}

	@Override
	public String getVersionName() {
		return mAccessor.getVersionName();
	}

	@Override
	public int getPlatformRegisted() {
		return mAccessor.getPlatformRegisted();
	}

	@Override
	public void setPlatformRegisted(boolean flag) {
		mAccessor.setPlatformRegisted(flag);
	}

	@Override
	public int getPkgUploaded() {
		return mAccessor.getPkgUploaded();
	}

	@Override
	public void setPkgUploaded(boolean flag) {
		mAccessor.setPkgUploaded(flag);
	}

	@Override
	public long getPlatformGatherTime() {
		return mAccessor.getPlatformGatherTime();
	}

	@Override
	public void setPlatformGatherTime(long timestamp) {
		mAccessor.setPlatformGatherTime(timestamp);
	}

	@Override
	public int getPlatformGatherInterval() {
		return mAccessor.getPlatformGatherInterval();
	}

	@Override
	public void setPlatformGatherInterval(int interverl) {
		mAccessor.setPlatformGatherInterval(interverl);
	}

	@Override
	public int getPlatformSamplingInterval() {
		return mAccessor.getPlatformSamplingInterval();
	}

	@Override
	public void setPlatformSamplingInterval(int interverl) {
		mAccessor.setPlatformSamplingInterval(interverl);
	}

	@Override
	public long addStoredEvent(String params, String target) {
		return mAccessor.addStoredEvent(params, target);
	}

	@Override
	public StoredEvent getStoredEvent() {
		return mAccessor.getStoredEvent();
	}

	@Override
	public int removeStoredEvent(int count) {
		return mAccessor.removeStoredEvent(count);
	}

	@Override
	public long addStoredEngage(String engage, long bTime, long eTime) {
		return mAccessor.addStoredEngage(engage, bTime, eTime);
	}

	@Override
	public ArrayList<StoredEngage> getStoredEngages() {
		return mAccessor.getStoredEngages();
	}

	@Override
	public int removeStoredEngages(int count) {
		return mAccessor.removeStoredEngages(count);
	}

	@Override
	public long addBlocklist(String pkgName) {
		return mAccessor.addBlocklist(pkgName);
	}

	@Override
	public ArrayList<String> getBlocklist() {
		return mAccessor.getBlocklist();
	}

	@Override
	public boolean checkCampaignExist(int Id) {
		return mAccessor.checkCampaignExist(Id);
	}

	@Override
	public long addCampaign(int Id, int rc, int ready, String param) {
		return mAccessor.addCampaign(Id, rc, ready, param);
	}

	@Override
	public int updateCampaignParam(int Id, String param) {
		return mAccessor.updateCampaignParam(Id, param);
	}

	@Override
	public int updateCampaignViews(int Id, int rc) {
		return mAccessor.updateCampaignViews(Id, rc);
	}

	@Override
	public int updateCampaignReady(int Id, int ready) {
		return mAccessor.updateCampaignReady(Id, ready);
	}

	@Override
	public int removeCampaign(int Id) {
		return mAccessor.removeCampaign(Id);
	}

	@Override
	public ArrayList<StoredCampaign> getCampaignList() {
		return mAccessor.getCampaignList();
	}

	@Override
	public int getVersionByName(String name) {
		return mAccessor.getVersionByName(name);
	}

	@Override
	public void setVersionByName(int versionCode, String name) {
		mAccessor.setVersionByName(versionCode, name);
	}

	@Override
	public long addNotification(String id, String msg, String data) {
		return mAccessor.addNotification(id, msg, data);
	}

	@Override
	public ArrayList<StoredNotification> getStoredNotification() {
		return mAccessor.getStoredNotification();
	}

	@Override
	public int removeStoredNotification(int id) {
		return mAccessor.removeStoredNotification(id);
	}

	@Override
	public void setMemberInfo(String key, String value) {
		mAccessor.setMemberInfo(key, value);
	}

	@Override
	public String getMemberInfo(String key) {
		return mAccessor.getMemberInfo(key);
	}

	@Override
	public ArrayList<EngageHistory> getEngageHistory() {
		return mAccessor.getEngageHistory();
	}

	@Override
	public long addEngageHistory(String instanceId, int engageId, int shownCount, int clickCount) {
		return mAccessor.addEngageHistory(instanceId, engageId, shownCount, clickCount);
	}

	@Override
	public int removeEngageHistory(String instanceId) {
		return mAccessor.removeEngageHistory(instanceId);
	}

	@Override
	public void setEngageHistoryCompleted(String instanceId) {
		mAccessor.setEngageHistoryCompleted(instanceId);
	}

	@Override
	public long addInstallHistory(String packageName) {
		return mAccessor.addInstallHistory(packageName);
	}

	@Override
	public ArrayList<String> getInstallHistory() {
		return mAccessor.getInstallHistory();
	}

	@Override
	public int removeInstallHistory(String packageName) {
		return mAccessor.removeInstallHistory(packageName);
	}
}
