/*
 * Binds recommended users into rows with an add button. A successful add through the inherited
 * method removes the row from the list. Row taps open the profile through the optional
 * UserListener.
 */
package com.dalrovel.weline.adapters.friends;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.logic.listeners.UserListener;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.tools.Formatter;

import java.util.List;

public class RecommendationsListAdapter extends FriendsBaseListAdapter {
	/**
	 * May be null. Row taps are then ignored, but the add button still works.
	 */
	private UserListener listener;

	public RecommendationsListAdapter(Context c, List<User> data, UserListener listener) {
		super(c, data);
		this.listener = listener;
	}

    public RecommendationsListAdapter(Context c, List<User> data) {
        this(c,data,null);
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder h;

		if (convertView == null) {
			h = new Holder();
			// The Holder caches the child views on first inflation and is read back from the tag
			// when a view is reused.
			convertView = mInflater.inflate(R.layout.item_recommendations, null);
			h.ivAvatar = (ImageView) convertView
					.findViewById(R.id.item_recommendations_iv_avatar);
			h.tvName = (TextView) convertView
					.findViewById(R.id.item_recommendations_tv_name);
			h.tvInfo = (TextView) convertView
					.findViewById(R.id.item_recommendations_tv_info);
			h.btnAdd = (ImageButton) convertView
					.findViewById(R.id.item_recommendations_btn_add);

			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}

		// Final so the handlers act on this row's user.
		final User current = items.get(position);
		h.tvName.setText(Formatter.author(current.name, current.surname));
		h.tvName.setTextSize(16);
		h.tvInfo.setText(Formatter.info(current.birthday, current.city_name,
                current.country_name));
        h.tvInfo.setTextSize(14);
		setAvatar(current.getAvatarSmall(), h.ivAvatar);

		// Set on each bind, since a recycled view may carry another state.
		h.btnAdd.setVisibility(View.VISIBLE);
		h.btnAdd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// True removes the row after success. add finds the row by indexOf, not by this
				// position, and first lowers the friend counter if the user was unconfirmed.
				add(current, position,true);
			}
		});

		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(listener != null)listener.onProfile(current);
			}
		});

		return convertView;
	}

	public UserListener getListener() {
		return listener;
	}

	/**
	 * Read at tap time, so a change also reaches rows already shown.
	 */
	public void setListener(UserListener listener) {
		this.listener = listener;
	}

	private class Holder {
		ImageView ivAvatar;
		TextView tvName;
		TextView tvInfo;
		ImageButton btnAdd;
	}

}
