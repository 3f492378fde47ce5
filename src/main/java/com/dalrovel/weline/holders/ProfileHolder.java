/*
 * Shows one user's profile in a header view and carries out the actions offered there. initUI
 * finds and wires the views and must run first; fill or updateData then copies a FullUserData into
 * them, builds the pagers for friends, followers, gifts and images, and attaches the posts list
 * below the header through an endless adapter. Whether the profile belongs to the uid stored in
 * PrefStorage (isMy) decides editing, coins, the actions row and the image options. Clicks either
 * start server calls, whose callbacks change both the user object and the views on success, or go
 * out through listener interfaces the host sets. Photos picked through PhotoMgr come back to
 * onPhotoProcessed, which starts an upload that adds the image to the pager and can make it the
 * avatar.
 */
package com.dalrovel.weline.holders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.WelineApp;
import com.dalrovel.weline.adapters.posts.PostsListAdapter;
import com.dalrovel.weline.adapters.profile.ImagesAdapter;
import com.dalrovel.weline.adapters.profile.ProfileEndlessAdapter;
import com.dalrovel.weline.adapters.profile.ProfileFollowersAdapter;
import com.dalrovel.weline.adapters.profile.ProfileFriendsAdapter;
import com.dalrovel.weline.adapters.profile.ProfileGiftsAdapter;
import com.dalrovel.weline.base.BaseActivity;
import com.dalrovel.weline.dialogs.UserGiftDialog;
import com.dalrovel.weline.logic.listeners.PostListener;
import com.dalrovel.weline.logic.listeners.PurchasesListener;
import com.dalrovel.weline.logic.listeners.UserListener;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.ImageRemoveCallback;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.SimpleResponse;
import com.dalrovel.weline.net.model.common.Audio;
import com.dalrovel.weline.net.model.common.Gift;
import com.dalrovel.weline.net.model.common.Image;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.net.model.images.ImageAddResponse;
import com.dalrovel.weline.net.model.profile.FullUserData;
import com.dalrovel.weline.net.model.profile.UserSocials;
import com.dalrovel.weline.net.tasks.ProgressUploadTask;
import com.dalrovel.weline.player.PlayerControls;
import com.dalrovel.weline.player.TrackList;
import com.dalrovel.weline.tools.Formatter;
import com.dalrovel.weline.tools.Notifier;
import com.dalrovel.weline.tools.PhotoMgr;
import com.dalrovel.weline.tools.PrefStorage;
import com.dalrovel.weline.tools.ProfileMgr;
import com.dalrovel.weline.tools.SDUtils;
import com.dalrovel.weline.tools.Utils;
import com.dalrovel.weline.widgets.AvatarView;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

/**
 * One instance serves one header view and dispatches clicks from every wired view in onClick by
 * view id. Its state is only valid for the last data passed to fill or updateData.
 */
public class ProfileHolder implements View.OnClickListener, PhotoMgr.OnPhotoListener {
    /**
     * Supplies resources, dialogs and the fragment manager, and is the context for adapters and
     * tasks.
     */
    private BaseActivity act;
    private PhotoMgr photoMgr;

    /**
     * All four listeners are optional. Each direct call to one is guarded by a null check, so a
     * host that sets none gets a header whose navigation clicks do nothing.
     */
    private UserListener userListener;
    private ProfileListener listener;
    private PurchasesListener purchasesListener;
    private PostListener postListener;

    private ImageButton ibVk;
    private ImageButton ibTw;
    private ImageButton ibIns;
    private ImageButton ibFb;
    private ImageButton ibEdit;

    private View profilePanelMoneySocials;
    private RelativeLayout rlContent;
    private AvatarView avAvatar;
    private ViewPager vpImages;
    private ViewPager vpFriends;
    private ViewPager vpGifts;
    private ViewPager vpFollowers;
    private TitlePageIndicator vpiImages;
    private TextView tvStatus;
    private TextView tvRating;
    private TextView tvCoinsLabel;
    private TextView tvCoins;

    private TextView tvName;
    private TextView tvInfo;
    private TextView tvBio;
    private TextView tvIncome;
    private TextView tvAudio;
    private TextView tvPhone;
    private TextView tvCar;

    private TextView tvAbout;
    private TextView tvPosts;

    private Button btnChat;
    private Button btnFriendship;
    private Button btnBlock;
    private Button btnAddImage;
    private Button btnNewPost;

    private LinearLayout llActions;
    private LinearLayout llAbout;

    private View header;

    /**
     * The shown profile, held by reference. setupAvatar, setLastAudio and changeFriendStatus
     * change it in place.
     */
    private FullUserData user;
    /**
     * A copy of user.uid for server calls and adapters; it stays 0 until the first updateData.
     */
    private int uid = 0;
    /**
     * True when the shown uid equals the uid stored in PrefStorage; false until updateData runs.
     * It gates the edit button, coins, actions row, add buttons, image options and status editing.
     */
    private boolean isMy = false;
    /**
     * Read from data.block == 1 and flipped locally by BlockCallback once the server call
     * succeeds.
     */
    private boolean isBlocked = false;
    /**
     * Fixed at construction; its only use is making rlContent clickable in initUI.
     */
    private boolean isMap = false;
    /**
     * Set on each fill. It makes the header background transparent and hides an empty status with
     * GONE instead of INVISIBLE.
     */
    private boolean fromMap = false;

