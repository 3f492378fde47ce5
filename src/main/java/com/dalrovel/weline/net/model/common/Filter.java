package com.dalrovel.weline.net.model.common;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Search filter; zero and sentinel values mean "not set" and the getters turn them into null.
 */
public class Filter implements Serializable {

    public static final int AGE_MIN = 1;
    public static final int AGE_MAX = 99;

    private static final long serialVersionUID = 5575598297780836179L;

    @SerializedName("countryID")
    public int                countryID     = 0;

    @SerializedName("cityID")
    public int                cityID        = 0;

    @SerializedName("countryName")
    public String             countryName;

    @SerializedName("cityName")
    public String             cityName;

    /**
     * 2 is the "any sex" sentinel that getSex maps to null.
     */
    @SerializedName("sex")
    public Byte               sex           = 2;

    @SerializedName("timeRange")
    public Byte               timeRange     = 4;

    @SerializedName("onlyFriends")
    public boolean            onlyFriends   = false;

    /**
     * 0 means unset; AGE_MIN and AGE_MAX are also treated as "no limit" by the getters.
     */
    @SerializedName("ageFrom")
    public Integer            ageFrom       = 0;

    @SerializedName("ageTo")
    public Integer            ageTo         = 0;

    @SerializedName("query")
    public String             query         = "";

    /**
     * Возвращает ageFrom, если он не равен 0 и не равен 1 (нижней
     * допустимой границе), иначе null.
     */
    public Integer getAgeFrom() {
        // Compares boxed values by unboxing, so a null ageFrom throws here.
        return ageFrom == 0 || ageFrom == AGE_MIN ? null : ageFrom;
    }

    /**
     * Возвращает ageTo, если он не равен 0 и не равен 99 (верхней
     * допустимой границе), иначе null.
     */
    public Integer getAgeTo() {
        // Same unboxing rule as getAgeFrom; a null ageTo throws.
        return ageTo == 0 || ageTo == AGE_MAX ? null : ageTo;
    }

    /**
     * Возвращает sex, если он не равен константе 2 (пустое поле).
     */
    public Byte getSex() {
        // A null sex throws when unboxed for the comparison.
        return sex == 2 ? null : sex;
    }

    /**
     * Возвращает cityID, если он не равен 0, иначе null.
     */
    public Integer getCityID() {
        return cityID == 0 ? null : cityID;
    }
}
