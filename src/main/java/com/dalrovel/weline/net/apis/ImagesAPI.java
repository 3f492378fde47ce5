/*
 * Client-side calls for a user's images: uploading, listing, removing, liking and choosing an
 * avatar. Every call builds its Retrofit service from the inherited restAdapter. It sends the
 * inherited key along with a getHash value computed from the same request values. An upload takes
 * two steps: the file goes to uploadImage, and the name, server and aspect it returns are then
 * sent to the add service.
 */
package com.dalrovel.weline.net.apis;

import com.dalrovel.weline.net.model.ImageUploadResponse;
import com.dalrovel.weline.net.model.SimpleResponse;
import com.dalrovel.weline.net.model.images.ImageAddResponse;
import com.dalrovel.weline.net.model.images.ImagesResponse;
import com.dalrovel.weline.net.services.images.ImageAddService;
import com.dalrovel.weline.net.services.images.ImageGetService;
import com.dalrovel.weline.net.services.images.ImageLikeService;
import com.dalrovel.weline.net.services.images.ImageRemoveService;
import com.dalrovel.weline.net.services.images.ImageSetAvatarService;
import com.dalrovel.weline.net.utils.CountTypedFile;
import com.dalrovel.weline.net.utils.ProgressListener;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class ImagesAPI extends BaseAPI {

    /**
     * Content type for every image file this package sends; PostsAPI reuses it for post and
     * comment attachments.
     */
    public static final String MIME = "application/octet-stream";

    /**
     * Does not call super(key, uid), so key and uid keep whatever BaseAPI's no-argument
     * constructor leaves in them.
     */
    public ImagesAPI(){ }

    public ImagesAPI(String key, int uid) {
        super(key, uid);
    }

    /**
     * Uploading takes two requests. The file goes up first, then the returned name, server and
     * aspect are registered with the add service. A success reaches cb only through the second
     * request; a failed or refused first request reaches cb.failure.
     */
    public void upload(File image, final Callback<ImageAddResponse> cb){
        TypedFile typedFile = new TypedFile(MIME, image);

        uploadImage(typedFile, new Callback<ImageUploadResponse>() {
            @Override
            public void success(ImageUploadResponse imageUploadResponse, Response response) {
                if (imageUploadResponse.isOK()){
                    ImageUploadResponse.ImageUpload imageUpload = imageUploadResponse.response;

                    ImageAddService imageAddService = restAdapter.create(ImageAddService.class);
                    // The hash takes aspect, name, server and key in that order, which differs
                    // from the order in which the add service receives them.
                    imageAddService.add(key, imageUpload.name, imageUpload.server, imageUpload.aspect, getHash(imageUpload.aspect, imageUpload.name, imageUpload.server, key), cb);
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


    /**
     * Blocking counterpart of the callback upload: both requests run on the calling thread, and
     * the add service's reply is returned. Bytes sent are reported to progressListener through
     * CountTypedFile. Errors from either Retrofit call are thrown as RetrofitError instead of
     * being passed to a callback.
     */
    public ImageAddResponse upload(File image, final ProgressListener progressListener) {

        CountTypedFile imageAddFile = null;

        if (image != null) {
            imageAddFile = new CountTypedFile(MIME, image, progressListener);
        }

        ImageUploadResponse imageUploadResponse = uploadImage(imageAddFile);
        ImageUploadResponse.ImageUpload imageUpload = imageUploadResponse.response;

        ImageAddService imageAddService = restAdapter.create(ImageAddService.class);
        return imageAddService.add(key, imageUpload.name, imageUpload.server, imageUpload.aspect, getHash(imageUpload.aspect, imageUpload.name, imageUpload.server, key));

    }

	public void remove(int img_id,  Callback<SimpleResponse> cb){
		ImageRemoveService imageRemoveService = restAdapter.create(ImageRemoveService.class);
		imageRemoveService.remove(key, img_id, getHash(img_id, key), cb);
	}
	
	/**
	 * Pages through a user's images, returning count items from offset. The uid here is the
	 * parameter, not the instance's own uid, so any user's images can be listed.
	 */
	public void get(int count, int offset, int uid,  Callback<ImagesResponse> cb){
		ImageGetService imageGetService = restAdapter.create(ImageGetService.class);
		imageGetService.get(key, count, offset, uid, getHash(count, key, offset, uid), cb);
	}

	public void like(int img_id,  Callback<SimpleResponse> cb){
		ImageLikeService imageLikeService = restAdapter.create(ImageLikeService.class);
		imageLikeService.like(key, img_id, getHash(img_id, key), cb);
	}

	public void setAvatar(int img_id,  Callback<SimpleResponse> cb){
		ImageSetAvatarService imageSetAvatarService = restAdapter.create(ImageSetAvatarService.class);
		imageSetAvatarService.setAvatar(key, img_id, getHash(img_id, key), cb);
	}

}
