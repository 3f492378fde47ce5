/*
 * Dialog list of users that shows a rounded avatar and full name in each row; a tap on a row
 * reports that user to pickupListener. Rows are recycled through a Holder tag. Each bind reloads
 * the avatar and name and replaces the click listener for the user at that position.
 */
package com.dalrovel.weline.adapters.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.base.SimpleFilterableListAdapter;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.tools.Formatter;
import com.dalrovel.weline.tools.PicassoLoader;
import com.dalrovel.weline.tools.RoundedTransformation;
import com.squareup.picasso.Transformation;

import java.util.List;

public class GetFriendAdapter extends SimpleFilterableListAdapter<User> {
	/**
	 * Avatar side in pixels, read once per adapter after the superclass constructor has run, so
	 * context is already available.
	 */
	protected int               size    = context.getResources().getDimensionPixelSize(R.dimen.friend_image_size);
	/**
	 * Made from half the avatar side, e.g. 40 for an 80-pixel side, and reused for every row.
	 */
	protected Transformation ts = new RoundedTransformation(size / 2, 0);

	public GetFriendAdapter(Context c, List<User> data) {
		super(c, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Holder h;
		if (convertView == null) {
			h = new Holder();
			// Inflating against parent with attachToRoot false gives the row the parent's layout
			// params without adding it to the list.
			convertView = mInflater.inflate(R.layout.item_friend_simple, parent, false);
			h.ivAvatar = (ImageView) convertView.findViewById(R.id.item_friend_simple_iv_avatar);
			h.tvName = (TextView) convertView.findViewById(R.id.item_friend_simple_tv_name);

			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}

        final User current = items.get(position);

		// The small avatar is loaded at size by size, and the default avatar drawable shows both
		// while loading and on failure.
		PicassoLoader.load(current.getAvatarSmall())
				.resize(size, size)
				.transform(ts)
				.placeholder(R.drawable.ava_default)
				.error(R.drawable.ava_default)
				.into(h.ivAvatar);

		h.tvName.setText(Formatter.author(current.name, current.surname));

        // Replaced on every bind so a reused row reports the user it now shows; with no
        // pickupListener set, it does nothing.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pickupListener != null) {
                    pickupListener.onItemPicked(current);
                }
            }
        });
		return convertView;
	}

	private class Holder {
		ImageView ivAvatar;
		TextView  tvName;
	}
}
