/*
 * A process-wide singleton that carries out the user's reward actions against the server: spending
 * points on a product or ringtone, claiming pending rewards, getting a referral link and fetching
 * a promoted channel profile. Most actions run as AsyncTasks. Each builds a JSON or query request
 * from the user id and device ids, posts it through one shared AsyncHttpClient, and then blocks
 * its worker thread on an HttpHandler until the reply arrives. Success adjusts the point total
 * held by DataManager, and the delegate, when one is set, is told of progress and outcome on the
 * UI thread. setContext supplies the Context used by POST requests and registers the instance so
 * that fini can cancel every tracked task and drop the singleton.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.manager.PrefManager;
import com.torrobex.sdk.manager.PropertyManager;
import com.torrobex.sdk.model.DDChannelProfile;
import com.torrobex.sdk.model.ProductRecord;
import com.torrobex.sdk.model.RingtoneRecord;
import com.torrobex.sdk.model.UnclaimedRecord;
import com.torrobex.sdk.utility.HttpHandler;
import com.torrobex.sdk.utility.L;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.loopj.android.http.AsyncHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the fini listener so that the context's data lifecycle can tear this instance down
 * through onFini.
 */
public class I2WUserDataManager implements DataManager.FiniListener {
    /**
     * Set to null by fini, so the next getInstance call builds a fresh instance that has no
     * context and no delegate.
     */
    private static I2WUserDataManager mInstance = null;

    /**
     * Lazily creates the instance. The method is synchronized so that two threads calling it at
     * once cannot each create one.
     */
    public static synchronized I2WUserDataManager getInstance() {
        if (mInstance == null) {
            mInstance = new I2WUserDataManager();
        }
        return mInstance;
    }

    public enum State {
        Unknown,
        Fetching,
        Ready
    }

    /**
     * Spends points on a product. The varargs order is fixed by redeem(ProductRecord): index 0 is
     * the category id, index 1 is the product id and index 2 is the point cost. The task yields 0
     * on success and -1 on any failure.
     */
    private class RedeemTask extends AsyncTask<Integer, Integer, Long> {

        @Override
        protected void onPreExecute() {
            // With no delegate, neither the progress callbacks nor the outcome reach anyone,
            // although the request still runs.
            if (mDelegate != null) {
                mDelegate.onStartProgress();
            }
            L.e("[I2WUserDataManager] redeem onPreExecute");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Long result) {
            if (mDelegate != null) {
                mDelegate.onEndProgress();
                // The Long result is unboxed for this comparison, so 0 means the server accepted
                // the redeem and anything else, here -1, means it did not.
                if (result == 0) {
                    L.e("[I2WUserDataManager] onReddemSuccess");
                    mDelegate.onRedeemSuccess();
                } else {
                    L.e("[I2WUserDataManager] onReddemFailed");
                    mDelegate.onRedeemFailed();
                }
            }
        }

