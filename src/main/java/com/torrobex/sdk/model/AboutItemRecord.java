/*
 * Holds one immutable about-item row, linked to its category by the about ID, with a rank, a title
 * and content; sorting orders items by ascending rank.
 */
package com.torrobex.sdk.model;

public class AboutItemRecord implements Comparable<AboutItemRecord>
{
    private int mItemID;
    private int mAboutID;
    private int mRank;
    private String mTitle;
    private String mContent;


    /**
     * The about ID comes before the item ID here, the reverse of the field order.
     */
    public AboutItemRecord(int aboutid, int itemid, int rank, String title, String content){
        mAboutID = aboutid;
        mItemID = itemid;
        mRank = rank;
        mTitle = title;
        mContent = content;
    }

    public int getAboutID(){
        return mAboutID;
    }

    public int getItemID(){
        return mItemID;
    }

    public String getTitle(){
        return mTitle;
    }

    public String getContent(){
        return mContent;
    }

    public int getRank() {
        return mRank;
    }

    @Override
    public int compareTo(AboutItemRecord another) {
        return mRank - another.mRank;
    }

}
