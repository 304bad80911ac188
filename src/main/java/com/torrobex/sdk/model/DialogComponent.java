/*
 * Bundles the views of one dialog (root, layout, content, texts, edit box, action and cancel
 * buttons, progress image) with its event listener, two touch handlers and two state flags. All of
 * these are public mutable fields with no behavior of their own.
 */
package com.torrobex.sdk.model;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.ui.Dialog;

public class DialogComponent {
    public ViewGroup mRoot;
    public ViewGroup mLayout;
    public LinearLayout mContent;
    public RelativeLayout contentWrapper;
    public TextView mPrimaryText;
    public RelativeLayout editTextArea;
    public EditText mEditText;
    public LinearLayout mActionLayout;
    public ImageButton mActionButton;
    public TextView mTitleText;
    public TextView mSubText;
    public TextView mSubText2;
    public ImageView mDownloadProgress;
    public ImageButton mCancelButton;
    public Dialog.OnDialogEventListener mListener;
    /**
     * Both touch handlers start as null until something assigns them.
     */
    public Dialog.Touch okTouch = null;
    public Dialog.Touch cancelTouch = null;
    public boolean mIsShow;
    public boolean mSupportAnimation;
}
