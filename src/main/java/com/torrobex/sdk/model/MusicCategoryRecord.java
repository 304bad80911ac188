/*
 * Holds one music category row with a display limit, a download count and a rank offset. Its rank
 * value, used both by getRankValue and by the sort order, is downloads plus offset.
 */
package com.torrobex.sdk.model;

public class MusicCategoryRecord implements Comparable<MusicCategoryRecord>
{
    private int mCatID;
    private int mMCatID;
    private String mName;
    private int mMaxDisplay;
    private int mDownloads;
    private int mRankOffset;

    public MusicCategoryRecord(int catid, int mcatid, String name, int maxDisplay, int downloads, int rankOffset){
        mCatID = catid;
        mMCatID = mcatid;
        mName = name;
        mMaxDisplay = maxDisplay;
        mDownloads = downloads;
        mRankOffset = rankOffset;
    }

    public int getCategoryID(){
        return mCatID;
    }

    public int getMusicCatetoryID(){
        return mMCatID;
    }

    public String getName(){
        return mName;
    }

    public int getMaxDisplay(){
        return mMaxDisplay;
    }

    public int getRankOffset(){
        return mRankOffset;
    }

    public int getDownloads(){
        return mDownloads;
    }

    public int getRankValue(){
        return mDownloads + mRankOffset;
    }

    /**
     * Sorts by ascending rank value. With 120 downloads and offset -20 the value is 100; with 90
     * and offset 5 it is 95. The result is 5, so the first record sorts after the second.
     */
    @Override
    public int compareTo(MusicCategoryRecord another) {
        return (mDownloads + mRankOffset) - (another.mDownloads + another.mRankOffset);
    }

}
