/*
 * Lists the five app tabs, each with a string key and a label resource; fromString maps a key back
 * to its tab.
 */
package com.dalrovel.weline.logic.screen;

import com.dalrovel.weline.R;

public enum MenuTabs
{
    MESSAGES("MESSAGES"),
    FRIENDS("FRIENDS"),
    MAP("MAP"),
    NEWS("NEWS"),
    PROFILE("PROFILE");

    private final String text;

    /**
     * @param text type name.
     */
    private MenuTabs(String text)
    {
        this.text = text;
    }

    /**
     * @return name of the type
     */
    @Override
    public String toString()
    {
        return text;
    }

    public int getResource()
    {
        switch (this)
        {
            case MESSAGES: return R.string.tab_messages;
            case FRIENDS: return R.string.tab_friends;
            case MAP: return R.string.tab_map;
            case NEWS: return R.string.tab_news;
            case PROFILE: return R.string.tab_profile;
            // Every constant has its own case; the default only satisfies the compiler's need for
            // a return.
            default: return R.string.tab_messages;
        }
    }

    public static MenuTabs fromString(String type)
    {
        // Unknown or null keys fall back to MESSAGES. The match is case-sensitive: "MAP" gives
        // MAP, while "map" gives MESSAGES.
        MenuTabs result = MESSAGES;
        for (MenuTabs t : MenuTabs.values())
        {
            if (t.text.equals(type))
            {
                result = t;
                break;
            }
        }
        return result;
    }


}
