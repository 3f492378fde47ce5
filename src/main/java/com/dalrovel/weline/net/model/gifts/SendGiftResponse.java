/*
 * Gson fills this reply from JSON, with the "response" object carrying the id of the sent gift.
 */
package com.dalrovel.weline.net.model.gifts;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;

public class SendGiftResponse extends BaseResponse {

    @SerializedName("response")
    public NewGift response;

    public static class NewGift{
        /**
         * Has no annotation, so Gson matches it to the JSON key "id" by its field name.
         */
        public int id;
    }

}
