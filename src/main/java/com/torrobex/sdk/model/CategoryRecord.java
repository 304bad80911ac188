/*
 * Holds one immutable category row: an ID, a name, a rank and two icon references, one for the
 * normal state and one for the active state. Sorting orders the rows by ascending rank.
 */
package com.torrobex.sdk.model;

public class CategoryRecord implements Comparable<CategoryRecord>
{
    private int mCatID;
    private String mName;
    private int mRank;
    private String mIconNormal;
    private String mIconActive;

    public CategoryRecord(int _catid, String _name, int _rank, String _icon_normal, String _icon_active){
        mCatID = _catid;
        mName = _name;
        mRank = _rank;
        mIconNormal = _icon_normal;
        mIconActive = _icon_active;
    }

    public int getCategoryID(){
        return mCatID;
    }

    public String getName(){
        return mName;
    }

    public int getRank(){
        return mRank;
    }

    public String getIconNormal(){
        return mIconNormal;
    }

    public String getIconActive(){
        return mIconActive;
    }

    /**
     * The rank difference is returned, so rank 1 against rank 4 gives -3 and rank 1 sorts first.
     */
    @Override
    public int compareTo(CategoryRecord another) {
        return mRank - another.mRank;
    }

}
