/*
 * Sticker catalogue and purchase calls, built like the other API wrappers: each method hashes the
 * key with its arguments through getHash, creates a Retrofit service proxy from restAdapter and
 * passes the callback that receives the asynchronous result.
 */
package com.dalrovel.weline.net.apis;

import com.dalrovel.weline.net.model.SimpleResponse;
import com.dalrovel.weline.net.model.stickers.StickersResponse;
import com.dalrovel.weline.net.services.stickers.StickerBuyService;
import com.dalrovel.weline.net.services.stickers.StickerGetAllService;

import retrofit.Callback;

public class StickersAPI extends BaseAPI {

    public StickersAPI() {
        super();
    }

    public StickersAPI(String key, int uid) {
        super(key, uid);
    }

    public void getAll(int count, int offset, Callback<StickersResponse> cb){
        // The hash order is count, key, offset, whereas the service gets key, count, offset.
        String hash = this.getHash(count, this.key, offset);
        this.restAdapter.create(StickerGetAllService.class).get(this.key, count, offset, hash, cb);
    }

    public void buy(int sticker_id, Callback<SimpleResponse> cb){
        String hash = this.getHash(this.key, sticker_id);
        this.restAdapter.create(StickerBuyService.class).buy(this.key, sticker_id, hash, cb);
    }
}
