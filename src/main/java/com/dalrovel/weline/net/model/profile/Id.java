/*
 * Gson model holding a single id kept as a string.
 */
package com.dalrovel.weline.net.model.profile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Id implements Serializable {

    @SerializedName("id")
    public String id;

}
