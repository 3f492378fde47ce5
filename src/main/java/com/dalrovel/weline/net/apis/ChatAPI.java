/*
 * Wraps dialogs, messages and chat images: listing and deleting dialogs, paging messages, and
 * uploading or deleting images. Each request goes through the inherited main adapter and is signed
 * by getHash over its values in the order listed. An image upload takes two requests. First the
 * bytes go to the image host found by the base lookup. Then the returned name, server and aspect
 * are registered with the chat service on the main adapter.
 */
package com.dalrovel.weline.net.apis;

import com.dalrovel.weline.net.model.ImageUploadResponse;
import com.dalrovel.weline.net.model.SimpleResponse;
import com.dalrovel.weline.net.model.messages.DialogsResponse;
import com.dalrovel.weline.net.model.messages.MessagesResponse;
import com.dalrovel.weline.net.model.messages.UploadImageResponse;
import com.dalrovel.weline.net.services.messages.DeleteImageService;
import com.dalrovel.weline.net.services.messages.DialogsDeleteService;
import com.dalrovel.weline.net.services.messages.DialogsGetService;
import com.dalrovel.weline.net.services.messages.MessagesGetService;
import com.dalrovel.weline.net.services.messages.UploadImageService;
import com.dalrovel.weline.net.utils.CountTypedFile;
import com.dalrovel.weline.net.utils.ProgressListener;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class ChatAPI extends BaseAPI {

    public static final String MIME = "application/octet-stream";

    public ChatAPI () {
        super();
    }

    public ChatAPI(String key, int uid) {
        super(key, uid);
    }

    public void getDialogs (int count, int offset, Callback<DialogsResponse> cb) {
        restAdapter.create(DialogsGetService.class).get(key, count, offset,
                getHash(count, key, offset), cb);
    }

    public DialogsResponse getDialogs (int count, int offset) {
        return restAdapter.create(DialogsGetService.class).get(key, count, offset,
                getHash(count, key, offset));
    }

    public void deleteDialog (int userId, int anonim, Callback<SimpleResponse> cb) {
        // The hash order is anonim, key, userId, which differs from the parameter order.
        restAdapter.create(DialogsDeleteService.class).delete(key, userId, anonim,
                getHash(anonim, key, userId), cb);
    }

    public void getMessages (int userId, int anon, int count, int offset,
                             long time, Callback<MessagesResponse> cb) {
        // The long time joins the hash as decimal text, between offset and userId.
        restAdapter.create(MessagesGetService.class).get(key, userId, anon, count,
                offset, time, getHash(anon, count, key, offset, time, userId), cb);
    }

    public void uploadImage (File file, final Callback<UploadImageResponse> cb) {
        uploadImage(new TypedFile(MIME, file),
                new Callback<ImageUploadResponse>() {
                    @Override
                    public void success(ImageUploadResponse imageUploadResponse, Response response) {
                        // Only an OK upload reply leads to the second request; a non-OK reply
                        // fails cb through notOk, and a transport error is passed on unchanged.
                        if (imageUploadResponse.isOK()) {
                            ImageUploadResponse.ImageUpload iu = imageUploadResponse.response;
                            // Registers the stored file on the main adapter, hashing aspect, name,
                            // server and key in that order, with key last.
                            restAdapter.create(UploadImageService.class).upload(key, iu.name,
                                    iu.server, iu.aspect, getHash(iu.aspect, iu.name, iu.server, key),
                                    cb);
                        } else {
                            cb.failure(notOk(response, imageUploadResponse));
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        cb.failure(retrofitError);
                    }
                });
    }

    public UploadImageResponse uploadImage (File file, ProgressListener listener) {
        // Blocking version; the file is wrapped in CountTypedFile with the listener, and the
        // upload reply's payload is read directly.
        ImageUploadResponse imageUploadResponse = uploadImage(new CountTypedFile(MIME, file, listener));
        ImageUploadResponse.ImageUpload iu = imageUploadResponse.response;
        return restAdapter.create(UploadImageService.class).upload(key, iu.name,
                iu.server, iu.aspect, getHash(iu.aspect, iu.name, iu.server, key));
    }

    public void deleteImage (int image_id, Callback<SimpleResponse> cb) {
        // The hash covers image_id, then key.
        restAdapter.create(DeleteImageService.class).delete(key, image_id,
                getHash(image_id, key), cb);
    }


}
