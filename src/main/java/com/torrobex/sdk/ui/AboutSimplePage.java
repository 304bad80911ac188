/*
 * Assembles one about category's page as a horizontally sliding SlidingPage. It holds the nav bar
 * from CategoryPage.buildNav, titled with the category name, and a ScrollView with one TextView
 * showing the category content rendered from HTML. The scroll area takes the about list's size and
 * top margin, so this page lines up with the list it was opened from. Back taps reach the delegate
 * only when it is non-null, and the corner mask is applied last so it covers both children.
 */
package com.torrobex.sdk.ui;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.model.AboutCategoryRecord;
import com.torrobex.sdk.ui.LayoutManager.LayoutID;

/**
 * Builds the page of an about category of type "simple": the category name in the nav bar and
 * its content below, styled as the about items' content.
 */
public class AboutSimplePage {
	public interface EventDelegate {
		public void onBack();
	}

	public static RelativeLayout build(Context ctx, AboutCategoryRecord acr, final EventDelegate delegate) {
		LayoutManager lm = LayoutManager.getInstance();

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// HORIZONTAL, where the about list page slides vertically.
		RelativeLayout layout = new SlidingPage(ctx, lm.getMetric(LayoutID.BODY_WIDTH),
			lm.getMetric(LayoutID.BODY_HEIGHT), SlidingPage.Orientation.HORIZONTAL);
		layout.setBackgroundColor(0x00000000);
		layout.setLayoutParams(layoutParams);

		RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(
			lm.getMetric(LayoutID.BODY_WIDTH), lm.getMetric(LayoutID.ABOUT_ITEM_LIST_HEIGHT));
		scrollParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		scrollParams.topMargin = lm.getMetric(LayoutID.ABOUT_ITEM_LIST_TOP_MARGIN);
		ScrollView scroll = new ScrollView(ctx);
		scroll.setBackgroundDrawable(AssetsManager.getInstance().getThemeDrawable("white_background.9.png"));
		scroll.setLayoutParams(scrollParams);

		TextView content = new TextView(ctx);
		// Font padding is turned off so that only the padding metrics set next space the text from
		// the card edges.
		content.setIncludeFontPadding(false);
		content.setPadding(
			lm.getMetric(LayoutID.ABOUT_ITEM_LIST_ITEM_CONTENT_SIDE_PADDING),
			lm.getMetric(LayoutID.ABOUT_ITEM_LIST_ITEM_CONTENT_TOP_PADDING),
			lm.getMetric(LayoutID.ABOUT_ITEM_LIST_ITEM_CONTENT_SIDE_PADDING),
			lm.getMetric(LayoutID.ABOUT_ITEM_LIST_ITEM_CONTENT_BOTTOM_PADDING));
		content.setTextColor(0xFFA6A6A6);
		// Sized with the item title's text size metric, taken as raw pixels with no further
		// density scaling.
		content.setTextSize(TypedValue.COMPLEX_UNIT_PX, lm.getMetric(LayoutID.ABOUT_ITEM_LIST_ITEM_TITLE_TEXT_SIZE));
		// Null content shows as empty text instead of reaching Html.fromHtml; any other content
		// has its HTML markup rendered as styled text.
		content.setText(acr.getContent() == null ? "" : Html.fromHtml(acr.getContent()));
		scroll.addView(content);

		layout.addView(CategoryPage.buildNav(ctx, acr.getName(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null) {
					delegate.onBack();
				}
			}
		}));
		layout.addView(scroll);
		CornerMaskHelper.applyCornerMask(ctx, layout);
		return layout;
	}
}
