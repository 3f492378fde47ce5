/*
 * Binds a list of notifications to reusable Android list rows. getView inflates a row or reuses
 * one, then picks a binder by the notification's type code (1 to 6). Every binder runs the same
 * four steps: header text and date, sender avatars, post or image content, then the likes widget.
 * Type 1 shows the notification's image and the other types show its post. After binding, the
 * images of the next two rows are fetched ahead into Picasso's cache, and updateItems either
 * refreshes items in place or swaps the whole list.
 */
package com.dalrovel.weline.adapters.posts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.base.UserinfoListAdapter;
import com.dalrovel.weline.logic.listeners.ImageListener;
import com.dalrovel.weline.logic.listeners.PostListener;
import com.dalrovel.weline.net.model.common.Image;
import com.dalrovel.weline.net.model.common.Notification;
import com.dalrovel.weline.net.model.common.Post;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.tools.Formatter;
import com.dalrovel.weline.tools.PicassoLoader;
import com.dalrovel.weline.tools.Tags;
import com.dalrovel.weline.tools.Utils;
import com.dalrovel.weline.widgets.LikesWidget;
import com.dalrovel.weline.widgets.PlayerMiniWidget;

import java.util.List;

public class NotificationsListAdapter extends UserinfoListAdapter<Notification> {

	/**
	 * Pixel sizes for the sender avatars, set in the constructor: a 60dp square with a 10dp margin
	 * on every side.
	 */
	private int userWidth = 0;
	private int userHeight = 0;
	private int userMargin = 0;

	/**
	 * May be null, and every click handler checks it. Handlers read this field when clicked, so
	 * setListener also affects rows that are already bound.
	 */
	private PostListener 	listener;
	private ImageListener	imageListener;

	public NotificationsListAdapter(Context c, List<Notification> data, PostListener listener, ImageListener imageListener) {
		super(c, data);
		this.listener = listener;
		this.imageListener = imageListener;

		userWidth = Utils.dpToPx(c, 60);
		userHeight = userWidth;

		userMargin = Utils.dpToPx(c, 10);
	}

	/**
	 * When both lists are non-empty and their first ids match, each incoming notification replaces
	 * every stored item with the same id, and incoming ids not already stored are dropped.
	 * Example: stored [5,4,3] and feed [5,2] replaces 5, ignores 2 and returns true. Any other
	 * case adopts the feed list itself as the items. If either list is null, nothing changes and
	 * the result is false.
	 */
	public boolean updateItems(List<Notification> feed) {
		boolean updated = false;
		if (items != null && feed != null) {
			if (items.size() > 0 && feed.size() > 0 && items.get(0).id == feed.get(0).id) {
				updated = true;
				for (Notification f : feed) {
					for (int i = 0; i < items.size(); i++) {
						Notification item = items.get(i);
						if (item.id == f.id) {
							items.set(i, f);
						}
					}
				}
			} else {
				items = feed;
			}
		}
		// Runs on every path, including the null and full-swap cases, so the list always redraws.
		notifyDataSetChanged();
		return updated;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder h;
		// A new row caches its child views in a Holder stored as the view tag, so reused rows skip
		// the findViewById lookups.
		if (convertView == null) {
			h = new Holder();
			convertView = mInflater.inflate(R.layout.item_notification, null);
			h.tvAction 		= (TextView) convertView.findViewById(R.id.item_post_tv_action);
			h.tvDate 		= (TextView) convertView.findViewById(R.id.item_post_tv_date);

			h.llUsers 		= (LinearLayout) convertView.findViewById(R.id.item_post_ll_users);
			h.llPost 		= (LinearLayout) convertView.findViewById(R.id.item_post_ll_post);

			h.tvLocation	= (TextView) convertView.findViewById(R.id.item_post_tv_location);
			h.tvPostText 	= (TextView) convertView.findViewById(R.id.item_post_tv_text);
			h.ivImage 		= (ImageView) convertView.findViewById(R.id.item_post_iv_image);

			h.lwLikes 		= (LikesWidget) convertView.findViewById(R.id.item_post_lw_likes);
			h.pmwPlayer		= (PlayerMiniWidget) convertView.findViewById(R.id.item_post_pmw_player);
			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}

		final Notification current = items.get(position);
		// A type outside 1 to 6 matches no case, so a recycled row keeps the content it last
		// showed.
		switch (current.type) {
			case 1:
				setLikeImage(h, current);
				break;
			case 2:
				setComment(h, current);
				break;
			case 3:
				setCheckin(h, current);
				break;
			case 4:
				setMention(h, current);
				break;
			case 5:
				setCommentSubscribed(h, current);
				break;
			case 6:
				setLikePost(h, current);
				break;
		}

		// The getCount() checks keep the look-ahead indexes in range. Near the end only one row,
		// or no row, is prefetched.
		if (getCount() > position + 1) {
			cacheImages(position + 1);
		}

		if (getCount() > position + 2) {
			cacheImages(position + 2);
		}

		return convertView;
	}

