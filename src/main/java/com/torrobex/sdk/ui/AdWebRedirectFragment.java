/*
 * Shows one ad campaign as a tappable, scrollable image, with an overlay strip that holds the
 * campaign icon and app name. The campaign profile travels in the fragment arguments as a JSON
 * string and is parsed again on each onCreateView. The empty root is returned at once, but its
 * content is built either straight away or after a delay that grows with the distance between this
 * page's index and nowIdx. Once built, the root is cached through a weak reference and detached
 * from its old parent so later onCreateView calls can reuse it. The first tap records an
 * engagement, and every tap opens the campaign's action URL.
 */
package com.torrobex.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.I2WAdActivity;
import com.torrobex.sdk.I2WAdEventDelegate;
import com.torrobex.sdk.I2WAdEventDelegate.I2WAdPageEventListener;
import com.torrobex.sdk.I2WConfig;
import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.manager.PropertyManager;
import com.torrobex.sdk.model.CampaignProfile;
import com.torrobex.sdk.model.UnclaimedRecord;
import com.torrobex.sdk.ui.LayoutManager.LayoutID;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.StringTool;
import com.torrobex.sdk.utility.UITracker;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AdWebRedirectFragment extends Fragment {

	/**
	 * Stays null until initializeParams parses the arguments; handleAction does nothing while it
	 * is null.
	 */
	protected CampaignProfile mProfile;
	protected I2WAdEventDelegate mDelegate;
	/**
	 * Limits tracking to once per fragment instance, while the URL still opens on every tap.
	 */
	protected boolean mActionTriggered = false;
	/**
	 * Lets a later onCreateView return the already built root without keeping it strongly
	 * reachable.
	 */
	protected WeakReference<RelativeLayout> mRootView;

	/**
	 * Only the profile goes into the arguments Bundle; idx and nowIdx are set as plain fields on
	 * the new instance.
	 */
	public static AdWebRedirectFragment newInstance(CampaignProfile prof, int idx, int nowIdx) {

		AdWebRedirectFragment fragment = new AdWebRedirectFragment();

		Bundle args = new Bundle();
		args.putString("PROFILE", prof.getJSON().toString());
		fragment.setArguments(args);
		fragment.index = idx;
		fragment.nowIdx = nowIdx;

		return fragment;
	}

	@Override
	public void onAttach(Activity a) {

		super.onAttach(a);
		
		try {
			
			// If the host is not an I2WAdActivity, the cast throws and is logged, leaving
			// mDelegate null and no page listener registered.
			I2WAdActivity activity = (I2WAdActivity) a;
			mDelegate = activity.getDelegate();
			mDelegate.setOnPageEventListener(mPageEventListener);
		} catch (Exception e) {
			L.e("[AdHomeFragment] Exception at onAttach : %s", e.toString());
		}
	}

	/**
	 * Every callback is empty; onBackPressed and onCloseAd return false, so this page never
	 * handles back or close itself.
	 */
	protected I2WAdPageEventListener mPageEventListener = new I2WAdPageEventListener() {

		@Override
		public void onPageChanged(int targetIdx) {

		}

		@Override
		public void onShowUnclaim() {}
		
		@Override
		public void addUnclaim(UnclaimedRecord ur) {
			
		}

		@Override
		public void removeUnclaim(int campID) {
		
		}

		@Override
		public boolean onBackPressed() {
			return false;
		}

		@Override
		public void onFBLoginSuccess() {}

		@Override
		public void onFBLoginFailed() {}

		@Override
		public void onClaimSuccess() {}

		@Override
		public void onClaimFailed() {}

		@Override
		public void onReferUrl(int campid ,String url) {
			
		}

		@Override
		public boolean onCloseAd() {
			return false;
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
		public void onShowFirstUnclaimIndicator() {
			
		}

		@Override
		public void onRedeemSuccess() {
			
		}

		@Override
		public void onRedeemFailed() {
			
		}

		@Override
		public void updateView() {
			
		}
	};

	protected OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			handleAction();
		}
	};

	protected void handleAction() {
		if(mProfile == null)
			return;


		// The flag is set only after trackEvent returns, so if put or trackEvent throws, the next
		// tap tries tracking again.
		if(!mActionTriggered) {

			// The profile's JSON gains an "aid" entry before it is sent as the "campaign" event.
			JSONObject props = mProfile.getJSON();
			try {

				props.put("aid", PropertyManager.getInstance().getAppID());

				I2WAPI.getInstance().trackEvent("campaign", props);

				mActionTriggered = true;

				try {

					JSONObject utxProps = new JSONObject();
					utxProps.put("campid", mProfile.getID());

					if(mProfile.getPackageName() != null) {
						utxProps.put("package", mProfile.getPackageName());
					}

					// A failure while building these extra properties is logged on its own and
					// does not clear mActionTriggered.
					UITracker.getInstance().trackAction("ENGAGE_AD", utxProps);

				} catch (JSONException e) {

					L.e("Failed to track UX event", e, new Object[] {});
				}
			} catch(Exception e) {
				L.e("Catch exception during adding aid to campaign message", e, new Object[] { e.toString() });
			}
		}

		// This runs on every tap, whatever the tracking outcome; a null or empty URL opens
		// nothing, and a failed launch, for example with no matching activity, is only logged.
		String url = mProfile.getActionUrl();
		try {

			if(!StringTool.isNullEmpty(url)) {

				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
				startActivity(intent);
			}
		} catch(Exception e) {
			L.e("Exception at launch web page : %s", e, new Object[] { e.toString() });
		}
	}
	
	/**
	 * Builds only the empty root, MATCH_PARENT wide and BODY_HEIGHT tall with side padding; the
	 * wallpaper and overlay are added later by createLayout(RelativeLayout).
	 */
	protected RelativeLayout createLayout() {

		LayoutManager lm = LayoutManager.getInstance();
		
		android.widget.LinearLayout.LayoutParams mainP = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, lm.getMetric(LayoutID.BODY_HEIGHT));
		
		
		RelativeLayout root = new RelativeLayout(getActivity());
		
		root.setPadding(lm.getMetric(LayoutID.SIDE_PADDING), 0, lm.getMetric(LayoutID.SIDE_PADDING), 0);
		root.setLayoutParams(mainP);
		root.setBackgroundColor(Color.TRANSPARENT);
		
		return root;
	}

	/**
	 * Sets the ScrollView height; adHeight sets the image's starting size, and both currently
	 * return BODY_HEIGHT.
	 */
	protected int wallpaperHeight() {

		LayoutManager lm = LayoutManager.getInstance();
		return lm.getMetric(LayoutID.BODY_HEIGHT);
	}

	protected int adHeight() {

		LayoutManager lm = LayoutManager.getInstance();
		return lm.getMetric(LayoutID.BODY_HEIGHT);
	}

	protected void createWallpaper(RelativeLayout layout) {

		LayoutManager lm = LayoutManager.getInstance();
		AssetsManager assetsMgr = AssetsManager.getInstance();
		
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
				lm.getMetric(LayoutID.AD_WIDTH), wallpaperHeight());
		rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		ScrollView sv = new ScrollView(getActivity());
		sv.setLayoutParams(rp);

		android.widget.LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(
				lm.getMetric(LayoutID.AD_WIDTH), adHeight());

		AdImageView wallpaper = new AdImageView(getActivity(), lm.getMetric(LayoutID.AD_WIDTH), adHeight());
		wallpaper.setScaleType(ScaleType.FIT_START);
		wallpaper.setOnClickListener(mOnClickListener);
		wallpaper.setLayoutParams(wp);
		
		Drawable drawable = assetsMgr.getCampaignDrawable(mProfile.getImage());
		wallpaper.setImageDrawable(drawable);
		
		// This assumes the campaign drawable is a BitmapDrawable; any exception here reaches the
		// catch in createLayout(RelativeLayout).
		Bitmap loadedBitmap = ((BitmapDrawable) drawable).getBitmap();
		int width = lm.applyScaling(loadedBitmap.getWidth());
		int height = lm.applyScaling(loadedBitmap.getHeight());
		// The image height is made to follow the bitmap's aspect ratio at AD_WIDTH; for example,
		// scaled sizes of 300x600 give a ratio of 2.0, so an AD_WIDTH of 720 gives a finalHeight
		// of 1440, which then scrolls inside the ScrollView.
		float ratio = (float) height / width;
		int finalHeight = (int) Math.floor(lm.getMetric(LayoutID.AD_WIDTH) * ratio);
		wallpaper.setHeight(finalHeight);
		
		sv.addView(wallpaper);

		/**
		 *  Add View of ad overlay
		 */
		RelativeLayout.LayoutParams backgroundP = new RelativeLayout.LayoutParams(
				lm.getMetric(LayoutID.AD_WIDTH),
				lm.getMetric(LayoutID.AD_OVERLAY_HEIGHT));
		backgroundP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		RelativeLayout adOverlay = new RelativeLayout(getActivity());
		// The overlay is pinned to the top like the ScrollView and is added after it, so it is
		// drawn above the image.
		adOverlay.setBackgroundDrawable(assetsMgr.getThemeDrawable("aff_mask.9.png"));
		adOverlay.setLayoutParams(backgroundP);

		RelativeLayout.LayoutParams adIconP = new RelativeLayout.LayoutParams(
				lm.getMetric(LayoutID.AD_OVERLAY_ICON_SIZE),
				lm.getMetric(LayoutID.AD_OVERLAY_ICON_SIZE));
		adIconP.addRule(RelativeLayout.CENTER_VERTICAL);
		adIconP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		adIconP.leftMargin = lm.getMetric(LayoutID.AD_OVERLAY_ICON_LEFT_MARGIN);

		ImageView adIcon = new ImageView(getActivity());
		adIcon.setImageDrawable(assetsMgr.getCampaignDrawable(mProfile.getIcon()));
		adIcon.setScaleType(ScaleType.FIT_XY);
		adIcon.setLayoutParams(adIconP);

		// Add title at the overlay.
		int TITLE_TEXT_COLOR = Color.WHITE;
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The title's position comes from margins alone, so it does not depend on the icon's
		// place.
		titleParams.leftMargin = lm.getMetric(LayoutID.AD_OVERLAY_TEXT_LEFT_MARGIN);
		titleParams.topMargin = lm.getMetric(LayoutID.AD_OVERLAY_TEXT_TOP_MARGIN);

		TextView titleView = new TextView(getActivity());
		titleView.setTextColor(TITLE_TEXT_COLOR);
		titleView.setText(mProfile.getAppName());
		titleView.setIncludeFontPadding(false);
		titleView.setSingleLine();
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lm.getMetric(LayoutID.AD_OVERLAY_TEXT_SIZE));
		titleView.setLayoutParams(titleParams);

		adOverlay.addView(adIcon);
		adOverlay.addView(titleView);

		// The order of these two adds matters: RelativeLayout draws later children on top, which
		// keeps the overlay visible over the wallpaper.
		layout.addView(sv);
		layout.addView(adOverlay);
	}

	protected void initializeParams() {
		try {

			// A missing argument or bad JSON is logged and leaves mProfile null; createWallpaper
			// then fails inside createLayout's catch, and the root stays empty.
			JSONObject props = new JSONObject(getArguments().getString("PROFILE"));
			mProfile = new CampaignProfile(props);
		} catch(Exception e) {
			L.e("Exception at parsing profile : %s", e, new Object[] { e.toString() });
		}
	}

	/**
	 * A delayed build task that does nothing once the fragment is no longer attached to an
	 * activity.
	 */
	class CreateV implements Runnable {

		RelativeLayout lay;

		@Override
		public void run() {
			if(AdWebRedirectFragment.this.getActivity() == null)
				return;
			createLayout(lay);
		}
	}

	CreateV cv = null;
	public int nowIdx = 0;
	public int index = 0;

	/**
	 * Fills the given root and caches it only if both the wallpaper and the corner mask succeed;
	 * any exception is logged only in DEBUG_MODE, and the root may be left partly filled.
	 */
	public void createLayout(RelativeLayout layout) {
		
		try {
			
			createWallpaper(layout);
			CornerMaskHelper.applyCornerMask(getActivity(), layout);

			this.mRootView = new WeakReference<>(layout);
		} catch(RuntimeException e) {

			if(I2WConfig.DEBUG_MODE) {
				L.e("", e);
			}
		} catch(Exception e) {

			if(I2WConfig.DEBUG_MODE) {
				L.e("", e);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		initializeParams();

		RelativeLayout layout = null;
		// A reused root skips both parsing into views and the delayed build.
		if(mRootView != null) {
			layout = mRootView.get();
		}

		if(layout == null) {
			layout = createLayout();

			// The Handler is bound to the calling thread's looper, the main thread for
			// onCreateView, so the delayed build runs on the UI thread.
			Handler handler = new Handler();
			cv = new CreateV();
			cv.lay = layout;
			handler.removeCallbacks(cv);
			// Pages away from the current one are built later, 500 ms per step of distance; for
			// example, nowIdx 3 and index 1 give 1000 ms, while the current page builds at once.
			if(nowIdx != index) {
				handler.postDelayed(cv, 500 * Math.abs(nowIdx - index));
			} else {
				createLayout(layout);
			}
		} else {

			// A view can have only one parent, so the cached root is removed from its previous
			// container before it is returned for re-adding.
			ViewParent viewParent = layout.getParent();
			if(viewParent != null && viewParent instanceof ViewGroup) {

				((ViewGroup) viewParent).removeView(layout);
			}
		}

		return layout;
	}
}
