/*
 * Supplies the toast texts for deleting an image; all other behaviour is inherited unchanged from
 * RetrofitTextCallback.
 */
package com.dalrovel.weline.net.callbacks;

import com.dalrovel.weline.R;
import com.dalrovel.weline.net.model.SimpleResponse;

public class ImageRemoveCallback extends RetrofitTextCallback<SimpleResponse> {

    @Override
    public int getSuccessMessage() {
        return R.string.toast_image_delete_ok;
    }

    @Override
    public int getErrorMessage() {
        return R.string.toast_image_delete_err;
    }
}
