/*
 * Implements the IDBAccessor storage contract without any SQLite tables: the SQLiteOpenHelper
 * callbacks are empty, so no schema is ever created. Version, registration, upload and gather
 * settings pass straight through to the PrefManager singleton. Stored events and engages live only
 * in two in-memory lists, and the block list is kept in PrefManager as one '+'-joined string.
 * Campaign, version-by-name, notification, member and history calls keep nothing and return fixed
 * values.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torrobex.sdk.manager.PrefManager;
import com.torrobex.sdk.model.EngageHistory;
import com.torrobex.sdk.model.StoredCampaign;
import com.torrobex.sdk.model.StoredEngage;
import com.torrobex.sdk.model.StoredEvent;
import com.torrobex.sdk.model.StoredNotification;

import java.util.ArrayList;

public class I2WMemoryDBHelper extends SQLiteOpenHelper implements IDBAccessor {
	
	/**
	 * Version handed to SQLiteOpenHelper. Since onUpgrade and onDowngrade are empty, a file marked
	 * with another version is accepted without change.
	 */
	static final int DUMMY_DB_VERSION 						= 2;

    public I2WMemoryDBHelper(Context context) {
        super(context, I2WConstants.DB_NAME, null, DUMMY_DB_VERSION);
    }
    
    /**
     * Places the file in the given directory; for example, path "/data/x" gives
     * "/data/x/I2WAPI.db".
     */
    public I2WMemoryDBHelper(Context context, String path) {
        super(context, path + "/" + I2WConstants.DB_NAME, null, DUMMY_DB_VERSION);
    }
	
    @Override
	public synchronized void fini() {
		mEvents.clear();
		mEvents = null;
		
		mEngages.clear();
		mEngages = null;
	}
    
	@Override
	public void onOpen(SQLiteDatabase db) {
	}
	
    @Override
    public void onCreate(SQLiteDatabase db) {}

	/**
	 * Overridden even though it is empty, because the default SQLiteOpenHelper.onDowngrade throws.
	 * That would make opening fail for a file with a higher version than DUMMY_DB_VERSION.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	@Override
	public void checkUpgrade() {}
	
	@Override
	public synchronized int getVersionCode() {
		return PrefManager.getInstance().getVersionCode();
	}

	@Override
	public synchronized String getVersionName() {
		return PrefManager.getInstance().getVersionName();
	}

	@Override
	public synchronized void setVersion(int vCode, String vName) {
		PrefManager pm = PrefManager.getInstance();
		pm.setVersionCode(vCode);
		pm.setVersionName(vName);
	}
	
	@Override
	public synchronized int getPlatformRegisted(){
		// The interface returns an int flag, so the stored boolean maps to 1 or 0.
		return (PrefManager.getInstance().isPlatformRegistered() ? 1 : 0);
	}
	
	@Override
	public synchronized void setPlatformRegisted(boolean registed){
		PrefManager.getInstance().setPlatformRegistered(registed);
	}

	@Override
	public synchronized int getPkgUploaded(){
		return (PrefManager.getInstance().getPackageUploaded() ? 1 : 0);
	}
	
	@Override
	public synchronized void setPkgUploaded(boolean uploaded){
		PrefManager.getInstance().setPackageUploaded(uploaded);
	}

	@Override
	public synchronized long getPlatformGatherTime(){
		return PrefManager.getInstance().getGatherTime();
	}
	
	@Override
	public synchronized void setPlatformGatherTime(long time){
		PrefManager.getInstance().setGatherTime(time);
	}
	
	@Override
	public synchronized int getPlatformGatherInterval(){
		return PrefManager.getInstance().getGatherInterval();
	}
	
	@Override
	public synchronized void setPlatformGatherInterval(int interval){
		PrefManager.getInstance().setGatherInterval(interval);
	}
	

	@Override
	public synchronized int getPlatformSamplingInterval() {
		return PrefManager.getInstance().getSampleInterval();
	}

	@Override
	public synchronized void setPlatformSamplingInterval(int interval) {
		PrefManager.getInstance().setSampleInterval(interval);
	}
	
	private ArrayList<StoredEvent> mEvents = new ArrayList<StoredEvent>();
	
	@Override
	public synchronized long addStoredEvent(String name, String param){
		// Every event gets id 0 and the call returns 0, so ids cannot tell events apart. The list
		// is handled strictly first in, first out.
		mEvents.add(new StoredEvent(0, name, param));
		return 0L;
	}
    
	@Override
	public synchronized StoredEvent getStoredEvent(){
		if (mEvents.size() == 0) {
			return null;
		}
		
		return mEvents.get(0);
	}
    
	@Override
	public synchronized int removeStoredEvent(int id){
		if (mEvents.size() == 0) {
			return 0;
		} 
		
		mEvents.remove(0);
		return 1;
	}
	
    private ArrayList<StoredEngage> mEngages = new ArrayList<StoredEngage>();

	@Override
    public synchronized long addStoredEngage(String packageName, long start, long end){
		mEngages.add(new StoredEngage(0, packageName, start, end));
		return 0;
	}
    
	@Override
    public synchronized ArrayList<StoredEngage> getStoredEngages(){
		return mEngages;
	}
    
	@Override
    public synchronized int removeStoredEngages(int id){
		int items = mEngages.size();
		mEngages.clear();
		return items;
	}

	@Override
    public synchronized long addBlocklist(String packageName){
		PrefManager pm = PrefManager.getInstance();
		String blockList = pm.getBlockList();
		// Splits on a literal plus sign. The backslashes are needed because split takes a regex,
		// in which + is a quantifier.
		String[] packages = blockList.split("\\+");
		
		// An exact match makes a duplicate a no-op that returns 0. A new name is appended after a
		// "+" and the call returns 1; for example, "a+b" plus "c" becomes "a+b+c".
		for(int i=0; i<packages.length; i++) {
			if (packages[i].equals(packageName)){
				return 0;
			}
				
		}
		
		blockList += "+" + packageName;
		pm.setBlockList(blockList);
		
		return 1;
	}
    
	@Override
    public synchronized ArrayList<String> getBlocklist(){
		PrefManager pm = PrefManager.getInstance();
		String blockList = pm.getBlockList();
		
		// A null or empty stored string gives an empty list rather than null. Otherwise "a+b+c"
		// becomes [a, b, c] in stored order.
		if (blockList != null && blockList.length() > 0) {
			String[] packages = blockList.split("\\+");
			ArrayList<String> blockApps = new ArrayList<String>();
			
			for(int i=0; i<packages.length; i++) {
				blockApps.add(packages[i]);
			}
			
			return blockApps;	
		} else {
			return new ArrayList<String>();
		}
		
	}
	
	@Override
    public boolean checkCampaignExist(int campid){
		return true;
	}
	
	@Override
    public synchronized long addCampaign(int campid, int views, int ready, String param){
		return 0L;
	}

	@Override
	public synchronized int updateCampaignParam(int campid, String param) {
		return 0;
	}
	
	@Override
	public synchronized int updateCampaignViews(int campid, int views) {
		return 0;
	}
	
	@Override
	public synchronized int updateCampaignReady(int campid, int ready) {
		return 0;
	}
	
	@Override
	public synchronized int removeCampaign(int campid) {
	   return 0;
	}
	
	@Override
	public synchronized ArrayList<StoredCampaign> getCampaignList(){
		return null;
	}
	
	final static private int DUMMY_VERSION = 1000000000;
	
	@Override
    public synchronized int getVersionByName(String name){
		return DUMMY_VERSION;
	}
    
	@Override
    public synchronized void setVersionByName(int version, String name) {
		return;
	}
	
	@Override
	public synchronized long addNotification(String aid, String title, String message){
		return 0L;
	}

    
	@Override
    public synchronized ArrayList<StoredNotification> getStoredNotification(){
		return new ArrayList<StoredNotification>();
	}
	
	@Override
    public synchronized int removeStoredNotification(int id){
		return 0;
	}
	
	@Override
	public synchronized void setMemberInfo(String name, String value){
		return;
	}
	
	@Override
	public String getMemberInfo(String name){
		return null;
	}

	@Override
	public ArrayList<EngageHistory> getEngageHistory() {
		return new ArrayList<EngageHistory>();
	}

	@Override
	public long addEngageHistory(String packageName, int campid,
			int engageTime, int completed) {
		return 0;
	}

	@Override
	public int removeEngageHistory(String packageName) {
		return 0;
	}

	@Override
	public void setEngageHistoryCompleted(String packageName) {
		return;
	}

	@Override
	public long addInstallHistory(String packageName) {
		return 0;
	}

	@Override
	public ArrayList<String> getInstallHistory() {
		return new ArrayList<String>();
	}

	@Override
	public int removeInstallHistory(String packageName) {
		return 0;
	}
	
}
