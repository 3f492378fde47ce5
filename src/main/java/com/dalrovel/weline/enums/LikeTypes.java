package com.dalrovel.weline.enums;

/**
 * Each constant carries a fixed int code from 0 to 3, returned by getType().
 */
public enum LikeTypes {
    POST(0),
    POST_FRIEND(1),
    NOTIFICATION(2),
    PROFILE(3);

    private int type;
    LikeTypes(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

}
