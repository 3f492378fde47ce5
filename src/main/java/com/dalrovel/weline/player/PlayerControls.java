/*
 * Static helpers that carry player traffic over the app's LocalBroadcastManager. Commands and
 * playlists go to the service under two separate UI-to-service actions, and status comes back
 * under the service-to-UI action. Every payload travels as one Serializable extra under
 * MESSAGE_EXTRA, so receivers tell the payloads apart by action and not by extra key.
 */
package com.dalrovel.weline.player;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dalrovel.weline.WelineApp;

import java.io.Serializable;

public class PlayerControls {

    public static final String MESSAGE_EXTRA = "BCMessageExtraDesu";
    public static final String SRV2UI_EVENT = "service2UIEventDesu";
    public static final String UI2SRV_EVENT_CMD = "UI2ServiceEventDesuCMD";
    public static final String UI2SRV_EVENT_PL = "UI2ServiceEventDesuPL";

    /**
     * A null extra sends the intent with no payload. Local broadcasts reach only receivers
     * registered in this app process.
     */
    private static void sendCommand(String actionName, Serializable extra) {
        Intent intent = new Intent();
        intent.setAction(actionName);
        if (extra != null) {
            intent.putExtra(MESSAGE_EXTRA, extra);
        }
        LocalBroadcastManager.getInstance(WelineApp.getContext()).sendBroadcast(intent);
    }

    public static void sendPlaylist(TrackList pl) {
        sendCommand(UI2SRV_EVENT_PL, pl);
    }


    public static void sendCommand(PlayerCommand cmd) {
        sendCommand(UI2SRV_EVENT_CMD, cmd);
    }

    public static void next() {
        sendCommand(UI2SRV_EVENT_CMD, new PlayerCommand(PlayerCommand.NEXT));
    }

    public static void prev() {
        sendCommand(UI2SRV_EVENT_CMD, new PlayerCommand(PlayerCommand.PREV));
    }

    /**
     * The track id goes into the command's value. The no-argument play leaves value at -1.
     */
    public static void play(int startTrackId) {
        sendCommand(UI2SRV_EVENT_CMD, new PlayerCommand(PlayerCommand.PLAY, startTrackId));
    }

    public static void play() {
        sendCommand(UI2SRV_EVENT_CMD, new PlayerCommand(PlayerCommand.PLAY));
    }


    public static void pause() {
        sendCommand(UI2SRV_EVENT_CMD, new PlayerCommand(PlayerCommand.PAUSE));
    }

    public static void repeat(boolean isRepeat)
    {
        sendCommand(UI2SRV_EVENT_CMD, new PlayerCommand(PlayerCommand.REPEAT, isRepeat));
    }

    public static void shuffle(boolean isShuffle)
    {
        sendCommand(UI2SRV_EVENT_CMD, new PlayerCommand(PlayerCommand.SHUFFLE, isShuffle));
    }

    public static void seek(boolean isSeeking, int seekPos) {
        sendCommand(UI2SRV_EVENT_CMD, new PlayerCommand(PlayerCommand.SEEK, isSeeking, seekPos));
    }

    public static void sendStatus(PlayerStatus status) {
        sendCommand(SRV2UI_EVENT, status);
    }


}
