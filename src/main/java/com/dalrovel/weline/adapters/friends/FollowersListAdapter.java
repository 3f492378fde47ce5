/*
 * Binds User items into follower rows and wires each row's buttons to friendship calls on the
 * shared API client. How a row looks depends on is_friend, so the handlers change that field and
 * call notifyDataSetChanged instead of editing views directly. Adding goes through the inherited
 * add, which drops the row once the server agrees. Removing the friendship keeps the row and marks
 * the user STATUS_YOUR_FOLLOWER. Profile opens and the long-press dialog go through the optional
 * UserListener.
 */
package com.dalrovel.weline.adapters.friends;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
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

/**
 * Rows for followers. Each row can send a friend request, and when is_friend is
 * STATUS_NOT_CONFIRMED it can also remove the friendship. The row then turns light blue.
 */
public class FollowersListAdapter extends FriendsBaseListAdapter {
    /**
     * Receives profile taps and may be null. When it is null, taps do nothing and the long-press
     * dialog is not offered.
     */
    private UserListener    listener;

    public FollowersListAdapter(Context c, List<User> data, UserListener listener) {
        super(c, data);
        this.listener = listener;
    }

    /**
     * Without a listener, row taps are ignored until setListener is called.
     */
    public FollowersListAdapter(Context c, List<User> data) {
        this(c, data, null);
    }

    /**
     * Rows are recycled, so every listener and visibility is set again on each bind. Otherwise a
     * reused view would act on the user it showed before.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder h;

        // The first inflation caches the child views in a Holder kept as the view tag. Later binds
        // read them back instead of searching again.
        if (convertView == null) {
            h = new Holder();
            convertView = mInflater.inflate(R.layout.item_folowers, null);
            h.ivAvatar = (ImageView) convertView
                    .findViewById(R.id.item_followers_iv_avatar);
            h.tvName = (TextView) convertView
                    .findViewById(R.id.item_followers_tv_name);
            h.tvInfo = (TextView) convertView
                    .findViewById(R.id.item_followers_tv_info);
            h.btnAdd = (ImageButton) convertView
                    .findViewById(R.id.item_followers_btn_add);
            h.btnRemove = (ImageButton) convertView
                    .findViewById(R.id.item_followers_btn_remove);

            convertView.setTag(h);
        } else {
            h = (Holder) convertView.getTag();
        }

        // Captured as final so the click handlers act on this user even after the list scrolls.
        final User current = items.get(position);
        h.tvName.setText(Formatter.author(current.name, current.surname));
        h.tvName.setTextSize(16);
        h.tvInfo.setText(Formatter.info(current.birthday, current.city_name,
                current.country_name));
        h.tvInfo.setTextSize(14);
        setAvatar(current.getAvatarSmall(), h.ivAvatar);

        // The background and the remove button both key off is_friend == STATUS_NOT_CONFIRMED, so
        // changing is_friend and calling notifyDataSetChanged updates both.
        convertView.setBackgroundColor(context.getResources().getColor(
                current.is_friend == User.STATUS_NOT_CONFIRMED ? R.color.light_blue : R.color.white));

        // GONE rather than INVISIBLE, so the button takes no room in rows that can't remove.
        h.btnRemove.setVisibility(current.is_friend == User.STATUS_NOT_CONFIRMED ? View.VISIBLE
                : View.GONE);
        // Unlike the long press, this button calls the server straight away, with no confirmation
        // dialog.
        h.btnRemove.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                API.getInstance().friends()
                        .remove(current.uid, new RetrofitTextCallback<SimpleResponse>() {

                            @Override
                            public void onSuccess(SimpleResponse data, Response response) {
                                super.onSuccess(data, response);
                                // doNotify must run before is_friend changes. It decrements the
                                // friend counter only while is_friend is still STATUS_NOT_CONFIRMED.
                                doNotify(current);
                                // The row stays in the list. On redraw the new status hides the
                                // remove button and sets the background back to white.
                                current.is_friend = User.STATUS_YOUR_FOLLOWER;
                                notifyDataSetChanged();
                            }

                        });
            }
        });

        // Set visible on every bind, since a recycled view keeps its previous state.
        h.btnAdd.setVisibility(View.VISIBLE);
        h.btnAdd.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passing true makes add drop this row after success. add finds the row by
                // indexOf, not by this position.
                add(current, position, true);
            }

        });

        // With a null listener the tap does nothing.
        convertView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onProfile(current);
            }

        });

        convertView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The confirmation dialog opens only for is_friend STATUS_NOT_CONFIRMED with a
                // listener set. Returning false leaves the long press unconsumed.
                if (current.is_friend == User.STATUS_NOT_CONFIRMED && listener != null)
                    deleteNotConfirmed(current, position);
                return false;
            }
        });

        return convertView;
    }

    public UserListener getListener() {
        return listener;
    }

    /**
     * Takes effect on the next tap, even for rows already bound, because the handlers read the
     * field when clicked.
     */
    public void setListener(UserListener listener) {
        this.listener = listener;
    }

    /**
     * View cache for one row, kept in the row's tag.
     */
    private class Holder {
        ImageView   ivAvatar;
        TextView    tvName;
        TextView    tvInfo;
        ImageButton btnRemove;
        ImageButton btnAdd;
    }

}
