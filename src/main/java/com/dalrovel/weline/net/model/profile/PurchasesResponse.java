/*
 * Gson fills this reply from JSON, with the "response" array read into a list of Purchase objects.
 */
package com.dalrovel.weline.net.model.profile;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;

import java.util.List;

public class PurchasesResponse extends BaseResponse {

    @SerializedName("response")
    public List<Purchase> response = null;

}
