/*
 * Gson model for one phone-code entry, where the JSON "name" key lands in country and toString
 * returns that country.
 */
package com.dalrovel.weline.net.model;

import com.google.gson.annotations.SerializedName;

public class PhoneCode {

    @SerializedName("name")
    public String country;

    @SerializedName("code")
    public String code;

    @SerializedName("lang_code")
    public String lang_code;

    public PhoneCode() {
    }

    /**
     * Builds an entry with only a country label; code and lang_code stay null.
     */
    public PhoneCode(String country) {
        this.country = country;
        this.code = null;
    }

    @Override
    public String toString() {
        return country;
    }

}
