/*
 * Adds the current user's like value and the like, dislike and comment counters to ExpandedItem,
 * forming the base for Post, Comment and Image.
 */
package com.dalrovel.weline.net.model.common;

import com.google.gson.annotations.SerializedName;

public class LikedItem extends ExpandedItem{

    @SerializedName("like")
    public int like;
    
    @SerializedName("likes_count")
    public int likes_count;
    
    @SerializedName("dislikes_count")
    public int dislikes_count;
    
    @SerializedName("comment_count")
    public int comment_count;
}
