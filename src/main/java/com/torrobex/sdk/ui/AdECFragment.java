/*
 * Builds an advertising page entirely in code: a translucent navigation bar pinned over three
 * full-size ListViews of product entries, with one list shown at a time. newInstance packs a
 * CampaignProfile into the arguments as JSON, and onCreateView parses it back before buildNav
 * runs, because buildNav reads the profile icon. After that, buildContent creates the lists.
 * Tapping a menu item in the bar shows its list and hides the other two. Each list's scroll
 * listener slides the bar out of view when content moves up and back in when it moves down, and a
 * page change reported through the activity's delegate also brings the bar back. Selecting an
 * entry opens a web page or a store page through mListener.
 */
package com.torrobex.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.I2WAdActivity;
import com.torrobex.sdk.I2WAdEventDelegate;
import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.model.CampaignProfile;
import com.torrobex.sdk.model.UnclaimedRecord;
import com.torrobex.sdk.ui.AdECListAdapter.ECAdSubRecord;
import com.torrobex.sdk.ui.AdECListAdapter.OnECSubRecordSelectListener;
import com.torrobex.sdk.ui.LayoutManager.LayoutID;
import com.torrobex.sdk.utility.L;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * All sizes come from LayoutManager metrics and all images from AssetsManager theme drawables, so
 * the page has no XML layout.
 */
public class AdECFragment extends Fragment {
    /**
     * Obtained from the hosting I2WAdActivity in onAttach; it stays null if the host is of another
     * type.
     */
    private I2WAdEventDelegate mDelegate = null;
    private CampaignProfile mProfile = null;
    /**
     * Exactly one of the three lists is VISIBLE at a time and the other two are GONE, starting
     * with mList1; the menu click handlers keep this rule.
     */
    private ListView mList1 = null;
    private ListView mList2 = null;
    private ListView mList3 = null;

    /**
     * Each list has its own pair of scroll-tracking values: the first visible adapter position and
     * the top offset of its first child, as last recorded by that list's onScroll.
     */
    private int mLastVisibleItem1 = 0;
    private int mLastItemPos1 = 0;
    private int mLastVisibleItem2 = 0;
    private int mLastItemPos2 = 0;
    private int mLastVisibleItem3 = 0;
    private int mLastItemPos3 = 0;

    /**
     * The three menu labels; the active one is black and the others grey.
     */
    private TextView mItem1 = null;
    private TextView mItem2 = null;
    private TextView mItem3 = null;

    /**
     * The top bar, created in onCreateView and slid up and down by hideNav and showNav.
     */
    private ViewGroup mNavLayout = null;
    /**
     * Set by newInstance as plain fields rather than through the arguments bundle.
     */
    public int nowIdx = 0;
    public int index = 0;

