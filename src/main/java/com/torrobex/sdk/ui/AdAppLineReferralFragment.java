/*
 * Shows a campaign page whose action shares a referral link through a chat-picker activity of
 * another app. A tap on the action runs handleAction, which tracks the click and opens the
 * LINE_REFERRAL dialog. Its OK button asks I2WUserDataManager for a referral URL for channel
 * "LINE" and this campaign ID. onReferUrl takes a campaign ID and URL, fills the URL into the
 * profile's referral text and starts the share. mDialog is shared between the two methods:
 * handleAction opens it and onReferUrl dismisses it or turns it into the error dialog.
 */
package com.torrobex.sdk.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.torrobex.sdk.I2WConfig;
import com.torrobex.sdk.I2WUserDataManager;
import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.model.CampaignProfile;
import com.torrobex.sdk.utility.L;

public class AdAppLineReferralFragment extends AdBaseFragment {


    /**
     * The profile travels as a JSON string under "PROFILE" in the arguments, while index and
     * nowIdx are assigned straight to fields and are not put in the bundle.
     */
    public static AdAppLineReferralFragment newInstance(CampaignProfile cp, int index, int nowIdx) {
        AdAppLineReferralFragment fragment = new AdAppLineReferralFragment();
        Bundle arguments = new Bundle();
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
        // Asset names for the dialog's action button in its normal and pressed states.
        return "btn_line_s_nm.png";
    }

    @Override
    protected String getDialogActionActive() {
        return "btn_line_s_at.png";
    }

    @Override
    protected Drawable getActionNormalDrawable() {
        return AssetsManager.getInstance().getThemeDrawable("btn_line_nm.png");
    }

    @Override
    protected Drawable getActionActiveDrawable() {
        return AssetsManager.getInstance().getThemeDrawable("btn_line_at.png");
    }

    @Override
    protected void onReferUrl(int campid, String url) {
        // Returns early when campid is not this fragment's profile ID, so a URL for another
        // campaign never starts a share here.
        if (mProfile.getID() != campid) {
            if (I2WConfig.DEBUG_MODE) {
                L.d("referral", "skip this campaign [%d] != [%d]", mProfile.getID(), campid);
            }
            
            return;
        }

        if (I2WConfig.DEBUG_MODE) {
            L.d("referral", "start " + "Line" + " %s", ".");
        }

        final String PACKAGE_NAME = "jp.naver.line.android";
        final String CLASS_NAME = "jp.naver.line.android.activity.selectchat.SelectChatActivity";
        L.e("[AdAppLineReferralFragment] onReferUrl[%d] : %s", campid, url);
        L.e("[AdAppLineReferralFragment] Referral text = %s", mProfile.getReferralText());

        // No link came back: the page says so instead of sharing.
        if (url == null) {
            // The same mDialog is rebuilt as the error dialog, and both of its buttons only
            // dismiss it.
            DialogHelper.buildDialog(mDialog, DialogHelper.DialogType.SERVER_OR_NETWORK_ERROR, new Dialog.OnDialogEventListener() {
                @Override
                public void onOk() {
                    mDialog.dismiss();
                }

                @Override
                public void onCancel() {
                    mDialog.dismiss();
                }
            });
            return;
        }

        // The referral text carries a "$url" placeholder for the referral link
        String referralText = mProfile.getReferralText();
        // Replaces every "$url" occurrence, e.g. text "Try this: $url" with url "abc" becomes "Try
        // this: abc".
        referralText = referralText.replace("$url", url);

        L.e("[AdAppLineReferralFragment] Referral text = %s", referralText);

        // Closes the referral dialog before leaving for the other app.
        mDialog.dismiss();

        // Share the text through LINE's chat picker
        Intent it = new Intent(Intent.ACTION_SEND);
        // An explicit component means only that activity can receive the intent, and if it is not
        // installed the start call throws ActivityNotFoundException, which the catch below logs.
        it.setClassName(PACKAGE_NAME,CLASS_NAME);
        it.setType("text/plain");
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.putExtra(Intent.EXTRA_TEXT, referralText);
        try {
            // The request code is the profile ID plus 1000, e.g. campaign 7 gives 1007.
            startActivityForResult(it, mProfile.getID() + 1000);
        } catch (Exception ex) {
            L.e("", ex, ex.toString());
        }
    }

    @Override
    protected void handleAction() {
        // The click is tracked as soon as the action is tapped, whether or not the user then
        // confirms.
        trackCPAClick(mProfile);
        DialogHelper.buildDialog(mDialog, DialogHelper.DialogType.LINE_REFERRAL, 
                mProfile.getActionText(), new Dialog.OnDialogEventListener() {
            @Override
            public void onOk() {
                // OK does not dismiss the dialog here; it stays open until onReferUrl dismisses it
                // or replaces it with the error dialog.
                I2WUserDataManager.getInstance().getReferUrl("LINE", mProfile.getID());
            }

            @Override
            public void onCancel() {
                mDialog.dismiss();
            }
        });
    }

}
