/*
 * Creates a post through four overloads of one POST endpoint. The two blocking forms return
 * PostCreateResponse and also send enable_location; the two callback forms have no such parameter.
 * An image can travel as image and img_server query strings or as a multipart file part. The
 * text-only callback form is form-URL-encoded: text, mentions and tags go in the request body,
 * while key, audio_id, venue_id and hash stay in the URL. audio_id is boxed in every form, so null
 * omits it.
 */
package com.dalrovel.weline.net.services.posts;

import com.dalrovel.weline.net.model.posts.PostCreateResponse;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * The overloads share the name create, and Java picks one by argument count and types. For
 * example, passing a TypedFile as the third argument selects the multipart form.
 */
public interface PostCreateService {

    /**
     * Blocking image-string form. enable_location is a primitive byte and aspect a primitive
     * float, so both are always sent.
     */
    @POST("/post/create")
    PostCreateResponse create(@Query("key") String key,
                              @Query("text") String text,
                              @Query("image") String image,
                              @Query("img_server") String img_server,
                              @Query("aspect") float aspect,
                              @Query("audio_id") Integer audio_id,
                              @Query("venue_id") String venue_id,
                              @Query("mentions") String mentions,
                              @Query("tags") String tags,
                              @Query("hash") String hash,
                              @Query("enable_location") byte enable_location);

    /**
     * Multipart form: only the TypedFile goes into a body part named fake. Text, mentions, tags
     * and all other values remain in the query string.
     */
    @Multipart
    @POST("/post/create")
    PostCreateResponse create(@Query("key") String key,
                              @Query("text") String text,
                              @Part("fake") TypedFile body,
                              @Query("audio_id") Integer audio_id,
                              @Query("venue_id") String venue_id,
                              @Query("mentions") String mentions,
                              @Query("tags") String tags,
                              @Query("hash") String hash,
                              @Query("enable_location") byte enable_location);

    /**
     * Callback form of the image-string variant. Because every value here is a query parameter,
     * long text, mentions or tags lengthen the URL itself, unlike the form-encoded overload.
     */
    @POST("/post/create")
    void create(@Query("key") String key,
                @Query("text") String text,
                @Query("image") String img,
                @Query("img_server") String img_server,
                @Query("aspect") float aspect,
                @Query("audio_id") Integer audio_id,
                @Query("venue_id") String venueId,
                @Query("mentions") String mentions,
                @Query("tags") String tags,
                @Query("hash") String hash,
                Callback<PostCreateResponse> cb);

    //send only text
    @FormUrlEncoded
    @POST("/post/create")
    void create(@Query("key") String key,
                @Field("text") String text,
                @Query("audio_id") Integer audio_id,
                @Query("venue_id") String venueId,
                @Field("mentions") String mentions,
                @Field("tags") String tags,
                @Query("hash") String hash,
                Callback<PostCreateResponse> cb);



}
