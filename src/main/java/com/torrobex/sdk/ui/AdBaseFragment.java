/*
 * Builds one swipeable ad page as a support fragment. It parses a campaign profile from the
 * fragment arguments, then fills a RelativeLayout with a scrolling ad image, a top overlay showing
 * the app icon and name, and a bottom action button with the reward drawn as digit images.
 * Subclasses supply the button drawables, its bottom margin and handleAction, which both the image
 * and the button call on click. The finished layout is cached through a weak reference so that a
 * later onCreateView can reuse it, and pages other than the current one are filled in after a
 * delay. On attach it registers a page-event listener that cancels an open dialog when the page
 * changes or back is pressed.
 */
package com.torrobex.sdk.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.I2WAdActivity;
import com.torrobex.sdk.I2WAdEventDelegate;
import com.torrobex.sdk.I2WConfig;
import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.manager.PropertyManager;
import com.torrobex.sdk.model.CampaignProfile;
import com.torrobex.sdk.model.UnclaimedRecord;
import com.torrobex.sdk.ui.LayoutManager.LayoutID;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.UITracker;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdBaseFragment extends Fragment{
    public final static String TAG = "black";

    /**
     * Set only after the "campaign" event is sent without an exception, so each fragment instance
     * reports its campaign once; a failed attempt leaves it false and a later call tries again.
     */
    protected boolean mActionTriggered = false;
    /**
     * Stays null until createLayout(RelativeLayout) finishes, which is why the listener
     * null-checks it before use.
     */
    protected Dialog mDialog;

    /**
     * Both are public and set from outside; onCreateView compares them, where index is this page
     * and nowIdx the page being shown, to decide whether to build now or after a delay.
     */
    public int index = 0;
    public int nowIdx = 0;

    /**
     * Filled by initializeParams; if parsing fails it keeps its previous value, and a null profile
     * makes createWallpaper throw inside createLayout's try block, so the page stays empty.
     */
    protected CampaignProfile mProfile;
    protected I2WAdEventDelegate mDelegate;

    /**
     * Pixel offset used as the action container's bottom margin in createActionLayout.
     */
    protected abstract int getActionLayoutBottomMargin();
    protected abstract String getDialogActionNormal();
    protected abstract String getDialogActionActive();
    /**
     * createActionLayout swaps between these two images as the action button is pressed and
     * released.
     */
    protected abstract Drawable getActionNormalDrawable();
    protected abstract Drawable getActionActiveDrawable();
    /**
     * Runs for every click on either the ad image or the action button, through mOnClickListener.
     */
    protected abstract void handleAction();
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            I2WAdActivity act = (I2WAdActivity)activity;
            mDelegate = act.getDelegate();
            mDelegate.setOnPageEventListener(mPageEventListener);
        } catch (Exception e) {
            L.e("[AdHomeFragment] Exception at onAttach : %s", e.toString());
        }
    }


    /**
     * Of these callbacks only onPageChanged, onBackPressed and onReferUrl do anything here; the
     * rest are empty.
     */
    protected I2WAdEventDelegate.I2WAdPageEventListener mPageEventListener = new I2WAdEventDelegate.I2WAdPageEventListener() {
        @Override
        public void updateView() {
        }


        @Override
        public void onPageChanged(int index) {
            // Closing the dialog on a page change keeps it from staying over the page the user
            // moved to.
            if (mDialog != null)
            {
                if (mDialog.isShow())
                {
                    mDialog.cancel();
                }
            }
        }

        @Override
        public void onShowUnclaim() {
        }

        @Override
        public void addUnclaim(UnclaimedRecord ur) {
        }

        @Override
        public void removeUnclaim(int campID) {
        }

        @Override
        public boolean onBackPressed() {
            // Returns true only when an open dialog was just cancelled, so the back press is used
            // up; in every other case false lets the caller handle back as usual.
            if (mDialog != null)
            {
                if (mDialog.isShow())
                {
                    mDialog.cancel();
                    return true;
                }
                else
                {
                    return false;
                }
            }
            return false;
        }

        @Override
        public boolean onCloseAd() {
            return false;
        }

        @Override
        public void onFBLoginSuccess() {
        }

        @Override
        public void onFBLoginFailed() {
        }

        @Override
        public void onClaimSuccess() {
            
        }

        @Override
        public void onClaimFailed() {
                   
        }

        @Override
        public void onActivityStop() {
            
        }

        @Override
        public void onActivityPause() {
            
        }

        @Override
        public void onRedeemSuccess() {
            
        }

        @Override
        public void onRedeemFailed() {
            
        }

        @Override
        public void onActivityStart() {
            
        }

        @Override
        public void onReferUrl(int campid, String url) {
            // Forwards to the fragment's overridable hook so subclasses need not replace the whole
            // listener.
            AdBaseFragment.this.onReferUrl(campid, url);
        }
        
        public void onShowFirstUnclaimIndicator() {
            
        }
       
        
    };
    
    /**
     * Does nothing by default; subclasses override it to react to a referral URL for a campaign.
     */
    protected void onReferUrl(int campid, String url)
    {
        
    }
    
    /**
     * Shared by the ad image and the action button so both lead to the same subclass action.
     */
    protected View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleAction();
        }
    };

    /**
     * Keeps the built page for reuse across onCreateView calls without being what keeps the view
     * tree alive.
     */
    protected WeakReference<RelativeLayout> mRootView;

    /**
     * Makes the empty page shell: full width, body height from LayoutManager, side padding on both
     * sides, transparent. Its params are LinearLayout params, sized for a LinearLayout parent.
     */
    protected RelativeLayout createLayout() {

        LayoutManager lm = LayoutManager.getInstance();

        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, lm.getMetric(LayoutID.BODY_HEIGHT));

        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setPadding(lm.getMetric(LayoutID.SIDE_PADDING), 0, lm.getMetric(LayoutID.SIDE_PADDING), 0);
        layout.setLayoutParams(mainParams);
        layout.setBackgroundColor(Color.TRANSPARENT);

        return layout;
    }

    /**
     * Space above the action area, e.g. a body height of 800 and an action height of 100 leave 700
     * for the scrolling image.
     */
    protected int wallpaperHeight()
    {
        LayoutManager lm = LayoutManager.getInstance();
        int bodyHeight = lm.getMetric(LayoutID.BODY_HEIGHT);
        int actionHeight = lm.getMetric(LayoutID.AD_GOOGLEPLAY_HEIGHT);
        return bodyHeight - actionHeight;
    }

    protected int adHeight()
    {
        LayoutManager lm = LayoutManager.getInstance();
        return lm.getMetric(LayoutID.AD_HEIGHT);
    }

    /**
     * The ScrollView is added before the overlay so the overlay draws on top of the image's upper
     * edge.
     */
    protected void createWallpaper(RelativeLayout root) {

        LayoutManager lm = LayoutManager.getInstance();
        AssetsManager am = AssetsManager.getInstance();

        // The viewport is wallpaperHeight tall while the image inside is adHeight tall, so an ad
        // taller than the viewport can be scrolled.
        RelativeLayout.LayoutParams svParams = new RelativeLayout.LayoutParams(
                lm.getMetric(LayoutID.AD_WIDTH), wallpaperHeight());
        svParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        ScrollView sv = new ScrollView(getActivity());
        sv.setLayoutParams(svParams);




        LinearLayout.LayoutParams wpParams = new LinearLayout.LayoutParams(
                lm.getMetric(LayoutID.AD_WIDTH), adHeight());

        AdImageView wp = new AdImageView(getActivity(), lm.getMetric(LayoutID.AD_WIDTH), adHeight());
        // Needs mProfile to be set; the image and icon are looked up by the names the profile
        // gives.
        wp.setImageDrawable(am.getCampaignDrawable(mProfile.getImage()));
        wp.setScaleType(ScaleType.FIT_START);
        wp.setOnClickListener(mOnClickListener);
        wp.setLayoutParams(wpParams);

        sv.addView(wp);

        RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
                lm.getMetric(LayoutID.AD_WIDTH), lm.getMetric(LayoutID.AD_OVERLAY_HEIGHT));
        overlayParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        RelativeLayout overlay = new RelativeLayout(getActivity());
        overlay.setBackgroundDrawable(am.getThemeDrawable("aff_mask.9.png"));
        overlay.setLayoutParams(overlayParams);

        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                lm.getMetric(LayoutID.AD_OVERLAY_ICON_SIZE),
                lm.getMetric(LayoutID.AD_OVERLAY_ICON_SIZE));
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconParams.leftMargin = lm.getMetric(LayoutID.AD_OVERLAY_ICON_LEFT_MARGIN);

        ImageView icon = new ImageView(getActivity());
        icon.setImageDrawable(am.getCampaignDrawable(mProfile.getIcon()));
        icon.setScaleType(ScaleType.FIT_XY);
        icon.setLayoutParams(iconParams);

        // Opaque white in ARGB.
        final int TITLE_TEXT_COLOR = 0xffffffff;

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleParams.leftMargin = lm.getMetric(LayoutID.AD_OVERLAY_TEXT_LEFT_MARGIN);
        titleParams.topMargin = lm.getMetric(LayoutID.AD_OVERLAY_TEXT_TOP_MARGIN);

        TextView title = new TextView(getActivity());
        title.setTextColor(TITLE_TEXT_COLOR);
        title.setText(mProfile.getAppName());
        title.setIncludeFontPadding(false);
        title.setSingleLine();
        // Pixel units are used because LayoutManager metrics are already in pixels.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, lm.getMetric(LayoutID.AD_OVERLAY_TEXT_SIZE));
        title.setLayoutParams(titleParams);


        overlay.addView(icon);
        overlay.addView(title);

        root.addView(sv);
        root.addView(overlay);
    }

    /**
     * Builds the bottom-aligned action area: a container the size of the button, the button
     * centred in it, and the reward digits placed over it.
     */
    protected void createActionLayout(RelativeLayout root) {
        LayoutManager lm = LayoutManager.getInstance();

        // action button

        RelativeLayout.LayoutParams actionLayoutParams = new RelativeLayout.LayoutParams(
                lm.getMetric(LayoutID.AD_GOOGLEPLAY_WIDTH), lm.getMetric(LayoutID.AD_GOOGLEPLAY_HEIGHT));
        actionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        actionLayoutParams.bottomMargin = getActionLayoutBottomMargin();

        RelativeLayout actionLayout = new RelativeLayout(getActivity());
        actionLayout.setPadding(0, 0, 0, 0);
        actionLayout.setBackgroundColor(Color.TRANSPARENT);
        actionLayout.setLayoutParams(actionLayoutParams);


        RelativeLayout.LayoutParams actionParams = new RelativeLayout.LayoutParams(
                lm.getMetric(LayoutID.AD_GOOGLEPLAY_WIDTH), lm.getMetric(LayoutID.AD_GOOGLEPLAY_HEIGHT));
        actionParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        final ImageButton actionButton = new ImageButton(getActivity());
        actionButton.setPadding(0, 0, 0, 0);
        actionButton.setScaleType(ScaleType.FIT_XY);
        actionButton.setBackgroundColor(Color.TRANSPARENT);
        actionButton.setImageDrawable(getActionNormalDrawable());
        actionButton.setLayoutParams(actionParams);
        // Shows the active image while a finger is down and restores the normal one on release or
        // cancel; returning false lets the touch go on to the click listener, so handleAction
        // still runs.
        actionButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                     actionButton.setImageDrawable(getActionActiveDrawable());
                }
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                     actionButton.setImageDrawable(getActionNormalDrawable());
                }

                return false;
            }
        });
        actionButton.setOnClickListener(mOnClickListener);

        actionLayout.addView(actionButton);

        // Added after the button, so the digits draw above it inside the same container.
        createPoints(actionLayout, mProfile.getReward());

        root.addView(actionLayout);
    }


    /**
     * Expects an arguments Bundle with a "PROFILE" JSON string; null arguments, a missing key or
     * bad JSON are all caught and logged, leaving mProfile unchanged.
     */
    protected void initializeParams() {
        try {
            mProfile = new CampaignProfile(new JSONObject(getArguments().getString("PROFILE")));
        } catch (Exception e) {
            L.e("[AdBaseFragment] Exception at parsing profile : %s", e.toString());
        }
    }

    /**
     * Deferred builder posted by onCreateView; it skips building if the fragment is no longer
     * attached by the time it runs.
     */
    class CreateV implements Runnable {
        RelativeLayout layout;

        @Override
        public void run() {
            final Activity activity = getActivity();
            if (activity == null)
                return;
            createLayout(layout);
        }
    }
    CreateV cv = null;
    /**
     * The order matters: image and action views first, then the corner mask over the finished
     * tree, then the dialog and the cache. mRootView is set only when every step succeeds, so a
     * failed build is not reused and the next onCreateView builds again.
     */
    public void createLayout(RelativeLayout layout) {

        try {
            createWallpaper(layout);
            createActionLayout(layout);
            CornerMaskHelper.applyCornerMask(getActivity(), layout);

            mDialog = new Dialog(layout);
            mRootView = new WeakReference<RelativeLayout>(layout);
        } catch (RuntimeException e) {
            if ( I2WConfig.DEBUG_MODE) L.e("", e);
        } catch (Exception e) {
            if ( I2WConfig.DEBUG_MODE) L.e("", e);
        }


    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedState) {
        initializeParams();
        // A still-live cached layout is reused instead of being rebuilt.
        RelativeLayout layout = null == mRootView ? null : mRootView.get();
        if (null == layout) {
            layout = createLayout();
            // The Handler is bound to the calling thread's looper, so the delayed build runs on
            // the UI thread.
            Handler handler = new Handler();
            // With nowIdx 1 and index 3 the build runs 2 × 500 = 1000 ms later, and until then the
            // returned shell is empty; when the indexes are equal the page is built before
            // returning.
            cv = new CreateV();
            cv.layout = layout;
            handler.removeCallbacks(cv);
            // pages other than the current one are filled in later, staggered by their distance
            if (nowIdx != index)
                handler.postDelayed(cv, Math.abs(nowIdx - index) * 500);
            else
                createLayout(layout);
        } else {
            // A reused layout may still sit in its old container, and a view can have only one
            // parent, so it is detached before being returned.
            ViewParent parent = layout.getParent();
            if (parent != null && parent instanceof ViewGroup)
            {
                ((ViewGroup)parent).removeView(layout);
            }
        }
        
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Picks the path by digit count: 7 goes to createPoints1, 42 to createPoints2 and 250 to
     * createPoints3. Values of 1000 or more also take the three-digit path, where the hundreds
     * value keeps all higher digits.
     */
    private void createPoints(ViewGroup root, int points)
    {
        if(points >= 100)
        {
            createPoints3(root, points);
        }
        else if(points >= 10)
        {
            createPoints2(root, points);
        }
        else
        {
            createPoints1(root, points);
        }

    }
    
    /**
     * Lays out a single digit and a plus sign from the right edge. With a base margin of 10, a
     * width of 20 and a gap of 2, the digit sits 10 px from the right and the plus sign 32 px.
     */
    private void createPoints1(ViewGroup root, int points)
    {
        AssetsManager am = AssetsManager.getInstance();
        LayoutManager lm = LayoutManager.getInstance();

        int d0 = points;
        
        int pointsWidth = lm.getMetric(LayoutID.AD_POINTS_WIDTH);
        int pointsHeight = lm.getMetric(LayoutID.AD_POINTS_HEIGHT);
        int pointsLeftMargin = lm.getMetric(LayoutID.AD_POINTS_LEFT_MARGIN);
        int pointsTopMargin = lm.getMetric(LayoutID.AD_POINTS_TOP_MARGIN);
        
        int d0RightMargin = lm.getMetric(LayoutID.AD_POINTS1_RIGHT_MARGIN);
        // Each glyph to the left moves by one glyph width plus the gap.
        int plusRightMargin = d0RightMargin + pointsWidth + pointsLeftMargin;
        
        
        ImageView d0View = new ImageView(getActivity());
        d0View.setImageDrawable(am.getThemeDrawable("nb_" + d0 + ".png"));
        
        RelativeLayout.LayoutParams d0Params = new RelativeLayout.LayoutParams(
                pointsWidth, pointsHeight);
        d0Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        d0Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        d0Params.rightMargin = d0RightMargin;
        d0Params.topMargin = pointsTopMargin;
        
        d0View.setScaleType(ScaleType.FIT_XY);
        d0View.setLayoutParams(d0Params);
        
        
        ImageView plusView = new ImageView(getActivity());
        plusView.setImageDrawable(am.getThemeDrawable("nb_plus" + ".png"));
        
        RelativeLayout.LayoutParams plusParams = new RelativeLayout.LayoutParams(
                pointsWidth, pointsHeight);
        plusParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        plusParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        plusParams.rightMargin = plusRightMargin;
        plusParams.topMargin = pointsTopMargin;
        
        plusView.setScaleType(ScaleType.FIT_XY);
        plusView.setLayoutParams(plusParams);
        
        root.addView(d0View);
        root.addView(plusView);
    }

    /**
     * Splits a two-digit reward into units and tens, e.g. 42 gives d0 = 2 and d1 = 4, and places
     * units, tens and plus from right to left.
     */
    private void createPoints2(ViewGroup root, int points)
    {
        AssetsManager am = AssetsManager.getInstance();
        LayoutManager lm = LayoutManager.getInstance();
        
        int d0 = points % 10;
        // For the non-negative values routed here, floor of the float quotient equals integer
        // division by 10.
        int d1 = (int) Math.floor((float)points / 10);
        
        int pointsWidth = lm.getMetric(LayoutID.AD_POINTS_WIDTH);
        int pointsHeight = lm.getMetric(LayoutID.AD_POINTS_HEIGHT);
        int pointsLeftMargin = lm.getMetric(LayoutID.AD_POINTS_LEFT_MARGIN);
        int pointsTopMargin = lm.getMetric(LayoutID.AD_POINTS_TOP_MARGIN);
        
        int d0RightMargin = lm.getMetric(LayoutID.AD_POINTS2_RIGHT_MARGIN);
        int d1RightMargin = d0RightMargin + pointsWidth + pointsLeftMargin;
        // Right margins grow by one step per glyph: base, base + (w + g), base + 2(w + g).
        int plusRightMargin = d1RightMargin + pointsWidth + pointsLeftMargin;
        
        ImageView d0View = new ImageView(getActivity());
        d0View.setImageDrawable(am.getThemeDrawable("nb_" + d0 + ".png"));
    
        RelativeLayout.LayoutParams d0Params = new RelativeLayout.LayoutParams(
                pointsWidth, pointsHeight);
        d0Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        d0Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        d0Params.rightMargin = d0RightMargin;
        d0Params.topMargin = pointsTopMargin;
    
        d0View.setScaleType(ScaleType.FIT_XY);
        d0View.setLayoutParams(d0Params);
        
        
        ImageView d1View = new ImageView(getActivity());
        d1View.setImageDrawable(am.getThemeDrawable("nb_" + d1 + ".png"));
        
        RelativeLayout.LayoutParams d1Params = new RelativeLayout.LayoutParams(
                pointsWidth, pointsHeight);
        d1Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        d1Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        d1Params.rightMargin = d1RightMargin;
        d1Params.topMargin = pointsTopMargin;
        
        d1View.setScaleType(ScaleType.FIT_XY);
        d1View.setLayoutParams(d1Params);
        
        
        ImageView plusView = new ImageView(getActivity());
        plusView.setImageDrawable(am.getThemeDrawable("nb_plus.png"));
        
        RelativeLayout.LayoutParams plusParams = new RelativeLayout.LayoutParams(
                pointsWidth, pointsHeight);
        plusParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        plusParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        plusParams.rightMargin = plusRightMargin;
        plusParams.topMargin = pointsTopMargin;
        
        plusView.setScaleType(ScaleType.FIT_XY);
        plusView.setLayoutParams(plusParams);
        
        root.addView(d0View);
        root.addView(d1View);
        root.addView(plusView);
    }

    /**
     * Splits a reward into units, tens and hundreds, e.g. 250 gives d0 = 0, d1 = 5 and d2 = 2,
     * with the plus sign three steps left of the units digit.
     */
    private void createPoints3(ViewGroup root, int points)
    {
        AssetsManager am = AssetsManager.getInstance();
        LayoutManager lm = LayoutManager.getInstance();
        
        int d0 = points % 10;
        // The % 10 keeps only the tens digit, e.g. 250 / 10 = 25, then 25 % 10 = 5.
        int d1 = (int) Math.floor((float)points / 10) % 10;
        int d2 = (int) Math.floor((float)points / 100);
        
        int pointsWidth = lm.getMetric(LayoutID.AD_POINTS_WIDTH);
        int pointsHeight = lm.getMetric(LayoutID.AD_POINTS_HEIGHT);
        int pointsLeftMargin = lm.getMetric(LayoutID.AD_POINTS_LEFT_MARGIN);
        int pointsTopMargin = lm.getMetric(LayoutID.AD_POINTS_TOP_MARGIN);
        
        int d0RightMargin = lm.getMetric(LayoutID.AD_POINTS3_RIGHT_MARGIN);
        int d1RightMargin = d0RightMargin + pointsWidth + pointsLeftMargin;
        int d2RightMargin = d1RightMargin + pointsWidth + pointsLeftMargin;
        int plusRightMargin = d2RightMargin + pointsWidth + pointsLeftMargin;
        ImageView d0View = new ImageView(getActivity());
        d0View.setImageDrawable(am.getThemeDrawable("nb_" + d0 + ".png"));
    
        RelativeLayout.LayoutParams d0Params = new RelativeLayout.LayoutParams(
                pointsWidth, pointsHeight);
        d0Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        d0Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        d0Params.rightMargin = d0RightMargin;
        d0Params.topMargin = pointsTopMargin;
    
        d0View.setScaleType(ScaleType.FIT_XY);
        d0View.setLayoutParams(d0Params);
        
        
        ImageView d1View = new ImageView(getActivity());
        d1View.setImageDrawable(am.getThemeDrawable("nb_" + d1 + ".png"));
        
        RelativeLayout.LayoutParams d1Params = new RelativeLayout.LayoutParams(
                pointsWidth, pointsHeight);
        d1Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        d1Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        d1Params.rightMargin = d1RightMargin;
        d1Params.topMargin = pointsTopMargin;
        
        d1View.setScaleType(ScaleType.FIT_XY);
        d1View.setLayoutParams(d1Params);
        
        ImageView d2View = new ImageView(getActivity());
        d2View.setImageDrawable(am.getThemeDrawable("nb_" + d2 + ".png"));
        
        RelativeLayout.LayoutParams d2Params = new RelativeLayout.LayoutParams(
                pointsWidth, pointsHeight);
        d2Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        d2Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        d2Params.rightMargin = d2RightMargin;
        d2Params.topMargin = pointsTopMargin;
        
        d2View.setScaleType(ScaleType.FIT_XY);
        d2View.setLayoutParams(d2Params);
        
        ImageView plusView = new ImageView(getActivity());
        plusView.setImageDrawable(am.getThemeDrawable("nb_plus.png"));
        
        RelativeLayout.LayoutParams plusParams = new RelativeLayout.LayoutParams(
                pointsWidth, pointsHeight);
        plusParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        plusParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        plusParams.rightMargin = plusRightMargin;
        plusParams.topMargin = pointsTopMargin;
        
        plusView.setScaleType(ScaleType.FIT_XY);
        plusView.setLayoutParams(plusParams);
        
        root.addView(d0View);
        root.addView(d1View);
        root.addView(d2View);
        root.addView(plusView);
    }
    /**
     * Uses the profile passed in rather than the field. It adds "aid" to the campaign JSON, sends
     * it as a "campaign" event and sets the flag, then sends a separate ENGAGE_AD action with the
     * campaign id and, when present, the package name.
     */
    protected void trackCPAClick(CampaignProfile mProfile) {
        if (!mActionTriggered) {
            JSONObject camp = mProfile.getJSON(); 
            try {
                camp.put("aid", PropertyManager.getInstance().getAppID());
                I2WAPI.getInstance().trackEvent("campaign", camp);
                mActionTriggered = true;
                // A JSON failure while building the ENGAGE_AD properties is caught here, so the
                // campaign event still counts and the flag stays set.
                try {
                    JSONObject props = new JSONObject();
                    props.put("campid", mProfile.getID());
                    if (mProfile.getPackageName() != null) {
                        props.put("package", mProfile.getPackageName());
                    }
                    UITracker.getInstance().trackAction("ENGAGE_AD", props);
                } catch (JSONException e) {
                    L.e("Failed to track UX event", e);
                }
            } catch (Exception e) {
                L.d("Catch exception during adding aid to campaign message", e.toString());
            }
        }
    }
}
