/*
 * Pages notifications into a wrapped NotificationsListAdapter, which both methods cast to.
 * cacheInBackground fetches the next chunk from the API, keyed by the last shown notification's id
 * and the current count, and keeps it in chunk. appendCachedData then adds that chunk to the
 * wrapped adapter and refreshes.
 */
package com.dalrovel.weline.adapters.posts;

import android.content.Context;
import android.widget.ListAdapter;

import com.dalrovel.weline.adapters.base.SimpleEndlessListAdapter;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.model.common.Notification;
import com.dalrovel.weline.net.model.profile.NotificationsResponse;

import java.util.List;

public class NotificationsEndlessAdapter extends SimpleEndlessListAdapter<Notification> {

    private int sort;
    private int NOTIFICATION_SLOP = 3;
    private int chunkSize = 20;
    private List<Notification> chunk;

    public NotificationsEndlessAdapter(Context context, ListAdapter wrapped) {
        super(wrapped, context);
        setItemsSlop(NOTIFICATION_SLOP);
    }

    @Override
    protected boolean cacheInBackground() throws Exception {
        boolean hasMore = false;

        final int currentItems = getWrappedAdapter().getCount();

        // A count that is not a multiple of chunkSize means the last page came back short. With 40
        // items, the next 20 are requested from offset 40; with 37, nothing is requested and
        // loading ends.
        if (currentItems % chunkSize == 0) {
            Notification lastNotification = ((NotificationsListAdapter) getWrappedAdapter()).getLast();
            NotificationsResponse response = API.getInstance().posts().getNotifications(lastNotification.id, currentItems, chunkSize);
            if (response != null && response.isOK()) {
                this.chunk = response.response;
            }
            // A failed response leaves the previous chunk in place, so it ends loading rather
            // than have appendCachedData add that chunk a second time.
            hasMore = (response != null && response.isOK() && response.response != null && response.response.size() != 0);
        }

        return hasMore;
    }

    @Override
    protected void appendCachedData() {
        NotificationsListAdapter nla = (NotificationsListAdapter) getWrappedAdapter();

        if (chunk != null && chunk.size() > 0) {
            nla.addItems(chunk);
            notifyDataSetChanged();
        }
    }
}
