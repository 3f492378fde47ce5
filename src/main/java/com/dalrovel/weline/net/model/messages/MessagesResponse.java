/*
 * Gson fills this reply from JSON, with the "response" array read into a list of Message objects.
 */
package com.dalrovel.weline.net.model.messages;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;
import com.dalrovel.weline.net.model.common.Message;

import java.util.List;

public class MessagesResponse extends BaseResponse {

    /**
     * The field is named list, but its JSON key is "response".
     */
    @SerializedName("response")
    public List<Message> list;

}
