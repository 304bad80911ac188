/*
 * Runs queued MsgObj tasks on one lazily created background thread, in the same way as
 * I2WEventWorker but with its own static queue. queueI2WPreLoadWorker appends a message, lets
 * initialI2WPreLoadWorker start or replace the thread, and then notifies the current instance. The
 * thread waits while the queue is empty, drains it, and logs and skips any task that throws.
 * clearQ drops messages that have not yet been taken.
 */
package com.torrobex.sdk;

import com.torrobex.sdk.interfaces.MsgObj;
import com.torrobex.sdk.utility.L;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class I2WPreLoadWorker extends Thread {
    private static String tag = "I2WPreLoadWorker";
    private static I2WPreLoadWorker i2wPreLoadWorker = null;
    
    public static synchronized I2WPreLoadWorker getInstance(){
        if(i2wPreLoadWorker == null)
            i2wPreLoadWorker = new I2WPreLoadWorker();
        
        return i2wPreLoadWorker;
    }
    
    private I2WPreLoadWorker(){}
    
    public static ConcurrentLinkedQueue<MsgObj> queue = new ConcurrentLinkedQueue<MsgObj>();
    
    @Override
    public void run() {
    	MsgObj msgObj = null;
        try{
        	if (I2WConfig.DEBUG_MODE) {
        		L.d(tag, "I2WPreLoadWorker Start");
        	}
            while(true){
                try{
                    synchronized (this) {
                        while (queue.isEmpty()) {
                            wait();
                        }
                    }
                    while((msgObj = deQueue()) != null){
                        try {
                        	if (I2WConfig.DEBUG_MODE) {
                        		L.d(tag, "proccess " + msgObj);
                        	}
                            msgObj.proccess();
                        } catch (Exception e) {
                            L.e(tag, "", e);
                        }
                    }
                }catch(Exception e){
                    L.e(tag, "", e);
                }
            }
        }catch(Exception e){
        	if (I2WConfig.DEBUG_MODE) {
        		L.e(tag, "", e);
        	}
        }
    }
    
    private static void enQueue(MsgObj msgObj){
        queue.add(msgObj);
    }
    
    private MsgObj deQueue (){
        MsgObj msg = null;
        try {
            msg = queue.poll();
        } catch(NoSuchElementException e) {
            msg = null;
        }
        return msg;
    }
    
    private static synchronized void initialI2WPreLoadWorker(){
        try {
            // Both NEW and TERMINATED lead to a fresh instance. join returns at once on a thread
            // that is not alive, the field is cleared, and getInstance builds the thread that gets
            // started. On the first call, the instance built by this check is therefore discarded
            // and a second one runs. A running or waiting thread is left alone.
            if(I2WPreLoadWorker.getInstance().getState() == State.TERMINATED
            		|| I2WPreLoadWorker.getInstance().getState() == State.NEW){
            	synchronized (i2wPreLoadWorker) {
					try {
						i2wPreLoadWorker.join();
						i2wPreLoadWorker = null;
					} catch(InterruptedException e) {
		            	if (I2WConfig.DEBUG_MODE) {
		            		L.e("", e);
		            	}
					}
		            startThread(getInstance(), 2);
				}
            }
        } catch(Exception e){
        	if (I2WConfig.DEBUG_MODE) {
        		L.e(tag, "", e);
        	}
        }
    }
    
    public void clearQ() {
    	// A message the thread has already taken still runs; only messages not yet polled are
    	// dropped.
    	synchronized (queue) {
    		queue.clear();
		}
    }
    
    public void queueI2WPreLoadWorker(MsgObj msgObj){
        enQueue(msgObj);
        initialI2WPreLoadWorker();
        I2WPreLoadWorker worker = getInstance();
        synchronized (worker) {
        	worker.notify();    
		}
    }

    public static void startThread(Thread t, int PRIORITY) {
        try{
            if(t!=null && t.getState()==State.NEW){
            	t.setPriority(NORM_PRIORITY-PRIORITY);
                t.start();
            }
        }catch(Exception e){
        	if (I2WConfig.DEBUG_MODE) {
        		L.e(tag, "", e);
        	}
        }
    }
}
