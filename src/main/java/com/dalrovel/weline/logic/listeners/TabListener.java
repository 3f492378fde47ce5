/*
 * Callback that reports the position a tab change moved to.
 */
package com.dalrovel.weline.logic.listeners;

public interface TabListener {
    void onTabChanged(int pos);
}
