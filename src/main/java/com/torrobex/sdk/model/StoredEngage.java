package com.torrobex.sdk.model;

/**
 * One foreground use of a package, from start to end in milliseconds.
 */
public class StoredEngage
{
    int mID;
    String mPackageName;
    long mStart;
    long mEnd;

    public StoredEngage(int id, String packageName, long start, long end){
        mID = id;
        mPackageName = packageName;
        mStart = start;
        mEnd = end;
    }

    public int getID(){
        return mID;
    }

    public String getPackageName(){
        return mPackageName;
    }

    public long getStart(){
        return mStart;
    }

    public long getEnd(){
        return mEnd;
    }
}
