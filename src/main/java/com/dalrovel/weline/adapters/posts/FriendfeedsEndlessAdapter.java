package com.dalrovel.weline.adapters.posts;

import android.content.Context;
import android.widget.ListAdapter;

import com.dalrovel.weline.adapters.base.SimpleEndlessListAdapter;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.model.common.Friendfeed;
import com.dalrovel.weline.net.model.posts.PostGetFirendsfeedResponse;

import java.util.List;

/**
 * Endless wrapper that pages the friends feed into a FriendfeedsListAdapter, optionally filtered
 * by hashtag.
 */
public class FriendfeedsEndlessAdapter extends SimpleEndlessListAdapter<Friendfeed> {

	private int chunkSize = 20;

	private String hashtag = null;

	private List<Friendfeed> chunk;

	private int FRIENDSFEED_SLOP = 3;

	public FriendfeedsEndlessAdapter(Context context, ListAdapter wrapped, String hashtag) {
		super(wrapped, context);
		// An empty hashtag is treated as no filter.
		if ("".equals(hashtag))
			hashtag = null;
		this.hashtag = hashtag;
		// Sets the item slop used by the base endless adapter.
		setItemsSlop(FRIENDSFEED_SLOP);
	}

	@Override
	protected boolean cacheInBackground() throws Exception {
		final int count = getWrappedAdapter().getCount();

        PostGetFirendsfeedResponse response = null;
		// Paging continues only after full pages. For example, 60 items loads at offset 60, while
		// 57 stops.
		if (count % chunkSize == 0) {
			FriendfeedsListAdapter pla = (FriendfeedsListAdapter) getWrappedAdapter();
			Friendfeed last = pla.getLast();
			// The date of the last loaded item anchors the request. If getLast returns null, this
			// throws.
			response = API.getInstance().posts().getFriendsfeed(last.date, count, chunkSize, hashtag);
			if (response != null && response.isOK()) {
				chunk = response.response;
			}
			// Loading continues while a page returns items. chunk keeps its old value when the
			// response is not OK, so that ends loading too.
			return response != null && response.isOK() && response.response != null && response.response.size() != 0;
		}

		return false;
	}

	@Override
	protected void appendCachedData() {
		FriendfeedsListAdapter pla = (FriendfeedsListAdapter) getWrappedAdapter();
		if (chunk != null && chunk.size() > 0) {
			pla.addItems(chunk);
			notifyDataSetChanged();
		}
	}

}
