/*
 * Turns a list of ECAdSubRecord entries into full-width image rows for a list view. Each row is an
 * ImageView whose background is the theme drawable named by the record's image field, BODY_WIDTH
 * wide and as tall as that drawable's scaled intrinsic height. Tapping a row passes its record to
 * the listener given at construction, and rows whose drawable cannot be found are hidden.
 */
package com.torrobex.sdk.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.ui.LayoutManager.LayoutID;

import java.util.List;

public class AdECListAdapter extends BaseAdapter {

    /**
     * Only the image name is read by this adapter; url and type are carried for the listener.
     */
    public static class ECAdSubRecord {
        private String mUrl;
        private String mImage;
        private String mType;

        public ECAdSubRecord(String url, String img, String type) {
            mUrl = url;
            mImage = img;
            mType = type;
        }

        public String getUrl() {
            return mUrl;
        }

        public String getImage() {
            return mImage;
        }

        public String getType() {
            return mType;
        }
    }

    //==============================
    // Listner
    //==============================
    public interface OnECSubRecordSelectListener {
        public void onSelect(ECAdSubRecord sr);
    }

    private Context 					mContext;
    private List<ECAdSubRecord>			mList;
    private OnECSubRecordSelectListener	mListner;



    public AdECListAdapter(Context ctx,
            List<ECAdSubRecord> list,
            OnECSubRecordSelectListener l) {

        mContext = ctx;
        // The caller's list is kept as given, not copied, and getCount reads its current size.
        mList = list;
        mListner = l;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int index) {
        // An index past the end yields null instead of throwing.
        if (index >= mList.size()) {
            return null;
        }

        return mList.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The position doubles as the ID, so IDs shift if the list changes.
        return index;
    }

    @Override
    public View getView(int index, View v, ViewGroup vg) {
        if (v == null) {
            v = createView();
        }

        // INVISIBLE hides an out-of-range row but keeps its space, while a missing drawable below
        // uses GONE and takes none.
        if (index >= mList.size()) {
            v.setVisibility(View.INVISIBLE);
        } else {
            AssetsManager am = AssetsManager.getInstance();
            LayoutManager lm = LayoutManager.getInstance();
            final ECAdSubRecord sr = mList.get(index);
            Drawable d = am.getThemeDrawable(sr.getImage());
            if (d == null) {
                v.setVisibility(View.GONE);
            } else {
                v.setVisibility(View.VISIBLE);
                // The cast holds because createView gave every row AbsListView params; for a
                // drawable with intrinsic height 200 the row becomes applyScaling(200) tall.
                LayoutParams layoutParams = (LayoutParams) v.getLayoutParams();
                layoutParams.width = lm.getMetric(LayoutID.BODY_WIDTH);
                layoutParams.height = lm.applyScaling(am.getThemeIntrinsicHeight(sr.getImage()));

                v.setBackgroundDrawable(am.getThemeDrawable(sr.getImage()));
                // A new listener is set on each bind and captures this row's record, so a recycled
                // view never reports the record it showed before.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListner != null) {
                            mListner.onSelect(sr);
                        }
                    }
                });
            }
        }


        return v;
    }

    /**
     * The WRAP_CONTENT height is only a starting value; getView sets the real width and height on
     * each bind.
     */
    private View createView() {
        LayoutManager lm = LayoutManager.getInstance();
        LayoutParams layoutParams = new AbsListView.LayoutParams(
                lm.getMetric(LayoutID.BODY_WIDTH), LayoutParams.WRAP_CONTENT);

        ImageView v = new ImageView(mContext);
        v.setScaleType(ScaleType.FIT_XY);
        v.setLayoutParams(layoutParams);

        return v;
    }

}
