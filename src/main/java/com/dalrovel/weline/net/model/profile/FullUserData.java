/*
 * Extends User with profile details, counters and embedded lists of friends, followers, gifts,
 * images and posts, all filled by Gson from JSON keys. Fields such as name, sex, city_name and
 * birthday come from User. The sex helpers read the inherited sex code. clone asks the superclass
 * for a copy, and deepClone makes a separate object graph through a Java serialization round trip.
 * equals(FullUserData) compares a chosen subset of fields to decide whether profile data has
 * changed.
 */
package com.dalrovel.weline.net.model.profile;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.common.Audio;
import com.dalrovel.weline.net.model.common.Gift;
import com.dalrovel.weline.net.model.common.Image;
import com.dalrovel.weline.net.model.common.Post;
import com.dalrovel.weline.net.model.common.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class FullUserData extends User implements Serializable {

    @SerializedName("about_me")
    public String about_me;

    @SerializedName("city_id")
    public int city_id;

    @SerializedName("country_id")
    public int country_id;

    @SerializedName("avatar_id")
    public int avatar_id;

    @SerializedName("growth")
    public int growth;

    @SerializedName("weight")
    public int weight;

    @SerializedName("admin")
    public int admin;

    /**
     * Boxed so that a missing or null JSON value stays null instead of 0, and equals compares it
     * through same.
     */
    @SerializedName("income")
    public Integer income;

    @SerializedName("last_audio")
    public Audio last_audio;

    @SerializedName("live_with")
    public int live_with;

    @SerializedName("auto_speed")
    public String auto_speed;

    @SerializedName("auto_model")
    public String auto_model;

    @SerializedName("phone_model")
    public String phone_model;

    @SerializedName("phone")
    public String phone;

    @SerializedName("privacy_settings")
    public int privacy_settings;

    @SerializedName("friends_count")
    public int friends_count;

    /**
     * The JSON key is "subscribers_count", read into a field named followers; the list below maps
     * "subscribers" the same way.
     */
    @SerializedName("subscribers_count")
    public int followers_count;

    @SerializedName("images_count")
    public int images_count;

    @SerializedName("gifts_count")
    public int gifts_count;

    /**
     * Each list stays null when its key is absent, so callers must check for null before
     * iterating.
     */
    @SerializedName("friends")
    public List<User> friends = null;

    @SerializedName("subscribers")
    public List<User> followers = null;

    @SerializedName("gifts")
    public List<Gift> gifts = null;

    @SerializedName("images")
    public List<Image> images = null;

    @SerializedName("posts")
    public List<Post> posts = null;

    @SerializedName("server_time")
    public long server_time;

    @SerializedName("rating")
    public int rating;

    @SerializedName("coins")
    public int coins;

    @SerializedName("show_on_map")
    public int show_on_map;

    @SerializedName("socials")
    public UserSocials socials;


    /**
     * sex codes are 1 for male, 0 for female and 2 for unknown; any other value makes all three
     * helpers return false.
     */
    public boolean isMale(){ return sex == 1; }

    public boolean isFemale(){ return sex == 0; }

    public boolean isUnknown(){ return sex == 2; }

    /**
     * The cast holds only if the superclass clone returns an object of the runtime class, as
     * Object.clone does; for nested objects rebuilt from scratch, use deepClone.
     */
    public FullUserData clone(){
        return (FullUserData)super.clone();
    }

    /**
     * Writes this object to a byte array and reads it back, so every reachable object is
     * recreated. If any nested type is not Serializable, the IOException is caught and the method
     * returns null, so callers must check the result.
     */
    public FullUserData deepClone(){
        FullUserData clone = null;

        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(this);

            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            clone = (FullUserData) objectInputStream.readObject();
        } catch (IOException | ClassNotFoundException e){}

        return clone;
    }

    /**
     * Takes FullUserData rather than Object, so it overloads rather than overrides Object.equals,
     * and collections do not use it. A null argument throws NullPointerException, and fields left
     * out, such as phone, city_id and the lists, never make two objects differ.
     */
    public boolean equals(FullUserData newInfo){
        // Strings, sex and income are compared with same, so a null on either side is no error.
        return  same(newInfo.about_me, about_me)
                && same(newInfo.name, name)
                && same(newInfo.surname, surname)
                && same(newInfo.city_name, city_name)
                && same(newInfo.country_name, country_name)
                && newInfo.birthday == birthday
                && newInfo.avatar_date == avatar_date
                && same(newInfo.sex, sex)
                && newInfo.growth == growth
                && newInfo.weight == weight
                && same(newInfo.income, income)
                && newInfo.live_with == live_with
                && same(newInfo.auto_model, auto_model)
                && same(newInfo.auto_speed, auto_speed)
                && same(newInfo.phone_model, phone_model)
                && newInfo.friends_count == friends_count
                && newInfo.followers_count == followers_count
                && newInfo.images_count == images_count
                && newInfo.gifts_count == gifts_count
                && newInfo.rating == rating
                && newInfo.coins == coins;
    }

    /**
     * Null-aware equality: same(null, null) is true, same(null, "x") is false, and otherwise it
     * returns a.equals(b).
     */
    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
