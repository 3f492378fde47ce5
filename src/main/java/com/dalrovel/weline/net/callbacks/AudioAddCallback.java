/*
 * Reports the result of adding an audio track. The toast texts come from the two message
 * overrides. On success it hides the mini player's add control, marks the audio as added and sends
 * the added event with the track id.
 */
package com.dalrovel.weline.net.callbacks;

import com.dalrovel.weline.R;
import com.dalrovel.weline.net.model.SimpleResponse;
import com.dalrovel.weline.net.model.common.Audio;
import com.dalrovel.weline.tools.Notifier;
import com.dalrovel.weline.widgets.PlayerMiniWidget;

import retrofit.client.Response;

public class AudioAddCallback extends RetrofitTextCallback<SimpleResponse> {

    private PlayerMiniWidget pmw;
    private Audio audio;
    private int audioId;

    public AudioAddCallback(PlayerMiniWidget pmw, Audio audio) {
        this.pmw = pmw;
        this.audio = audio;
        // The id is read from audio here, so audio must not be null when the callback is built.
        this.audioId = audio.audio_id;
    }

    @Override
    public int getSuccessMessage() {
        return R.string.toast_audio_add_ok;
    }

    @Override
    public int getErrorMessage() {
        return R.string.toast_audio_add_err;
    }

    @Override
    public void onSuccess(SimpleResponse data, Response response) {
        super.onSuccess(data, response);
        if (this.pmw != null) this.pmw.showAdd(false);
        if (this.audio != null) this.audio.added = 1;
        Notifier.eventAudioAdded(audioId);
    }
}
