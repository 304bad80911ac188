/*
 * Builds a modal overlay entirely in code inside a given ViewGroup, sizes it from LayoutManager
 * metrics, and skins it with images from AssetsManager. On the first show, buildLayout creates
 * every view once and stores it in a shared DialogComponent. On each show, adjustLayout hides all
 * parts, then reveals and sizes only those the props map asks for, keyed by TYPE and the text
 * keys, and the overlay fades in. dismiss fades it out and removes it, and mIsShow stays true
 * until that fade ends. The static builders take the component or the individual views as
 * arguments, so other containers can reuse them. A separate I2WDialog window can also be shown
 * through this object.
 */
package com.torrobex.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.manager.PrefManager;
import com.torrobex.sdk.model.DialogComponent;
import com.torrobex.sdk.ui.LayoutManager.LayoutID;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.StringTool;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.HashMap;
import java.util.Map;

/**
 * Instance methods are synchronized on this object, but they create, change and animate views, so
 * callers still need the main thread as usual on Android.
 */
public class Dialog {
    /**
     * Context used for every view built here and for creating the I2WDialog window.
     */
    public Context mContext;
    /**
     * Created on the first showI2WDialog call and reused for every later call.
     */
    public I2WDialog i2wDialog;
    /**
     * Holds all views, the two Touch helpers, the root, the listener and the shown flag. show,
     * dismiss, updateProgress and the click handlers all read and write through it.
     */
    public DialogComponent cp = null;

    /**
     * onOk runs from the OK button's click, and onCancel from the cancel button's click and from
     * cancel().
     */
    public interface OnDialogEventListener {
        void onOk();

        void onCancel();
    }

    /**
     * Takes the context from the root, so the overlay's views belong to the same context as the
     * container they are added into.
     */
    public Dialog(ViewGroup root) {
        mContext = root.getContext();

        cp = new DialogComponent();
        cp.mRoot = root;
        cp.mIsShow = false;
        // Build.VERSION.SDK is parsed as an integer, and fading is turned on only at API level 11
        // or higher. Below that, show and dismiss add and remove the overlay at once.
        cp.mSupportAnimation = Integer.valueOf(Build.VERSION.SDK) >= 11;
    }

    /**
     * Same as the other constructor, but the given activity becomes the context for the views and
     * for the I2WDialog instead of the root's own context.
     */
    public Dialog(Activity act, ViewGroup root) {
        mContext = act;

        cp = new DialogComponent();
        cp.mRoot = root;
        cp.mIsShow = false;
        cp.mSupportAnimation = Integer.valueOf(Build.VERSION.SDK) >= 11;
    }


    /**
     * Shows the overlay or refreshes it. If it is already showing, even mid fade-out, only the
     * listener and contents change and no second copy is added. Otherwise the views are built (a
     * no-op after the first time), configured and attached.
     */
    synchronized public void show(Map<String, String> props, OnDialogEventListener listener) {
        if (cp.mIsShow) {
            // A fade-out still running is replaced by a fade-in, so its end no longer hides the
            // dialog. The listener is cleared first, as the fade-in ends the fade-out.
            if (cp.mSupportAnimation) {
                ViewPropertyAnimator.animate(cp.mLayout).setListener(null).alpha(1f).setDuration(250);
            }
            cp.mListener = listener;
            adjustLayout(props);
            cp.mLayout.invalidate();
            return;
        }

        // Passing false keeps contentWrapper inside mLayout, so adding mLayout to the root brings
        // the whole dialog along.
        buildLayout(mContext, cp, false);
        adjustLayout(props);

        cp.mListener = listener;
        // Set before the view is attached, so a dismiss or a repeated show that comes next sees
        // the overlay as showing.
        cp.mIsShow = true;

        if (cp.mSupportAnimation) {
            // Alpha drops to zero before addView, so the overlay never draws at full opacity for
            // one frame before the fade starts.
            ViewHelper.setAlpha(cp.mLayout, 0.0f);
            cp.mRoot.addView(cp.mLayout);
            // The listener is cleared so that a listener left on this view's animator by an
            // earlier dismiss does not run when this fade-in ends and remove the layout again.
            ViewPropertyAnimator.animate(cp.mLayout).alpha(1f).setDuration(250).setListener(null);
        } else {
            cp.mRoot.addView(cp.mLayout);
        }
    }

    /**
     * Does nothing when not showing. With animation, mIsShow stays true for the 250 ms fade, so a
     * show() in that window takes its already-showing branch and cancels the removal.
     */
    synchronized public void dismiss() {
        if (!cp.mIsShow) {
            return;
        }

        // The end callback does the teardown, so listener, view and flag all stay in place until
        // the fade completes. Calling dismiss again mid-fade restarts the fade.
        if (cp.mSupportAnimation) {
            ViewPropertyAnimator.animate(cp.mLayout).alpha(0f).setDuration(250).setListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The listener is dropped first, so no callback reaches the caller after the
                    // overlay is gone.
                    cp.mListener = null;
                    cp.mRoot.removeView(cp.mLayout);
                    cp.mIsShow = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        } else {
            // Without animation the teardown matches the fade-end callback but runs at once.
            cp.mListener = null;
            cp.mRoot.removeView(cp.mLayout);
            cp.mIsShow = false;
        }
    }

    /**
     * Removes the overlay at once, with no fade, and clears the listener and shown flag. Does
     * nothing when not showing.
     */
    synchronized public void dismissImmediately() {
        if (!cp.mIsShow) {
            return;
        }

        cp.mListener = null;
        cp.mRoot.removeView(cp.mLayout);
        cp.mIsShow = false;
    }

    /**
     * Fades out first, then reports the cancel. On the animated path dismiss clears mListener only
     * when the fade ends, so it is still set when checked below.
     */
    synchronized public void cancel() {
        dismiss();
        // The listener is read after dismiss, so what runs depends on whether dismiss has already
        // cleared it.
        if (cp.mListener != null) {
            cp.mListener.onCancel();
        }
    }

    /**
     * Also true during a fade-out, because the flag drops only when that fade completes.
     */
    synchronized public boolean isShow() {
        return cp.mIsShow;
    }

