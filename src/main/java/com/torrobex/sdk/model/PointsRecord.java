/*
 * Holds one points-history entry in fields fixed by the constructor, and compareTo orders entries
 * by mTime in descending order, so a sorted list begins with the newest entry.
 */
package com.torrobex.sdk.model;

/**
 * One entry of the member's points history. Entries sort by time, latest first.
 */
public class PointsRecord implements Comparable<PointsRecord>
{
    private String mMemberID;
    private int mRecordID;
    private String mType;
    private int mTime;
    private int mPoints;
    private String mTitle;
    private String mIcon;

    public PointsRecord(String memberID, int recordID, String type, int time, int points, String title, String icon){
        mMemberID = memberID;
        mRecordID = recordID;
        mType = type;
        mTime = time;
        mPoints = points;
        mTitle = title;
        mIcon = icon;
    }

    public String getType(){
        return mType;
    }

    public int getTime(){
        return mTime;
    }

    public int getPoints(){
        return mPoints;
    }

    public String getTitle(){
        return mTitle;
    }

    public String getIcon(){
        return mIcon;
    }

    @Override
    public int compareTo(PointsRecord another) {
        // Subtracting this time from the other's puts newer records first: this at 200 and another
        // at 100 gives 100 - 200 = -100, so this record sorts before the other.
        return another.mTime - mTime;
    }

}
