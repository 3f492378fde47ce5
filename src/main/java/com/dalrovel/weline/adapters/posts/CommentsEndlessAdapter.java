/*
 * Loads a post's comments page by page, 20 at a time, and appends them to a wrapped
 * CommentsListAdapter. cacheInBackground fetches the page into chunk, and appendCachedData adds it
 * and refreshes.
 */
package com.dalrovel.weline.adapters.posts;

import android.content.Context;
import android.widget.ListAdapter;

import com.dalrovel.weline.adapters.base.SimpleEndlessListAdapter;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.model.common.Comment;
import com.dalrovel.weline.net.model.posts.PostGetCommentsResponse;

import java.util.List;

public class CommentsEndlessAdapter extends SimpleEndlessListAdapter<Comment> {

	private int chunkSize = 20;

	private int postId;

	private List<Comment> chunk;

	public CommentsEndlessAdapter(Context context, ListAdapter wrapped, int postId) {
		super(wrapped, context);
		this.postId = postId;
	}

	@Override
	protected boolean cacheInBackground() throws Exception {
		final int offset = getWrappedAdapter().getCount();
		// For example, 40 loaded comments ask for offset 40; 45 mean the last page was short, so
		// loading stops.
		if (offset % chunkSize == 0) {
			// Here the offset comes before the page size, unlike the audio calls, which take the
			// page size first.
			PostGetCommentsResponse response = API.getInstance().posts().getComments(postId, offset, chunkSize);
			if (response.isOK()) {
				chunk = response.response;
			}
			// A failed response or an empty or missing page ends paging. A null response throws here.
			return response.isOK() && response.response != null && response.response.size() != 0;
		}
		return false;
	}

	@Override
	protected void appendCachedData() {
		CommentsListAdapter pa = (CommentsListAdapter) getWrappedAdapter();
		if (chunk != null && chunk.size() > 0) {
			pa.addItems(chunk);
			notifyDataSetChanged();
		}
	}

	@Override
	public boolean isEmpty() {
		// Always false, so the list is never treated as empty.
		return false;
	}

}
