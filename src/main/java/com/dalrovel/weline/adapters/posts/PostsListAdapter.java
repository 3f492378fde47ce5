/*
 * Binds posts to reusable Android list rows showing author, date, location, text with mention
 * links, image, audio player and likes widget. Taps on the avatar, author, location, post block,
 * image and comments are all forwarded to a PostListener that may be null. updateItems refreshes
 * rows in place, keyed by post_id, or replaces the list. After a row is bound, the images of the
 * next two posts are fetched ahead into Picasso's cache.
 */
package com.dalrovel.weline.adapters.posts;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.base.UserinfoListAdapter;
import com.dalrovel.weline.logic.listeners.PostListener;
import com.dalrovel.weline.net.model.common.Post;
import com.dalrovel.weline.tools.Formatter;
import com.dalrovel.weline.tools.PicassoLoader;
import com.dalrovel.weline.tools.Tags;
import com.dalrovel.weline.widgets.LikesWidget;
import com.dalrovel.weline.widgets.PlayerMiniWidget;

import java.util.List;

public class PostsListAdapter extends UserinfoListAdapter<Post> {

	/**
	 * Read when a row is clicked, so setListener also reaches rows that are already bound.
	 */
	private PostListener	listener;

	public PostsListAdapter(Context c, List<Post> data, PostListener listener) {
		super(c, data);
		this.listener = listener;
	}

	/**
	 * When both lists are non-empty and their first post_id matches, each incoming post replaces
	 * every stored post with that id, and new ids are dropped. Example: stored [9,8] and incoming
	 * [9,7] replaces 9, ignores 7 and returns true. Otherwise the incoming list itself becomes the
	 * items. The adapter is notified even when either list is null.
	 */
	public boolean updateItems(List<Post> posts) {
		boolean updated = false;
		if (items != null && posts != null) {
			if (items.size() > 0 && posts.size() > 0 && items.get(0).post_id == posts.get(0).post_id) {
				updated = true;
				for (Post p : posts) {
					for (int i = 0; i < items.size(); i++) {
						Post item = items.get(i);
						if (item.post_id == p.post_id) {
							items.set(i, p);
						}
					}
				}
			} else {
				items = posts;
			}
		}
		notifyDataSetChanged();
		return updated;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder h;
		// A new row stores a Holder with its child views in the view tag, so reused rows skip the
		// findViewById lookups.
		if (convertView == null) {
			h = new Holder();
			convertView = mInflater.inflate(R.layout.item_post, null);
			h.ivAvatar 		= (ImageView) convertView.findViewById(R.id.part_user_iv_avatar);
			h.tvAuthor 		= (TextView) convertView.findViewById(R.id.part_user_tv_author);
			h.tvInfo 		= (TextView) convertView.findViewById(R.id.part_user_tv_info);
			h.tvDate 		= (TextView) convertView.findViewById(R.id.part_user_tv_date);
			h.tvLocation	= (TextView) convertView.findViewById(R.id.part_user_tv_location);

			h.llPost 		= (LinearLayout) convertView.findViewById(R.id.item_post_ll_post);
			h.tvPostText 	= (TextView) convertView.findViewById(R.id.item_post_tv_text);
			h.ivImage 		= (ImageView) convertView.findViewById(R.id.item_post_iv_image);

			h.lwLikes 		= (LikesWidget) convertView.findViewById(R.id.item_post_lw_likes);
			h.pmwPlayer		= (PlayerMiniWidget) convertView.findViewById(R.id.item_post_pmw_player);
			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}

		final Post current = items.get(position);
		// Author, info, avatar and their click handlers are set only for posts with a user. A post
		// without one keeps the header of the row's previous post.
		if (current.user != null) {
			setAuthor(h.tvAuthor, current.user);
			setUserInfo(h.tvInfo, current.user);
			setAvatar(current.user.getAvatarSmall(), h.ivAvatar);
			h.ivAvatar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {if (listener != null) listener.onProfile(current.user);}
			});
			h.tvAuthor.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {if (listener != null) listener.onProfile(current.user);}
			});
		}
		h.tvDate.setText(Formatter.relativeDateCorrected(current.date));
		setLocation(h.tvLocation, current.lat, current.lon, current.venue, new View.OnClickListener() {
			@Override
			public void onClick(View v) {if (listener != null) listener.onLocation(current);}
		});

		// The post block is always shown and always opens the post, unlike notification rows,
		// where it can be hidden.
		h.llPost.setVisibility(View.VISIBLE);
		h.llPost.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {if (listener != null) listener.onPost(current);}
		});

		// Empty text hides the text view, so a recycled row shows no stale text.
		if (!TextUtils.isEmpty(current.text)) {
			h.tvPostText.setText(current.text);
			h.tvPostText.setVisibility(View.VISIBLE);
			Tags.addLinks(h.tvPostText, current.getMentions());
		} else {
			h.tvPostText.setVisibility(View.GONE);
		}

		// Tapping the image opens the post, the same as tapping the block.
		setImage(h.ivImage, current.image_small, current, new View.OnClickListener() {
			@Override
			public void onClick(View view) {if (listener != null) listener.onPost(current);}
		});
		setPlayer(h.pmwPlayer, current.audio);
		// Like, dislike and complaint callbacks do nothing here. Only the comments callback acts,
		// and it opens the post.
		setLikes(h.lwLikes, current, new LikesWidget.OnLikesListener() {
			@Override
			public void onLiked() {}

			@Override
			public void onDisliked() {}

			@Override
			public void onComplainted() {}

			@Override
			public void onComments() {
				if (listener != null) listener.onPost(current);
			}
		});

		// The getCount() checks keep the look-ahead within range, so the last rows prefetch one
		// post or none.
		if (getCount() > position + 1) {
			cacheImages(position + 1);
		}

		if (getCount() > position + 2) {
			cacheImages(position + 2);
		}

		return convertView;
	}

	/**
	 * Warms Picasso's cache without a target view: the avatar is fetched only when the user has
	 * one, and the image only when the post has one.
	 */
	private void cacheImages(int position) {
		Post post = items.get(position);
		if (post.user != null && post.user.isAvatar())
			PicassoLoader.load(post.user.getAvatarSmall()).fetch();
		if (post.isImage())
			PicassoLoader.load(post.image_small).fetch();
	}

	/**
	 * Always false, so a list using this adapter never shows its empty view, even with no posts.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	public PostListener getListener() {
		return listener;
	}

	public void setListener(PostListener listener) {
		this.listener = listener;
	}

	/**
	 * View references for one row, reused through the view tag.
	 */
	private class Holder {
		ImageView 		ivAvatar;
		TextView		tvAuthor;
		TextView		tvInfo;
		TextView		tvDate;

		LinearLayout	llPost;

		ImageView		ivImage;
		TextView 		tvPostText;
		TextView		tvLocation;

		LikesWidget		lwLikes;
		PlayerMiniWidget pmwPlayer;
	}
}
