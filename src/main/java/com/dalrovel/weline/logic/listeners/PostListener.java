/*
 * Callback for a post, a user's profile, the location of a post or a user, and a user image.
 */
package com.dalrovel.weline.logic.listeners;

import com.dalrovel.weline.net.model.common.Image;
import com.dalrovel.weline.net.model.common.Post;
import com.dalrovel.weline.net.model.common.User;

public interface PostListener {
    void onPost(Post post);

    void onProfile(User user);

    void onLocation(Post post);

    void onLocationUser(User user);

    void onUserImage(Image image);
}
