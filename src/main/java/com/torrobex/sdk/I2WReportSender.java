/*
 * Sends ACRA crash reports to a crash endpoint as JSON and blocks until the server answers. send
 * builds the payload with createCrashLog, which merges package info, PropertyManager device values
 * and a member uid read by getUID. It then posts the payload as a UTF-8 entity through
 * AsyncHttpClient and waits on an HttpHandler monitor. The handler's success, failure or stop
 * callbacks record the outcome and wake the waiting thread. A false outcome is turned into a
 * ReportSenderException.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.torrobex.sdk.manager.FileManager;
import com.torrobex.sdk.manager.PropertyManager;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.SystemTool;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class I2WReportSender implements ReportSender {

    /**
     * Used for the HTTP post and the package lookup, and passed to PropertyManager.init.
     */
    private Context mContext = null;

    public I2WReportSender(Context ctx) {
        mContext = ctx;
    }

    /**
     * One-shot response handler that also serves as its own monitor. mResult starts false, so a
     * handler that is never called back reads as a failed delivery.
     */
    class HttpHandler extends TextHttpResponseHandler {
        private boolean mResult = false;
        private String mResponse = null;
        /**
         * Set only by stop(); once true, waitResult returns without waiting.
         */
        private boolean mStop = false;

        public HttpHandler() {
            mStop = false;
        }

        @Override
        public void onProgress(int bytesWritten, int totalSize) {
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            // Takes the lock that send holds, so this callback can run only after the waiting
            // thread has released the lock inside wait().
            synchronized (this) {
                if (I2WConfig.DEBUG_MODE) {
                    L.v("Report crash report success");
                }
                mResult = true;
                // Only success stores a body; on failure mResponse keeps its earlier value, which
                // is null for a new handler.
                mResponse = response;
                notifyAll();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            synchronized (this) {
                if (I2WConfig.DEBUG_MODE) {
                    L.v("Report crash report failure");
                }
                mResult = false;
                notifyAll();
            }
        }

        /**
         * Marks the outcome as failed and wakes any waiter; because mStop is set, a later
         * waitResult will not block.
         */
        public void stop() {
            synchronized (this) {
                mResult = false;
                mStop = true;
                notifyAll();
            }
        }

        public void setResult(boolean result) {
            mResult = result;
        }

        public boolean getResult() {
            return mResult;
        }

        public String getResponse() {
            return mResponse;
        }

        /**
         * Waits for a single notify and then breaks out. An interrupt is logged and the loop waits
         * again unless stop() has run. The caller should already hold the lock so that a notify
         * cannot slip in before the wait.
         */
        public void waitResult() {
            while (!mStop) {
                try {
                    synchronized (this) {
                        this.wait();
                    }
                    break;
                } catch (InterruptedException e) {
                    L.e("Catch exception while waiting crash response : %s", e.toString());
                }
            }
        }
    }

    @Override
    public void send(CrashReportData report) throws ReportSenderException {
        if (I2WConfig.DEBUG_MODE) {
            L.e("Sending crash report");
        }

        StringEntity stringEntity = null;

        // Never null; if building fails partway, it holds whatever keys were added before the
        // failure.
        JSONObject params = createCrashLog(report);

        if (I2WConfig.DEBUG_MODE) {
            L.e("%s", params.toString());
        }

        try {
            stringEntity = new StringEntity(params.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            L.e("[MessageDeliverThread] Failed to generate register parameters", e, new Object[0]);
            return;
        }

        // Created outside the try so its result can still be read after the catch; if post throws,
        // mResult stays false and the report is rejected below.
        HttpHandler httpHandler = new HttpHandler();
        try {
            AsyncHttpClient httpClient = new AsyncHttpClient();
            httpClient.setTimeout(I2WConfig.HTTP_TIMEOUT);
            // The post is asynchronous. send holds the handler's lock until it waits, so the
            // answer cannot be told before the wait, and returns only once it is told.
            synchronized (httpHandler) {
                httpClient.post(mContext, I2WConfig.CRASH_REPORT_URL, stringEntity, "application/json", httpHandler);
                httpHandler.waitResult();
            }
        } catch (Exception e) {
            L.e("Catch exception while sending crash report : %s", e.toString());
        }
        // A report the server did not take is kept by the crash library for a later send.
        if (!httpHandler.getResult()) {
            throw new ReportSenderException("Crash report was not delivered");
        }
    }

    /**
     * Returns the "uid" value from the member-info JSON file, or null when external storage is
     * unavailable, the data is missing, the key is absent or parsing fails.
     */
    private String getUID() {

        if (!SystemTool.isExternalStorageAvailable()) {
            return null;
        }

        // member info is stored as a JSON string
        String MEMBER_INFO_PATH = FileManager.getInstance().getValidMemberInfoAbsPath();
        String memberInfo = FileManager.getInstance().getData(MEMBER_INFO_PATH);

        if (memberInfo == null) {
            return null;
        }

        try {
            JSONObject info = new JSONObject(memberInfo);
            if (!info.has("uid")) {
                return null;
            }
            return info.getString("uid");
        } catch (Exception e) {
            L.e("Catch exception while get uid", e, new Object[0]);
            return null;
        }
    }

    /**
     * The defaults versionCode 1, "1.0.0" and "unknown" stand when the lookup fails. The catch
     * resets pkgName as well, so a name obtained before getPackageInfo threw is not sent.
     */
    private JSONObject createCrashLog(CrashReportData report) {
        JSONObject params = new JSONObject();
        PropertyManager.getInstance().init(mContext);
        PropertyManager propMgr = PropertyManager.getInstance();
        PropertyManager.getInstance().init(mContext);
        int versionCode = 1;
        String versionName = "1.0.0";
        String pkgName = "unknown";
        try {
            pkgName = mContext.getPackageName();
            PackageInfo pkgInfo = mContext.getPackageManager().getPackageInfo(pkgName, 0);
            versionCode = pkgInfo.versionCode;
            versionName = pkgInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            L.e("Catch exception while getting package info : %s", e.toString());
            versionCode = 1;
            versionName = "1.0.0";
            pkgName = "unknown";
        }

        // One try covers every put, so an exception skips all keys after it but keeps those
        // already added.
        try {
            String uid = getUID();
            if (uid != null) {
                params.put("uid", uid);
            }
            params.put("aid", propMgr.getAppID());
            params.put("pkg", pkgName);
            params.put("time", System.currentTimeMillis());
            params.put("ot", I2WConstants.OS_TYPE_ANDROID);
            params.put("ov", propMgr.getOSVer());
            // The SDK version is sent as a string, unlike vc, which is sent as a number.
            params.put("sv", String.valueOf(I2WSDKVersion.VERSION));
            params.put("vc", versionCode);
            params.put("vn", versionName);
            params.put("stack", report.get(ReportField.STACK_TRACE));
            // Optional identifiers are added only when non-null; the operator is also skipped when
            // it is an empty string.
            if (propMgr.getAndroidID() != null) {
                params.put("anid", propMgr.getAndroidID());
            }
            if (propMgr.getMAC() != null) {
                params.put("mac", propMgr.getMAC());
            }
            if (propMgr.getIMEI() != null) {
                params.put("imei", propMgr.getIMEI());
            }
            if ((propMgr.getOperator() != null) && (propMgr.getOperator().length() != 0)) {
                params.put("cr", propMgr.getOperator());
            }
            params.put("dm", propMgr.getModel());
            params.put("mf", propMgr.getManufacturer());
        } catch (Exception e) {
            L.e("Catch exception when prepare crash report params : %s", e.toString());
        }

        return params;
    }

}
