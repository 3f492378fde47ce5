/*
 * Shared navigation for the tabs: it listens to profile, friends, gift, chat, post and image
 * events from its fragments and turns each into a push onto the tab's stack, a pop, or a new
 * activity. Each pushed fragment is new, so push always gets isFirstAttach true. Screens that
 * finish a task (post created or deleted, settings saved, chat deleted, gift sent) pop back to the
 * screen that opened them. Map requests go to MainActivity, and images open ImageActivity.
 */
package com.dalrovel.weline.logic.screen;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;

import com.dalrovel.weline.ImageActivity;
import com.dalrovel.weline.MainActivity;
import com.dalrovel.weline.R;
import com.dalrovel.weline.WelineApp;
import com.dalrovel.weline.base.BaseActivity;
import com.dalrovel.weline.base.BaseFragment;
import com.dalrovel.weline.enums.FriendTypes;
import com.dalrovel.weline.fragments.GalleryFragment;
import com.dalrovel.weline.fragments.friends.FriendsAllPagerFragment;
import com.dalrovel.weline.fragments.friends.FriendsListFragment;
import com.dalrovel.weline.fragments.messages.ChatFragment;
import com.dalrovel.weline.fragments.posts.PostCreateFragment;
import com.dalrovel.weline.fragments.posts.PostFragment;
import com.dalrovel.weline.fragments.posts.PostsByHashtagFragment;
import com.dalrovel.weline.fragments.profile.GiftsFragment;
import com.dalrovel.weline.fragments.profile.ProfileFragment;
import com.dalrovel.weline.fragments.profile.ProfileSettingsFragment;
import com.dalrovel.weline.fragments.profile.PurchaseFragment;
import com.dalrovel.weline.fragments.profile.SendGiftFragment;
import com.dalrovel.weline.holders.ProfileHolder;
import com.dalrovel.weline.logic.listeners.ImageListener;
import com.dalrovel.weline.logic.listeners.PurchasesListener;
import com.dalrovel.weline.logic.listeners.UserListener;
import com.dalrovel.weline.net.model.common.Gift;
import com.dalrovel.weline.net.model.common.Image;
import com.dalrovel.weline.net.model.common.Message;
import com.dalrovel.weline.net.model.common.Post;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.net.model.profile.FullUserData;
import com.dalrovel.weline.tools.PrefStorage;
import com.dalrovel.weline.tools.ProfileMgr;
import com.dalrovel.weline.widgets.FriendsListSwitcher;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class ProfileController extends BaseTabController implements ProfileFragment.ProfileFragmentListener,
        ProfileHolder.ProfileListener,
        ProfileSettingsFragment.ProfileSettingsFragmentListener,
        UserListener, PurchasesListener, GiftsFragment.GiftsFragmentListener,
        SendGiftFragment.SendGiftFragmentListener, ChatFragment.ChatFragmentListener, PostCreateFragment.OnPostCreateFragmentListener, PostFragment.PostFragmentListener, ImageListener
{
    public ProfileController(BaseActivity context, FragmentManager manager, OnTabListener listener)
    {
        super(context, manager, listener);
    }

    @Override
    public void onFriends(int uid)
    {
        // The uid is widened to long for the comparison. The user's own uid gets the friends pager
        // with all lists, while any other uid gets a single list for that user.
        long me = PrefStorage.getInstance(context).getUserUid();
        if (uid == me)
        {
            push(FriendsAllPagerFragment.newInstance().listener(this), true);
        }
        else
        {
            push(FriendsListFragment.newInstance(uid).listener(this), true);
        }
    }

    @Override
    public void onFollowers(int uid)
    {
        long me = PrefStorage.getInstance(context).getUserUid();
        if (uid == me)
        {
            // For the own profile, followers open the friends pager on its FOLLOWERS page instead
            // of a single list.
            push(FriendsAllPagerFragment.newInstance(FriendsListSwitcher.FOLLOWERS).listener(this), true);
        }
        else
        {
            // The follower type selects the followers list of that other user.
            push(FriendsListFragment.newInstance(uid, FriendTypes.FOLLOWER.getType()).listener(this), true);
        }
    }

    @Override
    public void onGallery(List<Image> images, int imagesCount, int position, int uid)
    {
        // The total image count is passed apart from the loaded list, together with the start
        // position.
        push(GalleryFragment.newInstance(images, imagesCount, position, uid), true);
    }

    @Override
    public void onProfileEdit(FullUserData data)
    {
        // Without profile data no screen opens; only an error toast is shown.
        if (data != null)
            push(ProfileSettingsFragment.newInstance(data, true).listener(this), true);
        else
            WelineApp.toast(R.string.profile_err_settings);
    }

    /**
     * Opening profile page in application or browser
     *
     * @param insSocial user instagram id
     */
    @Override
    public void onInstagram(String insSocial)
    {
        // ACTION_VIEW lets the system choose the Instagram app or a browser for the profile URL.
        Uri uri = Uri.parse("http://instagram.com/" + insSocial);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    /**
     * Opening profile page in application or browser
     *
     * @param twSocial user twitter id
     */
    @Override
    public void onTwitter(String twSocial)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/user?user_id=" + twSocial));
        context.startActivity(intent);
    }

    /**
     * Opening profile page in application or browser
     *
     * @param vkSocial user vkontakte id
     */
    @Override
    public void onVkontakte(String vkSocial)
    {
        Uri uri = Uri.parse("http://vk.com/id" + vkSocial);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    /**
     * Opening profile page in application or browser
     *
     * @param fbSocial user facebook id
     */
    @Override
    public void onFacebook(String fbSocial)
    {
        Intent intent;
        try
        {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + fbSocial));
        }
        catch (Exception e)
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + fbSocial));
        }
        context.startActivity(intent);
    }

    @Override
    public void onNewPost()
    {
        // Opens post creation with no venue, unlike the map tab's venue posts.
        push(new PostCreateFragment().listener(this), true);
    }

    @Override
    public void onGiftPicked(Gift gift, User user)
    {
        push(SendGiftFragment.newInstance(gift, user).listener(this), true);
    }

    @Override
    public void onGifts(FullUserData user)
    {
        push(GiftsFragment.newInstance(user).listener(this).purchasesListener(this), true);
    }

    @Override
    public void onGiftSent()
    {
        // The gift was picked on the gifts screen and sent from the send-gift screen that it
        // pushed, so two pops return to the screen that opened the gifts list.
        pop();
        pop();
    }

    @Override
    public void onPurchases(int type)
    {
        push(PurchaseFragment.newInstance(type), true);
    }

    @Override
    public void onChatDeleted()
    {
        pop();
    }

    @Override
    public void onProfile(User user)
    {
        // Same wiring as showProfile, built from the user's uid.
        push(ProfileFragment.newInstance(user.uid).listener(this).purchasesListener(this).userListener(this).postListener(this).holderListener(this), true);
    }

    @Override
    public void onMessage(User user)
    {
        push(ChatFragment.newInstance(user).listener(this).userListener(this).imageListener(this), true);
    }

    public void showProfile(int uid)
    {
        push(ProfileFragment.newInstance(uid).listener(this).purchasesListener(this).userListener(this).postListener(this).holderListener(this), true);
    }

    public void showPosts(String hashtag)
    {
        push(PostsByHashtagFragment.newInstance(hashtag).listener(this), true);
    }

    public void showProfileSettings()
    {
        showProfileSettings(false);
    }

    /**
     * closeOnSave is handed to the settings fragment; showProfileSettings() passes false, while
     * onProfileEdit passes true.
     */
    public void showProfileSettings(final boolean closeOnSave)
    {
        // Inside the anonymous callback, `this` is the callback, so the controller is captured for
        // the listener.
        final ProfileController controller = this;
        // The full user data is loaded first, and settings are pushed only on success; on failure
        // nothing opens and no error is shown.
        ProfileMgr.get(new Callback<FullUserData>()
        {
            @Override
            public void success(FullUserData fullUserData, Response response)
            {
                push(ProfileSettingsFragment.newInstance(fullUserData, closeOnSave)
                        .listener(controller), true);
            }

            @Override
            public void failure(RetrofitError retrofitError)
            {

            }
        });
    }

    @Override
    public void onPost(Post post)
    {
        push(PostFragment.newInstance(post).listener(this).imageListener(this), true);
    }

    /**
     * The three location handlers require the hosting activity to be MainActivity, which switches
     * to the map for the post or user.
     */
    @Override
    public void onLocation(Post post)
    {
        ((MainActivity)context).navigateToMap(post);
    }

    @Override
    public void onLocation(User user)
    {
        ((MainActivity)context).navigateToMap(user);
    }

    @Override
    public void onLocationUser(User user)
    {
        ((MainActivity)context).navigateToMap(user);
    }

    @Override
    public void onPostCreated()
    {
        // Returns to the screen that opened the post editor.
        pop();
    }

    @Override
    public void onPostDeleted()
    {
        pop();
    }

    @Override
    public void onSettingsSaved()
    {
        pop();
    }

    @Override
    public void onImage(Image image)
    {
        Intent intent = new Intent(context, ImageActivity.class);
        // ImageActivity reads EXTRAS.IMAGE as a model or as a URL string depending on the caller.
        intent.putExtra(ImageActivity.EXTRAS.IMAGE, image);
        context.startActivity(intent);
    }

    @Override
    public void onImage(Message.Image image)
    {
        Intent intent = new Intent(context, ImageActivity.class);
        intent.putExtra(ImageActivity.EXTRAS.IMAGE, image);
        context.startActivity(intent);
    }

    @Override
    public void onImage(String url, String urlSmall)
    {
        // The URL variant passes both the full and the small image URLs.
        Intent intent = new Intent(context, ImageActivity.class);
        intent.putExtra(ImageActivity.EXTRAS.IMAGE, url);
        intent.putExtra(ImageActivity.EXTRAS.IMAGE_SMALL, urlSmall);
        context.startActivity(intent);
    }

    @Override
    public void onUserImage(Image image)
    {
        List<Image> images = new ArrayList<Image>();
        images.add(image);
        // A single image opens the gallery with a count of 1 at position 0, so it never pages.
        push(GalleryFragment.newInstance(images, images.size(), 0, 0), true);
    }
}
