/*
 * Gson model of one friend entry, holding an id, a first and last name, avatar fields, a city and
 * a friend flag, each read from the JSON key named in its annotation.
 */
package com.dalrovel.weline.net.model.friends;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;

public class UserFriend extends BaseResponse {

    @SerializedName("uid")
    public long uid;

    @SerializedName("name")
    public String name;

    @SerializedName("surname")
    public String surname;

    /**
     * A long that stays 0 when the key is absent.
     */
    @SerializedName("avatar_date")
    public long avatar_date;

    @SerializedName("avatar_small")
    public String avatar_small;

    @SerializedName("avatar")
    public String avatar;

    @SerializedName("city_id")
    public int city_id;

    /**
     * An int rather than a boolean, so the JSON must carry a number here.
     */
    @SerializedName("is_friend")
    public int is_friend;

}
