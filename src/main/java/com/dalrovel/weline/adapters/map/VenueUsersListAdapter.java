/*
 * Binds venue users into the shared friends row layout, showing each user's formatted name, info
 * line and small avatar and handing taps to a UserListener. The Holder keeps each row's child
 * views in the row's tag, so recycled rows skip the lookups. Click handlers read the listener
 * field when they fire rather than when they are bound, so setListener also affects rows already
 * on screen.
 */
package com.dalrovel.weline.adapters.map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.friends.FriendsBaseListAdapter;
import com.dalrovel.weline.logic.listeners.UserListener;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.tools.Formatter;

import java.util.List;

public class VenueUsersListAdapter extends FriendsBaseListAdapter {

    private UserListener listener;
    private boolean allowDeletion = false;

    public VenueUsersListAdapter(Context c, List<User> data, UserListener listener) {
        this(c, data, listener, false);
    }

    public VenueUsersListAdapter(Context c, List<User> data, UserListener listener, boolean allowDeletion) {
        super(c, data);
        this.listener = listener;
        this.allowDeletion = allowDeletion;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Holder h;
        if (convertView == null) {
            h = new Holder();
            convertView = mInflater.inflate(R.layout.item_friends, null);

            h.ivAvatar = (ImageView) convertView.findViewById(R.id.item_friends_iv_avatar);
            h.tvName = (TextView) convertView.findViewById(R.id.item_friends_tv_name);
            h.tvInfo = (TextView) convertView.findViewById(R.id.item_friends_tv_info);
            h.btnMessage = (Button) convertView.findViewById(R.id.item_friends_btn_message);

            convertView.setTag(h);
        } else {
            h = (Holder) convertView.getTag();
        }

        // The handlers below capture this user and position at bind time. They are replaced on
        // every rebind, so a recycled row acts on the user it now shows.
        final User current = items.get(position);

        h.tvName.setText(Formatter.author(current.name, current.surname));
        h.tvName.setTextSize(16);

        h.tvInfo.setText(Formatter.info(current.birthday, current.city_name, current.country_name));
        h.tvInfo.setTextSize(14);

        setAvatar(current.getAvatarSmall(), h.ivAvatar);

        // The message button is hidden only when is_friend equals User.STATUS_YOU, and every other
        // row shows it. Visibility is set on each bind, so a recycled row never keeps the previous
        // user's state.
        h.btnMessage.setVisibility(current.is_friend == User.STATUS_YOU ? View.GONE : View.VISIBLE);
        h.btnMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps on the button or the row do nothing.
                if (listener != null) listener.onMessage(current);
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onProfile(current);
            }
        });

        // allowDeletion is fixed per adapter, so either every row gets this long-click or none do.
        // The delete call uses the position captured when the row was last bound.
        if (allowDeletion) {
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    delete(current, position);
                    return true;
                }
            });
        }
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
        Button btnMessage;
    }
}
