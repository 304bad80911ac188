/*
 * Assembles the about page as a SlidingPage holding two children: the nav bar shared through
 * CategoryPage.buildNav and a ListView fed by AboutCategoryListAdapter. Selections and errors from
 * the adapter, and taps on the back button, are forwarded to the caller's EventDelegate. Each
 * forward is skipped when the delegate is null. The corner mask is applied after both children are
 * added, so it lies above them.
 */
package com.torrobex.sdk.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.model.AboutCategoryRecord;
import com.torrobex.sdk.ui.LayoutManager.LayoutID;

/**
 * Builds the about page: a nav bar with a back button above the about categories.
 */
public class AboutPage {
	/**
	 * Callbacks to the page's owner; build accepts a null delegate, and then every event is
	 * dropped.
	 */
	public interface EventDelegate {
		public void onBack();
		public void onItemSelected(AboutCategoryRecord acr);
		public void onError();
	}

	private static final String ABOUT_NAME = "關於";

	/**
	 * A vertical SlidingPage sized to the body metrics, with a transparent background. ctx must
	 * satisfy AboutCategoryListAdapter: an IDataObserver that is an Activity.
	 */
	public static RelativeLayout build(Context ctx, final EventDelegate delegate) {
		LayoutManager lm = LayoutManager.getInstance();

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout layout = new SlidingPage(ctx, lm.getMetric(LayoutID.BODY_WIDTH),
			lm.getMetric(LayoutID.BODY_HEIGHT), SlidingPage.Orientation.VERTICAL);
		layout.setBackgroundColor(0x00000000);
		layout.setLayoutParams(layoutParams);

		// The adapter is obtained through getInstance, and the listener set on it here is the only
		// route by which its selection and error events reach this page's delegate.
		AboutCategoryListAdapter adapter = AboutCategoryListAdapter.getInstance(ctx);
		adapter.setOnItemSelectListener(new AboutCategoryListAdapter.OnItemSelectListener() {
			@Override
			public void onSelect(AboutCategoryRecord acr) {
				if (delegate != null) {
					delegate.onItemSelected(acr);
				}
			}

			@Override
			public void onError() {
				if (delegate != null) {
					delegate.onError();
				}
			}
		});

		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(
			lm.getMetric(LayoutID.BODY_WIDTH), lm.getMetric(LayoutID.ABOUT_ITEM_LIST_HEIGHT));
		listParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		listParams.topMargin = lm.getMetric(LayoutID.ABOUT_ITEM_LIST_TOP_MARGIN);
		ListView list = new ListView(ctx);
		list.setBackgroundDrawable(AssetsManager.getInstance().getThemeDrawable("white_background.9.png"));
		list.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);
		list.setDivider(new ColorDrawable(0xFFDFDFDF));
		// Rows are separated by a light grey divider whose height is the item margin metric,
		// rather than by margins on the rows themselves.
		list.setDividerHeight(lm.getMetric(LayoutID.ABOUT_ITEM_LIST_ITEM_MARGIN));
		list.setAdapter(adapter);
		list.setLayoutParams(listParams);

		layout.addView(CategoryPage.buildNav(ctx, ABOUT_NAME, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null) {
					delegate.onBack();
				}
			}
		}));
		layout.addView(list);
		// Called after the nav bar and list are added, so the mask is the last child and draws
		// over both; a second call on the same layout adds nothing.
		CornerMaskHelper.applyCornerMask(ctx, layout);
		return layout;
	}
}
