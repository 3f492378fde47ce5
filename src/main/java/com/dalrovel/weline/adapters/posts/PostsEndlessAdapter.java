/*
 * Adds endless paging on top of a PostsListAdapter that holds posts already shown.
 * cacheInBackground asks the API for the next chunk of 20 posts and keeps it in chunk.
 * appendCachedData then adds that chunk to the wrapped adapter and refreshes.
 */
package com.dalrovel.weline.adapters.posts;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ListAdapter;

import com.dalrovel.weline.adapters.base.SimpleEndlessListAdapter;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.model.common.Filter;
import com.dalrovel.weline.net.model.common.Post;
import com.dalrovel.weline.net.model.posts.PostGetAllResponse;

import java.util.List;

public class PostsEndlessAdapter extends SimpleEndlessListAdapter<Post> {

	/**
	 * Page size used both for the request and for the end-of-data check. offset counts the posts
	 * loaded so far.
	 */
	private int chunkSize = 20;
	private int offset = 0;
	private int POST_SLOP = 3;

	private int sort;
	private Filter filter;
	private String hashtag;

	private List<Post> chunk;

	public PostsEndlessAdapter(Context context, ListAdapter wrapped, int sort, Filter filter, String hashtag) {
		super(wrapped, context);
		this.sort = sort;
		this.filter = filter;
		this.hashtag = TextUtils.isEmpty(hashtag) ? null : hashtag;
		offset = wrapped.getCount();
		setItemsSlop(POST_SLOP);
	}

	/**
	 * Unlike the other constructor, this one leaves filter null, keeps an empty hashtag as given
	 * and sets no item slop.
	 */
	public PostsEndlessAdapter(Context context, ListAdapter wrapped, int sort, String hashtag) {
		super(wrapped, context);
		this.sort = sort;
		this.hashtag = hashtag;
		offset = wrapped.getCount();
	}

	@Override
	protected boolean cacheInBackground() throws Exception {
		boolean		result		= false;
		int 		count 		= getWrappedAdapter().getCount();

		// A count that is not a multiple of 20 means the last page came back short, so no request
		// is made. For example, 40 loaded posts fetch more, while 37 stop paging.
		if (count % chunkSize == 0) {
			PostGetAllResponse response;
			// Sort 0 pages by the date of the last loaded post, and any other sort pages by
			// offset.
			if (sort == 0) {
				Post last = ((PostsListAdapter) getWrappedAdapter()).getLast();
				response = API.getInstance().posts().getAll(Long.valueOf(last.date), Integer.valueOf(chunkSize), sort, hashtag, filter);
			} else {
				response = API.getInstance().posts().getAll(Integer.valueOf(offset), Integer.valueOf(chunkSize), sort, hashtag, filter);
			}
			if (response != null && response.isOK()) {
				chunk = response.response;
				offset += response.response != null ? response.response.size() : 0;
			}
			// Reports more data only when the response succeeded and returned at least one post.
			result = response != null && response.isOK() && response.response != null && response.response.size() != 0;
		}

		return result;
	}

	@Override
	protected void appendCachedData() {
		PostsListAdapter pla = (PostsListAdapter) getWrappedAdapter();
		if (chunk != null && chunk.size() > 0) {
			pla.addItems(chunk);
			notifyDataSetChanged();
		}
	}

}
