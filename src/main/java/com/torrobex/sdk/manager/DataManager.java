/*
 * Keeps an in-memory cache of the user's profile (a UID string and a member-info JSON object), a
 * sorted list of unclaimed reward records and a lazily rebuilt list of points records, and sends
 * change callbacks to registered observers. Data arrives two ways: syncProfiles reads UID, member
 * info and unclaims from files through FileManager, while the update methods compare incoming
 * values with those held by PrefManager, store any differences and notify observers. Point,
 * first-ad and unclaim changes are also reported through I2WAPI.trackEvent. init must run before
 * subscribe or unsubscribe, because the observer list is created there; fini clears the lists and
 * resets the context so that init can run again.
 */
package com.torrobex.sdk.manager;

import android.content.Context;

import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.I2WConfig;
import com.torrobex.sdk.I2WConstants;
import com.torrobex.sdk.model.PointsRecord;
import com.torrobex.sdk.model.UnclaimedRecord;
import com.torrobex.sdk.utility.DateTimeFormater;
import com.torrobex.sdk.utility.L;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {

	public static interface FiniListener {
		public void onFini();
	}

	/**
	 * Callbacks are invoked while the caller holds the DataManager lock, so an implementation runs
	 * on the updating thread and may call back into synchronized methods here (Java locks are
	 * reentrant).
	 */
	public static interface IDataObserver {
		public void onProfileChanged();
		public void onUnclaimsChanged();
		public void onMyPointsChanged();
		public void onPointsChanged();
		public void onAddUnclaim(UnclaimedRecord ur);
		public void onRemoveUnclaim(UnclaimedRecord ur);
		public void onAddFiniListener(FiniListener finiListener);
	}

	private static DataManager mInstance = null;

	/**
	 * Synchronized so that concurrent first calls still share one instance.
	 */
	public static synchronized DataManager getInstance() {
		if (null == mInstance)
			mInstance = new DataManager();
		return mInstance;
	}

	private Context mContext = null;

	/**
	 * Null until init runs; before that, subscribe, unsubscribe and notifyUnclaimRemoved throw
	 * NullPointerException, while the other notify helpers catch it and only log it in debug mode.
	 */
	private ArrayList<IDataObserver> mObservers = null;

	/**
	 * Kept in UnclaimedRecord's natural order; syncUnclaims replaces the whole list rather than
	 * editing it.
	 */
	private ArrayList<UnclaimedRecord> mUnclaims = new ArrayList<UnclaimedRecord>();
	/**
	 * Null until the first getMyPoints; after that it is replaced on each rebuild while the dirty
	 * flag is set.
	 */
	private ArrayList<PointsRecord> mMyPoints = null;

	private String mUID = null;
	private JSONObject mMemberInfo = null;

	/**
	 * Public so that other classes can read or reset it; updateUnclaims(String) sets it when the
	 * stored string changes.
	 */
	public boolean mIsUnclaimsDirty = true;
	/**
	 * Starts true so that the first getMyPoints parses preferences; updateMyPoints sets it and
	 * checkMyPoints clears it.
	 */
	private boolean mIsMyPointsDirty = true;
	private boolean mActivityStopped = true;
	private boolean mActivityPaused = false;

	private DataManager() {
		super();
	}

	/**
	 * Ignored while a context is held, so a second call with another context keeps the first
	 * context and the existing observers.
	 */
	public synchronized void init(Context ctx) {
		if (null != mContext)
			return;

		mContext = ctx;
		mObservers = new ArrayList<IDataObserver>();
	}

	/**
	 * The UID and member info survive this call; only the observers, unclaims and points lists are
	 * emptied.
	 */
	public synchronized void fini() {
		if (null != mObservers) {
			synchronized (mObservers) {
				mObservers.clear();
			}
		}

		if (null != mUnclaims) {
			synchronized (mUnclaims) {
				mUnclaims.clear();
			}
		}

		if (null != mMyPoints) {
			synchronized (mMyPoints) {
				mMyPoints.clear();
			}
		}
		mContext = null;
	}

	/**
	 * Duplicates are rejected by equals, so each observer gets one callback per event.
	 */
	public synchronized void subscribe(IDataObserver observer) {
		if (mObservers.contains(observer))
			return;
		mObservers.add(observer);
	}

	public synchronized void unsubscribe(IDataObserver observer) {
		if (!mObservers.contains(observer))
			return;
		mObservers.remove(observer);
	}

	public synchronized void setActivityPaused(boolean paused) {
		mActivityPaused = paused;
	}

	public synchronized boolean getActivityPaused() {
		return mActivityPaused;
	}

	public synchronized void setActivityStop(boolean state) {
		mActivityStopped = state;
	}

	public synchronized boolean getActivityStop() {
		return mActivityStopped;
	}

	public synchronized String getUID() {
		return mUID;
	}

	/**
	 * Returns the first entry of "emails"; the result is null with no member info, a missing key,
	 * an empty array or a parse error.
	 */
	public synchronized String getEmail() {
		String email = null;
		if (null != mMemberInfo) {
			try {
				if (mMemberInfo.has("emails")) {
					JSONArray emails = mMemberInfo.getJSONArray("emails");
					if (0 < emails.length()) {
						email = emails.getString(0);
					}
				}
			} catch (JSONException e) {
				L.e("Failed to get email", e);
			}
		}

		return email;
	}

	/**
	 * True only when member info is loaded and has no "firstAdTime"; with no member info loaded it
	 * returns false.
	 */
	public synchronized boolean getIsFirstAD() {
		boolean isFirst = false;

		if (null != mMemberInfo) {
			if (mMemberInfo.has("firstAdTime")) {
				isFirst = false;
			} else {
				isFirst = true;
			}
		}

		return isFirst;
	}

	/**
	 * Stamps firstAdTime with the current epoch milliseconds, so getIsFirstAD returns false
	 * afterwards, then reports the event; with no member info the put throws and the exception is
	 * swallowed.
	 */
	public synchronized void setIsFirstAD(boolean isFirstAD) {
		try {
			mMemberInfo.put("firstAdTime", System.currentTimeMillis());
			I2WAPI.getInstance().trackEvent("$update_firstAD", new JSONObject());
		} catch (Exception e) {
			if (I2WConfig.DEBUG_MODE)
				L.e("[DataManager] Exception at setIsFirstAD : %s", e.toString());
		}
	}

	/**
	 * Yields 0 when member info is absent or "points" is missing or not an int, because getInt
	 * throws and the error is logged.
	 */
	public synchronized int getPoints() {
		int points = 0;

		if (null != mMemberInfo) {
			try {
				points = mMemberInfo.getInt("points");
			} catch (Exception e) {
				L.e("Failed to get points", e);
			}
		}

		return points;
	}

	/**
	 * Observers are notified even when the put or the tracking call failed.
	 */
	public synchronized void setPoints(int points) {
		try {
			mMemberInfo.put("points", points);
			JSONObject props = new JSONObject();
			props.put("points", points);
			I2WAPI.getInstance().trackEvent("$update_points", props);
		} catch (Exception e) {
			if (I2WConfig.DEBUG_MODE)
				L.e("[DataManager] Exception at setPoints : %s", e.toString());
		}

		notifyPointsChanged();
	}

	/**
	 * An observer that throws ends the loop, so the observers after it miss this event.
	 */
	private void notifyPointsChanged() {
		try {
			for (IDataObserver ido : mObservers) {
				ido.onPointsChanged();
			}
		} catch (Exception e) {
			if (I2WConfig.DEBUG_MODE)
				L.e("[DataManager] Exception at notifyPointsChanged : %s", e.toString());
		}
	}

	/**
	 * Returns the value that updateProfile stored from a profile's "serverTime".
	 */
	public synchronized int getServerTime() {
		return PrefManager.getInstance().getServerTime();
	}

	public synchronized int getClientTime() {
		return PrefManager.getInstance().getClientTime();
	}

	public synchronized boolean hasUnclaims() {
		if (mUnclaims.size() > 0)
			return true;
		else
			return false;
	}

	public synchronized int getUnclaimCount() {
		return mUnclaims.size();
	}

	public synchronized int getUnclaimPoints() {
		int points = 0;
		for (UnclaimedRecord ur : mUnclaims) {
			points += ur.getRewardPoints();
		}
		return points;
	}

	/**
	 * An index at or past the end yields null; a negative index still throws from ArrayList.get.
	 */
	public synchronized UnclaimedRecord getUnclaim(int index) {
		if (index >= mUnclaims.size()) {
			return null;
		}

		return mUnclaims.get(index);
	}

	/**
	 * Returns an empty string unless the last record in sorted order still has time left;
	 * otherwise it returns a CRLF-prefixed line giving the number of days the unclaimed points are
	 * kept.
	 */
	public synchronized String getLastUnclaimedRecordExpiredDayString() {
		String res = "";
		UnclaimedRecord rec= null;
		int day = 0;
		long d = 0, completionTime = 0, now = 0, dataExpiredDay = 0, sub = 0;
		
		if (null != mUnclaims)
		{	
			synchronized (mUnclaims) {	
				if (false == mUnclaims.isEmpty())
					rec = getUnclaim(mUnclaims.size() - 1);
			}
			
			if (null != rec)
			{
				// The long literal makes the multiplication run in long arithmetic when converting
				// seconds to milliseconds.
				completionTime = rec.getCompletionTime() * 1000L;
				
				//get current utc
				now = System.currentTimeMillis();
				
				//get the expired day of the record
				dataExpiredDay = DateTimeFormater.afterNDay(completionTime, I2WConstants.UNCLAIM_EXPIRED_DAY);
				
				//get the expired time interval (3 day = expiredTime);
				sub = dataExpiredDay - now;
				if (sub > 0)
				{
					// Whole days are rounded up only when fewer than 3 remain: 2.5 days (216000000
					// ms) gives day 2 with remainder 43200000, so it reports 3; 3.5 days gives day
					// 3 and stays 3.
					day = (int)(sub / 86400000L);
					d = sub % 86400000L;
					if (d > 0 && day < 3)	
						day++; // +1 current day
					res = res + (String.format("\r\n未領取的點數將為您保留 %d 天", day));
				}				
			}
		}
		
		return res;
	}
	
	/**
	 * Records are keyed by source: a record whose source matches an existing one is dropped
	 * without notice, even if its other fields differ. The list is re-sorted after adding, so
	 * indexes from getUnclaim can shift.
	 */
	public synchronized void addUnclaim(UnclaimedRecord newUr) {
		boolean exists = false;
		for (UnclaimedRecord ur : mUnclaims) {
			if (ur.getSource().equals(newUr.getSource())) {
				exists = true;
				break;
			}
		}
		if (!exists) {
			mUnclaims.add(newUr);
			Collections.sort(mUnclaims);
			notifyUnclaimAdded(newUr);
		}
	}

	/**
	 * Matching is by source, not by identity. The event is tracked before removal, and observers
	 * receive the argument record rather than the stored one.
	 */
	public synchronized void removeUnclaim(UnclaimedRecord ur) {
		int removedIndex = -1;

		for (int i = 0; i < mUnclaims.size(); i++) {
			if (mUnclaims.get(i).getSource().equals(ur.getSource())) {
				removedIndex = i;
				break;
			}
		}

		if (removedIndex != -1) {
			try {
				JSONObject props = new JSONObject();
				props.put("source", ur.getSource());
				I2WAPI.getInstance().trackEvent("$remove_unclaim", props);
			} catch (Exception e) {
				L.e("Failed to notify remove unclaim to service", e);
			}

			mUnclaims.remove(removedIndex);
			notifyUnclaimRemoved(ur);
		}
	}

	private void notifyUnclaimAdded(UnclaimedRecord ur) {
		try {
			for (IDataObserver ido : mObservers) {
				ido.onAddUnclaim(ur);
			}
		} catch (IllegalStateException e) {
			if (I2WConfig.DEBUG_MODE)
				L.e("[DataManager] IllegalStateException at notifyUnclaimAdded : %s", e.toString());
		} catch (Exception e) {
			if (I2WConfig.DEBUG_MODE)
				L.e("[DataManager] Exception at notifyUnclaimAdded : %s", e.toString());
		}
	}

	/**
	 * Without a try/catch, an observer exception propagates out of removeUnclaim after the record
	 * is already removed.
	 */
	private void notifyUnclaimRemoved(UnclaimedRecord ur) {
		for (IDataObserver ido : mObservers) {
			ido.onRemoveUnclaim(ur);
		}
	}
	
	/**
	 * Returns the cached list object itself, so a caller's changes, or fini's clear, show up in
	 * every holder; after the first call it is non-null.
	 */
	public final synchronized ArrayList<PointsRecord> getMyPoints() {
		checkMyPoints();
		return mMyPoints;
	}

	/**
	 * Parses the preferences JSON {"items": [...]} and drops items that lack "time" or that
	 * isDataExpired reports expired with a window of 3. After a dropped item has been seen, each
	 * later kept item rewrites preferences with the items kept so far and their count. On a parse
	 * error, the items parsed so far become the cache and the flag is still cleared, so no retry
	 * happens until updateMyPoints marks the cache dirty again.
	 */
	private void checkMyPoints() {
		boolean hasExpiredData = false;
		JSONObject newItem = new JSONObject();
		JSONArray newItems = new JSONArray();
		
		if (mIsMyPointsDirty) {
			ArrayList<PointsRecord> myPoints = new ArrayList<PointsRecord>();

			try {
				String myPointsString = PrefManager.getInstance().getMyPoints();
				if (null != myPointsString) {
					JSONObject myPointsObject = new JSONObject(myPointsString);

					if (myPointsObject.has("items")) {
						JSONArray items = myPointsObject.getJSONArray("items");
						for (int i = 0; i < items.length(); i++) {
							JSONObject item = items.getJSONObject(i);
							
							if (!item.has("time")) {
								hasExpiredData = true;
								continue;
							}
							//check if data is expired
							if (DateTimeFormater.isDataExpired(3, item.getLong("time"))) {
								if (I2WConfig.DEBUG_MODE)
									L.dd("recordid " + item.getInt("recordid")
										+ " time[" + item.getLong("time") + "]"
										+ " has expired");
								hasExpiredData = true;
								continue;
							}
							newItems.put(item);
							myPoints.add(new PointsRecord(item.getString("memberid"), item.getInt("recordid"),
									  item.getString("type"), item.getInt("time"),
									  item.getInt("points"), item.getString("title"), item.getString("icon")));
							if (hasExpiredData) {
								newItem.put("count", myPoints.size());
								newItem.put("items", newItems);
								if (I2WConfig.DEBUG_MODE)
									L.dd("save new myPoints " + newItem.toString());
								PrefManager.getInstance().setMyPoints(newItem.toString());
							}
						}
					}
				}
			} catch (Exception e) {
				if (I2WConfig.DEBUG_MODE)
					L.e("[DataManager] Exception at checkMyPoints : %s", e.toString());
			}

			Collections.sort(myPoints);
			mMyPoints = myPoints;

			mIsMyPointsDirty = false;
		}
	}

	/**
	 * mUID becomes null when getData returns null, for example when storage is unavailable, which
	 * makes isProfileReady false.
	 */
	private void syncUID() {
		String info = null;
		// get data from newest local file
		info = FileManager.getInstance().getData(FileManager.getInstance().getValidUIDAbsPath());
		mUID = info;
	}

	/**
	 * The previous member info is kept when the file can't be read or fails to parse.
	 */
	private void syncMemberInfo() {
		String info = null;
		// get data from newest local file
		info = FileManager.getInstance().getData(FileManager.getInstance().getValidMemberInfoAbsPath());
		if (null == info)
			return;

		try {
			mMemberInfo = new JSONObject(info);
		} catch (JSONException e) {
			L.e("Failed to parse member_info", e);
		}
	}

	/**
	 * Builds a new list and swaps it in only after every item parses, so a JSONException leaves
	 * the old list intact. Items expired under UNCLAIM_EXPIRED_DAY are skipped. No observer is
	 * notified here.
	 */
	public void syncUnclaims() {
		String info = null;

		// get data from newest local file
		info = FileManager.getInstance().getData(FileManager.getInstance().getValidUnclaimsAbsPath());
		if (null == info)
			return;

		try {
			ArrayList<UnclaimedRecord> unclaims = new ArrayList<UnclaimedRecord>();

			JSONArray items = new JSONArray(info);
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				//check if data is expired
				if (DateTimeFormater.isDataExpired(I2WConstants.UNCLAIM_EXPIRED_DAY, item.getLong("completionTime"))) {
					if (I2WConfig.DEBUG_MODE)
						L.dd("campid " + item.getInt("campid")
							+ " completionTime[" + item.getLong("completionTime") + "]"
							+ " has expired");
					continue;
				}
				
				unclaims.add(new UnclaimedRecord(item.getString("source"), item.getInt("campid"), item.getString("icon"),
						item.getString("rewardText"), item.getString("notifyText"), item.getInt("completionTime"), item.getInt("rewardPoints")));
			}
			Collections.sort(unclaims);
			mUnclaims = unclaims;
		} catch (JSONException e) {
			L.e("Failed to parse member_info", e);
		}
	}

	/**
	 * Loads from files only and sends no callbacks; updateUnclaims() is the variant that notifies.
	 */
	public synchronized void syncProfiles() {
		syncUID();
		syncMemberInfo();
		syncUnclaims();
	}

	/**
	 * Both the UID and the member info must have loaded from files.
	 */
	public synchronized boolean isProfileReady() {

		if (null == mUID || null == mMemberInfo) {
			return false;
		}

		return true;
	}

	/**
	 * False unless the key is present and holds true; a non-boolean value throws and is logged.
	 */
	public synchronized boolean isBlacklisted() {
		boolean result = false;
		try {
			if (null != mMemberInfo) {
				if (mMemberInfo.has("blacklisted")) {
					result = mMemberInfo.getBoolean("blacklisted");
				} else {
					result = false;
				}
			}
		} catch (JSONException e) {
			L.e("Failed to get blacklisted", e);
		}

		return result;
	}

	/**
	 * Only sends a tracking event; neither the cache nor preferences change here.
	 */
	public synchronized void setMemberProfile(String memberID, String email, String token, int points) {
		try {
			JSONObject props = new JSONObject();
			props.put("memberid", memberID);
			props.put("email", email);
			props.put("token", token);
			props.put("points", points);

			I2WAPI.getInstance().trackEvent("$profile", props);

		} catch (Exception e) {
			if (I2WConfig.DEBUG_MODE)
				L.e("[DataManager] Exception at setMemberProfile : %s", e.toString());
		}
	}

	/**
	 * Each field that differs from PrefManager's value is stored and counts as a change;
	 * serverTime and clientTime are stored without counting. For example, a profile with only a
	 * new "points" value stores it and notifies once. An exception partway keeps the fields
	 * already stored but skips the profile-updated flag and the notification.
	 */
	public synchronized void updateProfile(JSONObject profile) {
		try {
			PrefManager pm = PrefManager.getInstance();
			boolean updated = false;

			if (profile.has("memberid")) {
				String newMemberID = profile.getString("memberid");
				String oldMemberID = pm.getMemberID();

				if (oldMemberID == null || !oldMemberID.equals(newMemberID)) {
					pm.setMemberID(newMemberID);
					updated = true;
				}
			}

			if (profile.has("email")) {
				String newEmail = profile.getString("email");
				String oldEmail = pm.getEmail();
				if (oldEmail == null || !oldEmail.equals(newEmail)) {
					pm.setEmail(newEmail);
					updated = true;
				}
			}

			if (profile.has("token")) {
				String newToken = profile.getString("token");
				String oldToken = pm.getToken();

				if (oldToken == null || !oldToken.equals(newToken)) {
					pm.setToken(newToken);
					updated = true;
				}
			}

			if (profile.has("firstAD")) {
				boolean newFirstAD = profile.getBoolean("firstAD");
				boolean oldFirstAD = pm.getIsFirstAD();

				if (oldFirstAD != newFirstAD) {
					pm.setIsFirstAD(newFirstAD);
					updated = true;
				}
			}

			if (profile.has("points")) {
				int newPoints = profile.getInt("points");
				int oldPoints = pm.getPoints();

				if (oldPoints != newPoints) {
					pm.setPoints(newPoints);
					updated = true;
				}
			}
			if (profile.has("serverTime")) {
				int newServerTime = profile.getInt("serverTime");
				pm.setServerTime(newServerTime);
			}
			
			if (profile.has("clientTime")) {
				int newClientTime = profile.getInt("clientTime");
				pm.setClientTime(newClientTime);
			}

			// Set on every successful pass, even when nothing changed.
			pm.setIsProfileUpdated(true);

			if (updated) {
				notifyProfileChanged();
			}
		} catch (Exception e) {
			if (I2WConfig.DEBUG_MODE)
				L.e("[DataManager] Exception at updateProfile : %s", e.toString());
		}
	}

	private void notifyProfileChanged() {
		try {
			for (IDataObserver ido : mObservers) {
				ido.onProfileChanged();
			}
		} catch (Exception e) {
			if (I2WConfig.DEBUG_MODE)
				L.e("[DataManager] Exception at notifyProfileChanged : %s", e.toString());
		}
	}

	/**
	 * Only a string that differs from the stored one marks the cache dirty, so the next
	 * getMyPoints reparses it.
	 */
	public synchronized void updateMyPoints(String myPointsString) {
		try {
			PrefManager pm = PrefManager.getInstance();
			String oldMyPoints = pm.getMyPoints();

			if (oldMyPoints == null || !oldMyPoints.equals(myPointsString)) {
				pm.setMyPoints(myPointsString);

				mIsMyPointsDirty = true;
				notifyMyPointsChanged();
			}
		} catch (Exception e) {
			if (I2WConfig.DEBUG_MODE)
				L.e("[DataManager] Exception at updateMyPoints : %s", e.toString());
		}
	}

	private void notifyMyPointsChanged() {
		try {
			for (IDataObserver ido : mObservers) {
				ido.onMyPointsChanged();
			}
		} catch (Exception e) {
			if (I2WConfig.DEBUG_MODE)
				L.e("[DataManager] Exception at notifyMyPointsChanged : %s", e.toString());
		}
	}

	/**
	 * Rereads the unclaims file and always notifies, even if nothing changed.
	 */
	public synchronized void updateUnclaims() {
		syncUnclaims();
		notifyUnclaimsChanged();
	}

	/**
	 * Stores the string in preferences only; mUnclaims itself is refreshed only by syncUnclaims
	 * from the file.
	 */
	public synchronized void updateUnclaims(String unclaimsString) {
		try {
			PrefManager pm = PrefManager.getInstance();
			String oldUnclaims = pm.getUnclaims();

			if (oldUnclaims == null || !oldUnclaims.equals(unclaimsString)) {
				pm.setUnclaims(unclaimsString);

				mIsUnclaimsDirty = true;
				notifyUnclaimsChanged();
			}
		} catch (Exception e) {
			if (I2WConfig.DEBUG_MODE)
				L.e("[DataManager] Exception at updateUnclaims : %s", e.toString());
		}
	}

	private void notifyUnclaimsChanged() {
		try {
			for (IDataObserver ido : mObservers) {
				ido.onUnclaimsChanged();
			}
		} catch (Exception e) {
			if (I2WConfig.DEBUG_MODE)
				L.e("[DataManager] Exception at notifyUnclaimsChanged : %s", e.toString());
		}
	}

	/**
	 * Logs only in debug mode, through the synchronized getters.
	 */
	private void dump() {
		if (I2WConfig.DEBUG_MODE) {
			L.e("[DataManager] Dump profile :");

			L.e("[DataManager]   - ready = %s", isProfileReady());
			L.e("[DataManager]   - isFirstAD = %s", getIsFirstAD());
			L.e("[DataManager]   - points = %d", getPoints());

			L.e("[DataManager]   - unclaims = %d", getUnclaimCount());
			L.e("[DataManager]   - unclaim points = %d", getUnclaimPoints());

			L.e("[DataManager]   - serverTime = %d", getServerTime());
			L.e("[DataManager]   - clientTime = %d", getClientTime());
		}
	}
}
