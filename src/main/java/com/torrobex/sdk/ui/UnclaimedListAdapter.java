/*
 * Builds and binds the rows of a list of unclaimed reward records held by DataManager, plus one
 * invisible row after the last record. createView builds each row in code with fixed integer child
 * IDs, and getView looks those IDs up to set the title, icon, time text and point digits, which
 * updatePoints lays out. The time text is formatted against a server time value that
 * resetServerTime reads from a file, both at construction and after each notifyDataSetChanged.
 * Every clickable part of every row shares one listener, which tracks a "CLAIM" action and calls
 * claim on the user data manager whichever row was tapped.
 */
package com.torrobex.sdk.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.torrobex.sdk.I2WUserDataManager;
import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.manager.FileManager;
import com.torrobex.sdk.model.UnclaimedRecord;
import com.torrobex.sdk.ui.LayoutManager.LayoutID;
import com.torrobex.sdk.utility.DateTimeFormater;
import com.torrobex.sdk.utility.StringTool;
import com.torrobex.sdk.utility.UITracker;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class UnclaimedListAdapter extends BaseAdapter {
    /**
     * Fixed IDs given to the child views in createView and found again with findViewById in
     * getView and updatePoints; they only need to be unique within one row.
     */
    private static final int VIEW_ID_ICON       = 1;
    private static final int VIEW_ID_TITLE      = 2;
    private static final int VIEW_ID_TIME       = 3;
    private static final int VIEW_ID_PLUS       = 4;
    private static final int VIEW_ID_D0         = 5;
    private static final int VIEW_ID_D1         = 6;
    private static final int VIEW_ID_D2         = 7;

    private Context mContext;

    public UnclaimedListAdapter(Context ctx) {
        this.mContext   = ctx;
        resetServerTime();
    }
    
    /**
     * Reads the stored text from the path FileManager gives and parses it into serverTime; if the
     * string check fails or parsing throws, serverTime keeps its previous value, which is 0 until
     * a parse succeeds.
     */
    public void resetServerTime() {
        serverTimeStr = FileManager.getInstance().getData(FileManager.getInstance().getServerDiffTImeAbsPath());
        if(!StringTool.isNullEmpty(serverTimeStr)) {
            try{
                serverTime = Long.parseLong(serverTimeStr);
            }catch (NumberFormatException e) {
                //ignore error.
            }catch (Exception e) {
                //ignore error
            }
        }
    }
    @Override
    public void notifyDataSetChanged() 
    {
        super.notifyDataSetChanged();
        // Re-reads the server time on every data change, so later getView calls format times
        // against the latest stored value.
        resetServerTime();
    }

    @Override
    public int getCount() {
        // With 3 records this returns 4: positions 0 to 2 show records and position 3 is the
        // hidden trailing row.
        return DataManager.getInstance().getUnclaimCount() + 1; 
        //one extra trailing placeholder item
    }

    @Override
    public Object getItem(int position) {
        return DataManager.getInstance().getUnclaim(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * These fields are scratch slots that each getView call overwrites, not per-row state;
     * serverTime is the first argument given to DateTimeFormater.format.
     */
    UnclaimedRecord ur = null;
    ImageView icon = null;
    TextView title = null;
    TextView time = null;
    String serverTimeStr = null;
    long serverTime = 0;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DataManager dm = DataManager.getInstance();
        View result = convertView;
        // A recycled row has the same child IDs as a new one, so the lookups below work on either.
        if(result == null) {
            result = createView();
        }
        
        // INVISIBLE, unlike GONE, still takes up the row's height, so the list ends with one row
        // of empty space; the hidden row keeps whatever content it last had.
        if(position >= dm.getUnclaimCount()) {
            // trailing placeholder item stays invisible
            result.setVisibility(View.INVISIBLE);
        }else {
            ur = dm.getUnclaim(position);		    
            // Opacity and visibility are set on every bind because a recycled row may last have
            // been the invisible trailing row.
            result.getBackground().setAlpha(0xFF);
            result.setVisibility(View.VISIBLE);
            icon =      (ImageView)result.findViewById(VIEW_ID_ICON);
            title =     (TextView)result.findViewById(VIEW_ID_TITLE);
            time =      (TextView)result.findViewById(VIEW_ID_TIME);
            
            //set values:
            title.setText(ur.getRewardText());
            UrlImageViewHelper.setUrlDrawable(icon, ur.getIconUrl(), null, null);
            // The long literal makes the product 64-bit, so if the getter returns an int, a value
            // like 1,400,000,000 becomes 1,400,000,000,000 instead of overflowing.
            time.setText(DateTimeFormater.format(serverTime, 1000L * ur.getCompletionTime() ));
            updatePoints( result, ur.getRewardPoints());
           
            // All four views share one listener that ignores which view or row was tapped, so
            // tapping any record makes the same claim call.
            icon.setOnClickListener(click);
            title.setOnClickListener(click);
            time.setOnClickListener(click);
            result.setOnClickListener(click);
        }
        return result;
    }

    UnclaimClick click = new UnclaimClick();
    class UnclaimClick implements OnClickListener {
        @Override
        public void onClick(View v)
        {
            // The action is tracked before claim is called.
            UITracker.getInstance().trackAction("CLAIM");
            I2WUserDataManager.getInstance().claim();
        }
    }

    /**
     * Splits points into ones, tens and hundreds digits, shows each digit as a theme image, and
     * places the images from the right edge, with the plus image one slot to the left of the
     * highest digit shown; for 253 this gives d0=3, d1=5, d2=2.
     */
    private void updatePoints(View v, int points) {
        AssetsManager am = AssetsManager.getInstance();
        LayoutManager lm = LayoutManager.getInstance();

		int d0, d1, d2, d0RightMargin = 0, d1RightMargin = 0, d2RightMargin = 0, plusRightMargin = 0;
		d0 = points % 10;
		// For non-negative points this equals integer division: 253 / 10f = 25.3, floored to 25,
		// then % 10 gives 5.
		d1 = (int)(Math.floor(points / (float)10)) % 10;
		// d2 is not taken mod 10, so 1234 gives d2 = 12 and the image name "nb_12.png".
		d2 = (int)Math.floor(points / (float)100);

		int pointsWidth = lm.getMetric(LayoutID.AD_POINTS_WIDTH);
		int pointsLeftMargin = lm.getMetric(LayoutID.AD_POINTS_LEFT_MARGIN);
		int pointsTopMargin = lm.getMetric(LayoutID.AD_POINTS_TOP_MARGIN);

		ImageView d0View = (ImageView) v.findViewById(VIEW_ID_D0);
		ImageView d1View = (ImageView) v.findViewById(VIEW_ID_D1);
		ImageView d2View = (ImageView) v.findViewById(VIEW_ID_D2);
		ImageView plusView = (ImageView) v.findViewById(VIEW_ID_PLUS);
		LayoutParams p0 = (LayoutParams) d0View.getLayoutParams();
		LayoutParams p1 = (LayoutParams) d1View.getLayoutParams();
		LayoutParams p2 = (LayoutParams) d2View.getLayoutParams();
		LayoutParams p3 = (LayoutParams) plusView.getLayoutParams();
		// All three digit images are set even when the branch below hides some of them.
		d0View.setImageDrawable(am.getThemeDrawable("nb_" + d0 + ".png"));
		d1View.setImageDrawable(am.getThemeDrawable("nb_" + d1 + ".png"));
		d2View.setImageDrawable(am.getThemeDrawable("nb_" + d2 + ".png"));

		// Each further image sits one slot (width plus left margin) further from the right edge;
		// with width 20, left margin 4 and a three-digit base margin of 10, d0 is at 10, d1 at 34,
		// d2 at 58 and plus at 82.
		if (points >= 100) {
			d0View.setVisibility(View.VISIBLE);
			d1View.setVisibility(View.VISIBLE);
			d2View.setVisibility(View.VISIBLE);
			d0RightMargin = lm.getMetric(LayoutID.AD_POINTS3_RIGHT_MARGIN);
			d1RightMargin = d0RightMargin + pointsWidth + pointsLeftMargin;
			d2RightMargin = d1RightMargin + pointsWidth + pointsLeftMargin;
			plusRightMargin = d2RightMargin + pointsWidth + pointsLeftMargin;
		} else if (points >= 10) {
			d0View.setVisibility(View.VISIBLE);
			d1View.setVisibility(View.VISIBLE);
			d2View.setVisibility(View.GONE);
			d0RightMargin = lm.getMetric(LayoutID.AD_POINTS2_RIGHT_MARGIN);
			d1RightMargin = d0RightMargin + pointsWidth + pointsLeftMargin;
			plusRightMargin = d1RightMargin + pointsWidth + pointsLeftMargin;
		} else {
			d0View.setVisibility(View.VISIBLE);
			d1View.setVisibility(View.GONE);
			d2View.setVisibility(View.GONE);
			d0RightMargin = lm.getMetric(LayoutID.AD_POINTS1_RIGHT_MARGIN);
			plusRightMargin = d0RightMargin + pointsWidth + pointsLeftMargin;
		}
		// Margins of hidden digits are still written; the unused ones stay 0.
		p0.rightMargin = d0RightMargin;
		p0.topMargin = pointsTopMargin;
		p1.rightMargin = d1RightMargin;
		p1.topMargin = pointsTopMargin;
		p2.rightMargin = d2RightMargin;
		p2.topMargin = pointsTopMargin;
		p3.rightMargin = plusRightMargin;
		p3.topMargin = pointsTopMargin;
    }

    /**
     * Builds one row: a RelativeLayout with the border background and a height from LayoutManager,
     * icon and title pinned top-left, time pinned bottom-left, and four same-size images pinned
     * top-right, with the digit images GONE until updatePoints shows them.
     */
    private View createView() {
        RelativeLayout.LayoutParams p;
        TextView title, time;
        ImageView icon;
        AssetsManager am = AssetsManager.getInstance();
        LayoutManager lm = LayoutManager.getInstance();
        AbsListView.LayoutParams mainParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
        	lm.getMetric(LayoutID.HOME_UNCLAIMED_ITEM_HEIGHT));
        final int TITLE_COLOR = 0xFFFFFFFF;
        final int TIME_COLOR = 0xFFFFFFFF;

        //main
        RelativeLayout result = new RelativeLayout(mContext);
        result.setBackgroundDrawable(am.getThemeDrawable("unclaimed_item_border.png"));
        // Record rows get the shared listener later in getView; rows only ever used as the
        // trailing row keep none.
        result.setOnClickListener(null);
        result.setLayoutParams(mainParams);

        //icon
        p = new RelativeLayout.LayoutParams(
        	lm.getMetric(LayoutID.HOME_UNCLAIMED_ITEM_ICON_SIZE),
        	lm.getMetric(LayoutID.HOME_UNCLAIMED_ITEM_ICON_SIZE));
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.leftMargin = lm.getMetric(LayoutID.HOME_UNCLAIMED_ITEM_ICON_LEFT_MARGIN);
        p.topMargin = lm.getMetric(LayoutID.HOME_UNCLAIMED_ITEM_ICON_TOP_MARGIN);
        icon = new ImageView(mContext);
        icon.setId(VIEW_ID_ICON);
        icon.setScaleType(ScaleType.FIT_XY);
        icon.setLayoutParams(p);
        
        //title
        p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.leftMargin = lm.getMetric(LayoutID.HOME_UNCLAIMED_ITEM_TITLE_LEFT_MARGIN);
        p.topMargin = lm.getMetric(LayoutID.HOME_UNCLAIMED_ITEM_TITLE_TOP_MARGIN);
        title = new TextView(mContext);
        title.setId(VIEW_ID_TITLE);
        title.setTextColor(TITLE_COLOR);
        // COMPLEX_UNIT_PX makes the metric a pixel size, not a scaled size.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, lm.getMetric(LayoutID.HOME_UNCLAIMED_ITEM_TITLE_TEXT_SIZE));
        title.setSingleLine();
        title.setLayoutParams(p);

        //time
        p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.leftMargin = lm.getMetric(LayoutID.HOME_UNCLAIMED_ITEM_TIME_LEFT_MARGIN);
        p.bottomMargin = lm.getMetric(LayoutID.HOME_UNCLAIMED_ITEM_TIME_BOTTOM_MARGIN);
        time = new TextView(mContext);

        time.setId(VIEW_ID_TIME);
        time.setTextColor(TIME_COLOR);
        time.setSingleLine();
        time.setTextSize(TypedValue.COMPLEX_UNIT_PX, lm.getMetric(LayoutID.HOME_UNCLAIMED_ITEM_TIME_TEXT_SIZE));
        time.setLayoutParams(p);

        //points
        int w = lm.getMetric(LayoutID.AD_POINTS_WIDTH);
        int h = lm.getMetric(LayoutID.AD_POINTS_HEIGHT);
        // All four right-hand images share the same top-right anchor; only the right margins set
        // in updatePoints keep them from stacking on one another.
        p = new RelativeLayout.LayoutParams(w, h);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ImageView d0View = new ImageView(mContext);
        d0View.setId(VIEW_ID_D0);
        d0View.setVisibility(View.GONE);
        d0View.setScaleType(ScaleType.FIT_XY);
        d0View.setLayoutParams(p);

        p = new RelativeLayout.LayoutParams(w, h);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ImageView d1View = new ImageView(mContext);
        d1View.setId(VIEW_ID_D1);
        d1View.setVisibility(View.GONE);
        d1View.setScaleType(ScaleType.FIT_XY);
        d1View.setLayoutParams(p);

        p = new RelativeLayout.LayoutParams(w, h);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ImageView d2View = new ImageView(mContext);
        d2View.setId(VIEW_ID_D2);
        d2View.setVisibility(View.GONE);
        d2View.setScaleType(ScaleType.FIT_XY);
        d2View.setLayoutParams(p);

        p = new RelativeLayout.LayoutParams(w, h);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ImageView plusView = new ImageView(mContext);
        plusView.setId(VIEW_ID_PLUS);
        // The plus image is set once here and never hidden; updatePoints changes only its margins.
        plusView.setImageDrawable(am.getThemeDrawable("nb_plus.png"));
        plusView.setScaleType(ScaleType.FIT_XY);
        plusView.setLayoutParams(p);

        //assemble;
        result.addView(icon);
        result.addView(title);
        result.addView(time);
        result.addView(d0View);
        result.addView(d1View);
        result.addView(d2View);
        result.addView(plusView);

        return result;
    }
}
