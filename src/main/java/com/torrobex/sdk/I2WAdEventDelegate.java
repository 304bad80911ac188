/*
 * Declares two callback contracts and no behaviour: I2WAdEventDelegate, whose methods report
 * points, progress, unclaimed-record, claim, redeem, login, paging and touch events, and the
 * nested I2WAdPageEventListener, which a delegate receives through setOnPageEventListener. Several
 * listener methods share names and parameters with delegate methods, such as onClaimSuccess,
 * onRedeemFailed, onFBLoginSuccess and onReferUrl. addUnclaim and removeUnclaim take the same
 * argument types as onUnclaimAdded and onUnclaimRemoved.
 */
package com.torrobex.sdk;

import com.torrobex.sdk.model.UnclaimedRecord;

public interface I2WAdEventDelegate {

	public void onPointsStatusChanged();

	public void onPointsChanged();

	public void onStartProgress();

	public void onEndProgress();

	public void onUnclaimAdded(UnclaimedRecord rec);

	public void onUnclaimRemoved(int index);

	public void onClaimSuccess();

	public void onClaimFailed();

	public void onClaimClickOK();

	public void onRedeemSuccess();

	public void onRedeemFailed();

	public void onGoHome();

	public void onStartAd();

	public void onEnableViewPager();

	public void onDisableViewPager();

	public void onFBLogin();

	public void onFBLoginSuccess();

	public void onFBLoginFailed();

	public void onReferUrl(int adType, String url);

	public void requestNewDDChannel();
	
	public void onShowUnclaim();

	public void onShowFirstClaimSuccess();

	public void onTouchDown();

	public void onTouchUp();

	/**
	 * Setup page change listener on ad page container
	 * 
	 * @param listener
	 *            A I2WAdEventDelegate.I2WAdPageEventListener type listener
	 */
	public void setOnPageEventListener(I2WAdPageEventListener listener);

	/**
	 * Listener interface for ad page events
	 */
	public interface I2WAdPageEventListener {
		/**
		 * onBackPressed and onCloseAd are the only methods in either interface that return a
		 * value, a boolean; what the caller does with it is not fixed here.
		 */
		public boolean onBackPressed();

		public boolean onCloseAd();

		public void onActivityStart();

		public void onActivityStop();

		public void onActivityPause();

		public void onPageChanged(int nextPage);

		public void onShowUnclaim();

		public void onShowFirstUnclaimIndicator();

		public void addUnclaim(UnclaimedRecord unclaim);

		public void removeUnclaim(int idx);

		public void updateView();

		public void onFBLoginSuccess();

		public void onFBLoginFailed();

		public void onClaimSuccess();

		public void onClaimFailed();

		public void onRedeemSuccess();

		public void onRedeemFailed();
		
		public void onReferUrl(int adType, String url);
	}
}
