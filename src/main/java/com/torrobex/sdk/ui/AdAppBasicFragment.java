/*
 * Handles a campaign page whose action first tracks a CPA click and then shows the BASE_APP_ENGAGE
 * dialog with the campaign's action text. Confirming that dialog opens the store page and
 * dismisses it; cancelling only dismisses it. The campaign reaches the fragment as JSON text in
 * the "PROFILE" argument, while index and nowIdx are set directly on the fields. handleAction
 * relies on mProfile and mDialog from AdBaseFragment.
 */
package com.torrobex.sdk.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.model.CampaignProfile;
import com.torrobex.sdk.utility.L;

/**
 * The page of an app install campaign: its action tracks the campaign and opens the app's store
 * page, or the campaign's third-party URL when it has one.
 */
public class AdAppBasicFragment extends AdBaseFragment {

    public static AdAppBasicFragment newInstance(CampaignProfile cp, int index, int nowIdx) {
        AdAppBasicFragment fragment = new AdAppBasicFragment();
        Bundle arguments = new Bundle();
        // The profile travels as its JSON text inside the arguments Bundle, the place the
        // framework keeps when it re-creates a fragment.
        arguments.putString("PROFILE", cp.getJSON().toString());
        fragment.setArguments(arguments);
        fragment.index = index;
        fragment.nowIdx = nowIdx;
        return fragment;
    }

    @Override
    protected int getActionLayoutBottomMargin() {
        return 0;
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
        return AssetsManager.getInstance().getThemeDrawable("btn_ad_basic_nm.png");
    }

    @Override
    protected Drawable getActionActiveDrawable() {
        return AssetsManager.getInstance().getThemeDrawable("btn_ad_basic_at.png");
    }

    @Override
    protected void handleAction() {
        // The click is tracked before the dialog appears, so it counts even when the user then
        // cancels.
        trackCPAClick(mProfile);
        DialogHelper.buildDialog(mDialog, DialogHelper.DialogType.BASE_APP_ENGAGE,
                mProfile.getActionText(), new Dialog.OnDialogEventListener() {
            @Override
            public void onOk() {
                openStore();
                mDialog.dismiss();
            }

            @Override
            public void onCancel() {
                mDialog.dismiss();
            }
        });
    }

    /** Opens the app's store page, or the third-party URL when the campaign has one. */
    protected void openStore() {
        String url = String.format("market://details?id=%s", mProfile.getPackageName());
        String thirdPartyUrl = mProfile.getThirdPartyUrl();
        // Only a third-party URL that is non-null and non-empty replaces the store link.
        if (thirdPartyUrl != null && thirdPartyUrl.length() > 0) {
            url = thirdPartyUrl;
        }
        // Starting the view intent throws when no installed app can handle the URI; the exception
        // is caught and logged, and the page stays open.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            L.d("Catch exception during launch google play : %s", e.toString(), new Object[0]);
        }
    }
}
