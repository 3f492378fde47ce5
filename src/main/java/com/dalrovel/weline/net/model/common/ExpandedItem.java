/*
 * Base for feed items that carry an aspect ratio from either of two JSON keys, plus a local
 * isExpand flag. That flag has no annotation, so Gson uses the field name as its key.
 */
package com.dalrovel.weline.net.model.common;

import com.google.gson.annotations.SerializedName;

public class ExpandedItem {

    public boolean isExpand = false;

    @SerializedName("aspect")
    private double  aspect;

    @SerializedName("image_aspect")
    private double  image_aspect;

    /**
     * A nonzero image_aspect wins; otherwise aspect is used. For example, image_aspect 0 and
     * aspect 1.5 return 1.5, while image_aspect 0.75 returns 0.75.
     */
    public double getAspect() {
        if (image_aspect == 0) {
            return aspect;
        } else {
            return image_aspect;
        }
    }
}
