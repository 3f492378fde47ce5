/*
 * Binds one upload path in two ways: a multipart file upload, and a body-less call that passes
 * file details as query parameters.
 */
package com.dalrovel.weline.net.services.audio;

import com.dalrovel.weline.net.model.audio.AddAudioResponse;

import retrofit.Callback;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface AudioUploadService {
  /**
   * Only the file goes in the multipart part named audio; key and hash still travel in the URL
   * query.
   */
  @POST("/audio/upload") @Multipart
  void upload(@Query("key") String key, @Part("audio") TypedFile audio, @Query("hash") String hash,
      Callback<AddAudioResponse> cb);

  /**
   * Sends no file, so url, name and duration must all be given as query parameters.
   */
  @POST("/audio/upload")
  AddAudioResponse upload(@Query("key") String key, @Query("url") String url, @Query("name") String name,
      @Query("duration") float duration, @Query("hash") String hash);
}
