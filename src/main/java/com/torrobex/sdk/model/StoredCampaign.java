/*
 * Holds a campaign ID with a view count, a ready flag and a parameter string. Every field except
 * the ID can be changed after construction.
 */
package com.torrobex.sdk.model;

public class StoredCampaign
{
    int mID;
    int mViews;
    int mReady;
    String mParam;

    public StoredCampaign(int campid, int views, int ready, String param){
        mID = campid;
        mViews = views;
        mReady = ready;
        mParam = param;
    }

    public int getID(){
        return mID;
    }

    public int getViews(){
        return mViews;
    }

    /**
     * The ready flag is stored as an int where only 1 means true; setReady writes 1 or 0.
     */
    public boolean getReady(){
        return mReady==1 ? true : false;
    }

    public String getParam(){
        return mParam;
    }

    public void setViews(int views){
        mViews = views;
    }

    public void setReady(boolean ready){
        mReady = ready==true ? 1 : 0;
    }

    public void setParam(String param){
        mParam = param;
    }
}
