/*
 * Serializable playlist handed to the player service, sent together with an isInit flag.
 */
package com.dalrovel.weline.player;

import com.dalrovel.weline.net.model.common.Audio;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TrackList implements Serializable {
    private List<Audio> tracks;
    private boolean isInit = false;

    public TrackList() {
    }

    public TrackList(Audio track, boolean isInit) {
        this.tracks = new ArrayList<>();
        this.tracks.add(track);
        this.isInit = isInit;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show up
     * here.
     */
    public TrackList(List<Audio> tracks, boolean isInit) {
        this.tracks = tracks;
        this.isInit = isInit;
    }

    public List<Audio> getTracks() {
        return tracks;
    }

    public void setTracks(List<Audio> tracks) {
        this.tracks = tracks;
    }

    public void setTracks(Audio track) {
        this.tracks = new ArrayList<>();
        this.tracks.add(track);
    }

    public boolean isInit() {
        return isInit;
    }

    public void setInit(boolean isInit) {
        this.isInit = isInit;
    }

    /**
     * Returns 0 when the list is null or empty, so 0 also stands for having no first track.
     */
    public long getFirstTrackId()
    {
        return (tracks != null && tracks.size() > 0) ? tracks.get(0).audio_id : 0;
    }

}
