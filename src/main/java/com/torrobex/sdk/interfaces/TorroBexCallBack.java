package com.torrobex.sdk.interfaces;

/**
 * This interface define the call back function for preload worker callback.
 */
public interface TorroBexCallBack {

    /**
     * Define the callback on success function.
     */
    public void onSuccess();

    /**
     * Define the callback on fail function.
     */
    public void onFail();

}
