/*
 * Loads a venue's users into an endless list one page at a time. When the wrapped list's size is a
 * whole multiple of chunkSize, cacheInBackground asks the API for the next page, passing venueId,
 * that size and chunkSize, and keeps the result in chunk. appendCachedData then adds chunk to the
 * wrapped adapter and refreshes.
 */
package com.dalrovel.weline.adapters.map;

import android.content.Context;
import android.widget.ListAdapter;

import com.dalrovel.weline.adapters.base.SimpleEndlessListAdapter;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.net.model.map.MapVenueUsersResponse;

import java.util.List;

public class VenueUsersEndlessAdapter extends SimpleEndlessListAdapter<User> {

    private String venueId;
    private int chunkSize;

    private List<User> chunk;

    public VenueUsersEndlessAdapter(Context context, ListAdapter wrapped, String venueId, int size) {
        super(wrapped, context);
        this.venueId = venueId;
        this.chunkSize = size;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    protected boolean cacheInBackground() throws Exception {
        boolean active = false;
        int count = getWrappedAdapter().getCount();

        // A remainder means the last page came back short, so nothing is fetched and false is
        // returned. For example, with chunkSize 20, a count of 40 requests with 40 and 20, while a
        // count of 35 returns false. chunkSize must be non-zero.
        if (count % chunkSize == 0) {
            MapVenueUsersResponse response = API.getInstance().map().getVenueUsers(venueId, count, chunkSize);
            if (response != null && response.isOK()) {
                chunk = response.response;
            }
            active = response != null && response.isOK() && response.response != null && response.response.size() != 0;
        }

        return active;
    }

    @Override
    protected void appendCachedData() {
        // The wrapped adapter must be a VenueUsersListAdapter, or this cast throws.
        VenueUsersListAdapter adapter = (VenueUsersListAdapter) getWrappedAdapter();
        if (chunk != null && chunk.size() > 0) {
            adapter.addItems(chunk);
            notifyDataSetChanged();
        }
    }
}
