/*
 * Lets a listener receive a request to show the tab of the given type.
 */
package com.dalrovel.weline.logic.screen;

public interface OnTabListener
{
    void onRequestTab(MenuTabs type);
}
