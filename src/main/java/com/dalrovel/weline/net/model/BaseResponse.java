/*
 * Base Gson model shared by every reply type here; subclasses add a "response" field of their own
 * shape, while status and error are parsed from the same keys for all.
 */
package com.dalrovel.weline.net.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseResponse implements Serializable {

    private static final long serialVersionUID = -6493301837474789973L;

    @SerializedName("status")
    public int                status;

    @SerializedName("error")
    public BaseError          error;

    /**
     * Success means status is exactly 1; a missing status leaves the int at 0, so it reports
     * false, as does any other value such as 2.
     */
    public boolean isOK() {
        return (status == 1);
    }

}
