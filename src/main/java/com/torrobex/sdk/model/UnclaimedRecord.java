/*
 * Holds one reward record for a campaign: its source, campaign ID, icon URL, reward and notify
 * texts, completion time and reward points. The constructor sets these and the getters read them.
 * Sorting puts the largest completion time first.
 */
package com.torrobex.sdk.model;

public class UnclaimedRecord implements Comparable<UnclaimedRecord>
{
    String mSource;
    int mCampaignID;
    String mIconUrl;
    String mIconName;
    String mRewardText;
    String mNotifyText;
    int mCompletionTime;
    int mRewardPoints;

    public UnclaimedRecord(String source, int campaignID, String iconUrl, String rewardText, String notifyText, int completionTime, int rewardPoints){
        mSource = source;
        mCampaignID = campaignID;
        mIconUrl = iconUrl;
        mRewardText = rewardText;
        mNotifyText = notifyText;
        mCompletionTime = completionTime;
        mRewardPoints = rewardPoints;
    }

    public String getSource(){
        return mSource;
    }

    public int getCampaignID(){
        return mCampaignID;
    }

    public String getIconUrl(){
        return mIconUrl;
    }

    public String getIconName(){
        return mIconName;
    }

    public String getRewardText(){
        return mRewardText;
    }

    public String getNotifyText(){
        return mNotifyText;
    }

    public int getCompletionTime() {
        return mCompletionTime;
    }

    public int getRewardPoints() {
        return mRewardPoints;
    }

    /**
     * The operands are reversed to sort in descending order. Completion times 500 and 800 give 800
     * - 500 = 300, so the record with 800 sorts first.
     */
    @Override
    public int compareTo(UnclaimedRecord another) {
        return another.mCompletionTime - mCompletionTime;
    }

}