    /**
     * Stays null for a profile with no images until an upload creates it. onClick checks it for
     * null before using it.
     */
    private ImagesAdapter imagesAdapter;
    /**
     * Built on each fill; updateData only refreshes it when it already exists.
     */
    private PostsListAdapter postAdapter;

    /**
     * Both colors are resolved once here, so later code does not read resources again.
     */
    private int colorTransparent;
    private int colorWhite;

    /**
     * PhotoMgr.getInstance receives this holder as its OnPhotoListener, so processed photos come
     * back through onPhotoProcessed.
     */
    public ProfileHolder(BaseActivity act, boolean isMap) {
        this.act = act;
        this.isMap = isMap;
        photoMgr = PhotoMgr.getInstance(act, this);
        colorTransparent = act.getResources().getColor(R.color.transparent);
        colorWhite = act.getResources().getColor(R.color.white);
    }

    /**
     * Must be called before fill or updateData, because header is only set here and updateData
     * calls header.findViewById. It returns the same view it was given.
     */
    public View initUI(View v) {
        tvPosts = (TextView) v.findViewById(R.id.user_news_title);

        rlContent = (RelativeLayout) v.findViewById(R.id.profile_rl_content);
        rlContent.setClickable(isMap);

        tvStatus = (TextView) v.findViewById(R.id.profile_tv_status);
        avAvatar = (AvatarView) v.findViewById(R.id.profile_info_avatar);
        avAvatar.setOnClickListener(this);

        ibEdit = (ImageButton) v.findViewById(R.id.profile_btn_edit);
        ibEdit.setOnClickListener(this);

        tvRating = (TextView) v.findViewById(R.id.profile_info_rating);
        tvRating.setOnClickListener(this);

        tvCoinsLabel = (TextView) v.findViewById(R.id.profile_info_label_coins_txt);
        tvCoins = (TextView) v.findViewById(R.id.profile_info_coins_txt);
        tvCoins.setOnClickListener(this);

        tvName = (TextView) v.findViewById(R.id.profile_tv_name);
        tvInfo = (TextView) v.findViewById(R.id.profile_tv_info);
        tvBio = (TextView) v.findViewById(R.id.profile_tv_bio);

        tvIncome = (TextView) v.findViewById(R.id.profile_tv_income);
        tvCar = (TextView) v.findViewById(R.id.profile_tv_car);
        tvAudio = (TextView) v.findViewById(R.id.profile_tv_audio);
        tvPhone = (TextView) v.findViewById(R.id.profile_tv_phone);

        ibIns = (ImageButton) v.findViewById(R.id.profile_ib_instagram);
        ibIns.setOnClickListener(this);

        ibTw = (ImageButton) v.findViewById(R.id.profile_ib_twitter);
        ibTw.setOnClickListener(this);

        ibVk = (ImageButton) v.findViewById(R.id.profile_ib_vk);
        ibVk.setOnClickListener(this);

        ibFb = (ImageButton) v.findViewById(R.id.profile_ib_facebook);
        ibFb.setOnClickListener(this);

        llActions = (LinearLayout) v.findViewById(R.id.profile_ll_actions);

        btnChat = (Button) v.findViewById(R.id.profile_btn_write);
        btnChat.setOnClickListener(this);

        btnFriendship = (Button) v.findViewById(R.id.profile_btn_friendship);
        btnFriendship.setOnClickListener(this);

        btnBlock = (Button) v.findViewById(R.id.profile_btn_block);
        btnBlock.setOnClickListener(this);

        vpFriends = (ViewPager) v.findViewById(R.id.profile_vp_friends);
        vpFollowers = (ViewPager) v.findViewById(R.id.profile_vp_followers);
        vpGifts = (ViewPager) v.findViewById(R.id.profile_vp_gifts);
        vpImages = (ViewPager) v.findViewById(R.id.profile_vp_images);
        vpiImages = (TitlePageIndicator) v.findViewById(R.id.profile_vpi_images);

        btnAddImage = (Button) v.findViewById(R.id.profile_btn_add_image);
        btnAddImage.setOnClickListener(this);

        // On a first call isMy is still false, so the row is visible until setActions in
        // updateData hides it for the own profile.
        llActions.setVisibility(isMy ? View.GONE : View.VISIBLE);

        llAbout = (LinearLayout) v.findViewById(R.id.profile_ll_about);
        tvAbout = (TextView) v.findViewById(R.id.profile_tv_about);

        btnNewPost = (Button) v.findViewById(R.id.profile_btn_add_news);
        btnNewPost.setOnClickListener(this);

        profilePanelMoneySocials = v.findViewById(R.id.profile_panel_money_socials);

        // The root is kept so that updateData, fill and getInfoHeight can reach it.
        header = v;

        return v;
    }

