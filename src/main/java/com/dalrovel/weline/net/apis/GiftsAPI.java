/*
 * Wraps three gift calls, getAll, get for a given uid and send. Each is sent asynchronously on the
 * main adapter and signed by getHash over its values in alphabetical order of their names.
 */
package com.dalrovel.weline.net.apis;

import com.dalrovel.weline.net.model.gifts.GiftsResponse;
import com.dalrovel.weline.net.model.gifts.SendGiftResponse;
import com.dalrovel.weline.net.services.gifts.GiftGetAllService;
import com.dalrovel.weline.net.services.gifts.GiftGetService;
import com.dalrovel.weline.net.services.gifts.GiftSendService;

import retrofit.Callback;

public class GiftsAPI extends BaseAPI {

    public GiftsAPI() {
        super();
    }

    public GiftsAPI (String key, int uid) {
        super(key, uid);
    }

    public void getAll (int count, int offset, Callback<GiftsResponse> cb) {
        restAdapter.create(GiftGetAllService.class).get(key, count, offset,
                getHash(count, key, offset), cb);
    }

    public void get (int count, int offset, int uid, Callback<GiftsResponse> cb) {
        restAdapter.create(GiftGetService.class).get(key, count, offset,
                uid, getHash(count, key, offset, uid), cb);
    }

    public void send (int uid, int gift_id, byte anonim,
                      String text, Callback<SendGiftResponse> cb) {
        // The byte anonim joins the hash as decimal text, so 1 adds "1"; getHash skips a null
        // text.
        restAdapter.create(GiftSendService.class).send(key, uid, gift_id, anonim,
                text, getHash(anonim, gift_id, key, text, uid), cb);
    }

}
