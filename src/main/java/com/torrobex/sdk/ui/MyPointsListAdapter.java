/*
 * Adapts a list of points records into rows for a ListView, building each row in code rather than
 * from XML. getView reuses a recycled row or builds a new one through createView, then fills in an
 * icon, title, date, time and a points figure. The figure is drawn as up to four digit images plus
 * a sign image, all anchored to the row's right edge, and updatePoints spaces them by right
 * margins. Child views are found again through the fixed VIEW_ID constants that createView
 * assigns, so both methods must keep the same IDs. Sizes and margins come from LayoutManager
 * metrics, and images come from AssetsManager theme drawables.
 */
package com.torrobex.sdk.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.model.PointsRecord;
import com.torrobex.sdk.ui.LayoutManager.LayoutID;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Holds no state besides the context and the record list, so every row's content is worked out
 * again on each getView call.
 */
public class MyPointsListAdapter extends BaseAdapter {
    
    /**
     * Used only to construct the row's child views in createView.
     */
    private Context mContext;
    /**
     * Kept by reference; getCount and getView read it directly, so changing the list outside must
     * be followed by a data-change notification for the ListView to see it.
     */
    private List<PointsRecord> mList;
    
    /**
     * Fixed IDs given to each row's children in createView so getView and updatePoints can find
     * them again by findViewById in recycled rows; all nine must stay distinct within a row.
     */
    private final static int VIEW_ID_ICON = 2001;
    private final static int VIEW_ID_TITLE = 2002;
    private final static int VIEW_ID_DATE = 2003;
    private final static int VIEW_ID_TIME = 2004;

    /**
     * The sign and the four digit views; D0 holds the ones digit, D1 tens, D2 hundreds and D3
     * everything from thousands up.
     */
    private final static int VIEW_ID_SIGN = 2005;
    private final static int VIEW_ID_D0 = 2006;
    private final static int VIEW_ID_D1 = 2007;
    private final static int VIEW_ID_D2 = 2008;
    private final static int VIEW_ID_D3 = 2009;
    
    /**
     * The list is not copied, and a null list would make getCount fail.
     */
    public MyPointsListAdapter(Context ctx, List<PointsRecord> list) {
        this.mContext = ctx;
        
        this.mList = list;
    }

    @Override
    public int getCount() {
        // The ListView asks for exactly this many rows, so getView's past-the-end branch is
        // reached only if the list shrinks between calls.
        return mList.size();
    }

    @Override
    public Object getItem(int index) {
        // Returns null rather than throwing for an index past the end; a negative index still
        // reaches List.get and throws.
        if (index >= mList.size())
            return null;
        
        return mList.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The row position serves as the ID, so IDs do not stay with a record if the list is
        // reordered.
        return index;
    }

    /**
     * Fills one row; a recycled row keeps its old text and images until they are overwritten here,
     * so every child must be set on each call.
     */
    @Override
    public View getView(int index, View v, ViewGroup vg) {
        ImageView icon;
        TextView title;
        TextView date;
        TextView time;
        
        // A null convertView means no recycled row is available, so a full row hierarchy is built
        // once and reused afterwards.
        if (v == null) {
            v = createView();
        }
        
        //
        // Empty ?
        //
        if (index >= mList.size()) {
            // A row past the end is hidden rather than removed, keeping its space in the list.
            v.setVisibility(View.INVISIBLE);
        } else {
            PointsRecord pr = mList.get(index);
            
            v.setVisibility(View.VISIBLE);
            
            // Set Icon
            icon = (ImageView)v.findViewById(VIEW_ID_ICON);

            // Set Title
            title = (TextView)v.findViewById(VIEW_ID_TITLE);
            title.setText(pr.getTitle());

            // Set Date/Time
            date = (TextView)v.findViewById(VIEW_ID_DATE);
            time = (TextView)v.findViewById(VIEW_ID_TIME);

            // Loads the icon from the record's URL through the image helper, with no placeholder
            // drawable and no callback.
            UrlImageViewHelper.setUrlDrawable(icon, pr.getIcon(), null, null);

            // The record's time is in seconds, and Date takes milliseconds; for example,
            // 1,500,000,000 seconds becomes 1,500,000,000,000 ms.
            Date d = new Date(pr.getTime() * 1000L);
            // New formatters are made on each call and use the device's default time zone and
            // locale; "a KK:mm" below gives an AM/PM marker and an hour from 00 to 11.
            date.setText((new SimpleDateFormat("yyyy/MM/dd")).format(d));
            time.setText((new SimpleDateFormat("a KK:mm")).format(d));
            
            // Points
            int points = pr.getPoints();

            // A REDEEM record is shown as a negative amount; any other type stays positive.
            // getType must not be null here.
            if (pr.getType().equals("REDEEM"))
                points = -1 * points;
            
            // Passes the signed amount so updatePoints can pick the colour and sign from it and
            // the digits from its absolute value.
            updatePoints(v, points);
        }

        return v;
    }

