package com.dalrovel.weline.net.model.posts;

import com.google.gson.annotations.SerializedName;

/**
 * An @mention in a post's text: the user, where the mention starts and the text it covers. Posts
 * carry a JSON list of these.
 */
public class Mention {

    @SerializedName("uid")
    public int uid;

    @SerializedName("start")
    public int start;

    @SerializedName("text")
    public String text;

    public Mention(int uid, int start, String text) {
        this.uid = uid;
        this.start = start;
        this.text = text;
    }
}
