/*
 * Builds an ad-home page entirely in code: one RelativeLayout holding wallpaper, a three-button
 * bottom panel, a welcome banner and an unclaimed-rewards list. It switches among Welcome,
 * Unclaimed and Normal home states using DataManager's data. Buttons stack sub-pages (store,
 * points history, about, products, music, ringtones) on the same layout, and mViewState records
 * the top one so back presses, lifecycle calls and unclaim events can unwind them. Ringtone
 * redemption runs an AsyncTask that resumes partial MP3 files with an HTTP Range request,
 * registers the file in MediaStore and then redeems it. Call order matters: onAttach registers the
 * page listener, onCreateView builds or reuses the root, and resetView creates the shared Dialog
 * that every prompt method later fills.
 */
package com.torrobex.sdk.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.I2WAdActivity;
import com.torrobex.sdk.I2WAdEventDelegate;
import com.torrobex.sdk.I2WAdEventDelegate.I2WAdPageEventListener;
import com.torrobex.sdk.I2WConfig;
import com.torrobex.sdk.I2WUserDataManager;
import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.manager.CMSManager;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.manager.FileManager;
import com.torrobex.sdk.manager.PrefManager;
import com.torrobex.sdk.model.AboutCategoryRecord;
import com.torrobex.sdk.model.AboutItemRecord;
import com.torrobex.sdk.model.CategoryRecord;
import com.torrobex.sdk.model.MusicCategoryRecord;
import com.torrobex.sdk.model.PointsRecord;
import com.torrobex.sdk.model.ProductRecord;
import com.torrobex.sdk.model.RingtoneRecord;
import com.torrobex.sdk.model.UnclaimedRecord;
import com.torrobex.sdk.ui.Dialog.OnDialogEventListener;
import com.torrobex.sdk.ui.LayoutManager.LayoutID;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.StringTool;
import com.torrobex.sdk.utility.SystemTool;
import com.torrobex.sdk.utility.UITracker;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdHomeFragment extends Fragment {
    public static final String TAG = "black";

    /**
     * Ids given to views created in code so the builders can find an existing view with
     * findViewById and skip creating it again; each value must stay distinct within mMainLayout,
     * or a lookup can return the wrong view and the cast that follows can fail.
     */
    private static final int VIEW_ID_WALLPAPER_TOP = 1000;
    private static final int VIEW_ID_WALLPAPER_BOTTOM = 1001;
    private static final int VIEW_ID_BOTTOM_PANEL = 1002;
    private static final int VIEW_ID_STORE_BUTTON = 1003;
    private static final int VIEW_ID_MYPOINTS_BUTTON = 1004;
    private static final int VIEW_ID_ABOUT_BUTTON = 1005;
    private static final int VIEW_ID_MYPOINTS_LAYOUT = 1006;
    private static final int VIEW_ID_STORE_LAYOUT = 1007;
    private static final int VIEW_ID_PRODUCT_LIST_LAYOUT = 1008;
    private static final int VIEW_ID_PRODUCT_DETAIL_LAYOUT = 1009;
    private static final int VIEW_ID_MUSIC_CATEGORY_LAYOUT = 1010;
    private static final int VIEW_ID_RINGTONE_LIST_LAYOUT = 1011;
    private static final int VIEW_ID_RINGTONE_DETAIL_LAYOUT =  1012;
    private static final int VIEW_ID_ABOUT_LAYOUT = 1013;
    private static final int VIEW_ID_ABOUT_ITEM_LAYOUT = 1014;
    private static final int VIEW_ID_ABOUT_SIMPLE_LAYOUT = 1015;
    private static final int VIEW_ID_FIRST_CLAIM_INDICATOR = 1016;
    private static final int VIEW_ID_CLAIME_LAYOUT = 1017;
    private static final int VIEW_ID_CLAIM_INFO = 1110;
    private static final int VIEW_ID_CLAIM_BUTTON = 1111;
    private static final int VIEW_ID_WELCOME_LAYOUT = 1112;
    private static final int VIEW_ID_UNCLAIM_LAYOUT = 1113;
    private static final int VIEW_ID_WELCOME_NUMB = 1114;
    private static final int VIEW_ID_WELCOME_NUMA = 1115;
    private static final int VIEW_ID_WELCOME_PLUS = 1116;

    /**
     * decideState never returns Unknown, so Unknown only marks a fragment whose view has not been
     * built yet, before resetView or changeView first assigns mState.
     */
    private enum HomeState {
        Unknown, Welcome, Unclaimed, Normal
    }

    /**
     * Names the page on top of the stack; each show method sets it and each hide method sets it
     * back to the parent page, which is what onBackPressed and onShowUnclaim switch on.
     */
    private enum ViewState {
        Home, About, AboutItem, AboutSimple, MyPoints, Category, MusicCategory,
        Ringtone , RingtoneDetail, ProductList, ProductDetail
    }

    /**
     * Set only in onAttach from the hosting activity; it stays null if the activity is not an
     * I2WAdActivity, because the failed cast is caught there.
     */
    private I2WAdEventDelegate mDelegate;
    /**
     * This page's position, read from the arguments in onCreateView and compared with nowIdx to
     * decide whether to build the content now or later.
     */
    private int mIndex;
    /**
     * Index of the page on screen when the fragment was made; it is written straight into the
     * field rather than the arguments Bundle, so a fragment created by the framework's no-argument
     * constructor has 0 here.
     */
    private int nowIdx=0;
    private HomeState mState;
    private ViewState mViewState;
    /**
     * Lets onStart skip the profile sync on the first start, since onCreateView has just chosen
     * the state from the same data.
     */
    private boolean mIsFirstInit = true;
    private UnclaimedListAdapter mUnclaimsAdapter = null;

    private ListView mUnclaimedList = null;
    private TextView mUnclaimInfo = null;
    private TextView mUnclaimButton = null;
    private RelativeLayout claimLayout = null;
    /**
     * True only while the listener's onBackPressed runs, so a dialog's onCancel can tell a
     * back-key cancel from a button press.
     */
    private boolean mProcessingBackKey = false;
    /**
     * One Dialog shared by every prompt; DialogHelper.buildDialog refills it for each type. It is
     * created once in resetView, so prompt methods assume the view was built first.
     */
    private Dialog mDialog = null;
    /**
     * Bound to the looper of the thread that constructs the fragment; it runs the deferred CreateV
     * build and posts the network-error dialog.
     */
    Handler handler = new Handler();
    /**
     * Made fresh in each onCreateView and posted on handler when the page is not the current one.
     */
    CreateV createV = null;
    private RelativeLayout mMainLayout;
    /**
     * Weak link to the built root, letting buildView reuse it across onCreateView calls without
     * holding it alive.
     */
    protected WeakReference<RelativeLayout> mRootView;

    /**
     * The page index goes into the arguments, which onCreateView requires; nowIdx is set directly
     * on the new object.
     */
    public static AdHomeFragment newInstance(int index, int nowIdx){
        AdHomeFragment fragment = new AdHomeFragment();
        Bundle b = new Bundle();
        b.putInt("INDEX", index);
        fragment.setArguments(b);
        fragment.nowIdx=nowIdx;
        return fragment;
    }

    /**
     * Starts in HomeState.Unknown with the Home page on top, so the first changeView has no old
     * panel to dismiss.
     */
    public AdHomeFragment() {
        mState = HomeState.Unknown;
        mViewState = ViewState.Home;
    }

    /**
     * Registers mPageEventListener with the activity's delegate; every event from the activity
     * reaches this fragment through that listener.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            I2WAdActivity act = (I2WAdActivity) activity;
            mDelegate = act.getDelegate();
            mDelegate.setOnPageEventListener(mPageEventListener);
        } catch (Exception e) {
            L.e("[AdHomeFragment] Exception at onAttach : %s", e.toString());
        }
    }

    /**
     * Reads the page index, so getArguments must be non-null and the fragment must come from
     * newInstance. The home state is chosen from current data before the view is built or reused.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedState) {
        mIndex = getArguments().getInt("INDEX");
        createV = new CreateV();
        HomeState newState = decideState();
        return buildView(newState);
    }

    /**
     * Pending unclaimed rewards outrank the first-ad welcome, so a user with both sees the
     * Unclaimed home.
     */
    private HomeState decideState() {
        DataManager dm = DataManager.getInstance();

        if (dm.hasUnclaims()) {
            return HomeState.Unclaimed;
        } else if (dm.getIsFirstAD()) {
            return HomeState.Welcome;
        } else {
            return HomeState.Normal;
        }
    }

    /**
     * On later starts, only when external storage is available, it resyncs profiles and re-decides
     * the state.
     */
    @Override
    public void onStart() {
        L.dd("");
        super.onStart();

        if ((!mIsFirstInit) && (SystemTool.isExternalStorageAvailable())) {
            DataManager dm = DataManager.getInstance();
            dm.syncProfiles();

            HomeState newState = decideState();

            L.dd("newState[" + newState + "]mState[" + mState + "]");

            // Unclaimed is always refreshed, even when already shown, because the count, points
            // and list may have changed; other states are redrawn only when they differ from
            // mState.
            if (newState == HomeState.Unclaimed) {
                updateUnclaimView();
            } else if (mState != newState) {
                changeView(newState, false);
            }
        }

        mIsFirstInit = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each builder checks for its view id first, so calling this again only updates images and
     * visibility. It returns at once if the fragment is detached, because every builder needs
     * getActivity() for new views.
     */
    public void resetView(HomeState state) {
        L.dd("state[" + state + "]");
        try {
            if (this.getActivity() == null) {
                return;
            }

            buildWallpaper(state);
            buildWelcomeView();
            buildUnclaimedView();

            switch (state) {
                case Welcome:
                    // Shows the welcome panel without a fade; any other state leaves it GONE as
                    // built.
                    showView(VIEW_ID_WELCOME_LAYOUT, true);
                    break;
                case Unclaimed:
                    showUnclaimLayout();
                    break;
                default:
                    break;
            }
            buildBottomPanel(state);
            // Created once on the first build and reused for every later reset and prompt.
            if (mDialog == null){
                mDialog = new Dialog(getActivity(), mMainLayout);
            }
            // mState is set before the swipe starts, so a later changeView knows which panel to
            // dismiss.
            mState = state;
            if (state == HomeState.Welcome){
                // Starts the shimmer loop 300 ms after the welcome panel is shown; mSwipeAnim
                // keeps reposting itself while mSwipeRunning is true.
                mAnimationHandler.postDelayed(mSwipeAnim, 300);
            }
            CornerMaskHelper.applyCornerMask(getActivity(), mMainLayout);
            // Saved so the next onCreateView reuses this tree instead of rebuilding it.
            mRootView = new WeakReference<RelativeLayout>(mMainLayout);
        } catch (RuntimeException e){
            if (I2WConfig.DEBUG_MODE) {
                L.e("", e);
            }
        } catch (Exception e) {
            if (I2WConfig.DEBUG_MODE) {
                L.e("", e);
            }
        }
    }

    /**
     * If the weakly held root still exists it is detached from its old parent, since a view can
     * have only one parent and the new container will add it. Otherwise the empty root is built
     * and filled now or later.
     */
    private View buildView(HomeState state){
        RelativeLayout layout = (mRootView == null) ? null : mRootView.get();
        if (layout == null){
            buildMainLayout();
            createV.state=state;
            // Removes a CreateV posted by an earlier onCreateView, so the content is not built
            // twice.
            handler.removeCallbacks(createV);
            // pages other than the current one are built later
            if (nowIdx!=mIndex){
                // Example: page 2 while page 0 is shown returns the empty root now and fills it
                // 500 ms later, spreading the build cost away from the visible page.
                handler.postDelayed(createV, 500);
                return mMainLayout;
            }else{
                resetView(state);
            }
        } else {
            // The reused root still has its children, so no resetView runs on this path.
            ViewParent parent = layout.getParent();
            if (parent != null){
                if (parent instanceof ViewGroup) {
                    ((ViewGroup)parent).removeView(layout);
                }
            }
        }

        return mMainLayout;
    }

    /**
     * Fades the layout to alpha 0 over 300 ms and hides it (GONE) when the fade ends; without
     * animation it is hidden at once and its alpha is left unchanged.
     */
    private void dismissView(final int id, boolean isAnimation){
        final RelativeLayout layout = (RelativeLayout) mMainLayout.findViewById(id);
        final int FADE_DURATION = 300;
        if (layout != null){
            if (!isAnimation){
                layout.setVisibility(View.GONE);
                return;
            }

            // The nineoldandroids animator is used here, and ViewHelper elsewhere, for alpha work
            // on views.
            ViewPropertyAnimator.animate(layout)
                    .alpha(0)
                    .setDuration(FADE_DURATION)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animator arg0) {
                            layout.setVisibility(RelativeLayout.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator arg0) {
                        }

                        @Override
                        public void onAnimationStart(Animator arg0) {
                        }
                    });
        }
    }

    /**
     * Counterpart of dismissView: animates alpha to 1 over 500 ms and sets VISIBLE in the end
     * callback. Without animation only the visibility changes, so the layout's current alpha stays
     * as it is.
     */
    private void showView(final int id, boolean isAnimation){
        final RelativeLayout layout = (RelativeLayout) mMainLayout.findViewById(id);
        final int FADE_DURATION = 500;
        if (layout != null){
            if (!isAnimation){
                layout.setVisibility(View.VISIBLE);
                return;
            }

            ViewPropertyAnimator.animate(layout)
                    .alpha(1)
                    .setDuration(FADE_DURATION)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animator arg0) {
                            layout.setVisibility(RelativeLayout.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator arg0) {
                        }

                        @Override
                        public void onAnimationStart(Animator arg0) {
                        }
                    });
        }
    }

    /**
     * Dismisses the old state's panel, shows the new one, starts or stops the swipe shimmer,
     * updates the wallpaper and bottom-panel mask, and only then records the new state.
     */
    private void changeView(HomeState newState, boolean isAnimation) {
        if (I2WConfig.DEBUG_MODE) {
            L.d("[AdHomeFragment] ChangeView from %s to %s", mState.toString(), newState.toString());
        }

        // The old state has to be read before mState is overwritten at the end, since it decides
        // which panel to hide.
        HomeState oldState = mState;
        switch (oldState) {
            case Welcome:
                dismissView(VIEW_ID_WELCOME_LAYOUT, isAnimation);
                break;
            case Unclaimed:
                dismissUnclaimLayout();
                break;
            default:
                break;
        }

        switch (newState) {
            case Welcome:
                showView(VIEW_ID_WELCOME_LAYOUT, isAnimation);

                // The flag must be true before posting, or mSwipeAnim returns on its first tick.
                mSwipeRunning = true;
                mAnimationHandler.postDelayed(mSwipeAnim, 300);

                break;
            case Unclaimed:
                showUnclaimLayout();
                break;
            default:
                break;
        }

        // Any non-welcome state clears the flag, so a running shimmer loop ends on its next tick.
        if (newState != HomeState.Welcome){
            mSwipeRunning = false;
        }

        buildWallpaper(newState);
        buildBottomPanel(newState);

        mState = newState;
    }

    /**
     * Runs once per fragment; its size and side padding come from LayoutManager metrics and its
     * background is transparent.
     */
    private void buildMainLayout() {
        LayoutManager lm = LayoutManager.getInstance();

        if (mMainLayout != null){
            return;
        }

        final int MAIN_LAYOUT_WIDTH = lm.getMetric(LayoutManager.LayoutID.BODY_WIDTH);
        final int MAIN_LAYOUT_HEIGHT = lm.getMetric(LayoutManager.LayoutID.BODY_HEIGHT);

        LayoutParams mainParams = new LayoutParams(MAIN_LAYOUT_WIDTH, MAIN_LAYOUT_HEIGHT);
        mMainLayout = new RelativeLayout(this.getActivity());
        mMainLayout.setPadding(lm.getMetric(LayoutManager.LayoutID.SIDE_PADDING), 0, lm.getMetric(LayoutManager.LayoutID.SIDE_PADDING), 0);
        mMainLayout.setLayoutParams(mainParams);
        mMainLayout.setBackgroundColor(0x00000000);

    }

    /**
     * Creates the top wallpaper, bottom wallpaper and first-claim arrow on the first call; later
     * calls only swap the top image for the state.
     */
    private void buildWallpaper(HomeState state) {
        AssetsManager am = AssetsManager.getInstance();
        LayoutManager lm = LayoutManager.getInstance();

        AdImageView wpTop = (AdImageView) mMainLayout.findViewById(VIEW_ID_WALLPAPER_TOP);
        ImageView wpBottom = (ImageView) mMainLayout.findViewById(VIEW_ID_WALLPAPER_BOTTOM);
        ImageView claimIndicator = (ImageView) mMainLayout.findViewById(VIEW_ID_FIRST_CLAIM_INDICATOR);

        if (wpTop == null) {
            RelativeLayout.LayoutParams wpTopParams = new RelativeLayout.LayoutParams(
                    lm.getMetric(LayoutID.HOME_WALLPAPER_TOP_WIDTH),
                    lm.getMetric(LayoutID.HOME_WALLPAPER_TOP_HEIGHT));
            wpTopParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            wpTop = new AdImageView(this.getActivity(),
                    lm.getMetric(LayoutID.HOME_WALLPAPER_TOP_WIDTH),
                    lm.getMetric(LayoutID.HOME_WALLPAPER_TOP_HEIGHT));

            wpTop.setId(VIEW_ID_WALLPAPER_TOP);
            wpTop.setScaleType(ScaleType.FIT_START);
            wpTop.setLayoutParams(wpTopParams);

            mMainLayout.addView(wpTop);
        }

        if (wpBottom == null){
            RelativeLayout.LayoutParams wpBottomParams = new RelativeLayout.LayoutParams(
                    lm.getMetric(LayoutID.HOME_WALLPAPER_BOTTOM_WIDTH),
                    lm.getMetric(LayoutID.HOME_WALLPAPER_BOTTOM_HEIGHT));
            wpBottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            wpBottom = new ImageView(this.getActivity());
            wpBottom.setId(VIEW_ID_WALLPAPER_BOTTOM);
            wpBottom.setScaleType(ScaleType.FIT_XY);
            wpBottom.setLayoutParams(wpBottomParams);

            mMainLayout.addView(wpBottom);
        }

        if (claimIndicator == null) {
            RelativeLayout.LayoutParams ciParams = new RelativeLayout.LayoutParams(
                    lm.getMetric(LayoutID.HOME_CLAIM_INDICATOR_WIDTH),
                    lm.getMetric(LayoutID.HOME_CLAIM_INDICATOR_HEIGHT));
            ciParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ciParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            ciParams.topMargin = lm.getMetric(LayoutID.HOME_CLAIM_INDICATOR_TOP_MARGIN);
            ciParams.rightMargin = lm.getMetric(LayoutID.HOME_CLAIM_INDICATOR_RIGHT_MARGIN);

            claimIndicator = new ImageView(this.getActivity());
            claimIndicator.setId(VIEW_ID_FIRST_CLAIM_INDICATOR);
            claimIndicator.setScaleType(ScaleType.FIT_XY);
            // The arrow stays GONE until onShowFirstUnclaimIndicator starts mFirstClaimAnimation,
            // which shows it.
            claimIndicator.setBackgroundDrawable(am.getThemeDrawable("effect_arrow_right.png"));
            claimIndicator.setLayoutParams(ciParams);
            claimIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap starts the ad only while the first-claim animation is active; once
                    // onPageChanged clears the flag, taps do nothing.
                    if (mShowFirstClaimAnimation && mDelegate != null){
                        mDelegate.onStartAd();
                    }
                }
            });
            claimIndicator.setVisibility(View.GONE);

            mMainLayout.addView(claimIndicator);
        }

        // The bottom image is the same in every state; only the top image changes, one per state.
        switch (state) {
            case Welcome:
                wpTop.setImageDrawable(am
                        .getThemeDrawable("welcome_main_top.jpg"));
                wpBottom.setImageDrawable((am.getThemeDrawable("main_down.jpg")));
                break;
            case Unclaimed:
                wpTop.setImageDrawable(am
                        .getThemeDrawable("main_unclaimed_top.jpg"));
                wpBottom.setImageDrawable((am.getThemeDrawable("main_down.jpg")));
                break;
            default:
                wpTop.setImageDrawable(am
                        .getThemeDrawable("main_normal_top.jpg"));
                wpBottom.setImageDrawable((am.getThemeDrawable("main_down.jpg")));
                break;
        }
    }

    /**
     * Adds the store button once. Its touch listener swaps to the pressed image on ACTION_DOWN and
     * back on UP or CANCEL.
     */
    private void buildStoreButton(final ViewGroup root) {
        final AssetsManager am = AssetsManager.getInstance();
        LayoutManager lm = LayoutManager.getInstance();

        ImageButton storeButton = (ImageButton) root.findViewById(VIEW_ID_STORE_BUTTON);
        if (storeButton == null) {
            RelativeLayout.LayoutParams storeParams = new RelativeLayout.LayoutParams(
                    lm.getMetric(LayoutID.HOME_STORE_WIDTH),
                    lm.getMetric(LayoutID.HOME_STORE_HEIGHT));
            storeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            storeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            storeParams.leftMargin = lm.getMetric(LayoutID.HOME_STORE_LEFT_MARGIN);
            storeParams.bottomMargin = lm.getMetric(LayoutID.HOME_STORE_BOTTOM_MARGIN);

            storeButton = new ImageButton(this.getActivity());
            storeButton.setId(VIEW_ID_STORE_BUTTON);
            storeButton.setBackgroundColor(0x00000000);
            storeButton.setImageDrawable(am.getThemeDrawable("btn_gift_nm.png"));
            storeButton.setPadding(0, 0, 0, 0);
            storeButton.setScaleType(ScaleType.FIT_XY);
            storeButton.setLayoutParams(storeParams);
            storeButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ImageButton) v).setImageDrawable(am.getThemeDrawable("btn_gift_at.png"));
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        ((ImageButton) v).setImageDrawable(am.getThemeDrawable("btn_gift_nm.png"));
                    }
                    // Returning false leaves the event unconsumed, so the button's own handling
                    // still runs and the click listener fires.
                    return false;
                }
            });
            storeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showStore();
                }
            });

            root.addView(storeButton);
        }
    }

    /**
     * Same pattern as the store button, using the points images, and the click opens the points
     * history.
     */
    private void buildMyPointsButton(final ViewGroup root) {
        final AssetsManager am = AssetsManager.getInstance();
        LayoutManager lm = LayoutManager.getInstance();

        ImageButton mpButton = (ImageButton) root.findViewById(VIEW_ID_MYPOINTS_BUTTON);
        if (mpButton == null) {
            RelativeLayout.LayoutParams mpParams = new RelativeLayout.LayoutParams(
                    lm.getMetric(LayoutID.HOME_MYPOINTS_WIDTH),
                    lm.getMetric(LayoutID.HOME_MYPOINTS_HEIGHT));
            mpParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mpParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mpParams.leftMargin = lm.getMetric(LayoutID.HOME_MYPOINTS_LEFT_MARGIN);
            mpParams.bottomMargin = lm.getMetric(LayoutID.HOME_MYPOINTS_BOTTOM_MARGIN);

            mpButton = new ImageButton(this.getActivity());
            mpButton.setId(VIEW_ID_MYPOINTS_BUTTON);
            mpButton.setBackgroundColor(0x00000000);
            mpButton.setImageDrawable(am.getThemeDrawable("btn_mp_nm.png"));
            mpButton.setPadding(0, 0, 0, 0);
            mpButton.setScaleType(ScaleType.FIT_XY);
            mpButton.setLayoutParams(mpParams);
            mpButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ImageButton) v).setImageDrawable(am.getThemeDrawable("btn_mp_at.png"));
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        ((ImageButton) v).setImageDrawable(am.getThemeDrawable("btn_mp_nm.png"));
                    }
                    return false;
                }
            });
            mpButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMyPoints();
                }
            });

            root.addView(mpButton);
        }
    }

    /**
     * Same pattern, pinned to the bottom-right corner without margins, and the click opens the
     * About page.
     */
    private void buildAboutButton(final ViewGroup root) {
        final AssetsManager am = AssetsManager.getInstance();
        LayoutManager lm = LayoutManager.getInstance();

        ImageButton aboutButton = (ImageButton) root.findViewById(VIEW_ID_ABOUT_BUTTON);
        if (aboutButton == null) {
            RelativeLayout.LayoutParams aboutParams = new RelativeLayout.LayoutParams(
                    lm.getMetric(LayoutID.HOME_ABOUT_WIDTH),
                    lm.getMetric(LayoutID.HOME_ABOUT_HEIGHT));
            aboutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            aboutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            aboutButton = new ImageButton(this.getActivity());
            aboutButton.setId(VIEW_ID_ABOUT_BUTTON);
            aboutButton.setBackgroundColor(0x00000000);
            aboutButton.setImageDrawable(am.getThemeDrawable("btn_ddad_com_nm.png"));
            aboutButton.setPadding(0, 0, 0, 0);
            aboutButton.setScaleType(ScaleType.FIT_XY);
            aboutButton.setLayoutParams(aboutParams);
            aboutButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ImageButton) v).setImageDrawable(am.getThemeDrawable("btn_ddad_com_at.png"));
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        ((ImageButton) v).setImageDrawable(am.getThemeDrawable("btn_ddad_com_nm.png"));
                    }
                    return false;
                }
            });
            aboutButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAbout();
                }
            });

            root.addView(aboutButton);
        }
    }

    /**
     * Creates the bottom panel and its three buttons on the first call; every call then sets the
     * panel background, adding a mask image only when the unclaimed list would reach under the
     * panel.
     */
    private void buildBottomPanel(HomeState state) {
        AssetsManager am = AssetsManager.getInstance();
        LayoutManager lm = LayoutManager.getInstance();
        DataManager dm = DataManager.getInstance();

        RelativeLayout bottomPanel = (RelativeLayout) mMainLayout.findViewById(VIEW_ID_BOTTOM_PANEL);
        if (bottomPanel == null){
            RelativeLayout.LayoutParams bottomPanelParams = new RelativeLayout.LayoutParams(
                    lm.getMetric(LayoutID.HOME_WALLPAPER_BOTTOM_WIDTH),
                    lm.getMetric(LayoutID.HOME_WALLPAPER_BOTTOM_HEIGHT));
            bottomPanelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            bottomPanel = new RelativeLayout(this.getActivity());
            bottomPanel.setId(VIEW_ID_BOTTOM_PANEL);
            bottomPanel.setLayoutParams(bottomPanelParams);

            buildStoreButton(bottomPanel);
            buildMyPointsButton(bottomPanel);
            buildAboutButton(bottomPanel);

            RelativeLayout.LayoutParams floatingPanelParams = new RelativeLayout.LayoutParams(
                    lm.getMetric(LayoutID.HOME_WELCOME_FLOATING_PANEL_WIDTH),
                    lm.getMetric(LayoutID.HOME_WELCOME_FLOATING_PANEL_HEIGHT));
            floatingPanelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            floatingPanelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            floatingPanelParams.leftMargin = lm.getMetric(LayoutID.HOME_WELCOME_FLOATING_PANEL_LEFT_MARGIN);
            floatingPanelParams.bottomMargin = lm.getMetric(LayoutID.HOME_WELCOME_FLOATING_PANEL_BOTTOM_MARGIN);

            RelativeLayout.LayoutParams unclaimAnimParams = new RelativeLayout.LayoutParams(
                    lm.getMetric(LayoutID.HOME_UNCLAIMED_ANIMATION_WIDTH),
                    lm.getMetric(LayoutID.HOME_UNCLAIMED_ANIMATION_HEIGHT));
            unclaimAnimParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            unclaimAnimParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            unclaimAnimParams.leftMargin = lm.getMetric(LayoutID.HOME_STORE_LEFT_MARGIN);
            unclaimAnimParams.bottomMargin = lm.getMetric(LayoutID.HOME_UNCLAIMED_ANIMATION_BOTTOM_MARGIN);

            // Turning off clipping lets children and their animations draw outside the panel's
            // bounds.
            bottomPanel.setClipChildren(false);
            bottomPanel.setClipToPadding(false);
            mMainLayout.addView(bottomPanel);
        }

        // The list's bottom is estimated as listTop + count × (itemHeight + margin). Example: top
        // 100, item 60, margin 10 and 3 records gives 310; with body 800 and bottom wallpaper 200
        // the limit is 600, so no mask. With 8 records it is 660, so the mask image is used.
        if (state == HomeState.Unclaimed){
            int top = lm.getMetric(LayoutID.HOME_UNCLAIMED_LIST_TOP_MARGIN);
            int itemHeight = lm.getMetric(LayoutID.HOME_UNCLAIMED_ITEM_HEIGHT);
            int itemMargin = lm.getMetric(LayoutID.HOME_UNCLAIMED_LIST_MARGIN);
            int maskTop = lm.getMetric(LayoutID.BODY_HEIGHT) - lm.getMetric(LayoutID.HOME_WALLPAPER_BOTTOM_HEIGHT);
            int uc = dm.getUnclaimCount();

            top = top + (itemHeight * uc) + (itemMargin * uc);

            if (top > maskTop){
                bottomPanel.setBackgroundDrawable(am.getThemeDrawable("unclaimed_layer_mask.png"));
            }else{
                bottomPanel.setBackgroundColor(0x00000000);
            }
        }else{
            bottomPanel.setBackgroundColor(0x00000000);
        }
    }

    /**
     * Builds the welcome panel once: a banner image, the shimmer overlay and the first-ad reward
     * drawn as digit images with a plus sign, all hidden (alpha 0, GONE) until a state shows it.
     */
    private void buildWelcomeView(){
        AssetsManager am = AssetsManager.getInstance();
        LayoutManager lm = LayoutManager.getInstance();

        RelativeLayout welcomeLayout = (RelativeLayout) mMainLayout.findViewById(VIEW_ID_WELCOME_LAYOUT);

        if (welcomeLayout == null) {
            RelativeLayout.LayoutParams welcomeLayoutParams = new RelativeLayout.LayoutParams(
                    lm.getMetric(LayoutID.HOME_WELCOME_WIDTH),
                    lm.getMetric(LayoutID.HOME_WELCOME_HEIGHT));
            welcomeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            welcomeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            welcomeLayoutParams.topMargin = lm.getMetric(LayoutID.HOME_WELCOME_TOP_MARGIN);

            welcomeLayout = new RelativeLayout(this.getActivity());
            welcomeLayout.setId(VIEW_ID_WELCOME_LAYOUT);
            welcomeLayout.setBackgroundColor(0x00000000);
            welcomeLayout.setLayoutParams(welcomeLayoutParams);
            // Tapping anywhere on the panel records START_AD and asks the delegate to start the
            // ad; nothing happens while mDelegate is null.
            welcomeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDelegate != null) {
                        UITracker.getInstance().trackAction("START_AD");
                        mDelegate.onStartAd();
                    }
                }
            });
            ViewHelper.setAlpha(welcomeLayout, 0);
            welcomeLayout.setVisibility(View.GONE);

            RelativeLayout.LayoutParams welcomeParams = new RelativeLayout.LayoutParams(
                    lm.getMetric(LayoutID.HOME_WELCOME_WIDTH),
                    lm.getMetric(LayoutID.HOME_WELCOME_HEIGHT));
            welcomeParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            ImageView welcomeView = new ImageView(this.getActivity());
            welcomeView.setImageDrawable(am.getThemeDrawable("btn_wellcome.jpg"));
            welcomeView.setPadding(0, 0, 0, 0);
            welcomeView.setScaleType(ScaleType.FIT_XY);
            welcomeView.setLayoutParams(welcomeParams);

            FileManager fm = FileManager.getInstance();
            String data = fm.getData(fm.getFirstAdAbsPath());
            // The default reward shown when the first-ad file is empty or lacks a readable integer
            // rewardPoints.
            int FIRST_AD_REWARD_POINTS = 20;
            if (StringTool.isNullEmpty(data) == false){
                try {
                    JSONObject json = new JSONObject(data);
                    // getInt throws JSONException when the key is missing or not a number, and the
                    // catch below keeps the default of 20.
                    FIRST_AD_REWARD_POINTS = json.getInt("rewardPoints");
                } catch (JSONException e) {
                    L.e("err ", e, e.toString());
                }
            }

