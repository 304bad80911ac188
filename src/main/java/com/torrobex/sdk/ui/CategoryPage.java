/*
 * Builds the store page and supplies the nav bar that the about pages share. build lays out a
 * vertical SlidingPage holding the nav bar and an empty scrollable column, starts a CMSManager
 * category fetch, and returns the page at once. When the list arrives, rows are appended on the UI
 * thread; a fetch error is forwarded to the delegate on the UI thread as well. Each row shows the
 * category's normal icon, switches to its active icon while pressed, and passes taps to the
 * delegate.
 */
package com.torrobex.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.manager.CMSManager;
import com.torrobex.sdk.model.CategoryRecord;
import com.torrobex.sdk.ui.LayoutManager.LayoutID;

import java.util.List;

/**
 * Builds the store page: a nav bar with a back button above the store's categories.
 */
public class CategoryPage {

    /**
     * Callbacks from the store page; each one is skipped when build is given a null delegate.
     */
    public static interface EventDelegate {

        void onItemSelected(CategoryRecord cr);

        void onBack();

        void onError();
    }

    private static final String STORE_NAME = "兌換商店";

    /**
     * A vertical SlidingPage sized to the body metrics, with a transparent background. ctx must be
     * an Activity, as the categories arrive on another thread.
     */
    public static RelativeLayout build(final Context ctx, final EventDelegate delegate) {
        final LayoutManager lm = LayoutManager.getInstance();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Sized from the same body metrics as the about pages, so all inner pages share one size.
        final RelativeLayout layout = new SlidingPage(ctx, lm.getMetric(LayoutID.BODY_WIDTH),
                lm.getMetric(LayoutID.BODY_HEIGHT), SlidingPage.Orientation.VERTICAL);
        layout.setBackgroundColor(0x00000000);
        layout.setLayoutParams(layoutParams);

        // The list area reuses the music category list's metrics for its height and top margin.
        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(
                lm.getMetric(LayoutID.BODY_WIDTH), lm.getMetric(LayoutID.MUSIC_CATEGORY_LIST_HEIGHT));
        listParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        listParams.topMargin = lm.getMetric(LayoutID.MUSIC_CATEGORY_LIST_TOP_MARGIN);

        ScrollView scroll = new ScrollView(ctx);
        scroll.setBackgroundDrawable(AssetsManager.getInstance().getThemeDrawable("white_background.9.png"));
        scroll.setLayoutParams(listParams);
        // A plain LinearLayout inside a ScrollView rather than a ListView: buildRow creates every
        // row at once, and no row views are recycled.
        final LinearLayout list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);

