/*
 * Builds the "my points" screen as a view tree in code: a vertical SlidingPage holding a top
 * navigation bar and, below it, either a message panel or a list of points records. build creates
 * the sliding container and hands it to buildMyPoints, which adds the bar and then chooses between
 * the message and the list from whether the record list is empty. The list rows come from
 * MyPointsListAdapter. Leaving the screen is reported through the EventDelegate when the back
 * button is clicked; no other event is passed out.
 */
package com.torrobex.sdk.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.model.PointsRecord;
import com.torrobex.sdk.ui.LayoutManager.LayoutID;
import com.torrobex.sdk.ui.SlidingPage.Orientation;

import java.util.List;

/**
 * Has only static methods and no instance state.
 */
public class MyPointsPage {

    /**
     * Implemented by the caller to close or navigate away from this screen; it may be passed as
     * null.
     */
    public static interface EventDelegate {
        void onBack();
    }

    /**
     * Returns a new container each call; prList may be null or empty, in which case a message is
     * shown instead of a list.
     */
    public static RelativeLayout build(Context ctx, EventDelegate delegate, List<PointsRecord> prList) {

        LayoutManager lm = LayoutManager.getInstance();

        //
        // Body:
        //
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The container is a SlidingPage sized by the body metrics and sliding vertically.
        RelativeLayout layout = new SlidingPage(ctx,
                lm.getMetric(LayoutID.BODY_WIDTH),
                lm.getMetric(LayoutID.BODY_HEIGHT),
                Orientation.VERTICAL);

        // Fully transparent, so whatever is behind the page shows through outside the child views.
        layout.setBackgroundColor(0x00000000);

        layout.setLayoutParams(layoutParams);

        // Children must be added after the container exists so that alignment rules resolve
        // against it.
        buildMyPoints(ctx, layout, delegate, prList);

        return layout;
    }

    /**
     * Adds the navigation bar first and the content after, so the content's top margin is measured
     * from the top of the same parent.
     */
    private static void buildMyPoints(Context ctx, ViewGroup root, EventDelegate delegate, List<PointsRecord> prList) {

        AssetsManager am = AssetsManager.getInstance();
        LayoutManager lm = LayoutManager.getInstance();
        DataManager dm = DataManager.getInstance();

        //
        // Items:
        //
        RelativeLayout.LayoutParams navParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                lm.getMetric(LayoutID.HOME_INNER_NAV_HEIGHT));
        // The bar spans the full width at a fixed metric height.
        navParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        RelativeLayout nav = new RelativeLayout(ctx);
        nav.setBackgroundDrawable(am.getThemeDrawable("blue_top_nav.9.png"));
        nav.setLayoutParams(navParams);

        // Nav / Back Button:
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
        backButton.setScaleType(ImageView.ScaleType.FIT_XY);
        backButton.setLayoutParams(backButtonParams);
        // Swaps the pressed and normal images by hand on down, up and cancel; cancel matters
        // because a drag off the button sends no up event.
        backButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageButton) v).setImageDrawable(am.getThemeDrawable("btn_back_at.png"));

                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ((ImageButton) v).setImageDrawable(am.getThemeDrawable("btn_back_nm.png"));

                }

                // Returning false leaves the event unconsumed, so the button's normal click
                // handling still runs and onClick fires.
                return false;
            }
        });
        // A null delegate makes the click a no-op.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null)
                    delegate.onBack();
            }
        });

        nav.addView(backButton);

        // Nav/ Title:
        final String MYPOINTS_NAME = "我的點點";
        // The title is white and centred in the bar, with its size from a pixel metric.
        final int NAV_TITLE_COLOR = 0xFFFFFFFF;

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        TextView title = new TextView(ctx);
        title.setTextColor(NAV_TITLE_COLOR);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, lm.getMetric(LayoutID.HOME_INNER_NAV_TITLE_TEXT_SIZE));
        title.setText(MYPOINTS_NAME);
        title.setLayoutParams(titleParams);

        nav.addView(title);

        // Add Nav
        root.addView(nav);

        // A null or empty list shows a panel with a message instead of a list; nothing else
        // differs in the screen layout.
        if (prList == null || prList.size() == 0) {
            final int REMIND_TEXT_COLOR = 0xFF717171;

            RelativeLayout.LayoutParams reminBackgroundParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    lm.getMetric(LayoutID.MYPOINTS_LIST_HEIGHT));
            reminBackgroundParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            reminBackgroundParams.topMargin = lm.getMetric(LayoutID.MYPOINTS_LIST_TOP_MARGIN);

            RelativeLayout reminBackground = new RelativeLayout(ctx);
            reminBackground.setLayoutParams(reminBackgroundParams);
            reminBackground.setBackgroundDrawable(am.getThemeDrawable("white_background.9.png"));

            RelativeLayout.LayoutParams remindParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            remindParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            remindParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            // The same margin is applied to top, left and right; no bottom margin is set.
            int REMIND_MARGIN = lm.getMetric(LayoutID.MYPOINTS_REMIND_MARGIN);

            remindParams.topMargin = remindParams.rightMargin = remindParams.leftMargin = REMIND_MARGIN;

            TextView remind = new TextView(ctx);

            remind.setTextColor(REMIND_TEXT_COLOR);
            remind.setTextSize(TypedValue.COMPLEX_UNIT_PX, lm.getMetric(LayoutID.MYPOINTS_REMIND_TEXT_SIZE));

            // With unclaimed points, the message includes the count from getUnclaimPoints inserted
            // with %d; otherwise a fixed no-records message is shown.
            if (dm.hasUnclaims()) {
                remind.setText(String.format("您有 %d 點尚未領取!點數完成領取後，紀錄才會顯示在這裡。", dm.getUnclaimPoints()));
            } else {
                remind.setText("您尚無點數記錄!");
            }

            remind.setLayoutParams(remindParams);

            reminBackground.addView(remind);

            root.addView(reminBackground);
        } else {
            final int DIVIDER_COLOR = 0xFFDFDFDF;

            // The list occupies the same area as the message panel, with the same height and top
            // margin metrics.
            RelativeLayout.LayoutParams pointsListParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    lm.getMetric(LayoutID.MYPOINTS_LIST_HEIGHT));
            pointsListParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            pointsListParams.topMargin = lm.getMetric(LayoutID.MYPOINTS_LIST_TOP_MARGIN);

            // The second argument is half the row height, floored; for example, a row height of
            // 101 gives 50.
            ListView pointsList = new BouncedListView(ctx, (int) Math
                    .floor(0.5 * lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_HEIGHT)));

            pointsList.setBackgroundDrawable(am.getThemeDrawable("white_background.9.png"));
            pointsList.setScrollBarStyle(BouncedListView.SCROLLBARS_INSIDE_OVERLAY);
            pointsList.setDivider(new ColorDrawable(DIVIDER_COLOR));
            pointsList.setDividerHeight(lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_MARGIN));
            // The adapter keeps prList by reference, so later changes to it appear only after the
            // adapter is notified.
            pointsList.setAdapter(new MyPointsListAdapter(ctx, prList));

            pointsList.setLayoutParams(pointsListParams);

            root.addView(pointsList);

            // The corner mask is applied to the root only on the list branch; the message panel
            // does not get it.
            CornerMaskHelper.applyCornerMask(ctx, root);
        }

    }

}
