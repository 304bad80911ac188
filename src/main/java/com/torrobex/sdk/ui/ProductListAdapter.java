/*
 * Supplies the rows of a product list for one category at a time, fetching each category's
 * products from CMSManager once and keeping the results in a per-category cache. setCategory picks
 * the list to show, and a fetch callback swaps the new list in on the UI thread only if it still
 * belongs to the latest category. getView builds or recycles a row, and updatePoints draws the
 * row's points as up to four digit images. One adapter is shared through getInstance; fini or
 * onFini clears its context so late callbacks skip the UI, and the next getInstance then builds a
 * new adapter.
 */
package com.torrobex.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.manager.CMSManager;
import com.torrobex.sdk.manager.CMSManager.OnProductLoadedListener;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.manager.DataManager.IDataObserver;
import com.torrobex.sdk.model.ProductRecord;
import com.torrobex.sdk.ui.LayoutManager.LayoutID;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.SoftReferenceHashTable;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.List;

public class ProductListAdapter extends BaseAdapter implements DataManager.FiniListener {

    /**
     * Callbacks for the screen that hosts the list: onSelect receives the product of a tapped row,
     * and onError is called when a category fetch fails while the adapter still has a context.
     */
    public interface OnItemSelectListener {

        void onSelect(ProductRecord product);

        void onError();
    }

    /**
     * Ids given to the row's views in createView, so that getView and updatePoints can find those
     * views again inside a recycled row.
     */
    private static final int VIEW_ID_LAYOUT = 4001;

    private static final int VIEW_ID_ICON   = 4002;

    private static final int VIEW_ID_TITLE  = 4003;

    private static final int VIEW_ID_PRICE  = 4004;

    private static final int VIEW_ID_DETAIL = 4005;

    // digit views of the points, from the ones digit up

    private static final int VIEW_ID_D0     = 4006;

    private static final int VIEW_ID_D1     = 4007;

    private static final int VIEW_ID_D2     = 4008;

    private static final int VIEW_ID_D3     = 4009;

    /**
     * Set by setOnItemSelectListener; while it is null, taps and fetch errors are ignored.
     */
    private OnItemSelectListener mListener;

    /**
     * The shared adapter; set by getInstance and cleared by fini.
     */
    private static ProductListAdapter mInstance;

    /**
     * Creates the adapter only on the first call, or the first call after fini. Later calls return
     * the existing adapter and ignore ctx, so a new context takes effect only once fini has
     * cleared the instance.
     */
    public static ProductListAdapter getInstance(final Context ctx) {
        if (mInstance == null) {
            mInstance = new ProductListAdapter(ctx);
        }

        return mInstance;
    }

    // ---------------------------------------------------------------------------------------------

    private Context mContext;

    /**
     * Product lists already fetched, keyed by category id; when get returns null, setCategory asks
     * CMSManager for that category.
     */
    private SoftReferenceHashTable<Integer, List<ProductRecord>> mCachedProductList;

    /**
     * Null until the first setCategory, so setCategory must run before a list view calls getCount.
     */
    private List<ProductRecord> mList;

    /**
     * Category most recently passed to setCategory; a finished fetch replaces mList only while its
     * own category still matches this value.
     */
    private int mCatid;

    /**
     * The cast requires ctx to implement IDataObserver; the registration is what lets onFini reach
     * this adapter. The fetch callback in setCategory later casts the same context to Activity.
     */
    public ProductListAdapter(final Context ctx) {
        mContext = ctx;
        mCachedProductList = new SoftReferenceHashTable<Integer, List<ProductRecord>>();

        ((IDataObserver) ctx).onAddFiniListener(this);
    }