    /**
     * percentage is a fraction of the full bar, not a value out of 100. The progress view exists
     * only after show has built the layout.
     */
    synchronized public void updateProgress(float percentage) {
        LayoutManager lm = LayoutManager.getInstance();

        // Example: a metric of 400 px and 0.255 give floor(102.0) = 102 px. At 1.0 the bar fills
        // the whole action row, whose width is this same metric.
        int width = (int) Math.floor(lm.getMetric(LayoutManager.LayoutID.DIALOG_ACTION_LAYOUT_WIDTH) * percentage);
        ((LinearLayout.LayoutParams) cp.mDownloadProgress.getLayoutParams()).width = width;
        // Changing the LayoutParams width alone does not resize the view, so a new layout pass is
        // requested.
        cp.mDownloadProgress.requestLayout();
    }

    /**
     * 建立 Layout 資源, 只有第一次會執行 Layout 的建立, 並且只創造資源不放入 mRoot 當中
     */
    public static void buildLayout(Context mContext, DialogComponent cp, boolean isAndroidDialog) {
        // Builds with no I2WDialogListener, so the OK and cancel clicks reach only cp.mListener.
        buildLayout(mContext, cp, isAndroidDialog, null);
    }

    /**
     * 建立 Layout 資源, 只有第一次會執行 Layout 的建立, 並且只創造資源不放入 mRoot 當中
     */
    public static void buildLayout(Context mContext, final DialogComponent cp,
                                   boolean isAndroidDialog, final I2WDialog.I2WDialogListener listener) {
        // The early return makes this safe to call on every show. The same views are reused, and
        // only adjustLayout changes them afterwards.
        if (cp.mLayout != null) {
            return;
        }

        LayoutManager lm = LayoutManager.getInstance();
        final AssetsManager am = AssetsManager.getInstance();
        try {

            // Both helpers are created empty. Only the TYPE 7 setup fills them and attaches them
            // as touch listeners.
            cp.okTouch = new Touch();
            cp.cancelTouch = new Touch();

            /**
             *  dialog 最外層
             */
            LayoutParams dialogLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            // The overlay fills its parent; the nested rule only centres it if the parent is
            // smaller.
            dialogLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            cp.mLayout = new RelativeLayout(mContext);
            // The 0xcc alpha byte gives about 80 percent opacity (204 of 255), which dims whatever
            // lies behind the dialog.
            cp.mLayout.setBackgroundColor(0xcc000000);
            // On Android, setOnClickListener makes a view clickable even when given null, so the
            // overlay takes taps and they do not reach views beneath it.
            cp.mLayout.setOnClickListener(null);
            cp.mLayout.setLayoutParams(dialogLayoutParams);

            // 0. contentwrapper
            LayoutParams contentWrapperParams = new RelativeLayout.LayoutParams(lm.getMetric(LayoutID.DIALOG_WIDTH), LayoutParams.WRAP_CONTENT);
            contentWrapperParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            // A transparent, centred holder for the content box. adjustLayout later reaches it as
            // mContent's parent and expects it to be a RelativeLayout.
            cp.contentWrapper = new RelativeLayout(mContext);
            cp.contentWrapper.setBackgroundColor(0x0);
            cp.contentWrapper.setLayoutParams(contentWrapperParams);

            // 1. content
            LayoutParams contentParams = new RelativeLayout.LayoutParams(lm.getMetric(LayoutID.DIALOG_WIDTH), LayoutParams.WRAP_CONTENT);
            contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            // The vertical column that stacks title, primary text, input, second sub-text, action
            // row and sub-text, in the order of the addView calls below.
            cp.mContent = new LinearLayout(mContext);
            cp.mContent.setId(lm.getMetric(LayoutID.DIALOG_LINERAR_CONTENT_ID));
            cp.mContent.setOrientation(LinearLayout.VERTICAL);
            // A nine-patch border, so the frame stretches to fit the content height without
            // distorting its corners.
            cp.mContent.setBackgroundDrawable(am.getThemeDrawable("dialog_border.9.png"));
            cp.mContent.setLayoutParams(contentParams);
            // The side and vertical paddings here are set again in adjustLayout on every show.
            cp.mContent.setPadding(
                    lm.getMetric(LayoutID.DIALOG_SIDE_PADDING),
                    lm.getMetric(LayoutID.DIALOG_VERTICAL_PADDING),
                    lm.getMetric(LayoutID.DIALOG_SIDE_PADDING),
                    lm.getMetric(LayoutID.DIALOG_VERTICAL_PADDING));

            // 1.0 title text
            LinearLayout.LayoutParams titleTextParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            // Spacing between title and body comes only from this margin, and it takes effect only
            // when the title is visible.
            titleTextParams.bottomMargin = lm.getMetric(LayoutID.DIALOG_VERTICAL_PADDING);

            // Centred white title, shown only when props contains TITLE.
            cp.mTitleText = new TextView(mContext);
            cp.mTitleText.setId(lm.getMetric(LayoutID.DIALOG_TITLE_TEXT));
            cp.mTitleText.setGravity(Gravity.CENTER_HORIZONTAL);
            cp.mTitleText.setTextColor(0xffffffff);
            cp.mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, lm.getMetric(LayoutID.DIALOG_TITLE_TEXT_SIZE));
            cp.mTitleText.setLayoutParams(titleTextParams);

            // 1.1 primary text
            LinearLayout.LayoutParams primaryTextParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            // Body text, shown only when props contains TEXT1.
            cp.mPrimaryText = new TextView(mContext);
            cp.mPrimaryText.setId(lm.getMetric(LayoutID.DIALOG_PRIMARY_TEXT_ID));
            cp.mPrimaryText.setTextColor(0xffffffff);
            cp.mPrimaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, lm.getMetric(LayoutID.DIALOG_FONT_TEXT_SIZE));
            cp.mPrimaryText.setLayoutParams(primaryTextParams);

