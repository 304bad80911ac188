/*
 * Holds one ringtone's catalogue fields, set once by the constructor. The sort order adds a rank
 * offset to the download count, so the offset can move a ringtone ahead of or behind others with
 * the same or nearby download counts.
 */
package com.torrobex.sdk.model;

public class RingtoneRecord implements Comparable<RingtoneRecord>
{
    private int mMCatID;
    private int mRTID;
    private String mName;
    private String mAuthor;
    private int mLength;
    private String mIcon;
    private String mImage;
    private int mPoints;
    private String mMP3;
    private int mDownloads;
    /**
     * Has no getter and is read only in compareTo, where it is added to mDownloads, so it affects
     * ordering alone.
     */
    private int mRankOffset;

    public RingtoneRecord(int mcatid, int rtid, String name, String author, int length, String icon, String image,
            int points, String mp3, int downloads, int rankOffset){
        mMCatID = mcatid;
        mRTID = rtid;
        mName = name;
        mAuthor = author;
        mLength = length;
        mIcon = icon;
        mImage = image;
        mPoints = points;
        mMP3 = mp3;
        mDownloads = downloads;
        mRankOffset = rankOffset;
    }

    public int getMusicCatetoryID(){
        return mMCatID;
    }

    public int getRTID(){
        return mRTID;
    }

    public String getName(){
        return mName;
    }

    public String getAuthor(){
        return mAuthor;
    }

    /** Seconds. */
    public int getLength(){
        return mLength;
    }

    public String getIcon(){
        return mIcon;
    }

    public String getImage(){
        return mImage;
    }

    public int getPoints(){
        return mPoints;
    }

    public String getMP3(){
        return mMP3;
    }

    @Override
    public int compareTo(RingtoneRecord another) {
        // Ascending by downloads plus offset: 50 downloads with offset 20 scores 70, and 60
        // downloads with offset 0 scores 60, so the second ringtone sorts before the first.
        return (mDownloads + mRankOffset) - (another.mDownloads + another.mRankOffset);
    }

}
