/*
 * Gson model of a photo, with like counts and aspect from LikedItem. toXML writes it as a
 * self-closing XML element.
 */
package com.dalrovel.weline.net.model.common;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Image extends LikedItem implements Serializable {

    @SerializedName("image_id")
    public int                image_id;

    @SerializedName("image")
    public String             image;

    @SerializedName("image_small")
    public String             image_small;

    @SerializedName("date")
    public long               date;

    /**
     * Values are inserted as they stand; id 5 with big "b.jpg" and small "s.jpg" gives <image
     * id="5" big="b.jpg" small="s.jpg" />.
     */
    public String toXML() {
        String xml = "<image";
        xml += " id=\"" + image_id + "\"";
        xml += " big=\"" + image + "\"";
        xml += " small=\"" + image_small + "\"";
        xml += " />";
        
        return xml;
    }
}
