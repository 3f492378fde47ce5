/*
 * Wraps a FriendsBaseListAdapter and fetches more pages of users as the list end is reached.
 * cacheInBackground requests the next page and keeps it in chunk. appendCachedData then hands
 * chunk to the wrapped adapter. A non-empty filter switches the source from the friends list of
 * uid to a name search.
 */
package com.dalrovel.weline.adapters.friends;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ListAdapter;

import com.dalrovel.weline.adapters.base.SimpleEndlessListAdapter;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.net.model.friends.FriendsResponse;

import java.util.List;

public class FriendsEndlessAdapter extends SimpleEndlessListAdapter<User> {
	private int uid;
    private String filter;
	private int type;
	/**
	 * Page size. It must be nonzero, because cacheInBackground takes the item count modulo it.
	 */
	private int chunkSize;
	/**
	 * The last page fetched, kept between cacheInBackground and appendCachedData.
	 */
	private List<User> chunk;

	public FriendsEndlessAdapter(Context context, ListAdapter wrapped,
			int uid, int type, int pageSize) {
		super(wrapped, context);

		this.uid = uid;
		this.type = type;
        this.filter = null;
        this.chunkSize = pageSize;
	}

	/**
	 * Search mode: type is fixed at 2 and filter holds the partial name.
	 */
	public FriendsEndlessAdapter(Context context, ListAdapter wrapped, int uid, String partUserName, int pageSize) {
		super(wrapped, context);

		this.uid = uid;
		this.type = 2;
		this.filter = partUserName;
		this.chunkSize = pageSize;
	}



	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	protected boolean cacheInBackground() throws Exception {
		int count = getWrappedAdapter().getCount();
		boolean hasMore = false;
		// Asks for more only when the count is a whole number of pages. With chunkSize 20, a count
		// of 40 requests offset 40. A count of 45 means the last page came back short, so no
		// request is made and the result is false.
		if (count % chunkSize == 0) {// just try load
			FriendsResponse response;
            // A null or empty filter reads the friends list by type and uid. Otherwise searchUsers
            // uses the filter and ignores type and uid.
            if(TextUtils.isEmpty(filter)) {
                response = API.getInstance()
                        .friends()
                        .get(chunkSize, count, type, uid);
            }else{
                response = API.getInstance().friends().searchUsers(filter, chunkSize, count);
            }
            
			if (response != null && response.isOK())
				chunk = response.response;
			// A null or failed response, a null list or an empty list ends loading.
			hasMore = response != null && response.isOK() && response.response != null
					&& response.response.size() != 0;

		}
		return hasMore;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void appendCachedData() {
		// The wrapped adapter must be a FriendsBaseListAdapter, or this cast throws
		// ClassCastException.
		FriendsBaseListAdapter fla = (FriendsBaseListAdapter) getWrappedAdapter();
		if (chunk != null && chunk.size() > 0) {
			fla.addItems(chunk);
			notifyDataSetChanged();
		}
	}

}
