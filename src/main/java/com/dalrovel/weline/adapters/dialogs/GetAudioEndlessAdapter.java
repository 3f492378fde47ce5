/*
 * Pages audio into a GetAudioAdapter in steps of chunkSize. cacheInBackground fetches the next
 * page, from the user's audio or from a search when search is non-empty, and keeps it in chunk.
 * appendCachedData then adds chunk to the wrapped adapter and refreshes, so chunk is the only
 * state passed between the two calls.
 */
package com.dalrovel.weline.adapters.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ListAdapter;

import com.dalrovel.weline.adapters.base.SimpleEndlessListAdapter;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.model.audio.AudiosResponse;
import com.dalrovel.weline.net.model.common.Audio;

import java.util.List;

public class GetAudioEndlessAdapter extends SimpleEndlessListAdapter<Audio> {
	private int           chunkSize = 20;
	private List<Audio> chunk;
	private String       search    = null;

	public GetAudioEndlessAdapter(Context context, ListAdapter wrapped, String search) {
		super(wrapped, context);
		this.search = search;
	}

	@Override
	protected boolean cacheInBackground() throws Exception {
        boolean hasDataToAppend = false;

		int count = getWrappedAdapter().getCount();

		// A page is requested only when the list holds whole pages: with 40 items it asks for 20
		// from offset 40, while 35 items leave a remainder of 15 and the method returns false, so
		// a short page ends loading.
		if (count % chunkSize == 0) {
            AudiosResponse response;
            if (TextUtils.isEmpty(search))
                response = API.getInstance().audio().get(chunkSize, count);
            else
                response = API.getInstance().audio().search(chunkSize, count, search);

			if (response != null &&
				response.isOK()) {
				chunk = response.response;
			}
            // A failed response reports no more data, as chunk still holds the old page.
            if (response != null &&
                response.isOK() &&
                response.response != null &&
                response.response.size() != 0) {
                hasDataToAppend = true;
            }
		}

		return hasDataToAppend;
	}

	@Override
	protected void appendCachedData() {
		// The wrapped adapter must be a GetAudioAdapter, or this cast fails.
		GetAudioAdapter adapter = (GetAudioAdapter) getWrappedAdapter();

		if (chunk != null && chunk.size() > 0) {
			adapter.addItems(chunk);
			notifyDataSetChanged();
		}
	}
}
