/*
 * Shows a profile's friends as horizontal pages of round avatars in a ViewPager, with a counter
 * tile ahead of the first avatars on page 0, and pulls further friends from the server as the user
 * pages toward the end. getPageListener hands out the listener that the caller registers on the
 * ViewPager. That listener requests the friend type from offset, and friendsResponseCallback
 * appends the chunk, refreshes the pager and moves offset on. instantiateItem and getCount share
 * one layout rule: the tile fills the first slot and every other slot holds one item. On the
 * user's own profile a long press opens a dialog whose only handled choice removes the friend
 * after confirmation.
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
 * Builds on SimplePagerAdapter, which supplies items, context, mInflater and countPerPage; the
 * constructor here fills in countPerPage.
 */
public class ProfileFriendsAdapter extends SimplePagerAdapter<User> {

    public static final String TAG = "ProfileFriendsAdapter";

    /**
     * Server index where the next friend chunk starts; it starts at the preloaded list's size.
     */
    protected int offset = 0;

    protected int chunkSize = 20;

    /**
     * Total friend count from the caller, shown on the tile and checked against offset to tell
     * whether friends are left to fetch.
     */
    protected int all = 0;

    //Profile owner user id
    protected int uid;

    //Whether the profile belongs to the current user
    protected boolean isMy;

    /**
     * Pixel width of one page slot; avatars and the tile are laid out to fill about this much, so
     * screen width / SIZE gives the slots per page.
     */
    public static final int SIZE = Utils.dpToPx(100);

    public static final int MARGIN = Utils.dpToPx(20);

    private Transformation ts;


