/*
 * Shared base for the friends list adapters. It merges refreshed user lists into the held items
 * and sends the friendship add and remove calls through the API client. On each server success it
 * first calls doNotify, which lowers the friend counter for unconfirmed users. Only then does it
 * change is_friend or drop the row, so the counter sees the status the user had before. Removal
 * asks for confirmation in a dialog, while add runs at once; subclasses build the rows and choose
 * which actions to offer.
 */
package com.dalrovel.weline.adapters.friends;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.base.UserinfoListAdapter;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.FriendshipCallback;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.SimpleResponse;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.tools.NotificationMgr;

import java.util.List;

import retrofit.client.Response;

/**
 * The items, context, inflater and remove come from UserinfoListAdapter.
 */
public class FriendsBaseListAdapter extends UserinfoListAdapter<User> {

    public FriendsBaseListAdapter(Context c, List<User> data) {
        super(c, data);
    }

    /**
     * Returns true only when both lists are non-empty and start with the same uid. The refreshed
     * users then replace their matches in place, and users not already held are not added. For
     * held uids 5 and 7 and new uids 5 and 9, user 5 is replaced, 9 is dropped and the result is
     * true. Any other non-null pair puts data in place as the new items and returns false.
     */
    public boolean updateItems(List<User> data) {
        boolean hasOldItems = false;
        // A null on either side leaves the items as they are, but the list is still redrawn.
        if (items == null || data == null)
            ;
        else if (items.size() > 0 && data.size() > 0 && items.get(0).uid == data.get(0).uid) {
            hasOldItems = true;
            // Compares every new user with every held one, so the time grows with the product of
            // both sizes.
            for (User u : data) {
                for (int i = 0; i < items.size(); i++) {
                    User item = items.get(i);
                    if (item.uid == u.uid)
                        items.set(i, u);
                }
            }
        } else
            items = data;

        // Redraws in every branch, including the null case.
        notifyDataSetChanged();
        return hasOldItems;
    }



    /**
     * After confirmation and server success, the user's row is removed wherever it is by then; the
     * position captured at bind time may have moved.
     */
    protected void delete(final User user, final int position) {
        new AlertDialog.Builder(context).setTitle(R.string.alert_friends_delete_title)
                .setMessage(R.string.alert_friends_delete_msg)
                .setPositiveButton(R.string.alert_friends_delete_ok, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing changes locally until the server answers with success.
                        API.getInstance().friends()
                                .remove(user.uid, new RetrofitTextCallback<SimpleResponse>() {

                                    @Override
                                    public void onSuccess(SimpleResponse data, Response response) {
                                        super.onSuccess(data, response);
                                        // Runs before the removal, while user still holds its old
                                        // is_friend.
                                        doNotify(user);
                                        // Looks the row up again, since the list may have changed
                                        // while the dialog and the request were pending.
                                        remove(items.indexOf(user));
                                    }

                                });

                    }
                }).setNegativeButton(R.string.alert_friends_delete_cancel, null).create().show();
    }


    /**
     * Same dialog, but the row stays: the user is marked is_friend STATUS_YOUR_FOLLOWER and only
     * redrawn.
     */
    protected void deleteNotConfirmed(final User user, final int position) {
        new AlertDialog.Builder(context).setTitle(R.string.alert_friends_delete_title)
                .setMessage(R.string.alert_friends_delete_msg)
                .setPositiveButton(R.string.alert_friends_delete_ok, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        API.getInstance().friends()
                                .remove(user.uid, new RetrofitTextCallback<SimpleResponse>() {

                                    @Override
                                    public void onSuccess(SimpleResponse data, Response response) {
                                        super.onSuccess(data, response);
                                        // Must come before the status change below, or the counter
                                        // would not be lowered.
                                        doNotify(user);
                                        user.is_friend = User.STATUS_YOUR_FOLLOWER;
                                        notifyDataSetChanged(); // just update
                                                                // listview...
                                    }

                                });

                    }
                }).setNegativeButton(R.string.alert_friends_delete_cancel, null).create().show();
    }



    /**
     * With removeFromAdapter false, the row is kept and only the counter may change. Otherwise the
     * user's row is removed wherever it is by then, as another answer may have moved it.
     */
    protected void add(final User user, final int position, final boolean removeFromAdapter) {
        // Runs without confirmation, and position is not used here.
        API.getInstance().friends().add(user.uid, new FriendshipCallback() {

            @Override
            public void onSuccess(SimpleResponse data, Response response) {
                super.onSuccess(data, response);
                // Lowers the counter only if the user was still unconfirmed when the answer
                // arrived.
                doNotify(user);
                if (removeFromAdapter)
                    remove(items.indexOf(user));
            }
        });
    }

    /**
     * Decrements only when is_friend is STATUS_NOT_CONFIRMED at call time, so callers must call
     * this before altering is_friend.
     */
    protected void doNotify(User current) {
        // Any other status leaves the counter as it is.
        if (current.is_friend == User.STATUS_NOT_CONFIRMED) {
            NotificationMgr.decreaseFriends();
        }
    }
}
