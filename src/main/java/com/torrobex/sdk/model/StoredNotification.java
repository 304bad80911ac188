/*
 * Holds one row read back from the Notification table: its row id, its AID and the title and
 * message text, all fixed at construction.
 */
package com.torrobex.sdk.model;

/**
 * A push message kept in the Notification table.
 */
public class StoredNotification
{
    int mID;
    String mAID;
    String mTitle;
    String mMessage;

    public StoredNotification(int id, String aid, String title, String message){
        mID = id;
        mAID = aid;
        mTitle = title;
        mMessage = message;
    }

    public int getID(){
        return mID;
    }

    public String getAID(){
        return mAID;
    }

    public String getTitle(){
        return mTitle;
    }

    public String getMessage(){
        return mMessage;
    }
}
