/*
 * Builds the page that lists the items of one about category. It is a horizontal SlidingPage
 * holding a nav bar, with a back button and the category name, above a ListView fed by the shared
 * AboutItemListAdapter. Events leave through EventDelegate: onBack on a back tap and onError on a
 * fetch failure. Item taps only redraw the list to open or fold a row, and this class never calls
 * onItemSelected. build creates the container, and buildAboutItem adds the children and then
 * applies the corner mask.
 */
package com.torrobex.sdk.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.model.AboutCategoryRecord;
import com.torrobex.sdk.model.AboutItemRecord;
import com.torrobex.sdk.ui.LayoutManager.LayoutID;

public class AboutItemPage {
	/**
	 * Any delegate call is skipped when the delegate passed in is null.
	 */
	public interface EventDelegate {
		public void onItemSelected(AboutItemRecord record);
		public void onError();
		public void onBack();
	}

	/**
	 * The container fills its parent and is transparent. SlidingPage is given the body width and
	 * height metrics and a horizontal orientation.
	 */
	public static RelativeLayout build(Context ctx, AboutCategoryRecord acr,
		final EventDelegate delegate) {
		LayoutManager lm = LayoutManager.getInstance();

		/* main layout */
		RelativeLayout.LayoutParams layoutParams =
            new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout layout = new SlidingPage(ctx,
			lm.getMetric(LayoutID.BODY_WIDTH),
			lm.getMetric(LayoutID.BODY_HEIGHT),
			SlidingPage.Orientation.HORIZONTAL);
		layout.setBackgroundColor(0x00000000);
		layout.setLayoutParams(layoutParams);

		/* build about item list */
		buildAboutItem(ctx, layout, acr, delegate);

		return layout;
	}

	/**
	 * Order matters here. setAboutID runs before the adapter is attached, so the list view reads
	 * the chosen category's list. The corner mask is applied only after the nav bar and the list
	 * have been added to root.
	 */
	private static void buildAboutItem(Context ctx,
		ViewGroup root, AboutCategoryRecord acr, final EventDelegate delegate) {
		final AssetsManager am = AssetsManager.getInstance();
		LayoutManager lm = LayoutManager.getInstance();

		/* top nav bar layout */
		RelativeLayout.LayoutParams navParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			lm.getMetric(LayoutID.HOME_INNER_NAV_HEIGHT));
		navParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		RelativeLayout nav = new RelativeLayout(ctx);
		nav.setBackgroundDrawable(
				am.getThemeDrawable("blue_top_nav.9.png"));
		nav.setLayoutParams(navParams);

		/* back button */
		RelativeLayout.LayoutParams backButtonParams =
			new RelativeLayout.LayoutParams(
			lm.getMetric(LayoutID.HOME_INNER_NAV_BACK_BUTTON_WIDTH),
			lm.getMetric(LayoutID.HOME_INNER_NAV_BACK_BUTTON_HEIGHT));
		backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		backButtonParams.leftMargin = lm.getMetric(
			LayoutID.HOME_INNER_NAV_BACK_BUTTON_LEFT_MARGIN);
		backButtonParams.topMargin = lm.getMetric(
			LayoutID.HOME_INNER_NAV_BACK_BUTTON_TOP_MARGIN);

		final ImageButton backButton = new ImageButton(ctx);
		backButton.setBackgroundColor(0x00000000);
		backButton.setImageDrawable(am.getThemeDrawable("btn_back_nm.png"));
		backButton.setPadding(0, 0, 0, 0);
		backButton.setScaleType(ImageView.ScaleType.FIT_XY);
		backButton.setLayoutParams(backButtonParams);
		// Swaps the pressed and normal back images. It returns false so the click listener below
		// still fires.
		backButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageButton)v).setImageDrawable(am.getThemeDrawable("btn_back_at.png"));
				} else if (event.getAction() == MotionEvent.ACTION_UP ||
						   event.getAction() == MotionEvent.ACTION_CANCEL) {
					((ImageButton)v).setImageDrawable(am.getThemeDrawable("btn_back_nm.png"));
				}
				return false;
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null) {
					delegate.onBack();
				}
			}
		});
		nav.addView(backButton);

		/* category name text */
		final String STORE_NAME = acr.getName();
		final int NAV_TITLE_COLOR = 0xFFFFFFFF;
		RelativeLayout.LayoutParams titleParams =
			new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView title = new TextView(ctx);
		title.setTextColor(NAV_TITLE_COLOR);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, lm.getMetric(
			LayoutID.HOME_INNER_NAV_TITLE_TEXT_SIZE));
		title.setText(STORE_NAME);
		title.setLayoutParams(titleParams);
		nav.addView(title);

		// The shared adapter is reused across pages along with its cache, and ctx is used only
		// when it is first created. setAboutID switches it to this category and folds any open
		// row.
		final AboutItemListAdapter acatAdapter =
			AboutItemListAdapter.getInstance(ctx);
		acatAdapter.setAboutID(acr.getAboutID());

		RelativeLayout.LayoutParams aboutCategoryListParams =
			new RelativeLayout.LayoutParams(
			lm.getMetric(LayoutID.BODY_WIDTH),
			lm.getMetric(LayoutID.ABOUT_ITEM_LIST_HEIGHT));
		aboutCategoryListParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		aboutCategoryListParams.topMargin =
			lm.getMetric(LayoutID.ABOUT_ITEM_LIST_TOP_MARGIN);

		// The list has a fixed height and top margin from LayoutManager metrics, so it sits below
		// the nav bar rather than filling the page.
		ListView airList = new ListView(ctx);
		airList.setBackgroundDrawable(
				am.getThemeDrawable("white_background.9.png"));
		airList.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);
		// Uses the same color as the divider inside each row.
		airList.setDivider(new ColorDrawable(0xFFDFDFDF));
		airList.setDividerHeight(lm.getMetric(LayoutID.ABOUT_ITEM_LIST_ITEM_MARGIN));
		airList.setAdapter(acatAdapter);
		airList.setLayoutParams(aboutCategoryListParams);

		/* item select listener */
		acatAdapter.setOnItemSelectListener(new AboutItemListAdapter.OnItemSelectListener() {
			@Override
			public void onSelect(AboutItemRecord air) {
				acatAdapter.notifyDataSetChanged();
			}

			@Override
			public void onError() {
				if (delegate != null) {
					delegate.onError();
				}
			}
		});

		/* add views */
		root.addView(nav);
		root.addView(airList);

		// The mask is applied last, after root holds its children.
		CornerMaskHelper.applyCornerMask(ctx, root);
	}
}
