/*
 * Gson fills this reply from JSON, with the "response" array read into a list of Dialog objects.
 */
package com.dalrovel.weline.net.model.messages;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;
import com.dalrovel.weline.net.model.common.Dialog;

import java.util.List;

public class DialogsResponse extends BaseResponse {

    /**
     * The field is named list, but its JSON key is "response".
     */
    @SerializedName("response")
    public List<Dialog> list;

}
