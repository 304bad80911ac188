/*
 * Builds the page for one music category: a sliding container with a top bar holding a back button
 * and the category name, and a list of ringtones backed by the shared RingtoneListAdapter. build
 * creates the container at the body size and hands it to buildRingtone, which adds the bar and
 * list, connects the adapter to the caller's EventDelegate, and applies the corner mask last.
 * Selections and fetch errors reach the delegate through the adapter's listener. The back button
 * calls the delegate and then empties the adapter's rows.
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
import com.torrobex.sdk.model.MusicCategoryRecord;
import com.torrobex.sdk.model.RingtoneRecord;
import com.torrobex.sdk.ui.LayoutManager.LayoutID;

public class RingtonePage {
    
    public interface EventDelegate {
        void onBack();
        void onItemSelected(RingtoneRecord rr);
        void onError();
    }
    
    /**
     * Returns the page unattached; the caller adds it to a parent, which starts SlidingPage's
     * slide-in. delegate may be null, and each callback checks for that.
     */
    public static RelativeLayout build(final Context ctx, final MusicCategoryRecord mcr,
            final EventDelegate delegate) {
        
        LayoutManager lm = LayoutManager.getInstance();
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        // Horizontal, so on attach the page slides in from one body width to the right.
        RelativeLayout layout = new SlidingPage(ctx, lm.getMetric(LayoutID.BODY_WIDTH), 
                lm.getMetric(LayoutID.BODY_HEIGHT), SlidingPage.Orientation.HORIZONTAL);
        // Fully transparent, so only the bar and list backgrounds show.
        layout.setBackgroundColor(0x00000000);
        layout.setLayoutParams(params);
        
        RingtonePage.buildRingtone(ctx, layout, mcr, delegate);
        
        return layout;
    }
    
    private static void buildRingtone(Context ctx, ViewGroup root, final MusicCategoryRecord mcr, 
            final EventDelegate delegate) {
        
        final AssetsManager am = AssetsManager.getInstance();
        LayoutManager lm = LayoutManager.getInstance();
        
        RelativeLayout.LayoutParams navParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 
                lm.getMetric(LayoutID.HOME_INNER_NAV_HEIGHT)
        );
        navParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        
        RelativeLayout nav = new RelativeLayout(ctx);
        nav.setBackgroundDrawable(am.getThemeDrawable("blue_top_nav.9.png"));
        nav.setLayoutParams(navParams);
        
        RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(
                lm.getMetric(LayoutID.HOME_INNER_NAV_BACK_BUTTON_WIDTH),
                lm.getMetric(LayoutID.HOME_INNER_NAV_BACK_BUTTON_HEIGHT)
        );
        backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        backButtonParams.leftMargin = lm.getMetric(LayoutID.HOME_INNER_NAV_BACK_BUTTON_LEFT_MARGIN);
        backButtonParams.topMargin = lm.getMetric(LayoutID.HOME_INNER_NAV_BACK_BUTTON_TOP_MARGIN);
        
        ImageButton backButton = new ImageButton(ctx);
        backButton.setBackgroundColor(0x00000000);
        backButton.setImageDrawable(am.getThemeDrawable("btn_back_nm.png"));
        backButton.setPadding(0, 0, 0, 0);
        backButton.setScaleType(ImageView.ScaleType.FIT_XY);
        backButton.setLayoutParams(backButtonParams);
        // Swaps in the pressed image on down and back on up or cancel; returning false lets the
        // click listener set below still run.
        backButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageButton)v).setImageDrawable(am.getThemeDrawable("btn_back_at.png"));
                } else if (event.getAction() == MotionEvent.ACTION_UP 
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ((ImageButton)v).setImageDrawable(am.getThemeDrawable("btn_back_nm.png"));
                }
                return false;
            }
        });
        nav.addView(backButton);
        
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        TextView title = new TextView(ctx);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, lm.getMetric(LayoutID.HOME_INNER_NAV_TITLE_TEXT_SIZE));
        title.setText(mcr.getName());
        title.setLayoutParams(titleParams);
        nav.addView(title);
        
        RelativeLayout.LayoutParams ringtoneListParams = new RelativeLayout.LayoutParams(
                lm.getMetric(LayoutID.BODY_WIDTH), lm.getMetric(LayoutID.RINGTONE_LIST_HEIGHT)
        );
        // The list also aligns to the parent's top; its top margin, not a rule relative to the
        // bar, places it below the bar.
        ringtoneListParams.addRule(RelativeLayout.ALIGN_PARENT_TOP); 
        ringtoneListParams.topMargin = lm.getMetric(LayoutID.RINGTONE_LIST_TOP_MARGIN);
        
        ListView ringtoneList = new ListView(ctx);
        ringtoneList.setBackgroundDrawable(am.getThemeDrawable("white_background.9.png"));
        ringtoneList.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        ringtoneList.setDivider(new ColorDrawable(0xFFDFDFDF));
        // The divider height doubles as the gap between rows, using the item margin metric.
        ringtoneList.setDividerHeight(lm.getMetric(LayoutID.RINGTONE_LIST_ITEM_MARGIN));
        ringtoneList.setLayoutParams(ringtoneListParams);

        // The shared adapter, so a listener set here replaces the one from any earlier page.
        final RingtoneListAdapter ringtoneAdapter = RingtoneListAdapter.getInstance(ctx);
        // Set before setAdapter, so the list view's first read sees either the cached list or the
        // emptied one while a fetch runs.
        ringtoneAdapter.setMusicCategory(mcr.getMusicCatetoryID());
        ringtoneAdapter.setOnItemSelectListener(new RingtoneListAdapter.OnItemSelectListener() {
            @Override
            public void onSelect(RingtoneRecord rr) {
                if (delegate != null) delegate.onItemSelected(rr);
            }

            @Override
            public void onError() {
                if (delegate != null) delegate.onError();
            }
            
        });
        ringtoneList.setAdapter(ringtoneAdapter);
        
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) delegate.onBack();
                // Runs after the delegate's onBack, so the delegate acts while the rows and
                // listener are still in place.
                ringtoneAdapter.releaseResource();
            }
        });

        // Added in this order, so the list draws over the bar wherever the two overlap.
        root.addView(nav);
        root.addView(ringtoneList);
        
        CornerMaskHelper.applyCornerMask(ctx, root);
    }
    
}
