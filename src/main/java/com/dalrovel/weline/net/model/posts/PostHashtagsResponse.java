/*
 * Gson fills this reply from JSON, with the "response" array read as plain strings.
 */
package com.dalrovel.weline.net.model.posts;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;

import java.util.List;

public class PostHashtagsResponse extends BaseResponse {

    @SerializedName("response")
    public List<String> response;

}
