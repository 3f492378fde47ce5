/*
 * Gson fills this reply from JSON, with the "response" object read into the Comment just added.
 */
package com.dalrovel.weline.net.model.posts;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;
import com.dalrovel.weline.net.model.common.Comment;

public class PostAddCommentResponse extends BaseResponse {

    @SerializedName("response")
    public Comment response;

}
