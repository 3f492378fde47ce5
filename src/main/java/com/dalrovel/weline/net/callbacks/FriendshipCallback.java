/*
 * Supplies the toast texts for a friendship request; all success and error handling comes from
 * RetrofitTextCallback.
 */
package com.dalrovel.weline.net.callbacks;

import com.dalrovel.weline.R;
import com.dalrovel.weline.net.model.SimpleResponse;

public class FriendshipCallback extends RetrofitTextCallback<SimpleResponse> {

    @Override
    public int getSuccessMessage() {
        return R.string.toast_friendship_send_ok;
    }

    @Override
    public int getErrorMessage() {
        return R.string.toast_friendship_send_err;
    }

}
