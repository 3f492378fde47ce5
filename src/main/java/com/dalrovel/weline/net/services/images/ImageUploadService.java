/*
 * Uploads an image file as a multipart POST, in callback and blocking forms, to a path chosen by
 * the caller.
 */
package com.dalrovel.weline.net.services.images;

import com.dalrovel.weline.net.model.ImageUploadResponse;

import retrofit.Callback;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface ImageUploadService {
  /**
   * scriptName fills the {script} path segment, so the caller picks the endpoint on each call;
   * hash stays in the query and the file goes in part image.
   */
  @POST("/{script}") @Multipart
  void upload(@Path("script") String scriptName, @Query("hash") String hash, @Part("image") TypedFile image,
      Callback<ImageUploadResponse> cb);
  @POST("/{script}") @Multipart
  ImageUploadResponse upload(@Path("script") String scriptName, @Query("hash") String hash, @Part("image") TypedFile image);
}
