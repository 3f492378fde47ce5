/*
 * Gson model of a city, holding its id, its name and an optional region name.
 */
package com.dalrovel.weline.net.model.profile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class City implements Serializable {

    @SerializedName("city_id")
    public int city_id;

    @SerializedName("city_name")
    public String city_name;

    @SerializedName("region_name")
    public String region_name;

    /**
     * Gives "A, B" for city_name A and region_name B, and just A when region_name is null; by
     * string concatenation, a null city with region B gives "null, B".
     */
    @Override
    public String toString() {
        String name = city_name;
        if (region_name != null) {
            name += ", " + region_name;
        }
        return name;
    }
}
