/*
 * Supplies the rows of a ringtone list view for one music category at a time, through one shared
 * instance from getInstance. setMusicCategory serves a list already held in mCachedRingtoneList
 * for that category id; otherwise it empties the rows and asks CMSManager to fetch the list,
 * swapping the result in on the UI thread only if that category is still the current one. getView
 * fills rows that createView builds in code, looking up their parts by the fixed VIEW_ID
 * constants, and passes taps to the OnItemSelectListener. fini and onFini clear mContext, which
 * stops later fetch callbacks from touching the UI, and drop the shared instance.
 */
package com.torrobex.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.manager.CMSManager;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.model.RingtoneRecord;
import com.torrobex.sdk.ui.LayoutManager.LayoutID;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.SoftReferenceHashTable;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.List;

public class RingtoneListAdapter extends BaseAdapter implements DataManager.FiniListener {
    
    public interface OnItemSelectListener {
        void onSelect(RingtoneRecord rr);
        void onError();
    }
    
    private Context mContext;

    private List<RingtoneRecord> mList;
    
    /**
     * Keyed by music category id; when get returns null, setMusicCategory starts a new fetch for
     * that id.
     */
    private SoftReferenceHashTable<Integer, List<RingtoneRecord>> mCachedRingtoneList;
    
    private OnItemSelectListener mListener;
    
    /**
     * Category most recently passed to setMusicCategory; fetch callbacks compare against it to
     * drop late results. Example: ask for 5, then 7 before 5 loads; 5's list is cached but not
     * shown.
     */
    private int mMCatid;
        
    /**
     * Ids that createView sets on each row's parts, so getView can find them again with
     * findViewById when the list view hands back a recycled row.
     */
    private final static int VIEW_ID_LAYOUT = 12001;
    
    private final static int VIEW_ID_NAME = 12002;
    
    private final static int VIEW_ID_ICON = 12003;
    
    private final static int VIEW_ID_AUTHOR = 12004;
    
    private final static int VIEW_ID_ARROW = 12005;
    
    /**
     * Padding rows added by getCount, for which getItem returns null and getView hides the row.
     * Example: 10 ringtones give a count of 13, and positions 10 to 12 are blank.
     */
    private final static int OVERSCROLL_ITEMS = 3;

    /**
     * Built by the first getInstance call with that call's context; later contexts are ignored
     * until fini or a fetch error sets this back to null.
     */
    private static RingtoneListAdapter mInstance = null;
        
