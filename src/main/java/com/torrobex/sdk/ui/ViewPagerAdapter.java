/*
 * Supplies pager pages: a home fragment at page 0, then one page per campaign, with the fragment
 * class chosen by the campaign's type string. Campaign fragments are cached by page index in a
 * table that setCampaign replaces each time the list is set. getItemPosition always returning
 * POSITION_NONE makes the pager rebuild its pages after notifyDataSetChanged, and destroyed pages
 * are also removed from their fragment manager.
 */
package com.torrobex.sdk.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.torrobex.sdk.I2WAdEventDelegate;
import com.torrobex.sdk.I2WUserDataManager;
import com.torrobex.sdk.model.CampaignProfile;
import com.torrobex.sdk.utility.SoftReferenceHashTable;

import java.util.ArrayList;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {
    private Fragment mHome;
    private ArrayList<CampaignProfile> mCampaigns;
    /**
     * Passed to each fragment when it is created, so a later change reaches only fragments created
     * after it; home is created just once.
     */
    public int nowIdx = 0;
    private SoftReferenceHashTable<Integer, Fragment> mFragmentCache;
    
    public ViewPagerAdapter(FragmentManager fm, I2WAdEventDelegate delegate, ArrayList<CampaignProfile> campaigns) {
        super(fm);
        setCampaign(campaigns);
    }
    
    /**
     * Linear search by ID; returns null if no campaign matches.
     */
    public CampaignProfile getCampaign(int id) {
        for (CampaignProfile cp : mCampaigns) {
            if (cp.getID() == id) {
                return cp;
            }
        }
        return null;
    }
    
    @Override
    public Fragment getItem(int index) {
        if (index == 0) {
            // Home is built once and kept for the adapter's lifetime, including across
            // setCampaign.
            if (mHome == null) {
                mHome = AdHomeFragment.newInstance(index, nowIdx);
            }
            return mHome;
        }
        
        // check fragment cache
        if (mFragmentCache == null) {
            mFragmentCache = new SoftReferenceHashTable<Integer, Fragment>();
        }
        Fragment cached = mFragmentCache.get(index);
        // If the table no longer holds an entry, a new fragment is built below.
        if (cached != null) {
            return cached;
        }
        
        // Offset by one because page 0 is home, so page 3 shows mCampaigns.get(2).
        CampaignProfile cp = mCampaigns.get(index - 1);
        if (cp.getType().equals("APP_CROSS_RECOMMEND")) {
            mFragmentCache.put(index, AdAppCrossRecommendFragment.newInstance(cp, index, nowIdx));
        }else if(cp.getType().equals("APP_SOCIAL")) {
            mFragmentCache.put(index, AdAppSocialFragment.newInstance(cp, index, nowIdx)); 
        }else if(cp.getType().equals("APP_LINE_REFERRAL")) {
            mFragmentCache.put(index, AdAppLineReferralFragment.newInstance(cp, index, nowIdx)); 
        }else if(cp.getType().equals("WEB_REDIRECT")) {
            mFragmentCache.put(index, AdWebRedirectFragment.newInstance(cp, index, nowIdx)); 
        }else if(cp.getType().equals("DDCHANNEL")) {
            // This type builds its page from the user data manager's DD channel rather than from
            // cp.
            mFragmentCache.put(index, AdDDChannelFragment.newInstance(
                    I2WUserDataManager.getInstance().getDDChannel(), index, nowIdx));
        }else if(cp.getType().equals("ec")) {
            mFragmentCache.put(index, AdECFragment.newInstance(cp, index, nowIdx));
        }else {
            // Any unmatched type, including an unknown one, gets the basic fragment.
            mFragmentCache.put(index, AdAppBasicFragment.newInstance(cp, index, nowIdx));
        }
        return mFragmentCache.get(index);
    }
    
    @Override
    public int getItemPosition(Object item) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // One more than the campaign count, for the home page.
        return mCampaigns.size() + 1;
    }

    public void setCampaign(ArrayList<CampaignProfile> campaigns) {
        if (campaigns != null) {
            // ArrayList.clone is shallow: later adds or removes on the caller's list don't change
            // the pages, but the profile objects are shared.
            mCampaigns = (ArrayList<CampaignProfile>) campaigns.clone();
        } else {
            mCampaigns = new ArrayList<CampaignProfile>();
        }
        // A fresh cache keeps fragments built for the old list from being reused at the same
        // indices.
        mFragmentCache = new SoftReferenceHashTable<Integer, Fragment>();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // After the base class detaches the page, the fragment is also removed in its own
        // transaction; commitAllowingStateLoss lets this commit run even after the host has saved
        // its state.
        FragmentManager manager = ((Fragment) object).getFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        trans.remove((Fragment) object);
        trans.commitAllowingStateLoss();
    }
}