        // With a null delegate, the back button gets a null click listener instead of one that
        // would dereference the delegate.
        layout.addView(buildNav(ctx, STORE_NAME, delegate == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.onBack();
            }
        }));
        layout.addView(scroll);
        // Applied before any rows exist; the rows go into the inner LinearLayout rather than into
        // layout, so the mask stays layout's last child and keeps drawing over the content.
        CornerMaskHelper.applyCornerMask(ctx, layout);

        // Started only after the page is assembled; the result comes back on another thread, so
        // the page first shows an empty list and the rows appear later.
        CMSManager.getInstance().fetchCategoryList(new CMSManager.OnCategoryLoadedListener() {
            @Override
            public void onLoaded(final List<CategoryRecord> categories) {
                ((Activity) ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rows are appended in the order the list gives them; if onLoaded were
                        // delivered twice, a second set of rows would be added below the first.
                        for (CategoryRecord cr : categories) {
                            list.addView(buildRow(ctx, cr, delegate));
                        }
                    }
                });
            }

            @Override
            public void onError() {
                ((Activity) ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (delegate != null) {
                            delegate.onError();
                        }
                    }
                });
            }
        });
        return layout;
    }

    /** A category row, in the music category list's style: icon, name and the list arrow. */
    private static View buildRow(Context ctx, final CategoryRecord cr, final EventDelegate delegate) {
        final LayoutManager lm = LayoutManager.getInstance();
        final RelativeLayout row = new RelativeLayout(ctx);
        row.setBackgroundColor(0xFFFFFFFF);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                lm.getMetric(LayoutID.MUSIC_CATEGORY_LIST_ITEM_HEIGHT));
        rowParams.bottomMargin = lm.getMetric(LayoutID.MUSIC_CATEGORY_LIST_ITEM_MARGIN);
        row.setLayoutParams(rowParams);

        // The icon is a square two thirds of the row height: a 90 px row gives a 60 px icon, and
        // integer division drops the remainder, so a 100 px row gives 66 px.
        int iconSize = lm.getMetric(LayoutID.MUSIC_CATEGORY_LIST_ITEM_HEIGHT) * 2 / 3;
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconParams.leftMargin = lm.getMetric(LayoutID.MUSIC_CATEGORY_LIST_ITEM_TITLE_LEFT_MARGIN);
        final ImageView icon = new ImageView(ctx);
        // The fixed id 1 lets the title's RIGHT_OF rule find the icon; the id only needs to be
        // unique among this row's children.
        icon.setId(1);
        icon.setLayoutParams(iconParams);
        UrlImageViewHelper.setUrlDrawable(icon, cr.getIconNormal());

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // Places the title after the icon, using the same left margin that the icon itself has.
        titleParams.addRule(RelativeLayout.RIGHT_OF, 1);
        titleParams.leftMargin = lm.getMetric(LayoutID.MUSIC_CATEGORY_LIST_ITEM_TITLE_LEFT_MARGIN);
        TextView title = new TextView(ctx);
        title.setTextColor(0xFF179DEB);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, lm.getMetric(LayoutID.MUSIC_CATEGORY_LIST_ITEM_TITLE_TEXT_SIZE));
        title.setText(cr.getName());
        title.setLayoutParams(titleParams);

        RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(
                lm.getMetric(LayoutID.MUSIC_CATEGORY_LIST_ITEM_ICON_WIDTH),
                lm.getMetric(LayoutID.MUSIC_CATEGORY_LIST_ITEM_ICON_HEIGHT));
        arrowParams.addRule(RelativeLayout.CENTER_VERTICAL);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        arrowParams.rightMargin = lm.getMetric(LayoutID.MUSIC_CATEGORY_LIST_ITEM_RIGHT_MARGIN);
        ImageView arrow = new ImageView(ctx);
        arrow.setImageDrawable(AssetsManager.getInstance().getThemeDrawable("btn_list_back_nm.png"));
        arrow.setScaleType(ScaleType.FIT_XY);
        arrow.setLayoutParams(arrowParams);

        row.addView(icon);
        row.addView(title);
        row.addView(arrow);
        // The active icon shows while the row is pressed.
        row.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    UrlImageViewHelper.setUrlDrawable(icon, cr.getIconActive());
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    UrlImageViewHelper.setUrlDrawable(icon, cr.getIconNormal());
                }
                // Returning false leaves the event unconsumed, so the click listener set below
                // still fires on release.
                return false;
            }
        });
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.onItemSelected(cr);
                }
            }
        });
        return row;
    }

    /** The inner pages' nav bar: the back button and the title, on the blue bar. */
    static RelativeLayout buildNav(Context ctx, String titleText, View.OnClickListener onBack) {
        final AssetsManager am = AssetsManager.getInstance();
        final LayoutManager lm = LayoutManager.getInstance();

        RelativeLayout.LayoutParams navParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, lm.getMetric(LayoutID.HOME_INNER_NAV_HEIGHT));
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
        backButtonParams.topMargin = lm.getMetric(LayoutID.HOME_INNER_NAV_BACK_BUTTON_TOP_MARGIN);

        ImageButton backButton = new ImageButton(ctx);
        backButton.setBackgroundColor(0x00000000);
        backButton.setImageDrawable(am.getThemeDrawable("btn_back_nm.png"));
        backButton.setPadding(0, 0, 0, 0);
        backButton.setScaleType(ScaleType.FIT_XY);
        backButton.setLayoutParams(backButtonParams);
        // Switches the back image between pressed and normal states by hand, because the button's
        // background is transparent and its image is a single drawable, not a state list.
        backButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageButton) v).setImageDrawable(am.getThemeDrawable("btn_back_at.png"));
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ((ImageButton) v).setImageDrawable(am.getThemeDrawable("btn_back_nm.png"));
                }
                // Returning false lets the click listener set next still receive the tap.
                return false;
            }
        });
        // The listener is used as given, so a caller passing null gets a back button that does
        // nothing on click.
        backButton.setOnClickListener(onBack);
        nav.addView(backButton);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The title is centred in the whole bar, so its position does not depend on the back
        // button's width.
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView title = new TextView(ctx);
        title.setTextColor(0xffffffff);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, lm.getMetric(LayoutID.HOME_INNER_NAV_TITLE_TEXT_SIZE));
        title.setText(titleText);
        title.setLayoutParams(titleParams);
        nav.addView(title);
        return nav;
    }
}
