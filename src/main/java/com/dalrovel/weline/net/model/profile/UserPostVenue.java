package com.dalrovel.weline.net.model.profile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Venue summary attached to a post.
 */
public class UserPostVenue implements Serializable {
    @SerializedName("venue_id")
    public long venue_id;

    @SerializedName("name")
    public String name;

    @SerializedName("address")
    public String address;

    /**
     * Coordinates are long here, so any fractional part of the degrees is lost.
     */
    @SerializedName("lat")
    public long lat;

    @SerializedName("lon")
    public long lon;

    @SerializedName("users_count")
    public int users_count;
}