//First AD

            String rewardPointsText = String.valueOf(FIRST_AD_REWARD_POINTS);
            Drawable numA = null;
            Drawable numB = null;
            Drawable plusDrawable = null;
            int rightMargin = 0;

            // Each digit becomes the image nb_<digit>.png. Example: 35 uses nb_3 for numA and nb_5
            // for numB with the two-digit right margin; 7 uses nb_7 for numB only with the
            // single-digit margin. Three or more digits match neither branch, leaving both images
            // null and rightMargin 0.
            if (rewardPointsText.length() == 2) {
                numA = am.getThemeDrawable("nb_" + rewardPointsText.substring(0, 1) + ".png");
                numB = am.getThemeDrawable("nb_" + rewardPointsText.substring(1, 2) + ".png");
                rightMargin = lm.getMetric(LayoutID.HOME_WELCOME_INT_RIGHT_MARGIN_TWICE);
            } else if (rewardPointsText.length() == 1) {
                numB = am.getThemeDrawable("nb_" + rewardPointsText + ".png");
                rightMargin = lm.getMetric(LayoutID.HOME_WELCOME_INT_RIGHT_MARGIN_SINGLE);
            }
            plusDrawable = AssetsManager.getInstance().getThemeDrawable("nb_plus.png");


            RelativeLayout.LayoutParams numBimgParams = new RelativeLayout.LayoutParams(
                    lm.getMetric(LayoutID.HOME_WELCOME_INT_WIDTH),
                    lm.getMetric(LayoutID.HOME_WELCOME_INT_HEIGHT));
            numBimgParams.topMargin =lm.getMetric(LayoutID.HOME_WELCOME_INT_TOP_MARGIN);
            numBimgParams.rightMargin = rightMargin;
            // numB is pinned to the right edge, and the rest are chained leftward from it with
            // LEFT_OF rules, so the number grows toward the left.
            numBimgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            ImageView numBimg = new ImageView(this.getActivity());
            numBimg.setId(VIEW_ID_WELCOME_NUMB);
            numBimg.setImageDrawable(numB);
            numBimg.setPadding(0, 0, 0, 0);
            numBimg.setScaleType(ScaleType.FIT_XY);
            numBimg.setLayoutParams(numBimgParams);

            ImageView numAimg = null;
            ImageView addImg = new ImageView(this.getActivity());
            RelativeLayout.LayoutParams addParams = new RelativeLayout.LayoutParams(
                    lm.getMetric(LayoutID.HOME_WELCOME_INT_WIDTH),
                    lm.getMetric(LayoutID.HOME_WELCOME_INT_HEIGHT));
            addParams.topMargin =lm.getMetric(LayoutID.HOME_WELCOME_INT_TOP_MARGIN);
            addParams.rightMargin = lm.getMetric(LayoutID.HOME_WELCOME_INT_INNER_MARGIN);

            if (numA != null) {
                RelativeLayout.LayoutParams numAimgParams = new RelativeLayout.LayoutParams(
                        lm.getMetric(LayoutID.HOME_WELCOME_INT_WIDTH),
                        lm.getMetric(LayoutID.HOME_WELCOME_INT_HEIGHT));
                numAimgParams.topMargin =lm.getMetric(LayoutID.HOME_WELCOME_INT_TOP_MARGIN);
                numAimgParams.rightMargin = lm.getMetric(LayoutID.HOME_WELCOME_INT_INNER_MARGIN);
                numAimgParams.addRule(RelativeLayout.LEFT_OF, VIEW_ID_WELCOME_NUMB);

                numAimg = new ImageView(this.getActivity());
                numAimg.setId(VIEW_ID_WELCOME_NUMA);
                numAimg.setImageDrawable(numA);
                numAimg.setPadding(0, 0, 0, 0);
                numAimg.setScaleType(ScaleType.FIT_XY);
                numAimg.setLayoutParams(numAimgParams);
                // The plus sign is placed left of the leftmost digit: numA when there are two
                // digits, otherwise numB.
                addParams.addRule(RelativeLayout.LEFT_OF, VIEW_ID_WELCOME_NUMA);
            } else {
                addParams.addRule(RelativeLayout.LEFT_OF, VIEW_ID_WELCOME_NUMB);
            }

            addImg.setId(VIEW_ID_WELCOME_PLUS);
            addImg.setImageDrawable(plusDrawable);
            addImg.setPadding(0, 0, 0, 0);
            addImg.setScaleType(ScaleType.FIT_XY);
            addImg.setLayoutParams(addParams);

