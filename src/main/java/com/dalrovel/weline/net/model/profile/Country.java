/*
 * Gson model of a country, holding its id and display name.
 */
package com.dalrovel.weline.net.model.profile;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Country implements Serializable {

    @SerializedName("country_id")
    public int country_id;

    @SerializedName("name")
    public String name;

    /**
     * TextUtils.isEmpty is true for both null and "", so either case shows "none".
     */
    @Override
    public String toString() {
        return TextUtils.isEmpty(name) ? "none" : name;
    }
}
