/*
 * Shows a campaign page like the basic ad page, with a campaign-specific social image strip along
 * the bottom. The wallpaper and ad heights both shrink by the strip's height so it fits. The root
 * layout is built once: wallpaper, then action layout, then the social image, and a Dialog is
 * attached to it. Later onCreateView calls reuse the cached layout held in mRootView after
 * detaching it from its old parent.
 */
package com.torrobex.sdk.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.model.CampaignProfile;

public class AdAppSocialFragment extends AdAppBasicFragment {

    public static AdAppSocialFragment newInstance(CampaignProfile cp, int index,int nowIdx) {
        AdAppSocialFragment fragment = new AdAppSocialFragment();
        Bundle arguments = new Bundle();
        arguments.putString("PROFILE", cp.getJSON().toString());
        fragment.setArguments(arguments);
        fragment.index = index;
        fragment.nowIdx = nowIdx;
        return fragment;
    }

    @Override
    protected int getActionLayoutBottomMargin() {
        // The bottom margin comes from a layout metric rather than the constant 0 used by the
        // referral page.
        return LayoutManager.getInstance().getMetric(
                LayoutManager.LayoutID.AD_SOCIALCPI_GP_BOTTOM_MARGIN);
    }

    @Override
    protected String getDialogActionNormal() {
        return "btn_ad_basic_nm.png";
    }

    @Override
    protected String getDialogActionActive() {
        return "btn_ad_basic_at.png";
    }

    @Override
    protected Drawable getActionNormalDrawable() {
        // Theme images for the action button in its normal and pressed states.
        return AssetsManager.getInstance().getThemeDrawable("btn_cross_nm.png");
    }

    @Override
    protected Drawable getActionActiveDrawable() {
        return AssetsManager.getInstance().getThemeDrawable("btn_cross_at.png");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Runs on every call, including when the cached layout is reused.
        initializeParams();

        RelativeLayout layout = mRootView == null ? null : mRootView.get();
        if (layout == null) {              
            // Children are added in this order, so the social image, added last, is drawn above
            // earlier siblings where they overlap.
            layout = createLayout();
            createWallpaper(layout);
            createActionLayout(layout);
            createSocialImage(layout);
            mDialog = new Dialog(layout);
        } else {
            // Reuse the cached view, detached from its previous parent
            ViewParent vp = layout.getParent();
            // A view can have only one parent, and adding it to the new container while still
            // attached elsewhere would throw IllegalStateException.
            if (vp != null && vp instanceof ViewGroup) {
                ((ViewGroup) vp).removeView(layout);
            }
        }  

        return layout;
    }

    @Override
    protected int wallpaperHeight() {
        LayoutManager lm = LayoutManager.getInstance();
        int bodyHeight = lm.getMetric(LayoutManager.LayoutID.BODY_HEIGHT);
        int actionHeight = lm.getMetric(LayoutManager.LayoutID.AD_GOOGLEPLAY_HEIGHT);
        int cpiHeight = lm.getMetric(LayoutManager.LayoutID.AD_SOCIALCPI_HEIGHT);
        // E.g. body 1000, action 150 and strip 100 leave 750 for the wallpaper.
        return bodyHeight - actionHeight - cpiHeight;
    }

    @Override
    protected int adHeight() {
        LayoutManager lm = LayoutManager.getInstance();
        int adHeight = lm.getMetric(LayoutManager.LayoutID.AD_HEIGHT);
        int cpiHeight = lm.getMetric(LayoutManager.LayoutID.AD_SOCIALCPI_HEIGHT);
        // E.g. ad height 800 minus strip height 100 gives 700.
        return adHeight - cpiHeight;
    }

    private void createSocialImage(RelativeLayout panel) {
        AssetsManager am = AssetsManager.getInstance();
        LayoutManager lm = LayoutManager.getInstance();

        RelativeLayout.LayoutParams socialcpiImageParams = new RelativeLayout.LayoutParams(
                lm.getMetric(LayoutManager.LayoutID.AD_SOCIALCPI_WIDTH), lm.getMetric(LayoutManager.LayoutID.AD_SOCIALCPI_HEIGHT));
        // Pinned to the panel's bottom edge, and FIT_XY stretches the campaign drawable to exactly
        // the metric width and height.
        socialcpiImageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ImageView socialcpiImage = new ImageView(getActivity());
        socialcpiImage.setPadding(0, 0, 0, 0);
        socialcpiImage.setScaleType(ImageView.ScaleType.FIT_XY);
        socialcpiImage.setImageDrawable(am.getCampaignDrawable(mProfile.getSocialImage()));
        socialcpiImage.setLayoutParams(socialcpiImageParams);

        // Uses the fragment's shared mOnClickListener instead of its own handler.
        socialcpiImage.setOnClickListener(mOnClickListener);

        panel.addView(socialcpiImage);        
    }

}
