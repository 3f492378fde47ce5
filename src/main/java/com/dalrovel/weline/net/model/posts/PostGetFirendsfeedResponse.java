/*
 * Gson fills this reply from JSON, with the "response" array read into an ordered list of
 * Friendfeed entries.
 */
package com.dalrovel.weline.net.model.posts;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;
import com.dalrovel.weline.net.model.common.Friendfeed;

import java.util.List;

public class PostGetFirendsfeedResponse extends BaseResponse {

    @SerializedName("response")
    public List<Friendfeed> response;

}
