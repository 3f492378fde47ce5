/*
 * Shows friends as rows with a message button, and sends taps to an optional UserListener. When
 * allowDeletion is set, a long press opens the inherited confirm-and-remove dialog, which drops
 * the row after the server agrees.
 */
package com.dalrovel.weline.adapters.friends;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.logic.listeners.UserListener;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.tools.Formatter;

import java.util.List;

public class FriendsListAdapter extends FriendsBaseListAdapter {
	private UserListener listener;
    /**
     * Fixed for the life of the adapter. Recycled rows therefore either get a fresh long-press
     * handler on every bind or never had one.
     */
    private boolean allowDeletion=false;

	public FriendsListAdapter(Context c, List<User> data, UserListener listener, boolean allowDeletion) {
		super(c, data);
		this.listener = listener;
        this.allowDeletion=allowDeletion;
	}

    /**
     * Deletion is off with this constructor.
     */
    public FriendsListAdapter(Context c, List<User> data, UserListener listener) {
        this(c,data,listener,false);
    }

	/**
	 * Every bind sets the handlers again, so a recycled row acts on its new user.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder h;

		// The Holder in the view tag saves repeated findViewById calls when a view is reused.
		if (convertView == null) {
			h = new Holder();
			convertView = mInflater.inflate(R.layout.item_friends, null);
			h.ivAvatar = (ImageView) convertView
					.findViewById(R.id.item_friends_iv_avatar);
			h.tvName = (TextView) convertView
					.findViewById(R.id.item_friends_tv_name);
			h.tvInfo = (TextView) convertView
					.findViewById(R.id.item_friends_tv_info);
			h.btnMessage = (Button) convertView
					.findViewById(R.id.item_friends_btn_message);

			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}

		// Final so the handlers below capture this user.
		final User current = items.get(position);
		h.tvName.setText(Formatter.author(current.name, current.surname));
		h.tvName.setTextSize(16);
		h.tvInfo.setText(Formatter.info(current.birthday, current.city_name,
				current.country_name));
		h.tvInfo.setTextSize(14);
		setAvatar(current.getAvatarSmall(), h.ivAvatar);
		
		h.btnMessage.setVisibility(View.VISIBLE);
		h.btnMessage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With a null listener the button does nothing.
				if(listener != null)listener.onMessage(current);
			}
		});

		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onProfile(current);
			}

		});

        if(allowDeletion){
            convertView.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Once the server answers, delete finds the row by indexOf, not by this
                    // position.
                    delete(current, position);
                    // Returning true consumes the long press, so no other long-click handling
                    // follows.
                    return true;
                }
            });

        }

		return convertView;
	}

	public UserListener getListener() {
		return listener;
	}

	/**
	 * The handlers read the field when tapped, so a new listener also applies to rows already
	 * shown.
	 */
	public void setListener(UserListener listener) {
		this.listener = listener;
	}

	private class Holder {
		ImageView ivAvatar;
		TextView tvName;
		TextView tvInfo;
		Button btnMessage;
	}

}
