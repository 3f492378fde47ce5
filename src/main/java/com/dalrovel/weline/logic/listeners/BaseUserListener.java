/*
 * Callback taking a User's profile; UserListener adds message and location callbacks.
 */
package com.dalrovel.weline.logic.listeners;

import com.dalrovel.weline.net.model.common.User;

public interface BaseUserListener {
    void onProfile(User user);
}
