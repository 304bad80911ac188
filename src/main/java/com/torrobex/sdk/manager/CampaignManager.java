/*
 * Keeps a set of display-ready ad campaigns in memory, mirrored in DBManager, and a queue of
 * campaigns whose profile or image files still have to be fetched. init loads stored campaigns,
 * sorts them into ready or pending, and starts one background thread. That thread waits for a
 * network, fetches one queued profile and its files at a time, and moves each finished campaign
 * into the ready map. syncCampaignList adds and deletes campaigns to match the server list. The
 * ready map and network waits use this object's monitor, while the queue uses mQueueLock, and fini
 * wakes both so the thread can end.
 */
package com.torrobex.sdk.manager;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.torrobex.sdk.I2WConfig;
import com.torrobex.sdk.model.CampaignProfile;
import com.torrobex.sdk.model.StoredCampaign;
import com.torrobex.sdk.utility.HttpHandler;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.SystemTool;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignManager implements MessageCenter.IMessageObserver {

    private static CampaignManager mInstance = null;

    /**
     * Lazy singleton; the class lock makes concurrent first calls share one instance.
     */
    public static synchronized CampaignManager getInstance() {
        if (mInstance == null) {
            mInstance = new CampaignManager();
        }
        return mInstance;
    }

    private Context mContext;

    /**
     * Ready campaigns keyed by campaign id, read and written under this object's monitor; stays
     * null until init passes its storage check, so every reader tests for null.
     */
    private LinkedHashMap<Integer, CampaignProfile> mCampaigns;

    /**
     * Monitor that guards mPendingCampaigns and wakes the fetching thread when a campaign is
     * queued.
     */
    private Object mQueueLock;
    /**
     * Campaigns waiting for a profile or image files; the head is the one being fetched and stays
     * in the list until the fetch succeeds.
     */
    private ArrayList<StoredCampaign> mPendingCampaigns;

    /**
     * Set only by fini; the fetching loop checks it at the top of each pass.
     */
    private boolean mStopped;

    private AsyncHttpClient mHttpClient;
    private HttpHandler mHttpHandler;

    /**
     * Starts false, so the fetching thread waits until onConnectivityChanged reports a usable
     * network.
     */
    private boolean mNetworkAvailable;

    /**
     * One-shot request: the fetching thread sleeps once when it sees this set, then clears it.
     */
    private boolean mPauseFetchingThread;

    private CampaignManager() {
        mCampaigns = null;

        mQueueLock = null;
        mPendingCampaigns = null;

        mStopped = false;

        mNetworkAvailable = false;

        mHttpClient = new AsyncHttpClient();
        mHttpHandler = new HttpHandler();

        mPauseFetchingThread = false;
    }

    /**
     * Without external storage the method returns before any collections are created, so the
     * getters return empty results and no thread starts.
     */
    public void init(Context ctx) {
        if (!SystemTool.isExternalStorageAvailable()) {
            return;
        }
        mContext = ctx;

        try {
            String rootPath = Environment.getExternalStorageDirectory().getPath();
            File campaignFolder = new File(rootPath + "/ddad/" + "campaigns");
            campaignFolder.mkdirs();

            DBManager db = DBManager.getInstance();
            ArrayList<StoredCampaign> camps = db.getCampaignList();

            // The collections are created before the loop below, because addPendingCampaign and
            // the ready map need them.
            mCampaigns = new LinkedHashMap<Integer, CampaignProfile>();

            mQueueLock = new Object();
            mPendingCampaigns = new ArrayList<StoredCampaign>();

            // Check legal
            if (camps != null) {
                for (StoredCampaign sc : camps) {
                    // Campaigns marked ready are checked again, since they may have expired or the
                    // app state may have changed since they were stored.
                    if (sc.getReady()) {
                        if (!campaignValidation(sc.getParam())) {
                            // The id is recorded as dropped, and its image files and DB row are
                            // deleted; it never enters the ready map.
                            mDroppedCampaign.add(sc.getID());
                            try {
                                JSONObject props = new JSONObject(sc.getParam());
                                CampaignProfile cp = new CampaignProfile(props);
                                removeCampaign(cp);
                            } catch (Exception e) {
                                L.e("[CampaignManager] Exception at removing campaign : %s", e.toString());
                            }
                        } else {
                            try {
                                JSONObject props = new JSONObject(sc.getParam());
                                CampaignProfile cp = new CampaignProfile(props);
                                // The stored view count is copied onto the rebuilt profile,
                                // because the profile JSON does not carry it.
                                cp.setViewed(sc.getViews());
                                mCampaigns.put(sc.getID(), cp);
                            } catch (JSONException e) {
                                L.e("[CampaignManager] Exception at parsing campaign[%d] params : %s",
                                        sc.getID(), e.toString());
                            }
                        }
                    } else {
                        // Not-ready campaigns are queued, so the thread started below fetches
                        // their profile and files.
                        addPendingCampaign(sc);
                    }
                }
            }

            // The thread starts only after both collections exist, because it reads them right
            // away.
            startFetchingThread();
        } catch (Exception e) {
            L.d("[CampaignManager] Exception at init : %s", e.toString());
        }
    }

    public void fini() {
        // The fetching thread is woken from its waits and ends, as it sees mStopped.
        mStopped = true;
        synchronized (this) {
            notifyAll();
        }
        // The queue and ready map are torn down only if init created them; the queue lock is
        // notified first so a thread blocked in getPendingCampaign wakes up.
        if (mCampaigns != null) {
            synchronized (mQueueLock) {
                mQueueLock.notifyAll();
            }
            mCampaigns.clear();
            mCampaigns = null;

            mPendingCampaigns.clear();
            mPendingCampaigns = null;
            mQueueLock = null;
        }

        // The shared HTTP handler is stopped before the references are dropped.
        mHttpHandler.stop();
        mHttpClient = null;
        mHttpHandler = null;

        mContext = null;
    }

    public synchronized int getCampaignCount() {
        int count = 0;
        if (mCampaigns != null) {
            count = mCampaigns.size();
        }
        return count;
    }

    /**
     * Returns at most four campaigns, in CampaignProfile's own ordering. For example, six ready
     * campaigns are sorted and the entries at indexes 4 and 5 are dropped, leaving the first four.
     * The list is a new one, so callers cannot change the ready map through it.
     */
    public synchronized ArrayList<CampaignProfile> getCampaigns() {
        ArrayList<CampaignProfile> campaigns = new ArrayList<CampaignProfile>();
        if (mCampaigns != null) {
            for (Map.Entry<Integer, CampaignProfile> elems : mCampaigns.entrySet()) {
                campaigns.add(elems.getValue());
            }
            Collections.sort(campaigns);
            while (campaigns.size() > 4) {
                campaigns.remove(4);
            }

            if (I2WConfig.DEBUG_MODE) {
                L.e("[CampaignManager] Sorted campaign list :");
                for (CampaignProfile cp : campaigns) {
                    L.e("[CampaignManager]   - Campaign[%d] : viewed = %d", cp.getID(), cp.getViewed());
                }
            }
        }
        return campaigns;
    }

    /**
     * Deletes the up to three image files, named by the last part of each URL, and then the DB
     * row. It does not touch mCampaigns or the queue; callers update those.
     */
    private void removeCampaign(CampaignProfile cp) {
        DBManager db = DBManager.getInstance();

        String rootPath = Environment.getExternalStorageDirectory().getPath();
        String campaignPath = rootPath + "/ddad/" + "campaigns/";

        String imageUrl = cp.getImage();
        String iconUrl = cp.getIcon();
        String socialUrl = cp.getSocialImage();

        if (imageUrl != null) {
            String imagePath = campaignPath + getCreativeFileName(imageUrl);
            File image = new File(imagePath);
            if (image.exists()) {
                image.delete();
            }
        }

        if (iconUrl != null) {
            String iconPath = campaignPath + getCreativeFileName(iconUrl);
            File icon = new File(iconPath);
            if (icon.exists()) {
                icon.delete();
            }
        }

        if (socialUrl != null) {
            String socialImagePath = campaignPath + getCreativeFileName(socialUrl);
            File socialImage = new File(socialImagePath);
            if (socialImage.exists()) {
                socialImage.delete();
            }
        }

        db.removeCampaign(cp.getID());
    }

    /**
     * Runs under this monitor, so it cannot overlap readers of the ready map.
     */
    private synchronized void removeExpiredCampaigns() {
        if (mCampaigns == null || mCampaigns.size() == 0) {
            return;
        }

        // Current time in whole seconds, the same unit that getEndTime is compared in.
        int now = (int)Math.floor(System.currentTimeMillis() / 1000);
        ArrayList<Integer> campToRemove = new ArrayList<Integer>();

        for (Map.Entry<Integer, CampaignProfile> elems : mCampaigns.entrySet()) {
            CampaignProfile cp = elems.getValue();
            if (cp.getEndTime() < now) {
                removeCampaign(cp);
                campToRemove.add(elems.getKey());
            }
        }

        // Keys are removed after the loop, because removing from a LinkedHashMap while iterating
        // its entry set throws ConcurrentModificationException.
        for (Integer campid : campToRemove) {
            mCampaigns.remove(campid);
        }
    }

    /**
     * Only sets the flag; the fetching thread acts on it at its next pass, after the network and
     * first-pass checks.
     */
    public void suspendFetchingTemporarily() {
        mPauseFetchingThread = true;
        if (I2WConfig.DEBUG_MODE) {
            L.d("FM","mPauseFetchingThread ..."+mPauseFetchingThread);
        }
    }

    /**
     * Single worker thread that runs until fini sets mStopped. Each pass may wait for backoff or
     * network, fetch one campaign, then pause if too many are ready.
     */
    private void startFetchingThread() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // On the first pass with a network, expired campaigns are pruned before any
                // fetching starts.
                boolean firstTime = true;
                boolean catchException = false;

                while (!mStopped) {
                    try {
                        // After a failure, the thread waits up to BACKOFF on this monitor. A
                        // connectivity change or fini can end the wait early.
                        if (catchException) {
                            synchronized(CampaignManager.this) {
                                CampaignManager.this.wait(I2WConfig.BACKOFF);
                                catchException = false;
                            }
                        }

                        // Wait for connectivity changed
                        synchronized(CampaignManager.this) {
                            // Waits with no timeout until onConnectivityChanged or fini notifies.
                            // The continue re-checks mStopped before going on.
                            if (!mNetworkAvailable) {
                                CampaignManager.this.wait();
                                continue;
                            }
                        }                           

                        // The continue sends control back through the network check before the
                        // first fetch.
                        if (firstTime) {
                            removeExpiredCampaigns();
                            firstTime = false;
                            continue;
                        }

                        if(mPauseFetchingThread) {
                            try {
                                if (I2WConfig.DEBUG_MODE) {
                                    L.e("[CampaignManager] Stop campaign fetching temporarily"); 
                                }
                                Thread.sleep(I2WConfig.SUSPEND_FETCHING_TIME);
                            } catch (Exception e) {}
                            
                            if(I2WConfig.DEBUG_MODE) {
                                L.e("[CampaignManager] Resume campaign fetching"); 
                            }
                            mPauseFetchingThread = false;
                        }

                        // Blocks on mQueueLock while the queue is empty and returns null after
                        // being woken, so the loop re-checks mStopped and the network before
                        // trying again.
                        StoredCampaign sc = getPendingCampaign();
                        if (sc == null) {
                            if(I2WConfig.DEBUG_MODE) {
                                L.d("FM","sc == null ..."); 
                            }
                            continue;
                        }

                        //fetch campaign profile & creative files
                        if (fetchCampaign(sc)) {
                            if(I2WConfig.DEBUG_MODE) {
                                L.d("FM","fetch OK ..."); 
                            }                             
                            // The campaign is removed by id, because getPendingCampaign left it at
                            // the head of the queue during the fetch.
                            removePendingCampaign(sc.getID());
                            CampaignReadyListener listener = mCampaignReadyListener;
                            // The listener is cleared before it is called, so it fires once per
                            // registration and only when at least one campaign is ready.
                            if(listener != null && mCampaigns.size() > 0) {
                                mCampaignReadyListener = null;
                                listener.onCampaignReady();
                            }
                        } else {
                            if (I2WConfig.DEBUG_MODE) {
                                L.d("FM","fetch catchException ..."); 
                            }
                            // The failed campaign goes to the back, so the others are fetched
                            // before it is tried again.
                            synchronized (mQueueLock) {
                                // remove returns false if a sync removed the campaign during the
                                // fetch; in that case it is not put back.
                                if (mPendingCampaigns.remove(sc)) {
                                    mPendingCampaigns.add(sc);
                                }
                            }
                            catchException = true;
                        }

                        // Hold fetching when campaigns are too many
                        if (mCampaigns.size() > I2WConfig.CAMPAIGN_FETCH_MAX_COUNT) {
                            // When the ready count exceeds CAMPAIGN_FETCH_MAX_COUNT, each pass
                            // sleeps for CAMPAIGN_FETCH_INTERVAL, which slows fetching instead of
                            // stopping it.
                            try {
                                if (I2WConfig.DEBUG_MODE) {
                                    L.e("[CampaignManager] Sleep for a while campaign fetching ..."); 
                                }
                                Thread.sleep(I2WConfig.CAMPAIGN_FETCH_INTERVAL);
                            } catch (Exception e) {}
                        }
                    } catch (Exception e) {
                        // Any other exception also leads to the backoff wait on the next pass, so
                        // one bad campaign does not make the loop spin.
                        L.e("[CampaignManager] Exception at fetching loop : %s", e.toString());
                        catchException = true;
                    }
                }
            }

        }).start();
    }

    /**
     * Decides whether a profile JSON may be shown. It is rejected if its end time is at or before
     * now, if its type is not one of the listed ones, or if the required apps are installed or
     * missing as the type demands. An empty package name passes as soon as the time check passes.
     * Any parse or lookup exception counts as invalid.
     */
    private boolean campaignValidation(String params) {
        try {
            int now = (int)(System.currentTimeMillis() / 1000);
            JSONObject props = new JSONObject(params);
            CampaignProfile profile = new CampaignProfile(props);

            // Expired campaign
            if ( profile.getEndTime() <= now) {
                return false;
            }

            String targetPackage = profile.getPackageName();

            // Web campaign
            if (targetPackage.equals("")) {
                return true;
            }

            String type = profile.getType();
            // For these types, the campaign is only valid while its target package is not yet
            // installed.
            if (type.equals("APP_BASIC")
             || type.equals("APP_SOCIAL")
             || type.equals("APP_CROSS_RECOMMEND")) {
                if (SystemTool.isPackageInstalled(mContext, targetPackage)) {
                    return false;
                }
            } else if (type.equals("APP_LINE_REFERRAL")) {
                // For this referral type, both the named host app and the target package must
                // already be installed.
                final String LINE_APP = "jp.naver.line.android";
                if (!SystemTool.isPackageInstalled(mContext, LINE_APP)) {
                    return false;
                }
                if (!SystemTool.isPackageInstalled(mContext, targetPackage)) {
                    return false;
                }
            } else if (type.equals("APP_FB_REFERRAL")) {
                final String FB_APP = "com.facebook.katana";
                if (!SystemTool.isPackageInstalled(mContext, FB_APP)) {
                    return false;
                }
                if (!SystemTool.isPackageInstalled(mContext, targetPackage)) {
                    return false;
                }
            } else if (type.equals("WEB_REDIRECT")) {

            } else {
                // Unknown types are rejected; WEB_REDIRECT passes with no package check.
                return false;
            }
        } catch (Exception e) {
            L.e("[CampaignManager] Exception at campaignValidation : %s", e.toString());
            return false;
        }
        return true;
    }

    // Fetch campaign params and creative
    private boolean fetchCampaign(StoredCampaign sc) {
        // Get profile
        if (sc.getParam() != null && sc.getParam().equals("")) {
            // The profile is downloaded only when the stored param is an empty string, as it is
            // for campaigns added by syncCampaignList; campaigns that already have params go
            // straight to the file check.
            String param = getCampaignProfile(sc.getID());
            if( param == null) {
                return false;
            }

            // An invalid profile is dropped and deleted. It returns true so the thread counts the
            // campaign as handled and does not retry it.
            if (!campaignValidation(param)) {
                mDroppedCampaign.add(sc.getID());
                removeCampaign(sc.getID());
                return true;
            }
            // The param is stored in memory and in the DB before the file check, so a later retry
            // skips the profile download.
            sc.setParam(param);

            DBManager db = DBManager.getInstance();
            db.updateCampaignParam(sc.getID(), param);
        }

        // Check creative files
        if (checkCreative(sc)) {
            // The campaign is marked ready in the DB only after every image file exists locally.
            DBManager db = DBManager.getInstance();
            db.updateCampaignReady(sc.getID(), 1);

            // Update mCampaigns queue, for displaying
            try {
                JSONObject props = new JSONObject(sc.getParam());
                CampaignProfile cp = new CampaignProfile(props);
                synchronized (this) {
                    mCampaigns.put(sc.getID(), cp);
                }
            } catch (JSONException e) {
                L.e("[CampaignManager] Exception at parsing campaign[%d] params : %s",
                        sc.getID(), e.toString());
            }
            return true;
        }

        return false;
    }

    // Get campaign profile from campaign api
    private String getCampaignProfile(int campid) {
        // The handler is shared by every request and is cleared before each one. Only the fetching
        // thread calls this, so one request runs at a time, and the result is read only after
        // waitResult.
        mHttpHandler.clear();
        mHttpClient.get(mContext, I2WConfig.CAMPAIGN_URL + "?campid=" + campid, mHttpHandler);
        mHttpHandler.waitResult();
        if (mHttpHandler.getResult()) {
            try {
                JSONObject resp = new JSONObject(mHttpHandler.getResponse());
                // The response must hold a non-empty items array. The first item, turned back into
                // a string, is used as the campaign params.
                if (!resp.has("items")) {
                    return null;
                }
                JSONArray items = resp.getJSONArray("items");
                if (items.length() == 0) {
                    return null;
                }
                JSONObject campaign = items.getJSONObject(0);
                return campaign.toString();
            } catch (Exception e) {
                L.e("[CampaignManager] Exception at getCampaignProfile[%d] : %s",
                        campid, e.toString());
                return null;
            }
        }
        return null;
    }

    private String getCreativeFileName(String url) {
        // Uses the last part of the URL path as the local file name. For example, "a/b/c.png"
        // gives "c.png", and "a/b/" gives "b", because split drops trailing empty strings.
        String[] parts = url.split("/");
        return parts[parts.length - 1];
    }

    // Download campaign creative, such as images,...
    private boolean downloadCreative(String url, String name) {
        // A single pattern that lets BinaryHttpResponseHandler accept a response of any content
        // type.
        String[] ALLOW_TYPES = new String[] { ".*" };
        mHttpHandler.clear();
        // The binary callbacks below pass their outcome on to mHttpHandler, so the same waitResult
        // and getResult calls work for file downloads.
        mHttpClient.get(url, new BinaryHttpResponseHandler(ALLOW_TYPES) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                try {
                    File resourceFile = new File(name);
                    OutputStream output = new FileOutputStream(resourceFile);
                    try {
                        output.write(binaryData);
                    } finally {
                        output.close();
                    }

                    // Success is reported only after the bytes are written and the stream is
                    // closed.
                    CampaignManager.this.mHttpHandler.onSuccess(statusCode, headers, "");
                } catch (Exception e) {
                    if (I2WConfig.DEBUG_MODE) {
                        L.e("[CampaignManager] Exception at downloading [%s] : %s",
                                url, e.toString());
                    }
                    // A partly written file would pass the exists check as complete.
                    new File(name).delete();
                    CampaignManager.this.mHttpHandler.onFailure(statusCode, headers, "", null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData,
                                  Throwable error) {
                if (I2WConfig.DEBUG_MODE) {
                    L.e("[CampaignManager] Failed to download [%s] : %d", url, statusCode);
                }
                CampaignManager.this.mHttpHandler.onFailure(statusCode, headers, "", null);
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }
        });
        // The caller blocks here until one of the callbacks above has reported to mHttpHandler.
        mHttpHandler.waitResult();
        return mHttpHandler.getResult();
    }

    /**
     * Downloads each missing file in the order image, icon, social image, and stops at the first
     * failure. Files already on disk are skipped, so a retry resumes where the last attempt
     * stopped. A null URL needs no file, and any exception, such as params that do not parse,
     * returns false.
     */
    private boolean checkCreative(StoredCampaign sc) {
        try {
            CampaignProfile cp = new CampaignProfile(new JSONObject(sc.getParam()));
            String imageUrl = cp.getImage();
            String iconUrl = cp.getIcon();
            String socialImageUrl = cp.getSocialImage();

            String rootPath = Environment.getExternalStorageDirectory().getPath();
            String campaignPath = rootPath + "/ddad/" + "campaigns/";

            if (imageUrl != null) {
                String imagePath = campaignPath + getCreativeFileName(imageUrl);
                File image = new File(imagePath);
                if (!image.exists()) {
                    if (!downloadCreative(imageUrl, imagePath)) {
                        if (I2WConfig.DEBUG_MODE) {
                            L.e("[CampaignManager] download image[%s] failed", imagePath);
                        }
                        return false;
                    }
                }
            }

            if (iconUrl != null) {
                String iconPath = campaignPath + getCreativeFileName(iconUrl);
                File icon = new File(iconPath);
                if (!icon.exists()) {
                    if (!downloadCreative(iconUrl, iconPath)) {
                        if (I2WConfig.DEBUG_MODE) {
                            L.e("[CampaignManager] download icon[%s] failed", iconPath);
                        }
                        return false;
                    }
                }
            }

            if (socialImageUrl != null) {
                String socialImagePath = campaignPath + getCreativeFileName(socialImageUrl);
                File socialImage = new File(socialImagePath);
                if (!socialImage.exists()) {
                    if (!downloadCreative(socialImageUrl, socialImagePath)) {
                        if (I2WConfig.DEBUG_MODE) {
                            L.e("[CampaignManager] download socialImage[%s] failed", socialImagePath);
                        }
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            if (I2WConfig.DEBUG_MODE) {
                L.e("[CampaignManager] Exception at checkCreative[%d] : %s",
                        sc.getID(),e.toString());
                L.e("[CampaignManager] Params : %s", sc.getParam());
            }
            return false;
        }

        return true;
    }

    /**
     * Appends to the queue and wakes the fetching thread if it is blocked in getPendingCampaign.
     */
    public void addPendingCampaign(StoredCampaign sc) {
        synchronized(mQueueLock) {
            mPendingCampaigns.add(sc);
            mQueueLock.notifyAll();
        }
    }

    /**
     * Peeks at the head without removing it. If the queue is empty, it waits once and returns null
     * even when woken by a new item; the caller's next call then picks the item up.
     */
    public StoredCampaign getPendingCampaign() {
        StoredCampaign sc = null;
        synchronized(mQueueLock) {
            if (mPendingCampaigns.size() > 0) {
                sc = mPendingCampaigns.get(0);
            } else {
                try {
                    mQueueLock.wait();
                } catch (Exception e) {
                    L.e("[CampaignManager] Exception at waiting pending campaign : %s", e.toString());   
                }
            }
        }
        return sc;
    }

    public void removePendingCampaign(int campid) {
        synchronized(mQueueLock) {
            for (StoredCampaign sc : mPendingCampaigns) {
                if (sc.getID() == campid) {
                    // The break is needed because changing the list inside a for-each loop would
                    // throw on the next step; only the first entry with the id is removed.
                    mPendingCampaigns.remove(sc);
                    break;
                }
            }
        }
    }

    /**
     * A ready campaign loses its files, its DB row and its map entry. Any other id is taken off
     * the queue and its DB row deleted.
     */
    public synchronized void removeCampaign(int campid) {
        if (mCampaigns.containsKey(campid)) {
            CampaignProfile cp = mCampaigns.get(campid);
            removeCampaign(cp);
            mCampaigns.remove(campid);
        } else {
            removePendingCampaign(campid);
            DBManager db = DBManager.getInstance();
            db.removeCampaign(campid);
        }
    }

    /**
     * Ids rejected by validation. The list is kept until clearDroppedCampaign runs.
     */
    private ArrayList<Integer> mDroppedCampaign = new ArrayList<Integer>();

    public void clearDroppedCampaign() {
        mDroppedCampaign.clear();
    }

    /**
     * Returns the field itself, so callers see later additions and the effect of
     * clearDroppedCampaign.
     */
    public ArrayList<Integer> getDroppedCampaign() {
        return mDroppedCampaign;
    }

    public interface CampaignReadyListener {
        public void onCampaignReady();
    }
    /**
     * One-shot listener; the fetching thread clears it before calling it.
     */
    private CampaignReadyListener mCampaignReadyListener = null;

    public void setCampaignReadyListener(CampaignReadyListener listener) {
        mCampaignReadyListener = listener;
    }

    // Sync all campaign params and views, from service side
    public synchronized void syncCampaignList(JSONArray campaigns) {
        // Does nothing before a successful init.
        if(mCampaigns == null) {
            return;
        }
        DBManager db = DBManager.getInstance();

        // Starts with every stored campaign; each id in the server list is taken out, and whatever
        // is left at the end is deleted. For example, with stored ids 1, 2, 3 and server ids 2, 4,
        // id 4 is added and queued, and ids 1 and 3 are removed.
        ArrayList<StoredCampaign> campsToRemove = db.getCampaignList();

        for (int i = 0; i < campaigns.length(); i++) {
            try {
                JSONObject camp = campaigns.getJSONObject(i);
                int campid = camp.getInt("campid");
                int viewed = camp.getInt("viewed");

                // Mark delete
                if (campsToRemove != null) {
                    for (StoredCampaign sc : campsToRemove) {
                        if (sc.getID() == campid) {
                            campsToRemove.remove(sc);
                            break;
                        }
                    }
                }

                // New ids get a DB row with the server's view count, ready set to 0 and empty
                // params, which makes fetchCampaign download their profile. Ids already stored
                // keep their local views and params.
                if (!db.checkCampaignExist(campid)) {
                    db.addCampaign(campid, viewed, 0, "");
                	if(I2WConfig.DEBUG_MODE) {
                		L.d("FM","addPendingCampaign "+campid);
                	}        
                    addPendingCampaign(
                          new StoredCampaign(campid, viewed, 0, "")
                    );
                }else {
                	if(I2WConfig.DEBUG_MODE) {
                		L.d("FM","is in database .. skip adding pending list");
                	}       
                }
            } catch (Exception e) {
                L.e("[CampaignManager] Exception at parsing campaign data : %s",e.toString());
            }
        }

        // Removing from the queue first also covers campaigns that are queued but absent from the
        // ready map.
        if (campsToRemove != null) {
            for (StoredCampaign sc : campsToRemove) {
            	if(I2WConfig.DEBUG_MODE) {
            		L.d("FM","removePendingCampaign "+sc.getID());
            	}            	
                removePendingCampaign(sc.getID());
                try {
                    removeCampaign(sc.getID());
                } catch (Exception e) {
                    L.e("[CampaignManager] Exception at removing campaign[%d] : %s",
                            sc.getID(), e.toString());
                }
            }
        }
    }

    /**
     * Ids that are not in the ready map, including pending ones, are ignored. Otherwise the new
     * count is written to the DB straight away.
     */
    public synchronized void increaseCampaignViews(int campid) {
        if (mCampaigns != null && mCampaigns.containsKey(campid)) {
            CampaignProfile cp = mCampaigns.get(campid);
            cp.setViewed(cp.getViewed() + 1);

            DBManager db = DBManager.getInstance();
            db.updateCampaignViews(campid, cp.getViewed());
        }
    }

    @Override
    public void onMessage(Intent intent) {
        String action = intent.getAction();
        // Only connectivity broadcasts are handled; other actions are ignored.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            onConnectivityChanged();
        }
    }

    private void onConnectivityChanged() {
        try {
            ConnectivityManager connMgr = (ConnectivityManager)mContext.getSystemService(
                                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
            // Losing the network only clears the flag, without waking the thread. The thread
            // blocks at its next network check. Gaining the network wakes it.
            if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
                mNetworkAvailable = false;
            } else {
                mNetworkAvailable = true;
                synchronized(CampaignManager.this) {
                    notifyAll();
                }
            }
        } catch (Exception e) {
            L.e("[CampaignManager] Catch exception at onConnectivityChanged : %s", e.toString());
        }
    }

    /**
     * Logs the DB rows, the ready map and the queue; it changes no state.
     */
    private void dumpDB() {
        L.e("[CampaignManager] Dump database and queue status");

        DBManager db = DBManager.getInstance();
        ArrayList<StoredCampaign> camps = db.getCampaignList();

        if (camps != null) {
            L.e("[CampaignManager]  - Dump db campaigns :");
            for (StoredCampaign sc : camps) {
                L.e("[CampaignManager]    - Campaign[%d][%s][viewed = %d]",
                        sc.getID(), sc.getReady() ? "Ready" : "NotReady", sc.getViews());
                L.e("[CampaignManager]      - Params = %s", sc.getParam());
            }
        } else {
            L.e("[CampaignManager]  - DB campaign is null");
        }

        if (mCampaigns != null) {
            L.e("[CampaignManager]  - Dump active campaign queue :");
            for (Map.Entry<Integer, CampaignProfile> elems : mCampaigns.entrySet()) {
                CampaignProfile cp = elems.getValue();
                L.e("[CampaignManager]    - Campaign[%d][viewed = %d]", elems.getKey(), cp.getViewed());
                L.e("[CampaignManager]      - AppName = %s", cp.getAppName());
                L.e("[CampaignManager]      - StartTime = %d", cp.getStartTime());
                L.e("[CampaignManager]      - EndTime = %d", cp.getEndTime());
                L.e("[CampaignManager]      - Type = %s", cp.getType());
                L.e("[CampaignManager]      - Rewards = %d", cp.getReward());
                L.e("[CampaignManager]      - PackageName = %s", cp.getPackageName());
            }
        }  else {
            L.e("[CampaignManager]   - Active campaign queue is null");
        }

        if (mPendingCampaigns != null) {
            L.e("[CampaignManager]  - Dump pending campaigns :");
            for (StoredCampaign sc : mPendingCampaigns) {
                L.e("[CampaignManager]    - Campaign[%d][%s][viewed = %d]",
                        sc.getID(), sc.getReady() ? "Ready" : "NotReady", sc.getViews());
                L.e("[CampaignManager]      - Params = %s", sc.getParam());
            }
        } else {
            L.e("[CampaignManager]  - Pending campaign is null");
        }
    }
}
