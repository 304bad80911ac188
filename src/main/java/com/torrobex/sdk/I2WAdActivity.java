/*
 * Full-screen activity that builds the ad screen in code and links it to DataManager and the
 * pages. onCreate inits the SDK singletons and subscribes to DataManager. It takes the ready
 * campaigns plus a DDCHANNEL and an ec profile, and lays out the AdPager, the PageIndexView below
 * it and a hidden progress overlay. Pages register with the inner Delegate, and lifecycle calls,
 * back presses and DataManager changes go out to all of them, the changes on the UI thread. A
 * sign-in prompt on resume and the sign-in result in onActivityResult update the member profile
 * and notify every page.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.manager.PrefManager;
import com.torrobex.sdk.model.CampaignProfile;
import com.torrobex.sdk.model.UnclaimedRecord;
import com.torrobex.sdk.ui.AdHomeFragment;
import com.torrobex.sdk.ui.KeyboardDetectorRelativeLayout;
import com.torrobex.sdk.ui.LayoutManager;
import com.torrobex.sdk.ui.LayoutManager.LayoutID;
import com.torrobex.sdk.ui.PageIndexView;
import com.torrobex.sdk.ui.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The ad screen: the home page and a page for each campaign in a ViewPager, with the page index
 * below. Its delegate hands every page's events on to all of the pages.
 */
public class I2WAdActivity extends FragmentActivity implements DataManager.IDataObserver {

	private static final int BACKGROUND_COLOR = 0xFF202020;

	/** The Facebook app's sign-in, answered with "user_id", "email" and "access_token". */
	static final String FB_LOGIN_ACTION = "com.facebook.platform.PLATFORM_ACTIVITY";
	static final String FB_PACKAGE = "com.facebook.katana";
	/**
	 * 0x0FB is 251, within the low 16 bits that FragmentActivity allows for request codes.
	 */
	private static final int REQUEST_FB_LOGIN = 0x0FB;

	// Restored fragments ask for the delegate in onAttach, inside super.onCreate.
	private final Delegate mDelegate = new Delegate();
	/**
	 * Filled from DataManager through onAddFiniListener; each one is called once in onDestroy and
	 * then cleared.
	 */
	private final ArrayList<DataManager.FiniListener> mFiniListeners = new ArrayList<DataManager.FiniListener>();
	/**
	 * Main-looper handler for onUi posts and the delayed retries and fetches.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private KeyboardDetectorRelativeLayout mRoot;
	private AdPager mPager;
	private ViewPagerAdapter mAdapter;
	private PageIndexView mPageIndex;
	private View mProgress;
	/**
	 * Counts overlapping progress requests, so the overlay hides only when the last one ends.
	 */
	private int mProgressCount = 0;
	/**
	 * Limits the sign-in prompt to once per activity instance.
	 */
	private boolean mLoginAsked = false;

