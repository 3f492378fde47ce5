/*
 * Gson model of a user profile with friendship state, location, avatar links and anonymity. Name
 * getters swap in a fixed placeholder for anonymous users and strip symbols on older Android
 * versions. Avatar links get avatar_date appended, and setters stamp the current time into date.
 */
package com.dalrovel.weline.net.model.common;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.tools.Utils;

import java.io.Serializable;

public class User implements Serializable, Cloneable {

    /**
     * Named values for relationship status between users.
     */
    public static final int STATUS_NOT_FRIEND = 0;
    public static final int STATUS_NOT_CONFIRMED = 1;
    public static final int STATUS_FRIEND = 2;
    public static final int STATUS_FOLLOWER = 3;
    public static final int STATUS_YOU = 4;
    public static final int STATUS_YOUR_FOLLOWER = 5;

    @SerializedName("uid") public int uid;
    @SerializedName("name") public String name;
    @SerializedName("surname") public String surname;
    @SerializedName("sex") public Byte sex;
    /**
     * Starts as "" so isStatus and getShortStatus work on a User built without JSON.
     */
    @SerializedName("status") public String status = "";
    @SerializedName("country_name") public String country_name;
    @SerializedName("city_name") public String city_name;
    @SerializedName("avatar") private String avatar;
    @SerializedName("avatar_small") private String avatar_small;
    @SerializedName("avatar_date") public int avatar_date;
    @SerializedName("lat") public double lat;
    @SerializedName("lon") public double lon;
    @SerializedName("is_friend") public int is_friend;
    @SerializedName("date") public int date;
    @SerializedName("birthday") public int birthday;
    @SerializedName("block") public int block;
    /**
     * Has no annotation, so Gson reads it under its field name. A value of 2 hides the name
     * entirely, and 1 appends a marker in getName.
     */
    public byte anonim;

    /**
     * Local flag with no annotation, so Gson uses the field name as its key.
     */
    public boolean checkGrayScale;

    @SerializedName("movement") public Byte movement = 0;

    public boolean isStatus() {
        return !this.status.equals("");
    }

    public boolean isAvatar() {
        // True only for a non-null, non-empty small avatar; the big avatar is not checked.
        return avatar_small != null && !avatar_small.equals("");
    }

    public String getAvatarSmall() {
        // Appends avatar_date as a query suffix, so "a.jpg" with avatar_date 17 becomes
        // "a.jpg?17", and a new avatar_date produces a new string.
        return avatar_small + "?" + avatar_date;
    }

    public String getAvatar() {
        return avatar + "?" + avatar_date;
    }

    /**
     * Joins name and surname with a space, or uses the fixed placeholder when anonim is 2.
     */
    public String getFullName() {
        String fullName = name + " " + surname;
        if (anonim == 2) {
            fullName = "Аноним";
        }

        if (Utils.isOldAndroid()) {
            // Drops every character outside Latin and Cyrillic letters, digits and space;
            // "Anna-Maria O'Neil" becomes "AnnaMaria ONeil".
            fullName = fullName.replaceAll("[^a-zA-Zа-яА-Я0-9 ]+", "");
        }
        return fullName;
    }

    /**
     * Gives the first name only. anonim 2 replaces it with the placeholder, and anonim 1 appends a
     * bracketed marker, whose brackets the old-Android filter then removes.
     */
    public String getName() {
        String fullName = name;
        if (anonim == 2) {
            fullName = "Аноним";
        } else if (anonim == 1) {
            fullName = name + " [Аноним]";
        }

        if (Utils.isOldAndroid()) {
            fullName = fullName.replaceAll("[^a-zA-Zа-яА-Я0-9 ]+", "");
        }

        return fullName;
    }

    public String getShortStatus() {
        // Keeps statuses of up to 17 characters; a 20-character status becomes its first 17
        // characters plus "...", 20 in total.
        return this.status.length() <= 17 ? this.status : this.status.substring(0, 17) + "...";
    }

    public void setAvatarSmall(String avatar) {
        this.avatar_small = avatar;
        // Stores the current Unix time in seconds in date; avatar_date is left unchanged.
        date = (int) (System.currentTimeMillis()/1000L);
    }

    public void setAvatar(String avatarBig) {
        this.avatar = avatarBig;
        date = (int) (System.currentTimeMillis()/1000L);
    }

    @Override
    public User clone() {
        User cloned = null;
        try {
            cloned = (User) super.clone();
        } catch (CloneNotSupportedException e) {
        }

        return cloned;
    }

    @Override
    public String toString() {
        return "{" + uid + "," + name + "}";
    }
}
