package com.torrobex.sdk.model;

import org.json.JSONObject;

/**
 * A DD channel holding its JSON properties. Channel id 0 is the built-in default channel.
 * Getters give 0 or null when a key is absent.
 */
public class DDChannelProfile
{
    private JSONObject mProps;

    public DDChannelProfile(JSONObject props){
        mProps = props;
    }

    public JSONObject getJSON(){
        return mProps;
    }

    public int getID(){
        return mProps.optInt("channelid", 0);
    }

    public String getImage(){
        return getString("image");
    }

    public String getIcon(){
        return getString("icon");
    }

    public String getUrl(){
        return getString("url");
    }

    private String getString(String key){
        return mProps.has(key) ? mProps.optString(key) : null;
    }
}
