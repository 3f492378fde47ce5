/*
 * Pages users into a GetFriendAdapter. cacheInBackground asks for chunkSize users, using the
 * current item count as offset, from the friends list when search is empty or from a user search
 * otherwise, and stores them in chunk. appendCachedData then hands chunk to the wrapped adapter.
 */
package com.dalrovel.weline.adapters.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ListAdapter;

import com.dalrovel.weline.adapters.base.SimpleEndlessListAdapter;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.net.model.friends.FriendsResponse;

import java.util.List;

public class GetFriendEndlessAdapter extends SimpleEndlessListAdapter<User> {
    private int chunkSize = 20;
    private String search = null;

    private List<User> chunk;

    public GetFriendEndlessAdapter(Context context, ListAdapter wrapped, String search) {
        super(wrapped, context);
        this.search = search;
    }

    @Override
    protected boolean cacheInBackground() throws Exception {
        boolean hasDataToAppend = false;

        int count = getWrappedAdapter().getCount();

        // Only a list holding whole pages asks for more: 20 items fetch 20 from offset 20, while
        // 27 items leave a remainder of 7 and return false.
        if (count % chunkSize == 0) {
            FriendsResponse response;
            if (TextUtils.isEmpty(search)) {
                Log.d(TAG, "getFriends");
                response = API.getInstance().friends().getFriends(chunkSize, count);
            } else {
                Log.d(TAG, "searchUsers");
                response = API.getInstance().friends().searchUsers(search, chunkSize, count);
            }
            // chunk is replaced only on an OK response; an OK but empty page is stored yet returns
            // false, which ends loading.
            if (response != null &&
                response.isOK()) {
                chunk = response.response;
                if (response.response.size() > 0) {
                    hasDataToAppend = true;
                }
            }
        }

        return hasDataToAppend;
    }

    @Override
    protected void appendCachedData() {
        // The cast requires the wrapped adapter to be a GetFriendAdapter.
        GetFriendAdapter gfa = (GetFriendAdapter) getWrappedAdapter();

        if (chunk != null && chunk.size() > 0) {
            gfa.addItems(chunk);
        }
    }
}