	public I2WAdEventDelegate getDelegate() {
		return mDelegate;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// The pages are built anew from the campaigns, not restored.
		super.onCreate(null);

		Context app = getApplicationContext();
		// init returns at once when a host app has already started the SDK.
		I2WAPI.getInstance().init(app);
		PrefManager.getInstance().init(app);
		DataManager dm = DataManager.getInstance();
		dm.init(app);
		dm.syncProfiles();
		dm.subscribe(this);
		I2WUserDataManager.getInstance().setContext(this);
		I2WUserDataManager.getInstance().setDelegate(mDelegate);

		LayoutManager lm = LayoutManager.getInstance();
		mRoot = new KeyboardDetectorRelativeLayout(this, lm);
		mRoot.setBackgroundColor(BACKGROUND_COLOR);

		// getCampaigns returns a copy. These are reported as shown while fresh ones are requested,
		// and the two pages appended below stay out of I2WAPI's list.
		ArrayList<CampaignProfile> campaigns = I2WAPI.getInstance().getCampaigns();
		I2WAPI.getInstance().requestCampaigns(campaigns);
		try {
			campaigns.add(new CampaignProfile(new JSONObject().put("type", "DDCHANNEL")));
			campaigns.add(new CampaignProfile(new JSONObject().put("type", "ec").put("icon", "list_ddad_logo.png")));
		} catch (Exception e) {
		}
		mAdapter = new ViewPagerAdapter(getSupportFragmentManager(), mDelegate, campaigns);

		RelativeLayout.LayoutParams pagerParams = new RelativeLayout.LayoutParams(lm.getMetric(LayoutID.BODY_WIDTH),
				lm.getMetric(LayoutID.BODY_HEIGHT));
		pagerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		pagerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mPager = new AdPager(this);
		// The generated id lets the page index be placed BELOW the pager.
		mPager.setId(View.generateViewId());
		mPager.setLayoutParams(pagerParams);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// nowIdx and the index dot update before the pages hear of the change, so
				// listeners see the current page.
				mAdapter.nowIdx = position;
				mPageIndex.setActiveIndex(position);
				for (I2WAdEventDelegate.I2WAdPageEventListener l : mDelegate.mListeners) {
					l.onPageChanged(position);
				}
			}
		});

		RelativeLayout.LayoutParams indexParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		indexParams.addRule(RelativeLayout.BELOW, mPager.getId());
		indexParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		indexParams.topMargin = lm.getMetric(LayoutID.PAGE_INDEX_ICON_MARGIN);
		mPageIndex = new PageIndexView(this);
		mPageIndex.setLayoutParams(indexParams);
		mPageIndex.setPageCount(mAdapter.getCount());
		mPageIndex.setActiveIndex(0);

		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout progress = new RelativeLayout(this);
		progress.setBackgroundColor(0x80000000);
		// While visible, the clickable overlay takes every touch, keeping it from the pages
		// beneath.
		progress.setClickable(true);
		progress.setLayoutParams(progressParams);
		RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		ProgressBar spinner = new ProgressBar(this);
		spinner.setLayoutParams(spinnerParams);
		progress.addView(spinner);
		progress.setVisibility(View.GONE);
		mProgress = progress;

		mRoot.addView(mPager);
		mRoot.addView(mPageIndex);
		// Added last so it draws over the pager and the index.
		mRoot.addView(mProgress);
		setContentView(mRoot);
	}

	@Override
	protected void onStart() {
		super.onStart();
		DataManager.getInstance().setActivityStop(false);
		for (I2WAdEventDelegate.I2WAdPageEventListener l : mDelegate.mListeners) {
			l.onActivityStart();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		DataManager.getInstance().setActivityPaused(false);
		askForLogin();
	}

	/**
	 * Claiming needs a signed-in member: while the member has unclaimed rewards and has not signed
	 * in, the home page asks them to, once per opening.
	 */
	private void askForLogin() {
		final DataManager dm = DataManager.getInstance();
		// Skips when already asked, when there is nothing to claim, or when a member id is stored.
		if (mLoginAsked || !dm.hasUnclaims() || PrefManager.getInstance().getMemberID() != null) {
			return;
		}
		final AdHomeFragment home = (AdHomeFragment) mAdapter.getItem(0);
		// Right after create or resume the home fragment may have no view yet, so the check is
		// retried every 200 ms until it has one.
		if (home.getView() == null) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					askForLogin();
				}
			}, 200);
			return;
		}
		mLoginAsked = true;
		home.showLoginDialog();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// super passes results on to the fragments first; only the sign-in request is handled
		// here.
		if (requestCode != REQUEST_FB_LOGIN) {
			return;
		}
		// Success needs RESULT_OK and a user_id. A cancel or a result without data counts as a
		// failure.
		if (resultCode == RESULT_OK && data != null && data.getStringExtra("user_id") != null) {
			DataManager dm = DataManager.getInstance();
			dm.setMemberProfile(data.getStringExtra("user_id"), data.getStringExtra("email"),
					data.getStringExtra("access_token"), dm.getPoints());
			mDelegate.onFBLoginSuccess();
		} else {
			mDelegate.onFBLoginFailed();
		}
	}

	@Override
	protected void onPause() {
		DataManager.getInstance().setActivityPaused(true);
		for (I2WAdEventDelegate.I2WAdPageEventListener l : mDelegate.mListeners) {
			l.onActivityPause();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		DataManager.getInstance().setActivityStop(true);
		for (I2WAdEventDelegate.I2WAdPageEventListener l : mDelegate.mListeners) {
			l.onActivityStop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		DataManager.getInstance().unsubscribe(this);
		for (DataManager.FiniListener l : mFiniListeners) {
			l.onFini();
		}
		mFiniListeners.clear();
		mDelegate.mListeners.clear();
		mRoot.release();
		super.onDestroy();
	}

	/** A page that handles the back key keeps the screen open; otherwise it closes. */
	@Override
	public void onBackPressed() {
		boolean handled = false;
		for (I2WAdEventDelegate.I2WAdPageEventListener l : mDelegate.mListeners) {
			// |= rather than || lets every page see the press instead of stopping at the first one
			// that handles it.
			handled |= l.onBackPressed();
		}
		if (!handled) {
			finish();
		}
	}

	// DataManager.IDataObserver: the data may change on any thread.

	@Override
	public void onProfileChanged() {
		mDelegate.onPointsStatusChanged();
	}

	@Override
	public void onUnclaimsChanged() {
		mDelegate.onPointsStatusChanged();
	}

	@Override
	public void onMyPointsChanged() {
		mDelegate.onPointsStatusChanged();
	}

	@Override
	public void onPointsChanged() {
		mDelegate.onPointsChanged();
	}

	@Override
	public void onAddUnclaim(UnclaimedRecord ur) {
		mDelegate.onUnclaimAdded(ur);
	}

	@Override
	public void onRemoveUnclaim(UnclaimedRecord ur) {
		mDelegate.onUnclaimRemoved(ur.getCampaignID());
	}

	@Override
	public synchronized void onAddFiniListener(DataManager.FiniListener finiListener) {
		// Synchronized and checked for duplicates because DataManager may call from any thread and
		// may add the same listener twice.
		if (!mFiniListeners.contains(finiListener)) {
			mFiniListeners.add(finiListener);
		}
	}

	/** Runs on the UI thread, now when already there. */
	private void onUi(Runnable r) {
		// On the main thread it runs inline, which keeps call order. From any other thread it is
		// posted.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mHandler.post(r);
		}
	}

	/** Hands each page's events on to every page, on the UI thread. */
	private class Delegate implements I2WAdEventDelegate {
		/**
		 * Copy-on-write lets a page register from another thread while a fan-out iterates over a
		 * snapshot.
		 */
		final CopyOnWriteArrayList<I2WAdPageEventListener> mListeners = new CopyOnWriteArrayList<I2WAdPageEventListener>();

		private abstract class Fanout implements Runnable {
			abstract void on(I2WAdPageEventListener l);

			@Override
			public void run() {
				for (I2WAdPageEventListener l : mListeners) {
					on(l);
				}
			}
		}

		private void fanout(Fanout f) {
			onUi(f);
		}

		@Override
		public void setOnPageEventListener(I2WAdPageEventListener listener) {
			// addIfAbsent means a page that registers twice still gets each event once.
			mListeners.addIfAbsent(listener);
		}

		@Override
		public void onPointsStatusChanged() {
			fanout(new Fanout() {
				void on(I2WAdPageEventListener l) {
					l.updateView();
				}
			});
		}

		@Override
		public void onPointsChanged() {
			onPointsStatusChanged();
		}

		@Override
		public void onStartProgress() {
			onUi(new Runnable() {
				public void run() {
					mProgressCount++;
					mProgress.setVisibility(View.VISIBLE);
				}
			});
		}

		@Override
		public void onEndProgress() {
			onUi(new Runnable() {
				public void run() {
					// For example, two starts and one end leave the count at 1, still visible; the
					// second end hides it; an extra end stays at 0.
					mProgressCount = Math.max(0, mProgressCount - 1);
					if (mProgressCount == 0) {
						mProgress.setVisibility(View.GONE);
					}
				}
			});
		}

		@Override
		public void onUnclaimAdded(final UnclaimedRecord rec) {
			fanout(new Fanout() {
				void on(I2WAdPageEventListener l) {
					l.addUnclaim(rec);
				}
			});
		}

		@Override
		public void onUnclaimRemoved(final int index) {
			fanout(new Fanout() {
				void on(I2WAdPageEventListener l) {
					l.removeUnclaim(index);
				}
			});
		}

		@Override
		public void onClaimSuccess() {
			fanout(new Fanout() {
				void on(I2WAdPageEventListener l) {
					l.onClaimSuccess();
				}
			});
		}

		@Override
		public void onClaimFailed() {
			fanout(new Fanout() {
				void on(I2WAdPageEventListener l) {
					l.onClaimFailed();
				}
			});
		}

		@Override
		public void onClaimClickOK() {
			fanout(new Fanout() {
				void on(I2WAdPageEventListener l) {
					l.onShowFirstUnclaimIndicator();
				}
			});
		}

		@Override
		public void onRedeemSuccess() {
			fanout(new Fanout() {
				void on(I2WAdPageEventListener l) {
					l.onRedeemSuccess();
				}
			});
		}

		@Override
		public void onRedeemFailed() {
			fanout(new Fanout() {
				void on(I2WAdPageEventListener l) {
					l.onRedeemFailed();
				}
			});
		}

		@Override
		public void onGoHome() {
			onUi(new Runnable() {
				public void run() {
					// The default smooth scroll back to the home page.
					mPager.setCurrentItem(0);
				}
			});
		}

		/** The member saw the first ad: the welcome is done, and the pager moves to it. */
		@Override
		public void onStartAd() {
			// Only the first ad clears the flag and refreshes every page's view; later calls just
			// move to page 1.
			if (DataManager.getInstance().getIsFirstAD()) {
				DataManager.getInstance().setIsFirstAD(false);
				onPointsStatusChanged();
			}
			onUi(new Runnable() {
				public void run() {
					mPager.setCurrentItem(1);
				}
			});
		}

		@Override
		public void onEnableViewPager() {
			// May run off the UI thread; the volatile field is read by the pager's touch handlers.
			mPager.mSwipeEnabled = true;
		}

		@Override
		public void onDisableViewPager() {
			mPager.mSwipeEnabled = false;
		}

		/** Signs the member in with the Facebook app; the answer comes to onActivityResult. */
		@Override
		public void onFBLogin() {
			try {
				// If the sign-in app is missing, startActivityForResult throws and the pages hear
				// of a failed sign-in.
				startActivityForResult(new Intent(FB_LOGIN_ACTION).setPackage(FB_PACKAGE), REQUEST_FB_LOGIN);
			} catch (Exception e) {
				onFBLoginFailed();
			}
		}

		@Override
		public void onFBLoginSuccess() {
			fanout(new Fanout() {
				void on(I2WAdPageEventListener l) {
					l.onFBLoginSuccess();
				}
			});
		}

		@Override
		public void onFBLoginFailed() {
			fanout(new Fanout() {
				void on(I2WAdPageEventListener l) {
					l.onFBLoginFailed();
				}
			});
		}

		@Override
		public void onReferUrl(final int campid, final String url) {
			fanout(new Fanout() {
				void on(I2WAdPageEventListener l) {
					l.onReferUrl(campid, url);
				}
			});
		}

		@Override
		public void requestNewDDChannel() {
			// The fetch runs on the main looper after I2WConfig.DDCHANNEL_DELAY_UPDATE_TIME
			// milliseconds.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					I2WUserDataManager.getInstance().fetchDDChannel();
				}
			}, I2WConfig.DDCHANNEL_DELAY_UPDATE_TIME);
		}

		@Override
		public void onShowUnclaim() {
			// The page change and the fan-out both go through onUi in that order, so the home page
			// is current when the pages handle onShowUnclaim.
			onUi(new Runnable() {
				public void run() {
					mPager.setCurrentItem(0);
				}
			});
			fanout(new Fanout() {
				void on(I2WAdPageEventListener l) {
					l.onShowUnclaim();
				}
			});
		}

		@Override
		public void onShowFirstClaimSuccess() {
		}

		@Override
		public void onTouchDown() {
		}

		@Override
		public void onTouchUp() {
		}
	}

	/** A ViewPager whose swiping can be stopped, as while a ringtone downloads. */
	static class AdPager extends ViewPager {
		volatile boolean mSwipeEnabled = true;

		AdPager(Context ctx) {
			super(ctx);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// && skips the superclass entirely while swiping is off, so the pager neither
			// intercepts nor handles the touch.
			return mSwipeEnabled && super.onInterceptTouchEvent(ev);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			return mSwipeEnabled && super.onTouchEvent(ev);
		}
	}
}
