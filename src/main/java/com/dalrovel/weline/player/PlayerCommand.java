/*
 * Serializable command sent from the UI to the player service. It holds a type from the constants
 * below, plus an optional flag and an optional int value whose meaning depends on the type.
 */
package com.dalrovel.weline.player;

import java.io.Serializable;

public class PlayerCommand implements Serializable {

    public static final int NONE = 0;
    public static final int PLAY = 1;
    public static final int PAUSE = 2;
    public static final int PREV = 3;
    public static final int NEXT = 4;
    public static final int REPEAT = 5;
    public static final int SHUFFLE = 6;
    public static final int SEEK = 7;

    private int type = NONE;

    private boolean flag = false;
    /**
     * -1 means no value. PLAY with a start track id and SEEK with a position both set it.
     */
    private int value = -1;

    public PlayerCommand(int type) {
        this.type = type;
    }

    public PlayerCommand(int type, int value) {
        this.type = type;
        this.value = value;
    }

    public PlayerCommand(int type, boolean flag) {
        this.type = type;
        this.flag = flag;
    }

    /**
     * Used for SEEK, where flag says whether seeking is under way and value holds the position.
     */
    public PlayerCommand(int type, boolean flag, int value) {
        this.type = type;
        this.flag = flag;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