//First AD End

            //Swipe
            RelativeLayout.LayoutParams swipeParams = new RelativeLayout.LayoutParams(
                    lm.getMetric(LayoutID.HOME_SWIPE_WIDTH),
                    lm.getMetric(LayoutID.HOME_SWIPE_HEIGHT));
            swipeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            swipeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            swipeParams.leftMargin = lm.getMetric(LayoutID.HOME_SWIPE_LEFT_MARGIN);
            swipeParams.topMargin = lm.getMetric(LayoutID.HOME_SWIPE_TOP_MARGIN);

            // Kept in a field because mSwipeAnim invalidates it on every tick to redraw the moving
            // gradient.
            mSwipeView = new ImageView(this.getActivity());
            mSwipeView.setImageDrawable(am.getThemeDrawable("swipe_left_effect.png"));
            mSwipeView.setScaleType(ScaleType.FIT_XY);
            mSwipeView.setLayoutParams(swipeParams);

            // Highlight blue at both ends and white from 0.3 to 0.7 of the width; mSwipeAnim
            // slides this band across the view with the shader's local matrix.
            final int TEXT_HIGHTLIGHT_COLOR = 0xFF46C9F5;
            mLinearGradient = new LinearGradient(0, 0,
                    lm.getMetric(LayoutID.HOME_SWIPE_WIDTH), lm.getMetric(LayoutID.HOME_SWIPE_HEIGHT),
                    new int[]{ TEXT_HIGHTLIGHT_COLOR, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, TEXT_HIGHTLIGHT_COLOR },
                    new float[] {0, 0.3F, 0.5F, 0.7F, 1},
                    Shader.TileMode.CLAMP);
            // The factory returns the same gradient object every time, so the matrix set by
            // mSwipeAnim applies to what is drawn.
            ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    return mLinearGradient;
                }
            };
            PaintDrawable paint = new PaintDrawable();
            paint.setShape(new RectShape());
            paint.setShaderFactory(shaderFactory);
            mSwipeView.setBackgroundDrawable(paint);

            //Layout Hierarchy
            welcomeLayout.addView(welcomeView);
            // Children added later draw on top, so the shimmer, digits and plus sign cover the
            // banner image.
            welcomeLayout.addView(mSwipeView);
            //Add First AD Arithmetic
            welcomeLayout.addView(numBimg);
            if (numA != null) {
                welcomeLayout.addView(numAimg);
            }
            welcomeLayout.addView(addImg);
            //First AD Arithmetic
            mMainLayout.addView(welcomeLayout);
        }
    }

    /**
     * Builds the unclaimed panel once: an info line, the claim button with its points label and a
     * list backed by mUnclaimsAdapter. The texts show the counts at build time and are refreshed
     * later by updateUnclaimView and checkUnclaim.
     */
    private void buildUnclaimedView(){
        final AssetsManager am = AssetsManager.getInstance();
        LayoutManager lm = LayoutManager.getInstance();
        DataManager dm = DataManager.getInstance();

        RelativeLayout unclaimLayout = (RelativeLayout) mMainLayout.findViewById(VIEW_ID_UNCLAIM_LAYOUT);
        if (unclaimLayout == null){
            RelativeLayout.LayoutParams unclaimParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);

            unclaimLayout = new RelativeLayout(this.getActivity());
            unclaimLayout.setId(VIEW_ID_UNCLAIM_LAYOUT);
            unclaimLayout.setLayoutParams(unclaimParams);

            //Unclaim Info
            mUnclaimInfo = new TextView(this.getActivity());
            mUnclaimInfo.setId(VIEW_ID_CLAIM_INFO);
            mUnclaimInfo.setTextColor(Color.WHITE);
            mUnclaimInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    lm.getMetric(LayoutID.HOME_UNCLAIMED_INFO_TEXT_SIZE));

            String expiredStr = dm.getLastUnclaimedRecordExpiredDayString();
            // The two %d placeholders take the unclaimed record count and then the total points;
            // the expiry text from DataManager is appended to the format string.
            mUnclaimInfo.setText(String.format("您尚有 %d 筆未領取，共 %d 點" + expiredStr,
                    dm.getUnclaimCount(), dm.getUnclaimPoints()));

            RelativeLayout.LayoutParams ucInfoParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            ucInfoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            ucInfoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            ucInfoParams.leftMargin = lm.getMetric(LayoutID.HOME_UNCLAIMED_INFO_LEFT_MARGIN);
            ucInfoParams.topMargin = lm.getMetric(LayoutID.HOME_UNCLAIMED_INFO_TOP_MARGIN);
            mUnclaimInfo.setLayoutParams(ucInfoParams);

            //Claim Button
            claimLayout = new RelativeLayout(this.getActivity());
            claimLayout.setBackgroundColor(0x00000000);
            claimLayout.setId(VIEW_ID_CLAIME_LAYOUT);
            RelativeLayout.LayoutParams claimLayoutParams = new RelativeLayout.LayoutParams(
                    lm.getMetric(LayoutID.HOME_CLAIM_LAYOUT_WIDTH),
                    lm.getMetric(LayoutID.HOME_CLAIM_LAYOUT_HEIGHT));
            claimLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            claimLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            claimLayoutParams.topMargin = lm.getMetric(LayoutID.HOME_CLAIM_LAYOUT_TOP_MARGIN);
            claimLayout.setLayoutParams(claimLayoutParams);

            ImageButton claimButton = new ImageButton(this.getActivity());
            claimButton.setBackgroundColor(0x00000000);
            claimButton.setImageDrawable(am.getThemeDrawable("btn_claimed_nm.png"));
            claimButton.setOnTouchListener(new OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN){
                        ((ImageButton) v).setImageDrawable(am.getThemeDrawable("btn_claimed_at.png"));
                    }else if (event.getAction() == MotionEvent.ACTION_UP ||
                            event.getAction() == MotionEvent.ACTION_CANCEL){
                        ((ImageButton) v).setImageDrawable(am.getThemeDrawable("btn_claimed_nm.png"));
                    }

                    return false;
                }
            });
            // A claim is requested from I2WUserDataManager; its result comes back later through
            // onClaimSuccess or onClaimFailed on the page listener.
            claimButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    UITracker.getInstance().trackAction("CLAIM");
                    I2WUserDataManager.getInstance().claim();
                }
            });

            RelativeLayout.LayoutParams cbParams = new RelativeLayout.LayoutParams(
                    LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT);
            claimButton.setPadding(0, 0, 0, 0);
            claimButton.setScaleType(ScaleType.FIT_XY);
            claimButton.setLayoutParams(cbParams);

            mUnclaimButton = new TextView(this.getActivity());
            mUnclaimButton.setId(VIEW_ID_CLAIM_BUTTON);
            mUnclaimButton.setTextColor(0xFF179DEB);
            mUnclaimButton.setBackgroundColor(0x00000000);
            mUnclaimButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    lm.getMetric(LayoutID.HOME_CLAIM_INFO_TEXT_SIZE));
            mUnclaimButton.setSingleLine();
            mUnclaimButton.setText(String.format("領取 %d 點", dm.getUnclaimPoints()));

            RelativeLayout.LayoutParams cpParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            cpParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mUnclaimButton.setLayoutParams(cpParams);

            claimLayout.addView(claimButton);
            claimLayout.addView(mUnclaimButton);

            //Unclaim List Layout
            RelativeLayout unclaimedLayout = new RelativeLayout(this.getActivity());
            unclaimedLayout.setBackgroundColor(0x00000000);

            RelativeLayout.LayoutParams unclaimedLayoutParams = new RelativeLayout.LayoutParams(
                    lm.getMetric(LayoutID.HOME_UNCLAIMED_LIST_WIDTH),
                    lm.getMetric(LayoutID.HOME_UNCLAIMED_LIST_HEIGHT));
            unclaimedLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            unclaimedLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            unclaimedLayoutParams.topMargin = lm.getMetric(LayoutID.HOME_UNCLAIMED_LIST_TOP_MARGIN);
            unclaimedLayout.setLayoutParams(unclaimedLayoutParams);

            // The adapter is kept across rebuilds, so an earlier instance is reused with the new
            // list.
            if (mUnclaimsAdapter == null) {
                mUnclaimsAdapter = new UnclaimedListAdapter(this.getActivity());
            }

            mUnclaimedList = new ListView(this.getActivity());
            mUnclaimedList.setBackgroundColor(0x00000000);
            mUnclaimedList.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
            mUnclaimedList.setPadding(lm.getMetric(LayoutID.HOME_UNCLAIMED_LIST_SIDE_PADDING), 0,
                    lm.getMetric(LayoutID.HOME_UNCLAIMED_LIST_SIDE_PADDING), 0);
            // A transparent divider with a set height turns the divider into spacing between rows,
            // the same margin used in buildBottomPanel's mask estimate.
            mUnclaimedList.setDivider(getResources().getDrawable(android.R.color.transparent));
            mUnclaimedList.setDividerHeight(lm.getMetric(LayoutID.HOME_UNCLAIMED_LIST_MARGIN));
            mUnclaimedList.setAdapter(mUnclaimsAdapter);

            RelativeLayout.LayoutParams unclaimedListParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            unclaimedListParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mUnclaimedList.setLayoutParams(unclaimedListParams);

            unclaimedLayout.addView(mUnclaimedList);

            unclaimLayout.addView(mUnclaimInfo);
            unclaimLayout.addView(claimLayout);
            unclaimLayout.addView(unclaimedLayout);
            // Hidden with alpha 0, so showView's fade can bring it in from transparent.
            ViewHelper.setAlpha(unclaimLayout, 0);
            unclaimLayout.setVisibility(View.GONE);

            mMainLayout.addView(unclaimLayout);
        }
    }

    private void showStore() {
        showStoreImpl();
    }

    /**
     * Adds the category page once; if it is already attached it only resets mViewState to
     * Category.
     */
    private void showStoreImpl(){
        RelativeLayout layout = (RelativeLayout) mMainLayout
                .findViewById(VIEW_ID_STORE_LAYOUT);
        if (layout == null) {
            layout = CategoryPage.build(getActivity(), new CategoryPage.EventDelegate() {

                @Override
                public void onItemSelected(CategoryRecord cr) {
                    // category 1 opens the music categories
                    if (cr.getCategoryID() == 1) {
                        // Any other category id goes to the generic product list.
                        showMusicCategory(cr);
                    } else {
                        showProductList(cr);
                    }
                }

                @Override
                public void onBack() {
                    hideStore(true);
                }

                @Override
                public void onError() {
                    showServerOrNetworkErrorDialog();
                }
            });
            layout.setId(VIEW_ID_STORE_LAYOUT);
            UITracker.getInstance().trackAction("STORE");
            mMainLayout.addView(layout);
        }
        mViewState = ViewState.Category;
    }

    /**
     * Switches to the Unclaimed home and refreshes its texts and list, but only when unclaimed
     * records exist; with none, the current home state is left as it is.
     */
    private void checkUnclaim() {
        DataManager dm = DataManager.getInstance();

        if (this.getActivity() == null) {
            return;
        }

        if (dm.hasUnclaims()){
            changeView(HomeState.Unclaimed, true);
            if (mUnclaimsAdapter != null) {
                mUnclaimsAdapter.notifyDataSetChanged();
            }

            if (mUnclaimInfo != null) {
                String expiredStr = dm.getLastUnclaimedRecordExpiredDayString();
                mUnclaimInfo.setText(String.format("您尚有 %d 筆未領取，共 %d 點" + expiredStr,
                        dm.getUnclaimCount(), dm.getUnclaimPoints()));
            }

            if (mUnclaimButton != null) {
                mUnclaimButton.setText(String.format("領取 %d 點", dm.getUnclaimPoints()));
            }

            if (mUnclaimedList != null){
                mUnclaimedList.invalidateViews();
            }
        }
    }

    /**
     * Top-level pages slide down on close (dismissPage with reverse false) and return to Home,
     * then checkUnclaim picks up rewards that arrived while the page was open.
     */
    private void hideStore(boolean withAnimation) {
        RelativeLayout layout = (RelativeLayout) mMainLayout
                .findViewById(VIEW_ID_STORE_LAYOUT);
        if (layout != null) {
            if (withAnimation) {
                dismissPage(layout, false);
            } else {
                mMainLayout.removeView(layout);
            }
        }
        mViewState = ViewState.Home;
        checkUnclaim();
    }

    /**
     * Adds the points-history page built from the fetched records; if the page already exists the
     * new records are not applied and only mViewState changes.
     */
    private void showMyPointsImpl(final List<PointsRecord> pointsRecords){
        RelativeLayout layout = (RelativeLayout) mMainLayout
                .findViewById(VIEW_ID_MYPOINTS_LAYOUT);
        if (layout == null) {
            layout = MyPointsPage.build(getActivity(), new MyPointsPage.EventDelegate() {

                @Override
                public void onBack() {
                    hideMyPoints(true);
                }
            }, pointsRecords);
            layout.setId(VIEW_ID_MYPOINTS_LAYOUT);
            UITracker.getInstance().trackAction("MYPOINTS");
            mMainLayout.addView(layout);
        }
        mViewState = ViewState.MyPoints;
    }

    /**
     * Shows progress, fetches the history, then builds the page and ends progress on the UI
     * thread, since the loaded callback may arrive on another thread.
     */
    private void showMyPoints() {
        mDelegate.onStartProgress();
        CMSManager.getInstance().fetchPointsHistory(new CMSManager.OnPointsHistoryLoadedListener() {
            @Override
            public void onLoaded(final List<PointsRecord> pointsRecords) {
                // Stops if the fragment was detached while the fetch ran, because runOnUiThread
                // needs the activity.
                if (getActivity() == null){
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMyPointsImpl(pointsRecords);
                        mDelegate.onEndProgress();
                    }
                });
            }

            @Override
            public void onError() {
                // The error dialog posts itself through handler, so this callback does not need
                // runOnUiThread.
                showServerOrNetworkErrorDialog();
                mDelegate.onEndProgress();
            }
        });
    }

    /**
     * Same unwind as hideStore: slide down, return to Home, then check for unclaimed rewards.
     */
    private void hideMyPoints(boolean withAnimation) {
        RelativeLayout layout = (RelativeLayout) mMainLayout
                .findViewById(VIEW_ID_MYPOINTS_LAYOUT);
        if (layout != null) {
            if (withAnimation) {
                dismissPage(layout, false);
            } else {
                mMainLayout.removeView(layout);
            }
        }
        mViewState = ViewState.Home;
        checkUnclaim();
    }

    /**
     * Adds the About list once. Records whose type equals "simple" open the simple page and every
     * other type opens the item page.
     */
    private void showAbout() {
        RelativeLayout layout = (RelativeLayout) mMainLayout
                .findViewById(VIEW_ID_ABOUT_LAYOUT);
        if (layout == null) {
            layout = AboutPage.build(getActivity(), new AboutPage.EventDelegate() {

                @Override
                public void onBack() {
                    hideAbout(true);
                }

                @Override
                public void onItemSelected(AboutCategoryRecord acr) {
                    if (acr.getType().equals("simple")) {
                        showAboutSimple(acr);
                    } else {
                        showAboutItem(acr);
                    }
                }

                @Override
                public void onError() {
                    showServerOrNetworkErrorDialog();
                }
            });
            layout.setId(VIEW_ID_ABOUT_LAYOUT);
            UITracker.getInstance().trackAction("ABOUT");
            mMainLayout.addView(layout);
        }
        mViewState = ViewState.About;
    }

    /**
     * Same unwind as hideStore, returning to Home.
     */
    private void hideAbout(boolean withAnimation) {
        RelativeLayout layout = (RelativeLayout) mMainLayout
                .findViewById(VIEW_ID_ABOUT_LAYOUT);
        if (layout != null) {
            if (withAnimation) {
                dismissPage(layout, false);
            } else {
                mMainLayout.removeView(layout);
            }
        }
        mViewState = ViewState.Home;
        checkUnclaim();
    }

    /**
     * Second-level page; selecting an item here has no action.
     */
    private void showAboutItem(AboutCategoryRecord acr) {
        RelativeLayout layout = (RelativeLayout) mMainLayout
                .findViewById(VIEW_ID_ABOUT_ITEM_LAYOUT);
        if (layout == null) {
            layout = AboutItemPage.build(getActivity(), acr, new AboutItemPage.EventDelegate() {

                @Override
                public void onBack() {
                    hideAboutItem(true);
                }

                @Override
                public void onItemSelected(AboutItemRecord record) {
                }

                @Override
                public void onError() {
                    showServerOrNetworkErrorDialog();
                }
            });
            layout.setId(VIEW_ID_ABOUT_ITEM_LAYOUT);
            mMainLayout.addView(layout);
        }
        mViewState = ViewState.AboutItem;
    }

    /**
     * Second-level pages slide right (reverse true) and return to About without checking unclaims,
     * since Home is not yet visible.
     */
    private void hideAboutItem(boolean withAnimation) {
        RelativeLayout layout = (RelativeLayout) mMainLayout
                .findViewById(VIEW_ID_ABOUT_ITEM_LAYOUT);
        if (layout != null) {
            if (withAnimation) {
                dismissPage(layout, true);
            } else {
                mMainLayout.removeView(layout);
            }
        }
        mViewState = ViewState.About;
    }

    private void showAboutSimple(AboutCategoryRecord acr) {
        RelativeLayout layout = (RelativeLayout) mMainLayout
                .findViewById(VIEW_ID_ABOUT_SIMPLE_LAYOUT);
        if (layout == null) {
            layout = AboutSimplePage.build(getActivity(), acr, new AboutSimplePage.EventDelegate() {

                @Override
                public void onBack() {
                    hideAboutSimple(true);
                }
            });
            layout.setId(VIEW_ID_ABOUT_SIMPLE_LAYOUT);
            mMainLayout.addView(layout);
        }
        mViewState = ViewState.AboutSimple;
    }

    /**
     * Same as hideAboutItem, for the simple page.
     */
    private void hideAboutSimple(boolean withAnimation) {
        RelativeLayout layout = (RelativeLayout) mMainLayout
                .findViewById(VIEW_ID_ABOUT_SIMPLE_LAYOUT);
        if (layout != null) {
            if (withAnimation) {
                dismissPage(layout, true);
            } else {
                mMainLayout.removeView(layout);
            }
        }
        mViewState = ViewState.About;
    }

    /**
     * Adds the product list for the chosen category once; an item selection fetches details before
     * the detail page opens.
     */
    private void showProductList(CategoryRecord cr){
        RelativeLayout layout = (RelativeLayout) mMainLayout
                .findViewById(VIEW_ID_PRODUCT_LIST_LAYOUT);
        if (layout == null) {
            layout = ProductPage.build(getActivity(), cr, new ProductPage.EventDelegate() {

                @Override
                public void onBack() {
                    hideProductList(true);
                }

                @Override
                public void onItemSelected(ProductRecord pr) {
                    showProductDetail(pr);
                }

                @Override
                public void onError() {
                    showServerOrNetworkErrorDialog();
                }
            });
            layout.setId(VIEW_ID_PRODUCT_LIST_LAYOUT);
            mMainLayout.addView(layout);
        } else if (I2WConfig.DEBUG_MODE) {
            L.e("[AdHomeFragment] product list page has already exist");
        }
        mViewState = ViewState.ProductList;
    }

    /**
     * Slides right and returns to the category list.
     */
    private void hideProductList(boolean withAnimation){
        RelativeLayout layout = (RelativeLayout) mMainLayout
                .findViewById(VIEW_ID_PRODUCT_LIST_LAYOUT);
        if (layout != null) {
            if (withAnimation) {
                dismissPage(layout, true);
            } else {
                mMainLayout.removeView(layout);
            }
        }
        mViewState = ViewState.Category;
    }

    /**
     * Adds the music category page for category 1; choosing an entry opens its ringtone list.
     */
    private void showMusicCategory(CategoryRecord cr) {
        RelativeLayout plLayout = (RelativeLayout) mMainLayout
                .findViewById(VIEW_ID_MUSIC_CATEGORY_LAYOUT);
        if (plLayout == null) {
            plLayout = MusicCategoryPage.build(getActivity(), cr, new MusicCategoryPage.EventDelegate() {

                @Override
                public void onItemSelected(MusicCategoryRecord mcr) {
                    showRingtonePage(mcr);
                }

                @Override
                public void onBack() {
                    hideMusicCategory(true);
                }

                @Override
                public void onError() {
                    showServerOrNetworkErrorDialog();
                }
            });
            plLayout.setId(VIEW_ID_MUSIC_CATEGORY_LAYOUT);
            mMainLayout.addView(plLayout);
        } else {
            if (I2WConfig.DEBUG_MODE) {
                L.e("[AdHomeFragment] music category page has already exist");
            }
        }
        mViewState = ViewState.MusicCategory;
    }

    /**
     * Slides right and returns to the store's category list.
     */
    private void hideMusicCategory(boolean withAnimation) {
        if (I2WConfig.DEBUG_MODE) {
            L.e("[AdHomeFragment] hide music category page");
        }

        RelativeLayout layout = (RelativeLayout) mMainLayout
                .findViewById(VIEW_ID_MUSIC_CATEGORY_LAYOUT);
        if (layout != null) {
            if (withAnimation) {
                dismissPage(layout, true);
            } else {
                mMainLayout.removeView(layout);
            }
        }
        mViewState = ViewState.Category;
    }

    /**
     * Adds the ringtone list for the chosen music category; choosing a ringtone opens the shared
     * detail page.
     */
    private void showRingtonePage(MusicCategoryRecord mcr) {
        RelativeLayout plLayout = (RelativeLayout) mMainLayout
                .findViewById(VIEW_ID_RINGTONE_LIST_LAYOUT);
        if (plLayout == null) {
            plLayout = RingtonePage.build(getActivity(), mcr, new RingtonePage.EventDelegate() {

                @Override
                public void onItemSelected(RingtoneRecord rr) {
                    showRingtoneDetailPage(rr);
                }

                @Override
                public void onBack() {
                    hideRingtonePage(true);
                }

                @Override
                public void onError() {
                    showServerOrNetworkErrorDialog();
                }
            });
            plLayout.setId(VIEW_ID_RINGTONE_LIST_LAYOUT);
            mMainLayout.addView(plLayout);
        } else {
            if (I2WConfig.DEBUG_MODE) {
                L.e("[AdHomeFragment] ringtone page has already exist");
            }
        }
        mViewState = ViewState.Ringtone;
    }

    /**
     * Slides right and returns to the music category page.
     */
    private void hideRingtonePage(boolean withAnimation) {
        if (I2WConfig.DEBUG_MODE) {
            L.e("[AdHomeFragment] hide ringtone page");
        }

        RelativeLayout layout = (RelativeLayout) mMainLayout
                .findViewById(VIEW_ID_RINGTONE_LIST_LAYOUT);
        if (layout != null) {
            if (withAnimation) {
                dismissPage(layout, true);
            } else {
                mMainLayout.removeView(layout);
            }
        }
        mViewState = ViewState.MusicCategory;
    }

    /**
     * Forwards to the delegate to stop page swiping while a download runs; enableViewPager turns
     * it back on in onPostExecute.
     */
    private void disableViewPager() {
        if (mDelegate != null) {
            mDelegate.onDisableViewPager();
        }
    }

    private void enableViewPager() {
        if (mDelegate != null) {
            mDelegate.onEnableViewPager();
        }
    }

    /**
     * DOWNLOADING is set by the background task; PAUSED and INTERRUPTED are set by UI-side calls
     * to stop the loop; SUCCESS and FAILED are the outcomes onPostExecute turns into dialogs.
     */
    private enum DownloadState {
        NONE, DOWNLOADING, PAUSED, INTERRUPTED, SUCCESS, FAILED
    }

    /**
     * Shared between the UI thread, which requests a stop, and the download loop, which checks it
     * before every read.
     */
    private DownloadState mDownloadState = DownloadState.NONE;
    /**
     * Remembered so that the paused and interrupted dialogs can resume, and the failed dialog can
     * delete, the same ringtone.
     */
    private RingtoneRecord mCurrentRingtoneRecord;
    /**
     * Last fraction written; showDownloadingDialog restores it so a resumed download's bar starts
     * where it stopped, and a fresh redeem resets it to 0.
     */
    private float mDownloadProgress;

    /**
     * Each run downloads one ringtone, since an AsyncTask instance can be executed only once;
     * startDownloadRingtone creates a new one for every attempt.
     */
    private class DownloadTask extends AsyncTask<RingtoneRecord, Float, Boolean> {
        /**
         * Runs on the UI thread before the work starts: opens the progress dialog and blocks page
         * swiping.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AdHomeFragment.this.showDownloadingDialog();
            AdHomeFragment.this.disableViewPager();
        }

        /**
         * Picks the closing dialog from the final state; the Boolean result is always true and is
         * not read. A state still DOWNLOADING matches no branch and shows no dialog.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            L.e("onPoseExecute - Download state = %s", mDownloadState);

            if (mDownloadState == DownloadState.PAUSED) {
                showDownloadPausedDialog();
            } else if (mDownloadState == DownloadState.INTERRUPTED) {
                showDownloadInterruptedDialog();
            } else if (mDownloadState == DownloadState.FAILED) {
                showDownloadFailedDialog();
            } else if (mDownloadState == DownloadState.SUCCESS) {
                showDownloadSuccessDialog();
            }

            AdHomeFragment.this.enableViewPager();
        }

        /**
         * progress[0] is a fraction from 0 to 1, sent by publishProgress in the loop.
         */
        @Override
        protected void onProgressUpdate(Float... progress) {
            super.onProgressUpdate(progress);
            mDialog.updateProgress(progress[0]);
        }

        @Override
        protected Boolean doInBackground(RingtoneRecord... params) {
            mDownloadState = DownloadState.DOWNLOADING;

            try {
                RingtoneRecord rr = params[0];

                final String RINGTONE_FOLDER = "/media/audio/ringtones/";
                final String extRoot = Environment.getExternalStorageDirectory().getPath();
                // ringtoneFile throws for a name that leaves the ringtone folder; the outer catch
                // then marks the download FAILED.
                final String RT_FILE_PATH = ringtoneFile(extRoot + RINGTONE_FOLDER, rr.getName() + ".mp3").getPath();
                // Bytes go to a separate partial file and are renamed only after the full length
                // has arrived, so an incomplete download never takes the final name.
                final String RT_PARTIAL_FILE_PATH = RT_FILE_PATH + "!part";

                File rtFolder = new File(extRoot + RINGTONE_FOLDER);
                rtFolder.mkdirs();

                int totalSize = 0;
                int bytesWritten = 0;
                File rtFile = new File(RT_PARTIAL_FILE_PATH);

                // resume a partial download
                if (new File(RT_PARTIAL_FILE_PATH).exists()) {
                    // The length of the partial file left by a paused or interrupted run becomes
                    // the resume offset.
                    bytesWritten = (int) rtFile.length();
                }

                URL url = new URL(rr.getMP3());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Example: a 40000-byte partial file sends "Range: bytes=40000-", asking the
                // server for the rest; with no partial file the range starts at 0.
                connection.setRequestProperty("Range", String.format("bytes=%d-", bytesWritten));
                InputStream input = new BufferedInputStream(connection.getInputStream());
                // Appends when resuming and overwrites when starting from zero.
                OutputStream output = new FileOutputStream(RT_PARTIAL_FILE_PATH, bytesWritten > 0);

                // The content length covers only the requested remainder, so the total adds the
                // bytes already held. Example: 40000 + 60000 = 100000, so the bar opens at 0.4. An
                // unknown length is -1, which makes the final size check fail.
                totalSize = bytesWritten + connection.getContentLength();

                publishProgress((float) bytesWritten / totalSize);

                byte data[] = new byte[1024];
                int count = 0;
                // Ends at end of stream or as soon as another thread moves the state away from
                // DOWNLOADING; in that case the partial file stays for a later resume.
                while ((mDownloadState == DownloadState.DOWNLOADING) && ((count = input.read(data)) != -1)) {
                    bytesWritten += count;
                    mDownloadProgress = (float) bytesWritten / totalSize;
                    publishProgress(mDownloadProgress);
                    L.e("Update progress = %f", mDownloadProgress);
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                L.e("__Exit download loop : state = %s", mDownloadState);
                L.e("__Exit download loop : bytes = %d, total = %d", bytesWritten, totalSize);

                // A paused or interrupted state is kept as set; only a loop that ran to end of
                // stream is checked for completeness.
                if (mDownloadState == DownloadState.DOWNLOADING) {
                    if (bytesWritten != totalSize) {
                        mDownloadState = DownloadState.FAILED;
                    } else {
                        File completedRtFile = new File(RT_FILE_PATH);
                        // Only a complete file is given the final .mp3 name.
                        rtFile.renameTo(completedRtFile);

                        // Registers the file in MediaStore flagged as a ringtone and not as
                        // notification, alarm or music, so the system lists it among ringtones.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DATA, completedRtFile.getAbsolutePath());
                        values.put(MediaStore.MediaColumns.TITLE, rr.getName());
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                        values.put(MediaStore.MediaColumns.SIZE, completedRtFile.length());
                        values.put(MediaStore.Audio.Media.ARTIST, rr.getAuthor());
                        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                        values.put(MediaStore.Audio.Media.IS_ALARM, false);
                        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                        ContentResolver resolver = AdHomeFragment.this.getActivity().getContentResolver();
                        Uri uri = MediaStore.Audio.Media.getContentUriForPath(rtFile.getAbsolutePath());
                        resolver.insert(uri, values);

                        L.e("[AdHomeFragment] start redeem ringtone[%d]", rr.getRTID());

                        // Points are redeemed only after the file is saved and registered; a
                        // refused redeem reports FAILED, and the failed dialog then removes the
                        // file.
                        if (I2WUserDataManager.getInstance().redeem(rr)) {
                            mDownloadState = DownloadState.SUCCESS;
                        } else {
                            mDownloadState = DownloadState.FAILED;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure in connecting, reading, writing or registering ends the task as
                // FAILED.
                L.d("Catch exception while downloading ringtone: %s", e.toString());
                mDownloadState = DownloadState.FAILED;
            }

            return true;
        }
    }

    /**
     * Both paths are made canonical, and the file must lie strictly inside the folder. Example:
     * "tune.mp3" resolves to …/ringtones/tune.mp3 and is accepted; "../../x.mp3" resolves outside
     * the folder and throws IOException.
     */
    private static File ringtoneFile(String folder, String fileName) throws IOException {
        File base = new File(folder).getCanonicalFile();
        File file = new File(base, fileName).getCanonicalFile();
        if (!file.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid ringtone name: " + fileName);
        }
        return file;
    }

    /**
     * Records the ringtone for later resume or cancel, then starts a new task on a background
     * thread.
     */
    private synchronized void startDownloadRingtone(RingtoneRecord rr) {
        mCurrentRingtoneRecord = rr;
        new DownloadTask().execute(rr);
    }

    /**
     * Only a running download can be paused; the loop sees PAUSED on its next check and stops, and
     * onPostExecute offers a resume.
     */
    private synchronized void pauseDownload() {
        if (mDownloadState == DownloadState.DOWNLOADING) {
            mDownloadState = DownloadState.PAUSED;
        }
    }

    /**
     * Same as pauseDownload but marks INTERRUPTED, used when the activity pauses or stops, which
     * shows the interrupted dialog.
     */
    private synchronized void interruptDownload() {
        if (mDownloadState == DownloadState.DOWNLOADING) {
            mDownloadState = DownloadState.INTERRUPTED;
        }
    }

    /**
     * Resolves the finished file's path for the current ringtone and deletes it if present; if the
     * path cannot be resolved it returns without deleting anything. Needs mCurrentRingtoneRecord
     * to be set.
     */
    private synchronized void cancelDownload() {
        final String RINGTONE_FOLDER = "/media/audio/ringtones/";
        final String extRoot = Environment.getExternalStorageDirectory().getPath();
        File rtFile;
        try {
            rtFile = ringtoneFile(extRoot + RINGTONE_FOLDER, mCurrentRingtoneRecord.getName() + ".mp3");
        } catch (IOException e) {
            L.d("Cannot resolve ringtone file: %s", e.toString());
            return;
        }

        if (rtFile.exists()) {
            rtFile.delete();
        }
    }

    /**
     * The detail page is a per-activity singleton; its layout, ringtone and delegate are set only
     * when the page is not already attached.
     */
    private synchronized void showRingtoneDetailPage(final RingtoneRecord rr) {
        RelativeLayout plLayout = (RelativeLayout) mMainLayout
                .findViewById(VIEW_ID_RINGTONE_DETAIL_LAYOUT);

        if (plLayout == null) {
            plLayout = RingtoneDetailPage.getInstance(getActivity()).getLayout();
            RingtoneDetailPage.getInstance(getActivity()).setRingtone(rr);
            RingtoneDetailPage.getInstance(getActivity()).setDelegate(new RingtoneDetailPage.EventDelegate() {
                @Override
                public void onBack() {
                    hideRingtoneDetailPage(true);
                }

                @Override
                public void onRedeem(RingtoneRecord rr) {
                    // Redeeming needs at least the ringtone's points; with fewer, the
                    // insufficient-points prompt appears instead of the confirm dialog.
                    long userPoints = DataManager.getInstance().getPoints();

                    if (userPoints < rr.getPoints()) {
                        showRedeemAlarmDialog();
                    } else {
                        showRingtoneRedeemDialog(rr);
                    }
                }

                @Override
                public void onAlreadyRedeem() {
                    showAlreadyRedeemDialog();
                }

                @Override
                public void onShowProgress() {
                    // The page can report progress and streaming errors from other threads, so
                    // each callback moves the work to the UI thread and skips it once detached.
                    if (getActivity() != null && AdHomeFragment.this != null && mDelegate != null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDelegate.onStartProgress();
                            }
                        });
                    }
                }

                @Override
                public void onHideProgress() {
                    if (getActivity() != null && AdHomeFragment.this != null && mDelegate != null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDelegate.onEndProgress();
                            }
                        });
                    }
                }

                @Override
                public void showStreamingError() {
                    if (getActivity() != null && AdHomeFragment.this != null && mDelegate != null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showRingtonePlayErrorDialog();
                            }
                        });
                    }
                }

            });
            plLayout.setId(VIEW_ID_RINGTONE_DETAIL_LAYOUT);

            mMainLayout.addView(plLayout);
        } else {
            if (I2WConfig.DEBUG_MODE) {
                L.e("[AdHomeFragment] ringtone detail page has already exist");
            }
        }
        mViewState = ViewState.RingtoneDetail;
    }

    /**
     * Stops the singleton page's playback before removing its layout, so audio does not outlive
     * the page.
     */
    private synchronized void hideRingtoneDetailPage(boolean withAnimation) {
        if (I2WConfig.DEBUG_MODE) {
            L.e("[AdHomeFragment] hide ringtone detail page");
        }

        RelativeLayout layout = (RelativeLayout) mMainLayout.findViewById(VIEW_ID_RINGTONE_DETAIL_LAYOUT);
        if (layout != null) {
            RingtoneDetailPage.getInstance(getActivity()).stop();

            if (withAnimation) {
                dismissPage(layout, true);
            } else {
                mMainLayout.removeView(layout);
            }
        }
        mViewState = ViewState.Ringtone;
    }

    /**
     * Fetches the product's current expiry and free-item count, writes them into the record, then
     * builds the detail page on the UI thread.
     */
    private synchronized void showProductDetail(final ProductRecord pr) {
        mDelegate.onStartProgress();
        CMSManager.getInstance().fetchProductDetail(pr.getProductID(),
                new CMSManager.OnProductDetailListener() {

                    @Override
                    public void onLoaded(int prodid, int expirationTime, int freeItems) {
                        // Progress is ended before the activity check, so it closes even if the
                        // fragment has been detached meanwhile.
                        mDelegate.onEndProgress();
                        pr.setExpirationTime(expirationTime);
                        pr.setRemainingCount(freeItems);

                        if (getActivity() == null) {
                            return;
                        }

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProductDetailImpl(pr);
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        mDelegate.onEndProgress();
                        showServerOrNetworkErrorDialog();
                    }
                });
    }

    /**
     * Builds the detail page once; redeeming compares the user's points with the product's price
     * before asking for confirmation.
     */
    private synchronized void showProductDetailImpl(final ProductRecord pr){
        RelativeLayout layout = (RelativeLayout) mMainLayout
                .findViewById(VIEW_ID_PRODUCT_DETAIL_LAYOUT);
        if (layout == null) {
            layout = ProductDetailPage.build(getActivity(), pr, new ProductDetailPage.EventDelegate() {

                @Override
                public void onRedeem(ProductRecord pr) {
                    long userPoints = DataManager.getInstance().getPoints();

                    if (userPoints < pr.getPoints()) {
                        showECouponRedeemAlarmDialog();
                    } else {
                        showECouponRedeemConfirmDialog(pr);
                    }
                }

                @Override
                public void onBack() {
                    hideProductDetail(true);
                }
            });
            layout.setId(VIEW_ID_PRODUCT_DETAIL_LAYOUT);

            mMainLayout.addView(layout);
        }

        mViewState = ViewState.ProductDetail;
    }

    /**
     * Slides right and returns to the product list.
     */
    private synchronized void hideProductDetail(boolean withAnimation) {
        RelativeLayout layout = (RelativeLayout) mMainLayout.findViewById(VIEW_ID_PRODUCT_DETAIL_LAYOUT);
        if (layout != null) {
            if (withAnimation) {
                dismissPage(layout, true);
            } else {
                mMainLayout.removeView(layout);
            }
        }
        mViewState = ViewState.ProductList;
    }

    private synchronized void dismissPage(final ViewGroup page, boolean reverse){
        LayoutManager lm = LayoutManager.getInstance();
        // slides right when reverse, otherwise down
        TranslateAnimation anim = new TranslateAnimation(
                0, reverse ? lm.getMetric(LayoutID.BODY_WIDTH) : 0,
                0, reverse ? 0 : lm.getMetric(LayoutID.BODY_HEIGHT));

        // After 200 ms the end listener removes the page, since a TranslateAnimation only moves
        // the drawing, not the view. Example: reverse animates x from 0 to BODY_WIDTH with y
        // fixed; otherwise y goes from 0 to BODY_HEIGHT.
        anim.setDuration(200);
        anim.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                mMainLayout.removeView(page);
            }
        });

        page.startAnimation(anim);
    }

    /**
     * Returns true when the back press was used: closing the top page, pausing a running download
     * or cancelling a shown dialog. On Home it returns false unless a dialog is open, leaving the
     * press to the caller.
     */
    private synchronized boolean onBackPressed(){
        switch (mViewState) {
        case About:
            hideAbout(true);
            return true;
        case AboutItem:
            hideAboutItem(true);
            return true;
        case AboutSimple:
            hideAboutSimple(true);
            return true;
        case MyPoints:
            hideMyPoints(true);
            return true;
        case Category:
            hideStore(true);
            return true;
        case MusicCategory:
            hideMusicCategory(true);
            return true;
        case Ringtone:
            hideRingtonePage(true);
            return true;
        case RingtoneDetail:
            // Back during a download only pauses it; the loop exits and onPostExecute replaces the
            // progress dialog with the paused dialog.
            if (mDownloadState == DownloadState.DOWNLOADING) {
                pauseDownload();
            } else {
                if (mDialog != null && mDialog.isShow()){
                    mDialog.cancel();
                } else {
                    hideRingtoneDetailPage(true);
                }
            }
            return true;
        case ProductList:
            hideProductList(true);
            return true;
        case ProductDetail:
            if (mDialog != null && mDialog.isShow()){
                mDialog.cancel();
            } else {
                hideProductDetail(true);
            }
            return true;
        default:
            if (mDialog != null && mDialog.isShow()){
                mDialog.cancel();
                return true;
            }
        }

        return false;
    }

    /**
     * On the ringtone detail page, a running download is interrupted, playback stops and fini is
     * called, so the next getInstance starts afresh.
     */
    private synchronized void onActivityStop() {
        switch (mViewState) {
        case RingtoneDetail:
            if (mDownloadState == DownloadState.DOWNLOADING) {
                interruptDownload();
            }
            RingtoneDetailPage.getInstance(getActivity()).stop();
            RingtoneDetailPage.fini();
            break;
        default:
            break;
        }
    }

    /**
     * Counts are read before the detach check; the Unclaimed view is shown only when count > 0,
     * but the texts and list refresh even at zero.
     */
    private void updateUnclaimView(){
        DataManager dm = DataManager.getInstance();
        int unclaimCount = dm.getUnclaimCount();
        int unclaimPoints = dm.getUnclaimPoints();

        if (getActivity() == null) {
            return;
        }

        if (unclaimCount > 0){
            changeView(HomeState.Unclaimed, true);
        }

        if (mUnclaimsAdapter != null) {
            mUnclaimsAdapter.notifyDataSetChanged();
        }

        if (mUnclaimInfo != null) {
            String expiredStr = dm.getLastUnclaimedRecordExpiredDayString();
            mUnclaimInfo.setText(String.format("您尚有 %d 筆未領取，共 %d 點" + expiredStr,
                    dm.getUnclaimCount(), dm.getUnclaimPoints()));
        }

        if (mUnclaimButton != null) {
            mUnclaimButton.setText(String.format("領取 %d 點", unclaimPoints));
        }

        if (mUnclaimedList != null){
            mUnclaimedList.invalidateViews();
        }
    }

    /**
     * Only the Home page refreshes on activity start; rewards arriving during a sub-page are
     * picked up when it closes, through checkUnclaim.
     */
    private synchronized void onActivityStart() {
        switch (mViewState) {
        case Home:
            updateUnclaimView();
            break;
        case About:
            break;
        case AboutItem:
            break;
        case AboutSimple:
            break;
        case MyPoints:
            break;
        case Category:
            break;
        case MusicCategory:
            break;
        case Ringtone:
            break;
        case RingtoneDetail:
            break;
        case ProductList:
            break;
        case ProductDetail:
            break;
        }
    }

    /**
     * Like onActivityStop but without fini, so the page singleton survives a pause.
     */
    private synchronized void onActivityPause() {
        switch (mViewState) {
        case RingtoneDetail:
            if (mDownloadState == DownloadState.DOWNLOADING) {
                interruptDownload();
            }
            RingtoneDetailPage.getInstance(getActivity()).stop();
            break;
        default:
            break;
        }
    }

    /**
     * Returns true only when it paused a running download; playback on the detail page stops
     * either way.
     */
    private synchronized boolean onCloseAd() {
        switch (mViewState) {
        case RingtoneDetail:
            RingtoneDetailPage.getInstance(getActivity()).stop();
            if (mDownloadState == DownloadState.DOWNLOADING) {
                pauseDownload();
                return true;
            }
            break;
        default:
            break;
        }

        return false;
    }

    /**
     * Receives every page and activity event from the delegate. Handlers that touch views but may
     * run off the UI thread use runOnUiThread and return early once detached.
     */
    private I2WAdPageEventListener mPageEventListener = new I2WAdPageEventListener() {
        @Override
        public void updateView() {
            if (getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateUnclaimView();

                    DataManager dm = DataManager.getInstance();
                    // Picks Unclaimed or Normal from current data and passes it to changeView.
                    if (dm.hasUnclaims()) {
                        changeView(HomeState.Unclaimed, true);
                    } else {
                        changeView(HomeState.Normal, true);
                    }
                }
            });
        }

        @Override
        public void onPageChanged(int index) {
            if (mDialog != null && mDialog.isShow()) {
                mDialog.dismiss();
            }

            if (index != mIndex){
                if (mShowFirstClaimAnimation){
                    mShowFirstClaimAnimation = false;
                }
            }
        }

        @Override
        public void onShowUnclaim() {
            DataManager dm = DataManager.getInstance();

            // close pages until the home view is back
            while (mViewState != ViewState.Home) {
                L.d("OnShowUnclaim [%s]", mViewState.toString());

                // Each hide call without animation removes its layout at once and sets the parent
                // state, so the loop walks down. Example: RingtoneDetail → Ringtone →
                // MusicCategory → Category → Home. Every non-Home state has a case, so each pass
                // moves one step toward Home.
                switch (mViewState) {
                    case About:
                        hideAbout(false);
                        break;
                    case AboutItem:
                        hideAboutItem(false);
                        break;
                    case AboutSimple:
                        hideAboutSimple(false);
                        break;
                    case MyPoints:
                        hideMyPoints(false);
                        break;
                    case Category:
                        hideStore(false);
                        break;
                    case MusicCategory:
                        hideMusicCategory(false);
                         break;
                    case Ringtone:
                        hideRingtonePage(false);
                         break;
                    case RingtoneDetail:
                        hideRingtoneDetailPage(false);
                         break;
                    case ProductList:
                        hideProductList(false);
                        break;
                    case ProductDetail:
                        hideProductDetail(false);
                        break;
                    default:
                }
            }

            // Once Home is visible, the Unclaimed view is shown and refreshed if rewards are
            // pending.
            if (dm.hasUnclaims()) {
                changeView(HomeState.Unclaimed, true);
                updateUnclaimView();
            }
        }

        @Override
        public void addUnclaim(final UnclaimedRecord unclaimedRecord) {
            if (I2WConfig.DEBUG_MODE) {
                L.e("[AdHomeFragment] addUnclaim this[%s]", AdHomeFragment.this);
                L.e("[AdHomeFragment] addUnclaim activity[%s]", getActivity());
            }

            if (getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DataManager dm = DataManager.getInstance();
                    L.d("In home fragment : state(%s)", mViewState.toString());

                    // New records are shown only while Home is on top; if the activity is marked
                    // stopped, the delegate is asked to bring the unclaim view forward.
                    if (mViewState == ViewState.Home) {
                        updateUnclaimView();

                        if (DataManager.getInstance().hasUnclaims() == true && dm.getActivityStop()) {
                            mDelegate.onShowUnclaim();
                        }
                    }
                }
            });
        }

        @Override
        public void removeUnclaim(final int campID) {
            if (getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final DataManager dm = DataManager.getInstance();
                    if (I2WConfig.DEBUG_MODE) {
                        if (mViewState != null) {
                            L.d("home", "In home fragment : state(%s), hasUnclaims(%s)", mViewState.toString(),
                                    (dm.hasUnclaims() ? "YES" : "NO"));
                        } else {
                            L.d("home", "In home fragment : state(%s), hasUnclaims(%s)","null",
                                    (dm.hasUnclaims() ? "YES" : "NO"));
                        }
                    }

                    // Fades the list's first visible row over 500 ms, then refreshes the counts
                    // and falls back to Normal once no records remain; the refresh runs in the end
                    // listener, so it waits for the fade.
                    if (mViewState == ViewState.Home) {
                        View v = mUnclaimedList.getChildAt(0);
                        AlphaAnimation anim = new AlphaAnimation(1, 0);
                        anim.setDuration(500);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                updateUnclaimView();

                                if (dm.hasUnclaims() == false) {
                                    changeView(HomeState.Normal, true);
                                }
                            }
                        });

                        if (v != null) {
                            v.startAnimation(anim);
                        }
                    }
                }
            });
        }

        @Override
        public boolean onBackPressed() {
            boolean processed = false;

            // The flag is set only around the fragment's own back handling so showLoginDialog's
            // cancel can skip its follow-up prompt.
            mProcessingBackKey = true;
            processed = AdHomeFragment.this.onBackPressed();
            mProcessingBackKey = false;

            return processed;
        }

        @Override
        public boolean onCloseAd() {
            return AdHomeFragment.this.onCloseAd();
        }

        @Override
        public void onReferUrl(int campId, String referUrl) {
        }

        @Override
        public void onFBLoginSuccess() {
            showFBLoginSuccessDialog();
        }

        @Override
        public void onFBLoginFailed() {
            showFBLoginFailedDialog();
        }

        @Override
        public void onClaimSuccess() {
            PrefManager pm = PrefManager.getInstance();
            boolean isFirstClaim = pm.getFirstClaim();

            // The first-claim dialog appears only once: the preference is cleared right after it
            // is shown and the delegate notified.
            if(mDelegate != null && isFirstClaim == true){
                showFirstClaimSuccessDialog();
                mDelegate.onShowFirstClaimSuccess();
                pm.setFirstClaim(false);
            }
        }

        @Override
        public void onClaimFailed() {
            showClaimFailedDialog();
        }

        @Override
        public void onActivityStop() {
            AdHomeFragment.this.onActivityStop();
        }

        @Override
        public void onActivityStart() {
            AdHomeFragment.this.onActivityStart();
        }

        @Override
        public void onActivityPause() {
            AdHomeFragment.this.onActivityPause();
        }

        @Override
        public void onRedeemSuccess() {
            if (mViewState == ViewState.ProductDetail) {
                showECouponRemindDialog();
            }
        }

        @Override
        public void onRedeemFailed() {
            if (mViewState == ViewState.ProductDetail) {
                showECouponRedeemFailedDialog();
            }
        }

        @Override
        public void onShowFirstUnclaimIndicator() {
            // Starts the arrow nudge loop; it runs until onPageChanged clears the flag.
            mShowFirstClaimAnimation = true;
            mAnimationHandler.post(mFirstClaimAnimation);
        }
    };

    /**
     * On OK the delegate starts the Facebook login; on cancel a second login prompt follows unless
     * the cancel came from the back key.
     */
    public void showLoginDialog(){
        DialogHelper.buildDialog(mDialog,
                DialogHelper.DialogType.FB_LOGIN, new OnDialogEventListener() {
                    @Override
                    public void onOk() {
                        I2WAPI.getInstance().trackEvent("fb-login");
                        if (mDelegate != null) {
                            mDelegate.onFBLogin();
                        }
                        mDialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        I2WAPI.getInstance().trackEvent("fb-login-later");
                        // show second FB login dialog, if user press back key,
                        // don't show.
                        if (mProcessingBackKey == false){
                            showLoginLaterDialog();
                        }
                    }
                });
    }

    private void showLoginLaterDialog(){
        DialogHelper.buildDialog(mDialog,
                DialogHelper.DialogType.FB_LOGIN_LATER, new OnDialogEventListener() {
                    @Override
                    public void onOk() {
                        mDialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        mDialog.dismiss();
                    }
                });
    }

    private void showFBLoginSuccessDialog(){
        DialogHelper.buildDialog(mDialog, DialogHelper.DialogType.FB_LOGIN_SUCCESS,
                new OnDialogEventListener() {
                    @Override
                    public void onOk() {
                        // After a successful login the dialog closes at once and the claim starts
                        // immediately.
                        mDialog.dismissImmediately();
                        UITracker.getInstance().trackAction("CLAIM");
                        I2WUserDataManager.getInstance().claim();
                    }

                    @Override
                    public void onCancel() {
                        mDialog.dismiss();
                    }
                });
    }

    private void showFBLoginFailedDialog(){
        DialogHelper.buildDialog(mDialog,
                DialogHelper.DialogType.FB_LOGIN_FAILED, new OnDialogEventListener() {
                    @Override
                    public void onOk() {
                        if (mDelegate != null) {
                            mDelegate.onFBLogin();
                        }
                        mDialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        mDialog.dismiss();
                    }
                });
    }

    private void showClaimFailedDialog(){
        DialogHelper.buildDialog(mDialog,
                DialogHelper.DialogType.CLAIM_FAILED, new OnDialogEventListener() {
                    @Override
                    public void onOk() {
                        mDialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        mDialog.dismiss();
                    }
                });
    }

    private synchronized void showRingtoneRedeemDialog(final RingtoneRecord rr){
        DialogHelper.buildDialog(mDialog, DialogHelper.DialogType.RINGTONE_REDEEM,
                new OnDialogEventListener() {
                    @Override
                    public void onOk() {
                        // Resetting the shared progress makes the downloading dialog open at zero
                        // for a new redeem. The dialog is not dismissed here;
                        // showDownloadingDialog refills the same mDialog.
                        mDownloadProgress = 0;
                        startDownloadRingtone(rr);
                    }

                    @Override
                    public void onCancel() {
                        mDialog.dismiss();
                    }
                });
    }

    private synchronized void showRedeemAlarmDialog(){
        DialogHelper.buildDialog(mDialog, DialogHelper.DialogType.RINGTONE_REDEEM_INSUFFICIENT_POINTS,
                new OnDialogEventListener() {
                    @Override
                    public void onOk() {
                        mDialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        mDialog.dismiss();
                    }
                });
    }

    private synchronized void showRingtonePlayErrorDialog(){
        DialogHelper.buildDialog(mDialog, DialogHelper.DialogType.RINGTONE_STREAMING_ERROR,
                new OnDialogEventListener() {
                    @Override
                    public void onOk() {
                        mDialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        mDialog.dismiss();
                    }
        });
    }

    /**
     * Both callbacks are empty, so the progress dialog has no working buttons; back while
     * downloading pauses instead, through onBackPressed. The restored progress shows where a
     * resumed download stands.
     */
    private synchronized void showDownloadingDialog(){
        DialogHelper.buildDialog(mDialog, DialogHelper.DialogType.RINGTONE_DOWNLOADING,
                new OnDialogEventListener() {
                    @Override
                    public void onOk() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });

        mDialog.updateProgress(mDownloadProgress);
    }

    private synchronized void showDownloadSuccessDialog(){
        DialogHelper.buildDialog(mDialog, DialogHelper.DialogType.RINGTONE_DOWNLOAD_SUCCESS,
                new OnDialogEventListener() {
                    @Override
                    public void onOk() {
                        mDialog.dismiss();
                        // After a successful download the detail page is refreshed.
                        RingtoneDetailPage.getInstance(getActivity()).refresh();
                    }

                    @Override
                    public void onCancel() {
                        mDialog.dismiss();
                    }
                });
    }

    private synchronized void showAlreadyRedeemDialog(){
        DialogHelper.buildDialog(mDialog, DialogHelper.DialogType.RINGTONE_ALREADY_REDEEM,
                new OnDialogEventListener() {
                    @Override
                    public void onOk() {
                        mDialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        mDialog.dismiss();
                    }
                });
    }

    private synchronized void showDownloadFailedDialog(){
        DialogHelper.buildDialog(mDialog, DialogHelper.DialogType.RINGTONE_DOWNLOAD_FAILED,
                new OnDialogEventListener() {
                    @Override
                    public void onOk() {
                        // Both choices delete the downloaded file for the current ringtone before
                        // closing.
                        cancelDownload();
                        mDialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        cancelDownload();
                        mDialog.dismiss();
                    }
                });
    }

    private synchronized void showDownloadPausedDialog(){
        DialogHelper.buildDialog(mDialog, DialogHelper.DialogType.RINGTONE_DOWNLOAD_PAUSED,
                new OnDialogEventListener() {
                    @Override
                    public void onOk() {
                        // OK starts a new task that resumes from the partial file through the
                        // Range header; cancel deletes and closes instead.
                        startDownloadRingtone(mCurrentRingtoneRecord);
                    }

                    @Override
                    public void onCancel() {
                        cancelDownload();
                        mDialog.dismiss();
                    }
                });
    }

    private synchronized void showDownloadInterruptedDialog(){
        DialogHelper.buildDialog(mDialog, DialogHelper.DialogType.RINGTONE_DOWNLOAD_INTERRUPTED,
                new OnDialogEventListener() {
                    @Override
                    public void onOk() {
                        startDownloadRingtone(mCurrentRingtoneRecord);
                    }

                    @Override
                    public void onCancel() {
                        cancelDownload();
                        mDialog.dismiss();
                    }
                });
    }

    /**
     * Every 30 ms it shifts the gradient 25 px left and wraps it back to +width once it passes
     * -1.8 × width. Example: width 200 gives a limit of -360, so from 200 it takes 23 ticks (about
     * 690 ms) before resetting. It stops when the flag clears or before the welcome view exists.
     */
    private Runnable mSwipeAnim = new Runnable(){
        @Override
        public void run(){
            if (mLinearGradient == null || mSwipeRunning == false){
                return;
            }

            LayoutManager lm = LayoutManager.getInstance();
            int SWIPE_WIDTH = lm.getMetric(LayoutID.HOME_SWIPE_WIDTH);
            mSwipeTranslateX -= 25;
            if (mSwipeTranslateX <= (SWIPE_WIDTH * -1.8D)){
                mSwipeTranslateX = SWIPE_WIDTH;
            }

            Matrix m = new Matrix();
            m.postTranslate(mSwipeTranslateX, 0);
            mLinearGradient.setLocalMatrix(m);
            mSwipeView.invalidate();
            mAnimationHandler.postDelayed(mSwipeAnim, 30);
        }
    };

    private synchronized void showFirstClaimSuccessDialog(){
        DialogHelper.buildDialog(mDialog, DialogHelper.DialogType.FIRST_CLAIM_SUCCESS,
                new OnDialogEventListener() {
                    @Override
                    public void onOk() {
                        // OK tells the delegate the first-claim prompt was accepted, then closes.
                        mDelegate.onClaimClickOK();
                        mDialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        mDialog.dismiss();
                    }
                });
    }

    private synchronized void showECouponRemindDialog(){
        DialogHelper.buildDialog(mDialog, DialogHelper.DialogType.ECOUPON_REMIND,
                new OnDialogEventListener() {

                    @Override
                    public void onOk() {
                        mDialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        mDialog.dismiss();
                    }
                });
    }

    private synchronized void showServerOrNetworkErrorDialog() {
        // Posting through handler lets network callbacks on any thread call this; it does nothing
        // before resetView has created mDialog.
        if (handler != null && mDialog != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.buildDialog(mDialog, DialogHelper.DialogType.SERVER_OR_NETWORK_ERROR,
                            new OnDialogEventListener() {

                                @Override
                                public void onOk() {
                                    mDialog.dismiss();
                                }

                                @Override
                                public void onCancel() {
                                    mDialog.dismiss();
                                }
                            });
                }
            });
        }
    }

    private synchronized void showECouponRedeemFailedDialog(){
        DialogHelper.buildDialog(mDialog, DialogHelper.DialogType.ECOUPON_REDEEM_FAILED,
                new OnDialogEventListener() {

                    @Override
                    public void onOk() {
                        mDialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        mDialog.dismiss();
                    }
                });
    }

    private synchronized void showECouponRedeemAlarmDialog(){
        DialogHelper.buildDialog(mDialog, DialogHelper.DialogType.ECOUPON_REDEEM_INSUFFICIENT_POINTS,
                new OnDialogEventListener() {
                    @Override
                    public void onOk() {
                        mDialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        mDialog.dismiss();
                    }
                });
    }

    private synchronized void showECouponRedeemConfirmDialog(ProductRecord productRecord){
        final ProductRecord pr = productRecord;
        DialogHelper.buildDialog(mDialog, DialogHelper.DialogType.ECOUPON_REDEEM,
                new OnDialogEventListener() {
                    @Override
                    public void onOk() {
                        // Closes at once and starts redeeming; the outcome arrives through
                        // onRedeemSuccess or onRedeemFailed, which show a dialog only while the
                        // product detail page is on top.
                        mDialog.dismissImmediately();
                        I2WUserDataManager.getInstance().redeem(pr);
                    }

                    @Override
                    public void onCancel() {
                        mDialog.dismiss();
                    }
                });
    }