    /**
     * Null data is ignored and the previous state is kept. updateData runs before the posts
     * adapter is rebuilt, so on the first fill its post refresh is skipped and the new adapter is
     * built from data.posts directly. On later fills the old adapter is refreshed and then
     * replaced.
     */
    public void fill(FullUserData data, ListView container, boolean fromMap) {
        if (data != null) {
            this.fromMap = fromMap;
            updateData(data);

            postAdapter = new PostsListAdapter(act, data.posts, postListener);
            // The posts adapter is wrapped in ProfileEndlessAdapter together with the profile uid,
            // and the list shows the wrapper.
            container.setAdapter(new ProfileEndlessAdapter(act, postAdapter, data.uid));

            // Only the fromMap case changes the background; otherwise it is left as it was.
            if (fromMap && header != null) {
                header.setBackgroundColor(colorTransparent);
            }
        }
    }

    /**
     * Public, so a host can refresh an already filled header. isMy and isBlocked are set first
     * because setStatus, setAvatar, setCoins, setActions and the pager setters all read them.
     */
    public void updateData(FullUserData data) {
        if (data != null) {
            user = data;
            uid = data.uid;
            // For example, if the stored uid is 42 and data.uid is 42, the header is set up as the
            // own profile; if data.uid is 7, it is set up for another user.
            isMy = (user.uid == PrefStorage.getInstance(act).getUserUid());
            if (isMy) {
                // The own profile's data is handed to ProfileMgr each time it is shown.
                ProfileMgr.set(user);
            }
            isBlocked = (data.block == 1);

            // For another user's profile, the edit button and its line are hidden and the posts
            // title switches to the other-user text.
            if (!isMy) {
                setVisible(ibEdit, false);
                setVisible(header.findViewById(R.id.profile_edit_line), false);
                setText(tvPosts, R.string.profile_user_news);
            }

            // The null status is replaced inside data itself, so later readers of user.status see
            // "" rather than null.
            if (data.status == null) data.status = "";
            setStatus(data.status);

            setAvatar(data.getAvatarSmall());
            setText(tvRating, Formatter.string(data.rating));
            setCoins(data.coins);

            setText(tvName, Formatter.name(data.name, data.surname));
            setShortInfo(data.birthday, data.city_name, data.country_name);
            setBio(data.growth, data.weight, data.isUnknown(), data.isMale());
            setIncome(data.income != null ? data.income : 0);   // not sent when unknown
            setLastAudio(data.last_audio);

            setPhone(data.phone_model);
            setAuto(data.auto_model, data.auto_speed);

            setSocials(data.socials);

            // For another user with no social links the whole money and socials panel is hidden.
            // For the own profile it keeps whatever visibility the layout gave it.
            if (!isMy && (data.socials == null || !data.socials.isSocials())) {
                setVisible(profilePanelMoneySocials, false);
            }

            setActions(data.is_friend);

            setFriends(data.friends, data.friends_count);
            setFollowers(data.followers, data.followers_count);
            setGifts(data.gifts, data.gifts_count);
            setImages(data.images, data.images_count);

            // The add-image and new-post buttons appear only on the own profile.
            setVisible(btnAddImage, isMy);

            setText(tvAbout, Formatter.capitalizedString(data.about_me));
            // The about block is hidden when about_me is null or empty, even though its text is
            // still set.
            setVisible(llAbout, !TextUtils.isEmpty(data.about_me));
            setVisible(btnNewPost, isMy);

            // This is skipped before the first fill, when there is no adapter yet.
            if (postAdapter != null && data.posts != null) {
                postAdapter.updateItems(data.posts);
            }
        }
    }

