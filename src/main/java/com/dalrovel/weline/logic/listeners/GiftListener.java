/*
 * Callback through which one Gift is handed to the implementing class.
 */
package com.dalrovel.weline.logic.listeners;

import com.dalrovel.weline.net.model.common.Gift;

public interface GiftListener {
    void onGift(Gift gift);
}
