/*
 * Gson fills this reply from JSON, with the "response" array read into a list of Country objects.
 */
package com.dalrovel.weline.net.model.profile;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;

import java.util.List;

public class CountriesResponse extends BaseResponse {

    @SerializedName("response")
    public List<Country> response = null;

}
