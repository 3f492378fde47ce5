/*
 * Adds a comment to post post_id through four overloads of one POST endpoint, two blocking and two
 * with callbacks. They differ in how an image travels: as image and img_server query strings, as a
 * multipart file part, or not at all. audio_id is a boxed Integer in every form, so passing null
 * leaves it out of the query.
 */
package com.dalrovel.weline.net.services.posts;

import com.dalrovel.weline.net.model.posts.PostAddCommentResponse;

import retrofit.Callback;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface PostAddCommentService {

    /**
     * Blocking form with the image given as query strings. aspect is a primitive float, so it is
     * sent even when image is null.
     */
    @POST("/post/add_comment")
    PostAddCommentResponse addComment(@Query("key") String key,
                                      @Query("post_id") int post_id,
                                      @Query("text") String text,
                                      @Query("image") String img,
                                      @Query("img_server") String img_server,
                                      @Query("aspect") float aspect,
                                      @Query("audio_id") Integer audio_id,
                                      @Query("hash") String hash);

    /**
     * Multipart form: the TypedFile goes into a body part named fake, while key, post_id, text,
     * audio_id and hash stay in the URL query string.
     */
    @Multipart
    @POST("/post/add_comment")
    PostAddCommentResponse addComment(@Query("key") String key,
                                      @Query("post_id") int post_id,
                                      @Query("text") String text,
                                      @Part("fake") TypedFile body,
                                      @Query("audio_id") Integer audio_id,
                                      @Query("hash") String hash);

    /**
     * Text-only callback form. It has no image, img_server or aspect parameters, so none of them
     * appear in the request.
     */
    @POST("/post/add_comment")
    void addComment(@Query("key") String key,
                    @Query("post_id") int post_id,
                    @Query("text") String text,
                    @Query("audio_id") Integer audio_id,
                    @Query("hash") String hash,
                    Callback<PostAddCommentResponse> cb);

    /**
     * Callback counterpart of the blocking image-string form. It sends the same query values and
     * delivers the PostAddCommentResponse to the callback.
     */
    @POST("/post/add_comment")
    void addComment(@Query("key") String key,
                    @Query("post_id") int post_id,
                    @Query("text") String text,
                    @Query("image") String img,
                    @Query("img_server") String img_server,
                    @Query("aspect") float aspect,
                    @Query("audio_id") Integer audio_id,
                    @Query("hash") String hash,
                    Callback<PostAddCommentResponse> cb);


}
