/*
 * Shows a post's comments, oldest first, with author, date, text, image, audio and likes. Each
 * bind sets every view, and checkSpam runs last to hide rows whose comments were reported.
 * complainedIds is shared across all rows and lives only as long as the adapter. A long press
 * offers options only on comments whose author uid equals ownerId.
 */
package com.dalrovel.weline.adapters.posts;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.base.UserinfoListAdapter;
import com.dalrovel.weline.logic.listeners.ImageListener;
import com.dalrovel.weline.net.model.common.Comment;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.tools.Formatter;
import com.dalrovel.weline.widgets.LikesWidget;
import com.dalrovel.weline.widgets.PlayerMiniWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CommentsListAdapter extends UserinfoListAdapter<Comment> {

	/**
	 * Compared with each comment author's uid to decide whether the long-press options are
	 * offered.
	 */
	private long ownerId;

	private OnCommentListener listener;

	private ImageListener imageListener;

	/**
	 * Ids of the comments reported through this adapter; those rows are shown with every view
	 * hidden.
	 */
	private List<Integer> complainedIds = new ArrayList<Integer>();

	private class Holder {

		ImageView ivAvatar;

		TextView tvAuthor;

		TextView tvInfo;

		TextView tvDate;

		TextView tvText;

		ImageView ivImage;

		PlayerMiniWidget pmwPlayer;

		LikesWidget lwLikes;

	}

	public CommentsListAdapter(Context c, long ownerId) {
		// Starts with no list; sort skips a null list.
		super(c, null);
		this.ownerId = ownerId;
		sort();
	}

	public CommentsListAdapter(Context c, List<Comment> data, long ownerId) {
		super(c, data);
		this.ownerId = ownerId;
		sort();
	}

	/**
	 * Sorts by date in ascending order; a null or empty list is left alone.
	 */
	private void sort() {
		if(items != null && items.size() > 0){
			Collections.sort(items, new Comparator<Comment>() {
				@Override
				public int compare(Comment comment1, Comment comment2) {
					return compareFromOldest(comment1.date, comment2.date);
				}
			});
		}
	}

	private int compareFromLatest(long l, long r) {
		return l > r ? -1 : l == r ? 0 : 1;
	}

	private int compareFromOldest(long l, long r) {
		// Returns -1 when l is earlier: compareFromOldest(100, 200) is -1, so a comment dated 100
		// comes before one dated 200.
		return l < r ? -1 : l == r ? 0 : 1;
	}

	@Override
	public void addItems(List<Comment> list) {
		super.addItems(list);
		sort();
	}

	@Override
	public void setItems(List<Comment> list) {
		super.setItems(list);
		sort();
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder h;
		if (convertView == null) {
			h = new Holder();
			convertView = mInflater.inflate(R.layout.item_comment, null);
			h.ivAvatar = (ImageView) convertView.findViewById(R.id.item_comment_iv_avatar);
			h.tvAuthor = (TextView) convertView.findViewById(R.id.item_comment_tv_author);
			h.tvInfo = (TextView) convertView.findViewById(R.id.item_comment_tv_info);
			h.tvDate = (TextView) convertView.findViewById(R.id.item_comment_tv_date);
			h.tvText = (TextView) convertView.findViewById(R.id.item_comment_tv_text);
			h.ivImage = (ImageView) convertView.findViewById(R.id.item_comment_iv_image);
			h.pmwPlayer = (PlayerMiniWidget) convertView.findViewById(R.id.item_comment_pmw_player);
			h.lwLikes = (LikesWidget) convertView.findViewById(R.id.item_comment_lw_likes);
			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}
		final Comment current = items.get(position);
		// With no user, the author views are hidden, so a recycled view shows no earlier author
		// and opens no earlier profile.
		int authorVisibility = current.user != null ? View.VISIBLE : View.GONE;
		h.ivAvatar.setVisibility(authorVisibility);
		h.tvAuthor.setVisibility(authorVisibility);
		h.tvInfo.setVisibility(authorVisibility);
		if (current.user != null) {
			setAuthor(h.tvAuthor, current.user);
			setUserInfo(h.tvInfo, current.user);
			setAvatar(current.user.getAvatarSmall(), h.ivAvatar);
			h.ivAvatar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) listener.onProfile(current.user);
				}

			});
			h.tvAuthor.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) listener.onProfile(current.user);
				}

			});
		}
		// The date view is made visible on every bind, which undoes an earlier spam hide on a
		// recycled row.
		h.tvDate.setText(Formatter.relativeDateCorrected(current.date));
		h.tvDate.setVisibility(View.VISIBLE);
		// Null or empty text hides the text view.
		if (!TextUtils.isEmpty(current.text)) {
			h.tvText.setText(current.text);
			h.tvText.setVisibility(View.VISIBLE);
		} else {
			h.tvText.setVisibility(View.GONE);
		}

		setImage(h.ivImage, current.image_small, current, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (imageListener != null) imageListener.onImage(current.image, current.image_small);
			}

		});

		setPlayer(h.pmwPlayer, current.audio);
		// A final copy lets the likes callback reach this row's views.
		final Holder holder = h;
		setLikes(h.lwLikes, current, new LikesWidget.OnLikesListener() {

			@Override
			public void onLiked() {}

			@Override
			public void onDisliked() {}

			@Override
			public void onComplainted() {
				// The first complaint records the id and hides the row at once; repeats are
				// ignored, so the list holds no duplicates.
				if (!complainedIds.contains(current.comment_id)) {
					complainedIds.add(current.comment_id);
					checkSpam(holder, current.comment_id);
				}
			}

			@Override
			public void onComments() {}

		});


		// The user's own comments offer their options (remove) on a long press.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Only a long-clickable row, meaning one of the owner's comments, reaches
				// onOptions.
				if (listener != null && v.isLongClickable()) listener.onOptions(current);
				return true;
			}

		});
		// This comes after setOnLongClickListener, which turns long-clicking on, so the ownership
		// rule set here is the one that holds.
		convertView.setLongClickable(current.user != null && current.user.uid == ownerId);

		// Runs after every field is bound, so visibility decisions see the state just set. Each
		// view's visibility was set above for this comment, so a recycled spam row shows again.
		checkSpam(h, current.comment_id);

		return convertView;
	}

	/**
	 * A reported comment hides every view. Otherwise each view keeps its state, except that
	 * INVISIBLE becomes VISIBLE: a tvText that was GONE stays GONE.
	 */
	private void checkSpam(Holder h, int commentId){
		boolean isSpam = complainedIds.contains(commentId);
		h.ivAvatar.setVisibility(!isSpam && h.ivAvatar.getVisibility() != View.GONE ?  View.VISIBLE : View.GONE);
		h.tvAuthor.setVisibility(!isSpam && h.tvAuthor.getVisibility() != View.GONE ? View.VISIBLE : View.GONE);
		h.tvInfo.setVisibility(!isSpam && h.tvInfo.getVisibility() != View.GONE ? View.VISIBLE : View.GONE);
		h.tvDate.setVisibility(!isSpam && h.tvDate.getVisibility() != View.GONE ? View.VISIBLE : View.GONE);
		h.tvText.setVisibility(!isSpam && h.tvText.getVisibility() != View.GONE ? View.VISIBLE : View.GONE);
		h.ivImage.setVisibility(!isSpam && h.ivImage.getVisibility() != View.GONE ? View.VISIBLE : View.GONE);
		h.pmwPlayer.setVisibility(!isSpam && h.pmwPlayer.getVisibility() != View.GONE ? View.VISIBLE : View.GONE);
		h.lwLikes.setVisibility(isSpam || h.lwLikes.getVisibility() == View.GONE ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean isEmpty() {
		// Always false, so the list is never treated as empty.
		return false;
	}

	public ImageListener getImageListener() {
		return imageListener;
	}

	public void setImageListener(ImageListener imageListener) {
		this.imageListener = imageListener;
	}

	public OnCommentListener getListener() {
		return listener;
	}

	public void setListener(OnCommentListener listener) {
		this.listener = listener;
	}

	/**
	 * Receives author taps (onProfile) and long-press options on the owner's comments (onOptions).
	 */
	public interface OnCommentListener {
		void onProfile(User user);

		void onOptions(Comment comment);
	}

}
