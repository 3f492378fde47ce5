/*
 * Gson fills this reply from JSON, with the "response" array read into an ordered list of Comment
 * objects.
 */
package com.dalrovel.weline.net.model.posts;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;
import com.dalrovel.weline.net.model.common.Comment;

import java.util.List;

public class PostGetCommentsResponse extends BaseResponse {

    @SerializedName("response")
    public List<Comment> response;

}