            // 1.11 email edittext
            LayoutParams editTextParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, lm.getMetric(LayoutID.DIALOG_EDIT_EMAIL_LAYOUT_HEIGHT));

            // The layout params are RelativeLayout ones because this field's parent is
            // editTextArea, a RelativeLayout, not the LinearLayout column.
            cp.mEditText = new EditText(mContext);
            cp.mEditText.setId(lm.getMetric(LayoutID.DIALOG_EDITTEXT_ID));
            cp.mEditText.setTextColor(Color.parseColor("#888888"));
            cp.mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, lm.getMetric(LayoutID.DIALOG_EDIT_FONT_TEXT_SIZE));
            // Only left padding is set, keeping typed text clear of the left edge of the input-box
            // image.
            cp.mEditText.setPadding(lm.getMetric(LayoutID.DIALOG_EDIT_EMAIL_LEFT_NOR_PADDING), 0, 0, 0);
            // Single-line keeps the field at the fixed metric height instead of growing as the
            // text wraps.
            cp.mEditText.setSingleLine();
            cp.mEditText.setHintTextColor(Color.parseColor("#c2c2c2"));
            cp.mEditText.setLayoutParams(editTextParams);
            cp.mEditText.setBackgroundDrawable(am.getThemeDrawable("mail_input_box_at.png"));

            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            ll.topMargin = lm.getMetric(LayoutID.DIALOG_ELEMENT_VERTICAL_MARGIN);

            // Wraps the input field so it can be shown or hidden together with it as one row of
            // the column. Only TYPE 7 makes it visible.
            cp.editTextArea = new RelativeLayout(mContext);
            cp.editTextArea.setId(lm.getMetric(LayoutID.DIALOG_EDITTEXT_AREA_ID));
            cp.editTextArea.setLayoutParams(ll);

            // 1.2 action button
            LinearLayout.LayoutParams actionLayoutParams = new LinearLayout.LayoutParams(lm.getMetric(LayoutID.DIALOG_ACTION_LAYOUT_WIDTH), LayoutParams.WRAP_CONTENT);
            // Centred horizontally, with the same vertical gap as the other column elements. Its
            // width is the same metric that updateProgress scales.
            actionLayoutParams.topMargin = lm.getMetric(LayoutID.DIALOG_ELEMENT_VERTICAL_MARGIN);
            actionLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

            cp.mActionLayout = new LinearLayout(mContext);
            cp.mActionLayout.setId(lm.getMetric(LayoutID.DIALOG_ACTION_LAYOUT_ID));
            cp.mActionLayout.setOrientation(LinearLayout.HORIZONTAL);
            cp.mActionLayout.setLayoutParams(actionLayoutParams);

            // Width starts at zero and the buttons carry no layout weight, so each button stays
            // invisible in size until adjustLayout sets a width for the chosen TYPE.
            LinearLayout.LayoutParams actionButtonParams = new LinearLayout.LayoutParams(0, lm.getMetric(LayoutID.DIALOG_ACTION_LAYOUT_HEIGHT));

            cp.mActionButton = new ImageButton(mContext);
            cp.mActionButton.setId(lm.getMetric(LayoutID.DIALOG_OK_BUTTON_ID));
            cp.mActionButton.setBackgroundColor(0x00000000);
            cp.mActionButton.setPadding(0, 0, 0, 0);
            cp.mActionButton.setScaleType(ScaleType.FIT_XY);
            cp.mActionButton.setLayoutParams(actionButtonParams);
            // A click can notify two parties: the I2WDialogListener passed to buildLayout, then
            // the listener stored by show. Either or both may be absent.
            cp.mActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        Map<String, String> props = new HashMap<String, String>();
                        L.dd(" props " + cp.mEditText.getVisibility() + " " + cp.mEditText.getText().toString());
                        // The typed text is collected only while the input field is visible, as in
                        // TYPE 7, so other types pass an empty map to onOK.
                        if (cp.mEditText.getVisibility() == View.VISIBLE) {
                            props.put("mEditText", cp.mEditText.getText().toString());
                        }
                        // A disabled button gets no clicks on Android, so in TYPE 7 this runs only
                        // after the email check has enabled the button.
                        listener.onOK(props);
                    }
                    // Read at click time, not captured at build time, so it always reaches the
                    // listener from the latest show.
                    if (cp.mListener != null) {
                        cp.mListener.onOk();
                    }
                }
            });

            // Built the same way as the OK button, width zero until a TYPE that shows it sets one.
            LinearLayout.LayoutParams cancelButtonParams = new LinearLayout.LayoutParams(0, lm.getMetric(LayoutID.DIALOG_ACTION_LAYOUT_HEIGHT));

            cp.mCancelButton = new ImageButton(mContext);
            cp.mCancelButton.setId(lm.getMetric(LayoutID.DIALOG_CANCEL_BUTTON_ID));
            cp.mCancelButton.setBackgroundColor(0x00000000);
            cp.mCancelButton.setPadding(0, 0, 0, 0);
            cp.mCancelButton.setScaleType(ScaleType.FIT_XY);
            cp.mCancelButton.setLayoutParams(cancelButtonParams);
            // Mirrors the OK handler: the build-time listener first, then the one stored by show.
            // Clicking does not dismiss the overlay by itself.
            cp.mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No props are passed on cancel, even when the input field holds text.
                    if (listener != null) {
                        listener.onCancel();
                    }
                    if (cp.mListener != null) {
                        cp.mListener.onCancel();
                    }
                }
            });
            // Also zero-width at first. TYPE 3 keeps it at zero, and updateProgress grows it.
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(0, lm.getMetric(LayoutID.DIALOG_ACTION_LAYOUT_HEIGHT));

            // The blue nine-patch fill is drawn over the white track that TYPE 3 sets on the
            // action row.
            cp.mDownloadProgress = new ImageView(mContext);
            cp.mDownloadProgress.setId(lm.getMetric(LayoutID.DIALOG_DOWNLOAD_PROGRESS_ID));
            cp.mDownloadProgress.setImageDrawable(am.getThemeDrawable("download_blue.9.png"));
            cp.mDownloadProgress.setPadding(0, 0, 0, 0);
            cp.mDownloadProgress.setScaleType(ScaleType.FIT_XY);
            cp.mDownloadProgress.setLayoutParams(progressParams);

            // Row order is OK, cancel, progress. Under horizontal orientation the cancel button's
            // left margin sets the gap between the two buttons.
            cp.mActionLayout.addView(cp.mActionButton);
            cp.mActionLayout.addView(cp.mCancelButton);
            cp.mActionLayout.addView(cp.mDownloadProgress);

            // 1.3 sub text
            LinearLayout.LayoutParams subTextParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Sits below the action row. It shows TEXT2, while mSubText2 above the buttons shows
            // SUBTEXT.
            subTextParams.topMargin = lm.getMetric(LayoutID.DIALOG_ELEMENT_VERTICAL_MARGIN);
            cp.mSubText = new TextView(mContext);
            cp.mSubText.setId(lm.getMetric(LayoutID.DIALOG_SUB_TEXT_ID));
            cp.mSubText.setTextColor(0xffffffff);
            cp.mSubText.setTextSize(TypedValue.COMPLEX_UNIT_PX, lm.getMetric(LayoutID.DIALOG_SUBFONT_TEXT_SIZE));
            cp.mSubText.setLayoutParams(subTextParams);

            // 1.31 sub 2 text
            LinearLayout.LayoutParams subText2Params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Placed above the action row by the addView order below, and shown only when props
            // contains SUBTEXT.
            cp.mSubText2 = new TextView(mContext);
            cp.mSubText2.setId(lm.getMetric(LayoutID.DIALOG_SUB2_TEXT_ID));
            cp.mSubText2.setTextColor(0xffffffff);
            cp.mSubText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, lm.getMetric(LayoutID.DIALOG_SUBTEXT2_TEXT_SIZE));
            cp.mSubText2.setLayoutParams(subText2Params);

            // The order of these calls sets the top-to-bottom order of the column.
            cp.mContent.addView(cp.mTitleText);
            cp.mContent.addView(cp.mPrimaryText);
            cp.editTextArea.addView(cp.mEditText);
            cp.mContent.addView(cp.editTextArea);
            // Added after the input row and before the buttons.
            cp.mContent.addView(cp.mSubText2);
            cp.mContent.addView(cp.mActionLayout);
            cp.mContent.addView(cp.mSubText);

            // The content stays in its wrapper in every case, so mContent's parent is always a
            // RelativeLayout, as adjustLayout's cast expects.
            cp.contentWrapper.addView(cp.mContent);

            // When true, the wrapper is left out of the overlay, and the caller has to attach it
            // elsewhere. mLayout is still created, so later calls return early.
            if (!isAndroidDialog)
                cp.mLayout.addView(cp.contentWrapper);

        } catch (ClassCastException e) {
            // Errors are logged and swallowed. mLayout may already be set by then, so a later call
            // returns at once and does not rebuild the rest.
            L.e("get err %s", e, e.toString());
        } catch (Exception e) {
            L.e("get err %s", e, e.toString());
        }
    }

    /**
     * The I2WDialog takes type and listener through init and props through shows, so the same
     * window is reused across calls.
     */
    public void showI2WDialog(String type, final Map<String, String> props,
                              final OnDialogEventListener mListener) {
        initI2WDialog(type, mListener);
        i2wDialog.shows(props);
    }

    /**
     * Closes a showing I2WDialog, then reuses the existing instance, handing it this call's type
     * and listener.
     */
    private void initI2WDialog(final String type, final OnDialogEventListener mListener) {
        // A window that is still showing is closed before it is set up again for the new type.
        if ((i2wDialog != null) && (i2wDialog.isShowing())) {
            i2wDialog.dismiss();
        }

        // Created only once per Dialog object. Later calls reuse it with new arguments.
        if (i2wDialog == null) {
            // Looks up a style resource named listdialog in the host app's package. getIdentifier
            // returns 0 when no such style exists.
            int style = mContext.getResources().getIdentifier("listdialog", "style", mContext.getPackageName());
            i2wDialog = new I2WDialog(mContext, style);
        }

        // Runs on every call, whether the window was just created or reused.
        i2wDialog.init(type, mListener);

    }

    /**
     * Passes the component's views to the static version, so the same logic serves both this class
     * and callers that hold the views themselves.
     */
    private void adjustLayout(Map<String, String> props) {
        adjustLayout(props, cp.mLayout, cp.mContent, cp.mActionLayout,
                cp.mTitleText, cp.mPrimaryText, cp.mEditText, cp.mSubText, cp.mSubText2,
                cp.mActionButton, cp.mCancelButton, cp.mDownloadProgress, cp.editTextArea,
                cp.okTouch, cp.cancelTouch);
    }

    /**
     * 調整 Layout 裡面的內容
     */
    public static void adjustLayout(final Map<String, String> props,
                                    ViewGroup mLayout, LinearLayout mContent, LinearLayout mActionLayout,
                                    TextView mTitleText, TextView mPrimaryText, EditText mEditText, TextView mSubText,
                                    TextView mSubText2, final ImageButton mActionButton, final ImageButton mCancelButton, ImageView mDownloadProgress,
                                    RelativeLayout editTextArea, final Touch okTouch, Touch cancelTouch) {
        // Rebuilds the visible state from scratch on every call. Each part is hidden and reset
        // first, so nothing from an earlier TYPE carries over except what the branches below
        // overwrite.
        LayoutManager lm = LayoutManager.getInstance();
        final AssetsManager am = AssetsManager.getInstance();
        try {
            // The border image's cache entry is cleared before the image is fetched again, so each
            // adjust takes the drawable AssetsManager serves now for that name.
            am.clearCache("dialog_border.9.png");
            mContent.setBackgroundDrawable(am.getThemeDrawable("dialog_border.9.png"));

            mContent.setPadding(
                    lm.getMetric(LayoutID.DIALOG_SIDE_PADDING),
                    lm.getMetric(LayoutID.DIALOG_VERTICAL_PADDING),
                    lm.getMetric(LayoutID.DIALOG_SIDE_PADDING),
                    lm.getMetric(LayoutID.DIALOG_VERTICAL_PADDING));

            // Clears the white track that TYPE 3 puts on the action row.
            mActionLayout.setBackgroundColor(0x00000000);
            // Every element starts hidden. The text keys and TYPE branches below decide which ones
            // come back.
            mTitleText.setVisibility(View.GONE);
            mPrimaryText.setVisibility(View.GONE);
            editTextArea.setVisibility(View.GONE);
            mEditText.setVisibility(View.GONE);
            mSubText.setVisibility(View.GONE);
            mSubText2.setVisibility(View.GONE);
            mActionButton.setVisibility(View.GONE);
            // Re-enabled here because TYPE 7 may have disabled it on an earlier showing.
            mActionButton.setEnabled(true);
            mCancelButton.setVisibility(View.GONE);
            // The progress view may be null for callers of the static method that have none, so
            // every use is guarded.
            if (mDownloadProgress != null)
                mDownloadProgress.setVisibility(View.GONE);

            // The wrapper and the content both get fresh centred params sized to DIALOG_WIDTH. If
            // mContent's parent is not a RelativeLayout, the cast throws, the catch logs it, and
            // all later steps are skipped.
            LayoutParams contentWrapperParams = new RelativeLayout.LayoutParams(lm.getMetric(LayoutID.DIALOG_WIDTH), LayoutParams.WRAP_CONTENT);
            contentWrapperParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            ((RelativeLayout) mContent.getParent()).setBackgroundColor(0x0);
            ((RelativeLayout) mContent.getParent()).setLayoutParams(contentWrapperParams);

            // The top margin is reset to zero so the content stays centred in its wrapper.
            LayoutParams contentParams = new RelativeLayout.LayoutParams(lm.getMetric(LayoutID.DIALOG_WIDTH), LayoutParams.WRAP_CONTENT);
            contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            contentParams.topMargin = 0;
            mContent.setLayoutParams(contentParams);

            ((LinearLayout.LayoutParams) mCancelButton.getLayoutParams()).topMargin = 0;
            ((LinearLayout.LayoutParams) mCancelButton.getLayoutParams()).leftMargin = 0;
            ((LinearLayout.LayoutParams) mActionLayout.getLayoutParams()).topMargin = lm.getMetric(LayoutID.DIALOG_ELEMENT_VERTICAL_MARGIN);
            ((LinearLayout.LayoutParams) mActionLayout.getLayoutParams()).height = LayoutParams.WRAP_CONTENT;

            //edittext init
            mEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });


            // Text values go through Html.fromHtml, so they may carry simple HTML markup. Each
            // text view appears only when its key is present.
            if (props.containsKey("TEXT1")) {
                mPrimaryText.setVisibility(View.VISIBLE);
                mPrimaryText.setText(Html.fromHtml(props.get("TEXT1")));
            }
            // TEXT2 goes to the view below the buttons.
            if (props.containsKey("TEXT2")) {
                mSubText.setText(Html.fromHtml(props.get("TEXT2")));
                mSubText.setVisibility(View.VISIBLE);
            }
            if (props.containsKey("TITLE")) {
                mTitleText.setText(Html.fromHtml(props.get("TITLE")));
                mTitleText.setVisibility(View.VISIBLE);
            }
            // SUBTEXT goes to the view above the buttons.
            if (props.containsKey("SUBTEXT")) {
                mSubText2.setText(Html.fromHtml(props.get("SUBTEXT")));
                mSubText2.setVisibility(View.VISIBLE);
            }

            // TYPE must be present. If it is missing, get returns null, equals throws, the catch
            // logs it, and the overlay shows only the texts with no buttons. An unknown TYPE shows
            // the texts alone too.
            if (props.get("TYPE").equals("0")) {
                mActionButton.setVisibility(View.VISIBLE);
                // =================== OK ACTION STYLES ====================
                final String NORMAL_IMAGE = props.get("OK_ACTION_NORMAL_IMAGE");
                final String ACTIVE_IMAGE = props.get("OK_ACTION_ACTIVE_IMAGE");
                mActionButton.setImageDrawable(am.getThemeDrawable(NORMAL_IMAGE));
                // Swaps to the active image on press and back on release or cancel. Returning
                // false leaves the event to the button, so its click still fires.
                mActionButton.setOnTouchListener(new android.view.View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mActionButton.setImageDrawable(am.getThemeDrawable(ACTIVE_IMAGE));
                        } else if (event.getAction() == MotionEvent.ACTION_UP
                                || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            mActionButton.setImageDrawable(am.getThemeDrawable(NORMAL_IMAGE));
                        }
                        // The normal image was set just before this listener, and the next adjust
                        // replaces the listener.
                        return false;
                    }
                });
                ((LinearLayout.LayoutParams) mActionLayout.getLayoutParams()).height = lm.getMetric(LayoutID.DIALOG_ACTION_LAYOUT_HEIGHT);
                ((LinearLayout.LayoutParams) mActionButton.getLayoutParams()).width = lm.getMetric(LayoutID.DIALOG_TYPE0_OK_BUTTON_WIDTH);
            } else if (props.get("TYPE").equals("1")) {
                // TYPE 1 uses OK and cancel side by side, each with its own width metric, and a
                // fixed row height.
                mActionButton.setVisibility(View.VISIBLE);
                mCancelButton.setVisibility(View.VISIBLE);
                // =================== OK ACTION STYLES ====================
                final String OK_NORMAL_IMAGE = props.get("OK_ACTION_NORMAL_IMAGE");
                final String OK_ACTIVE_IMAGE = props.get("OK_ACTION_ACTIVE_IMAGE");
                mActionButton.setImageDrawable(am.getThemeDrawable(OK_NORMAL_IMAGE));
                mActionButton.setOnTouchListener(new android.view.View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mActionButton.setImageDrawable(am.getThemeDrawable(OK_ACTIVE_IMAGE));
                        } else if (event.getAction() == MotionEvent.ACTION_UP
                                || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            mActionButton.setImageDrawable(am.getThemeDrawable(OK_NORMAL_IMAGE));
                        }

                        return false;
                    }
                });
                // =================== CANCEL ACTION STYLES ====================
                final String CANCEL_NORMAL_IMAGE = props.get("CANCEL_ACTION_NORMAL_IMAGE");
                final String CANCEL_ACTIVE_IMAGE = props.get("CANCEL_ACTION_ACTIVE_IMAGE");
                mCancelButton.setImageDrawable(am.getThemeDrawable(CANCEL_NORMAL_IMAGE));
                mCancelButton.setOnTouchListener(new android.view.View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mCancelButton.setImageDrawable(am.getThemeDrawable(CANCEL_ACTIVE_IMAGE));
                        } else if (event.getAction() == MotionEvent.ACTION_UP
                                || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            mCancelButton.setImageDrawable(am.getThemeDrawable(CANCEL_NORMAL_IMAGE));
                        }
                        return false;
                    }
                });
                // Orientation is set here because TYPE 4 and TYPE 6 switch the row to vertical.
                mActionLayout.setOrientation(LinearLayout.HORIZONTAL);
                ((LinearLayout.LayoutParams) mActionButton.getLayoutParams()).width = lm.getMetric(LayoutID.DIALOG_TYPE1_OK_BUTTON_WIDTH);
                ((LinearLayout.LayoutParams) mCancelButton.getLayoutParams()).width = lm.getMetric(LayoutID.DIALOG_TYPE1_CANCEL_BUTTON_WIDTH);
                ((LinearLayout.LayoutParams) mActionLayout.getLayoutParams()).height = lm.getMetric(LayoutID.DIALOG_ACTION_LAYOUT_HEIGHT);
                ((LinearLayout.LayoutParams) mCancelButton.getLayoutParams()).leftMargin = lm.getMetric(LayoutID.DIALOG_BUTTON_MARGIN);
            } else if (props.get("TYPE").equals("2")) {
                // TYPE 2 matches TYPE 1 but uses its own width metrics and leaves the row height
                // at WRAP_CONTENT from the reset.
                mActionButton.setVisibility(View.VISIBLE);
                mCancelButton.setVisibility(View.VISIBLE);
                // =================== OK ACTION STYLES ====================
                final String NORMAL_IMAGE = props.get("OK_ACTION_NORMAL_IMAGE");
                final String ACTIVE_IMAGE = props.get("OK_ACTION_ACTIVE_IMAGE");
                mActionButton.setImageDrawable(am.getThemeDrawable(NORMAL_IMAGE));
                mActionButton.setOnTouchListener(new android.view.View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mActionButton.setImageDrawable(am.getThemeDrawable(ACTIVE_IMAGE));
                        } else if (event.getAction() == MotionEvent.ACTION_UP
                                || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            mActionButton.setImageDrawable(am.getThemeDrawable(NORMAL_IMAGE));
                        }
                        return false;
                    }
                });
                // =================== CANCEL ACTION STYLES ====================
                final String CANCEL_NORMAL_IMAGE = props.get("CANCEL_ACTION_NORMAL_IMAGE");
                final String CANCEL_ACTIVE_IMAGE = props.get("CANCEL_ACTION_ACTIVE_IMAGE");
                mCancelButton.setImageDrawable(am.getThemeDrawable(CANCEL_NORMAL_IMAGE));
                mCancelButton.setOnTouchListener(new android.view.View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mCancelButton.setImageDrawable(am.getThemeDrawable(CANCEL_ACTIVE_IMAGE));
                        } else if (event.getAction() == MotionEvent.ACTION_UP
                                || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            mCancelButton.setImageDrawable(am.getThemeDrawable(CANCEL_NORMAL_IMAGE));
                        }
                        return false;
                    }
                });
                // No row height is set, so the row sizes itself to the buttons' fixed metric
                // height.
                mActionLayout.setOrientation(LinearLayout.HORIZONTAL);
                ((LinearLayout.LayoutParams) mActionButton.getLayoutParams()).width = lm.getMetric(LayoutID.DIALOG_TYPE2_OK_BUTTON_WIDTH);
                ((LinearLayout.LayoutParams) mCancelButton.getLayoutParams()).width = lm.getMetric(LayoutID.DIALOG_TYPE2_CANCEL_BUTTON_WIDTH);
                ((LinearLayout.LayoutParams) mCancelButton.getLayoutParams()).leftMargin = lm.getMetric(LayoutID.DIALOG_BUTTON_MARGIN);
            } else if (props.get("TYPE").equals("3")) {
                // TYPE 3 is a progress bar with no buttons. The white track fills the row, and the
                // blue fill starts at zero width until updateProgress is called.
                if (mDownloadProgress != null)
                    mDownloadProgress.setVisibility(View.VISIBLE);
                // The reset at the top clears this background when a later show uses another TYPE.
                mActionLayout.setBackgroundDrawable(am.getThemeDrawable("download_white.9.png"));
                mActionLayout.setOrientation(LinearLayout.HORIZONTAL);
                ((LinearLayout.LayoutParams) mActionLayout.getLayoutParams()).height = lm.getMetric(LayoutID.DIALOG_TYPE3_ACTION_LAYOUT_HEIGHT);
                // Starting from zero, a reused dialog shows no old progress before the first
                // update.
                if (mDownloadProgress != null)
                    ((LinearLayout.LayoutParams) mDownloadProgress.getLayoutParams()).width = 0;
            } else if (props.get("TYPE").equals("4")) {
                // TYPE 4 stacks the two buttons vertically at one shared width, with the button
                // margin as a gap above cancel.
                mActionButton.setVisibility(View.VISIBLE);
                mCancelButton.setVisibility(View.VISIBLE);
                // =================== OK ACTION STYLES ====================
                final String NORMAL_IMAGE = props.get("OK_ACTION_NORMAL_IMAGE");
                final String ACTIVE_IMAGE = props.get("OK_ACTION_ACTIVE_IMAGE");
                mActionButton.setImageDrawable(am.getThemeDrawable(NORMAL_IMAGE));
                mActionButton.setOnTouchListener(new android.view.View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mActionButton.setImageDrawable(am.getThemeDrawable(ACTIVE_IMAGE));
                        } else if (event.getAction() == MotionEvent.ACTION_UP
                                || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            mActionButton.setImageDrawable(am.getThemeDrawable(NORMAL_IMAGE));
                        }
                        return false;
                    }
                });
                // =================== CANCEL ACTION STYLES ====================
                final String CANCEL_NORMAL_IMAGE = props.get("CANCEL_ACTION_NORMAL_IMAGE");
                final String CANCEL_ACTIVE_IMAGE = props.get("CANCEL_ACTION_ACTIVE_IMAGE");
                mCancelButton.setImageDrawable(am.getThemeDrawable(CANCEL_NORMAL_IMAGE));
                mCancelButton.setOnTouchListener(new android.view.View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mCancelButton.setImageDrawable(am.getThemeDrawable(CANCEL_ACTIVE_IMAGE));
                        } else if (event.getAction() == MotionEvent.ACTION_UP
                                || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            mCancelButton.setImageDrawable(am.getThemeDrawable(CANCEL_NORMAL_IMAGE));
                        }
                        return false;
                    }
                });
                // The topMargin here is cleared by the reset on the next adjust, and the
                // leftMargin the horizontal types set is cleared in the same way.
                mActionLayout.setOrientation(LinearLayout.VERTICAL);
                ((LinearLayout.LayoutParams) mActionButton.getLayoutParams()).width = lm.getMetric(LayoutID.DIALOG_TYPE4_BUTTON_WIDTH);
                ((LinearLayout.LayoutParams) mCancelButton.getLayoutParams()).width = lm.getMetric(LayoutID.DIALOG_TYPE4_BUTTON_WIDTH);
                ((LinearLayout.LayoutParams) mCancelButton.getLayoutParams()).topMargin = lm.getMetric(LayoutID.DIALOG_BUTTON_MARGIN);
            } else if (props.get("TYPE").equals("5")) {
                // TYPE 5 is side by side, with both buttons sized by the TYPE 1 OK width metric.
                mActionButton.setVisibility(View.VISIBLE);
                mCancelButton.setVisibility(View.VISIBLE);
                // =================== OK ACTION STYLES ====================
                final String NORMAL_IMAGE = props.get("OK_ACTION_NORMAL_IMAGE");
                final String ACTIVE_IMAGE = props.get("OK_ACTION_ACTIVE_IMAGE");
                mActionButton.setImageDrawable(am.getThemeDrawable(NORMAL_IMAGE));
                mActionButton.setOnTouchListener(new android.view.View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mActionButton.setImageDrawable(am.getThemeDrawable(ACTIVE_IMAGE));
                        } else if (event.getAction() == MotionEvent.ACTION_UP
                                || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            mActionButton.setImageDrawable(am.getThemeDrawable(NORMAL_IMAGE));
                        }
                        return false;
                    }
                });
                // =================== CANCEL ACTION STYLES ====================
                final String CANCEL_NORMAL_IMAGE = props.get("CANCEL_ACTION_NORMAL_IMAGE");
                final String CANCEL_ACTIVE_IMAGE = props.get("CANCEL_ACTION_ACTIVE_IMAGE");
                mCancelButton.setImageDrawable(am.getThemeDrawable(CANCEL_NORMAL_IMAGE));
                mCancelButton.setOnTouchListener(new android.view.View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mCancelButton.setImageDrawable(am.getThemeDrawable(CANCEL_ACTIVE_IMAGE));
                        } else if (event.getAction() == MotionEvent.ACTION_UP
                                || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            mCancelButton.setImageDrawable(am.getThemeDrawable(CANCEL_NORMAL_IMAGE));
                        }
                        return false;
                    }
                });
                // The row height stays WRAP_CONTENT from the reset.
                mActionLayout.setOrientation(LinearLayout.HORIZONTAL);
                ((LinearLayout.LayoutParams) mActionButton.getLayoutParams()).width = lm.getMetric(LayoutID.DIALOG_TYPE1_OK_BUTTON_WIDTH);
                ((LinearLayout.LayoutParams) mCancelButton.getLayoutParams()).width = lm.getMetric(LayoutID.DIALOG_TYPE1_OK_BUTTON_WIDTH);
                ((LinearLayout.LayoutParams) mCancelButton.getLayoutParams()).leftMargin = lm.getMetric(LayoutID.DIALOG_BUTTON_MARGIN);
            } else if (props.get("TYPE").equals("6")) {
                // TYPE 6 is a single OK button in a vertical row, sized by the TYPE 4 width
                // metric.
                mActionButton.setVisibility(View.VISIBLE);
                // =================== OK ACTION STYLES ====================
                final String NORMAL_IMAGE = props.get("OK_ACTION_NORMAL_IMAGE");
                final String ACTIVE_IMAGE = props.get("OK_ACTION_ACTIVE_IMAGE");
                mActionButton.setImageDrawable(am.getThemeDrawable(NORMAL_IMAGE));
                mActionButton.setOnTouchListener(new android.view.View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mActionButton.setImageDrawable(am.getThemeDrawable(ACTIVE_IMAGE));
                        } else if (event.getAction() == MotionEvent.ACTION_UP
                                || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            mActionButton.setImageDrawable(am.getThemeDrawable(NORMAL_IMAGE));
                        }
                        return false;
                    }
                });
                // Only the OK button is shown, so orientation affects just its position.
                mActionLayout.setOrientation(LinearLayout.VERTICAL);
                ((LinearLayout.LayoutParams) mActionButton.getLayoutParams()).width = lm.getMetric(LayoutID.DIALOG_TYPE4_BUTTON_WIDTH);
            } else if (props.get("TYPE").equals("7")) {
                // 輸入信箱窗
                editTextArea.setVisibility(View.VISIBLE);
                // TYPE 7 asks for an email. The OK button is enabled only while the text passes
                // StringTool.isRegularEmail, and its normal image switches between the enabled and
                // disabled names to match.
                mEditText.setVisibility(View.VISIBLE);
                mActionButton.setVisibility(View.VISIBLE);
                mCancelButton.setVisibility(View.VISIBLE);
                // =================== OK ACTION STYLES ====================
                final String NORMAL_IMAGE = props.get("OK_ACTION_NORMAL_IMAGE");
                final String ACTIVE_IMAGE = props.get("OK_ACTION_ACTIVE_IMAGE");
                final String NON_OK_ACTION_NORMAL_IMAGE = props.get("NON_OK_ACTION_NORMAL_IMAGE");

                // TEXT1_HINT is required for this type. Without it, toString on null throws, the
                // catch logs it, and the remaining setup is skipped.
                mEditText.setHint(props.get("TEXT1_HINT").toString());
                // The email variation and no-suggestions flag tune the soft keyboard for address
                // entry.
                mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                // Starts as the enabled image and is replaced below when the saved email fails the
                // check.
                String NOW_NORMAL_IMAGE = NORMAL_IMAGE;

                //editText的初始化
                String email = PrefManager.getInstance().getEmail();

                // The saved email decides the starting state. An invalid one leaves the button
                // disabled, with the disabled image. A non-empty invalid value is still prefilled,
                // so the user can correct it.
                if (!StringTool.isRegularEmail(email)) {
                    L.dd("非正確email " + email);
                    NOW_NORMAL_IMAGE = NON_OK_ACTION_NORMAL_IMAGE;
                    mActionButton.setEnabled(false);
                    // An empty or null saved value leaves the field as it was, so the hint can
                    // show when it is empty.
                    if (!StringTool.isNullEmpty(email)) {
                        mEditText.setText(email);
                    }
                } else {
                    L.dd("正確email " + email);
                    // A valid saved email is prefilled and the button enabled at once, so the user
                    // can confirm without typing.
                    NOW_NORMAL_IMAGE = NORMAL_IMAGE;
                    mActionButton.setEnabled(true);
                    mEditText.setText(email);
                }

                // This watcher is added after the prefill above, so that setText does not run it.
                // The initial image and enabled state are set explicitly instead. It replaces the
                // one an earlier showing added, kept in the tag.
                if (mEditText.getTag() instanceof TextWatcher) {
                    // The earlier watcher is found through the tag, because EditText offers no way
                    // to list the watchers it holds.
                    mEditText.removeTextChangedListener((TextWatcher) mEditText.getTag());
                }
                TextWatcher emailWatcher = new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Runs after each edit and decides on the whole current text, not on the
                        // changed part.
                        String text = s.toString();
                        String nowNor = NON_OK_ACTION_NORMAL_IMAGE;
                        // Example: text that fails the check disables the button and shows the
                        // non-OK image. When an edit makes it pass, the button is enabled and the
                        // normal OK image comes back.
                        if (StringTool.isRegularEmail(text)) {
                            nowNor = NORMAL_IMAGE;
                            mActionButton.setEnabled(true);
                        } else {
                            nowNor = NON_OK_ACTION_NORMAL_IMAGE;
                            mActionButton.setEnabled(false);
                        }

                        // The image changes at once, and okTouch.normal is updated so a later
                        // release restores the right image, not the one from when the dialog
                        // opened.
                        mActionButton.setImageDrawable(am.getThemeDrawable(nowNor));
                        okTouch.normal = nowNor;
                        // Sets the same shared Touch object again. That object's fields already
                        // hold the current images.
                        mActionButton.setOnTouchListener(okTouch);
                    }
                };
                // Stored in the tag so the next TYPE 7 showing can remove it before adding its
                // own.
                mEditText.addTextChangedListener(emailWatcher);
                mEditText.setTag(emailWatcher);

                // Sets the starting image directly, because the watcher was not attached when the
                // field was prefilled.
                mActionButton.setImageDrawable(am.getThemeDrawable(NOW_NORMAL_IMAGE));
                // Type 7 uses the shared Touch objects, not anonymous listeners, so the watcher
                // can change the normal image in place later.
                okTouch.active = ACTIVE_IMAGE;
                okTouch.normal = NOW_NORMAL_IMAGE;
                okTouch.btn = mActionButton;
                mActionButton.setOnTouchListener(okTouch);

                // =================== CANCEL ACTION STYLES ====================
                final String CANCEL_NORMAL_IMAGE = props.get("CANCEL_ACTION_NORMAL_IMAGE");
                final String CANCEL_ACTIVE_IMAGE = props.get("CANCEL_ACTION_ACTIVE_IMAGE");
                // The cancel button uses the shared cancelTouch with fixed images, so its look
                // does not depend on the email check.
                mCancelButton.setImageDrawable(am.getThemeDrawable(CANCEL_NORMAL_IMAGE));
                cancelTouch.active = CANCEL_ACTIVE_IMAGE;
                cancelTouch.normal = CANCEL_NORMAL_IMAGE;
                cancelTouch.btn = mCancelButton;
                mCancelButton.setOnTouchListener(cancelTouch);

                // Same sizing as TYPE 1: two side-by-side buttons with their own width metrics, a
                // fixed row height, and a left margin on cancel.
                mActionLayout.setOrientation(LinearLayout.HORIZONTAL);
                ((LinearLayout.LayoutParams) mActionButton.getLayoutParams()).width = lm.getMetric(LayoutID.DIALOG_TYPE1_OK_BUTTON_WIDTH);
                ((LinearLayout.LayoutParams) mCancelButton.getLayoutParams()).width = lm.getMetric(LayoutID.DIALOG_TYPE1_CANCEL_BUTTON_WIDTH);
                ((LinearLayout.LayoutParams) mActionLayout.getLayoutParams()).height = lm.getMetric(LayoutID.DIALOG_ACTION_LAYOUT_HEIGHT);
                ((LinearLayout.LayoutParams) mCancelButton.getLayoutParams()).leftMargin = lm.getMetric(LayoutID.DIALOG_BUTTON_MARGIN);
            }

            // One redraw request after all the visibility and size changes, not one per view.
            mLayout.invalidate();
        } catch (ClassCastException e) {
            // Both catches only log, so a failed adjust leaves the views as far as they were
            // configured, with the dialog still shown.
            L.e("get err %s", e, e.toString());
        } catch (Exception e) {
            // This also catches a missing TYPE or TEXT1_HINT, which end here as
            // NullPointerExceptions.
            L.e("get err %s", e, e.toString());
        }
    }

    /**
     * A touch listener whose image names and target button can be changed after it is attached.
     * Adjust and the email watcher change them in place, and the button reads the new values on
     * its next touch.
     */
    public static class Touch implements View.OnTouchListener {
        /**
         * The button whose image is swapped. It can differ from the view passed to onTouch, but
         * adjustLayout sets it to that same button.
         */
        public ImageButton btn = null;
        public String active = null;
        public String normal = null;
        /**
         * Fetched when the object is created, and used for every image lookup it makes.
         */
        AssetsManager am = AssetsManager.getInstance();

        public Touch() {
        }

        /**
         * Sets only the button. Both image names must still be set before touches have any effect.
         */
        public Touch(ImageButton btn) {
            this.btn = btn;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Does nothing until the button and both image names are set. A Touch left empty, as
            // for non-7 types, stays inert.
            if (StringTool.isNullEmpty(active) || StringTool.isNullEmpty(normal) || btn == null) {
                return false;
            }

            // Press shows the active image. Release or cancel restores whichever normal image is
            // current.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                btn.setImageDrawable(am.getThemeDrawable(active));
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                btn.setImageDrawable(am.getThemeDrawable(normal));
            }

            // Always returns false, so the button's own touch handling and click still run after
            // the image swap.
            return false;
        }
    }
}
