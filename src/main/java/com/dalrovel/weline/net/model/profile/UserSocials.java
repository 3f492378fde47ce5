package com.dalrovel.weline.net.model.profile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Links to the user's social network profiles; a network that is not linked is null.
 */
public class UserSocials implements Serializable {

    @SerializedName("instagram")
    public String instagram;

    @SerializedName("twitter")
    public String twitter;

    @SerializedName("vk")
    public String vk;

    @SerializedName("facebook")
    public String facebook;

    public boolean isSocials() {
        return instagram != null || twitter != null || vk != null || facebook != null;
    }
}
