/*
 * Gson model for the "error" object carried by every BaseResponse, holding only a message string.
 */
package com.dalrovel.weline.net.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseError implements Serializable {

    private static final long serialVersionUID = -6493301837474789973L;

    @SerializedName("message")
    public String message;

    @Override
    public String toString() {
        // Returns an empty string rather than null when the reply had no message, so callers can
        // concatenate or display it directly.
        return message != null ? message : "";
    }
}
