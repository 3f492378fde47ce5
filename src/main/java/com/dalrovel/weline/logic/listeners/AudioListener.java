/*
 * Callback through which an Audio item is handed to the implementing class.
 */
package com.dalrovel.weline.logic.listeners;

import com.dalrovel.weline.net.model.common.Audio;

public interface AudioListener {
    void onAudio(Audio audio);
}
