/*
 * Serializable model of one audio track, filled by Gson from the server, by hand from a chat
 * stanza, or from a player cache item. It can also render itself as an XML element. The "added"
 * byte and "date" are carried but not interpreted here.
 */
package com.dalrovel.weline.net.model.common;

import com.google.gson.annotations.SerializedName;
import com.dalrovel.weline.player.CacheItem;

import java.io.Serializable;

public class Audio implements Serializable {

    @SerializedName("audio_id")
    public int    audio_id;

    @SerializedName("name")
    public String name;

    @SerializedName("file")
    public String file;

    @SerializedName("duration")
    public double duration;

    @SerializedName("date")
    public long   date;

    @SerializedName("added")
    public byte   added;

    public Audio() {
    }

    /**
     * The int duration is widened to double, so whole-second values are stored exactly.
     */
    public Audio(int id, String name, String fileName, int duration, long date, byte added) {
        this.audio_id = id;
        this.name = name;
        this.file = fileName;
        this.duration = duration;
        this.date = date;
        this.added = added;
    }

    /**
     * The cast truncates toward zero, so a duration of 12.9 yields 12.
     */
    public int getIntDuration() {
        return (int) duration;
    }

    public String toXML() {
        String xml = "<audio";
        xml += " id=\"" + audio_id + "\"";
        // Ampersand is replaced first so the entities added by the later replacements are not
        // escaped again; for example, the name A&"B becomes A&amp;&quot;B.
        xml += " name=\"" + name.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"";
        xml += " file=\"" + file + "\"";
        xml += " duration=\"" + duration + "\"";
        xml += " date=\"" + date + "\"";
        xml += "> </audio>";

        return xml;
    }

    @Override
    public String toString() {
        return "[" + audio_id + "," + name + "]";
    }

    /**
     * Copies id, title, file name and duration from the cache entry; date and added keep their
     * default of 0.
     */
    public Audio(CacheItem cache) {
        audio_id = cache.getItemId();
        name = cache.getTitle();
        file = cache.getFileName();
        duration = cache.getDuration();
    }
}
