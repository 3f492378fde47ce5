/*
 * Shows a profile's followers as horizontal pages of round avatars inside a ViewPager, with a
 * counter tile in the first slot of page 0, and fetches more followers in chunks as the user pages
 * forward. The caller attaches the listener from getPageListener to the ViewPager. That listener
 * sends a friends().get request for the follower type starting at offset, and followerCallback
 * appends the result, refreshes the pager and advances offset. instantiateItem maps a page number
 * to a slice of items, shifted by one slot for the tile, and getCount sizes the pager by the same
 * rule. On one's own profile, long-pressing an avatar opens an options dialog that leads, after
 * confirmation, to an add or remove request that drops the follower from the list on success.
 */
package com.dalrovel.weline.adapters.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.adapters.base.SimplePagerAdapter;
import com.dalrovel.weline.enums.FriendTypes;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.SimpleResponse;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.net.model.friends.FriendsResponse;
import com.dalrovel.weline.tools.Formatter;
import com.dalrovel.weline.tools.Notifier;
import com.dalrovel.weline.tools.PicassoLoader;
import com.dalrovel.weline.tools.RoundedTransformation;
import com.dalrovel.weline.tools.Utils;
import com.dalrovel.weline.widgets.SimpleOnPageListener;
import com.squareup.picasso.Transformation;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Relies on SimplePagerAdapter for items, context, mInflater, countPerPage, addAll, remove and the
 * base item count; countPerPage itself is set by the constructor here.
 */
public class ProfileFollowersAdapter extends SimplePagerAdapter<User> {

    public static final String TAG = "ProfileFollowersAdapter";

    /**
     * Index in the server's follower list where the next chunk starts; it begins at the size of
     * the preloaded list and grows by the size of each non-empty chunk.
     */
    protected int offset = 0;

    /**
     * Number of followers asked for per request.
     */
    protected int chunkSize = 20;

    /**
     * Total follower count, shown on the counter tile and compared with offset to decide whether
     * any follower is still unfetched.
     */
    protected int all = 0;

    /**
     * True while a page request is out, so a second page change cannot send the same offset.
     */
    private boolean loading = false;

    //Profile owner user id
    protected int uid;

    //Whether the profile belongs to the current user
    protected boolean isMy;

    /**
     * Pixel width of one slot on a page; avatars and the counter tile are sized and margined to
     * take roughly this width, so the screen width divided by SIZE gives the slots per page.
     */
    public static final int SIZE = Utils.dpToPx(100);

    /**
     * Spacing budget per slot: an avatar gives up MARGIN of the slot width to its side margins,
     * the counter tile only a quarter of it.
     */
    public static final int MARGIN = Utils.dpToPx(20);

    /**
     * Built once in the constructor and reused by every avatar load.
     */
    private Transformation ts;

    /**
     * Labels for the long-press dialog, read from resources; the dialog acts on index 0 as add and
     * index 1 as remove, so the array order must match.
     */
    private String[] followerOptions;

