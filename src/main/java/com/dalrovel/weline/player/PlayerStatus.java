/*
 * Serializable snapshot of playback state that the service broadcasts to the UI. Its setters
 * return this, so a status can be built in one chain.
 */
package com.dalrovel.weline.player;

import com.dalrovel.weline.net.model.common.Audio;

import java.io.Serializable;

public class PlayerStatus implements Serializable {
    private int duration = 0;
    private int currentPos = 0;
    private int buffer = 0;
    private String songTitle = "";
    /**
     * -1 until set, meaning no current track.
     */
    private int currentTrackId = -1;
    private boolean isPlaying = false;

    /**
     * Takes the duration and title from the audio, casting the duration to int, and keeps the
     * audio itself. currentTrackId and isPlaying keep their defaults.
     */
    public PlayerStatus(Audio audio, int currentPos, int buffer) {
        this.duration = (int) audio.duration;
        this.currentPos = currentPos;
        this.buffer = buffer;
        this.songTitle = audio.name;
        this.audio = audio;
    }

    public PlayerStatus() {
    }

    public int getDuration() {
        return duration;
    }

    public PlayerStatus setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public int getCurrentPos() {
        return currentPos;
    }

    public PlayerStatus setCurrentPos(int currentPos) {
        this.currentPos = currentPos;
        return this;
    }

    public int getBuffer() {
        return buffer;
    }

    public PlayerStatus setBuffer(int buffer) {
        this.buffer = buffer;
        return this;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public PlayerStatus setSongTitle(String songTitle) {
        this.songTitle = songTitle;
        return this;
    }

    public int getCurrentTrackId() {
        return currentTrackId;
    }

    public PlayerStatus setCurrentTrackId(int currentTrackId) {
        this.currentTrackId = currentTrackId;
        return this;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public PlayerStatus setPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
        return this;
    }

    /**
     * Set only by the audio constructor, so it is null for a status made with the empty
     * constructor.
     */
    public Audio audio;
}