        @Override
        protected Long doInBackground(Integer... rr) {
            DataManager dm = DataManager.getInstance();
            PropertyManager propMgr = PropertyManager.getInstance();
            // This stays -1 unless the server's reply parses and carries no "error" key.
            long result = -1;

            JSONObject params = new JSONObject();
            try {
                params.put("uid", dm.getUID());
                params.put("prodid", rr[1]);
                params.put("catid", rr[0]);
                params.put("email", PrefManager.getInstance().getEmail());

                // The Android id is sent whenever it is non-null, even if empty. The IMEI below is
                // sent only when it is non-null and non-empty.
                if (propMgr.getAndroidID() != null) {
                    params.put("anid", propMgr.getAndroidID());
                }

                if (propMgr.getIMEI() != null && propMgr.getIMEI().length() != 0) {
                    params.put("imei", propMgr.getIMEI());
                }
            } catch (Exception jex) {
                L.e("[MessageDeliverThread] Exception at preparing redeem parameters", jex);
                return result;
            }

            StringEntity stringEntity = null;
            try {
                stringEntity = new StringEntity(params.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                L.e("[MessageDeliverThread] Failed to generate redeem parameters", e);
                return result;
            }

            String redeemUrl = String.format("%s/api/2/Redeem", I2WConfig.API_DOMAIN);
            // The shared handler is cleared first so that waitResult and getResponse reflect this
            // request and not the previous task's reply.
            mHttpHandler.clear();
            mHttpClient.post(mContext, redeemUrl, stringEntity, "application/json",
                    mHttpHandler);
            // This blocks the background thread until the handler reports an outcome, which turns
            // the asynchronous post into a sequential step of doInBackground.
            mHttpHandler.waitResult();
            if (mHttpHandler.getResult()) {
                L.d("Redeem resp : %s", mHttpHandler.getResponse());

                try {
                    JSONObject resp = new JSONObject(mHttpHandler.getResponse());

                    // A reply with an "error" key counts as a failure even though the HTTP call
                    // itself succeeded, so the points are left unchanged.
                    if (resp.has("error")) {
                        L.d("Redeem error : %s", resp.getString("error"));
                    } else {
                        // The balance is adjusted locally and not re-read from the server. For
                        // example, 500 points minus a cost of 120 gives 380.
                        int points = dm.getPoints();
                        points -= rr[2];
                        dm.setPoints(points);
                        result = 0;
                    }
                } catch (JSONException jex) {
                    L.e("[I2WUserDataManager] Exception at parsing Redeem response : %s", jex, jex.toString());
                } catch (IllegalStateException ise) {
                    L.e("Catch exception   : %s", ise, ise.toString());
                } catch (Exception e) {
                    L.e("Catch exception  : %s", e, e.toString());
                }
            } else {
                L.d("Redeem failed");
            }

            return result;
        }

    }

    /**
     * Works through the queue of unclaimed rewards held by DataManager, sending one Claim request
     * per record. Each success removes that record and credits its points. Processing stops at the
     * first failure, so the remaining records stay queued for a later claim call.
     */
    private class ClaimTask extends AsyncTask<Void, Integer, Long> {

