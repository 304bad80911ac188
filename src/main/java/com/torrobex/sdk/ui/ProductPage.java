/*
 * Builds the screen that lists one category's products. A horizontally sliding page, sized from
 * the body metrics, holds a top nav bar and a list view below it. The nav bar has a back button
 * and the category name, and the list view is fed by the shared ProductListAdapter. The adapter is
 * pointed at the category before it is attached to the list. Its select and error callbacks, like
 * the back button, are forwarded to an EventDelegate that may be null.
 */
package com.torrobex.sdk.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.model.CategoryRecord;
import com.torrobex.sdk.model.ProductRecord;
import com.torrobex.sdk.ui.LayoutManager.LayoutID;

public class ProductPage {

    /**
     * Implemented by the caller of build; onError relays a failed product fetch reported by the
     * adapter.
     */
    public static interface EventDelegate {

        void onBack();

        void onItemSelected(ProductRecord pr);

        void onError();
    }

    /**
     * Returns the page for the caller to add; its params fill the parent and center it when the
     * parent is a RelativeLayout.
     */
    public static RelativeLayout build(final Context ctx, final CategoryRecord cr, final EventDelegate delegate) {
        final LayoutManager lm = LayoutManager.getInstance();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        RelativeLayout layout = new SlidingPage(ctx, lm.getMetric(LayoutID.BODY_WIDTH), lm.getMetric(LayoutID.BODY_HEIGHT), SlidingPage.Orientation.HORIZONTAL);
        layout.setBackgroundColor(0x00000000);
        layout.setLayoutParams(layoutParams);

        buildProduct(ctx, layout, cr, delegate);

        return layout;
    }

    private static void buildProduct(final Context ctx, final ViewGroup root, final CategoryRecord cr,
            final EventDelegate delegate) {

        final AssetsManager am = AssetsManager.getInstance();
        final LayoutManager lm = LayoutManager.getInstance();

        RelativeLayout.LayoutParams navParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                lm.getMetric(LayoutID.HOME_INNER_NAV_HEIGHT));
        navParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        RelativeLayout nav = new RelativeLayout(ctx);
        nav.setBackgroundDrawable(am.getThemeDrawable("blue_top_nav.9.png"));
        nav.setLayoutParams(navParams);

        RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(
                lm.getMetric(LayoutID.HOME_INNER_NAV_BACK_BUTTON_WIDTH),
                lm.getMetric(LayoutID.HOME_INNER_NAV_BACK_BUTTON_HEIGHT));
        backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        backButtonParams.leftMargin = lm.getMetric(LayoutID.HOME_INNER_NAV_BACK_BUTTON_LEFT_MARGIN);
        backButtonParams.topMargin  = lm.getMetric(LayoutID.HOME_INNER_NAV_BACK_BUTTON_TOP_MARGIN);

        ImageButton backButton = new ImageButton(ctx);
        backButton.setBackgroundColor(0x00000000);
        backButton.setImageDrawable(am.getThemeDrawable("btn_back_nm.png"));
        backButton.setPadding(0, 0, 0, 0);
        backButton.setScaleType(ScaleType.FIT_XY);
        backButton.setLayoutParams(backButtonParams);
        // Shows the pressed image on down and the normal image on up or cancel. Returning false
        // lets the click listener below run onBack.
        backButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageButton) v).setImageDrawable(am.getThemeDrawable("btn_back_at.png"));
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ((ImageButton) v).setImageDrawable(am.getThemeDrawable("btn_back_nm.png"));
                }

                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (delegate != null) {
                    delegate.onBack();
                }
            }
        });

        nav.addView(backButton);

        RelativeLayout.LayoutParams titleParams = new  RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        TextView title = new TextView(ctx);
        title.setTextColor(0xffffffff);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, lm.getMetric(LayoutID.HOME_INNER_NAV_TITLE_TEXT_SIZE));
        title.setText(cr.getName());
        title.setLayoutParams(titleParams);

        nav.addView(title);

        final int DIVIDER_COLOR = 0xffdfdfdf;

        // The shared adapter keeps its category cache across pages. setCategory runs before
        // setAdapter, so on first layout the list reads either the cached list or an empty one.
        ProductListAdapter productAdapter = ProductListAdapter.getInstance(ctx);
        productAdapter.setCategory(cr.getCategoryID());
        // Replaces any listener set by a previously built page, because the adapter is shared.
        productAdapter.setOnItemSelectListener(new ProductListAdapter.OnItemSelectListener() {
            @Override
            public void onSelect(final ProductRecord pr) {
                if (delegate != null) {
                    delegate.onItemSelected(pr);
                }
            }

            @Override
            public void onError() {
                if (delegate != null) {
                    delegate.onError();
                }
            }
        });

        RelativeLayout.LayoutParams productListParams = new RelativeLayout.LayoutParams(
                lm.getMetric(LayoutID.BODY_WIDTH),
                lm.getMetric(LayoutID.PRODUCT_LIST_HEIGHT));
        productListParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        productListParams.topMargin = lm.getMetric(LayoutID.PRODUCT_LIST_TOP_MARGIN);

        // Passes half the row height, rounded down; with a 121 px row that is 60.
        ListView productList = new BouncedListView(ctx, (int) Math.floor(0.5 * lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_HEIGHT)));
        productList.setBackgroundDrawable(am.getThemeDrawable("white_background.9.png"));
        productList.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        productList.setDivider(new ColorDrawable(DIVIDER_COLOR));
        // The gap between rows uses the item-margin metric and is filled with the divider colour.
        productList.setDividerHeight(lm.getMetric(LayoutID.PRODUCT_LIST_ITEM_MARGIN));
        productList.setLayoutParams(productListParams);
        productList.setAdapter(productAdapter);

        root.addView(nav);
        root.addView(productList);

        CornerMaskHelper.applyCornerMask(ctx, root);
    }
}
