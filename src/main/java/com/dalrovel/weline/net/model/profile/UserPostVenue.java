/*
 * Gson model of a venue tied to a user post, holding its id, name, address, latitude and longitude
 * as doubles, and a count of users, each defaulting to 0 or null when its key is absent.
 */
package com.dalrovel.weline.net.model.profile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserPostVenue implements Serializable {
    @SerializedName("venue_id")
    public long venue_id;

    @SerializedName("name")
    public String name;

    @SerializedName("address")
    public String address;

    @SerializedName("lat")
    public double lat;

    @SerializedName("lon")
    public double lon;

    @SerializedName("users_count")
    public int users_count;
}