        @Override
        protected void onPreExecute() {
            // Progress is shown once for the whole batch, not once per record.
            if (mDelegate != null) {
                mDelegate.onStartProgress();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Long result) {
            if (mDelegate != null) {
                mDelegate.onEndProgress();
                if (result == 0) {
                    mDelegate.onClaimSuccess();
                } else {
                    mDelegate.onClaimFailed();
                }
            }
        }

        @Override
        protected Long doInBackground(Void... nothing) {
            DataManager dm = DataManager.getInstance();
            PropertyManager propMgr = PropertyManager.getInstance();
            // 0 means every pending claim went through; -1 is set on a parameter, request,
            // unreadable answer or server-reported error.
            long result = 0;

            // The loop always takes the record at index 0. It ends only because each success
            // removes that record through removeUnclaim and because each failure breaks out of the
            // loop.
            for (; dm.hasUnclaims(); ) {
                UnclaimedRecord ur = dm.getUnclaim(0);
                JSONObject params = new JSONObject();
                try {
                    params.put("uid", dm.getUID());
                    params.put("source", ur.getSource());

                    if (propMgr.getAndroidID() != null) {
                        params.put("anid", propMgr.getAndroidID());
                    }

                    if (propMgr.getIMEI() != null && propMgr.getIMEI().length() != 0) {
                        params.put("imei", propMgr.getIMEI());
                    }
                } catch (Exception jex) {
                    L.e("[MessageDeliverThread] Exception at preparing claim parameters", jex);
                    result = -1;
                    break;
                }

                StringEntity stringEntity = null;
                try {
                    stringEntity = new StringEntity(params.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    L.e("[MessageDeliverThread] Failed to generate claim parameters", e);
                    result = -1;
                    break;
                }

                // This is the same endpoint for every record. Only the source value in the body
                // differs between requests.
                String targetUrl = String.format("%s/api/2/Claim", I2WConfig.API_DOMAIN);
                mHttpHandler.clear();
                mHttpClient.post(mContext, targetUrl, stringEntity, "application/json",
                        mHttpHandler);
                mHttpHandler.waitResult();
                if (mHttpHandler.getResult()) {
                    L.d("Claim resp : %s", mHttpHandler.getResponse());

                    try {
                        JSONObject resp = new JSONObject(mHttpHandler.getResponse());

                        if (resp.has("error")) {
                            L.d("Claim error : %s", resp.getString("error"));
                            result = -1;
                            break;
                        } else {
                            // The server time is stored only when the reply includes it. A success
                            // without it still removes the record and credits the reward.
                            if (resp.has("serverTime")) {
                                L.d("save Claim serverTime : %s", resp.getLong("serverTime"));
                                PrefManager.getInstance().setClaimServerTime(resp.getLong("serverTime"));
                            }
                            // The record is removed before the credit is applied. For example, a
                            // balance of 380 and a reward of 50 gives 430.
                            dm.removeUnclaim(ur);
                            int points = dm.getPoints();
                            points += ur.getRewardPoints();
                            dm.setPoints(points);
                        }
                    } catch (JSONException jex) {
                        L.e("Catch exception during parsing GetMemberInfo response : %s", jex, jex.toString());
                        result = -1;
                        break;
                    } catch (IllegalStateException ise) {
                        L.e("Catch exception during parsing GetMemberInfo response : %s", ise, ise.toString());
                        result = -1;
                        break;
                    } catch (Exception e) {
                        L.e("Catch exception during parsing GetMemberInfo response : %s", e, e.toString());
                        result = -1;
                        break;
                    }
                } else {
                    // A transport failure leaves the current record and every record after it in
                    // the queue.
                    result = -1;
                    L.d("Claim failed");
                    break;
                }

                // This pauses one second between claims. An interrupt during the pause, such as
                // one from cancel(true), is swallowed and the loop goes on to the next record.
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
            }
            return result;

        }

    }

    /**
     * Asks the server for a referral link of a given type for one campaign. It yields the URL
     * string, or null on any failure.
     */
    private class GetReferUrlTask extends AsyncTask<Void, Integer, String> {

        private int mCampid;
        private String mType;

        /**
         * The campaign id is kept so that onPostExecute can hand it back alongside the URL.
         */
        public GetReferUrlTask(String type, int campid) {
            mCampid = campid;
            mType = type;
        }

        @Override
        protected void onPreExecute() {
            if (mDelegate != null) {
                mDelegate.onStartProgress();
            }
            L.e("[I2WUserDataManager] GetReferUrl onPreExecute");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            String url = result;
            if (mDelegate != null) {
                mDelegate.onEndProgress();
                // The delegate receives null as the URL when the request failed, the reply had an
                // "error" key or the reply could not be parsed.
                mDelegate.onReferUrl(mCampid, url);
            }
        }

        @Override
        protected String doInBackground(Void... nothing) {
            String result = null;
            // This is a GET request, so every value travels in the query string: the type, the
            // user id, the app id from PropertyManager and the campaign id.
            String targetUrl = String.format("%s/api/GenerateReferLink?type=%s&uid=%s&aid=%s&campid=%s",
                    I2WConfig.API_DOMAIN, mType, DataManager.getInstance().getUID(), PropertyManager.getInstance().getAppID(), mCampid);
            L.e("[I2WUserDataManager] GetReferUrl url = [%s]", targetUrl);
            mHttpHandler.clear();
            mHttpClient.get(targetUrl, mHttpHandler);
            mHttpHandler.waitResult();
            if (mHttpHandler.getResult()) {
                L.d("GetReferUrl resp : %s", mHttpHandler.getResponse());

                try {
                    JSONObject resp = new JSONObject(mHttpHandler.getResponse());

                    if (resp.has("error")) {
                        L.d("GetReferUrl error : %s", resp.getString("error"));
                    } else {
                        // The "url" field is required in a reply without an error. If it is
                        // absent, getString throws, and result stays null.
                        result = resp.getString("url");
                    }
                } catch (JSONException jex) {
                    L.e("[I2WUserDataManager] Exception at parsing GetReferUrl response : %s", jex, jex.toString());
                } catch (IllegalStateException ise) {
                    L.e("Catch exception   : %s", ise, ise.toString());
                } catch (Exception e) {
                    L.e("Catch exception  : %s", e, e.toString());
                }
            } else {
                L.d("[I2WUserDataManager] GetReferUrl failed");
            }

            return result;
        }

    }

    /**
     * Fetches the current promoted channel and stores it as the last channel, but only after both
     * its image and its icon have loaded. It reports nothing to the delegate.
     */
    private class GetDDChannelTask extends AsyncTask<Void, Void, Void> {
        /**
         * These flags are set to 1 by the two image-load callbacks. Whichever callback runs second
         * sees the other flag already set and saves the profile.
         */
        int iconOk = 0;
        int imgOk = 0;

        @Override
        protected void onPreExecute() {
        }

        /**
         * Drops the cached channel, so the DD channel page takes the fetched one, saved once its
         * images have loaded, when it is built next.
         */
        @Override
        protected void onPostExecute(Void result) {
            clearDDChannel();
        }

        @Override
        protected Void doInBackground(Void... nothing) {

            String targetUrl = String.format("%s/api/GetDDChannel?uid=%s&aid=%s", I2WConfig.API_DOMAIN, DataManager.getInstance().getUID(),
                    PropertyManager.getInstance().getAppID());
            // This task uses a private handler, so it can run at the same time as a task that is
            // using the shared mHttpHandler.
            HttpHandler handler = new HttpHandler();
            handler.clear();
            mHttpClient.get(targetUrl, handler);
            handler.waitResult();
            if (handler.getResult()) {
                // The raw reply is logged only in debug builds.
                if (I2WConfig.DEBUG_MODE) {
                    L.d("[I2WUserDataManager] DDChannel resp : %s", handler.getResponse());
                }

                try {
                    JSONObject resp = new JSONObject(handler.getResponse());

                    if (resp.has("error")) {
                        if (I2WConfig.DEBUG_MODE) {
                            L.d("[I2WUserDataManager] GetDDChannel error : %s", resp.getString("error"));
                        }
                    } else {
                        final JSONObject ddChannel = resp.getJSONObject("ddchannel");
                        if (I2WConfig.DEBUG_MODE) {
                            L.d("[I2WUserDataManger] Get new dd channel profile : %s", ddChannel.toString());
                        }

                        // Suppose the image loads first: imgOk becomes 1, but iconOk is still 0,
                        // so nothing is saved. When the icon loads, iconOk becomes 1 and imgOk is
                        // already 1, so the profile is saved. If either load never reports,
                        // nothing is saved.
                        UrlImageViewHelper.loadUrlDrawable(mContext, ddChannel.getString("image"), new UrlImageViewCallback() {
                            @Override
                            public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                                imgOk = 1;
                                if (I2WConfig.DEBUG_MODE) {
                                    L.d("load ddchannel image ok icon : %d", iconOk);
                                }
                                if (iconOk == 1) {
                                    if (I2WConfig.DEBUG_MODE) {
                                        L.d("setLastChannel : " + ddChannel.toString());
                                    }
                                    // The profile is stored as its JSON text, which is the form
                                    // getDDChannel parses back on its next rebuild.
                                    PrefManager.getInstance().setLastChannel(ddChannel.toString());
                                }
                            }
                        });
                        UrlImageViewHelper.loadUrlDrawable(mContext, ddChannel.getString("icon"), new UrlImageViewCallback() {
                            @Override
                            public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                                iconOk = 1;
                                if (I2WConfig.DEBUG_MODE) {
                                    L.d("load ddchannel icon ok image : %d", imgOk);
                                }
                                if (imgOk == 1) {
                                    if (I2WConfig.DEBUG_MODE) {
                                        L.d("setLastChannel : " + ddChannel.toString());
                                    }
                                    PrefManager.getInstance().setLastChannel(ddChannel.toString());
                                }
                            }
                        });
                    }
                } catch (JSONException jex) {
                    L.e("[I2WUserDataManager] Exception at parsing GetDDChannel response : %s", jex, jex.toString());
                } catch (IllegalStateException ise) {
                    L.e("Catch exception   : %s", ise, ise.toString());
                } catch (Exception e) {
                    L.e("Catch exception  : %s", e, e.toString());
                }
            }
            // The task returns as soon as both loads are started. It does not wait for them to
            // finish.
            return null;
        }

    }