	/**
	 * fetch() loads each URL into Picasso's cache without a target view, so the row's images are
	 * ready when it scrolls into view.
	 */
	private void cacheImages(int position) {
		Notification item = items.get(position);
		if (item.from_users != null) {
			for (User user : item.from_users) {
				if (user.isAvatar())
					PicassoLoader.load(user.getAvatarSmall()).fetch();
			}
		}

		// Skips an image whose small URL is empty.
		if (item.image != null && !item.image.image_small.equals(""))
			PicassoLoader.load(item.image.image_small).fetch();

		if (item.post != null && item.post.isImage())
			PicassoLoader.load(item.post.image_small).fetch();

		if (item.post_comment != null && item.post_comment.image_small != null)
			PicassoLoader.load(item.post_comment.image_small).fetch();
	}

	/**
	 * The header is set only when from_users is non-null. Its size is both the plural selector and
	 * the number formatted into the text, so 3 senders of type 6 picks the post_likes plural form
	 * for 3.
	 */
	private void setCommonData(Holder h, final Notification current) {
		if (current.from_users != null) {
			int count = current.from_users.size();
			String text = null;
			boolean setLikeImage = false;
			switch (current.type) {
				case 1:
					text = pr.getQuantityString(R.plurals.image_likes, count, count);
					setLikeImage = true;
					break;
				case 2:
					text = pr.getQuantityString(R.plurals.post_comments, count,  count);
					break;
				case 3:
					text = pr.getQuantityString(R.plurals.user_checkins, count, count);
					break;
				case 4:
					text = pr.getQuantityString(R.plurals.user_mentions, count, count);
					break;
				case 5:
					text = pr.getQuantityString(R.plurals.post_comments_subscribed, count, count);
					break;
				case 6:
					text = pr.getQuantityString(R.plurals.post_likes, count, count);
					setLikeImage = true;
					break;
			}
			// Only the two like types (1 and 6) show the like icon. The else branch clears an icon
			// left on a recycled row.
			if (setLikeImage) {
				Drawable img = context.getResources().getDrawable(R.drawable.like);
				h.tvAction.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
			} else {
				h.tvAction.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
			// Falls back to an empty string when no plural was chosen.
			h.tvAction.setText(TextUtils.isEmpty(text) ? "" : text);
			h.tvDate.setText(Formatter.relativeDateCorrected(current.date));
		}
		// Location is bound only for notifications that carry a post. The image variant of
		// setPostContent hides it instead.
		if (current.post != null) {
			setLocation(h.tvLocation, current.post.lat, current.post.lon, current.post.venue, new View.OnClickListener() {
				@Override
				public void onClick(View v) {if (listener != null) listener.onLocation(current.post);}
			});
		}
	}

	/**
	 * Shows the post block and makes the whole block open the post. Text gets mention links, and
	 * the image gets no click handler of its own.
	 */
	private void setPostContent(Holder h, final Post post) {
		if (post != null) {
			h.llPost.setVisibility(View.VISIBLE);
			h.llPost.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {if (listener != null) listener.onPost(post);}
			});

			if (!TextUtils.isEmpty(post.text)) {
				h.tvPostText.setText(post.text);
				h.tvPostText.setVisibility(View.VISIBLE);
				Tags.addLinks(h.tvPostText, post.getMentions());
			} else {
				h.tvPostText.setVisibility(View.GONE);
			}
			setImage(h.ivImage, post.image_small, post, null);
			setPlayer(h.pmwPlayer, post.audio);
		} else {
			h.llPost.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears the block's click handler because a recycled row may still hold one from a post. Text
	 * and location are hidden, image clicks go to imageListener, and the player is reset with
	 * null.
	 */
	private void setPostContent(Holder h, final Image image) {
		if (image != null) {
			h.llPost.setVisibility(View.VISIBLE);
			h.llPost.setOnClickListener(null);
			h.tvPostText.setVisibility(View.GONE);
			h.tvLocation.setVisibility(View.GONE);
			setImage(h.ivImage, image.image_small, image, new View.OnClickListener() {
				@Override
				public void onClick(View v) {if (imageListener != null) imageListener.onUserImage(image);}
			});
			setPlayer(h.pmwPlayer, null);
		} else {
			h.llPost.setVisibility(View.GONE);
		}
	}

	/**
	 * The likes widget is shown only when the notification has a post. Like, dislike and complaint
	 * callbacks do nothing here, and the comments callback opens the post.
	 */
	private void setSocial(Holder h, final Notification notification) {
		if (notification == null || notification.post == null) {
			h.lwLikes.setVisibility(View.GONE);
		} else {
			h.lwLikes.setVisibility(View.VISIBLE);
			setLikes(h.lwLikes, notification.post, new LikesWidget.OnLikesListener() {
				@Override
				public void onLiked() {}
				@Override
				public void onDisliked() {}
				@Override
				public void onComplainted() {}

				@Override
				public void onComments() {if (listener != null) listener.onPost(notification.post);}
			});
		}
	}

	private void setUsers(Holder h, final Notification notification) {
		if (notification.from_users != null && notification.from_users.size() > 0) {
			h.llUsers.setVisibility(View.VISIBLE);
			// Reused rows still hold the avatars of their previous notification, so they are
			// removed before the current senders are added.
			h.llUsers.removeAllViews();
			for (final User user : notification.from_users) {
				addUser(h.llUsers, user);
			}

		} else {
			h.llUsers.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds one avatar view per sender, 60dp square plus 10dp margins, so each avatar takes 80dp
	 * of row width. Tapping it opens that user's profile.
	 */
	private void addUser(LinearLayout container, final User user) {
		ImageView iv = new ImageView(context);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(userWidth, userHeight);
		lp.setMargins(userMargin, userMargin, userMargin, userMargin);
		iv.setLayoutParams(lp);
		setAvatar(user.getAvatarSmall(), iv, new View.OnClickListener() {
			public void onClick(View v) {if (listener != null) listener.onProfile(user);}
		});
		container.addView(iv);
	}

	/**
	 * The only binder that passes the notification's image instead of its post to setPostContent.
	 */
	private void setLikeImage(Holder h, Notification current) {
		setCommonData(h, current);
		setUsers(h, current);
		setPostContent(h, current.image);
		setSocial(h, current);
	}

	/**
	 * This binder and the four below run identical steps. The difference in their text and icon
	 * comes from setCommonData switching on current.type.
	 */
	private void setComment(Holder h, Notification current) {
		setCommonData(h, current);
		setUsers(h, current);
		setPostContent(h, current.post);
		setSocial(h, current);
	}

	private void setCheckin(Holder h, Notification current) {
		setCommonData(h, current);
		setUsers(h, current);
		setPostContent(h, current.post);
		setSocial(h, current);
	}

	private void setMention(Holder h, Notification current) {
		setCommonData(h, current);
		setUsers(h, current);
		setPostContent(h, current.post);
		setSocial(h, current);
	}

	private void setCommentSubscribed(Holder h, Notification current) {
		setCommonData(h, current);
		setUsers(h, current);
		setPostContent(h, current.post);
		setSocial(h, current);
	}

	private void setLikePost(Holder h, Notification current) {
		setCommonData(h, current);
		setUsers(h, current);
		setPostContent(h, current.post);
		setSocial(h, current);
	}

	/**
	 * Always false, so a list using this adapter never switches to its empty view, even with no
	 * items.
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
	 * View references for one row, kept in the row's tag between reuses.
	 */
	private class Holder {
		TextView		tvAction;
		TextView		tvDate;

		LinearLayout	llUsers;
		LinearLayout	llPost;

		ImageView		ivImage;
		TextView 		tvPostText;
		TextView		tvLocation;

		LikesWidget		lwLikes;
		PlayerMiniWidget pmwPlayer;
	}
}
