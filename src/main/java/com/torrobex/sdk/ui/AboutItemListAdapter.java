/*
 * Shows the items of one about category as expandable rows. setAboutID picks the category. It
 * serves that category's list from a cache keyed by about id, or fetches it through CMSManager,
 * caches the result, and swaps it in on the UI thread if that id is still current. A tap toggles
 * the single active item id and calls the listener. getView draws the active row open, with a
 * divider, HTML content and an up icon, and draws every other row folded. Because the adapter does
 * not redraw by itself, the listener has to call notifyDataSetChanged. The shared instance and
 * fini handling follow AboutCategoryListAdapter.
 */
package com.torrobex.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.manager.CMSManager;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.model.AboutItemRecord;
import com.torrobex.sdk.ui.LayoutManager.LayoutID;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.SoftReferenceHashTable;

import java.util.ArrayList;
import java.util.List;

public class AboutItemListAdapter extends BaseAdapter
implements DataManager.FiniListener {
	/**
	 * Ids given to the views made in createView so getView can find them in recycled rows.
	 */
	private static final int
		VIEW_ID_LAYOUT = 0x32C9,
		VIEW_ID_TITLE = 0x32CA,
		VIEW_ID_CONTENT = 0x32CB,
		VIEW_ID_DIVIDER = 0x32CC,
		VIEW_ID_ICON = 0x32CD;

	public interface OnItemSelectListener {
		public void onError();
		public void onSelect(AboutItemRecord air);
	}

	private List<AboutItemRecord> mList;
	private OnItemSelectListener mListener;
	private Context mContext;
	/**
	 * mAboutID is the category now shown. mActiveItemID is the item id of the one open row, or -1
	 * when none is open; being one value, it allows at most one open row.
	 */
	private int mAboutID, mActiveItemID;
	/**
	 * Item lists keyed by about id. A null from get makes setAboutID fetch that category again.
	 */
	private SoftReferenceHashTable<Integer, List<AboutItemRecord>> mCachedAboutItemList;

	private static AboutItemListAdapter mInstance;
	public static AboutItemListAdapter getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new AboutItemListAdapter(ctx);
		}
		return mInstance;
	}

	/**
	 * Unlike the category adapter, nothing is fetched here, so the list stays empty until
	 * setAboutID runs. ctx must implement DataManager.IDataObserver.
	 */
	public AboutItemListAdapter(Context ctx) {
		mContext = ctx;
		mList = new ArrayList<AboutItemRecord>();
		mCachedAboutItemList = new SoftReferenceHashTable<Integer, List<AboutItemRecord>>();
		((DataManager.IDataObserver)ctx).onAddFiniListener(this);
	}

	/**
	 * Always folds any open row. On a cache hit the list is swapped without notifyDataSetChanged;
	 * AboutItemPage calls this before attaching the adapter, so the list view reads the new list
	 * when it is attached.
	 */
	public void setAboutID(int aboutid) {
		mAboutID = aboutid;
		mActiveItemID = -1;
		List<AboutItemRecord> list = mCachedAboutItemList.get(mAboutID);
		if (list == null) {
			// On a miss the list is emptied at once so the previous category's rows don't stay
			// visible while the fetch runs.
			mList = new ArrayList<AboutItemRecord>();
			CMSManager.getInstance().fetchAboutItem(mAboutID, new CMSManager.OnAboutItemLoadedListener() {
				@Override
				public void onLoaded(final int aboutid, final List<AboutItemRecord> air) {
					// The result is cached even when the context is cleared or another category is
					// now selected, so a later setAboutID for that id is served without fetching.
					mCachedAboutItemList.put(aboutid, air);
					// A late result for a category that is no longer selected only goes to the
					// cache. Example: after setAboutID(3) then setAboutID(5), a result for 3
					// arriving later leaves mList on the items for 5.
					// The list is swapped on the UI thread, where the list view reads it.
					if (mContext != null) {
						((Activity)mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mAboutID == aboutid) {
									mList = air;
									notifyDataSetChanged();
								}
							}
						});
					}
				}

				@Override
				public void onError() {
					// As in the category adapter, the listener hears of the failure only while the
					// context is set, and fini then drops the shared instance.
					if (mContext != null && mListener != null) {
						mListener.onError();
					}
					fini();
				}
			});
		} else {
			mList = list;
		}
	}

	public void setOnItemSelectListener(OnItemSelectListener listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int index) {
		// An index past the end gives null instead of throwing.
		if (index >= mList.size()) {
			return null;
		}
		return mList.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View v, ViewGroup vg) {
		if (v == null) {
			v = createView();
		}

		// An index past the end hides the row instead of failing.
		if (index >= mList.size()) {
			v.setVisibility(View.INVISIBLE);
		} else {
			AssetsManager am = AssetsManager.getInstance();
			final AboutItemRecord air = mList.get(index);
			v.setVisibility(View.VISIBLE);

			RelativeLayout layout = (RelativeLayout)v.findViewById(VIEW_ID_LAYOUT);
			// Tapping the open row folds it, and tapping another row opens that row and folds the
			// previous one. For example, with item 7 open, tapping item 9 sets 9, and tapping 9
			// again sets -1. The row is redrawn only when the listener calls notifyDataSetChanged.
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mActiveItemID == air.getItemID()) {
						mActiveItemID = -1;
					} else {
						mActiveItemID = air.getItemID();
					}
					if (mListener != null) {
						mListener.onSelect(air);
					}
				}
			});

			TextView title = (TextView)v.findViewById(VIEW_ID_TITLE);
			title.setText(air.getTitle());

			ImageView icon = (ImageView)v.findViewById(VIEW_ID_ICON);

			TextView content = (TextView)v.findViewById(VIEW_ID_CONTENT);
			// The item content is treated as HTML and rendered with Html.fromHtml.
			content.setText(Html.fromHtml(air.getContent()));

			View divider = v.findViewById(VIEW_ID_DIVIDER);

			final int TITLE_NORMAL_COLOR = 0xFF5D5D5D;
			final int TITLE_ACTIVE_COLOR = 0xFF179DEB;
			// Both branches set every color, visibility and icon, because a recycled view may have
			// been drawn open or folded for another item.
			if (mActiveItemID == air.getItemID()) {
				title.setTextColor(TITLE_ACTIVE_COLOR);
				divider.setVisibility(View.VISIBLE);
				content.setVisibility(View.VISIBLE);
				icon.setImageDrawable(am.getThemeDrawable("btn_list_up.png"));
			} else {
				title.setTextColor(TITLE_NORMAL_COLOR);
				divider.setVisibility(View.GONE);
				content.setVisibility(View.GONE);
				icon.setImageDrawable(am.getThemeDrawable("btn_list_down.png"));
			}
		}

		return v;
	}

	/**
	 * Builds one row as a vertical LinearLayout: a fixed-height header with the title top-left and
	 * the icon top-right, then a divider, then the content text. The outer layout wraps its
	 * content, so an open row grows with its text.
	 */
	private View createView() {
		AssetsManager am = AssetsManager.getInstance();
		LayoutManager lm = LayoutManager.getInstance();
		final int ITEM_NORMAL_COLOR = 0xFFFFFFFF;
		final int ITEM_ACTIVE_COLOR = 0xFFCCECFF;

		/* outer layout */
		AbsListView.LayoutParams outerLayoutParams = new AbsListView.LayoutParams(
			AbsListView.LayoutParams.MATCH_PARENT,
			AbsListView.LayoutParams.WRAP_CONTENT);
		LinearLayout outerLayout = new LinearLayout(mContext);
		outerLayout.setOrientation(LinearLayout.VERTICAL);
		outerLayout.setLayoutParams(outerLayoutParams);
		// Passing null still marks the outer layout clickable, as setOnClickListener does for any
		// argument.
		outerLayout.setOnClickListener(null);

		/* main layout */
		LinearLayout.LayoutParams layoutParams =
			new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			lm.getMetric(LayoutID.ABOUT_ITEM_LIST_ITEM_HEIGHT));
		final RelativeLayout layout = new RelativeLayout(mContext);
		layout.setId(VIEW_ID_LAYOUT);
		layout.setBackgroundColor(ITEM_NORMAL_COLOR);
		layout.setOnClickListener(null);
		// Tints the header while pressed. It returns false so the click listener that toggles the
		// row still fires.
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					layout.setBackgroundColor(ITEM_ACTIVE_COLOR);
				} else if (event.getAction() == MotionEvent.ACTION_UP ||
						   event.getAction() == MotionEvent.ACTION_CANCEL){
					layout.setBackgroundColor(ITEM_NORMAL_COLOR);
				}
				return false;
			}
		});
		layout.setLayoutParams(layoutParams);

		/* category title layout */
		final int TITLE_COLOR = 0xFF5D5D5D;
		RelativeLayout.LayoutParams titleParams =
			new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		titleParams.topMargin = lm.getMetric(
			LayoutID.ABOUT_ITEM_LIST_ITEM_TITLE_TOP_MARGIN);
		titleParams.leftMargin = lm.getMetric(
			LayoutID.ABOUT_ITEM_LIST_ITEM_TITLE_LEFT_MARGIN);
		TextView title = new TextView(mContext);
		title.setIncludeFontPadding(false);
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setId(VIEW_ID_TITLE);
		title.setTextColor(TITLE_COLOR);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
			lm.getMetric(LayoutID.ABOUT_ITEM_LIST_ITEM_TITLE_TEXT_SIZE));
		title.setLayoutParams(titleParams);

		/* expand/fold icon */
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
			lm.getMetric(LayoutID.ABOUT_ITEM_LIST_ITEM_ICON_WIDTH),
			lm.getMetric(LayoutID.ABOUT_ITEM_LIST_ITEM_ICON_HEIGHT));
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		iconParams.topMargin = lm.getMetric(
			LayoutID.ABOUT_ITEM_LIST_ITEM_ICON_TOP_MARGIN);
		iconParams.rightMargin = lm.getMetric(
			LayoutID.ABOUT_ITEM_LIST_ITEM_ICON_RIGHT_MARGIN);
		ImageView icon = new ImageView(mContext);
		icon.setId(VIEW_ID_ICON);
		// The folded icon here is only the starting image; getView sets the icon on every bind.
		icon.setImageDrawable(am.getThemeDrawable("btn_list_down.png"));
		icon.setScaleType(ImageView.ScaleType.FIT_XY);
		icon.setLayoutParams(iconParams);

		/* divider */
		final int DIVIDER_COLOR = 0xFFDFDFDF;
		// The divider's height uses the same metric that AboutItemPage uses for the list's own
		// divider height.
		LinearLayout.LayoutParams dividerParams =
			new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			lm.getMetric(LayoutID.ABOUT_ITEM_LIST_ITEM_MARGIN));
		View divider = new View(mContext);
		divider.setId(VIEW_ID_DIVIDER);
		divider.setBackgroundColor(DIVIDER_COLOR);
		divider.setLayoutParams(dividerParams);

		/* content */
		final int CONTENT_TEXT_COLOR = 0xFFA6A6A6;
		LinearLayout.LayoutParams contentParams =
			new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView content = new TextView(mContext);
		content.setIncludeFontPadding(false);
		content.setPadding(
			lm.getMetric(LayoutID.ABOUT_ITEM_LIST_ITEM_CONTENT_SIDE_PADDING),
			lm.getMetric(LayoutID.ABOUT_ITEM_LIST_ITEM_CONTENT_TOP_PADDING),
			lm.getMetric(LayoutID.ABOUT_ITEM_LIST_ITEM_CONTENT_SIDE_PADDING),
			lm.getMetric(LayoutID.ABOUT_ITEM_LIST_ITEM_CONTENT_BOTTOM_PADDING));
		content.setId(VIEW_ID_CONTENT);
		content.setTextColor(CONTENT_TEXT_COLOR);
		content.setTextSize(TypedValue.COMPLEX_UNIT_PX,
			lm.getMetric(LayoutID.ABOUT_ITEM_LIST_ITEM_TITLE_TEXT_SIZE));
		content.setLayoutParams(contentParams);

		/* add views */
		layout.addView(title);
		layout.addView(icon);
		outerLayout.addView(layout);
		outerLayout.addView(divider);
		outerLayout.addView(content);

		/* collapsed by default */
		divider.setVisibility(View.GONE);
		content.setVisibility(View.GONE);

		return outerLayout;
	}

	/**
	 * Clears the shared adapter's context and drops it. Late fetch callbacks then skip the UI
	 * swap, but they still fill the cache of the old adapter.
	 */
	public static void fini() {
		if (mInstance != null) {
			mInstance.mContext = null;
			mInstance = null;
		}
	}

	/**
	 * Called through DataManager when the context finishes.
	 */
	@Override
	public void onFini() {
		L.dd("fini " + getClass().getSimpleName());
		// An adapter that is no longer the shared one leaves the new one alone.
		mContext = null;
		if (mInstance == this) {
			fini();
		}
	}
}
