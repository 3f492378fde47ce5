package com.dalrovel.weline.net;

import retrofit.client.UrlConnectionClient;

/**
 * The lightweight {@code retrofit.client.Client} which uses {@link java.net.HttpURLConnection}.
 */
public class RetrofitHttpClient extends UrlConnectionClient {

}
