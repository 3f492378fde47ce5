/*
 * Gson model of a gift, built on BaseResponse so it also carries status and error. It holds price
 * data, images, an anonymity byte and the related user, and Message uses it both from JSON and
 * from chat stanzas.
 */
package com.dalrovel.weline.net.model.common;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.BaseResponse;

public class Gift extends BaseResponse {

    @SerializedName("gift_id")
    public int    gift_id;

    @SerializedName("text")
    public String text;

    @SerializedName("image")
    public String image;

    @SerializedName("image_small")
    public String image_small;

    @SerializedName("price")
    public int    price;

    @SerializedName("price_type")
    public byte   price_type;

    @SerializedName("anonim")
    public byte   anonim;

    @SerializedName("date")
    public long   date;

    @SerializedName("user")
    public User user;
}
