/*
 * Two Retrofit bindings for one GET endpoint: the callback form runs asynchronously, while the
 * returning form blocks its calling thread.
 */
package com.dalrovel.weline.net.services.audio;

import com.dalrovel.weline.net.model.ServerResponse;

import retrofit.Callback;
import retrofit.http.GET;

public interface AudioGetServerService {
  @GET("/audio/get_server")
  void getServer(Callback<ServerResponse> callback);

  @GET("/audio/get_server")
  ServerResponse getServer();
}
