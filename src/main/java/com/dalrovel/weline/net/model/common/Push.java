/*
 * Push notification model that Gson can fill, or that fromIntent builds from intent extras. It
 * splits MESSAGE-type text into a title and body, and decides whether an avatar icon applies. Type
 * lists the known type codes, and Fields lists the extra keys that fromIntent and toString share.
 */
package com.dalrovel.weline.net.model.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Push implements Serializable {

    @SerializedName("nid")
    public int nid;

    @SerializedName("type")
    public int type;

    @SerializedName("message")
    public String message;

    @SerializedName("badge")
    public int badge;

    @SerializedName("uid")
    public int uid;

    @SerializedName("post_id")
    public int postId;

    @SerializedName("name")
    public String name;

    @SerializedName("avatar")
    public String avatar;

    /**
     * This default survives only for a Push made without fromIntent; fromIntent overwrites it with
     * -1 when the extra is absent.
     */
    @SerializedName("anonim")
    public int anonim = 0;

    @SerializedName("date")
    public long date = 0;

    /**
     * Local flag with no annotation, so Gson uses the field name as its key.
     */
    public boolean isNavigate = false;

    public Push() {

    }

    /**
     * Leaves nid, name, avatar and the local flag at their defaults.
     */
    public Push(int type, String message, int badge, int uid, int postId) {
        this.type = type;
        this.message = message;
        this.badge = badge;
        this.uid = uid;
        this.postId = postId;
    }

    public static class Type {
        /**
         * Not assigned by the parsing helpers here, which use -1 for a missing or bad number.
         */
        public static final int PARSE_ERROR = -1;
        public static final int MESSAGE = 10;
        public static final int FRIEND_ADD = 20;
        public static final int FRIEND_REMOVE = 21;
        public static final int FRIEND_CONFIRM = 22;
        public static final int GUEST = 30;
        public static final int POST_LIKE = 40;
        public static final int POST_COMMENT = 41;
        public static final int POST_FRIEND = 42;
        public static final int POST_MENTION = 43;
    }

    public static class Fields {
        /**
         * Keys are read as strings from the intent extras and reused as labels in toString.
         */
        public static final String TYPE = "type";
        public static final String MESSAGE = "message";
        public static final String NID = "nid";
        public static final String BADGE = "badge";
        public static final String UID = "uid";
        public static final String POST_ID = "post_id";
        public static final String NAME = "name";
        public static final String AVATAR = "avatar";
        public static final String ANONIM = "anonim";
        public static final String DATE = "date";
    }

    /**
     * Returns a Push with defaults for a null intent or one without extras. Otherwise every extra
     * is read as a string, and numbers are parsed by the helpers below. nid is not read, so it
     * stays 0.
     */
    public static Push fromIntent(Intent intent) {
        Push push = new Push();
        // For a null intent, type stays 0 and date 0, unlike the -1 that parsing produces for a
        // missing key.
        if (intent == null || intent.getExtras() == null) {
            return push;
        }

        Bundle data = intent.getExtras();
        push.message = data.getString(Fields.MESSAGE);
        push.type = parseInt(data.getString(Fields.TYPE));
        push.badge = parseInt(data.getString(Fields.BADGE));
        push.uid = parseInt(data.getString(Fields.UID));
        push.postId = parseInt(data.getString(Fields.POST_ID));
        push.name = data.getString(Fields.NAME);
        push.avatar = data.getString(Fields.AVATAR);
        push.anonim = parseInt(data.getString(Fields.ANONIM));
        push.date = parseLong(data.getString(Fields.DATE));
        return push;
    }

    /**
     * Yields -1 for a null or empty string or an unparsable one, such as "abc", with the
     * exception's stack trace printed; "42" yields 42. A real value of -1 cannot be told apart
     * from failure.
     */
    private static int parseInt(String string) {
        int value = -1;
        if (!TextUtils.isEmpty(string)) {
            try {
                value = Integer.parseInt(string);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Same rules as parseInt, but for long values such as date.
     */
    private static long parseLong(String string) {
        long value = -1;
        if (!TextUtils.isEmpty(string)) {
            try {
                value = Long.parseLong(string);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * A push with a null or empty message counts as empty whatever its other fields.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(message);
    }

    /**
     * An icon applies only when an avatar string is present and anonim is not 2.
     */
    public boolean hasIcon() {
        return !(TextUtils.isEmpty(avatar) || anonim == 2);
    }

    //messages of type MESSAGE are in format: message title: message body
    //title and body are separated with the first colon (:)
    public String getMessage() {
        // For "Anna: see you at 5", the first colon sits at index 4, so the body is "see you at 5"
        // after trimming. Text with no colon, and every non-MESSAGE type, returns message
        // unchanged.
        if (this.type == Type.MESSAGE) {
            int pos = message.indexOf(":");
            if (pos != -1) {
                return message.substring(pos + 1, message.length()).trim();
            }
        }
        return message;
    }

    public String getTitle() {
        // Mirrors getMessage: the text before the first colon, trimmed, so "Anna: see you at 5"
        // gives "Anna". With no colon, or a non-MESSAGE type, it returns null.
        if (this.type == Type.MESSAGE) {
            int pos = message.indexOf(":");
            if (pos != -1) {
                return message.substring(0, pos).trim();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Writes type, message, badge, uid, post_id, name and avatar as key:value pairs; nid,
        // anonim and date are left out.
        StringBuilder b = new StringBuilder();
        b.append("{");
        b.append(Fields.TYPE).append(":").append(type).append(",");
        b.append(Fields.MESSAGE).append(":").append(message).append(",");
        b.append(Fields.BADGE).append(":").append(badge).append(",");
        b.append(Fields.UID).append(":").append(uid).append(",");
        b.append(Fields.POST_ID).append(":").append(postId).append(",");
        b.append(Fields.NAME).append(":").append(name).append(",");
        b.append(Fields.AVATAR).append(":").append(avatar);
        b.append("}");
        return b.toString();
    }
}