    /**
     * Not synchronized, so it is meant to be called from one thread, the UI thread in
     * RingtonePage.
     */
    public static RingtoneListAdapter getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new RingtoneListAdapter(ctx);
        }
        
        return mInstance;
    }
    
    /**
     * The cast requires ctx to implement DataManager.IDataObserver, else a ClassCastException is
     * thrown; registering makes this adapter's onFini part of that context's teardown.
     */
    public RingtoneListAdapter(Context ctx) {
        mContext = ctx;
        mList = new ArrayList<RingtoneRecord>();
        mCachedRingtoneList = new SoftReferenceHashTable<Integer, List<RingtoneRecord>>();
        ((DataManager.IDataObserver) ctx).onAddFiniListener(this);
    }

    /**
     * Leaving the ringtone page: drops its rows and its listener. The fetched lists stay cached.
     */
    public void releaseResource() {
        mList = new ArrayList<RingtoneRecord>();
        mListener = null;
        notifyDataSetChanged();
    }

    /**
     * A cache hit replaces the rows at once with no fetch. A miss empties the rows first, so the
     * previous category is not shown while the new list loads.
     */
    public void setMusicCategory(int mcatid) {
        mMCatid = mcatid;
        List<RingtoneRecord> cached_list = mCachedRingtoneList.get(mcatid);
        if (cached_list == null) {
            mList = new ArrayList<RingtoneRecord>();
            CMSManager.getInstance().fetchRingtoneList(mcatid, new CMSManager.OnRingtoneLoadedListener() {
                @Override
                public void onLoaded(final int mcatid, final List<RingtoneRecord> ringtones) {
                    // Cached before the category check, so even a result that arrives after the
                    // user has moved on is reused on the next visit to that category.
                    mCachedRingtoneList.put(mcatid, ringtones);
                    // mContext is null after fini(), which suppresses UI work for a torn-down
                    // screen. The list is swapped on the UI thread, where the list view reads it.
                    if (mContext != null)
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked on the UI thread, the same thread that changes mMCatid
                                // through setMusicCategory in RingtonePage.
                                if (mMCatid == mcatid) {
                                    mList = ringtones;
                                    notifyDataSetChanged();
                                }
                            }
                        });
                }
                @Override
                public void onError() {
                    // The error reaches the page only while the context is set and a listener is
                    // attached; otherwise it is dropped.
                    if (mContext != null)
                        if (RingtoneListAdapter.this.mListener != null)
                            RingtoneListAdapter.this.mListener.onError();
                    
                    // Clearing the shared instance makes the next getInstance build a new adapter
                    // with an empty cache, while any list view already holding this one keeps it.
                    mInstance = null;
                }
            });
        } else {
            mList = cached_list;
        }
    }
    
    public void setOnItemSelectListener(OnItemSelectListener listener) {
        mListener = listener;
    }
    
    // extra invisible rows are appended after the real items
    @Override
    public int getCount() {
        return mList.size() + OVERSCROLL_ITEMS;
    }

    @Override
    public Object getItem(int index) {
        // Padding positions past the real items have no record.
        if (index >= mList.size()) {
            return null;
        }
        return mList.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The id is just the position, so ids change when the list is swapped.
        return index;
    }

    @Override
    public View getView(int index, View v, ViewGroup vg) {
        // Only a fresh row is built; a recycled one already has the parts with the VIEW_ID ids.
        if (v == null) {
            v = createView();
        }
        RelativeLayout layout = (RelativeLayout) v.findViewById(VIEW_ID_LAYOUT);
        
        if (index >= mList.size()) {
            // INVISIBLE keeps the row's height, so the padding rows leave blank space after the
            // last ringtone.
            v.setVisibility(View.INVISIBLE);
        } else {
            AssetsManager am = AssetsManager.getInstance();
            final RingtoneRecord rr = mList.get(index);
            v.setVisibility(View.VISIBLE);
            // Set again on every bind because a recycled row still carries the listener for its
            // previous record. mListener is read at tap time, so after releaseResource taps do
            // nothing.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onSelect(rr);
                    }
                }
            });
            
            TextView name = (TextView) v.findViewById(VIEW_ID_NAME);
            name.setText(rr.getName());
            
            TextView author = (TextView) v.findViewById(VIEW_ID_AUTHOR);
            author.setText(rr.getAuthor());
            
            ImageView icon = (ImageView) v.findViewById(VIEW_ID_ICON);
            // UrlImageViewHelper loads rr.getIcon() in the background and shows the theme's
            // loading image until it arrives.
            UrlImageViewHelper.setUrlDrawable(icon, rr.getIcon(), 
                    am.getThemeDrawable("music_list_load.jpg"), null);
        }
        
        return v;
    }
    
    private View createView() {
        if (mContext == null) {
            return null;
        }
        
        AssetsManager am = AssetsManager.getInstance();
        LayoutManager lm = LayoutManager.getInstance();
        
        // ARGB values: opaque white at rest and a light blue while the row is pressed.
        final int ITEM_NORMAL_COLOR = 0xFFFFFFFF;
        final int ITEM_ACTIVE_COLOR = 0xFFCCECFF;
        
        AbsListView.LayoutParams rlp = new AbsListView.LayoutParams
                (AbsListView.LayoutParams.MATCH_PARENT, 
                        lm.getMetric(LayoutID.RINGTONE_LIST_ITEM_HEIGHT));
        
        final RelativeLayout layout = new RelativeLayout(mContext);
        layout.setId(VIEW_ID_LAYOUT);
        layout.setBackgroundColor(ITEM_NORMAL_COLOR);
        layout.setLayoutParams(rlp);
        layout.setOnClickListener(null);
        // Highlights the row on press and restores it on release or cancel. Returning false lets
        // the touch go on to the click listener that getView sets.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    layout.setBackgroundColor(ITEM_ACTIVE_COLOR);
                } else if (event.getAction() == MotionEvent.ACTION_UP 
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    layout.setBackgroundColor(ITEM_NORMAL_COLOR);
                }
                return false;
            }
        });
        
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                lm.getMetric(LayoutID.RINGTONE_LIST_ITEM_ICON_SIZE),
                lm.getMetric(LayoutID.RINGTONE_LIST_ITEM_ICON_SIZE)
        );
        // Icon, name and author all align to the top left and are kept apart only by their
        // LayoutManager margins, so changing one margin can make them overlap.
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconParams.topMargin = lm.getMetric(LayoutID.RINGTONE_LIST_ITEM_ICON_TOP_MARGIN);
        iconParams.leftMargin = lm.getMetric(LayoutID.RINGTONE_LIST_ITEM_ICON_LEFT_MARGIN);
        
        ImageView icon = new ImageView(mContext);
        icon.setId(VIEW_ID_ICON);
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        icon.setLayoutParams(iconParams);
        
        RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(
                lm.getMetric(LayoutID.RINGTONE_LIST_ITEM_ARROW_WIDTH),
                lm.getMetric(LayoutID.RINGTONE_LIST_ITEM_ARROW_HEIGHT)
        );
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        arrowParams.topMargin = lm.getMetric(LayoutID.RINGTONE_LIST_ITEM_ARROW_TOP_MARGIN);
        arrowParams.rightMargin = lm.getMetric(LayoutID.RINGTONE_LIST_ITEM_ARROW_RIGHT_MARGIN);
        
        ImageView arrow = new ImageView(mContext);
        arrow.setId(VIEW_ID_ARROW);
        arrow.setImageDrawable(am.getThemeDrawable("btn_list_back_nm.png"));
        arrow.setScaleType(ImageView.ScaleType.FIT_XY);
        arrow.setLayoutParams(arrowParams);
        
        final int NAME_TEXT_COLOR = 0xFF179DCB;
        
        RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(
                lm.getMetric(LayoutID.RINGTONE_LIST_ITEM_NAME_WIDTH),
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        nameParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        nameParams.topMargin = lm.getMetric(LayoutID.RINGTONE_LIST_ITEM_NAME_TOP_MARGIN);
        nameParams.leftMargin = lm.getMetric(LayoutID.RINGTONE_LIST_ITEM_NAME_LEFT_MARGIN);
        
        TextView name = new TextView(mContext);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setIncludeFontPadding(false);
        name.setId(VIEW_ID_NAME);
        name.setTextColor(NAME_TEXT_COLOR);
        // COMPLEX_UNIT_PX because LayoutManager metrics are used as pixel values everywhere in
        // this row.
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
                lm.getMetric(LayoutID.RINGTONE_LIST_ITEM_NAME_TEXT_SIZE));
        name.setLayoutParams(nameParams);
        
        final int AUTHOR_TEXT_COLOR = 0xFFA6A6A6;
        
        RelativeLayout.LayoutParams authorParams = new RelativeLayout.LayoutParams(
                lm.getMetric(LayoutID.RINGTONE_LIST_ITEM_AUTHOR_WIDTH),
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        authorParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        authorParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        authorParams.topMargin = lm.getMetric(LayoutID.RINGTONE_LIST_ITEM_AUTHOR_TOP_MARGIN);
        authorParams.leftMargin = lm.getMetric(LayoutID.RINGTONE_LIST_ITEM_AUTHOR_LEFT_MARGIN);
        
        TextView author = new TextView(mContext);
        author.setSingleLine(true);
        author.setEllipsize(TextUtils.TruncateAt.END);
        author.setIncludeFontPadding(false);
        author.setId(VIEW_ID_AUTHOR);
        author.setTextColor(AUTHOR_TEXT_COLOR);
        author.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
                lm.getMetric(LayoutID.RINGTONE_LIST_ITEM_AUTHOR_TEXT_SIZE));
        author.setLayoutParams(authorParams);
        
        // Later children draw over earlier ones wherever their boxes overlap.
        layout.addView(icon);
        layout.addView(arrow);
        layout.addView(name);
        layout.addView(author);
        
        return layout;
    }
    
    /**
     * Clearing mContext makes pending fetch callbacks skip their UI work, and clearing mInstance
     * makes the next getInstance build a new adapter.
     */
    public static void fini() {
        if (mInstance != null) {
            mInstance.mContext = null;
            mInstance = null;
        }
    }

    @Override
    public void onFini() {
        L.dd("fini " + getClass().getSimpleName());
        // An adapter that is no longer the shared one leaves the new one alone.
        mContext = null;
        if (mInstance == this) {
            fini();
        }
    }
    
}