    /**
     * Set by setContext and cleared by fini. The POST requests pass this Context to the HTTP
     * client.
     */
    private Context mContext = null;
    /**
     * May be null. Every callback site checks it before use.
     */
    private I2WAdEventDelegate mDelegate = null;
    private AsyncHttpClient mHttpClient = null;
    /**
     * One handler shared by the redeem, claim and refer-link tasks, which run one at a time. Each
     * clears it, posts, then waits on it. GetDDChannelTask and the ringtone redeem use their own.
     */
    private HttpHandler mHttpHandler = new HttpHandler();

    private I2WUserDataManager() {
        mHttpClient = new AsyncHttpClient();
        // The timeout is 15000 milliseconds, that is, 15 seconds per request.
        mHttpClient.setTimeout(15000);
    }

    /**
     * Every started task is added here so that fini can cancel it. Entries are removed only by
     * fini's clear.
     */
    private ArrayList<AsyncTask> asyncTasks = new ArrayList<AsyncTask>();

    /**
     * The execute arguments must stay in this order because RedeemTask reads them by index:
     * category, then product, then points.
     */
    public synchronized void redeem(ProductRecord pr) {
        RedeemTask rt = new RedeemTask();
        asyncTasks.add(rt);
        rt.execute(pr.getCategoryID(), pr.getProductID(), pr.getPoints());
    }

