package com.torrobex.sdk.model;

/**
 * An event kept in the AppEvent table until it reaches the service.
 */
public class StoredEvent
{
    int mID;
    String mName;
    String mParam;

    public StoredEvent(int id, String name, String param){
        mID = id;
        mName = name;
        mParam = param;
    }

    public int getID(){
        return mID;
    }

    public String getName(){
        return mName;
    }

    public String getParam(){
        return mParam;
    }
}
