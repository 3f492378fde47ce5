/*
 * Sends a gift to a user, with an optional text and an anonim flag.
 */
package com.dalrovel.weline.net.services.gifts;

import com.dalrovel.weline.net.model.gifts.SendGiftResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface GiftSendService {
  /**
   * Here uid and gift_id are long, and anonim goes out as the decimal text of its byte, so 1 is
   * sent as "1".
   */
  @GET("/gift/send")
  void send(@Query("key") String key, @Query("uid") long uid, @Query("gift_id") long gift_id,
            @Query("anonim") byte anonim, @Query("text") String text, @Query("hash") String hash,
            Callback<SendGiftResponse> cb);
}
