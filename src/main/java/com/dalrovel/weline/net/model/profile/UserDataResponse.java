/*
 * Gson fills this reply from JSON, reading user, date and key from top-level keys rather than from
 * a "response" object.
 */
package com.dalrovel.weline.net.model.profile;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;

public class UserDataResponse extends BaseResponse {
    
    @SerializedName("user")
    public UserData user;
    
    @SerializedName("date")
    public long date;

    @SerializedName("key")
    public String key;
}