/**
 * Deferred build for pages that are not on screen: buildView sets state before posting, and run
 * calls resetView with it.
 */
class CreateV implements Runnable{
        public HomeState state;
        @Override
        public void run() {

            resetView(state);
        }
    }

    /**
     * A separate handler for the shimmer and arrow loops, each of which reposts itself.
     */
    private Handler mAnimationHandler = new Handler();
    /**
     * Starts true so resetView's first post for the Welcome state actually animates.
     */
    boolean mSwipeRunning = true;
    ImageView mSwipeView;
    /**
     * Shared with the shader factory in buildWelcomeView; null until the welcome panel is built,
     * which mSwipeAnim checks.
     */
    Shader mLinearGradient;
    /**
     * Kept between ticks so the shimmer position carries over from one run to the next.
     */
    private int mSwipeTranslateX = 0;

    /**
     * Set by onShowFirstUnclaimIndicator and cleared by onPageChanged; it gates both the arrow
     * loop and the arrow's click.
     */
    private boolean mShowFirstClaimAnimation = false;
    private int mFirstClaimAnimationCounter = 0;
    /**
     * While the flag is set, every 250 ms it shows the arrow and moves it 5 px, odd ticks left and
     * even ticks right, so it rocks in place. Once the flag clears it hides the arrow and stops
     * reposting. Needs mMainLayout to hold the arrow.
     */
    private Runnable mFirstClaimAnimation = new Runnable(){
        @Override
        public void run(){
            ImageView claimIndicator = (ImageView) mMainLayout.findViewById(VIEW_ID_FIRST_CLAIM_INDICATOR);
            if (mShowFirstClaimAnimation){
                claimIndicator.setVisibility(View.VISIBLE);
                mFirstClaimAnimationCounter++;

                if (mFirstClaimAnimationCounter % 2 == 0) {
                    ViewPropertyAnimator.animate(claimIndicator)
                            .translationXBy(5).setDuration(250);
                } else {
                    ViewPropertyAnimator.animate(claimIndicator)
                            .translationXBy(-5).setDuration(250);
                }

                mAnimationHandler.postDelayed(mFirstClaimAnimation, 250);
            } else {
                claimIndicator.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Child views are made visible again because dismissUnclaimLayout set them GONE along with the
     * panel.
     */
    private void showUnclaimLayout(){
        showView(VIEW_ID_UNCLAIM_LAYOUT, true);
        setUnclaimChildViewVisibility(View.VISIBLE);
    }

    /**
     * The panel fades over 300 ms, but its children are hidden at once.
     */
    private void dismissUnclaimLayout(){
        dismissView(VIEW_ID_UNCLAIM_LAYOUT, true);
        setUnclaimChildViewVisibility(View.GONE);
    }

    private void setUnclaimChildViewVisibility(int visibility){
        setVisibility(claimLayout, visibility);
        setVisibility(mUnclaimInfo, visibility);
        setVisibility(mUnclaimButton, visibility);
        setVisibility(mUnclaimedList, visibility);
    }

    /**
     * Changes the view only when the visibility differs, and ignores a null view, since some
     * children exist only after buildUnclaimedView runs.
     */
    private void setVisibility(View view, int visibility){
        if (view != null){
            if (view.getVisibility() != visibility){
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Walks the view tree depth-first, passing each child's id and visibility to L.dd; it descends
     * only into RelativeLayout children.
     */
    public void printLayout(ViewGroup parent){
        int count = parent.getChildCount();
        View view = null;
        L.dd(parent.getId()+" count"+count+" visiable "+parent.getVisibility());
        for (int i = 0; i < count ; i++){
            view = parent.getChildAt(i);
            L.dd("view id "+view.getId()+" visiable "+view.getVisibility());
            if (view instanceof RelativeLayout){
                printLayout((ViewGroup)view);
            }
        }
    }
}
