/*
 * Keeps decoded bitmaps in four concurrent maps keyed by file path, one per image kind, with
 * TYPE_* constants that ImageMsg uses to pick a map. A get decodes the file on a miss, or when the
 * stored bitmap was recycled, and stores the result. A put stores a caller's bitmap only if no
 * live one is already held for that name. fini recycles and empties the DD channel and Prada maps
 * and drops queued preload jobs, leaving the res and campaign maps in place.
 */
package com.torrobex.sdk.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torrobex.sdk.I2WConfig;
import com.torrobex.sdk.I2WPreLoadWorker;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.SystemTool;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class BitmapManager {
    private static BitmapManager mInstance = null;

    private BitmapManager() {

    }

    public synchronized static BitmapManager getInstance() {
        if (mInstance == null) {
            mInstance = new BitmapManager();
        }

        return mInstance;
    }
    
    private ConcurrentHashMap<String, Bitmap> resImages = new ConcurrentHashMap<String, Bitmap>();

    private ConcurrentHashMap<String, Bitmap> campaignImages =  new ConcurrentHashMap<String, Bitmap>();

    private ConcurrentHashMap<String, Bitmap> ddChannelImages = new ConcurrentHashMap<String, Bitmap>();
    
    private ConcurrentHashMap<String, Bitmap> pradaImages =  new ConcurrentHashMap<String, Bitmap>();
    
    /**
     * Values passed as ImageMsg.type; each selects one of the four maps and its getter.
     */
    public final static int TYPE_RES = 0;
    public final static int TYPE_CAMP = 1;
    public final static int TYPE_DDC = 2;
    public final static int TYPE_PRADA = 3;
    
    public Bitmap getResBitmap(String name){
        return get(resImages, name, null);
    }
    
    public Bitmap getCampaignBitmap(String name, BitmapFactory.Options mDecodeOptions){
        return get(campaignImages, name, mDecodeOptions);
    }
    
    public Bitmap getDDChannelBitmap(String name, BitmapFactory.Options mDecodeOptions){
        return get(ddChannelImages, name, mDecodeOptions);
    }
    
    public Bitmap getPradaBitmap(String name, BitmapFactory.Options mDecodeOptions){
        return get(pradaImages, name, mDecodeOptions);
    }
    
    /**
     * Recycles the DD channel and Prada bitmaps and clears the preload queue.
     */
    public synchronized void fini() {
        fini(ddChannelImages);
        fini(pradaImages);
        
        // Also drops jobs still waiting on I2WPreLoadWorker, so none of them runs after this call.
        I2WPreLoadWorker.getInstance().clearQ();

    }
    
    public void putResBitmap(String name, Bitmap bp){
        put(resImages, name, bp);
    }
    
    public void putCampaignBitmap(String name, Bitmap bp){
        put(campaignImages, name, bp);
    }
    
    public void putDDChannelBitmap(String name, Bitmap bp){
        put(ddChannelImages, name, bp);
    }
    
    public void putPradaBitmap(String name, Bitmap bp){
        put(pradaImages, name, bp);
    }
    
    public boolean isResHasBitmap(String name){
        return hasBitmap(resImages, name);
    }
    
    public boolean isCampaignHasBitmap(String name){
        return hasBitmap(campaignImages, name);
    }
    
    public boolean isDDChannelHasBitmap(String name){
        return hasBitmap(ddChannelImages, name);
    }

    public boolean isPradaHasBitmap(String name){
        return hasBitmap(pradaImages, name);
    }
    
    /**
     * A key that maps to a recycled bitmap counts as absent, so callers decode or store a fresh
     * one.
     */
    private boolean hasBitmap(ConcurrentHashMap<String, Bitmap> images, String name){
        Bitmap bp = null;
        if(images.containsKey(name)){
            bp  = images.get(name);
        }
        if(bp == null || bp.isRecycled()){
          return false;
        }
        return true;
    }
    
    private void put(ConcurrentHashMap<String, Bitmap> images, String name, Bitmap bp){
        // A live bitmap already stored is not replaced, but a recycled one is.
        if (bp == null || bp.isRecycled() || hasBitmap(images, name)) {
            return;
        }

        images.put(name, bp);
    }
    
    private Bitmap get(ConcurrentHashMap<String, Bitmap> images, String name, BitmapFactory.Options mDecodeOptions){

        Bitmap bp = null;
        // Without external storage this returns null even for a bitmap already in the map.
        if (!SystemTool.isExternalStorageAvailable()) {
            return null;
        }
        
        // The key is only the path, so the options used for the first decode decide the bitmap
        // that later callers get, whatever options they pass.
        bp = images.get(name);

        if (bp == null || bp.isRecycled()) {
            // Decode failures, including OutOfMemoryError, are logged rather than thrown, and a
            // null decode leaves the map unchanged.
            try {
                if (mDecodeOptions != null) {
                    bp = BitmapFactory.decodeFile(name, mDecodeOptions);
                } else {
                    bp = BitmapFactory.decodeFile(name);
                }

                if (bp != null) {
                    images.put(name, bp);
                }

            } catch (OutOfMemoryError e) {
                L.e("Catch exception while fetching assets[%s] : %s", name, e.toString());
            } catch (RuntimeException e) {
                L.e("Catch exception while fetching assets[%s] : %s", name, e.toString());
            } catch (Exception e) {
                L.e("Catch exception while fetching assets[%s] : %s", name, e.toString());
            }
        }
        
        return bp;
    }
    
    private void fini(ConcurrentHashMap<String, Bitmap> images){
        Bitmap bp = null ;
        String name = null;
        // Every live bitmap in the map is recycled and then the map is emptied, so a bitmap handed
        // out earlier must not be drawn after this.
        synchronized (images) {
            for (Enumeration<String> e = images.keys(); e.hasMoreElements();) {
                name = e.nextElement();
                bp = images.get(name);
                if (bp != null && !bp.isRecycled()) {
                    bp.recycle();
                    bp = null;
                    if (I2WConfig.DEBUG_MODE) {
                        L.d("bp", "recycle " + name, new Object[] {});
                    }
                }
            }
            images.clear();
        }
    }

}
