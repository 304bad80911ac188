/*
 * Wraps one campaign's JSON properties together with a local view count, and orders campaigns by
 * that count. Each key getter checks the key with has first and returns 0 or null when the key is
 * missing or a JSONException is thrown, handing the exception to L.e instead of rethrowing it. As
 * a Parcelable, writeToParcel writes the JSON text and then the view count, and the Parcel
 * constructor reads them back in that same order.
 */
package com.torrobex.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrobex.sdk.I2WConfig;
import com.torrobex.sdk.utility.L;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignProfile implements Comparable<CampaignProfile>, Parcelable
{
    /**
     * The constructor keeps the passed object itself, so later changes made by the caller or
     * through getJSON show up in every getter.
     */
    private JSONObject mProps;
    /**
     * The view count starts at 0, is the first sort key in compareTo and travels through the
     * Parcel, but it is never written into the JSON.
     */
    private int mViewed;

    public CampaignProfile(JSONObject props){
        mProps = props;
        mViewed = 0;
    }

    public JSONObject getJSON(){
        return mProps;
    }

    public int getViewed(){
        return mViewed;
    }

    public void setViewed(int viewed){
        mViewed = viewed;
    }

    /**
     * Gives 0 when campid is missing or not a number, because getInt throws JSONException on a
     * non-numeric value. The second catch also takes any other exception, so nothing thrown by the
     * lookup leaves this method.
     */
    public int getID(){
        int ret = 0;
        try {
            if(mProps.has("campid")) {
                ret = mProps.getInt("campid");
            }
        } catch (JSONException e) {
            L.e("Catch exception during getID : %s", e, e.toString());
        } catch (Exception e) {
            L.e("Catch exception during getID : %s", e, e.toString());
        }
        return ret;
    }

    /**
     * Null means the key is absent or could not be read, so callers must check for it before they
     * use the URL.
     */
    public String getThirdPartyUrl(){
        String url = null;
        try {
            if(mProps.has("thirdPartyUrl") ) {
                url = mProps.getString("thirdPartyUrl");
            }
        } catch (JSONException e) {
            L.e("Catch exception during getThirdPartyUrl : %s", e, e.toString());
        } catch (Exception e) {
            L.e("Catch exception during getThirdPartyUrl : %s", e, e.toString());
        }
        return url;
    }

    public String getActionUrl(){
        String url = null;
        try {
            if(mProps.has("actionUrl") ) {
                url = mProps.getString("actionUrl");
            }
        } catch (JSONException e) {
            L.e("Catch exception during getActionUrl : %s", e, e.toString());
        } catch (Exception e) {
            L.e("Catch exception during getActionUrl : %s", e, e.toString());
        }
        return url;
    }

    public String getAppName(){
        String str = null;
        try {
            if(mProps.has("appName") ) {
                str = mProps.getString("appName");
            }
        } catch (JSONException e) {
            L.e("Catch exception during getAppName : %s", e, e.toString());
        } catch (Exception e) {
            L.e("Catch exception during getAppName : %s", e, e.toString());
        }
        return str;
    }

    /**
     * Unlike getID, this catches only JSONException, so any other exception from the lookup
     * reaches the caller. A missing key gives 0.
     */
    public int getEngageTime(){
        int ret = 0;
        try {
            if(mProps.has("engageTime")) {
                ret = mProps.getInt("engageTime");
            }
        } catch (JSONException e) {
            L.e("Catch exception during getEngageTime : %s", e, e.toString());
        }
        return ret;
    }


    /**
     * The stored value is returned as it is, or 0 when the key is missing, so a real 0 cannot be
     * told apart from an absent key.
     */
    public int getStartTime(){
        int ret = 0;
        try {
            if(mProps.has("startTime")) {
                ret = mProps.getInt("startTime");
            }
        } catch (JSONException e) {
            L.e("Catch exception during getStartTime : %s", e, e.toString());
        }
        return ret;
    }


    public int getEndTime(){
        int ret = 0;
        try {
            if(mProps.has("endTime")) {
                ret = mProps.getInt("endTime");
            }
        } catch (JSONException e) {
            L.e("Catch exception during getEndTime : %s", e, e.toString());
        }
        return ret;
    }


    public String getType(){
        String ret = null;
        try {
            if(mProps.has("type")) {
                ret = mProps.getString("type");
            }
        } catch (JSONException e) {
            L.e("Catch exception during getType : %s", e, e.toString());
        }
        return ret;
    }

    public String getIcon(){
        String ret = null;
        try {
            if(mProps.has("icon")) {
                ret = mProps.getString("icon");
            }
        } catch (JSONException e) {
            L.e("Catch exception during getIcon : %s", e, e.toString());
        }
        return ret;
    }

    public String getImage(){
        String ret = null;
        try {
            if(mProps.has("image")) {
                ret = mProps.getString("image");
            }
        } catch (JSONException e) {
            L.e("Catch exception during getImage : %s", e, e.toString());
        }
        return ret;
    }

    public String getSocialImage(){
        String ret = null;
        try {
            if(mProps.has("socialImage")) {
                ret = mProps.getString("socialImage");
            }
        } catch (JSONException e) {
            L.e("Catch exception during getSocialImage : %s", e, e.toString());
        }
        return ret;
    }

    /**
     * This reads the key rewardPoints; it gives 0 when the key is absent.
     */
    public int getReward(){
        int ret = 0;
        try {
            if(mProps.has("rewardPoints")) {
                ret = mProps.getInt("rewardPoints");
            }
        } catch (JSONException e) {
            L.e("Catch exception during getReward : %s", e, e.toString());
        }
        return ret;
    }

    public String getActionText(){
        String ret = null;
        try {
            if(mProps.has("actionText")) {
                ret = mProps.getString("actionText");
            }
        } catch (JSONException e) {
            L.e("Catch exception during getActionText : %s", e, e.toString());
        }
        return ret;
    }

    public String getReferralText(){
        String ret = null;
        try {
            if(mProps.has("referralText")) {
                ret = mProps.getString("referralText");
            }
        } catch (JSONException e) {
            L.e("Catch exception during getReferralText : %s", e, e.toString());
        }
        return ret;
    }

    public String getNotifyText(){
        String ret = null;
        try {
            if(mProps.has("notifyText")) {
                ret = mProps.getString("notifyText");
            }
        } catch (JSONException e) {
            L.e("Catch exception during getNotifyText : %s", e, e.toString());
        }
        return ret;
    }

    public String getRewardText(){
        String ret = null;
        try {
            if(mProps.has("rewardText")) {
                ret = mProps.getString("rewardText");
            }
        } catch (JSONException e) {
            L.e("Catch exception during getUnclaimText : %s", e, e.toString());
        }
        return ret;
    }

    public String getPackageName(){
        String ret = null;
        try {
            if(mProps.has("package")) {
                ret = mProps.getString("package");
            }
        } catch (JSONException e) {
            L.e("Catch exception during getPackageName : %s", e, e.toString());
        }
        return ret;
    }

    /**
     * Fewer views sort first: views 1 and 3 give -2. On equal views the higher ID comes first: IDs
     * 10 and 7 give 7 - 10 = -3, so ID 10 sorts ahead.
     */
    @Override
    public int compareTo(CampaignProfile another) {
        if(mViewed == another.mViewed) {
            return another.getID() - getID();
        } else {
            return mViewed - another.mViewed;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A null mProps, which the Parcel constructor leaves behind when parsing fails, is replaced
     * with an empty object so that toString has something to write. The string must be written
     * before the int to match the order in which they are read back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if(mProps==null)
            mProps = new JSONObject();

        dest.writeString(mProps.toString());
        dest.writeInt(mViewed);
    }

    /**
     * createFromParcel hands off to the Parcel constructor, and newArray only allocates an empty
     * array of the requested size.
     */
    public static final Parcelable.Creator<CampaignProfile> CREATOR
            = new Parcelable.Creator<CampaignProfile>() {
        public CampaignProfile createFromParcel(Parcel in) {
            return new CampaignProfile(in);
        }

        public CampaignProfile[] newArray(int size) {
            return new CampaignProfile[size];
        }
    };

    /**
     * If the string does not parse, the catch runs before readInt, so mProps stays null and
     * mViewed keeps its default of 0. Errors go to L.e only when I2WConfig.DEBUG_MODE is true.
     */
    public CampaignProfile(Parcel in) {
        String propStr = in.readString();
        try {
            mProps = new JSONObject(propStr);
            setViewed(in.readInt());
        } catch (JSONException e) {
            if(I2WConfig.DEBUG_MODE)
                L.e("error ", e, e.toString());
        } catch (Exception e) {
            if(I2WConfig.DEBUG_MODE)
                L.e("error ", e, e.toString());
        }

    }
}
