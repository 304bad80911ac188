/*
 * Supplies the rows of the music category list through one shared adapter that loads its data from
 * the CMS when it is created. getInstance hands out that instance. The constructor starts the
 * fetch, swaps in the result on the UI thread, and registers for shutdown with the DataManager
 * observer that the context must implement. getView binds each category name and a click handler
 * that reports the chosen record to the current OnItemSelectListener. A failed load or a fini
 * drops the shared instance, so the next getInstance builds a fresh one and fetches again.
 */
package com.torrobex.sdk.ui;

import android.app.Activity;
import android.content.Context;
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
import com.torrobex.sdk.model.MusicCategoryRecord;
import com.torrobex.sdk.utility.L;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements FiniListener so that the data manager can tear down the shared instance through
 * onFini.
 */
public class MusicCategoryListAdapter extends BaseAdapter implements DataManager.FiniListener {
    private List<MusicCategoryRecord> mList;
    private Context mContext;
    /**
     * Only one listener is kept, and setOnItemSelectListener replaces it. It receives both row
     * clicks and load errors.
     */
    private OnItemSelectListener mListener;

    /**
     * Returns any existing instance without looking at ctx. The context from the first call stays
     * in use until fini or a load error clears the instance.
     */
    public static MusicCategoryListAdapter getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new MusicCategoryListAdapter(ctx);
        }
        return mInstance;
    }

    public MusicCategoryListAdapter(Context ctx) {
        mContext = ctx;
        mList = new ArrayList<MusicCategoryRecord>();

        // Loading starts at construction. Until onLoaded runs, the list is empty and getCount
        // returns only OVERSCROLL_ITEMS.
        CMSManager.getInstance().fetchMusicCategoryList(1, new CMSManager.OnMusicCategoryLoadedListener() {

            @Override
            public void onLoaded(final List<MusicCategoryRecord> musics) {
                // The list is swapped and the change told on the UI thread, as list adapters must
                // change and notify from there. mContext must be an Activity. After fini, mContext
                // is null and the loaded list is dropped.
                if (mContext != null) {
                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mList = musics;
                            notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public void onError() {
                // Without a context or a set listener, the error goes unreported, and only the
                // dropped instance reflects it.
                if (mContext != null && mListener != null) {
                    mListener.onError();
                }

                // try next time
                mInstance = null;
            }

        });

        ((DataManager.IDataObserver)ctx).onAddFiniListener(this);
    }

    public static interface OnItemSelectListener {
        public void onSelect(MusicCategoryRecord mcr);
        public void onError();
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        // OVERSCROLL_ITEMS adds that many trailing placeholder rows, which getView hides and
        // getItem returns as null. It is 0 for now.
        return mList.size() + OVERSCROLL_ITEMS;
    }


    @Override
    public Object getItem(int position) {
        // Positions past the loaded list are the placeholder rows that getCount adds.
        if (position >= mList.size()) {
            return null;
        }
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Rows are recycled through convertView, so every bound field, including the click
        // handler, must be set again on each call.
        View theButton = null;
        if ( convertView == null ) {
            theButton = createView();
        } else {
            theButton = convertView;
        }

        if (position >= mList.size()) {
            theButton.setVisibility(View.INVISIBLE);
        } else {
            final MusicCategoryRecord mcr = mList.get(position);
            theButton.setVisibility(View.VISIBLE);

            RelativeLayout layout = (RelativeLayout) theButton.findViewById(VIEW_ID_LAYOUT);
            // A new listener on each bind captures this position's record. Keeping the old one
            // would report the record the recycled row showed before.
            layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onSelect(mcr);
                    }
                }
            });

            TextView title = (TextView)theButton.findViewById(VIEW_ID_TITLE);

            title.setText(mcr.getName());

        }

        return theButton;
    }

    /**
     * Builds one row in code: a white RelativeLayout at the list-item height, with the theme arrow
     * icon on the right and the blue title on the left, both vertically centred. The IDs set here
     * are what getView finds on recycled rows.
     */
    private View createView() {
        final int ITEM_NORMAL_COLOR = 0xFFFFFFFF;
        final int ITEM_ACTIVE_COLOR = 0xFFCCECFF;

        final AssetsManager am = AssetsManager.getInstance();
        final LayoutManager lm = LayoutManager.getInstance();

        final RelativeLayout layout = new RelativeLayout(mContext);
        layout.setId(VIEW_ID_LAYOUT);
        layout.setBackgroundColor(ITEM_NORMAL_COLOR);
        // setOnClickListener(null) still marks the row clickable, and getView later installs the
        // real click listener.
        layout.setOnClickListener(null);
        layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    layout.setBackgroundColor(ITEM_ACTIVE_COLOR);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    layout.setBackgroundColor(ITEM_NORMAL_COLOR);
                }

                // Returning false leaves the event unconsumed, so the click listener still fires
                // after the highlight.
                return false;
            }
        });

        final AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT,
            lm.getMetric(LayoutManager.LayoutID.MUSIC_CATEGORY_LIST_ITEM_HEIGHT));
        layout.setLayoutParams(layoutParams);

        final RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
            lm.getMetric(LayoutManager.LayoutID.MUSIC_CATEGORY_LIST_ITEM_ICON_WIDTH),
            lm.getMetric(LayoutManager.LayoutID.MUSIC_CATEGORY_LIST_ITEM_ICON_HEIGHT));
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        iconParams.rightMargin = lm.getMetric(LayoutManager.LayoutID.MUSIC_CATEGORY_LIST_ITEM_RIGHT_MARGIN);
        ImageView icon = new ImageView(mContext);
        icon.setImageDrawable(am.getThemeDrawable("btn_list_back_nm.png"));
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        icon.setLayoutParams(iconParams);

        final int TEXT_COLOR = 0xFF179DEB;
        final RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleParams.leftMargin = lm.getMetric(LayoutManager.LayoutID.MUSIC_CATEGORY_LIST_ITEM_TITLE_LEFT_MARGIN);
        TextView title = new TextView(mContext);
        title.setIncludeFontPadding(false);
        title.setId(VIEW_ID_TITLE);
        title.setTextColor(TEXT_COLOR);
        title.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            lm.getMetric(LayoutManager.LayoutID.MUSIC_CATEGORY_LIST_ITEM_TITLE_TEXT_SIZE));
        title.setLayoutParams(titleParams);

        layout.addView(icon);
        layout.addView(title);

        return layout;
    }

    /**
     * Clears the shared instance's context first, so a load that completes afterwards drops its
     * result.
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

    private static MusicCategoryListAdapter mInstance = null;

    /**
     * These fixed view IDs link createView to the findViewById lookups in getView.
     */
    private static final int VIEW_ID_LAYOUT = 11001;
    private static final int VIEW_ID_TITLE = 11002;

    private static final int OVERSCROLL_ITEMS = 0;
}
