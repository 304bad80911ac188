/*
 * Shows one channel ad as a fragment page. newInstance stores the profile's JSON in the argument
 * bundle, and onCreateView parses it back into mProfile before building a transparent
 * RelativeLayout that holds a scrollable ad image with a small icon over its top-left corner.
 * onAttach takes the event delegate from the host activity, which must be an I2WAdActivity, and
 * registers a page listener whose callbacks do nothing. Tapping the image calls handleAction. A
 * profile with ID 0 sends the user home through the delegate; any other ID records its engagement
 * once per fragment instance and opens the profile URL.
 */
package com.torrobex.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.I2WAdActivity;
import com.torrobex.sdk.I2WAdEventDelegate;
import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.manager.PropertyManager;
import com.torrobex.sdk.model.DDChannelProfile;
import com.torrobex.sdk.model.UnclaimedRecord;
import com.torrobex.sdk.ui.LayoutManager.LayoutID;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.UITracker;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment showing a DD Channel.
 *
 */
public class AdDDChannelFragment extends Fragment {

    protected I2WAdEventDelegate                mDelegate;
    protected DDChannelProfile                  mProfile;
    /**
     * Caches the built root so a later onCreateView can return the same layout instead of
     * rebuilding it; being weak, it does not keep that layout alive once nothing else holds it.
     */
    protected WeakReference<RelativeLayout>     mRootView;
    /**
     * Set once the campaign event has been sent, so tracking happens at most once per fragment
     * instance while the URL still opens on every tap.
     */
    protected boolean                           mActionTriggered = false;
    /**
     * Plain fields, not arguments, so a fragment made through the no-arg constructor has both at
     * 0; they are only written by newInstance here.
     */
    public int nowIdx = 0, index = 0;

    public AdDDChannelFragment() {
    }

