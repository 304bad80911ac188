package com.torrobex.sdk.utility;

import com.torrobex.sdk.I2WConfig;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * Turns the client's callback-style response into a blocking call. The callbacks store the
 * outcome under the handler's lock and wake the thread parked in waitResult().
 */
public class HttpHandler extends TextHttpResponseHandler {
    private boolean mResult = false;
    private String mResponse = null;
    private boolean mStop = false;
    private boolean mDone = false;

    public HttpHandler() {
        mStop = false;
    }

    @Override
    public void onSuccess(int i, Header[] headers, String s) {
        synchronized (this) {
            if (I2WConfig.DEBUG_MODE)
                L.v("Http success");
            mDone = true;
            mResult = true;
            mResponse = s;
            this.notifyAll();
        }
    }

    @Override
    public void onProgress(int bytesWritten, int totalSize) {

    }

    @Override
    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
        synchronized (this) {
            if (I2WConfig.DEBUG_MODE)
                L.v("Http failure");
            mDone = true;
            mResult = false;
            mResponse = s;
            this.notifyAll();
        }
    }

    public void stop() {
        synchronized (this) {
            mResult = false;
            mDone = true;
            mStop = true;
            this.notifyAll();
        }
    }

    /**
     * Must run before each request on a reused handler; otherwise the previous request's mDone
     * would end waitResult() at once with a stale result and response.
     */
    public void clear() {
        mResult = false;
        mDone = false;
        mResponse = null;
    }

    public boolean getResult() {
        return mResult;
    }

    public String getResponse() {
        return mResponse;
    }

    /**
     * Blocks the calling thread until onSuccess, onFailure or stop() sets mDone. The 60-second
     * wait only bounds each sleep: the loop re-checks and keeps waiting, so a request that
     * never answers is ended by the client timeout or by stop(), not by this wait.
     */
    public void waitResult() {

        while (true) {
            // mStop is read outside the lock and clear() never resets it, so once stop() has
            // run, every later waitResult() on this handler returns at once with getResult()
            // false.
            if (mStop) {
                return;
            }
            synchronized (this) {
                if (mDone) {
                    break;
                }
                try {
                    this.wait(60000);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