    /**
     * Sets the digit and sign images and their right margins for a signed amount; all five views
     * are aligned to the parent's right, so a larger right margin places a view further left.
     */
    private void updatePoints(View v, int dPoints) {        
        LayoutManager lm = LayoutManager.getInstance();

        // Digits come from the absolute value; the sign is chosen from dPoints later.
        int points = Math.abs(dPoints);
        
        // For example, 352 gives d0 = 2, d1 = 5, d2 = 3 and d3 = 0.
        int d0 = points % 10;
        int d1 = (int)(Math.floor((float)points / 10)) % 10;
        int d2 = (int)(Math.floor((float)points / 100)) % 10;
        // d3 is not reduced modulo 10, so any amount of 10,000 or more gives d3 above 9 and asks
        // for an image name such as "blue_nb_12.png".
        int d3 = (int)Math.floor((float)points / 1000);
        
        // One digit slot is pointsWidth wide and separated by pointsLeftMargin; each view further
        // left adds both to the right margin.
        int pointsWidth = lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_POINTS_WIDTH);
        int pointsLeftMargin = lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_POINTS_LEFT_MARGIN);
        int pointsTopMargin = lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_POINTS_TOP_MARGIN);
        
        int d0RightMargin = 0;
        int d1RightMargin = 0;
        int d2RightMargin = 0;
        int d3RightMargin = 0;
        int signRightMargin = 0;
        
        ImageView d0View = (ImageView)v.findViewById(VIEW_ID_D0);
        ImageView d1View = (ImageView)v.findViewById(VIEW_ID_D1);
        ImageView d2View = (ImageView)v.findViewById(VIEW_ID_D2);
        ImageView d3View = (ImageView)v.findViewById(VIEW_ID_D3);
        
        ImageView signView = (ImageView)v.findViewById(VIEW_ID_SIGN);
        
        RelativeLayout.LayoutParams d0Params = (LayoutParams) d0View.getLayoutParams();
        RelativeLayout.LayoutParams d1Params = (LayoutParams) d1View.getLayoutParams();
        RelativeLayout.LayoutParams d2Params = (LayoutParams) d2View.getLayoutParams();
        RelativeLayout.LayoutParams d3Params = (LayoutParams) d3View.getLayoutParams();

        RelativeLayout.LayoutParams signParams = (LayoutParams) signView.getLayoutParams();

        // Zero counts as non-negative, so an amount of 0 shows a blue "0" with the plus sign.
        if (dPoints >= 0) {
            d0View.setImageDrawable(AssetsManager.getInstance().getThemeDrawable("blue_nb_" + d0 + ".png"));
            d1View.setImageDrawable(AssetsManager.getInstance().getThemeDrawable("blue_nb_" + d1 + ".png"));
            d2View.setImageDrawable(AssetsManager.getInstance().getThemeDrawable("blue_nb_" + d2 + ".png"));
            d3View.setImageDrawable(AssetsManager.getInstance().getThemeDrawable("blue_nb_" + d3 + ".png"));
            
            signView.setImageDrawable(AssetsManager.getInstance().getThemeDrawable("blue_nb_plus.png"));
        } else {
            d0View.setImageDrawable(AssetsManager.getInstance().getThemeDrawable("red_nb_" + d0 + ".png"));
            d1View.setImageDrawable(AssetsManager.getInstance().getThemeDrawable("red_nb_" + d1 + ".png"));
            d2View.setImageDrawable(AssetsManager.getInstance().getThemeDrawable("red_nb_" + d2 + ".png"));
            d3View.setImageDrawable(AssetsManager.getInstance().getThemeDrawable("red_nb_" + d3 + ".png"));
            
            signView.setImageDrawable(AssetsManager.getInstance().getThemeDrawable("red_nb_minus.png"));
        }

        // The number of digits decides which views show and which base right margin is used;
        // hidden leading digits are GONE so they take no space.
        if (points >= 1000) {
            d0View.setVisibility(RelativeLayout.VISIBLE);
            d1View.setVisibility(RelativeLayout.VISIBLE);
            d2View.setVisibility(RelativeLayout.VISIBLE);
            d3View.setVisibility(RelativeLayout.VISIBLE);
            
            // For 4 digits with base margin m, slot size s = width + left margin: d0 sits at m, d1
            // at m + s, d2 at m + 2s, d3 at m + 3s and the sign at m + 4s.
            d0RightMargin = lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_POINTS4_RIGHT_MARGIN);
            d1RightMargin = d0RightMargin + pointsWidth + pointsLeftMargin;
            d2RightMargin = d1RightMargin + pointsWidth + pointsLeftMargin;
            d3RightMargin = d2RightMargin + pointsWidth + pointsLeftMargin;
            signRightMargin = d3RightMargin + pointsWidth + pointsLeftMargin;
        } else if (points >= 100) {
            d0View.setVisibility(RelativeLayout.VISIBLE);
            d1View.setVisibility(RelativeLayout.VISIBLE);
            d2View.setVisibility(RelativeLayout.VISIBLE);
            d3View.setVisibility(RelativeLayout.GONE);
            
            d0RightMargin = lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_POINTS3_RIGHT_MARGIN);
            d1RightMargin = d0RightMargin + pointsWidth + pointsLeftMargin;
            d2RightMargin = d1RightMargin + pointsWidth + pointsLeftMargin;
            signRightMargin = d2RightMargin + pointsWidth + pointsLeftMargin;
        } else if (points >= 10) {
            d0View.setVisibility(RelativeLayout.VISIBLE);
            d1View.setVisibility(RelativeLayout.VISIBLE);
            d2View.setVisibility(RelativeLayout.GONE);
            d3View.setVisibility(RelativeLayout.GONE);
            
            d0RightMargin = lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_POINTS2_RIGHT_MARGIN);
            d1RightMargin = d0RightMargin + pointsWidth + pointsLeftMargin;
            signRightMargin = d1RightMargin + pointsWidth + pointsLeftMargin;
        } else {
            // Single digit, including 0: only d0 and the sign are shown, and the sign sits one
            // slot left of d0.
            d0View.setVisibility(RelativeLayout.VISIBLE);
            d1View.setVisibility(RelativeLayout.GONE);
            d2View.setVisibility(RelativeLayout.GONE);
            d3View.setVisibility(RelativeLayout.GONE);
            
            d0RightMargin = lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_POINTS1_RIGHT_MARGIN);
            signRightMargin = d0RightMargin + pointsWidth + pointsLeftMargin;
        }

        // Margins of hidden views are still written; they stay 0 for views not used in the chosen
        // branch, which has no visual effect because those views are GONE.
        d0Params.rightMargin = d0RightMargin;
        d0Params.topMargin = pointsTopMargin;
        d1Params.rightMargin = d1RightMargin;
        d1Params.topMargin = pointsTopMargin;
        d2Params.rightMargin = d2RightMargin;
        d2Params.topMargin = pointsTopMargin;
        d3Params.rightMargin = d3RightMargin;
        d3Params.topMargin = pointsTopMargin;

        signParams.rightMargin = signRightMargin;
        signParams.topMargin = pointsTopMargin;
    }
    
    /**
     * Builds one row: a fixed-height RelativeLayout holding the icon, title, date, time and five
     * points images, each tagged with its VIEW_ID.
     */
    private View createView() {
        
        AssetsManager am = AssetsManager.getInstance();
        LayoutManager lm = LayoutManager.getInstance();
        
        // AbsListView.LayoutParams is used because the row is placed directly inside a ListView;
        // the height is a fixed metric.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                LayoutParams.MATCH_PARENT, 
                lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_HEIGHT));

        RelativeLayout layout = new RelativeLayout(mContext);
        layout.setBackgroundDrawable(am.getThemeDrawable("item_background.png"));
        // setOnClickListener marks the view clickable even with a null listener, so the row takes
        // touches itself without doing anything on click.
        layout.setOnClickListener(null);
        layout.setLayoutParams(layoutParams);
                
        // The icon is square, sized by one metric, and pinned to the top-left corner with margins.
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_ICON_SIZE), 
                lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_ICON_SIZE));
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconParams.leftMargin = lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_ICON_LEFT_MARGIN);
        iconParams.topMargin = lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_ICON_TOP_MARGIN);
        
        ImageView icon = new ImageView(mContext);
        
        icon.setId(VIEW_ID_ICON);
        // FIT_XY stretches the downloaded image to the square, ignoring its aspect ratio.
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        icon.setLayoutParams(iconParams);

        final int TITLE_COLOR = 0xFFA6A6A6;
        
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_TITLE_WIDTH), 
                LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleParams.leftMargin = lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_TITLE_LEFT_MARGIN);
        titleParams.topMargin =  lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_TITLE_TOP_MARGIN); 
        
        TextView title = new TextView(mContext);
        // The title stays on one line, is cut with an ellipsis at the end, and is limited to a
        // fixed width so it does not run into the date.
        title.setIncludeFontPadding(false);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        
        title.setId(VIEW_ID_TITLE);
        title.setTextColor(TITLE_COLOR);
        // Text sizes are given in raw pixels because LayoutManager metrics are pixel values.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_TITLE_TEXT_SIZE));
        title.setLayoutParams(titleParams);

        final int DATE_COLOR = 0xFFA6A6A6;
        
        RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        dateParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        dateParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        dateParams.rightMargin = lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_DATE_RIGHT_MARGIN);
        dateParams.topMargin = lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_DATE_TOP_MARGIN);
        
        TextView date = new TextView(mContext);
        
        date.setId(VIEW_ID_DATE);
        date.setTextColor(DATE_COLOR);
        date.setTextSize(TypedValue.COMPLEX_UNIT_PX, lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_DATE_TEXT_SIZE));
        date.setLayoutParams(dateParams);
        
        final int TIME_COLOR = 0xFFA6A6A6;
        
        RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // The date is pinned to the top-right and the time to the bottom-right, both
        // right-aligned.
        timeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        timeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        timeParams.rightMargin = lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_TIME_RIGHT_MARGIN);
        timeParams.bottomMargin = lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_TIME_BOTTOM_MARGIN);
        
        TextView time = new TextView(mContext);
        
        time.setId(VIEW_ID_TIME);
        time.setTextColor(TIME_COLOR);
        time.setTextSize(TypedValue.COMPLEX_UNIT_PX, lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_TIME_TEXT_SIZE));
        time.setLayoutParams(timeParams);

        //
        // Points view (5 images):
        //

        int pointsWidth = lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_POINTS_WIDTH);
        // All five points images share this size; their horizontal places are set later by
        // updatePoints.
        int pointsHeight = lm.getMetric(LayoutID.MYPOINTS_LIST_ITEM_POINTS_HEIGHT);

        // D0:
        RelativeLayout.LayoutParams d0Params = new RelativeLayout.LayoutParams(
                pointsWidth, 
                pointsHeight
                );
        // Every digit and the sign start stacked at the top-right corner until updatePoints moves
        // them with right margins.
        d0Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        d0Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        
        ImageView d0View = new ImageView(mContext);
        
        d0View.setId(VIEW_ID_D0);
        // Digits start hidden; updatePoints decides which ones to show from the amount.
        d0View.setVisibility(View.GONE);
        d0View.setScaleType(ImageView.ScaleType.FIT_XY);
        d0View.setLayoutParams(d0Params); 

        // D1:
        RelativeLayout.LayoutParams d1Params = new RelativeLayout.LayoutParams(
                pointsWidth, 
                pointsHeight
                );
        d1Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        d1Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        
        ImageView d1View = new ImageView(mContext);
        
        d1View.setId(VIEW_ID_D1);
        d1View.setVisibility(View.GONE);
        d1View.setScaleType(ImageView.ScaleType.FIT_XY);
        d1View.setLayoutParams(d1Params);

        // D2:
        RelativeLayout.LayoutParams d2Params = new RelativeLayout.LayoutParams(
                pointsWidth, 
                pointsHeight
                );
        d2Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        d2Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        
        ImageView d2View = new ImageView(mContext);
        
        d2View.setId(VIEW_ID_D2);
        d2View.setVisibility(View.GONE);
        d2View.setScaleType(ImageView.ScaleType.FIT_XY);
        d2View.setLayoutParams(d2Params);

        // D3:
        RelativeLayout.LayoutParams d3Params = new RelativeLayout.LayoutParams(
                pointsWidth, 
                pointsHeight
                );
        d3Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        d3Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        
        ImageView d3View = new ImageView(mContext);
        
        d3View.setId(VIEW_ID_D3);
        d3View.setVisibility(View.GONE);
        d3View.setScaleType(ImageView.ScaleType.FIT_XY);
        d3View.setLayoutParams(d3Params);

        // Sign:
        RelativeLayout.LayoutParams signParams = new RelativeLayout.LayoutParams(
                pointsWidth, 
                pointsHeight
                );
        signParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        signParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        
        ImageView signView = new ImageView(mContext);
        
        // The sign view is left visible by default, and its image is set only in updatePoints.
        signView.setId(VIEW_ID_SIGN);
        signView.setScaleType(ImageView.ScaleType.FIT_XY);
        signView.setLayoutParams(signParams);
        
        // Add order matters only for overlap; the points images are added last, so they draw above
        // the text if they overlap.
        layout.addView(icon);
        layout.addView(title);
        layout.addView(date);
        layout.addView(time);

        layout.addView(d0View);
        layout.addView(d1View);
        layout.addView(d2View);
        layout.addView(d3View);
        layout.addView(signView);
        
        return layout;
    }

}
