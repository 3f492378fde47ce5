/*
 * Two Retrofit bindings for one GET endpoint: the callback form runs asynchronously, while the
 * returning form blocks its caller.
 */
package com.dalrovel.weline.net.services.images;

import com.dalrovel.weline.net.model.ServerResponse;

import retrofit.Callback;
import retrofit.http.GET;

public interface ImageGetServerService {
  @GET("/image/get_server")
  void getServer(Callback<ServerResponse> callback);

  @GET("/image/get_server") ServerResponse getServer();
}