    private SimpleOnPageListener pageListener = new SimpleOnPageListener() {
        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "page=:" + position + ",all=" + all);
            // Loads more when the page after the selected one would reach the end of the loaded
            // items, and only while all > offset. Example: with 3 slots per page and 20 items,
            // page 5 gives 6*3+1 = 19, below 20, so nothing happens; page 6 gives 22 and a request
            // goes out.
            if ((position + 1) * countPerPage + 1 >= items.size()) {
                // offset only moves in the callback, so no second request goes out while one is
                // unfinished.
                if (all > offset && !loading) {
                    Log.d(TAG, "loading 20 images from:" + offset);
                    loading = true;
                    // Asks for chunkSize followers of the profile owner uid from offset; the two
                    // trailing arguments are passed as null and an empty string.
                    API.getInstance().friends().get(chunkSize,
                            offset,
                            FriendTypes.FOLLOWER.getType(),
                            uid,
                            null,
                            "", followerCallback);
                }
            }
        }
    };

    /**
     * Handles the reply to a chunk request; both paths clear loading so a later page change can
     * request again.
     */
    private Callback<FriendsResponse> followerCallback = new Callback<FriendsResponse>() {
        @Override
        public void success(FriendsResponse friendsResponse, Response response) {
            loading = false;
            // An error flag, a null list or an empty list leaves items and offset untouched, so
            // the next qualifying page change asks for the same offset again.
            if (friendsResponse.isOK() && friendsResponse.response != null && friendsResponse.response.size() > 0) {
                addAll(friendsResponse.response);
                // Makes the pager call getCount again and build any new pages.
                notifyDataSetChanged();
                // Advances by what actually arrived, not by chunkSize, so a short last chunk still
                // lines up with the server list.
                offset += friendsResponse.response.size();
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            loading = false;
            retrofitError.printStackTrace();
        }
    };

    /**
     * Callbacks to the host for a tapped avatar and a tapped counter tile; neither fires while no
     * listener is set.
     */
    public interface FollowersAdapterListener {
        void onFollowerClick(User follower);

        void onFollowersList(int uid);
    }

    private FollowersAdapterListener listener;


    /**
     * data is the first batch of followers already loaded, so offset starts at its size and the
     * first paged request continues after it. countPerPage must be set here, before the pager asks
     * for getCount or any page. Example: a 1080 px screen with a SIZE of 300 px gives 3 slots per
     * page.
     */
    public ProfileFollowersAdapter(Context c, List<User> data, int all, int uid, boolean isMy) {
        super(c, data);
        this.all = all;
        this.uid = uid;
        this.isMy = isMy;
        this.offset = data.size();
        ts = new RoundedTransformation(SIZE / 2, 0);
        countPerPage = Utils.width() / SIZE;
        followerOptions = context.getResources().getStringArray(R.array.follower_options);
    }

    /**
     * Builds the counter tile for page 0, showing all in readable form. Its width of SIZE -
     * MARGIN/4 plus a left margin of MARGIN/4 fills one slot. Tapping it asks the host to open the
     * full list, and only on another user's profile.
     */
    private View getInfoView() {
        LinearLayout llInfo = (LinearLayout) mInflater.inflate(R.layout.item_pager_info, null);
        TextView text = (TextView) llInfo.findViewById(R.id.item_blue_circle_tv_text);
        TextView count = (TextView) llInfo.findViewById(R.id.item_blue_circle_tv_count);
        text.setText(R.string.profile_tpl_followers_count);
        count.setText(Formatter.readableCount(all));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(SIZE - MARGIN / 4, SIZE - MARGIN / 4);
        llInfo.setLayoutParams(lp);

        ((LinearLayout.LayoutParams) llInfo.getLayoutParams()).leftMargin = MARGIN / 4;

        if (!isMy) {
            llInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onFollowersList(uid);
                    }
                }
            });
        }
        return llInfo;
    }

    /**
     * Page 0 holds the tile and countPerPage - 1 avatars. Each later page starts one index before
     * position * countPerPage because the tile took a slot. Example with 3 slots: page 0 shows
     * items 0 and 1, page 1 items 2 to 4, page 2 items 5 to 7. The returned container is both the
     * page's key object and the view added to the pager.
     */
    @Override
    public Object instantiateItem(ViewGroup vp, int position) {
        // end is the exclusive end index passed to addUsers.
        int start, end;

        LinearLayout container = getContainerView();

        if (position == 0) {
            View infoView = getInfoView();
            start = 0;
            end = countPerPage + start - 1;

            container.addView(infoView);
            addUsers(container, start, end);

        } else {
            start = position * countPerPage - 1;
            end = start + countPerPage;

            addUsers(container, start, end);
        }

        vp.addView(container);
        return container;
    }

    /**
     * Horizontal row holding one page's slots, left-aligned and vertically centred.
     */
    private LinearLayout getContainerView() {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params);
        return container;
    }

    /**
     * Empty avatar slot, SIZE - MARGIN square with MARGIN/2 on each side, gray until the image
     * arrives.
     */
    private ImageView getUserView() {
        ImageView iv = new ImageView(context);
        iv.setLayoutParams(new LinearLayout.LayoutParams(SIZE - MARGIN, SIZE - MARGIN));
        ((LinearLayout.LayoutParams) iv.getLayoutParams()).leftMargin = MARGIN / 2;
        ((LinearLayout.LayoutParams) iv.getLayoutParams()).rightMargin = MARGIN / 2;
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setBackgroundResource(R.drawable.bg_gray);
        return iv;
    }


    /**
     * Adds one avatar per index in [start, end). Indices at or past items.size() are skipped, so
     * the last page may be only partly filled and no index error occurs.
     */
    private void addUsers(LinearLayout container, int start, int end) {

        ImageView iv;
        for (int i = start; i < end; i++) {
            if (i < items.size()) {
                iv = getUserView();

                // Captured as final so each click listener keeps its own follower.
                final User current = items.get(i);

                // Picasso loads the small avatar asynchronously, resized to the slot and passed
                // through ts, with the default avatar shown while loading and on error.
                PicassoLoader.load(current.getAvatarSmall())
                        .resize(SIZE - MARGIN, SIZE - MARGIN).transform(ts)
                        .placeholder(R.drawable.ava_default)
                        .error(R.drawable.ava_default)
                        .into(iv);

                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onFollowerClick(current);
                        }
                    }
                });

                // Follower options are offered only on the user's own profile.
                if (isMy) {
                    iv.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            showFollowersOptions(current);
                            // Returning true consumes the long press, so the tap listener does not
                            // also fire.
                            return true;
                        }
                    });
                }
                container.addView(iv);
            }
        }
    }


    /**
     * Lists followerOptions in a dialog; choice 0 leads to the add confirmation, choice 1 to the
     * remove confirmation, and any other index does nothing.
     */
    private void showFollowersOptions(final User follower) {
        AlertDialog.Builder ab = new AlertDialog.Builder(context);
        ab.setTitle("");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, followerOptions);
        ab.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        confirmAdding(follower);
                        break;
                    case 1:
                        confirmDeleting(follower);
                        break;
                }
            }
        });

        ab.show();

    }

    /**
     * The add request is sent only after the user presses OK; cancel just closes the dialog.
     */
    private void confirmAdding(final User follower) {
        AlertDialog.Builder ab = new AlertDialog.Builder(context);
        ab.setTitle(R.string.alert_friends_add_title);
        ab.setMessage(R.string.alert_friends_add_msg);
        ab.setPositiveButton(R.string.alert_friends_add_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doAdd(follower);
            }
        });
        ab.setNegativeButton(R.string.alert_friends_add_cancel, null);
        ab.show();
    }

    /**
     * Asks the server to add the follower as a friend. On success it runs super.onSuccess, removes
     * the follower from this adapter and passes the uid to Notifier.eventFriendAdded. The two
     * getters give RetrofitTextCallback its message string ids.
     */
    private void doAdd(final User follower) {
        API.getInstance().friends().add(follower.uid, new RetrofitTextCallback<SimpleResponse>() {
            @Override
            public void onSuccess(SimpleResponse data, Response response) {
                super.onSuccess(data, response);
                remove(follower);
                Notifier.eventFriendAdded(follower.uid);
            }

            @Override
            public int getErrorMessage() {
                return R.string.toast_friend_add_err;
            }

            @Override
            public int getSuccessMessage() {
                return R.string.toast_friend_add_ok;
            }
        });
    }

    /**
     * Same confirm-then-send flow as confirmAdding, for removal.
     */
    private void confirmDeleting(final User follower) {
        AlertDialog.Builder ab = new AlertDialog.Builder(context);
        ab.setTitle(R.string.alert_friends_delete_title);
        ab.setMessage(R.string.alert_friends_delete_msg);

        ab.setPositiveButton(R.string.alert_friends_delete_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                doDelete(follower);

            }
        });

        ab.setNegativeButton(R.string.alert_friends_delete_cancel, null);

        ab.show();
    }

    /**
     * Removes the follower through the friends API; on success it is dropped from this adapter and
     * Notifier.eventFriendRemoved gets its uid.
     */
    private void doDelete(final User follower) {
        API.getInstance().friends().remove(follower.uid, new RetrofitTextCallback<SimpleResponse>() {
            @Override
            public void onSuccess(SimpleResponse data, Response response) {
                super.onSuccess(data, response);
                remove(follower);
                Notifier.eventFriendRemoved(follower.uid);
            }

            @Override
            public int getErrorMessage() {
                return R.string.toast_friend_remove_err;
            }

            @Override
            public int getSuccessMessage() {
                return R.string.toast_friend_remove_ok;
            }
        });
    }

    /**
     * Counts super.getCount() plus one slot for the tile and rounds up to whole pages. Example
     * with 3 slots: 7 items make 8 slots, 8 % 3 = 2, so 8/3 + 1 = 3 pages; 8 items make 9 slots
     * and exactly 3 pages.
     */
    @Override
    public int getCount() {
        int realCount = super.getCount();
        //realCount + 1 (info view)
        return (realCount + 1) % countPerPage == 0 ? (realCount + 1) / countPerPage : (realCount + 1) / countPerPage + 1;
    }

    /**
     * The caller must register this on the ViewPager, since the adapter never attaches it itself;
     * without it no further chunk is requested.
     */
    public ViewPager.OnPageChangeListener getPageListener() {
        return pageListener;
    }

    /**
     * A replacement listener takes over page changes, so chunk loading happens only if it does its
     * own.
     */
    public void setPageListener(SimpleOnPageListener pageListener) {
        this.pageListener = pageListener;
    }

    public FollowersAdapterListener getListener() {
        return listener;
    }

    public void setListener(FollowersAdapterListener listener) {
        this.listener = listener;
    }
}
