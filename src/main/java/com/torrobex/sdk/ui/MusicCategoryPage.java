/*
 * Builds the music category screen in code for a chosen parent category. build creates a
 * horizontal SlidingPage given the body metrics. buildMusicCategory then fills it with a top
 * navigation bar and a list backed by the shared MusicCategoryListAdapter. The caller's
 * EventDelegate receives the back tap, the selected category and any load error; the adapter's
 * listener forwards the last two. All sizes come from LayoutManager metrics and all images from
 * AssetsManager theme drawables.
 */
package com.torrobex.sdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.model.CategoryRecord;
import com.torrobex.sdk.model.MusicCategoryRecord;

public class MusicCategoryPage {
    /**
     * Each callback runs only when a non-null delegate was passed to build.
     */
    public static interface EventDelegate {
        public void onBack();
        public void onItemSelected(MusicCategoryRecord mcr);
        public void onError();
    }

    public static RelativeLayout build(Context ctx,
                                       CategoryRecord cr,
                                       EventDelegate delegate) {

        final LayoutManager lm = LayoutManager.getInstance();
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The page gets BODY_WIDTH, BODY_HEIGHT and a horizontal orientation. The params above
        // make it fill, and centre it in, whatever parent it is added to.
        RelativeLayout layout = new SlidingPage(
            ctx,
            lm.getMetric(LayoutManager.LayoutID.BODY_WIDTH),
            lm.getMetric(LayoutManager.LayoutID.BODY_HEIGHT),
            SlidingPage.Orientation.HORIZONTAL);
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setLayoutParams(layoutParams);

        buildMusicCategory(ctx, layout, cr, delegate);

        return layout;
    }

    /**
     * Adds the children to root in a set order: the nav bar first, then the list. The corner mask
     * is applied once both are in place.
     */
    private static void buildMusicCategory(Context ctx, ViewGroup root, CategoryRecord cr, EventDelegate delegate) {
        final AssetsManager am = AssetsManager.getInstance();
        final LayoutManager lm = LayoutManager.getInstance();

        final RelativeLayout.LayoutParams navParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            lm.getMetric(LayoutManager.LayoutID.HOME_INNER_NAV_HEIGHT));
        // The nav bar and the list both align to the parent's top, so only the list's top margin
        // places it below the bar.
        navParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        RelativeLayout nav = new RelativeLayout(ctx);
        nav.setBackgroundDrawable(am.getThemeDrawable("blue_top_nav.9.png"));
        nav.setLayoutParams(navParams);

        final RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(
            lm.getMetric(LayoutManager.LayoutID.HOME_INNER_NAV_BACK_BUTTON_WIDTH),
            lm.getMetric(LayoutManager.LayoutID.HOME_INNER_NAV_BACK_BUTTON_HEIGHT));
        backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        backButtonParams.leftMargin = lm.getMetric(LayoutManager.LayoutID.HOME_INNER_NAV_BACK_BUTTON_LEFT_MARGIN);
        backButtonParams.topMargin= lm.getMetric(LayoutManager.LayoutID.HOME_INNER_NAV_BACK_BUTTON_TOP_MARGIN);

        ImageButton backButton = new ImageButton(ctx);
        backButton.setBackgroundColor(Color.TRANSPARENT);
        backButton.setImageDrawable(am.getThemeDrawable("btn_back_nm.png"));
        backButton.setPadding(0, 0, 0, 0);
        backButton.setScaleType(ImageView.ScaleType.FIT_XY);
        backButton.setLayoutParams(backButtonParams);
        // Swaps the arrow image to the active one on press and back to the normal one on release
        // or cancel. Returning false lets the click listener below still run.
        backButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageButton)v).setImageDrawable(am.getThemeDrawable("btn_back_at.png"));
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ((ImageButton)v).setImageDrawable(am.getThemeDrawable("btn_back_nm.png"));
                }
                return false;
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.onBack();
                }
            }
        });
        nav.addView(backButton);

        final RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The title is centred in the whole bar, independent of where the back button sits.
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView title = new TextView(ctx);
        title.setTextColor(Color.WHITE);
        title.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            lm.getMetric(LayoutManager.LayoutID.HOME_INNER_NAV_TITLE_TEXT_SIZE));
        // cr must not be null, because its name titles the page.
        title.setText(cr.getName());
        title.setLayoutParams(titleParams);
        nav.addView(title);

        // The adapter is shared across pages, so this listener replaces whatever an earlier page
        // set, and only the latest page's delegate hears selections and errors. When the instance
        // already exists, ctx is ignored and the already loaded list is reused.
        MusicCategoryListAdapter mcatAdapter = MusicCategoryListAdapter.getInstance(ctx);
        mcatAdapter.setOnItemSelectListener(new MusicCategoryListAdapter.OnItemSelectListener() {

            @Override
            public void onSelect(MusicCategoryRecord mcr) {
                if (delegate != null) {
                    delegate.onItemSelected(mcr);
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
            lm.getMetric(LayoutManager.LayoutID.BODY_WIDTH),
            lm.getMetric(LayoutManager.LayoutID.MUSIC_CATEGORY_LIST_HEIGHT));
        productListParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        productListParams.topMargin = lm.getMetric(LayoutManager.LayoutID.MUSIC_CATEGORY_LIST_TOP_MARGIN);
        // BouncedListView receives half the row height, rounded down. For example, a row of 101 px
        // gives 50.
        ListView mcatList = new BouncedListView(ctx, (int)Math.floor(lm.getMetric(LayoutManager.LayoutID.MUSIC_CATEGORY_LIST_ITEM_HEIGHT) * 0.5));
        mcatList.setBackgroundDrawable(am.getThemeDrawable("white_background.9.png"));
        mcatList.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);
        mcatList.setDivider(new ColorDrawable(0xFFDFDFDF));
        // The divider height comes from the item-margin metric, so that gap between rows is drawn
        // in grey.
        mcatList.setDividerHeight(lm.getMetric(LayoutManager.LayoutID.MUSIC_CATEGORY_LIST_ITEM_MARGIN));
        mcatList.setAdapter(mcatAdapter);
        mcatList.setLayoutParams(productListParams);

        root.addView(nav);
        root.addView(mcatList);

        // The mask is applied only after both children have been added to root.
        CornerMaskHelper.applyCornerMask(ctx, root);
    }



}
