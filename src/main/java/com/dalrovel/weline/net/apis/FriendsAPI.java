/*
 * Wraps friend-related calls: adding and removing friends, paging friends or guests, and searching
 * users. Several get overloads hit the same service with different sets of parameters. Callback
 * variants that carry search text are debounced through the shared one-second query timer, while
 * blocking variants run at once on the caller's thread. Each request is signed with getHash over
 * its values in alphabetical order of their names.
 */
package com.dalrovel.weline.net.apis;

import com.dalrovel.weline.enums.FriendTypes;
import com.dalrovel.weline.net.model.SimpleResponse;
import com.dalrovel.weline.net.model.friends.FriendsResponse;
import com.dalrovel.weline.net.services.friends.FriendsAddService;
import com.dalrovel.weline.net.services.friends.FriendsGetGuestsService;
import com.dalrovel.weline.net.services.friends.FriendsGetService;
import com.dalrovel.weline.net.services.friends.FriendsRemoveService;
import com.dalrovel.weline.net.services.friends.FriendsSearchUsersService;

import retrofit.Callback;

public class FriendsAPI extends BaseAPI {

    public FriendsAPI () {
        super();
    }

    public FriendsAPI(String key, int uid) {
        super(key, uid);
    }

    /**
     * The uid parameter hides the field, so the target user is signed, after the key.
     */
    public void add (int uid, Callback<SimpleResponse> cb) {
        restAdapter.create(FriendsAddService.class).add(key, uid,
                getHash(key, uid), cb);
    }

    public void remove (int uid, Callback<SimpleResponse> cb) {
        restAdapter.create(FriendsRemoveService.class).remove(key, uid,
                getHash(key, uid), cb);
    }

    public void get (final int count, final int offset, final int type,
                     final int uid, final String phones, final String search,
                     final Callback<FriendsResponse> cb) {
        // An empty or null search is sent right away. getHash skips a null search, so its hash
        // matches one made without search. phones is sent but not hashed.
        if (search == null || search.equals("")) {
            restAdapter.create(FriendsGetService.class).get(key, count, offset,
                    type, uid, phones, search, getHash(count, key, offset,
                            search, type, uid), cb);
        } else {
            // Search text is delayed one second, and any later debounced call on this instance
            // cancels it, so only the last of a quick series of calls reaches the server.
            sendQueryRequest(new Runnable() {
                @Override
                public void run() {
                    restAdapter.create(FriendsGetService.class).get(key, count, offset,
                            type, uid, phones, search, getHash(count, key, offset,
                                    search, type, uid), cb);
                }
            });
        }
    }

    public FriendsResponse get (int count, int offset, int type, int uid) {
        return restAdapter.create(FriendsGetService.class).get(key, count, offset,
                type, uid, getHash(count, key, offset, type, uid));
    }

    /**
     * Here the fourth value is uid rather than type, and the filter text is hashed between count
     * and key.
     */
    public FriendsResponse get (int count, int offset, int uid, String filter) {
        return restAdapter.create(FriendsGetService.class).get(key, count, offset,
                uid, filter, getHash(count, filter, key, offset, uid));
    }

    public void get (int count, int offset, int type, int uid,
                     Callback<FriendsResponse> cb) {
        restAdapter.create(FriendsGetService.class).get(key, count, offset,
                type, uid, getHash(count, key, offset, type, uid), cb);
    }

    /**
     * Same split as the seven-argument overload: without search text the request is sent at once,
     * with it the request is debounced.
     */
    public void get (final int count, final int offset, final int uid, final String search, final Callback<FriendsResponse> cb) {
        if (search == null || search.equals("")) {
            restAdapter.create(FriendsGetService.class).get(key, count, offset,
                      uid, search, getHash(count, key, offset, search, uid), cb);
        } else {
            sendQueryRequest(new Runnable() {
                @Override
                public void run() {
                    restAdapter.create(FriendsGetService.class).get(key, count, offset,
                            uid, search, getHash(count, key, offset, search, uid), cb);
                }
            });
        }
    }

    public void getFriends (int count, int offset, int uid, Callback<FriendsResponse> cb) {
        // Fixes the type to FriendTypes.FRIEND and sends null phones and search, which getHash
        // skips.
        restAdapter.create(FriendsGetService.class).get(key, count, offset,
                FriendTypes.FRIEND.getType(), uid, null, null,
                getHash(count, key, offset, FriendTypes.FRIEND.getType(),
                        uid), cb);
    }

    public void getFriends (final int count, final int offset, final int uid, final String search, final Callback<FriendsResponse> cb) {
        // Debounced even when search is null or empty, unlike get.
        sendQueryRequest(new Runnable() {
            @Override
            public void run() {
                restAdapter.create(FriendsGetService.class).get(key, count, offset,
                        FriendTypes.FRIEND.getType(), uid, null, search,
                        getHash(count, key, offset, search,
                                FriendTypes.FRIEND.getType(), uid), cb);
            }
        });
    }

    /**
     * Uses the uid stored on this helper rather than a parameter.
     */
    public FriendsResponse getFriends (int count, int offset) {
        return restAdapter.create(FriendsGetService.class).get(key, count, offset, uid,
                getHash(count, key, offset, uid));
    }

    public void getGuests (int count, int offset, Callback<FriendsResponse> cb) {
        restAdapter.create(FriendsGetGuestsService.class).getGuests(key, count, offset,
                getHash(count, key, offset), cb);
    }

    public void searchUsers(final String query, final int count,
                            final int offset, final Callback<FriendsResponse> cb) {
        // Debounced on the same timer as get and getFriends, so starting a user search cancels a
        // pending friends query on this instance, and the reverse.
        sendQueryRequest(new Runnable() {
            @Override
            public void run() {
                restAdapter.create(FriendsSearchUsersService.class).searchUsers(key,
                        query, count, offset,
                        getHash(count, key, offset, query),
                        cb);
            }
        });
    }

    /**
     * Blocking search with no delay.
     */
    public FriendsResponse searchUsers (String query, int count, int offset) {
        return restAdapter.create(FriendsSearchUsersService.class).searchUsers(key,
                query, count, offset,
                getHash(count, key, offset, query));
    }


}
