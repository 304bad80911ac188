/*
 * Holds one immutable about-category row (ID, name, rank, type, content) that the constructor sets
 * and the getters read; sorting these records orders them by ascending rank.
 */
package com.torrobex.sdk.model;

public class AboutCategoryRecord implements Comparable<AboutCategoryRecord>
{
    private int mAboutID;
    private String mName;
    private int mRank;
    private String mType;
    private String mContent;

    public AboutCategoryRecord(int aboutid, String name, int rank, String type, String content){
        mAboutID = aboutid;
        mName = name;
        mRank = rank;
        mType = type;
        mContent = content;
    }

    public int getAboutID(){
        return mAboutID;
    }

    public String getName(){
        return mName;
    }

    public int getRank(){
        return mRank;
    }

    public String getType() {
        return mType;
    }

    public String getContent() {
        return mContent;
    }

    /**
     * The smaller rank sorts first: ranks 2 and 5 give 2 - 5 = -3.
     */
    @Override
    public int compareTo(AboutCategoryRecord another) {
        return mRank - another.mRank;
    }

}
