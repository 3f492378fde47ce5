/*
 * Reads posts from /post/get_all through overloads that each send a different subset of filters.
 * getById fetches a single post from /post/get. Every filter parameter is a boxed type, and
 * Retrofit omits a null query value. As a result a narrower overload sends the same query as a
 * wider one called with nulls in the extra positions. The callback forms page by from_date, while
 * the blocking forms use from_date except one that pages by offset.
 */
package com.dalrovel.weline.net.services.posts;

import com.dalrovel.weline.net.model.posts.PostGetAllResponse;
import com.dalrovel.weline.net.model.posts.PostGetResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Overloads are told apart by arity and parameter types. Where two share an arity, an argument
 * passed as a bare null literal can make the call ambiguous and needs a cast.
 */
public interface PostGetAllService {

    /**
     * Widest callback form and the only one that sends only_friends. Passing null for uid and
     * only_friends yields the same query as the eleven-argument form below.
     */
    @GET("/post/get_all")
    void get(@Query("key") String key,
             @Query("from_date") Long time,
             @Query("count") Integer count,
             @Query("city_id") Integer city_id,
             @Query("sex") Byte sex,
             @Query("age_from") Integer age_from,
             @Query("age_to") Integer age_to,
             @Query("uid") Integer uid,
             @Query("only_friends") Integer only_friends,
             @Query("sort") Integer sort,
             @Query("hashtag") String hashtag,
             @Query("hash") String hash,
             Callback<PostGetAllResponse> cb);

    /**
     * Callback form with city, sex and age filters but no uid or only_friends. Any of its boxed
     * filters may be null to skip it.
     */
    @GET("/post/get_all")
    void get(@Query("key") String key,
             @Query("from_date") Long time,
             @Query("count") Integer count,
             @Query("city_id") Integer city_id,
             @Query("sex") Byte sex,
             @Query("age_from") Integer age_from,
             @Query("age_to") Integer age_to,
             @Query("sort") Integer sort,
             @Query("hashtag") String hashtag,
             @Query("hash") String hash,
             Callback<PostGetAllResponse> cb);

    // my service
    @GET("/post/get_all")
    void get(@Query("key") String key,
             @Query("from_date") Long time,
             @Query("count") Integer count,
             @Query("uid") Integer uid,
             @Query("sort") Integer sort,
             @Query("hashtag") String hashtag,
             @Query("hash") String hash,
             Callback<PostGetAllResponse> cb);

    // hashtag
    @GET("/post/get_all")
    void get(@Query("key") String key,
             @Query("from_date") Long time,
             @Query("count") Integer count,
             @Query("sort") Integer sort,
             @Query("hashtag") String hashtag,
             @Query("hash") String hash,
             Callback<PostGetAllResponse> cb);

    // posts
    @GET("/post/get_all")
    PostGetAllResponse get(@Query("key") String key,
                       @Query("offset") Integer offset,
                       @Query("count") Integer count,
                       @Query("sort") Integer sort,
                       @Query("hashtag") String hashtag,
                       @Query("city_id") Integer city_id,
                       @Query("sex") Byte sex,
                       @Query("age_from") Integer age_from,
                       @Query("age_to") Integer age_to,
                       @Query("hash") String hash);

    // my
    @GET("/post/get_all")
    PostGetAllResponse get(@Query("key") String key,
            @Query("from_date") Long time,
            @Query("count") Integer count,
            @Query("uid") Integer uid,
            @Query("sort") Integer sort,
            @Query("hashtag") String hashtag,
            @Query("hash") String hash);

    /**
     * Shares its arity and parameter order with the offset-paged blocking form; only the second
     * type differs, Long from_date here versus Integer offset there. A long argument such as
     * 1500000000L selects this method, and an int such as 20 boxes to Integer and selects the
     * offset form. A bare null there will not compile because the call is ambiguous.
     */
    @GET("/post/get_all")
    PostGetAllResponse get(@Query("key") String key,
                           @Query("from_date") Long time,
                           @Query("count") Integer count,
                           @Query("sort") Integer sort,
                           @Query("hashtag") String hashtag,
                           @Query("city_id") Integer city_id,
                           @Query("sex") Byte sex,
                           @Query("age_from") Integer age_from,
                           @Query("age_to") Integer age_to,
                           @Query("hash") String hash);

    /**
     * Narrowest blocking list form: it sends only the from_date cursor, count, sort, hashtag, key
     * and hash.
     */
    @GET("/post/get_all")
    PostGetAllResponse get(@Query("key") String key,
            @Query("from_date") Long time,
            @Query("count") Integer count,
            @Query("sort") Integer sort,
            @Query("hashtag") String hashtag,
            @Query("hash") String hash);

    /**
     * Sends only key, from_date, uid and hash, with no count, sort or hashtag in the query.
     */
    @GET("/post/get_all")
    PostGetAllResponse getMy(@Query("key") String key,
                           @Query("from_date") Long time,
                           @Query("uid") Integer uid,
                           @Query("hash") String hash);





    // single post
    @GET("/post/get")
    void getById(@Query("key") String key,
                 @Query("post_id") Integer id,
                 @Query("hash") String hash,
                 Callback<PostGetResponse> cb);

}