    /**
     * The dialog offers one line of at most 50 characters. OK passes the raw text, which may be
     * empty, to changeStatus. Both buttons hide the keyboard using the input's window token.
     */
    private void showStatusDialog(final String status) {
        AlertDialog.Builder alert = new AlertDialog.Builder(act);
        alert.setIcon(R.drawable.ic_weline);
        alert.setTitle(R.string.alert_status_title);

        final EditText input = new EditText(act);
        input.setSingleLine(true);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // A null or empty status starts the field empty.
        input.setText(TextUtils.isEmpty(status) ? "" : status);

        alert.setView(input);
        alert.setCancelable(true);

        alert.setPositiveButton(R.string.alert_status_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String newStatus = input.getText().toString();

                changeStatus(newStatus);

                Utils.hideKeyboard(act, input.getWindowToken());
            }
        });
        alert.setNegativeButton(R.string.alert_status_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Utils.hideKeyboard(act, input.getWindowToken());
            }
        });

        alert.show();
    }

    /**
     * The label is updated only after the server reports success, so a failed call leaves the old
     * text. user.status is not changed here.
     */
    private void changeStatus(final String newStatus) {
        API.getInstance().profile().updateStatus(newStatus, new RetrofitTextCallback<SimpleResponse>() {
            @Override
            public int getSuccessMessage() {
                return R.string.toast_user_status_update_ok;
            }

            @Override
            public int getErrorMessage() {
                return R.string.toast_user_status_update_err;
            }

            @Override
            public void onSuccess(SimpleResponse data, Response response) {
                super.onSuccess(data, response);
                setText(tvStatus, newStatus);
            }
        });
    }

    /**
     * The click listener is replaced on each call. The owner gets the edit dialog prefilled with
     * this status, and any other user's tap goes to userListener.onLocation.
     */
    private void setStatus(final String status) {
        tvStatus.setText(Formatter.string(status));

        // For example, another user with an empty status seen from the map gets GONE, which
        // removes the row. On a normal profile the same status gets INVISIBLE, which keeps the
        // row's height. The owner's status is always VISIBLE, so it can be tapped to edit.
        int emptyVisibility = fromMap ? View.GONE : View.INVISIBLE;
        tvStatus.setVisibility(isMy || !TextUtils.isEmpty(status) ? View.VISIBLE : emptyVisibility);

        tvStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMy) {
                    showStatusDialog(status);
                } else {
                    if (userListener != null) {
                        userListener.onLocation(user);
                    }
                }
            }
        });
    }

    /**
     * A non-null avatar is written into user before AvatarView.setUser reads it. Null leaves user
     * unchanged and only re-applies it to the view and its background; the owner gets the blue
     * circle background, others a transparent one.
     */
    private void setAvatar(String avatar) {
        if (avatar != null) {
            user.setAvatarSmall(avatar);
        }

        if (avAvatar != null) {
            avAvatar.setUser(user);
            if (isMy) {
                avAvatar.setBackgroundResource(R.drawable.avatar_circle_blue);
            } else {
                avAvatar.setBackgroundColor(colorTransparent);
            }
        }
    }

    /**
     * Public and null-safe: a null image makes no call. On success the avatar id and both image
     * URLs are stored in user before the view is refreshed. The success message id is 0 here,
     * while the error message is a string resource.
     */
    public void setupAvatar(final Image image) {
        if (image != null) {
            API.getInstance().images().setAvatar(image.image_id, new RetrofitTextCallback<SimpleResponse>() {
                @Override
                public int getSuccessMessage() {
                    return 0;
                }

                @Override
                public int getErrorMessage() {
                    return R.string.toast_user_avatar_update_err;
                }

                @Override
                public void onSuccess(SimpleResponse data, Response response) {
                    super.onSuccess(data, response);

                    user.avatar_id = image.image_id;
                    user.setAvatarSmall(image.image_small);
                    user.setAvatar(image.image);

                    setAvatar(image.image_small);
                }
            });

        }
    }

    /**
     * Birthday, city and country are combined into one line by Formatter.info.
     */
    private void setShortInfo(long birthday, String city, String country) {
        setText(tvInfo, Formatter.info(birthday, city, country));
    }

    private void setBio(int growth, int weight, boolean isUnknown, boolean isMale) {
        setText(tvBio, Formatter.bio(growth, weight, isUnknown, isMale));
    }

    /**
     * Receives 0 when the income was not sent. When Formatter.income returns an empty string, the
     * "none" resource is shown instead.
     */
    private void setIncome(int income) {
        String value = Formatter.income(income);

        if (!TextUtils.isEmpty(value)) {
            setText(tvIncome, value);
        } else {
            setText(tvIncome, R.string.none);
        }
    }

    /**
     * Public so the host can show a newer track. A non-null audio is stored in user and makes
     * tvAudio clickable, which leads to playLastAudio through onClick.
     */
    public void setLastAudio(Audio audio) {
        if (audio != null) {
            user.last_audio = audio;
            setText(tvAudio, Formatter.capitalizedString(audio.name));
            setListener(tvAudio, this);
        } else {
            setText(tvAudio, R.string.none);
        }
    }

    /**
     * A null or empty model falls back to WelineApp.getDeviceName() instead of the "none" text.
     */
    private void setPhone(String model) {
        setText(tvPhone, TextUtils.isEmpty(model) ? WelineApp.getDeviceName() : Formatter.string(model));
    }

    /**
     * Both model and speed must be non-empty; if either one is missing, the whole line shows
     * "none".
     */
    private void setAuto(String model, String speed) {
        boolean ok = !(TextUtils.isEmpty(model) || TextUtils.isEmpty(speed));

        if (ok) {
            setText(tvCar, Formatter.auto(model, speed));
        } else {
            setText(tvCar, R.string.none);
        }
    }

    /**
     * For another user, the label and value become INVISIBLE rather than GONE, so they keep their
     * space in the layout.
     */
    private void setCoins(int count) {
        if (isMy) {
            setText(tvCoins, Formatter.string(count));
        } else {
            setHiding(tvCoinsLabel, true);
            setHiding(tvCoins, true);
        }
    }

    /**
     * Each button shows only when its link is non-null; null socials hides all four. onClick later
     * reads the same fields to pass the link to the listener.
     */
    private void setSocials(UserSocials socials) {
        setVisible(ibIns, socials != null && socials.instagram != null);
        setVisible(ibTw, socials != null && socials.twitter != null);
        setVisible(ibVk, socials != null && socials.vk != null);
        setVisible(ibFb, socials != null && socials.facebook != null);
    }

    /**
     * Not a friend, not confirmed and your follower offer "add"; any other value than those and
     * friend or follower leaves the button text unchanged.
     */
    private void setActions(int friend) {
        // This is where the actions row shown by initUI is hidden for the own profile.
        setVisible(llActions, !isMy);

        setListener(llActions, null);

        switch (friend) {
            case User.STATUS_NOT_FRIEND:
            case User.STATUS_NOT_CONFIRMED:
            case User.STATUS_YOUR_FOLLOWER: setText(btnFriendship, R.string.profile_label_friendship_add); break;
            case User.STATUS_FRIEND: setText(btnFriendship, R.string.profile_label_friendship_friend); break;
            case User.STATUS_FOLLOWER: setText(btnFriendship, R.string.profile_label_friendship_follower); break;
        }

        // The block button text follows isBlocked; BlockCallback sets it again after each toggle.
        setText(btnBlock, isBlocked ? R.string.profile_actions_blocked : R.string.profile_actions_block);
    }

    /**
     * The positive button sends the remove request with the shared removeCallback. The negative
     * button has no listener, so it only closes the dialog.
     */
    private void confirmDeleting(final int uid) {
        AlertDialog.Builder ab = new AlertDialog.Builder(act);
        ab.setTitle(R.string.alert_friends_delete_title);
        ab.setMessage(R.string.alert_friends_delete_msg);
        ab.setPositiveButton(R.string.alert_friends_delete_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                API.getInstance().friends().remove(uid, removeCallback);
            }
        });
        ab.setNegativeButton(R.string.alert_friends_delete_cancel, null);

        ab.show();
    }

    /**
     * Not a friend, not confirmed and your follower send a friend request. Friend and follower ask
     * for confirmation, then remove. Other values do nothing.
     */
    private void actionFriendship() {
        switch (user.is_friend) {
            case User.STATUS_NOT_FRIEND:
            case User.STATUS_NOT_CONFIRMED:
            case User.STATUS_YOUR_FOLLOWER:
                API.getInstance().friends().add(uid, addCallback);
                break;
            case User.STATUS_FRIEND:
                confirmDeleting(uid);
                break;
            case User.STATUS_FOLLOWER:
                confirmDeleting(uid);
                break;
        }
    }

    /**
     * One callback instance is reused for every add request. changeFriendStatus reads
     * user.is_friend when the response arrives, not when the request was sent.
     */
    private RetrofitTextCallback<SimpleResponse> addCallback = new RetrofitTextCallback<SimpleResponse>() {
        @Override
        public int getErrorMessage() {
            return R.string.toast_friendship_send_err;
        }

        @Override
        public int getSuccessMessage() {
            return R.string.toast_friendship_send_ok;
        }

        @Override
        public void onSuccess(SimpleResponse data, Response response) {
            super.onSuccess(data, response);
            changeFriendStatus();
        }
    };

    /**
     * Like addCallback, it is reused for every remove request and ends in changeFriendStatus on
     * success.
     */
    private RetrofitTextCallback<SimpleResponse> removeCallback = new RetrofitTextCallback<SimpleResponse>() {
        @Override
        public int getErrorMessage() {
            return R.string.toast_friend_remove_err;
        }

        @Override
        public int getSuccessMessage() {
            return R.string.toast_friend_remove_ok;
        }

        @Override
        public void onSuccess(SimpleResponse data, Response response) {
            super.onSuccess(data, response);
            changeFriendStatus();
        }
    };

    /**
     * Shared by the add and remove callbacks. It moves the local state to match the request that
     * just succeeded: not a friend becomes follower (request sent), not confirmed or your follower
     * becomes friend, friend or follower becomes not a friend (removed).
     * Other values are left alone.
     */
    private void changeFriendStatus() {
        switch (user.is_friend) {
            case User.STATUS_NOT_FRIEND:
                setText(btnFriendship, R.string.profile_label_friendship_follower);
                user.is_friend = User.STATUS_FOLLOWER;
                break;
            case User.STATUS_NOT_CONFIRMED:
            case User.STATUS_YOUR_FOLLOWER:
                setText(btnFriendship, R.string.profile_label_friendship_friend);
                user.is_friend = User.STATUS_FRIEND;
                break;
            case User.STATUS_FRIEND:
            case User.STATUS_FOLLOWER:
                setText(btnFriendship, R.string.profile_label_friendship_add);
                user.is_friend = User.STATUS_NOT_FRIEND;
                break;
        }
    }

    /**
     * The pager is shown only when the total count is above 0. The list may hold fewer users than
     * all, and the adapter gets both. Tapping a friend opens that profile through userListener,
     * and the list action passes the uid to listener.onFriends.
     */
    private void setFriends(List<User> friends, int all) {
        if (isOk(vpFriends)) {
            if (all > 0) {
                ProfileFriendsAdapter profileFriendsAdapter = new ProfileFriendsAdapter(act, friends, all, uid, isMy);
                profileFriendsAdapter.setListener(new ProfileFriendsAdapter.FriendAdapterListener() {
                    @Override
                    public void onFriendClick(User friend) {
                        if (userListener != null) {
                            userListener.onProfile(friend);
                        }
                    }

                    @Override
                    public void onFriendsList(int uid) {
                        if (listener != null) {
                            listener.onFriends(uid);
                        }
                    }
                });
                // The adapter's page listener is set on the pager before the adapter itself.
                vpFriends.setOnPageChangeListener(profileFriendsAdapter.getPageListener());
                vpFriends.setAdapter(profileFriendsAdapter);
                // The negative margin is the screen width modulo the page size. For example, a
                // width of 1080 and a SIZE of 100 leave 80, so pages are drawn with a margin of
                // -80.
                int margin = Utils.width() % ProfileFriendsAdapter.SIZE;
                vpFriends.setPageMargin(-margin);
            } else {
                vpFriends.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Follows the same rules as setFriends: hidden at a total of 0, a profile click goes to
     * userListener, and the list action goes to listener.onFollowers.
     */
    private void setFollowers(List<User> followers, int all) {
        if (isOk(vpFollowers)) {
            if (all > 0) {
                ProfileFollowersAdapter profileFollowersAdapter = new ProfileFollowersAdapter(act, followers, all, uid, isMy);
                profileFollowersAdapter.setListener(new ProfileFollowersAdapter.FollowersAdapterListener() {
                    @Override
                    public void onFollowerClick(User follower) {
                        if (userListener != null) {
                            userListener.onProfile(follower);
                        }
                    }

                    @Override
                    public void onFollowersList(int uid) {
                        if (listener != null) {
                            listener.onFollowers(uid);
                        }
                    }
                });
                vpFollowers.setOnPageChangeListener(profileFollowersAdapter.getPageListener());
                vpFollowers.setAdapter(profileFollowersAdapter);
                // The remainder is taken against ProfileFriendsAdapter.SIZE, the same constant the
                // friends pager uses.
                int margin = Utils.width() % ProfileFriendsAdapter.SIZE;
                vpFollowers.setPageMargin(-margin);
            } else {
                vpFollowers.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The pager is hidden only when the own profile has no gifts. For another user it stays even
     * at a count of 0, so its send-gift callback remains reachable and goes to listener.onGifts
     * with the whole user.
     */
    private void setGifts(List<Gift> gifts, int all) {
        if (isOk(vpGifts)) {
            if (all <= 0 && isMy) {
                vpGifts.setVisibility(View.GONE);
            } else {
                ProfileGiftsAdapter profileGiftsAdapter = new ProfileGiftsAdapter(act, gifts, all, uid, isMy);
                profileGiftsAdapter.setListener(new ProfileGiftsAdapter.GiftAdapterListener() {
                    @Override
                    public void onGift(Gift gift) {
                        // A tapped gift opens UserGiftDialog, and userListener is passed on as is,
                        // even when it is null.
                        UserGiftDialog.newInstance(gift)
                                .listener(userListener)
                                .show(act.getSupportFragmentManager(), UserGiftDialog.TAG);
                    }

                    @Override
                    public void onSendGift() {
                        if (listener != null) {
                            listener.onGifts(user);
                        }
                    }
                });
                vpGifts.setOnPageChangeListener(profileGiftsAdapter.getPageListener());
                vpGifts.setAdapter(profileGiftsAdapter);
                int margin = Utils.width() % ProfileGiftsAdapter.SIZE;
                vpGifts.setPageMargin(-margin);
            }
        }
    }

    /**
     * Images are shown three per page when the total is above 0. A tap opens the gallery at that
     * position. A long tap gives the owner the options dialog, and anyone else a save dialog for
     * the full-size image URL.
     */
    private void setImages(List<Image> images, int all) {
        if (isOk(vpImages)) {
            if (all > 0) {
                imagesAdapter = new ImagesAdapter(act, images, all, uid, isMy);
                imagesAdapter.setCountPerPage(3);
                imagesAdapter.setListener(new ImagesAdapter.ImageAdapterListener() {
                    @Override
                    public void onImageClick(Image image, int position) {
                        moveToGallery(position);
                    }

                    @Override
                    public void onImageLongClick(final Image image) {
                        if (isMy) {
                            showImageOptions(image);
                        } else {
                            Utils.showSaveDialog(act, image.image);
                        }
                    }
                });

                setupImages();
            } else {
                vpImages.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shared by setImages and UploadImageTask, so an upload can rebuild the pager. Its margin,
     * height and adapter are reset, and it is hidden whenever the adapter reports no items.
     */
    private void setupImages() {
        if (vpImages != null) {
            vpImages.setPageMargin(-ImagesAdapter.WIDTH_OFFSET);
            vpImages.getLayoutParams().height = ImagesAdapter.SIZE_IMAGE;
            vpImages.requestLayout();

            vpImages.setAdapter(imagesAdapter);
            vpImages.setVisibility(imagesAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);

            // The indicator takes the pager's page listener over and passes page changes on to
            // its own listener, so the adapter's loading of more images is set there.
            vpiImages.setViewPager(vpImages);
            vpiImages.setOnPageChangeListener(imagesAdapter.getPageListener());
            vpiImages.setTextColor(act.getResources().getColor(R.color.gray2));
            vpiImages.setFooterIndicatorHeight(0);
            vpiImages.setBackgroundColor(act.getResources().getColor(R.color.transparent));
            // The indicator is configured but kept GONE, so only the pager is visible.
            vpiImages.setVisibility(View.GONE);
        }
    }

    /**
     * The choices come from R.array.image_options, and which indexes 0, 1 and 2 to remove, set as
     * avatar and save. Reordering that array changes which action each row runs.
     */
    private void showImageOptions(final Image image) {
        AlertDialog.Builder ab = new AlertDialog.Builder(act);
        ab.setTitle("");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(act, android.R.layout.simple_list_item_1, act.getResources().getStringArray(R.array.image_options));
        ab.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: // remove
                        // The image leaves the adapter only when onComplete reports success.
                        // onSuccess also calls setAvatar(null), which re-applies the unchanged
                        // user to the avatar view.
                        API.getInstance().images().remove(image.image_id, new ImageRemoveCallback() {
                            @Override
                            public int getSuccessMessage() {
                                return 0;
                            }

                            @Override
                            protected void onComplete(boolean success) {
                                super.onComplete(success);

                                if (success) {
                                    imagesAdapter.removeImage(image);
                                }
                            }

                            @Override
                            public void onSuccess(SimpleResponse data, Response response) {
                                super.onSuccess(data, response);

                                setAvatar(null);
                            }
                        });
                        break;
                    case 1: // avatar
                        setupAvatar(image);
                        break;
                    case 2: // save
                        saveImage(image);
                        break;
                }
            }
        });
        ab.show();
    }

    /**
     * The save runs in doInBackground, off the main thread, and the result toast is shown from
     * onPostExecute on the main thread.
     */
    private void saveImage(final Image image) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                WelineApp.toast(ok ? R.string.toast_image_save_ok : R.string.toast_image_save_err);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return SDUtils.save(act, image);
            }
        }.execute();
    }

    @Override
    public void onPhotoProcessed(Uri uri, boolean isAvatar) {
        new UploadImageTask(act, R.string.processing, isAvatar, WelineApp.resolve(uri)).execute();
    }

    /**
     * The host activity has to forward its results here; otherwise PhotoMgr never finishes a pick
     * and onPhotoProcessed is never called.
     */
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        photoMgr.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An inner class, so it can update the holder's imagesAdapter and read uid and isMy when the
     * upload finishes.
     */
    private class UploadImageTask extends ProgressUploadTask<ImageAddResponse> {
        private boolean isAvatar;
        private String path;

        private UploadImageTask(Context ctx, int progressString, boolean isAvatar, String path) {
            super(ctx, progressString);
            this.isAvatar = isAvatar;
            this.path = path;
        }

        @Override
        protected ImageAddResponse doInBackground(String... params) {
            ImageAddResponse response = null;
            try {
                // Any exception during the upload is printed and turns into a null response.
                response = API.getInstance().images().upload(new File(path), progressListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(ImageAddResponse imageAddResponse) {
            super.onPostExecute(imageAddResponse);
            // A null or non-OK response does nothing beyond the base class's post-execute step.
            if (imageAddResponse != null && imageAddResponse.isOK()) {
                Image image = imageAddResponse.response;
                // A profile that had no images gets an empty adapter with a total of 0, so the new
                // image has somewhere to go.
                if (imagesAdapter == null) {
                    imagesAdapter = new ImagesAdapter(ctx, new ArrayList<Image>(), 0, uid, isMy);
                }
                imagesAdapter.addToStart(image);
                setupImages();

                // For an avatar upload, setupAvatar makes a second server call to set the new
                // image as the avatar before the avatar event is sent.
                if (isAvatar) {
                    setupAvatar(image);
                    Notifier.eventAvatarUploaded(image);
                } else {
                    Notifier.eventImageUploaded(image);
                }
            }
        }
    }

    /**
     * A one-track playlist is sent before play is called with that track's id. Nothing happens
     * when there is no last audio.
     */
    private void playLastAudio() {
        if (user.last_audio != null) {
            PlayerControls.sendPlaylist(new TrackList(user.last_audio, true));
            PlayerControls.play(user.last_audio.audio_id);
        }
    }

    @Override
    public void onClick(View view) {
        // tvAudio reaches this switch only after setLastAudio has given it a listener; the other
        // ids are wired in initUI.
        switch (view.getId()) {
            case R.id.profile_btn_edit:
                photoMgr.showAvatarChooser();
                break;
            case R.id.profile_info_rating:
                if (purchasesListener != null) {
                    // The rating opens purchases with 0, while the coins value below opens them
                    // with 1.
                    purchasesListener.onPurchases(0);
                }
                break;
            case R.id.profile_tv_audio:
                playLastAudio();
                break;
            case R.id.profile_info_coins_txt:
                if (purchasesListener != null) {
                    purchasesListener.onPurchases(1);
                }
                break;
            case R.id.profile_ib_instagram:
                if (listener != null) {
                    listener.onInstagram(user.socials.instagram);
                }
                break;
            case R.id.profile_ib_twitter:
                if (listener != null) {
                    listener.onTwitter(user.socials.twitter);
                }
                break;
            case R.id.profile_ib_vk:
                if (listener != null) {
                    listener.onVkontakte(user.socials.vk);
                }
                break;
            case R.id.profile_ib_facebook:
                if (listener != null) {
                    listener.onFacebook(user.socials.facebook);
                }
                break;
            case R.id.profile_btn_write:
                if (userListener != null) {
                    userListener.onMessage(user);
                }
                break;
            case R.id.profile_btn_friendship:
                actionFriendship();
                break;
            case R.id.profile_btn_block:
                // The current isBlocked is passed as the state before the call. It flips only in
                // the callback's onSuccess.
                API.getInstance().profile().block(uid, new BlockCallback(isBlocked));
                break;
            case R.id.profile_btn_add_image:
                photoMgr.showSourceChooser();
                break;
            case R.id.profile_btn_add_news:
                if (listener != null) {
                    listener.onNewPost();
                }
                break;
            case R.id.profile_info_avatar:
                // A tap on the avatar opens the gallery at the avatar's position in the adapter,
                // or at 0 when there is no adapter.
                int pos = imagesAdapter != null ? imagesAdapter.getPosImageById(user.avatar_id) : 0;
                moveToGallery(pos);
                break;
        }
    }

    /**
     * The check uses user.images_count, not the adapter's count. With 0 images it shows a toast
     * instead of calling the listener.
     */
    private void moveToGallery(int pos) {
        if (user.images_count > 0) {
            if (listener != null) {
                listener.onGallery(imagesAdapter.getItems(), user.images_count, pos, uid);
            }
        } else {
            WelineApp.toast(R.string.toast_profile_no_images);
        }
    }

    /**
     * The server call toggles blocking. wasBlocked is the state before the call, and is used only
     * to choose the error text: a blocked user is being unblocked.
     */
    private class BlockCallback extends RetrofitTextCallback<SimpleResponse> {
        private boolean wasBlocked;

        private BlockCallback(boolean wasBlocked) {
            this.wasBlocked = wasBlocked;
        }

        @Override
        public int getErrorMessage() {
            return wasBlocked ? R.string.toast_user_unblock_err : R.string.toast_user_block_err;
        }

        @Override
        public int getSuccessMessage() {
            return 0;
        }

        @Override
        public void onSuccess(SimpleResponse data, Response response) {
            super.onSuccess(data, response);

            isBlocked = !isBlocked;

            setText(btnBlock, isBlocked ? R.string.profile_actions_blocked : R.string.profile_actions_block);
            WelineApp.toast(isBlocked ? R.string.toast_user_block_ok : R.string.toast_user_unblock_ok);
        }
    }

    /**
     * Returns 0 before initUI; View.getHeight is also 0 until the view has been laid out.
     */
    public int getInfoHeight() {
        return header != null ? header.getHeight() : 0;
    }

    /**
     * A null check, used to skip pagers that the layout does not contain.
     */
    private boolean isOk(View v) {
        return v != null;
    }

    private void setVisible(View v, boolean visible) {
        if (v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * INVISIBLE keeps the view's space, while setVisible uses GONE, which removes it.
     */
    private void setHiding(View v, boolean hiding) {
        if (v != null) {
            v.setVisibility(hiding ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * The resource-id version catches any exception, including one from a null view, and prints
     * it. The String version below checks for null instead.
     */
    private void setText(TextView v, int resId) {
        try {
            v.setText(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setText(TextView v, String text) {
        if (v != null) {
            v.setText(text);
        }
    }

    /**
     * A private overload for views, separate from the public setListener(ProfileListener).
     */
    private void setListener(View v, View.OnClickListener listener) {
        if (v != null) {
            v.setOnClickListener(listener);
        }
    }

    public ProfileListener getListener() {
        return listener;
    }

    /**
     * Does the same as listener(...) below, without returning the holder for chaining.
     */
    public void setListener(ProfileListener listener) {
        this.listener = listener;
    }

    public ProfileHolder listener(ProfileListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Returns this, so the listener setters can be chained after the constructor.
     */
    public ProfileHolder userListener(UserListener userListener) {
        this.userListener = userListener;
        return this;
    }

    public ProfileHolder purchasesListener(PurchasesListener purchasesListener) {
        this.purchasesListener = purchasesListener;
        return this;
    }

    public ProfileHolder postListener(PostListener postListener) {
        this.postListener = postListener;
        return this;
    }

    /**
     * Carries the navigation the header does not handle itself. The social methods get the raw
     * link string from UserSocials.
     */
    public interface ProfileListener {
        void onGifts(FullUserData user);

        void onFriends(int uid);

        void onFollowers(int uid);

        void onInstagram(String url);

        void onTwitter(String url);

        void onVkontakte(String url);

        void onFacebook(String url);

        /**
         * Receives the adapter's loaded items, which may be fewer than count, along with the total
         * count, the start position and the owner's uid.
         */
        void onGallery(List<Image> images, int count, int position, int uid);

        void onNewPost();
    }
}
