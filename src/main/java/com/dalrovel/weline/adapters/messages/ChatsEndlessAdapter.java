/*
 * Loads further pages of dialogs for an endless chat list. While the wrapped adapter holds a whole
 * multiple of chunkSize items, cacheInBackground asks the API for more, passing chunkSize and that
 * count. appendCachedData then adds the result and refreshes.
 */
package com.dalrovel.weline.adapters.messages;

import android.content.Context;
import android.widget.ListAdapter;

import com.dalrovel.weline.adapters.base.SimpleEndlessListAdapter;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.model.common.Dialog;
import com.dalrovel.weline.net.model.messages.DialogsResponse;

import java.util.List;

public class ChatsEndlessAdapter extends SimpleEndlessListAdapter<Dialog> {

    private int chunkSize;
    private List<Dialog> chunk;

    public ChatsEndlessAdapter(Context context, ListAdapter wrapped, int size) {
        super(wrapped, context);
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

        // A short last page leaves a remainder and stops loading. For example, with chunkSize 15,
        // 30 items requests with 15 and 30, while 27 items returns false.
        if (count % chunkSize == 0) {

            DialogsResponse response = API.getInstance().chat().getDialogs(chunkSize, count);
            if (response != null && response.isOK()) {
                chunk = response.list;
            }
            active = response != null && response.isOK() && response.list != null && response.list.size() != 0;
        }

        return active;
    }

    @Override
    protected void appendCachedData() {
        // The wrapped adapter must be a ChatsAdapter for this cast.
        ChatsAdapter adapter = (ChatsAdapter) getWrappedAdapter();
        if (chunk != null && chunk.size() > 0) {
            adapter.addItems(chunk);
            notifyDataSetChanged();
        }
    }
}
