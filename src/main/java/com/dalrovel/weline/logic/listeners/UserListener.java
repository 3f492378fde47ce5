/*
 * Adds message and location callbacks for a User to BaseUserListener's profile callback.
 */
package com.dalrovel.weline.logic.listeners;

import com.dalrovel.weline.net.model.common.User;

public interface UserListener extends BaseUserListener {
    void onMessage(User user);

    void onLocation(User user);
}
