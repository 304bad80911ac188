/*
 * Builds the full-screen detail view for one ProductRecord: a top bar with back button and title,
 * a product image, a scrolling text body and a redeem bar along the bottom. build creates the
 * sliding container and hands it to buildProductDetail, which creates each child and adds the four
 * blocks at the end. The record's remaining count decides the redeem bar: above zero it shows the
 * point price as digit images and calls the delegate's onRedeem on click. Otherwise it shows an
 * out-of-stock image, takes no clicks, and the expiry line reads N/A. Back and redeem clicks go to
 * the EventDelegate, which may be null.
 */
package com.torrobex.sdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.model.ProductRecord;
import com.torrobex.sdk.ui.LayoutManager.LayoutID;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ProductDetailPage {

    /**
     * Callbacks from the built page; onRedeem receives the same record that was passed to build.
     */
    public interface EventDelegate {
        void onBack();
        void onRedeem(ProductRecord pr);
    }


    /**
     * Returns a new view tree each call; ctx, pr and delegate are captured by the listeners for
     * the view's lifetime.
     */
    public static RelativeLayout build(Context ctx, ProductRecord pr, EventDelegate delegate) {
        LayoutManager lm = LayoutManager.getInstance();
        RelativeLayout layout = null;
        RelativeLayout.LayoutParams layoutParams = null;
        // -1, -1 is MATCH_PARENT for both sides, so the page fills its parent.
        layoutParams = new RelativeLayout.LayoutParams(-1, -1);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // SlidingPage is held as a RelativeLayout, so the ALIGN_PARENT rules set on the children
        // in buildProductDetail apply to it.
        layout = new SlidingPage(ctx,
                lm.getMetric(LayoutID.BODY_WIDTH),
                lm.getMetric(LayoutID.BODY_HEIGHT),
                SlidingPage.Orientation.HORIZONTAL);
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setLayoutParams(layoutParams);

        buildProductDetail(ctx, layout, pr, delegate);

        return layout;
    }

    /**
     * Children are created first and added to root only at the end, in top-bar, image, body,
     * redeem order, which also sets their drawing order where they overlap.
     */
    private static void buildProductDetail(Context ctx, ViewGroup root, final ProductRecord pr, final EventDelegate delegate) {
        final AssetsManager am = AssetsManager.getInstance();
        final LayoutManager lm = LayoutManager.getInstance();

        // The nav height set here is also subtracted when the body height is computed below.
        RelativeLayout.LayoutParams navParams = new RelativeLayout.LayoutParams(
                -1, lm.getMetric(LayoutID.HOME_INNER_NAV_HEIGHT));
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
        backButton.setBackgroundColor(Color.TRANSPARENT);
        backButton.setImageDrawable(am.getThemeDrawable("btn_back_nm.png"));
        backButton.setPadding(0, 0, 0, 0);
        backButton.setScaleType(ImageView.ScaleType.FIT_XY);
        backButton.setLayoutParams(backButtonParams);
        // Swaps to the pressed image on down and back on up or cancel; moves are ignored, so the
        // pressed image stays while the finger slides.
        backButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageButton)v).setImageDrawable(am.getThemeDrawable("btn_back_at.png"));
                }else if(event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ((ImageButton)v).setImageDrawable(am.getThemeDrawable("btn_back_nm.png"));
                }

                // Returning false lets the button's own touch handling run, which is what delivers
                // the click to the listener below.
                return false;
            }
        });

        // A null delegate makes the back button a no-op rather than an error.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(delegate != null) {
                    delegate.onBack();
                }
            }
        });

        nav.addView(backButton);

        final int TITLE_COLOR = Color.WHITE;
        // The fixed maximum width, together with single-line end ellipsizing, keeps a long product
        // name from running under the back button.
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                lm.getMetric(LayoutID.PRODUCT_DETAIL_NAME_MAX_WIDTH),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        TextView title = new TextView(ctx);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextColor(TITLE_COLOR);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, lm.getMetric(LayoutID.HOME_INNER_NAV_TITLE_TEXT_SIZE));
        title.setText(pr.getName());
        title.setLayoutParams(titleParams);
        title.setGravity(Gravity.CENTER);
        nav.addView(title);

        // -1 width is MATCH_PARENT; the image is placed by top margin from the parent's top, not
        // by a rule relative to the nav bar.
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                -1, lm.getMetric(LayoutID.PRODUCT_DETAIL_IMAGE_HEIGHT));
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        imageParams.topMargin = lm.getMetric(LayoutID.PRODUCT_DETAIL_IMAGE_TOP_MARGIN);

        ImageView image = new ImageView(ctx);
        // Shows the theme's loading image until the URL image arrives; the null final argument
        // passes no load callback.
        UrlImageViewHelper.setUrlDrawable(image, pr.getImage(),
                am.getThemeDrawable("product_page_load.jpg"), null);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setLayoutParams(imageParams);
        image.setOnClickListener(null);

        final int BODY_TEXT_COLOR = 0xffbebebe;
        // Fills the space left between the fixed blocks: with a body of 800, nav 80, image 300 and
        // redeem bar 100, the scroll view is 320 high.
        final int bodyHeight = lm.getMetric(LayoutID.BODY_HEIGHT)
                - lm.getMetric(LayoutID.HOME_INNER_NAV_HEIGHT)
                - lm.getMetric(LayoutID.PRODUCT_DETAIL_IMAGE_HEIGHT)
                - lm.getMetric(LayoutID.PRODUCT_DETAIL_REDEEM_LAYOUT_HEIGHT);

        RelativeLayout.LayoutParams bodyScrollViewParams = new RelativeLayout.LayoutParams(
                -1, bodyHeight);
        bodyScrollViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Like the image, the body is positioned by its top margin from the parent's top.
        bodyScrollViewParams.topMargin = lm.getMetric(LayoutID.PRODUCT_DETAIL_BODY_TOP_MARGIN);

        ScrollView bodyScrollView = new ScrollView(ctx);
        bodyScrollView.setBackgroundColor(Color.WHITE);
        bodyScrollView.setLayoutParams(bodyScrollViewParams);

        LinearLayout.LayoutParams bodyLayoutParams = new LinearLayout.LayoutParams(-1, -1);
        LinearLayout bodyLayout = new LinearLayout(ctx);
        bodyLayout.setOrientation(LinearLayout.VERTICAL);
        bodyLayout.setPadding(
                lm.getMetric(LayoutID.PRODUCT_DETAIL_BODY_PADDING),
                lm.getMetric(LayoutID.PRODUCT_DETAIL_BODY_PADDING),
                lm.getMetric(LayoutID.PRODUCT_DETAIL_BODY_PADDING),
                lm.getMetric(LayoutID.PRODUCT_DETAIL_BODY_PADDING));
        bodyLayout.setLayoutParams(bodyLayoutParams);
        bodyScrollView.addView(bodyLayout);

        // One params object is shared by all three header views, and contentParams by all three
        // content views, so editing either changes every view that uses it.
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, -1);

        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(-1, -1);
        // The bottom margin separates each content block from the next section's header.
        contentParams.bottomMargin = lm.getMetric(LayoutID.PRODUCT_DETAIL_BODY_SECTION_MARGIN);

        TextView contentHeader  = new TextView(ctx);
        contentHeader.setTextColor(BODY_TEXT_COLOR);
        contentHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                lm.getMetric(LayoutID.PRODUCT_DETAIL_BODY_HEAD_TEXT_SIZE));
        contentHeader.setLayoutParams(headerParams);
        contentHeader.setText("產品說明");
        bodyLayout.addView(contentHeader);

        TextView contentContent  = new TextView(ctx);
        contentContent.setTextColor(BODY_TEXT_COLOR);
        contentContent.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                lm.getMetric(LayoutID.PRODUCT_DETAIL_BODY_CONTENT_TEXT_SIZE));
        contentContent.setLayoutParams(contentParams);
        contentContent.setText(pr.getContent());
        bodyLayout.addView(contentContent);

        TextView expirationHeader  = new TextView(ctx);
        expirationHeader.setTextColor(BODY_TEXT_COLOR);
        expirationHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                lm.getMetric(LayoutID.PRODUCT_DETAIL_BODY_HEAD_TEXT_SIZE));
        expirationHeader.setLayoutParams(headerParams);
        expirationHeader.setText("兌換期限");
        bodyLayout.addView(expirationHeader);

        TextView expirationContent  = new TextView(ctx);
        expirationContent.setTextColor(BODY_TEXT_COLOR);
        expirationContent.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                lm.getMetric(LayoutID.PRODUCT_DETAIL_BODY_CONTENT_TEXT_SIZE));
        expirationContent.setLayoutParams(contentParams);
        // Only an in-stock product shows a date; with a remaining count of 0 the line reads N/A
        // whatever the expiration time holds.
        if(pr.getRemainingCount() > 0) {
            // The expiration time is in seconds; casting to long before multiplying by 1000 keeps
            // the millisecond value from overflowing int.
            Date d = new Date((long)pr.getExpirationTime() * 1000);
            // Formatted as year/month/day in the device's default time zone.
            expirationContent.setText(new SimpleDateFormat("yyyy/MM/dd").format(d));
        } else {
            expirationContent.setText("N/A");
        }
        bodyLayout.addView(expirationContent);

        TextView descHeader  = new TextView(ctx);
        descHeader.setTextColor(BODY_TEXT_COLOR);
        descHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                lm.getMetric(LayoutID.PRODUCT_DETAIL_BODY_HEAD_TEXT_SIZE));
        descHeader.setLayoutParams(headerParams);
        descHeader.setText("貼心叮嚀");
        bodyLayout.addView(descHeader);

        TextView descContent  = new TextView(ctx);
        descContent.setTextColor(BODY_TEXT_COLOR);
        descContent.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                lm.getMetric(LayoutID.PRODUCT_DETAIL_BODY_CONTENT_TEXT_SIZE));
        descContent.setLayoutParams(contentParams);
        // The detail text is parsed as HTML, so tags in it become styled text rather than being
        // shown literally.
        descContent.setText(Html.fromHtml(pr.getDetail()));
        bodyLayout.addView(descContent);

        RelativeLayout.LayoutParams redeemLayoutParams = new RelativeLayout.LayoutParams(-1,
                lm.getMetric(LayoutID.PRODUCT_DETAIL_REDEEM_LAYOUT_HEIGHT));
        redeemLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        final RelativeLayout redeemLayout = new RelativeLayout(ctx);

        // The remaining count is tested here, for the expiry line and for the digit images, and
        // each test decides its part.
        if(pr.getRemainingCount() > 0) {
            redeemLayout.setBackgroundDrawable(am.getThemeDrawable("btn_redeem_nm.png"));
            redeemLayout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        redeemLayout.setBackgroundDrawable(am.getThemeDrawable("btn_redeem_at.png"));
                    }else if(event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        redeemLayout.setBackgroundDrawable(am.getThemeDrawable("btn_redeem_nm.png"));
                    }

                    // Returning false keeps the click reaching the OnClickListener set next.
                    return false;
                }
            });

            redeemLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(delegate != null) {
                        delegate.onRedeem(pr);
                    }
                }
            });
        } else {
            // Out of stock: only the background changes and no touch listener is attached, so
            // there is no pressed image either.
            redeemLayout.setBackgroundDrawable(am.getThemeDrawable("btn_out_of_stock.png"));
            redeemLayout.setOnClickListener(null);
        }

        redeemLayout.setLayoutParams(redeemLayoutParams);

        if(pr.getRemainingCount() > 0) {
            final int pointsWidth  = lm.getMetric(LayoutID.PRODUCT_DETAIL_REDEEM_POINTS_WIDTH);
            final int pointsHeight = lm.getMetric(LayoutID.PRODUCT_DETAIL_REDEEM_POINTS_HEIGHT);
            final int pointsLeftMargin = lm.getMetric(LayoutID.PRODUCT_DETAIL_REDEEM_POINTS_LEFT_MARGIN);

            // Margins stay 0 for digits that are not shown; those views are still added, but as
            // GONE they take no space.
            int d0RightMargin = 0;
            int d1RightMargin = 0;
            int d2RightMargin = 0;
            int d3RightMargin = 0;

            // Decimal digits of the points, least significant first
            int d0 = pr.getPoints() % 10;
            // The point value is divided as a float and floored: 345 gives 34.5, floored to 34,
            // and 34 % 10 gives the tens digit 4.
            int d1 = (int) Math.floor(pr.getPoints() / 10.0f) % 10;
            int d2 = (int) Math.floor(pr.getPoints() / 100.0f) % 10;
            // Not reduced modulo 10, so d3 holds the whole thousands count: 2345 gives 2.
            int d3 = (int) Math.floor(pr.getPoints() / 1000.0f);

            // All four digit views start at the parent's right edge and centered vertically; only
            // their right margins, set later, spread them apart.
            RelativeLayout.LayoutParams d0Params = new RelativeLayout.LayoutParams(pointsWidth, pointsHeight);
            d0Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            d0Params.addRule(RelativeLayout.CENTER_VERTICAL);
            ImageView d0View = new ImageView(ctx);
            d0View.setVisibility(View.GONE);
            d0View.setScaleType(ImageView.ScaleType.FIT_XY);

            RelativeLayout.LayoutParams d1Params = new RelativeLayout.LayoutParams(pointsWidth, pointsHeight);
            d1Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            d1Params.addRule(RelativeLayout.CENTER_VERTICAL);
            ImageView d1View = new ImageView(ctx);
            d1View.setVisibility(View.GONE);
            d1View.setScaleType(ImageView.ScaleType.FIT_XY);

            RelativeLayout.LayoutParams d2Params = new RelativeLayout.LayoutParams(pointsWidth, pointsHeight);
            d2Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            d2Params.addRule(RelativeLayout.CENTER_VERTICAL);
            ImageView d2View = new ImageView(ctx);
            d2View.setVisibility(View.GONE);
            d2View.setScaleType(ImageView.ScaleType.FIT_XY);

            RelativeLayout.LayoutParams d3Params = new RelativeLayout.LayoutParams(pointsWidth, pointsHeight);
            d3Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            d3Params.addRule(RelativeLayout.CENTER_VERTICAL);
            ImageView d3View = new ImageView(ctx);
            d3View.setVisibility(View.GONE);
            d3View.setScaleType(ImageView.ScaleType.FIT_XY);

            // Each digit picks its own theme image by name, nb_0.png to nb_9.png for single
            // digits.
            d0View.setImageDrawable(AssetsManager.getInstance().getThemeDrawable("nb_" + d0 + ".png"));
            d1View.setImageDrawable(AssetsManager.getInstance().getThemeDrawable("nb_" + d1 + ".png"));
            d2View.setImageDrawable(AssetsManager.getInstance().getThemeDrawable("nb_" + d2 + ".png"));
            d3View.setImageDrawable(AssetsManager.getInstance().getThemeDrawable("nb_" + d3 + ".png"));

            // The number of visible digits follows the magnitude; each case starts from its own
            // base right margin so that values of different lengths can sit at different places on
            // the bar.
            if(pr.getPoints() >= 1000) {
                d0View.setVisibility(View.VISIBLE);
                d1View.setVisibility(View.VISIBLE);
                d2View.setVisibility(View.VISIBLE);
                d3View.setVisibility(View.VISIBLE);

                d0RightMargin = lm.getMetric(LayoutID.PRODUCT_DETAIL_REDEEM_POINTS4_RIGHT_MARGIN);
                // Each higher digit moves one digit width plus one gap further left: with base
                // margin m, width w and gap g, 345 puts d0 at m, d1 at m + w + g and d2 at m + 2(w
                // + g).
                d1RightMargin = d0RightMargin + pointsWidth + pointsLeftMargin;
                d2RightMargin = d1RightMargin + pointsWidth + pointsLeftMargin;
                d3RightMargin = d2RightMargin + pointsWidth + pointsLeftMargin;
            } else if(pr.getPoints() >= 100){
                d0View.setVisibility(View.VISIBLE);
                d1View.setVisibility(View.VISIBLE);
                d2View.setVisibility(View.VISIBLE);

                d0RightMargin = lm.getMetric(LayoutID.PRODUCT_DETAIL_REDEEM_POINTS3_RIGHT_MARGIN);
                d1RightMargin = d0RightMargin + pointsWidth + pointsLeftMargin;
                d2RightMargin = d1RightMargin + pointsWidth + pointsLeftMargin;
            } else if(pr.getPoints() >= 10){
                d0View.setVisibility(View.VISIBLE);
                d1View.setVisibility(View.VISIBLE);

                d0RightMargin = lm.getMetric(LayoutID.PRODUCT_DETAIL_REDEEM_POINTS2_RIGHT_MARGIN);
                d1RightMargin = d0RightMargin + pointsWidth + pointsLeftMargin;
            } else {
                d0View.setVisibility(View.VISIBLE);

                d0RightMargin = lm.getMetric(LayoutID.PRODUCT_DETAIL_REDEEM_POINTS1_RIGHT_MARGIN);
            }

            // The margins are written only after the case analysis, because the base value depends
            // on how many digits are shown.
            d0Params.rightMargin = d0RightMargin;
            d1Params.rightMargin = d1RightMargin;
            d2Params.rightMargin = d2RightMargin;
            d3Params.rightMargin = d3RightMargin;

            d0View.setLayoutParams(d0Params);
            d1View.setLayoutParams(d1Params);
            d2View.setLayoutParams(d2Params);
            d3View.setLayoutParams(d3Params);

            redeemLayout.addView(d0View);
            redeemLayout.addView(d1View);
            redeemLayout.addView(d2View);
            redeemLayout.addView(d3View);
        }

        // This order is the only place the children join root; nothing before this call attaches
        // them.
        root.addView(nav);
        root.addView(image);
        root.addView(bodyScrollView);
        root.addView(redeemLayout);
    }
}
