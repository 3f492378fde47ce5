/*
 * Loads further pages of tracks in the background and appends them to a wrapped PlayerAdapter.
 * When search is null or empty, pages come from the plain track list; otherwise they come from the
 * search call with that text. The other public methods pass straight through to the wrapped
 * adapter, so it must be a PlayerAdapter or the casts fail.
 */
package com.dalrovel.weline.adapters.player;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ListAdapter;

import com.dalrovel.weline.adapters.base.SimpleEndlessListAdapter;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.model.audio.AudiosResponse;
import com.dalrovel.weline.net.model.common.Audio;
import com.dalrovel.weline.player.ItemHighlighter;

import java.util.List;

public class PlayerEndlessAdapter extends SimpleEndlessListAdapter<Audio> implements ItemHighlighter{

	private int chunkSize = 20;

	private List<Audio> chunk;

	private String search = null;

	public PlayerEndlessAdapter(Context context, ListAdapter wrapped, String search) {
		super(wrapped, context);
		this.search = search;
	}

	@Override
	protected boolean cacheInBackground() throws Exception {
		// The wrapped count is the offset. A page is asked for only when the count is a multiple
		// of chunkSize: 40 items fetch 20 more at offset 40, 0 items fetch the first page, and 37
		// items mean the last page was short, so loading stops.
		final int count = getWrappedAdapter().getCount();
		if (count % chunkSize == 0) {
            AudiosResponse response;
            // A null or empty search picks the plain list; any other text searches.
            if(TextUtils.isEmpty(search)){
                response = API.getInstance().audio().get(chunkSize, count);
            }else{
                response = API.getInstance().audio().search(chunkSize, count, search);
            }
			if (response != null && response.isOK()) {
				chunk = response.response;
			}
			// Loading continues only while a page returns items. chunk keeps its previous value
			// when the response is not OK, so that ends loading too.
			return response != null && response.isOK() && response.response != null && response.response.size() != 0;
		}
		return false;
	}

	@Override
	protected void appendCachedData() {
		// addItems sorts again by name, so new tracks are merged into name order instead of
		// sitting at the end.
		PlayerAdapter adapter = (PlayerAdapter) getWrappedAdapter();
		if (chunk != null && chunk.size() > 0){
			adapter.addItems(chunk);
		}
	}

	public int getFirstId() {
		return ((PlayerAdapter) getWrappedAdapter()).getFirstId();
	}

	public List<Audio> getItems() {
		return ((PlayerAdapter) getWrappedAdapter()).getItems();
	}

	@Override
	public void highlightItem(int itemId) {
		((PlayerAdapter) getWrappedAdapter()).highlightItem(itemId);
	}

	@Override
	public void clearHighlight() {
		((PlayerAdapter) getWrappedAdapter()).clearHighlight();
	}

}
