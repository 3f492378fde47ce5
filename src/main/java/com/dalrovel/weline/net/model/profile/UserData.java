/*
 * Flat Gson model of a user, each field read from the key named in its annotation, where
 * camel-case field names map to snake_case keys. It holds identity and profile text, location and
 * counters.
 */
package com.dalrovel.weline.net.model.profile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserData implements Serializable {
    
    @SerializedName("uid")
    public long uid;
    
    /**
     * admin, sex, deleted and online are bytes, so each holds only values from -128 to 127.
     */
    @SerializedName("admin")
    public byte admin;
    
    @SerializedName("name")
    public String name;
    
    @SerializedName("surname")
    public String surname;
    
    @SerializedName("birthday")
    public long birthday;
    
    @SerializedName("status")
    public String status;
    
    @SerializedName("sex")
    public byte sex;
    
    @SerializedName("deleted")
    public byte deleted;
    
    /**
     * growth, weight, income and liveWith are strings here, while FullUserData keeps them as int
     * or Integer, so they must be converted when copying values between the two classes.
     */
    @SerializedName("growth")
    public String growth;
    
    @SerializedName("weight")
    public String weight;
    
    @SerializedName("income")
    public String income;
    
    @SerializedName("live_with")
    public String liveWith;

    @SerializedName("about_me")
    public String aboutMe;
    
    @SerializedName("auto_speed")
    public String autoSpeed;
    
    @SerializedName("auto_model")
    public String autoModel;

    @SerializedName("last_audio")
    public String lastAudio;
    
    @SerializedName("phone_model")
    public String phoneModel;
    
    @SerializedName("phone")
    public String phone;

    @SerializedName("movement")
    public String movement;
    
    @SerializedName("city_id")
    public int cityId;
    
    /**
     * Decimal degrees read from the "lat" key, and longitude below from "lon".
     */
    @SerializedName("lat")
    public double latitude;
    
    @SerializedName("lon")
    public double longitude;

    @SerializedName("online")
    public byte online;

    @SerializedName("show_on_map")
    public int showOnMap;
    
    @SerializedName("privacy_settings")
    public int privacySettings;
    
    @SerializedName("friends_count")
    public int friendsCount;

    @SerializedName("rating")
    public int rating;
    
    @SerializedName("images_count")
    public int imagesCount;
}
