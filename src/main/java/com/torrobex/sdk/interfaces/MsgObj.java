package com.torrobex.sdk.interfaces;

/** A job for the SDK's worker threads (I2WEventWorker, I2WPreLoadWorker). */
public interface MsgObj {
	public boolean proccess();
}