    /**
     * Create new instance for the given profile
     *
     * @param cp
     */
    public static AdDDChannelFragment newInstance(DDChannelProfile cp, int theIndex, int nowPosition) {
        AdDDChannelFragment fragment = new AdDDChannelFragment();
        Bundle b = new Bundle();
        // The profile travels as a JSON string in the arguments; initializeParams parses it back
        // on each onCreateView.
        b.putString("PROFILE", cp.getJSON().toString());
        fragment.setArguments(b);
        fragment.index = theIndex;
        fragment.nowIdx = nowPosition;
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If the host is not an I2WAdActivity the cast throws and is only logged, leaving
            // mDelegate null and no page listener registered; handleAction checks for that null.
            I2WAdActivity act = (I2WAdActivity) activity;
            mDelegate = act.getDelegate();
            mDelegate.setOnPageEventListener(mPageEventListener);
        } catch (Exception e) {
            L.e("[AdHomeFragment] Exception at onAttach : %s", e.toString());
        }
    }

    protected View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleAction();
        }
    };

    protected void handleAction() {
        // mProfile stays null when the argument JSON failed to parse, and taps then do nothing.
        if (mProfile == null) {
            return;
        }

        // ID 0 is handled apart: it is never tracked and opens no URL, it only asks the delegate
        // to go home.
        if (mProfile.getID() == 0) {
            if (mDelegate != null) {
                mDelegate.onGoHome();
            }
        } else {
            if (!mActionTriggered){
                JSONObject camp = new JSONObject();
                try {
                    // The campaign payload holds a fixed campid, this channel's ID and the app ID
                    // from PropertyManager.
                    camp.put("campid", 2);
                    camp.put("channelid", mProfile.getID());
                    camp.put("aid", PropertyManager.getInstance().getAppID());

                    I2WAPI.getInstance().trackEvent("campaign", camp);

                    // Reached only after trackEvent returns, so if building the payload or
                    // tracking throws, the outer catch logs it and the next tap tries again.
                    mActionTriggered = true;

                    // Its own try, so a failure building the UX payload is logged here without
                    // undoing the flag already set for the campaign event.
                    try {
                        JSONObject props = new JSONObject();
                        props.put("channelid", mProfile.getID());

                        UITracker.getInstance().trackAction("ENGAGE_DDCHANNEL", props);
                    } catch (JSONException e) {
                        L.e("Failed to track UX event", e, new Object[0]);
                    }

                } catch (Exception e){
                    L.d("Catch exception during adding aid to campaign message", e.toString(), new Object[0]);
                }
            }

            String url = mProfile.getUrl();
            // startActivity throws when no installed app can handle the parsed URI; the catch logs
            // it so the tap does not crash the fragment.
            try {
                Intent ie = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(ie);
            } catch (Exception e) {
                L.e("[AdDDChannelFragment] Exception at launch web page : %s", e.toString());
            }
        }
    }

    protected RelativeLayout createLayout() {
        LayoutManager lm = LayoutManager.getInstance();
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        lm.getMetric(LayoutID.BODY_HEIGHT));

        // Full width, BODY_HEIGHT tall, with SIDE_PADDING on left and right; the transparent
        // background lets whatever is behind show through.
        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setPadding(lm.getMetric(LayoutID.SIDE_PADDING), 0, lm.getMetric(LayoutID.SIDE_PADDING), 0);
        layout.setLayoutParams(mainParams);
        layout.setBackgroundColor(Color.TRANSPARENT);

        return layout;
    }

    /**
     * Height of the scroll viewport; a subclass can override it and adHeight separately, since
     * both return BODY_HEIGHT here.
     */
    protected int wallpaperHeight() {
        LayoutManager lm = LayoutManager.getInstance();
        return lm.getMetric(LayoutID.BODY_HEIGHT);
    }

    protected int adHeight() {
        LayoutManager lm = LayoutManager.getInstance();
        return lm.getMetric(LayoutID.BODY_HEIGHT);
    }

    /**
     * Needs mProfile set, since it reads the ID and both image URLs. The image sits inside a
     * ScrollView of fixed AD_WIDTH by wallpaperHeight, so once the image's height is raised to
     * match its aspect ratio, any part beyond the viewport is reached by scrolling.
     */
    protected void createWallpaper(RelativeLayout root) {
        final LayoutManager lm = LayoutManager.getInstance();
        final AssetsManager am = AssetsManager.getInstance();

        RelativeLayout.LayoutParams svParams =
                new RelativeLayout.LayoutParams(
                        lm.getMetric(LayoutID.AD_WIDTH),
                        wallpaperHeight());

        svParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        ScrollView sv = new ScrollView(getActivity());
        sv.setLayoutParams(svParams);

        LinearLayout.LayoutParams wpParams =
                new LinearLayout.LayoutParams(
                                lm.getMetric(LayoutID.AD_WIDTH),
                                adHeight());

        final AdImageView wp =
                new AdImageView(getActivity(),
                                lm.getMetric(LayoutID.AD_WIDTH),
                                adHeight());

        // FIT_START pins the image to the top-left, so a bitmap shorter than the view leaves blank
        // space below rather than being centered.
        wp.setScaleType(ScaleType.FIT_START);
        wp.setLayoutParams(wpParams);
        wp.setOnClickListener(mOnClickListener);

        if (mProfile.getID() == 0) {
            wp.setImageDrawable(am.getThemeDrawable("ad_03.jpg"));
            int width = lm.applyScaling(am.getThemeIntrinsicWidth("ad_03.jpg"));
            int height = lm.applyScaling(am.getThemeIntrinsicHeight("ad_03.jpg"));

            float imageRatio = (float)height / (float)width;
            // The height follows the image's ratio at the ad width: for a 600 by 900 image the
            // ratio is 1.5, and with an AD_WIDTH of 320 the height becomes floor(480.0) = 480.
            int finalHeight = (int) Math.floor(imageRatio * lm.getMetric(LayoutID.AD_WIDTH));
            wp.setHeight(finalHeight);
        } else {
            // The theme image is shown while the remote image loads; the callback then sizes the
            // view from the downloaded bitmap in the same way as the branch above.
            UrlImageViewHelper.setUrlDrawable(wp,
                    mProfile.getImage(),
                    am.getThemeDrawable("ad_03.jpg"),
                    new UrlImageViewCallback() {
                        @Override
                        public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadFromCache) {
                            if (loadedBitmap != null && wp != null) {
                                // Keep the image's aspect ratio at the ad width
                                int width = lm.applyScaling(loadedBitmap.getWidth());
                                int height = lm.applyScaling(loadedBitmap.getHeight());

                                float imageRatio = (float)height / (float)width;
                                int finalHeight = (int) Math.floor(imageRatio * lm.getMetric(LayoutID.AD_WIDTH));
                                wp.setHeight(finalHeight);
                            }
                        }
                    });
        }

        sv.addView(wp);

        //==========================================================
        // Icon
        //==========================================================
        RelativeLayout.LayoutParams iconParams =
                new RelativeLayout.LayoutParams(0, 0);
        // The icon starts at 0 by 0, so it takes no space until its bitmap arrives and the
        // callback copies the scaled bitmap size into these params; the margins place it over the
        // top-left of the image.
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconParams.topMargin = lm.getMetric(LayoutID.AD_CHANNEL_ICON_TOP_MARGIN);
        iconParams.leftMargin = lm.getMetric(LayoutID.AD_CHANNEL_ICON_LEFT_MARGIN);

        final ImageView icon = new ImageView(getActivity());
        icon.setScaleType(ScaleType.FIT_XY);
        icon.setLayoutParams(iconParams);

        // With a null placeholder nothing shows until the icon loads.
        UrlImageViewHelper.setUrlDrawable(icon,
                mProfile.getIcon(),
                null,
                new UrlImageViewCallback() {
                        @Override
                        public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadFromCache) {
                            if (loadedBitmap != null && icon != null) {
                                // Size the icon to the scaled bitmap
                                int width = lm.applyScaling(loadedBitmap.getWidth());
                                int height = lm.applyScaling(loadedBitmap.getHeight());

                                ((RelativeLayout.LayoutParams)icon.getLayoutParams()).width = width;
                                ((RelativeLayout.LayoutParams)icon.getLayoutParams()).height = height;
                            }
                    }
                });

        // Added after the scroll view so the icon is drawn on top of it, since later
        // RelativeLayout children draw above earlier ones.
        root.addView(sv);
        root.addView(icon);
    }

    /**
     * Runs on every onCreateView and replaces mProfile with a freshly parsed object; on a parse
     * failure it only logs, so mProfile keeps its earlier value, which is null the first time.
     */
    protected void initializeParams() {
        try {

            mProfile =
                new DDChannelProfile(
                    new JSONObject(getArguments().getString("PROFILE")));
        } catch (Exception e) {
            L.e("[AdDDChannelFragment] Exception at parsing profile : %s", e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedState) {
        initializeParams();

        // A view can have only one parent, so a reused layout is detached from its old parent
        // first; otherwise adding the returned view again would throw.
        RelativeLayout layout = mRootView == null ? null : mRootView.get();
        if (layout == null) {
            layout = createLayout();
            createWallpaper(layout);

            // The corner mask is applied only when the layout is first built; a reused layout
            // already has it.
            CornerMaskHelper.applyCornerMask(getActivity(), layout);
            mRootView = new WeakReference<RelativeLayout>(layout);
        }

        else {
            ViewParent parent = layout.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(layout);
            }
        }

        return layout;
    }

    /**
     * Registered with the delegate in onAttach; every callback is empty, and the two boolean
     * callbacks both return false.
     */
    protected I2WAdEventDelegate.I2WAdPageEventListener mPageEventListener = new I2WAdEventDelegate.I2WAdPageEventListener() {
        @Override
        public void onReferUrl(int aidOfReferral, String url) {
            // Do nothing
        }

        @Override
        public void onClaimSuccess() {
            // Do nothing
        }

        @Override
        public void onClaimFailed() {
            // Do nothing
        }

        @Override
        public void onShowUnclaim() {
            // Do nothing
        }

        @Override
        public void onFBLoginSuccess() {
            // Do Nothing
        }

        @Override
        public void onFBLoginFailed() {
            // Do Nothing
        }

        @Override
        public void updateView() {
            // Do Nothing
        }

        @Override
        public void onShowFirstUnclaimIndicator() {
            // Do Nothing
        }


        @Override
        public boolean onBackPressed() {
            return false;
        }

        @Override
        public boolean onCloseAd() {
            return false;
        }

        @Override
        public void addUnclaim(UnclaimedRecord ur) {

        }

        @Override
        public void removeUnclaim(int campId) {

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
        public void onActivityStop() {

        }

        @Override
        public void onActivityPause() {


        }

        @Override
        public void onPageChanged(int index) {

        }
    };
}
