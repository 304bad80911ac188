/*
 * Behaves exactly like AdAppBasicFragment, including tracking, the dialog and opening the store,
 * except for the action button images, which use the cross drawables. It has its own newInstance
 * so that the fragment created is of this subclass.
 */
package com.torrobex.sdk.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.model.CampaignProfile;

/**
 * The page of a cross-recommend install campaign: the basic page with the cross button.
 */
public class AdAppCrossRecommendFragment extends AdAppBasicFragment {

    public static AdAppCrossRecommendFragment newInstance(CampaignProfile cp, int index, int nowIdx) {
        AdAppCrossRecommendFragment fragment = new AdAppCrossRecommendFragment();
        Bundle arguments = new Bundle();
        arguments.putString("PROFILE", cp.getJSON().toString());
        fragment.setArguments(arguments);
        fragment.index = index;
        fragment.nowIdx = nowIdx;
        return fragment;
    }

    /**
     * Only the page's button drawables are replaced; the dialog action images inherited from the
     * parent remain the basic ones.
     */
    @Override
    protected Drawable getActionNormalDrawable() {
        return AssetsManager.getInstance().getThemeDrawable("btn_cross_nm.png");
    }

    @Override
    protected Drawable getActionActiveDrawable() {
        return AssetsManager.getInstance().getThemeDrawable("btn_cross_at.png");
    }
}