    private SimpleOnPageListener pageListener = new SimpleOnPageListener() {
        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "page=:" + position + ",all=" + all);
            // Requests more once the selected page nears the end of the loaded items, and only
            // while all > offset. Example: with 4 slots per page and 20 items, page 3 gives 4*4+1
            // = 17, below 20, so no request; page 4 gives 21, so the next chunkSize friends are
            // asked for.
            if ((position + 1) * countPerPage + 1 >= items.size()) {
                if (all > offset) {
                    Log.d(TAG, "loading 20 images from:" + offset);
                    API.getInstance().friends().get(chunkSize,
                            offset,
                            FriendTypes.FRIEND.getType(),
                            uid,
                            null,
                            "",
                            friendsResponseCallback
                    );
                }
            }
        }
    };

    /**
     * On a non-empty OK reply, appends the friends, lets the pager recount pages and advances
     * offset by the number received; any other reply or a failure leaves items and offset
     * unchanged.
     */
    private Callback<FriendsResponse> friendsResponseCallback = new Callback<FriendsResponse>() {
        @Override
        public void success(FriendsResponse friendsResponse, Response response) {
            if (friendsResponse.isOK() && friendsResponse.response != null && friendsResponse.response.size() > 0) {
                addAll(friendsResponse.response);
                notifyDataSetChanged();
                offset += friendsResponse.response.size();
            }

        }

        @Override
        public void failure(RetrofitError retrofitError) {
            retrofitError.printStackTrace();
        }
    };


    private FriendAdapterListener listener;

    /**
     * Dialog labels from R.array.friend_options; only index 0 is handled, as remove.
     */
    private String[] friendOptions;


    /**
     * Host callbacks for a tapped avatar and a tapped counter tile; they are skipped while no
     * listener is set.
     */
    public interface FriendAdapterListener {
        void onFriendClick(User friend);

        void onFriendsList(int uid);

    }


    /**
     * offset begins at data.size() so paging continues after the preloaded friends; countPerPage
     * must be set before the pager first queries the adapter.
     */
    public ProfileFriendsAdapter(Context c, List<User> data, int all, int uid, boolean isMy) {
        super(c, data);
        this.all = all;
        this.uid = uid;
        this.isMy = isMy;
        this.offset = data.size();
        ts = new RoundedTransformation(SIZE / 2, 0);
        countPerPage = Utils.width() / SIZE;

        friendOptions = context.getResources().getStringArray(R.array.friend_options);
    }

    /**
     * Counter tile for page 0 showing the total friend count. It is SIZE - MARGIN/4 wide with a
     * MARGIN/4 left margin, so it fills one slot. On someone else's profile a tap asks the host to
     * open their full friends list.
     */
    private View getInfoView() {
        LinearLayout llInfo = (LinearLayout) mInflater.inflate(R.layout.item_pager_info, null);
        TextView text = (TextView) llInfo.findViewById(R.id.item_blue_circle_tv_text);
        TextView count = (TextView) llInfo.findViewById(R.id.item_blue_circle_tv_count);
        text.setText(R.string.profile_tpl_friends_count);
        count.setText(Formatter.readableCount(all));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(SIZE - MARGIN / 4, SIZE - MARGIN / 4);
        llInfo.setLayoutParams(lp);

        ((LinearLayout.LayoutParams) llInfo.getLayoutParams()).leftMargin = MARGIN / 4;

        if (!isMy) {
            llInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onFriendsList(uid);
                    }
                }
            });
        }
        return llInfo;
    }

    /**
     * Page 0 shows the tile plus items 0 to countPerPage - 2. A page p > 0 shows items from
     * p*countPerPage - 1 up to, but not including, p*countPerPage - 1 + countPerPage. Example with
     * 4 slots: page 0 shows items 0-2, page 1 items 3-6, page 2 items 7-10.
     */
    @Override
    public Object instantiateItem(ViewGroup vp, int position) {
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
     * Horizontal, left-aligned row that holds one page's slots.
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
     * Empty avatar slot, SIZE - MARGIN square with MARGIN/2 margins on both sides, gray until
     * Picasso fills it.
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
     * Walks [start, end) and skips indices past the loaded items, so the last page is left short
     * rather than failing.
     */
    private void addUsers(LinearLayout container, int start, int end) {

        ImageView iv;
        for (int i = start; i < end; i++) {
            if (i < items.size()) {
                iv = getUserView();


                // Final so each listener below keeps its own friend.
                final User current = items.get(i);

                // Loads the small avatar asynchronously, resized and passed through ts, with the
                // default avatar as placeholder and on error.
                PicassoLoader.load(current.getAvatarSmall())
                        .resize(SIZE - MARGIN, SIZE - MARGIN).transform(ts)
                        .placeholder(R.drawable.ava_default)
                        .error(R.drawable.ava_default)
                        .into(iv);

                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onFriendClick(current);
                        }

                    }
                });

                // Only the profile's owner gets the long-press options.
                if (isMy) {
                    iv.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            showFriendOptions(current);
                            return true;
                        }
                    });
                }

                container.addView(iv);
            }

        }
    }

    /**
     * Options dialog for one friend; choosing index 0 opens the remove confirmation, and other
     * indices do nothing.
     */
    private void showFriendOptions(final User friend) {
        AlertDialog.Builder ab = new AlertDialog.Builder(context);
        ab.setTitle("");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, friendOptions);
        ab.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        confirmDeleting(friend);
                        break;
                }
            }
        });

        ab.show();

    }

    /**
     * Sends the remove request only after OK. On success the friend is taken out of items
     * directly, and notifyDataSetChanged makes the pager recount and redraw its pages.
     * RetrofitTextCallback gets the message ids from the two getters.
     */
    private void confirmDeleting(final User friend) {
        AlertDialog.Builder ab = new AlertDialog.Builder(context);
        ab.setTitle(R.string.alert_friends_delete_title);
        ab.setMessage(R.string.alert_friends_delete_msg);

        ab.setPositiveButton(R.string.alert_friends_delete_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                API.getInstance().friends().remove(friend.uid, new RetrofitTextCallback<SimpleResponse>() {
                    @Override
                    public void onSuccess(SimpleResponse data, Response response) {
                        super.onSuccess(data, response);
                        items.remove(friend);
                        notifyDataSetChanged();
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
        });

        ab.setNegativeButton(R.string.alert_friends_delete_cancel, null);

        ab.show();
    }

    /**
     * Slots are super.getCount() plus one for the tile, rounded up to whole pages. Example with 4
     * slots: 10 items make 11 slots, and 11 % 4 = 3, giving 2 + 1 = 3 pages.
     */
    @Override
    public int getCount() {
        int realCount = super.getCount();
        //realCount + 1 (info view)
        return (realCount + 1) % countPerPage == 0 ? (realCount + 1) / countPerPage : (realCount + 1) / countPerPage + 1;
    }

    /**
     * The caller must add this to the ViewPager, since nothing here registers it; without it no
     * later chunk is fetched.
     */
    public ViewPager.OnPageChangeListener getPageListener() {
        return pageListener;
    }

    /**
     * Once replaced, chunk loading happens only if the new listener does its own.
     */
    public void setPageListener(SimpleOnPageListener pageListener) {
        this.pageListener = pageListener;
    }

    public FriendAdapterListener getListener() {
        return listener;
    }

    public void setListener(FriendAdapterListener listener) {
        this.listener = listener;
    }
}
