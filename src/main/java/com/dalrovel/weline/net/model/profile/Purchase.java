/*
 * Gson model of one purchasable item, holding a string id, an int value and an int price. The two
 * TYPE constants are compile-time ints, 1 and 0.
 */
package com.dalrovel.weline.net.model.profile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Purchase implements Serializable {

    public final static int TYPE_MONEY = 1;
    public final static int TYPE_RATING = 0;

    @SerializedName("id")
    public String id;

    @SerializedName("value")
    public int value;

    @SerializedName("price")
    public int price;

}
