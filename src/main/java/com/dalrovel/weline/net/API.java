/*
 * Holds one shared entry point that hands out request helpers for profile, friends, audio, images,
 * gifts, stickers, map, posts and chat. The instance is created on the first getInstance call and
 * kept from then on. Until setup runs, each helper is built with a null session key and uid 0.
 * setup replaces all nine with fresh helpers carrying the given key and uid, so callers should
 * fetch helpers through the accessors after setup rather than keep references taken earlier.
 */
package com.dalrovel.weline.net;

import com.dalrovel.weline.net.apis.AudioAPI;
import com.dalrovel.weline.net.apis.ChatAPI;
import com.dalrovel.weline.net.apis.FriendsAPI;
import com.dalrovel.weline.net.apis.GiftsAPI;
import com.dalrovel.weline.net.apis.ImagesAPI;
import com.dalrovel.weline.net.apis.MapAPI;
import com.dalrovel.weline.net.apis.PostsAPI;
import com.dalrovel.weline.net.apis.ProfileAPI;
import com.dalrovel.weline.net.apis.StickersAPI;

public class API {

    public static final String TAG = "API";

    /**
     * Created lazily by getInstance and never reset.
     */
    private static API instance;

    private String key;
    private int uid;

    /**
     * Default helpers without a key; getHash skips the null key, so any request signed before
     * setup leaves the key out of its hash.
     */
    private ProfileAPI profile = new ProfileAPI();
    private FriendsAPI friends = new FriendsAPI();
    private AudioAPI audio = new AudioAPI();
    private ImagesAPI images = new ImagesAPI();
    private GiftsAPI gifts = new GiftsAPI();
    private StickersAPI stickers = new StickersAPI();
    private MapAPI map = new MapAPI();
    private PostsAPI posts = new PostsAPI();
    private ChatAPI chat = new ChatAPI();

    private API () {}

    /**
     * Each helper keeps its own copy of key and uid, so a new session has to pass through here
     * again to reach all of them.
     */
    public void setup (String key, int uid) {
        this.key = key;
        this.uid = uid;

        // Each new helper builds two fresh Retrofit adapters in its base constructor.
        profile = new ProfileAPI(key, uid);
        friends = new FriendsAPI(key, uid);
        audio = new AudioAPI(key, uid);
        images = new ImagesAPI(key, uid);
        gifts = new GiftsAPI(key, uid);
        stickers = new StickersAPI(key, uid);
        map = new MapAPI(key, uid);
        posts = new PostsAPI(key, uid);
        chat = new ChatAPI(key, uid);
    }

    public static API getInstance () {
        if (instance == null) {
            instance = new API();
        }
        return instance;
    }

    public ProfileAPI profile () {
        return this.profile;
    }

    public FriendsAPI friends () {
        return this.friends;
    }

    public AudioAPI audio () {
        return this.audio;
    }

    public ImagesAPI images () {
        return this.images;
    }

    public GiftsAPI gifts () {
        return this.gifts;
    }

    public StickersAPI stickers () {
        return this.stickers;
    }

    public MapAPI map () {
        return this.map;
    }

    public PostsAPI posts () {
        return this.posts;
    }

    public ChatAPI chat () {
        return this.chat;
    }

}
