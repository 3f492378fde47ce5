package com.dalrovel.weline.net.model.common;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Map venue with its check-in state and the users checked in there.
 */
public class Venue implements Serializable {

    @SerializedName("venue_id")
    private String venue_id;

    @SerializedName("name")
    public String name;

    @SerializedName("address")
    public String address;

    @SerializedName("lat")
    public double lat;

    @SerializedName("lon")
    public double lon;

    @SerializedName("image")
    public String image;

    /**
     * Picture shown in venue lists; null when there is none.
     */
    @SerializedName("icon")
    public String icon;

    @SerializedName("users_count")
    public int users_count;

    @SerializedName("users")
    public List<User> users;

    /**
     * 1 when I am checked in here.
     */
    @SerializedName("is_checkin")
    public byte is_checkin;

    /**
     * Distance from the point a nearby search was made for.
     */
    @SerializedName("distance")
    public double distance;

    public boolean checkGrayScale;

    public String getId() {
        return venue_id;
    }

    public boolean isImage() {
        return image != null && !image.equals("");
    }

    public void addUser(User user) {
        if (users == null)
            users = new ArrayList<>();
        removeUser(user);
        users.add(0, user);
    }

    public void removeUser(User user) {
        if (users == null)
            return;
        for (Iterator<User> it = users.iterator(); it.hasNext(); ) {
            if (it.next().uid == user.uid)
                it.remove();
        }
    }
}
