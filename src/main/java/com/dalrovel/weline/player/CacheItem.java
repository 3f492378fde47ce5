package com.dalrovel.weline.player;

import com.google.gson.annotations.SerializedName;

/**
 * One cached track: an entry of the cache index (metadata.json) and, while it downloads, a queued
 * request. Items are equal when their ids are.
 */
public class CacheItem {

    @SerializedName("id")
    private int itemId;

    @SerializedName("title")
    private String title;

    // Local path of the downloaded file; null after a failed download.
    @SerializedName("file")
    private String fileName;

    @SerializedName("duration")
    private int duration;

    // Where the track is downloaded from.
    @SerializedName("url")
    private String url;

    public CacheItem(int itemId) {
        this.itemId = itemId;
    }

    public CacheItem(int itemId, String title, String fileName, int duration, String url) {
        this.itemId = itemId;
        this.title = title;
        this.fileName = fileName;
        this.duration = duration;
        this.url = url;
    }

    public int getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getDuration() {
        return duration;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CacheItem && ((CacheItem) o).itemId == itemId;
    }

    @Override
    public int hashCode() {
        return itemId;
    }

    @Override
    public String toString() {
        return "[" + itemId + "," + title + "]";
    }
}
