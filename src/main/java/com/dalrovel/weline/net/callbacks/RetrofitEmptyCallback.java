/*
 * Adds message getters that return 0, which RetrofitBaseCallback never reads, so every hook stays
 * empty.
 */
package com.dalrovel.weline.net.callbacks;

import com.dalrovel.weline.net.model.BaseResponse;

public class RetrofitEmptyCallback<T extends BaseResponse> extends RetrofitBaseCallback<T> {

    public int getSuccessMessage() {
        return 0;
    }

    public int getErrorMessage() {
        return 0;
    }
}