    /**
     * Redeems a ringtone on the caller's own thread. The call blocks until the reply arrives and
     * sends no delegate callbacks. It returns true only when the server's reply has no "error"
     * key, and only in that case are the ringtone's points deducted.
     */
    public synchronized boolean redeem(RingtoneRecord rr) {
        DataManager dm = DataManager.getInstance();
        PropertyManager propMgr = PropertyManager.getInstance();

        JSONObject params = new JSONObject();
        try {
            params.put("uid", dm.getUID());
            params.put("mcatid", rr.getMusicCatetoryID());
            params.put("rtid", rr.getRTID());
            // The category id is always sent as 1 for ringtone redeems. The product redeem takes
            // its category from the ProductRecord instead.
            params.put("catid", 1);

            if (propMgr.getAndroidID() != null) {
                params.put("anid", propMgr.getAndroidID());
            }

            if (propMgr.getIMEI() != null && propMgr.getIMEI().length() != 0) {
                params.put("imei", propMgr.getIMEI());
            }
        } catch (Exception jex) {
            L.e("[MessageDeliverThread] Exception at preparing redeem ringtone parameters", jex);
            return false;
        }

        StringEntity stringEntity = null;
        try {
            stringEntity = new StringEntity(params.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            L.e("[MessageDeliverThread] Failed to generate redeem ringtone parameters", e);
            return false;
        }

        String targetUrl = String.format("%s/api/1/RedeemRT", I2WConfig.API_DOMAIN);
        // A private handler: this runs on the caller's thread, beside the tasks that share
        // mHttpHandler.
        HttpHandler handler = new HttpHandler();
        mHttpClient.post(mContext, targetUrl, stringEntity, "application/json", handler);
        handler.waitResult();
        if (handler.getResult()) {
            L.d("Redeem resp : %s", handler.getResponse());

            try {
                JSONObject resp = new JSONObject(handler.getResponse());

                if (resp.has("error")) {
                    L.d("Redeem error : %s", resp.getString("error"));
                } else {
                    int points = dm.getPoints();
                    // The same local deduction as the product redeem. For example, 430 points
                    // minus a cost of 30 gives 400.
                    points -= rr.getPoints();
                    dm.setPoints(points);

                    return true;
                }
            } catch (JSONException jex) {
                L.e("[I2WUserDataManager] Exception at parsing Redeem response : %s", jex, jex.toString());
            } catch (IllegalStateException ise) {
                L.e("Catch exception   : %s", ise, ise.toString());
            } catch (Exception e) {
                L.e("Catch exception  : %s", e, e.toString());
            }
        } else {
            L.d("Redeem failed");
        }

        return false;
    }

    /**
     * Unlike redeem and claim, this method is not synchronized. The URL or null arrives later
     * through the delegate's onReferUrl.
     */
    public void getReferUrl(String type, int campid) {
        GetReferUrlTask gr = new GetReferUrlTask(type, campid);
        asyncTasks.add(gr);
        gr.execute();
    }

    /**
     * The in-memory channel profile. It is rebuilt by getDDChannel after clearDDChannel sets it to
     * null.
     */
    private DDChannelProfile mDDChannelProfile = null;

    /**
     * The fallback profile, used when no channel has been saved or the saved text fails to parse.
     * It returns null only if building the JSON throws.
     */
    private JSONObject getDefaultChannelProfile() {
        try {
            JSONObject channelProfile = new JSONObject();
            channelProfile.put("channelid", 0);
            channelProfile.put("name", "Default Channel");
            channelProfile.put("image", "default_channel.jpg");
            channelProfile.put("icon", "default_icon.png");
            return channelProfile;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the cached profile when there is one. Otherwise it builds a profile from the last
     * saved channel, or from the default profile, caches it and asks the delegate to request a new
     * channel. That request is therefore made only on a rebuild, not on every call.
     */
    public DDChannelProfile getDDChannel() {
        if (mDDChannelProfile != null)
            return mDDChannelProfile;

        String lastProfile = PrefManager.getInstance().getLastChannel();
        // An empty saved string means that no channel has been stored yet, so the default profile
        // is used.
        if (lastProfile.length() == 0) {
            mDDChannelProfile = new DDChannelProfile(getDefaultChannelProfile());
        } else {
            try {
                mDDChannelProfile = new DDChannelProfile(new JSONObject(lastProfile));
            } catch (Exception e) {
                if (I2WConfig.DEBUG_MODE) {
                    L.e("[I2WUserDataManager] Exception at parsing last channel profile : %s", e, e.toString());
                }
                mDDChannelProfile = new DDChannelProfile(getDefaultChannelProfile());
            }
        }

        if (mDelegate != null) {
            mDelegate.requestNewDDChannel();
        }

        return mDDChannelProfile;
    }

    /**
     * The fetched profile reaches callers only after its images load and getDDChannel rebuilds
     * from the saved text.
     */
    public void fetchDDChannel() {
        GetDDChannelTask gd = new GetDDChannelTask();
        asyncTasks.add(gd);
        gd.execute();
    }

    public void clearDDChannel() {
        mDDChannelProfile = null;
    }

    /**
     * A single call drains the whole pending queue. The delegate hears one success or one failure
     * for the batch.
     */
    public synchronized void claim() {
        ClaimTask ct = new ClaimTask();
        asyncTasks.add(ct);
        ct.execute();
    }

    /**
     * The context passed in must also implement DataManager.IDataObserver; otherwise the cast
     * below throws. Registering here is what later routes onFini to this instance.
     */
    public synchronized void setContext(Context ctx) {
        mContext = ctx;
        PropertyManager.getInstance().init(mContext);

        ((DataManager.IDataObserver) ctx).onAddFiniListener(this);
    }

    /**
     * Replacing the delegate affects the callbacks of tasks that are already running, because
     * every task reads mDelegate when its callback fires.
     */
    public synchronized void setDelegate(I2WAdEventDelegate delegate) {
        mDelegate = delegate;

    }

    /**
     * Cancels each tracked task that is still pending or running, interrupting its thread, then
     * clears the context, the delegate and the singleton. When the instance is already null, the
     * resulting NullPointerException is caught as a RuntimeException and nothing further happens.
     */
    public static void fini() {
        try {
            for (AsyncTask t : mInstance.asyncTasks) {
                if (t != null && (t.getStatus() == AsyncTask.Status.RUNNING || t.getStatus() == AsyncTask.Status.PENDING))
                    t.cancel(true);
            }
            mInstance.asyncTasks.clear();
            mInstance.mDelegate = null;
            mInstance.mContext = null;
            mInstance = null;
        } catch (RuntimeException re) {
            // If the instance is already disposed, do nothing
        } catch (Exception e) {

        }
        if (mInstance == null) {
            return;
        }
    }

    /**
     * Called through the fini listener registered in setContext. It tears down the singleton as a
     * whole, not just this object's state.
     */
    @Override
    public void onFini() {
        L.dd("fini " + this.getClass().getSimpleName());
        fini();
    }
}