    /**
     * Shared by all three list adapters. A record whose type equals "redirect" opens its own URL.
     * Any other type, such as "install", ignores the record's URL and instead opens the store page
     * for the profile's package, or the profile's third-party URL when that is non-empty.
     */
    private OnECSubRecordSelectListener mListener =
        new OnECSubRecordSelectListener() {
            @Override
            public void onSelect(ECAdSubRecord subRecord) {
                if (subRecord.getType().equals("redirect")) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(subRecord.getUrl()));
                        // startActivity throws when no installed app handles the URI; the catch
                        // logs this so a tap cannot crash the host.
                        startActivity(browserIntent);
                    } catch (Exception e) {
                        L.d("Catch exception during launch web page : %s",
                            e.toString(), new Object[0]);
                    }
                } else {
                    String url = null;
                    String thirdPartyUrl = null;
                    try {
                        url = String.format("market://details?id=%s",
                            mProfile.getPackageName());
                        thirdPartyUrl = mProfile.getThirdPartyUrl();
                        if (thirdPartyUrl != null &&
                            thirdPartyUrl.length() > 0) {
                            url = thirdPartyUrl;
                        }
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Exception e) {
                        L.d("Catch exception during launch google play : %s",
                            e.toString(), new Object[0]);
                    }
                }
            }
        };

    /**
     * Only the profile is stored in the arguments, serialized with cp.getJSON().toString(), and
     * initializeParams parses that same "PROFILE" key back.
     */
    public static AdECFragment newInstance(CampaignProfile cp, int index, int nowIdx) {
        AdECFragment fragment = new AdECFragment();
        Bundle args = new Bundle();
        args.putString("PROFILE", cp.getJSON().toString());
        fragment.setArguments(args);
        // These two values are not in the Bundle, so they exist only on this instance and are not
        // part of the saved arguments.
        fragment.index = index;
        fragment.nowIdx = nowIdx;
        return fragment;
    }

    /**
     * Casts the host to I2WAdActivity to reach its delegate; any failure, including a
     * ClassCastException, is logged and leaves mDelegate null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            I2WAdActivity adActivity = (I2WAdActivity) activity;
            mDelegate = adActivity.getDelegate();
            // Registers mPageEventListener so that a page change reported by the delegate calls
            // showNav.
            mDelegate.setOnPageEventListener(mPageEventListener);

        } catch (Exception e) {
            L.e("[AdHomeFragment] Exception at onAttach : %s", e.toString());
        }
    }

    /**
     * Rebuilds mProfile from the JSON string stored by newInstance; a parse failure is logged and
     * leaves mProfile null.
     */
    protected void initializeParams() {
        try {
            mProfile = new CampaignProfile(
                new JSONObject(getArguments().getString("PROFILE")));
        } catch (Exception e) {
            L.e("[AdBaseFragment] Exception at parsing profile : %s",
                e.toString());
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // This must come first, because buildNav dereferences mProfile for the nav icon.
        initializeParams();

        LayoutManager lm = LayoutManager.getInstance();
        final AssetsManager am = AssetsManager.getInstance();

        // The root spans the full width and takes a fixed BODY_HEIGHT metric, with side padding on
        // both sides only.
        LinearLayout.LayoutParams mainParams =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                lm.getMetric(LayoutID.BODY_HEIGHT));
        RelativeLayout mainLayout = new RelativeLayout(getActivity());
        mainLayout.setPadding(
            lm.getMetric(LayoutID.SIDE_PADDING),
            0,
            lm.getMetric(LayoutID.SIDE_PADDING),
            0);
        mainLayout.setLayoutParams(mainParams);
        mainLayout.setBackgroundColor(Color.TRANSPARENT);

        RelativeLayout.LayoutParams navLayoutParams =
            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                lm.getMetric(LayoutID.AD_EC_NAV_HEIGHT));
        navLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mNavLayout = new RelativeLayout(getActivity());
        mNavLayout.setLayoutParams(navLayoutParams);
        // Semi-transparent white (alpha 0xCC), so list content scrolling under the bar stays
        // faintly visible.
        mNavLayout.setBackgroundColor(0xCCFFFFFF);
        // Setting a click listener, even a null one, makes the bar clickable, so taps on it are
        // consumed instead of reaching the list underneath.
        mNavLayout.setOnClickListener(null);
        buildNav(mNavLayout);

        RelativeLayout.LayoutParams contentLayoutParams =
            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The content area fills the whole root, including the area behind the bar; the bar
        // overlays it rather than pushing it down.
        contentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout contentLayout = new RelativeLayout(getActivity());
        contentLayout.setLayoutParams(contentLayoutParams);
        contentLayout.setBackgroundDrawable(am.getThemeDrawable(
            "white_background.9.png"));
        buildContent(contentLayout);
        // Content is added before the nav bar so that the bar is drawn on top of the lists.
        mainLayout.addView(contentLayout);

        mainLayout.addView(mNavLayout);
        // Preload the list images in the background
        new Thread(new Runnable() {
            @Override
            public void run() {
                am.getThemeDrawable("1_1.jpg");
                am.getThemeDrawable("1_2.png");
                am.getThemeDrawable("1_3.jpg");
                am.getThemeDrawable("1_4.jpg");
                am.getThemeDrawable("1_5.jpg");
                am.getThemeDrawable("1_6.jpg");
                am.getThemeDrawable("1_7.jpg");
                am.getThemeDrawable("1_8.jpg");
                am.getThemeDrawable("2_1.jpg");
                am.getThemeDrawable("2_2.jpg");
                am.getThemeDrawable("2_3.png");
                am.getThemeDrawable("2_4.jpg");
                am.getThemeDrawable("2_5.jpg");
                am.getThemeDrawable("2_6.jpg");
                am.getThemeDrawable("2_7.jpg");
                am.getThemeDrawable("2_8.jpg");
                am.getThemeDrawable("3_1.jpg");
                am.getThemeDrawable("3_2.jpg");
                am.getThemeDrawable("3_3.jpg");
                am.getThemeDrawable("3_4.jpg");
                am.getThemeDrawable("3_5.png");
                am.getThemeDrawable("3_6.jpg");
                am.getThemeDrawable("3_7.jpg");
                am.getThemeDrawable("3_8.jpg");
            }
        }).start();
        return mainLayout;
    }

    /**
     * Places the campaign icon at the top-left with equal top and left margins, and a horizontal
     * menu of three labels separated by "|" text views, centred vertically at the right edge.
     */
    private void buildNav(ViewGroup root) {
        LayoutManager lm = LayoutManager.getInstance();
        final AssetsManager am = AssetsManager.getInstance();

        RelativeLayout.LayoutParams navIconParams = new RelativeLayout
            .LayoutParams(lm.getMetric(LayoutID.AD_EC_NAV_ICON_SIZE),
                lm.getMetric(LayoutID.AD_EC_NAV_ICON_SIZE));
        navIconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        navIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        navIconParams.topMargin = navIconParams.leftMargin =
            lm.getMetric(LayoutID.AD_EC_NAV_ICON_MARGIN);

        ImageView navIcon = new ImageView(getActivity());
        navIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        navIcon.setImageDrawable(am.getThemeDrawable(
            mProfile.getIcon()));
        navIcon.setLayoutParams(navIconParams);
        navIcon.setPadding(0, 0, 0, 0);

        RelativeLayout.LayoutParams navMenuLayoutParams =
            new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        navMenuLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        navMenuLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        navMenuLayoutParams.rightMargin =
            lm.getMetric(LayoutID.AD_EC_NAV_MENU_RIGHT_MRGIN);
        LinearLayout navMenuLayout = new LinearLayout(getActivity());
        navMenuLayout.setBackgroundColor(Color.TRANSPARENT);
        navMenuLayout.setLayoutParams(navMenuLayoutParams);

        // Grey marks an inactive label and black the active one; the delimiters always stay grey.
        final int MENU_NORMAL_COLOR = Color.parseColor("#757575");
        final int MENU_ACTIVE_COLOR = Color.parseColor("#000000");
        LinearLayout.LayoutParams menuItemParams =
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Shared by both delimiters, giving each the same divider margin on its left and right.
        LinearLayout.LayoutParams deliterItemParams =
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        deliterItemParams.leftMargin =
            deliterItemParams.rightMargin =
                lm.getMetric(LayoutID.AD_EC_NAV_MENU_DIVIDER_MRGIN);

        mItem1 = new TextView(getActivity());
        // The first label starts active, matching mList1 being the only list visible initially.
        mItem1.setTextColor(MENU_ACTIVE_COLOR);
        mItem1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            lm.getMetric(LayoutID.AD_EC_NAV_MENU_TEXT_SIZE));
        mItem1.setText("附近美食");
        mItem1.setLayoutParams(menuItemParams);
        // Gives press feedback: black on ACTION_DOWN and grey on UP or CANCEL. On a tap, UP resets
        // the label to grey first, and then the click handler runs and sets it black again, so the
        // tapped label ends up active.
        mItem1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mItem1.setTextColor(MENU_ACTIVE_COLOR);
                } else if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mItem1.setTextColor(MENU_NORMAL_COLOR);
                }
                // Returning false leaves the event unconsumed, so the view's normal handling still
                // delivers the click to the OnClickListener.
                return false;
            }
        });
        // Makes this label the only black one and this list the only visible one; the other two
        // handlers do the same for their own label and list.
        mItem1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mItem1.setTextColor(MENU_ACTIVE_COLOR);
                mItem2.setTextColor(MENU_NORMAL_COLOR);
                mItem3.setTextColor(MENU_NORMAL_COLOR);
                mList1.setVisibility(View.VISIBLE);
                mList2.setVisibility(View.GONE);
                mList3.setVisibility(View.GONE);
            }
        });

        // Purely visual separator with no listeners.
        TextView delimiter1 = new TextView(getActivity());
        delimiter1.setTextColor(MENU_NORMAL_COLOR);
        delimiter1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            lm.getMetric(LayoutID.AD_EC_NAV_MENU_TEXT_SIZE));
        delimiter1.setText("|");
        delimiter1.setLayoutParams(deliterItemParams);

        mItem2 = new TextView(getActivity());
        mItem2.setTextColor(MENU_NORMAL_COLOR);
        mItem2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            lm.getMetric(LayoutID.AD_EC_NAV_MENU_TEXT_SIZE));
        mItem2.setText("宅配購");
        mItem2.setLayoutParams(menuItemParams);
        mItem2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mItem2.setTextColor(MENU_ACTIVE_COLOR);
                } else if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mItem2.setTextColor(MENU_NORMAL_COLOR);
                }
                return false;
            }
        });
        mItem2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mItem1.setTextColor(MENU_NORMAL_COLOR);
                mItem2.setTextColor(MENU_ACTIVE_COLOR);
                mItem3.setTextColor(MENU_NORMAL_COLOR);
                mList1.setVisibility(View.GONE);
                mList2.setVisibility(View.VISIBLE);
                mList3.setVisibility(View.GONE);
            }
        });

        TextView delimiter2 = new TextView(getActivity());
        delimiter2.setTextColor(MENU_NORMAL_COLOR);
        delimiter2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            lm.getMetric(LayoutID.AD_EC_NAV_MENU_TEXT_SIZE));
        delimiter2.setText("|");
        delimiter2.setLayoutParams(deliterItemParams);

        mItem3 = new TextView(getActivity());
        mItem3.setTextColor(MENU_NORMAL_COLOR);
        mItem3.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            lm.getMetric(LayoutID.AD_EC_NAV_MENU_TEXT_SIZE));
        mItem3.setText("旅行");
        mItem3.setLayoutParams(menuItemParams);
        mItem3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mItem3.setTextColor(MENU_ACTIVE_COLOR);
                } else if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mItem3.setTextColor(MENU_NORMAL_COLOR);
                }
                return false;
            }
        });
        mItem3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mItem1.setTextColor(MENU_NORMAL_COLOR);
                mItem2.setTextColor(MENU_NORMAL_COLOR);
                mItem3.setTextColor(MENU_ACTIVE_COLOR);
                mList1.setVisibility(View.GONE);
                mList2.setVisibility(View.GONE);
                mList3.setVisibility(View.VISIBLE);
            }
        });

        // The order of the children gives the left-to-right sequence label, bar, label, bar,
        // label.
        navMenuLayout.addView(mItem1);
        navMenuLayout.addView(delimiter1);
        navMenuLayout.addView(mItem2);
        navMenuLayout.addView(delimiter2);
        navMenuLayout.addView(mItem3);

        root.addView(navIcon);
        root.addView(navMenuLayout);
    }

    /**
     * Tracks whether the bar is currently slid away, so repeated calls to hide or show start at
     * most one animation each.
     */
    private boolean mIsNavHide = false;

    /**
     * Animates the bar's absolute y back to 0 over 250 ms. Because it sets a position rather than
     * an offset, it restores the bar no matter how far it was moved.
     */
    private void showNav() {
        if (mIsNavHide) {
            mIsNavHide = false;
            L.d("___showNav");
            ViewPropertyAnimator.animate(mNavLayout)
                .y(0)
                .setDuration(250);
        }
    }

    /**
     * Slides the bar up by its own height over 250 ms, so a 120 px bar ends at y = -120. Without
     * the mIsNavHide guard, each extra call would add another relative offset and push the bar
     * further off screen, where showNav's y(0) would still bring it back.
     */
    private void hideNav() {
        if (!mIsNavHide) {
            mIsNavHide = true;
            L.d("___hideNav");
            ViewPropertyAnimator.animate(mNavLayout)
                .yBy(-mNavLayout.getHeight())
                .setDuration(250);
        }
    }

    /**
     * Creates three BouncedListViews from hard-coded entries and stacks them in root. Each has its
     * own adapter wired to mListener and its own scroll listener driving the shared nav bar.
     */
    private void buildContent(ViewGroup root) {
        LayoutManager lm = LayoutManager.getInstance();

        // Each entry holds a target URL, a theme image name and a type. mListener tells the types
        // apart by whether they equal "redirect"; the "install" entries are routed to the
        // profile's store page.
        ArrayList<ECAdSubRecord> fakeSpringList = new ArrayList<ECAdSubRecord>();
        fakeSpringList.add(new ECAdSubRecord("http://www.shop.example/Taipei_p47295.html", "1_1.jpg", "redirect"));
        fakeSpringList.add(new ECAdSubRecord("market://details?id=com.example.shopapp", "1_2.png", "install"));
        fakeSpringList.add(new ECAdSubRecord("http://www.shop.example/Taipei_p48377.html", "1_3.jpg", "redirect"));
        fakeSpringList.add(new ECAdSubRecord("http://www.shop.example/Taipei_p48905.html", "1_4.jpg", "redirect"));
        fakeSpringList.add(new ECAdSubRecord("http://www.shop.example/Taipei_p48805.html", "1_5.jpg", "redirect"));
        fakeSpringList.add(new ECAdSubRecord("http://www.shop.example/Taipei_p48526.html", "1_6.jpg", "redirect"));
        fakeSpringList.add(new ECAdSubRecord("http://www.shop.example/Taipei_p47934.html", "1_7.jpg", "redirect"));
        fakeSpringList.add(new ECAdSubRecord("http://www.shop.example/Taipei_p47071.html", "1_8.jpg", "redirect"));

        AdECListAdapter springAdapter = new AdECListAdapter(getActivity(),
            fakeSpringList, mListener);

        RelativeLayout.LayoutParams springListParams = 
            new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        springListParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The same bounce value is passed to all three lists.
        final int BOUNCD_DISTANCE = 40;

        mList1 = new BouncedListView(getActivity(), BOUNCD_DISTANCE);
        mList1.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);
        mList1.setDivider(new ColorDrawable(Color.WHITE));
        // White dividers whose height comes from the layout metric.
        mList1.setDividerHeight(lm.getMetric(LayoutID.AD_EC_LIST_DIVIDER_HEIGHT));
        mList1.setAdapter(springAdapter);
        mList1.setLayoutParams(springListParams);

        // Resets this list's tracking so its first scroll is compared against position 0 and
        // offset 0.
        mLastItemPos1 = 0;
        mLastVisibleItem1 = 0;
        mList1.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
                // The minimum change in pixels of the first child's top, within the same first
                // position, that counts as a scroll direction.
                final int SCROLL_THRESHOLD = 50;

                // onScroll can arrive before any rows are laid out; with no child there is no top
                // offset to read.
                if (mList1 == null || mList1.getChildCount() <= 0) {
                    return;
                }

                // This variable holds getFirstVisiblePosition despite its name; comparisons below
                // use it together with the first child's top.
                int currentTop = mList1.getChildAt(0).getTop();
                int currentLastVisibleItem = mList1.getFirstVisiblePosition();

                // A change of first visible position decides the direction at once. For example,
                // going from 2 to 3 hides the bar and going from 3 to 2 shows it, and both cases
                // record the new position and offset.
                if (currentLastVisibleItem > mLastVisibleItem1) {
                    hideNav();
                    mLastVisibleItem1 = currentLastVisibleItem;
                    mLastItemPos1 = currentTop;
                } else if (currentLastVisibleItem < mLastVisibleItem1) {
                    showNav();
                    mLastVisibleItem1 = currentLastVisibleItem;
                    mLastItemPos1 = currentTop;
                } else if (currentTop > mLastItemPos1 + SCROLL_THRESHOLD) {
                    showNav();
                    mLastItemPos1 = currentTop;
                } else if (currentTop < mLastItemPos1 - SCROLL_THRESHOLD) {
                    hideNav();
                    mLastItemPos1 = currentTop;
                }
            }
        });

        ArrayList<ECAdSubRecord> fakeTextureList = new ArrayList<ECAdSubRecord>();

        fakeTextureList.add(new ECAdSubRecord("http://www.shop.example/Taiwan_p47780.html",
                                               "2_1.jpg", "redirect"));
        fakeTextureList.add(new ECAdSubRecord("http://www.shop.example/Taiwan_p48376.html",
                                               "2_2.jpg", "redirect"));
        fakeTextureList.add(new ECAdSubRecord("market://details?id=com.example.shopapp",
                                               "2_3.png", "install"));
        fakeTextureList.add(new ECAdSubRecord("http://www.shop.example/Taiwan_p48218.html",
                                               "2_4.jpg", "redirect"));
        fakeTextureList.add(new ECAdSubRecord("http://www.shop.example/Taiwan_p48304.html",
                                               "2_5.jpg", "redirect"));
        fakeTextureList.add(new ECAdSubRecord("http://www.shop.example/Taiwan_p47211.html",
                                               "2_6.jpg", "redirect"));
        fakeTextureList.add(new ECAdSubRecord("http://www.shop.example/Taiwan_p48277.html",
                                               "2_7.jpg", "redirect"));
        fakeTextureList.add(new ECAdSubRecord("http://www.shop.example/Taiwan_p47780.html",
                                               "2_8.jpg", "redirect"));

        AdECListAdapter textureAdapter = new AdECListAdapter(getActivity(),
            fakeTextureList, mListener);

        RelativeLayout.LayoutParams textureListParams = 
            new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        textureListParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        mList2 = new BouncedListView(getActivity(), BOUNCD_DISTANCE);
        mList2.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);
        mList2.setDivider(new ColorDrawable(Color.WHITE));
        mList2.setDividerHeight(lm.getMetric(LayoutID.AD_EC_LIST_DIVIDER_HEIGHT));
        mList2.setAdapter(textureAdapter);
        mList2.setLayoutParams(textureListParams);
        // The second list starts hidden; only its menu label's click makes it visible.
        mList2.setVisibility(View.GONE);

        mLastItemPos2 = 0;
        mLastVisibleItem2 = 0;
        // Same direction logic as the first list, but with its own mLastVisibleItem2 and
        // mLastItemPos2, so switching lists does not mix their positions.
        mList2.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
                final int SCROLL_THRESHOLD = 50;

                if (mList2 == null || mList2.getChildCount() <= 0) {
                    return;
                }

                int currentTop = mList2.getChildAt(0).getTop();
                int currentLastVisibleItem = mList2.getFirstVisiblePosition();

                if (currentLastVisibleItem > mLastVisibleItem2) {
                    hideNav();
                    mLastVisibleItem2 = currentLastVisibleItem;
                    mLastItemPos2 = currentTop;
                } else if (currentLastVisibleItem < mLastVisibleItem2) {
                    showNav();
                    mLastVisibleItem2 = currentLastVisibleItem;
                    mLastItemPos2 = currentTop;
                } else if (currentTop > mLastItemPos2 + SCROLL_THRESHOLD) {
                    showNav();
                    mLastItemPos2 = currentTop;
                } else if (currentTop < mLastItemPos2 - SCROLL_THRESHOLD) {
                    hideNav();
                    mLastItemPos2 = currentTop;
                }
            }
        });

        ArrayList<ECAdSubRecord> fakeKoreanList = new ArrayList<ECAdSubRecord>();

        fakeKoreanList.add(new ECAdSubRecord("http://www.shop.example/Travel_p48038.html ",
                                              "3_1.jpg", "redirect"));
        fakeKoreanList.add(new ECAdSubRecord("http://www.shop.example/Travel_p48853.html",
                                               "3_2.jpg", "redirect"));
        fakeKoreanList.add(new ECAdSubRecord("http://www.shop.example/Travel_p48134.html",
                                               "3_3.jpg", "redirect"));
        fakeKoreanList.add(new ECAdSubRecord("http://www.shop.example/Travel_p48105.html",
                                               "3_4.jpg", "redirect"));
        fakeKoreanList.add(new ECAdSubRecord("market://details?id=com.example.shopapp",
                                               "3_5.png", "install"));
        fakeKoreanList.add(new ECAdSubRecord("http://www.shop.example/Travel_p47558.html",
                                               "3_6.jpg", "redirect"));
        fakeKoreanList.add(new ECAdSubRecord("http://www.shop.example/Travel_p47260.html",
                                               "3_7.jpg", "redirect"));
        fakeKoreanList.add(new ECAdSubRecord("http://www.shop.example/Travel_p47207.html",
                                               "3_8.jpg", "redirect"));

        AdECListAdapter koreanAdapter = new AdECListAdapter(getActivity(),
            fakeKoreanList, mListener);

        RelativeLayout.LayoutParams koreanListParams =
            new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        koreanListParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        mList3 = new BouncedListView(getActivity(), BOUNCD_DISTANCE);
        mList3.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);
        mList3.setDivider(new ColorDrawable(Color.WHITE));
        mList3.setDividerHeight(
            lm.getMetric(LayoutID.AD_EC_LIST_DIVIDER_HEIGHT));
        mList3.setAdapter(koreanAdapter);
        mList3.setLayoutParams(textureListParams);
        // Starts hidden like the second list.
        mList3.setVisibility(View.GONE);

        mLastItemPos3 = 0;
        mLastVisibleItem3 = 0;
        // Same logic again, tracked through mLastVisibleItem3 and mLastItemPos3.
        mList3.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
                final int SCROLL_THRESHOLD = 50;

                if (mList3 == null || mList3.getChildCount() <= 0) {
                    return;
                }

                int currentTop = mList3.getChildAt(0).getTop();
                int currentLastVisibleItem = mList3.getFirstVisiblePosition();

                if (currentLastVisibleItem > mLastVisibleItem3) {
                    hideNav();
                    mLastVisibleItem3 = currentLastVisibleItem;
                    mLastItemPos3 = currentTop;
                } else if (currentLastVisibleItem < mLastVisibleItem3) {
                    showNav();
                    mLastVisibleItem3 = currentLastVisibleItem;
                    mLastItemPos3 = currentTop;
                } else if (currentTop > mLastItemPos3 + SCROLL_THRESHOLD) {
                    showNav();
                    mLastItemPos3 = currentTop;
                } else if (currentTop < mLastItemPos3 - SCROLL_THRESHOLD) {
                    hideNav();
                    mLastItemPos3 = currentTop;
                }
            }
        });
        // All three lists occupy the same area on top of one another; visibility alone decides
        // which one is seen and receives touches.
        root.addView(mList1);
        root.addView(mList2);
        root.addView(mList3);
    }

    /**
     * Only onPageChanged acts, by calling showNav, so a bar slid away on this page is visible
     * again after the pager moves; every other callback does nothing.
     */
    private I2WAdEventDelegate.I2WAdPageEventListener mPageEventListener =
        new I2WAdEventDelegate.I2WAdPageEventListener() {
            @Override
            public void onActivityPause() {
            }
            @Override
            public void onActivityStop() {
            }
            @Override
            public void onFBLoginSuccess() {
            }
            @Override
            public void onFBLoginFailed() {
            }
            @Override
            public void onReferUrl(int impId, String attUrl) {
            }
            @Override
            public void onPageChanged(int index) {
                showNav();
            }
            @Override
            public void updateView() {
            }
            @Override
            public void onActivityStart() {
            }
            // Both boolean callbacks return false and take no other action.
            @Override
            public boolean onBackPressed() {
                return false;
            }
            @Override
            public boolean onCloseAd() {
                return false;
            }
            @Override
            public void onClaimSuccess() {
            }
            @Override
            public void onClaimFailed() {
            }
            @Override
            public void onRedeemSuccess() {
            }
            @Override
            public void onRedeemFailed() {
            }
            @Override
            public void onShowFirstUnclaimIndicator() {
            }
            @Override
            public void onShowUnclaim() {
            }
            @Override
            public void addUnclaim(UnclaimedRecord unclaimedRecord) {
            }
            @Override
            public void removeUnclaim(int unclaimCampId) {
            }
    };

}
