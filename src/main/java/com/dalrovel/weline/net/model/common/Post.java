/*
 * Gson model of a wall post, with optional image, audio, location or venue, and the counters
 * inherited from LikedItem. Mentions arrive as a JSON string that getMentions parses on demand.
 */
package com.dalrovel.weline.net.model.common;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.dalrovel.weline.net.model.posts.Mention;

import java.io.Serializable;
import java.util.List;

public class Post extends LikedItem implements Serializable {

    @SerializedName("post_id")
    public int    post_id;

    @SerializedName("text")
    public String text;

    @SerializedName("image")
    public String image;

    @SerializedName("image_small")
    public String image_small;

    @SerializedName("lat")
    public double lat;

    @SerializedName("lon")
    public double lon;

    @SerializedName("audio")
    public Audio  audio;

    @SerializedName("like_user")
    public User   like_user;

    @SerializedName("like_date")
    public long   like_date;

    @SerializedName("date")
    public long   date;

    @SerializedName("date_sort")
    public int    date_sort;

    @SerializedName("complaint")
    public int    complaint;

    @SerializedName("user")
    public User   user;

    @SerializedName("venue")
    public Venue  venue;

    @SerializedName("mentions")
    public String mentions;

    /**
     * Only image_small is checked; a post with a big image URL but no small one counts as not an
     * image.
     */
    public boolean isImage() {
        return image_small != null;
    }

    /**
     * && binds tighter than ||, so the test is (lat and lon both nonzero) or venue present; lat 0
     * with lon 5 and no venue gives false.
     */
    public boolean isLocation() {
        return lat != 0 && lon != 0 || venue != null;
    }

    /**
     * Parses mentions with a fresh Gson each call, so the result is never cached. Null mentions or
     * any parse failure yield null rather than an empty list.
     */
    public List<Mention> getMentions() {
        List<Mention> mentionList = null;
        
        try {
            Gson gson = new Gson();
            mentionList = gson.fromJson(mentions, new TypeToken<List<Mention>>(){}.getType());
        } catch (Exception e) {
            // in case if there is some exception. for example invalid syntax
            // in mentions parameter
        }
        
        return mentionList;
    }
}
