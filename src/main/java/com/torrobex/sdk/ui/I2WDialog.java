/*
 * Builds its content once, in the constructor, through Dialog.buildLayout into a DialogComponent,
 * and fills and shows it through Dialog.adjustLayout each time shows is called. A cancel from the
 * back key or an outside touch is relayed to the listener stored by init. Before init that
 * listener is null, and a cancel only closes the dialog. The window asks for the soft keyboard to
 * be visible and resizes itself to make room for it.
 */
package com.torrobex.sdk.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import com.torrobex.sdk.manager.PrefManager;
import com.torrobex.sdk.model.DialogComponent;

import java.util.Map;

/**
 * The window variant of Dialog, so that its e-mail field gets the soft keyboard. It is built
 * with Dialog's own helpers; the e-mail its OK gives is kept for the redeem (PrefManager).
 */
public class I2WDialog extends android.app.Dialog {

    public interface I2WDialogListener {
        void onOK(Map<String, String> props);

        void onCancel();
    }

    private final DialogComponent cp = new DialogComponent();

    public I2WDialog(Context ctx, int theme) {
        super(ctx, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the built content visible, without the
        // platform dialog frame around it.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        Dialog.buildLayout(ctx, cp, true, new I2WDialogListener() {
            @Override
            public void onOK(Map<String, String> props) {
                // Only an OK whose props contain the "mEditText" key stores an e-mail; in either
                // case the dialog is dismissed next.
                if (props.containsKey("mEditText")) {
                    PrefManager.getInstance().setEmail(props.get("mEditText"));
                }
                dismiss();
            }

            @Override
            public void onCancel() {
                dismiss();
            }
        });
        setContentView(cp.contentWrapper);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(android.content.DialogInterface dialog) {
                if (cp.mListener != null) {
                    cp.mListener.onCancel();
                }
            }
        });
    }

    /**
     * Keeps the listener that the OnCancelListener set in the constructor relays cancels to.
     */
    public void init(String type, Dialog.OnDialogEventListener listener) {
        cp.mListener = listener;
    }

    /**
     * Fills the views built in the constructor from props before showing them, so the same dialog
     * can be shown again with different content.
     */
    public void shows(Map<String, String> props) {
        Dialog.adjustLayout(props, cp.mLayout, cp.mContent, cp.mActionLayout, cp.mTitleText, cp.mPrimaryText,
                cp.mEditText, cp.mSubText, cp.mSubText2, cp.mActionButton, cp.mCancelButton, cp.mDownloadProgress,
                cp.editTextArea, cp.okTouch, cp.cancelTouch);
        show();
    }
}
