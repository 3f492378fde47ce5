package com.dalrovel.weline.enums;

/**
 * Each constant carries a fixed int code returned by getType(); keep the codes unique when adding
 * values.
 */
public enum FriendTypes {
    FRIEND (0),
    GUEST (1),
    FOLLOWER(2),
    RECOMMENDATION (3)
    ;

    private int type;
    FriendTypes (int type) {
        this.type = type;
    }
    public int getType(){
        return type;
    }
}
