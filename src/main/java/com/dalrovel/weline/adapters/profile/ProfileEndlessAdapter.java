/*
 * Loads more posts into a user's profile list as its end is reached, wrapping a
 * UserinfoListAdapter. cacheInBackground makes a blocking API call keyed by the last post's
 * date_sort and stores the reply in chunk. appendCachedData then adds chunk to the wrapped
 * adapter, so it depends on that earlier call having run.
 */
package com.dalrovel.weline.adapters.profile;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.base.SimpleEndlessListAdapter;
import com.dalrovel.weline.adapters.base.UserinfoListAdapter;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.model.common.Post;
import com.dalrovel.weline.net.model.posts.PostGetAllResponse;

import java.util.List;

public class ProfileEndlessAdapter extends SimpleEndlessListAdapter<Post> {


    private int uid;
    private int colorWhite;
    private List<Post> chunk;

    public ProfileEndlessAdapter(Context context, ListAdapter wrapped, int uid) {
        super(wrapped, context);
        this.uid = uid;
        colorWhite = context.getResources().getColor(R.color.white);
    }

    @Override
    protected boolean cacheInBackground() throws Exception {
        boolean result = false;
        // The wrapped adapter must be a UserinfoListAdapter, or this cast throws.
        UserinfoListAdapter pa = (UserinfoListAdapter) getWrappedAdapter();
        int count = pa.getCount();
        // With no posts shown there is no cursor, so nothing is requested and false is returned.
        if (count != 0) {
            // With 15 posts shown, item 14's date_sort is the cursor sent to getUserNews.
            int lastDate = ((Post) pa.getItems().get(count - 1)).date_sort;
            PostGetAllResponse postResult = API.getInstance().posts().getUserNews(uid, lastDate);
            if (postResult.isOK()) {
                // chunk keeps its previous value when the response is not OK, so that ends
                // loading rather than have appendCachedData append it again.
                chunk = postResult.response;
            }
            // Returns true only for an OK reply holding at least one post.
            result = postResult.isOK() && postResult.response != null && postResult.response.size() != 0;
        }
        return result;
    }

    @Override
    protected void appendCachedData() {
        UserinfoListAdapter pa = (UserinfoListAdapter) getWrappedAdapter();
        if (chunk != null && chunk.size() > 0) {
            pa.addItems(chunk);
            notifyDataSetChanged();
        }
    }

    public void remove(int pos) {
        UserinfoListAdapter pa = (UserinfoListAdapter) this.getWrappedAdapter();
        if (pa.remove(pos)) {
            Log.d("Profile", "item removed,updating. count=" + pa.getCount());
        }
    }

    @Override
    public View getLoadingView() {
        View v = super.getLoadingView();
        v.setBackgroundColor(colorWhite);
        return v;
    }


    /**
     * Never reports empty, even with zero posts, so a ListView does not swap in its empty view.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }
}
