/*
 * Callback with overloads for an Image, a message image, a full and small URL pair, and a user
 * image.
 */
package com.dalrovel.weline.logic.listeners;

import com.dalrovel.weline.net.model.common.Image;
import com.dalrovel.weline.net.model.common.Message;

public interface ImageListener {
    void onImage(Image image);

    void onImage(Message.Image image);

    void onImage(String url, String urlSmall);

    void onUserImage(Image image);
}
