/*
 * Shows the about categories fetched from CMSManager as list rows built in code, and reports a
 * tapped row's record to the listener set by setOnItemSelectListener. The constructor starts the
 * fetch at once and registers the adapter as a fini listener with its context. That context must
 * implement DataManager.IDataObserver and be an Activity so the loaded list can be swapped in on
 * the UI thread. getInstance keeps one shared adapter. fini and onFini clear its context, so late
 * fetch results are dropped, and the next getInstance builds a new adapter and starts a new fetch.
 */
package com.torrobex.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.manager.CMSManager;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.model.AboutCategoryRecord;
import com.torrobex.sdk.ui.LayoutManager.LayoutID;
import com.torrobex.sdk.utility.L;

import java.util.ArrayList;
import java.util.List;

public class AboutCategoryListAdapter extends BaseAdapter
implements DataManager.FiniListener {
	/**
	 * Ids given to the row layout and title in createView so getView can find them again in a
	 * recycled row.
	 */
	private static final int
		VIEW_ID_LAYOUT = 0x2eE1,
		VIEW_ID_TITLE = 0x2eE2;

	/**
	 * onError is called when the category fetch fails; onSelect is called with the record of a
	 * tapped row.
	 */
	public interface OnItemSelectListener {
		public void onError();
		public void onSelect(AboutCategoryRecord acr);
	}

	/**
	 * Starts empty, so getCount is 0 until the fetch result replaces the whole list.
	 */
	private List<AboutCategoryRecord> mList;
	private OnItemSelectListener mListener;
	private Context mContext;

	private static AboutCategoryListAdapter mInstance;
	/**
	 * ctx is used only when no shared adapter exists; later calls return the existing adapter
	 * whatever context they pass, until fini clears it.
	 */
	public static AboutCategoryListAdapter getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new AboutCategoryListAdapter(ctx);
		}
		return mInstance;
	}

	/**
	 * The fetch starts here, so results can arrive before a listener is set or before the adapter
	 * is attached to a list view.
	 */
	public AboutCategoryListAdapter(Context ctx) {
		mContext = ctx;
		mList = new ArrayList<AboutCategoryRecord>();
		CMSManager.getInstance().fetchAboutCategory(new CMSManager.OnAboutCategoryLoadedListener() {
			@Override
			public void onLoaded(final List<AboutCategoryRecord> acrs) {
				// mContext is null once fini() has run. The loaded list is then dropped. Otherwise
				// the list is swapped and the change told on the UI thread, as list adapters must
				// change and notify from there.
				if (mContext != null) {
					((Activity)mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mList = acrs;
							notifyDataSetChanged();
						}
					});
				}
			}

			@Override
			public void onError() {
				// The listener hears of the failure only while the context is still set. fini then
				// drops the shared instance, so the next getInstance retries with a new adapter
				// and fetch.
				if (mContext != null && mListener != null) {
					mListener.onError();
				}
				fini();
			}
		});
		((DataManager.IDataObserver)ctx).onAddFiniListener(this);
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
		// An index past the end gives null instead of throwing; with 3 records, getItem(3) returns
		// null.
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
		// Every row comes from createView, so a recycled view always holds the ids looked up
		// below.
		if (v == null) {
			v = createView();
		}

		if (index >= mList.size()) {
			v.setVisibility(View.INVISIBLE);
		} else {
			final AboutCategoryRecord acr = mList.get(index);
			v.setVisibility(View.VISIBLE);
			RelativeLayout layout = (RelativeLayout)v.findViewById(VIEW_ID_LAYOUT);
			// The click listener is set again on each bind so a recycled row reports the record it
			// shows now, not the one it held before.
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onSelect(acr);
					}
				}
			});
			TextView title = (TextView)v.findViewById(VIEW_ID_TITLE);
			title.setText(acr.getName());
		}

		return v;
	}

	/**
	 * Builds one row: a fixed-height RelativeLayout with the title centred vertically at the left
	 * and a fixed icon at the right, all sizes taken in pixels from LayoutManager metrics.
	 */
	private View createView() {
		AssetsManager am = AssetsManager.getInstance();
		LayoutManager lm = LayoutManager.getInstance();
		final int ITEM_NORMAL_COLOR = 0xFFFFFFFF;
		final int ITEM_ACTIVE_COLOR = 0xFFCCECFF;

		/* main layout */
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
			AbsListView.LayoutParams.MATCH_PARENT,
			lm.getMetric(LayoutID.ABOUT_CATEGORY_LIST_ITEM_HEIGHT));
		final RelativeLayout layout = new RelativeLayout(mContext);
		layout.setId(VIEW_ID_LAYOUT);
		layout.setBackgroundColor(ITEM_NORMAL_COLOR);
		layout.setOnClickListener(null);
		// Tints the row while pressed and restores it on up or cancel. It returns false so the
		// event still reaches click handling, which fires onSelect.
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
		final int TITLE_COLOR = 0xFF179DEB;
		RelativeLayout.LayoutParams titleParams =
			new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		titleParams.leftMargin = lm.getMetric(
			LayoutID.ABOUT_CATEGORY_LIST_ITEM_TITLE_LEFT_MARGIN);
		TextView title = new TextView(mContext);
		title.setIncludeFontPadding(false);
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setId(VIEW_ID_TITLE);
		title.setTextColor(TITLE_COLOR);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				lm.getMetric(LayoutID.ABOUT_CATEGORY_LIST_ITEM_TITLE_TEXT_SIZE));
		title.setLayoutParams(titleParams);

		/* icon */
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
			lm.getMetric(LayoutID.ABOUT_CATEGORY_LIST_ITEM_ICON_WIDTH),
			lm.getMetric(LayoutID.ABOUT_CATEGORY_LIST_ITEM_ICON_HEIGHT));
		iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		iconParams.rightMargin = lm.getMetric(
			LayoutID.ABOUT_CATEGORY_LIST_ITEM_RIGHT_MARGIN);
		ImageView icon = new ImageView(mContext);
		// The icon has no id and getView never changes it, so every row shows the same image.
		icon.setImageDrawable(am.getThemeDrawable("btn_list_back_nm.png"));
		icon.setScaleType(ImageView.ScaleType.FIT_XY);
		icon.setLayoutParams(iconParams);

		/* add views */
		layout.addView(title);
		layout.addView(icon);
		return layout;
	}

	/**
	 * Clears the shared adapter's context and drops it. Callbacks from its fetch then find a null
	 * context and do nothing. Callers that still hold the old adapter keep using it.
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
