package com.dalrovel.weline.enums;

/**
 * Each constant carries a lowercase site name, which getType() returns instead of an int code.
 */
public enum SocialTypes {
    INS("instagram"),
    FB("facebook"),
    TW("twitter"),
    VK("vk"),
    ;

    private String site;
    SocialTypes (String site) {
        this.site = site;
    }
    public String getType(){
        return site;
    }
}
