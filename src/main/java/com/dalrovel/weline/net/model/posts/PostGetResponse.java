/*
 * Gson fills this reply from JSON, with the "response" object read into a single Post.
 */
package com.dalrovel.weline.net.model.posts;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;
import com.dalrovel.weline.net.model.common.Post;

public class PostGetResponse extends BaseResponse {

    @SerializedName("response")
    public Post response;

}
