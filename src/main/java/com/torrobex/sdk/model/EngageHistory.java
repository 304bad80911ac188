/*
 * Records one engagement with a campaign: a package name, a campaign ID, an engagement time and a
 * completion flag. Only the flag can change after construction.
 */
package com.torrobex.sdk.model;

public class EngageHistory
{
    private String mPackageName;
    private int mCampID;
    private int mEngageTime;
    private int mCompleted;


    public EngageHistory(String packagename, int campid, int engagetime, int completed){
        mPackageName = packagename;
        mCampID = campid;
        mEngageTime = engagetime;
        mCompleted = completed;
    }


    public String getPackageName(){
        return mPackageName;
    }

    public int getCampID(){
        return mCampID;
    }

    public int getEngageTime() {
        return mEngageTime;
    }

    /**
     * The flag is stored as an int. Only 1 reads as completed, and setCompleted writes either 1 or
     * 0.
     */
    public boolean isCompleted() {
        if(mCompleted==1)
            return true;
        else
            return false;
    }

    public void setCompleted(boolean completed){
        mCompleted = completed==true ? 1 : 0;
    }

}
