/*
 * Loads tracks page by page, 20 at a time, from the audio list and appends them to a wrapped
 * AudiosListAdapter. cacheInBackground fetches the page and keeps it in chunk, and
 * appendCachedData then adds it and refreshes.
 */
package com.dalrovel.weline.adapters.posts;

import android.content.Context;
import android.widget.ListAdapter;

import com.dalrovel.weline.adapters.base.SimpleEndlessListAdapter;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.model.audio.AudiosResponse;
import com.dalrovel.weline.net.model.common.Audio;

import java.util.List;

public class AudiosEndlessAdapter extends SimpleEndlessListAdapter<Audio> {

	private int chunkSize = 20;

	private List<Audio> chunk;

	public AudiosEndlessAdapter(Context context, ListAdapter wrapped) {
		super(wrapped, context);
	}

	@Override
	protected boolean cacheInBackground() throws Exception {
		final int offset = getWrappedAdapter().getCount();
		// The item count is the offset. With 20 items the next page starts at offset 20; with 25
		// the last page was short, so no request is made and loading stops.
		if (offset % chunkSize == 0) {
			AudiosResponse response = API.getInstance().audio().get(chunkSize, offset);
			if (response.isOK()) {
				chunk = response.response;
			}
			return response.isOK() && response.response != null && response.response.size() != 0;
		}
		return false;
	}

	@Override
	protected void appendCachedData() {
		AudiosListAdapter pa = (AudiosListAdapter) getWrappedAdapter();
		if (chunk != null && chunk.size() > 0) {
			pa.addItems(chunk);
			// Refreshes this wrapping adapter as well, so the list sees the new rows.
			notifyDataSetChanged();
		}
	}

	@Override
	public boolean isEmpty() {
		// Always false, so the list is never treated as empty, even before the first page arrives.
		return false;
	}

}
