/*
 * Turns Retrofit's success and failure into finer hooks for subclasses to override, all empty
 * here. A delivered body is checked with isOK, onComplete reports the outcome first, and then
 * either onSuccess or onContentError runs with the body's error. Transport failures call
 * onComplete(false) and then split into network errors and other errors.
 */
package com.dalrovel.weline.net.callbacks;

import com.dalrovel.weline.net.model.BaseError;
import com.dalrovel.weline.net.model.BaseResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RetrofitBaseCallback<T extends BaseResponse> implements Callback<T> {

    @Override
    public void success(T data, Response response) {
        boolean success = checkData(data);
        // Because onComplete runs before onSuccess or onContentError, a subclass's completion
        // work, such as a toast, is done before its success or error handling.
        onComplete(success);
        if (success) {
            onSuccess(data, response);
        } else {
            onContentError(data.error);
        }
    }

    @Override
    public void failure(RetrofitError err) {
        onComplete(false);
        err.printStackTrace();
        if (err.isNetworkError()) {
            onInternetError(err);
        } else {
            onUnknownError(err);
        }
    }

    protected boolean checkData(T data) {
        return data.isOK();
    }

    public void onSuccess(T body, Response response) {}

    protected void onInternetError(RetrofitError inetError) {

    }

    protected void onContentError(BaseError err) {

    }

    protected void onUnknownError(RetrofitError err) {}

    protected void onComplete(boolean success) {}

}
