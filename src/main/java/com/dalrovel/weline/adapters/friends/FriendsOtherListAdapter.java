/*
 * Binds another user's friends into rows that show either a message button or an add button,
 * chosen from is_friend. Adding goes through the inherited add and keeps the row. Profile and
 * message taps go to the optional UserListener.
 */
package com.dalrovel.weline.adapters.friends;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.logic.listeners.UserListener;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.tools.Formatter;

import java.util.List;

/**
 * Rows for another user's friends. The message button shows when is_friend is STATUS_FRIEND or
 * STATUS_FOLLOWER, as on the guests page, the add button otherwise.
 */
public class FriendsOtherListAdapter extends FriendsBaseListAdapter {
	/**
	 * May be null, which makes the avatar and message taps do nothing.
	 */
	private UserListener listener;


	public FriendsOtherListAdapter(Context c, List<User> data, UserListener listener) {
		super(c, data);
		this.listener = listener;
	}
	
	public FriendsOtherListAdapter(Context c, List<User> data) {
		this(c,data,null);
	}

	/**
	 * Rows are recycled, so both button visibilities and all handlers are set on every bind.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder h;

		if (convertView == null) {
			h = new Holder();
			convertView = mInflater.inflate(R.layout.item_friend_other, null);
			h.ivAvatar = (ImageView) convertView
					.findViewById(R.id.item_friend_other_iv_avatar);
			h.tvName = (TextView) convertView
					.findViewById(R.id.item_friend_other_tv_name);
			h.tvInfo = (TextView) convertView
					.findViewById(R.id.item_friend_other_tv_info);
			h.btnMessage = (Button) convertView
					.findViewById(R.id.item_friend_other_btn_message);
			h.ibAdd = (ImageButton) convertView
					.findViewById(R.id.item_friend_other_btn_add);

			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}

		final User current = items.get(position);
		h.tvName.setText(Formatter.author(current.name, current.surname));
		h.tvName.setTextSize(16);
		// The L suffix makes the product a long, so a birthday near two billion times 1000 does
		// not wrap around as int arithmetic would. Only the city is passed, unlike the adapters
		// that call Formatter.info with the country too.
		h.tvInfo.setText(getInfo(current.birthday * 1000L, current.city_name));
		h.tvInfo.setTextSize(14);
		setAvatar(current.getAvatarSmall(), h.ivAvatar);

		// Only the avatar opens the profile; the row itself has no click handler here.
		h.ivAvatar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onProfile(current);
			}

		});

		// Any other is_friend value counts as not a friend and shows the add button instead.
		boolean isFriend = current.is_friend == User.STATUS_FRIEND || current.is_friend == User.STATUS_FOLLOWER;
		
		h.btnMessage.setVisibility(isFriend ? View.VISIBLE : View.GONE);
		h.btnMessage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onMessage(current);
			}

		});
		
		// The reverse of the message button, so exactly one of the two shows.
		h.ibAdd.setVisibility(isFriend ? View.GONE : View.VISIBLE);
		h.ibAdd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// False keeps the row. This adapter does not change is_friend afterwards, so the
				// row looks the same after success.
				add(current, position, false);
			}
		});

		return convertView;
	}

	public UserListener getListener() {
		return listener;
	}

	public void setListener(UserListener listener) {
		this.listener = listener;
	}

	private class Holder {
		ImageView ivAvatar;
		TextView tvName;
		TextView tvInfo;
		ImageButton ibAdd;
		Button btnMessage;
	}

}
