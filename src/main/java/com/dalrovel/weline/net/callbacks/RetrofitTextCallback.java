/*
 * Adds user-facing toasts to the base callback unless it was built silent: a success toast when
 * getSuccessMessage is non-zero, and an error toast chosen by the kind of failure.
 */
package com.dalrovel.weline.net.callbacks;

import android.text.TextUtils;

import com.dalrovel.weline.R;
import com.dalrovel.weline.WelineApp;
import com.dalrovel.weline.net.model.BaseError;
import com.dalrovel.weline.net.model.BaseResponse;

import retrofit.RetrofitError;

public class RetrofitTextCallback<T extends BaseResponse> extends RetrofitBaseCallback<T> {

    private boolean silent = false;

    public RetrofitTextCallback() {

    }

    public RetrofitTextCallback(boolean silent) {
        this.silent = silent;
    }

    public int getSuccessMessage() {
        return 0;
    }

    public int getErrorMessage() {
        return 0;
    }

    @Override
    protected void onComplete(boolean success) {
        super.onComplete(success);
        if (!silent) {
            if (success && getSuccessMessage() != 0)
                WelineApp.toast(getSuccessMessage());
        }
    }

    @Override
    protected void onUnknownError(RetrofitError err) {
        super.onUnknownError(err);
        if (!silent) {
            // A zero error message falls back to Retrofit's own message text.
            if (getErrorMessage() == 0) {
                WelineApp.toast(err.getMessage());
            } else {
                WelineApp.toast(getErrorMessage());
            }
        }
    }

    @Override
    protected void onContentError(BaseError err) {
        super.onContentError(err);
        if (!silent) {
            // Server-supplied text wins: an error whose message is "Limit reached" is shown as is,
            // while an empty message shows the getErrorMessage resource instead.
            if (TextUtils.isEmpty(err.message)) {
                WelineApp.toast(getErrorMessage());
            } else {
                WelineApp.toast(err.message);
            }
        }
    }

    @Override
    protected void onInternetError(RetrofitError inetError) {
        super.onInternetError(inetError);
        if (!silent) {
            // Network failures always show the same no-connection text and ignore getErrorMessage.
            WelineApp.toast(R.string.toast_no_connection);
        }
    }
}