    /**
     * On a cache hit, mList is swapped at once. On a miss, mList becomes empty, so getCount
     * returns 0 until the fetch completes. Neither path calls notifyDataSetChanged, so the
     * category is set before the adapter is attached, as ProductPage does. Example: calling with 3
     * and then with 5 before the fetch for 3 returns leaves mCatid at 5, so the result for 3 is
     * cached but not shown.
     */
    public void setCategory(final int catid) {
        mCatid = catid;
        List<ProductRecord> list = mCachedProductList.get(catid);

        if (list == null) {
            mList = new ArrayList<ProductRecord>();
            CMSManager.getInstance().fetchProductList(catid, new OnProductLoadedListener() {
                @Override
                public void onLoaded(final int catid, final List<ProductRecord> products) {
                    // cache the product list
                    mCachedProductList.put(catid, products);

                    // Every result is cached, but only the latest category's result replaces
                    // mList. An older fetch that finishes late cannot overwrite it.
                    // After fini the context is null, so a load that finishes late does not
                    // touch the UI. The list is swapped on the UI thread, where the list view
                    // reads it.
                    if (mContext != null) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mCatid == catid) {
                                    // only show the result of the latest query
                                    mList = products;
                                    // Makes the list view call getCount and getView again against
                                    // the new list.
                                    notifyDataSetChanged();
                                }
                            }
                        });

                    }
                }

                @Override
                public void onError() {
                    // The error is passed on only while a context remains. fini then drops the
                    // shared adapter, so the next getInstance creates a fresh one whose cache
                    // starts empty.
                    if (mContext != null && mListener != null) {
                        // report error
                        mListener.onError();
                    }

                    ProductListAdapter.fini();
                }
            });
        } else {
            // return the cached list
            mList = list;
        }
    }

    // ---------------------------------------------------------------------------------------------

    public void setOnItemSelectListener(final OnItemSelectListener listener) {
        this.mListener = listener;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(final int index) {
        // An index past the end gives null instead of an exception.
        if (index >= mList.size()) {
            return null;
        }

        return mList.get(index);
    }

    @Override
    public long getItemId(final int index) {
        // The row position serves as the id, so ids follow positions, not products.
        return index;
    }

    @Override
    public View getView(final int index, final View v, final ViewGroup vg) {
        // A recycled row is reused as it is; createView runs only for a new row, and everything
        // that varies per product is set again below on each call.
        View convertView = v;

        if (convertView == null) {
            convertView = createView();
        }

        // An index past the end produces a hidden row instead of an exception.
        if (index >= mList.size()) {
            convertView.setVisibility(View.INVISIBLE);
        } else {
            final AssetsManager am = AssetsManager.getInstance();
            final ProductRecord pr = mList.get(index);

            convertView.setVisibility(View.VISIBLE);

            RelativeLayout layout = (RelativeLayout) convertView.findViewById(VIEW_ID_LAYOUT);

            // The listener is replaced on each bind because it captures this row's product;
            // without this, a recycled row would report the product it showed before. The touch
            // listener from createView returns false, so this click still fires.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (mListener != null) {
                        mListener.onSelect(pr);
                    }
                }
            });

            ImageView icon = (ImageView) convertView.findViewById(VIEW_ID_ICON);
            TextView title = (TextView) convertView.findViewById(VIEW_ID_TITLE);
            TextView price = (TextView) convertView.findViewById(VIEW_ID_PRICE);

            // The theme's loading image is shown until the image at the icon URL has loaded.
            UrlImageViewHelper.setUrlDrawable(icon, pr.getIcon(), am.getThemeDrawable("product_list_load.png"), null);
            title.setText(pr.getName());
            // The price is written as a decimal integer into a fixed label.
            price.setText(String.format("市價 %d 元", pr.getPrice()));

            updatePoints(convertView, pr.getPoints());
        }

        return convertView;
    }

    // ---------------------------------------------------------------------------------------------

    private void updatePoints(final View itemView, final int points) {
        // Splits the absolute points into digits and shows one image per significant digit,
        // right-aligned. The ones digit takes a right-margin metric chosen by digit count, and
        // each higher digit sits one digit width plus the left-margin metric further left.
        // Example: 1234 gives d0=4, d1=3, d2=2, d3=1 and uses the four-digit margin; 57 gives 7
        // and 5, hides d2 and d3, and uses the two-digit margin.
        final LayoutManager lm = LayoutManager.getInstance();

        // Negative points are drawn as their absolute value, with no sign.
        int pointsAbs = Math.abs(points);

        int d0 = pointsAbs % 10;
        int d1 = (int) Math.floor(pointsAbs / 10.0F) % 10;
        int d2 = (int) Math.floor(pointsAbs / 100.0F) % 10;
        // d3 is not reduced modulo 10, so it holds every digit above the hundreds place.
        int d3 = (int) Math.floor(pointsAbs / 1000.0F);

        int pointsWidth = lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_POINTS_WIDTH);
        int pointsLeftMargin = lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_POINTS_LEFT_MARGIN);
        int pointsTopMargin = lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_POINTS_TOP_MARGIN);

        int d0RightMargin = 0;
        int d1RightMargin = 0;
        int d2RightMargin = 0;
        int d3RightMargin = 0;

        ImageView d0View = (ImageView) itemView.findViewById(VIEW_ID_D0);
        ImageView d1View = (ImageView) itemView.findViewById(VIEW_ID_D1);
        ImageView d2View = (ImageView) itemView.findViewById(VIEW_ID_D2);
        ImageView d3View = (ImageView) itemView.findViewById(VIEW_ID_D3);

        RelativeLayout.LayoutParams d0Params = (RelativeLayout.LayoutParams) d0View.getLayoutParams();
        RelativeLayout.LayoutParams d1Params = (RelativeLayout.LayoutParams) d1View.getLayoutParams();
        RelativeLayout.LayoutParams d2Params = (RelativeLayout.LayoutParams) d2View.getLayoutParams();
        RelativeLayout.LayoutParams d3Params = (RelativeLayout.LayoutParams) d3View.getLayoutParams();

        // All four images are set even for hidden digits; below its place value a digit is 0, so
        // 57 sets d2 and d3 to the 0 image.
        d0View.setImageDrawable(AssetsManager.getInstance().getThemeDrawable("blue_nb_" + d0 + ".png"));
        d1View.setImageDrawable(AssetsManager.getInstance().getThemeDrawable("blue_nb_" + d1 + ".png"));
        d2View.setImageDrawable(AssetsManager.getInstance().getThemeDrawable("blue_nb_" + d2 + ".png"));
        d3View.setImageDrawable(AssetsManager.getInstance().getThemeDrawable("blue_nb_" + d3 + ".png"));

        // Visibility and margins are set on every bind because a recycled row may have shown a
        // number with a different digit count.
        if (pointsAbs >= 1000) {
            d0View.setVisibility(View.VISIBLE);
            d1View.setVisibility(View.VISIBLE);
            d2View.setVisibility(View.VISIBLE);
            d3View.setVisibility(View.VISIBLE);

            d0RightMargin = lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_POINTS4_RIGHT_MARGIN);
            d1RightMargin = d0RightMargin + pointsWidth + pointsLeftMargin;
            d2RightMargin = d1RightMargin + pointsWidth + pointsLeftMargin;
            d3RightMargin = d2RightMargin + pointsWidth + pointsLeftMargin;
        } else if (pointsAbs >= 100) {
            d0View.setVisibility(View.VISIBLE);
            d1View.setVisibility(View.VISIBLE);
            d2View.setVisibility(View.VISIBLE);
            d3View.setVisibility(View.GONE);

            d0RightMargin = lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_POINTS3_RIGHT_MARGIN);
            d1RightMargin = d0RightMargin + pointsWidth + pointsLeftMargin;
            d2RightMargin = d1RightMargin + pointsWidth + pointsLeftMargin;
        } else if (pointsAbs >= 10) {
            d0View.setVisibility(View.VISIBLE);
            d1View.setVisibility(View.VISIBLE);
            d2View.setVisibility(View.GONE);
            d3View.setVisibility(View.GONE);

            d0RightMargin = lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_POINTS2_RIGHT_MARGIN);
            d1RightMargin = d0RightMargin + pointsWidth + pointsLeftMargin;
        } else {
            d0View.setVisibility(View.VISIBLE);
            d1View.setVisibility(View.GONE);
            d2View.setVisibility(View.GONE);
            d3View.setVisibility(View.GONE);

            d0RightMargin = lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_POINTS1_RIGHT_MARGIN);
        }

        // Edits the layout params objects already attached to the views; digits hidden in this
        // case keep a right margin of 0.
        d0Params.rightMargin = d0RightMargin;
        d0Params.topMargin = pointsTopMargin;

        d1Params.rightMargin = d1RightMargin;
        d1Params.topMargin = pointsTopMargin;

        d2Params.rightMargin = d2RightMargin;
        d2Params.topMargin = pointsTopMargin;

        d3Params.rightMargin = d3RightMargin;
        d3Params.topMargin = pointsTopMargin;
    }

    // ---------------------------------------------------------------------------------------------

    private View createView() {
        // Builds one row in code: a fixed-height RelativeLayout holding an icon, a title, a price,
        // the points logo, a detail arrow and four digit images. Each view that is looked up later
        // gets its id here. Most children are placed from the top-left corner by margins taken
        // from LayoutManager, while the arrow and the digits align to the right edge. The digits
        // start GONE until updatePoints sets them.
        final AssetsManager am = AssetsManager.getInstance();
        final LayoutManager lm = LayoutManager.getInstance();

        final int ITEM_NORMAL_COLOR  = 0xffffffff;
        final int ITEM_ACTIVE_COLOR  = 0xffccecff;

        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_HEIGHT));

        final RelativeLayout layout = new RelativeLayout(mContext);
        layout.setId(VIEW_ID_LAYOUT);
        layout.setLayoutParams(layoutParams);
        layout.setBackgroundColor(ITEM_NORMAL_COLOR);

        // No click listener is set here; getView installs one bound to each row's product.
        layout.setOnClickListener(null);
        // Tints the row while it is pressed: the active colour on down, the normal colour on up or
        // cancel. Returning false leaves the event to the click handling.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    layout.setBackgroundColor(ITEM_ACTIVE_COLOR);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    layout.setBackgroundColor(ITEM_NORMAL_COLOR);
                }

                return false;
            }
        });

        // icon

        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_ICON_SIZE),
                lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_ICON_SIZE));
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconParams.leftMargin = lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_ICON_LEFT_MARGIN);
        iconParams.topMargin  = lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_ICON_TOP_MARGIN);

        ImageView icon = new ImageView(mContext);
        icon.setId(VIEW_ID_ICON);
        icon.setScaleType(ScaleType.FIT_XY);
        icon.setLayoutParams(iconParams);

        // title

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_TITLE_WIDTH),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleParams.leftMargin = lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_TITLE_LEFT_MARGIN);
        titleParams.topMargin  = lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_TITLE_TOP_MARGIN);

        TextView title = new TextView(mContext);
        title.setIncludeFontPadding(false); // skip the padding of the font
        // A long name is cut to a single line with a trailing ellipsis, so the title stays within
        // its fixed width.
        title.setSingleLine(true);
        title.setEllipsize(TruncateAt.END);
        title.setId(VIEW_ID_TITLE);
        title.setTextColor(0xff179deb);
        // Text sizes come from LayoutManager in pixels, so the user's font-size scaling is not
        // applied on top.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_TITLE_TEXT_SIZE));
        title.setLayoutParams(titleParams);

        // price

        RelativeLayout.LayoutParams priceParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        priceParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        priceParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        priceParams.leftMargin = lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_PRICE_LEFT_MARGIN);
        priceParams.topMargin  = lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_PRICE_TOP_MARGIN);

        TextView price = new TextView(mContext);
        price.setId(VIEW_ID_PRICE);
        price.setTextColor(0xffa6a6a6);
        price.setTextSize(TypedValue.COMPLEX_UNIT_PX, lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_PRICE_TEXT_SIZE));
        price.setLayoutParams(priceParams);

        // ddad logo

        RelativeLayout.LayoutParams pointsLogoParams = new RelativeLayout.LayoutParams(
                lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_POINTS_LOGO_SIZE),
                lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_POINTS_LOGO_SIZE));
        pointsLogoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        pointsLogoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        pointsLogoParams.leftMargin = lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_POINTS_LOGO_LEFT_MARGIN);
        pointsLogoParams.topMargin  = lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_POINTS_LOGO_TOP_MARGIN);

        ImageView pointsLogo = new ImageView(mContext);
        pointsLogo.setScaleType(ScaleType.FIT_XY);
        pointsLogo.setLayoutParams(pointsLogoParams);
        // No id is set, since nothing changes the logo after creation.
        pointsLogo.setImageDrawable(am.getThemeDrawable("list_ddad_logo.png"));

        // detail

        RelativeLayout.LayoutParams detailParams = new RelativeLayout.LayoutParams(
                lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_DETAIL_BUTTON_WIDTH),
                lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_DETAIL_BUTTON_HEIGHT));
        detailParams.addRule(RelativeLayout.CENTER_VERTICAL);
        detailParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        detailParams.rightMargin = lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_DETAIL_BUTTON_RIGHT_MARGIN);

        ImageView arrawView = new ImageView(mContext);
        arrawView.setId(VIEW_ID_DETAIL);
        arrawView.setImageDrawable(am.getThemeDrawable("btn_list_back_nm.png"));
        arrawView.setPadding(0, 0, 0, 0);
        arrawView.setScaleType(ScaleType.FIT_XY);
        arrawView.setLayoutParams(detailParams);

        // points: ones

        int pointsWidth  = lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_POINTS_WIDTH);
        int pointsHeight = lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_POINTS_HEIGHT);

        // All four digits share the same right and top anchors; only the margins set by
        // updatePoints keep them apart.
        RelativeLayout.LayoutParams d0Params = new RelativeLayout.LayoutParams(pointsWidth, pointsHeight);
        d0Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        d0Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        ImageView d0View = new ImageView(mContext);
        d0View.setId(VIEW_ID_D0);
        d0View.setVisibility(View.GONE);
        d0View.setScaleType(ScaleType.FIT_XY);
        d0View.setLayoutParams(d0Params);

        // tens

        RelativeLayout.LayoutParams d1Params = new RelativeLayout.LayoutParams(pointsWidth, pointsHeight);
        d1Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        d1Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        ImageView d1View = new ImageView(mContext);
        d1View.setId(VIEW_ID_D1);
        d1View.setVisibility(View.GONE);
        d1View.setScaleType(ScaleType.FIT_XY);
        d1View.setLayoutParams(d1Params);

        // hundreds

        RelativeLayout.LayoutParams d2Params = new RelativeLayout.LayoutParams(pointsWidth, pointsHeight);
        d2Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        d2Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        ImageView d2View = new ImageView(mContext);
        d2View.setId(VIEW_ID_D2);
        d2View.setVisibility(View.GONE);
        d2View.setScaleType(ScaleType.FIT_XY);
        d2View.setLayoutParams(d2Params);

        // thousands

        RelativeLayout.LayoutParams d3Params = new RelativeLayout.LayoutParams(pointsWidth, pointsHeight);
        d3Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        d3Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        ImageView d3View = new ImageView(mContext);
        d3View.setId(VIEW_ID_D3);
        d3View.setVisibility(View.GONE);
        d3View.setScaleType(ScaleType.FIT_XY);
        d3View.setLayoutParams(d3Params);

        // add components

        layout.addView(icon);
        layout.addView(title);
        layout.addView(price);
        layout.addView(pointsLogo);
        layout.addView(arrawView);
        layout.addView(d0View);
        layout.addView(d1View);
        layout.addView(d2View);
        layout.addView(d3View);

        return layout;
    }

    // ---------------------------------------------------------------------------------------------

    public static void fini() {
        // Clearing the context makes pending fetch callbacks skip the UI. Dropping the instance
        // makes the next getInstance build an adapter for the context passed then, while a list
        // view that still holds this object keeps using it.
        if (mInstance != null) {
            mInstance.mContext = null;
            mInstance = null;
        }
    }

    @Override
    public void onFini() {
        // Runs through the registration made in the constructor.
        L.dd("fini " + this.getClass().getSimpleName());

        // An adapter that is no longer the shared one leaves the new one alone.
        mContext = null;
        if (mInstance == this) {
            fini();
        }
    }

    public interface OnItemSetChangedListener {
        void onItemSetChanged(List<ProductRecord> products);
    }
}
