/*
 * Turns image file names into Drawables, reading from an assets directory and a campaigns
 * directory under external storage. Each get*Drawable call first checks a soft-reference cache. On
 * a miss it asks BitmapManager, which keeps its own per-kind bitmap maps keyed by full path, to
 * decode the file, then wraps the bitmap and records its width and height for the intrinsic-size
 * getters. Campaign creatives are decoded with a sample size chosen once from screen versus design
 * size, while theme images are decoded at full size and may become nine-patches. The preload
 * methods queue ImageMsg jobs on I2WPreLoadWorker that fill BitmapManager's maps ahead of the
 * getters. When external storage is missing at construction, the getters return null or 0 and the
 * preload methods do nothing.
 */
package com.torrobex.sdk.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Environment;

import com.torrobex.sdk.I2WConfig;
import com.torrobex.sdk.I2WPreLoadWorker;
import com.torrobex.sdk.interfaces.TorroBexCallBack;
import com.torrobex.sdk.interfaces.MsgObj;
import com.torrobex.sdk.model.CampaignProfile;
import com.torrobex.sdk.ui.LayoutManager;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.SoftReferenceHashTable;
import com.torrobex.sdk.utility.StringTool;
import com.torrobex.sdk.utility.SystemTool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class AssetsManager {
    private static AssetsManager mInstance = null;

    /**
     * Pixel dimensions of a decoded bitmap, stored per cache name.
     */
    private class Size {
        public int mWidth = 0;

        public int mHeight = 0;

        public Size(int w, int h) {
            mWidth = w;
            mHeight = h;
        }
    }

    public static synchronized AssetsManager getInstance() {
        if (mInstance == null) {
            mInstance = new AssetsManager();
        }

        return mInstance;
    }

    String mAssetsRoot = null;

    String mCampaignsRoot = null;

    boolean mStorageAvailable = false;

    /**
     * Holds wrapped Drawables by the name the caller passed. This map and mSizeCache stay null
     * when storage is unavailable, which is why each method that touches them checks
     * mStorageAvailable first.
     */
    SoftReferenceHashTable<String, Object> mCache = null;

    HashMap<String, Size> mSizeCache = null;

    BitmapFactory.Options mDecodeOptions = null;

    private AssetsManager() {
        if (SystemTool.isExternalStorageAvailable()) {
            mStorageAvailable = true;
            mAssetsRoot = new StringBuilder().append(Environment.getExternalStorageDirectory().getPath()).append("/ddad/")
                        .append("assets/").toString();
            mCampaignsRoot = new StringBuilder().append(Environment.getExternalStorageDirectory().getPath()).append("/ddad/")
                        .append("campaigns/").toString();
            mCache = new SoftReferenceHashTable<String, Object>();
            mSizeCache = new HashMap<String, Size>();
        } else {
            mStorageAvailable = false;
        }

        // Runs even without storage, so mDecodeOptions is set after construction in both branches.
        initializeDecodeOptions();
    }

    private void initializeDecodeOptions() {
        LayoutManager lm = LayoutManager.getInstance();

        int GOLDEN_WIDTH = LayoutManager.DESIGN_WIDTH;
        int GOLDEN_HEIGHT = LayoutManager.DESIGN_HEIGHT;

        int screenWidth = lm.getMetric(LayoutManager.LayoutID.SCREEN_WIDTH);
        int screenHeight = lm.getMetric(LayoutManager.LayoutID.SCREEN_HEIGHT);

        int sampleSize = 1;
        // The sample size stays 1 when the screen is at least the design size in both dimensions.
        // Otherwise the design-to-screen ratio is rounded along the screen's shorter side: height
        // in landscape, width in portrait. For example, a design height of 1920 on a landscape
        // screen 720 high gives 1920/720 = 2.67, rounded to 3, so campaign decodes request one
        // third of each dimension.
        if (GOLDEN_HEIGHT <= screenHeight && GOLDEN_WIDTH <= screenWidth) {
            sampleSize = 1;
        } else {
            if (screenWidth > screenHeight) {
                sampleSize = Math.round((float) GOLDEN_HEIGHT / screenHeight);
            } else {
                sampleSize = Math.round((float) GOLDEN_WIDTH / screenWidth);
            }
        }

        mDecodeOptions = new BitmapFactory.Options();
        mDecodeOptions.inSampleSize = sampleSize;

        if (I2WConfig.DEBUG_MODE) {
            L.v("[AssetsManager] Bitmap sample size = %d", sampleSize);
        }
    }

    public void clearCache(String name) {
        if (!mStorageAvailable) {
            return;
        }

        mCache.remove(name);
        mSizeCache.remove(name);
    }

    /**
     * Returns 0 until getThemeDrawable or getCampaignDrawable has decoded and cached this name,
     * and again after clearCache drops it.
     */
    public int getThemeIntrinsicWidth(String name) {
        if (!mStorageAvailable) {
            return 0;
        }

        int width = 0;
        if (mSizeCache.containsKey(name)) {
            Size s = mSizeCache.get(name);
            width = s.mWidth;
        }

        return width;
    }

    public int getThemeIntrinsicHeight(String name) {
        if (!mStorageAvailable) {
            return 0;
        }

        int height = 0;
        if (mSizeCache.containsKey(name)) {
            Size s = mSizeCache.get(name);
            height = s.mHeight;
        }

        return height;
    }

    /**
     * Only the last path segment is kept, so "a/b/c.png" maps to the campaigns root plus "c.png",
     * and two creatives sharing a file name map to the same file.
     */
    public String getCampaignCreativePath(String name) {
        String[] parts = name.split("/");
        return new StringBuilder().append(mCampaignsRoot).append(parts[parts.length - 1]).toString();
    }

    public Drawable getCampaignDrawable(String name) {
        if (!mStorageAvailable) {
            return null;
        }

        Drawable result = null;
        // The entry is fetched twice. If the second fetch comes back null, the drawable was lost
        // between the two fetches, so its size entry is dropped too and the file is decoded again
        // below.
        if (mCache.get(name) != null) {
            result = (Drawable) mCache.get(name);
            if (result == null) {
                mCache.remove(name);
                mSizeCache.remove(name);
            }
        }

        if (result == null) {
            int width = 0;
            int height = 0;
            try {
                String assetPath;
                String[] parts = name.split("/");
                assetPath = new StringBuilder().append(mCampaignsRoot).append(parts[parts.length - 1]).toString();

                // BitmapManager caches the bitmap under assetPath, separately from this cache
                // keyed by name. A null return makes getWidth throw, and the catch turns that into
                // a null result with nothing cached.
                Bitmap bmp = BitmapManager.getInstance().getCampaignBitmap(assetPath, mDecodeOptions);
                width = bmp.getWidth();
                height = bmp.getHeight();
                result = new BitmapDrawable(bmp);

            } catch (Exception e) {
                L.d("Catch exception while fetching assets[%s] : %s", name, e.toString());
            }

            if (result != null) {
                mCache.put(name, result);
                mSizeCache.put(name, new Size(width, height));
            }
        }

        return result;
    }

    public Drawable getThemeDrawable(String name) {
        if (!mStorageAvailable) {
            return null;
        }

        Drawable result = null;
        if (mCache.get(name) != null) {
            result = (Drawable) mCache.get(name);
            if (result == null) {
                mCache.remove(name);
                mSizeCache.remove(name);
            }
        }

        if (result == null) {

            int width = 0;
            int height = 0;
            try {
                String assetPath = new StringBuilder().append(mAssetsRoot).append(name).toString();
                // Theme names keep any subdirectories and are decoded without mDecodeOptions, so
                // theme images are not downsampled.
                Bitmap bmp = BitmapManager.getInstance().getResBitmap(assetPath);

                width = bmp.getWidth();
                height = bmp.getHeight();

                // handle .9.png images.
                byte[] chunk = bmp.getNinePatchChunk();
                // A bitmap carrying a nine-patch chunk becomes a NinePatchDrawable with an empty
                // padding rectangle; any other bitmap becomes a plain BitmapDrawable.
                boolean isNinePatch = NinePatch.isNinePatchChunk(chunk);

                if (isNinePatch) {
                    result = new NinePatchDrawable(bmp, chunk, new Rect(), null);
                } else {
                    result = new BitmapDrawable(bmp);
                }

            } catch (Exception e) {

                L.d("Catch exception while fetching assets[%s] : %s", name, e.toString());
            }

            if (result != null) {
                mCache.put(name, result);
                mSizeCache.put(name, new Size(width, height));
            }
        }

        return result;
    }

    /** Decodes every theme file on disk into BitmapManager's cache, on I2WPreLoadWorker. */
    public void preloadResImage() {
        if (!mStorageAvailable) {
            return;
        }
        // File.list returns bare file names, which the TYPE_RES branch of ImageMsg prefixes with
        // the assets root. If the directory cannot be listed it returns null, and nothing is
        // queued.
        String[] names = new File(mAssetsRoot).list();
        if (names != null) {
            I2WPreLoadWorker.getInstance().queueI2WPreLoadWorker(
                    new ImageMsg(BitmapManager.TYPE_RES, names, null, mPreloadCallBack));
        }
    }

    /** Decodes the campaigns' creatives into BitmapManager's cache, on I2WPreLoadWorker. */
    public void preLoadCampaingImages(ArrayList<CampaignProfile> mCampaigns) {
        if (!mStorageAvailable) {
            return;
        }
        ArrayList<String> paths = new ArrayList<String>();
        for (CampaignProfile cp : mCampaigns) {
            // Each campaign adds up to three creative paths, skipping null URLs. A batch is queued
            // even when the list ends up empty.
            for (String url : new String[] { cp.getImage(), cp.getIcon(), cp.getSocialImage() }) {
                if (url != null) {
                    paths.add(getCampaignCreativePath(url));
                }
            }
        }
        I2WPreLoadWorker.getInstance().queueI2WPreLoadWorker(
                new ImageMsg(BitmapManager.TYPE_CAMP, paths.toArray(new String[0]), mDecodeOptions, mPreloadCallBack));
    }

    /**
     * Both callbacks do nothing, but ImageMsg calls one of them after each image it handles, so
     * this field has to be non-null.
     */
    private final TorroBexCallBack mPreloadCallBack = new TorroBexCallBack() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onFail() {
        }
    };

    /**
     * One preload job: either a batch of names or a single name, plus the BitmapManager type that
     * chooses the map and decode path.
     */
    class ImageMsg implements MsgObj {
        public String name = null;

        public String[] names = null;

        public int type = 0;

        public TorroBexCallBack torroBexCallBack = null;

        public BitmapFactory.Options mDecodeOptions = null;

        public ImageMsg(int type, String[] names, BitmapFactory.Options mDecodeOptions,
                TorroBexCallBack torroBexCallBack) {
            this.names = names;
            this.type = type;
            this.mDecodeOptions = mDecodeOptions;
            this.torroBexCallBack = torroBexCallBack;
        }

        public ImageMsg(int type, String name, BitmapFactory.Options mDecodeOptions,
                TorroBexCallBack torroBexCallBack) {
            this.name = name;
            this.type = type;
            this.mDecodeOptions = mDecodeOptions;
            this.torroBexCallBack = torroBexCallBack;
        }

        /**
         * TYPE_RES names are relative and get the assets root prepended; the other types expect a
         * full path. A result counts as success only if a non-null, unrecycled bitmap came back.
         * An unknown type returns false without calling the callback.
         */
        private boolean proccess(String name) {
            BitmapManager bm = BitmapManager.getInstance();
            Bitmap bp = null;

            switch (type) {
            case BitmapManager.TYPE_RES:
                String assetPath = new StringBuilder().append(mAssetsRoot).append(name).toString();
                bp = bm.getResBitmap(assetPath);

                break;
            case BitmapManager.TYPE_CAMP:
                bp = bm.getCampaignBitmap(name, mDecodeOptions);
                break;
            case BitmapManager.TYPE_DDC:
                bp = bm.getDDChannelBitmap(name, mDecodeOptions);
                break;
            case BitmapManager.TYPE_PRADA:
                bp = bm.getPradaBitmap(name, mDecodeOptions);
                break;
            default:
                return false;
            }
            if (bp != null && !bp.isRecycled()) {
                if (I2WConfig.DEBUG_MODE) {
                    L.d("bp", "[" + name + "] Success", new Object[] {});
                }
                torroBexCallBack.onSuccess();
                return true;
            } else {
                if (I2WConfig.DEBUG_MODE) {
                    L.w("bp", "[" + name + "] fail !", new Object[] {});
                }
                torroBexCallBack.onFail();
                return false;
            }

        }

        @Override
        public boolean proccess() {
            // A batch skips null or empty entries and returns true whatever the individual
            // outcomes, while a single-name job returns that name's own result.
            if (this.names != null) {
                for (String absPath : this.names) {
                    if (!StringTool.isNullEmpty(absPath)) {
                      proccess(absPath);
                   }
                }
            } else {
               return proccess(this.name);
            }
            return true;
        }
        
        @Override
        public String toString(){
            // Only the single name is printed, so batch jobs show name[null].
            return new StringBuilder()
                    .append("type[").append(this.type).append("]")
                    .append("name[").append(this.name).append("]").toString();
        }
        
    }// end of class ImageMsg

}
