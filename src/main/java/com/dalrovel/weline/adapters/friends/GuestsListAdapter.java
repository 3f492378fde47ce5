/*
 * Binds guest users into rows with one action button whose label and effect depend on is_friend.
 * For friends and followers it sends a message request; for anyone else it sends an add-friend
 * call to the server. On success the adapter sets is_friend and redraws, which turns the same
 * button into a message button. Profile and message taps need the optional UserListener.
 */
package com.dalrovel.weline.adapters.friends;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.logic.listeners.UserListener;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.SimpleResponse;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.tools.Formatter;

import java.util.List;

import retrofit.client.Response;

public class GuestsListAdapter extends FriendsBaseListAdapter {
	/**
	 * When null, the action button and row taps do nothing, including the add call.
	 */
	private UserListener listener;

	public GuestsListAdapter(Context c, List<User> data, UserListener listener) {
		super(c, data);
		this.listener = listener;
	}

    public GuestsListAdapter(Context c, List<User> data) {
        this(c,data,null);
    }

	/**
	 * A recycled row gets its label and handlers set again on each bind.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder h;

		if (convertView == null) {
			h = new Holder();
			convertView = mInflater.inflate(R.layout.item_guests, null);
			h.ivAvatar = (ImageView) convertView
					.findViewById(R.id.item_guests_iv_avatar);
			h.tvName = (TextView) convertView
					.findViewById(R.id.item_guests_tv_name);
			h.tvInfo = (TextView) convertView
					.findViewById(R.id.item_guests_tv_info);
			h.btnAction = (Button) convertView
					.findViewById(R.id.item_guests_btn_action);

			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}

		// Captured as final for the click handlers below.
		final User current = items.get(position);
		h.tvName.setText(Formatter.author(current.name, current.surname));
		h.tvName.setTextSize(16);
		h.tvInfo.setText(Formatter.info(current.birthday, current.city_name,
				current.country_name));
        // The info text here is size 16, while the sibling adapters use 14.
        h.tvInfo.setTextSize(16);
		setAvatar(current.getAvatarSmall(), h.ivAvatar);
		
		
		// is_friend STATUS_FRIEND or STATUS_FOLLOWER shows the message label. Any other value shows
		// add-to-friends. The click handler below must use the same test.
		if(current.is_friend == User.STATUS_FRIEND || current.is_friend == User.STATUS_FOLLOWER)
		    h.btnAction.setText(R.string.friends_message);
		else
		    h.btnAction.setText(R.string.profile_actions_add_to_friends);
		
		h.btnAction.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(listener != null){
					// Reads is_friend again at click time, so a status changed after binding takes
					// effect.
					if(current.is_friend == User.STATUS_FRIEND || current.is_friend == User.STATUS_FOLLOWER){
						listener.onMessage(current);
					}else{
						// Calls the API directly instead of the inherited add, so doNotify does
						// not run and the row is kept.
						API.getInstance().friends().add(current.uid, new RetrofitTextCallback<SimpleResponse>(){
							
							@Override
							public void onSuccess(SimpleResponse data, Response response) {
								super.onSuccess(data, response);
									// Switching to STATUS_FRIEND makes the redraw show the message
									// label on this row.
									current.is_friend = User.STATUS_FRIEND;
									notifyDataSetChanged();
							}
						});
					}
				}
			}
		});
		
		// Opens the profile only when a listener is set.
		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onProfile(current);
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
		Button btnAction;
	}

}
