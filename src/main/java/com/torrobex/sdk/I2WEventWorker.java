/*
 * Runs queued MsgObj tasks one at a time on a single, lazily created background thread.
 * queueI2WEventWorker appends a message to the shared static queue, starts or replaces the thread
 * when needed, and then notifies it. The thread waits while the queue is empty and drains it with
 * poll() on each wake-up. It logs and skips any task that throws, so later tasks still run.
 */
package com.torrobex.sdk;

import com.torrobex.sdk.interfaces.MsgObj;
import com.torrobex.sdk.utility.L;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class I2WEventWorker extends Thread {
    private static String tag = "I2WEventWorker";
    private static I2WEventWorker i2wEventWorker = null;
    
    /**
     * Lazily creates the single instance under the class lock. initialI2WEventWorker may later
     * replace that instance, so callers should fetch it again rather than keep a reference.
     */
    public static synchronized I2WEventWorker getInstance(){
        if(i2wEventWorker == null)
            i2wEventWorker = new I2WEventWorker();
        
        return i2wEventWorker;
    }
    
    private I2WEventWorker(){}
    
    /**
     * The queue is static and shared across instances, so messages queued before a replacement
     * thread starts are still picked up by it.
     */
    public static ConcurrentLinkedQueue<MsgObj> queue = new ConcurrentLinkedQueue<MsgObj>();
    
    @Override
    public void run() {
    	MsgObj msgObj = null;
        try{
        	if (I2WConfig.DEBUG_MODE) {
        		L.d(tag, "I2WEventWorker Start");
        	}
            while(true){
                try{
                    synchronized (this) {
                        // The emptiness check is repeated after each wake-up. notify is sent while
                        // holding this monitor, so a message added after the check cannot be
                        // signalled before wait() releases the lock.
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
        	isStarted = false;
        }
    }
    
    private static void enQueue(MsgObj msgObj){
        queue.add(msgObj);
    }
    
    /**
     * poll returns null once the queue is empty, which ends the drain loop in run.
     */
    private MsgObj deQueue (){
        MsgObj msg = null;
        try {
            msg = queue.poll();
        } catch(NoSuchElementException e) {
            msg = null;
        }
        return msg;
    }

    /**
     * Set before start so that a second queue call, made while the thread is still NEW, does not
     * try to start it again. The class lock on initialI2WEventWorker serializes these checks.
     */
    private boolean isStarted = false;
    
    private static synchronized void initialI2WEventWorker() {
        
        // A Thread object can be started only once. A finished worker is therefore joined, dropped
        // and replaced by a new instance before starting. Otherwise a thread not yet flagged is
        // started once.
        if(I2WEventWorker.getInstance().getState() == State.TERMINATED){
        	if (I2WConfig.DEBUG_MODE) {
        		L.d(tag, "getState " + I2WEventWorker.getInstance().getState());
        	}
            try {
            	if (I2WConfig.DEBUG_MODE) {
            		L.d(tag, "proccess synchronized");
            	}
                i2wEventWorker.join();
                i2wEventWorker = null;
            } catch(InterruptedException e) {
            	if (I2WConfig.DEBUG_MODE) {
            		L.e("", e);
            	}
            }

        	I2WEventWorker.getInstance().isStarted = true;
            startThread(getInstance(), 2);
        } else if(I2WEventWorker.getInstance().isStarted==false){
        	if (I2WConfig.DEBUG_MODE) {
        		L.d(tag, "getState " + I2WEventWorker.getInstance().getState());
        	}
        	I2WEventWorker.getInstance().isStarted = true;
            startThread(getInstance(), 2);
        }
    }
    
    public void queueI2WEventWorker(MsgObj msgObj){
        enQueue(msgObj);
        initialI2WEventWorker();
        I2WEventWorker worker = getInstance();
        // Notifies whatever instance getInstance returns now, which may differ from this one if
        // the thread was just replaced.
        synchronized (worker) {
        	worker.notify();
		}   
    }

    
    private static void startThread(Thread t, int PRIORITY) {
        try{
            if(t != null && t.getState() == State.NEW){
            	if (I2WConfig.DEBUG_MODE) {
            		L.d(tag, "proccess start");
            	}
            	// With NORM_PRIORITY at 5 and the value 2 passed by both callers, the thread runs
            	// at priority 3, below normal.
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
