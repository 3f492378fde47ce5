/*
 * Chat message model filled either by Gson from the server or from an incoming chat stanza via
 * getMessage. It can carry a body plus optional image, audio, sticker, check-in or gift. The
 * status constants track delivery, and dir tells incoming from outgoing. The nested Image type
 * shadows the package-level Image, so this class's image field uses the "big" and "small" keys.
 */
package com.dalrovel.weline.net.model.common;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.net.model.stickers.Sticker;

import java.io.Serializable;

public class Message implements Serializable {

    /**
     * Negative values mark messages still held locally (not sent or in flight); 0 to 2 follow
     * server-side delivery through to read.
     */
    public static final int     NOT_SEND         = -1;
    public static final int     SENDING          = -2;
    public static final int     UNDELIVERED      = 0;
    public static final int     DELIVERED        = 1;
    public static final int     READ             = 2;

    /**
     * Values for dir; isIn and isOut compare against these.
     */
    public static final int     INCOMING         = 0;
    public static final int     OUTGOING         = 1;

    @SerializedName("id")
    public int                  id;

    @SerializedName("body")
    public String               body;

    /**
     * Resolves to the nested Message.Image below, not the common Image class.
     */
    @SerializedName("image")
    public Image          image;

    @SerializedName("audio")
    public Audio          audio;

    /**
     * This field has no annotation, so Gson looks for the key "stickerId"; getMessage fills it
     * from the stanza's sticker id.
     */
    public Integer              stickerId;
    @SerializedName("sticker") 
    public Sticker              sticker;

    @SerializedName("checkin")
    public Checkin        checkin;

    @SerializedName("gift")
    public Gift         gift;

    @SerializedName("status")
    public int                  status;

    @SerializedName("date")
    public long                 date;

    @SerializedName("dir")
    public int                  dir;

    /**
     * Like isNew, uid and the XML strings below, anonim has no annotation, so Gson reads it under
     * its field name if present.
     */
    public byte                 anonim;

    public boolean              isNew            = false;

    public int                  uid;

    public String               imageXml, audioXml;

    public Message() {

    }

    /**
     * Audio, sticker and the local fields stay at their defaults.
     */
    public Message(int id, String body, Image image, Checkin checkin, Gift gift, int status, long date, int dir) {
        this.id = id;
        this.body = body;
        this.image = image;
        this.checkin = checkin;
        this.gift = gift;
        this.status = status;
        this.date = date;
        this.dir = dir;
    }

    /**
     * Anything other than 0 is not incoming; a dir of 1 is outgoing, and other values match
     * neither helper.
     */
    public boolean isIn() {
        return dir == INCOMING;
    }

    public boolean isOut() {
        return dir == OUTGOING;
    }

    /**
     * Non-static inner class for a shared place, holding coordinates, a name and a preview.
     */
    public class Checkin implements Serializable {

        @SerializedName("lat")
        public double             latitude;

        @SerializedName("lon")
        public double             longitude;

        @SerializedName("checkin_id")
        public int                checkinId;

        @SerializedName("name")
        public String             name;

        @SerializedName("preview")
        public String             preview;

        @SerializedName("place_id")
        public long               placeId;
    }

    /**
     * Static holder matching the "big" and "small" keys of a message image.
     */
    public static class Image implements Serializable {

        @SerializedName("image_id")
        public int                imageId;

        @SerializedName("date")
        public long               date;

        @SerializedName("big")
        public String             bigUrl;

        @SerializedName("small")
        public String             smallUrl;
    }

    /**
     * Builds a new incoming Message from a chat stanza and returns it without reading or changing
     * this instance's fields. Audio, gift and image objects are created only when the stanza has
     * them.
     */
    public Message getMessage(org.jivesoftware.smack.packet.Message xmlMessage) {
        Message msg = new Message();
        msg.body = xmlMessage.getBody();
        msg.date = xmlMessage.date;
        msg.dir = INCOMING;
        // The sender id comes from the stanza's from address through the stanza's own getUid
        // helper.
        msg.uid = xmlMessage.getUid(xmlMessage.getFrom());
        msg.stickerId = xmlMessage.sticker;
        msg.anonim = xmlMessage.anonim;

        if (xmlMessage.audio != null) {
            Audio audio = new Audio();
            audio.audio_id = xmlMessage.audio.id;
            // The stanza's boxed duration is narrowed to float and then widened into Audio's
            // double field.
            audio.duration = xmlMessage.audio.duration.floatValue();
            audio.name = xmlMessage.audio.name;

            // When the stanza carries no audio date, audio.date keeps its default of 0.
            if (xmlMessage.audio.date != null) {
                audio.date = xmlMessage.audio.date.intValue();
            }

            audio.file = xmlMessage.audio.file;

            msg.audio = audio;
        }

        if (xmlMessage.gift != null) {
            // Only the image and id are copied; the other gift fields stay at their defaults.
            Gift gift = new Gift();
            gift.image = xmlMessage.gift.image;
            gift.gift_id = xmlMessage.gift.id;

            msg.gift = gift;
        }

        if (xmlMessage.image != null) {
            // Maps the stanza's id, big and small values to imageId, bigUrl and smallUrl.
            Image image = new Image();
            image.imageId = xmlMessage.image.id;
            image.bigUrl = xmlMessage.image.big;
            image.smallUrl = xmlMessage.image.small;

            msg.image = image;
        }

        return msg;
    }
}
