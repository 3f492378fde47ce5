/*
 * Clickable text span carrying a tag's kind (hashtag or not), its text value and an optional uid,
 * which stays -1 when not given. Clicking the span hands it to Tags.notifyListeners. The parcel
 * form holds the flag as one byte followed by the value string, and the Parcel constructor reads
 * them back in that order. The uid is not written to the parcel, so a span rebuilt from a parcel
 * has uid -1.
 */
package com.dalrovel.weline.tools;

import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.style.ClickableSpan;
import android.view.View;

public class TagSpan extends ClickableSpan implements ParcelableSpan {

    private boolean isHashtag;
    private String value;
    private int uid = -1;

    public TagSpan(Parcel src) {
        isHashtag = src.readByte()== 1;
        value = src.readString();
    }

    public TagSpan(boolean isHashtag, String value) {
        this.isHashtag = isHashtag;
        this.value = value;
    }

    public TagSpan(boolean isHashtag, String value, int uid) {
        this.isHashtag = isHashtag;
        this.value = value;
        this.uid = uid;
    }

    @Override
    public int getSpanTypeId() {
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isHashtag ? 1 : 0));
        dest.writeString(value);
    }

    public int getSpanTypeIdInternal() { return getSpanTypeId(); }
    public void writeToParcelInternal(Parcel dest, int flags) { writeToParcel(dest, flags); }

    public boolean isHashtag() { return isHashtag; }
    public String getValue() { return value; }
    public int getUid() { return uid; }

    @Override
    public void onClick(View widget) {
        Tags.notifyListeners(this);
    }
}
