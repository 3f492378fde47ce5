/*
 * Hosts the main screen: a drawer holding a player fragment, laid over a container whose content
 * comes from five tab controllers, one per bottom tab button. onCreate wires the views, builds the
 * controllers, starts background services and the XMPP connection, then selects the map tab before
 * reading settings or push extras, because those handlers call whichever controller is current.
 * Every tab change ends in selectTab, whether it comes from a button, a controller request, a
 * push, a tag tap or navigateToMap. selectTab swaps controllers in one fragment transaction and
 * records currentController. Back presses, activity results and tag taps go to that controller,
 * and badge counts arrive through a local broadcast received only between onResume and onPause.
 */
package com.dalrovel.weline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dalrovel.weline.base.BaseActivity;
import com.dalrovel.weline.fragments.PlayerFragment;
import com.dalrovel.weline.fragments.StubFragment;
import com.dalrovel.weline.fragments.map.GMapFragment;
import com.dalrovel.weline.fragments.messages.ChatFragment;
import com.dalrovel.weline.fragments.profile.PinFragment;
import com.dalrovel.weline.logic.screen.FriendsTabController;
import com.dalrovel.weline.logic.screen.MapTabController;
import com.dalrovel.weline.logic.screen.MenuTabs;
import com.dalrovel.weline.logic.screen.MessagesTabController;
import com.dalrovel.weline.logic.screen.NewsTabController;
import com.dalrovel.weline.logic.screen.OnTabListener;
import com.dalrovel.weline.logic.screen.ProfileController;
import com.dalrovel.weline.logic.screen.ProfileTabController;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.common.Message;
import com.dalrovel.weline.net.model.common.Post;
import com.dalrovel.weline.net.model.common.Push;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.net.model.common.UserNotification;
import com.dalrovel.weline.net.model.posts.PostGetResponse;
import com.dalrovel.weline.net.model.profile.FullUserData;
import com.dalrovel.weline.net.model.profile.FullUserDataResponse;
import com.dalrovel.weline.player.WelinePlayer;
import com.dalrovel.weline.services.LocationTracker;
import com.dalrovel.weline.tools.Formatter;
import com.dalrovel.weline.tools.KeyboardMgr;
import com.dalrovel.weline.tools.NotificationMgr;
import com.dalrovel.weline.tools.Notifier;
import com.dalrovel.weline.tools.PrefStorage;
import com.dalrovel.weline.tools.ProfileMgr;
import com.dalrovel.weline.tools.TagSpan;
import com.dalrovel.weline.tools.Tags;
import com.dalrovel.weline.tools.Utils;
import com.dalrovel.weline.xmmp.XMPPClient;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Besides tab clicks, this class receives tag taps, incoming chat messages, profile load results
 * and keyboard changes. The tag listener is added in onResume and removed in onPause, while the
 * profile and keyboard listeners are added in onCreate and removed in onDestroy.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, OnTabListener,
        Tags.OnTagListener, XMPPClient.SimpleMessageListener, ProfileMgr.OnProfileMgrListener,
        KeyboardMgr.OnKeyboardChange
{


    /**
     * Intent key for a FullUserData extra; if it is present at launch, profile settings open on
     * the current tab.
     */
    public static final String EXTRA_SETTINGS = "EXTRA_SETTINGS";
    /**
     * Intent key for a Push extra, read in onCreate and again in onNewIntent to jump to a chat,
     * profile or post.
     */
    public static final String EXTRA_PUSH = "EXTRA_PUSH";
    /**
     * Request code given to the Play Services error dialog; any result for it is forwarded to the
     * current controller like every other result.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Set by the first onActivityResult and not cleared anywhere in this class, so from then on
     * onResume stops asking NotificationMgr to load.
     */
    boolean isActivityResult = false;

    /**
     * Controller whose fragments are attached to the container. It is null until the first
     * selectTab, which onCreate triggers through switchToMap, and every direct call into it
     * assumes that has happened.
     */
    private ProfileController currentController;

    private DrawerLayout dlDrawer;
    private FrameLayout flContainer;
    private Button btTabChat;
    private Button btTabFriends;
    private Button btTabMap;
    private Button btTabNews;
    private Button btTabProfile;
    private TextView tvNotification;

    /**
     * Found by the navigation drawer id after initUI, then given the drawer and the content
     * container in setUp.
     */
    private PlayerFragment mPlayerFragment;

    /**
     * Badge views for unread counts; setNotification checks each for null before touching it.
     */
    private TextView messagesCounter;
    private TextView friendsCounter;
    private TextView newsCounter;

    private NewsTabController newsTabController;
    private MessagesTabController messagesTabController;
    private FriendsTabController friendsTabController;
    private MapTabController mapTabController;
    private ProfileTabController profileTabController;
    /**
     * Bottom tab bar, hidden while the soft keyboard is shown.
     */
    private View mainTabs;


    @Override
    protected int getActivityLayoutResource() {
        // initUI expects this layout to contain the drawer, the container, the five tab buttons,
        // the notification banner and the three counter views it looks up.
        return R.layout.activity_main;
    }

    /**
     * initialize all
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Hardware volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        PrefStorage prefStorage = PrefStorage.getInstance(this);
        // The API singleton is configured with the stored key and uid only when a key exists; with
        // no stored key it is left untouched.
        if (prefStorage.getUserKey() != null) {
            API.getInstance().setup(prefStorage.getUserKey(), prefStorage.getUserUid());
        }

        initUI();
        // Must follow initUI, because setUp needs dlDrawer and flContainer to be assigned.
        mPlayerFragment =
                (PlayerFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mPlayerFragment.setUp(R.id.navigation_drawer, dlDrawer, flContainer);

        FragmentManager fm = getSupportFragmentManager();

        // All five controllers share one FragmentManager, so selectTab can detach one and attach
        // another within a single transaction.
        messagesTabController = new MessagesTabController(this, fm, this);
        friendsTabController = new FriendsTabController(this, fm, this);
        mapTabController = new MapTabController(this, fm, this);
        newsTabController = new NewsTabController(this, fm, this);
        profileTabController = new ProfileTabController(this, fm, this);

        // Push registration runs only when Play Services is ready; otherwise checkPlayServices has
        // already shown a dialog or finished the activity.
        if (checkPlayServices()) {
            GCMIntentService.registerService(this);
        }

        // Map is the starting tab. This call must come before checkFirstLaunchSettings, checkPush
        // and the other uses of currentController, which stays null until a tab is selected.
        switchToMap();

        // Location tracking and the player run as services; only the player service is stopped
        // again in onDestroy.
        startService(new Intent(this, LocationTracker.class));
        startService(new Intent(this, WelinePlayer.class));

        checkFirstLaunchSettings(getIntent());
        XMPPClient.getInstance().connect(this);

        // The listener is added before init, so any result that init reports reaches onLoaded.
        ProfileMgr.addListener(this);
        ProfileMgr.init();

        // When a pin is enabled, the pin dialog is shown over whichever tab checkPush then opens.
        checkPincode();
        checkPush(getIntent());

        // KeyboardMgr watches the drawer layout and reports visibility changes to
        // onKeyboardChange.
        KeyboardMgr.init(dlDrawer);
        KeyboardMgr.addListener(this);
        Utils.checkGPSEnabled(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the onCreate registrations: the profile and keyboard listeners, the message
        // listener with the XMPP connection, and the player service.
        ProfileMgr.removeListener(this);
        stopService(new Intent(this, WelinePlayer.class));
        XMPPClient.getInstance().removeSimpleMessageListener(this);
        XMPPClient.getInstance().disconnect();
        KeyboardMgr.removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Formatter is re-initialised with this context on every resume, before setNotification
        // uses it to format counts.
        Formatter.init(this);
        Tags.addTagListener(this);
        // Badge updates are received only while the activity is in the foreground; the matching
        // unregister is in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter(Notifier.EVENT_USER_NOTIFICATION));
        // Badges are refreshed from NotificationMgr's current value, because broadcasts sent while
        // paused were not received.
        setNotification(NotificationMgr.getNotification());
        // The resume that follows an activity result relies on the cached value only; later
        // resumes load the counters again.
        if(!isActivityResult) {
            NotificationMgr.load();
        }
        isActivityResult = false;
    }
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // A push delivered while the activity is already running arrives here; getIntent is not
        // replaced, so only this new intent is checked.
        checkPush(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Tags.removeTagListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
    }

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            if (data!=null) {
                // The extras carry a UserNotification under EXTRA_CONTENT. An intent with no
                // extras is ignored, and setNotification ignores a null notification.
                UserNotification notification = (UserNotification)data.getSerializable(Notifier.EXTRA_CONTENT);
                setNotification(notification);
            }
        }
    };

    /**
     * Only the presence of the FullUserData extra matters; its contents are not used. Settings
     * open on the current tab, which is map when this is called from onCreate.
     */
    private void checkFirstLaunchSettings(Intent intent) {
        if (intent != null) {
            FullUserData userSetting = (FullUserData)intent.getSerializableExtra(EXTRA_SETTINGS);
            if (userSetting != null) {
                currentController.showProfileSettings(true);
            }
        }
    }

    /**
     * Routes by push type: MESSAGE opens a chat, FRIEND_ADD and GUEST open a profile, and the four
     * POST_ types open a post. Any other type does nothing but is still marked as handled.
     */
    private void checkPush(Intent intent) {
        if (intent != null) {
            Push push = (Push) intent.getSerializableExtra(EXTRA_PUSH);
            // A push already flagged isNavigate is skipped; the flag is set after routing, so the
            // same Push object is not acted on twice.
            if (push != null && !push.isNavigate) {

                switch (push.type) {
                    case Push.Type.MESSAGE:
                        // The push's anonim value is narrowed to a byte to match the chat
                        // parameter.
                        startFromChat(push.uid,(byte) push.anonim);
                        break;
                    case Push.Type.FRIEND_ADD:
                    case Push.Type.GUEST:
                        startFromProfile(push.uid);
                        break;
                    case Push.Type.POST_LIKE:
                    case Push.Type.POST_COMMENT:
                    case Push.Type.POST_FRIEND:
                    case Push.Type.POST_MENTION:
                        startFromPost(push.postId);
                        break;
                }
                push.isNavigate = true;
            }

        }
    }

    private void startFromProfile(int uid) {
        // A uid of -1 is ignored and the tab stays as it is.
        if (uid != -1) {
            switchToProfile();
            currentController.showProfile(uid);
        }
    }

    /**
     * The tab switch waits for the sender's short profile to load, so nothing changes if the
     * request fails. The chat then opens unless a ChatFragment for the same uid and anonim value
     * is already current.
     */
    private void startFromChat(final int uid, final byte anonim) {
        API.getInstance().profile().getShortUserInfo(uid, new RetrofitTextCallback<FullUserDataResponse>() {
            @Override
            public void onSuccess(FullUserDataResponse data, Response response) {
                super.onSuccess(data, response);
                User user = data.response;
                // The anonim value from the push overrides the one from the profile response, so
                // the chat opens in the mode the push named.
                user.anonim = anonim;
                switchToChat();
                Fragment curFragment = currentController.getCurrentFragment();
                // Example: if the current fragment is a ChatFragment for uid 5 with anonim 0 and
                // the push is for uid 5 with anonim 1, the third comparison differs and onMessage
                // opens the chat again.
                if (!(curFragment instanceof ChatFragment) || ((ChatFragment)curFragment).getUser().uid != uid
                        || ((ChatFragment)curFragment).getUser().anonim != anonim) {
                    currentController.onMessage(user);
                }
            }
        });
    }

    private void startFromPost(int postId){
        // The news tab is selected only after the post loads; the loaded post is then handed to
        // the news controller.
        API.getInstance().posts().getById(postId, new RetrofitTextCallback<PostGetResponse>() {
            @Override
            public void onSuccess(PostGetResponse data, Response response) {
                super.onSuccess(data, response);
                switchToNews();
                currentController.onPost(data.response);
            }
        });
    }

    private void checkPincode() {
        // The stored pin is passed into the dialog, which is built only when the pin setting is
        // enabled.
        boolean isPincode = PrefStorage.getInstance(this).isPinEnabled();
        String pin = PrefStorage.getInstance(this).getPin();
        if (isPincode) {
            PinFragment pinFragment = PinFragment.newEnterInstance(pin);
            // Not cancelable, so back presses and outside taps cannot dismiss the pin dialog.
            pinFragment.setCancelable(false);
            pinFragment.show(getSupportFragmentManager(), PinFragment.TAG);
        }
    }

    /**
     * Each badge is hidden when its count is zero or below, but its text is still set. Example:
     * notReadMessages 3 shows the messages badge with Formatter.string(3), and notConfirmedFriends
     * 0 hides the friends badge.
     */
    private void setNotification(UserNotification notification) {
        if(notification!=null) {

            int notReadMessages = notification.notReadMessages;
            if (messagesCounter != null) {
                messagesCounter.setVisibility(notReadMessages > 0 ? View.VISIBLE : View.GONE);
                messagesCounter.setText(Formatter.string(notReadMessages));
            }

            int notConfirmedFriends = notification.notConfirmedFriends;
            if (friendsCounter != null) {
                friendsCounter.setVisibility(notConfirmedFriends > 0 ? View.VISIBLE : View.GONE);
                friendsCounter.setText(Formatter.string(notConfirmedFriends));
            }

            int notReadNotifications = notification.notReadNotifications;
            if (newsCounter != null) {
                newsCounter.setVisibility(notReadNotifications > 0 ? View.VISIBLE : View.GONE);
                newsCounter.setText(Formatter.string(notReadNotifications));
            }
        }
    }

    @Override
    public void onLoaded(FullUserData data, boolean isAllFilled,int errRes) {
        if(tvNotification!=null) {
            tvNotification.setVisibility(isAllFilled ? View.GONE : View.VISIBLE);
            if(!isAllFilled) {
                tvNotification.setText(errRes);
            }
        }
    }

    @Override
    public void onSettingsOpened() {
        if(tvNotification!=null) {
            // Hides the profile banner once settings are open; onLoaded can show it again.
            tvNotification.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTag(TagSpan tag) {
        if (tag.isHashtag()) {
            String tagWithoutPrefix = tag.getValue().replace("#", "");
            navigateToPosts(tagWithoutPrefix);
        } else {
            currentController.showProfile(tag.getUid());
        }
    }

    private void navigateToPosts(String tag) {
        // Clears the news stack first so the search starts from the tab root, then selects news
        // and runs the search.
        newsTabController.popAll();
        switchToNews();
        newsTabController.searchByHashtag(tag);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     */
    private boolean checkPlayServices() {
        // A recoverable error shows the resolution dialog and keeps the activity open; any other
        // error finishes it. Both paths return false, so push registration is skipped for this
        // launch.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("BaseActivity", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Must run before any switchTo method, the player setUp or KeyboardMgr.init, all of which use
     * the fields assigned here.
     */
    private void initUI() {
        dlDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // A transparent scrim keeps the content visible and undimmed while the drawer is open.
        dlDrawer.setScrimColor(getResources().getColor(android.R.color.transparent));
        flContainer = (FrameLayout) findViewById(R.id.container);

        btTabChat = (Button)findViewById(R.id.main_tabs_chat);
        btTabFriends = (Button)findViewById(R.id.main_tabs_friends);
        btTabMap = (Button)findViewById(R.id.main_tabs_map);
        btTabNews = (Button)findViewById(R.id.main_tabs_news);
        btTabProfile = (Button)findViewById(R.id.main_tabs_profile);
        mainTabs = findViewById(R.id.main_tabs);

        btTabChat.setOnClickListener(this);
        btTabFriends.setOnClickListener(this);
        btTabMap.setOnClickListener(this);
        btTabNews.setOnClickListener(this);
        btTabProfile.setOnClickListener(this);

        tvNotification = (TextView) findViewById(R.id.main_tv_notification);
        tvNotification.setOnClickListener(this);
        // The banner starts hidden; only onLoaded makes it visible.
        tvNotification.setVisibility(View.GONE);

        messagesCounter = (TextView) findViewById(R.id.counter_messages);
        friendsCounter = (TextView) findViewById(R.id.counter_friends);
        newsCounter = (TextView) findViewById(R.id.counter_news);

    }

    private Drawable getIcon(int res) {
        // Uses the context-level Resources getter, which takes no theme argument.
        return getResources().getDrawable(res);
    }

    private int getColorFromRes(int res) {
        return getResources().getColor(res);
    }

    /**
     * Each switchTo method repaints all five buttons, giving its own tab the active icon and blue
     * text and the others the plain icon and gray2 text. It then calls selectTab with its index, 0
     * to 4 in button order; chat is index 0.
     */
    private void switchToChat() {

        // Every button is re-enabled on each switch, so no tab is left disabled.
        btTabChat.setEnabled(true);
        btTabChat.setCompoundDrawablesWithIntrinsicBounds(null,
                getIcon(R.drawable.tab1_active), null, null);
        btTabChat.setTextColor(getColorFromRes(R.color.blue));

        btTabFriends.setEnabled(true);
        btTabFriends.setCompoundDrawablesWithIntrinsicBounds(null,
                getIcon(R.drawable.tab2), null, null);
        btTabFriends.setTextColor(getColorFromRes(R.color.gray2));

        btTabMap.setEnabled(true);
        btTabMap.setCompoundDrawablesWithIntrinsicBounds(null,
                getIcon(R.drawable.tab3), null, null);
        btTabMap.setTextColor(getColorFromRes(R.color.gray2));

        btTabNews.setEnabled(true);
        btTabNews.setCompoundDrawablesWithIntrinsicBounds(null,
                getIcon(R.drawable.tab4), null, null);
        btTabNews.setTextColor(getColorFromRes(R.color.gray2));

        btTabProfile.setEnabled(true);
        btTabProfile.setCompoundDrawablesWithIntrinsicBounds(null,
                getIcon(R.drawable.tab5), null, null);
        btTabProfile.setTextColor(getColorFromRes(R.color.gray2));

        selectTab(0);

    }

    /**
     * Same pattern with friends highlighted, selecting index 1.
     */
    private void switchToFriends() {

        btTabChat.setEnabled(true);
        btTabChat.setCompoundDrawablesWithIntrinsicBounds(null,
                getIcon(R.drawable.tab1), null, null);
        btTabChat.setTextColor(getColorFromRes(R.color.gray2));

        btTabFriends.setEnabled(true);
        btTabFriends.setCompoundDrawablesWithIntrinsicBounds(null,
                getIcon(R.drawable.tab2_active), null, null);
        btTabFriends.setTextColor(getColorFromRes(R.color.blue));

        btTabMap.setEnabled(true);
        btTabMap.setCompoundDrawablesWithIntrinsicBounds(null,
                getIcon(R.drawable.tab3), null, null);
        btTabMap.setTextColor(getColorFromRes(R.color.gray2));

        btTabNews.setEnabled(true);
        btTabNews.setCompoundDrawablesWithIntrinsicBounds(null,
                getIcon(R.drawable.tab4), null, null);
        btTabNews.setTextColor(getColorFromRes(R.color.gray2));

        btTabProfile.setEnabled(true);
        btTabProfile.setCompoundDrawablesWithIntrinsicBounds(null,
                getIcon(R.drawable.tab5), null, null);
        btTabProfile.setTextColor(getColorFromRes(R.color.gray2));

        selectTab(1);
    }

    /**
     * Same pattern with map highlighted, selecting index 2; onCreate uses this to pick the
     * starting tab.
     */
    private void switchToMap() {

        btTabChat.setEnabled(true);
        btTabChat.setCompoundDrawablesWithIntrinsicBounds(null,
                getIcon(R.drawable.tab1), null, null);
        btTabChat.setTextColor(getColorFromRes(R.color.gray2));

        btTabFriends.setEnabled(true);
        btTabFriends.setCompoundDrawablesWithIntrinsicBounds(null,
                getIcon(R.drawable.tab2), null, null);
        btTabFriends.setTextColor(getColorFromRes(R.color.gray2));

        btTabMap.setEnabled(true);
        btTabMap.setCompoundDrawablesWithIntrinsicBounds(null,
                getIcon(R.drawable.tab3_active), null, null);
        btTabMap.setTextColor(getColorFromRes(R.color.blue));

        btTabNews.setEnabled(true);
        btTabNews.setCompoundDrawablesWithIntrinsicBounds(null,
                getIcon(R.drawable.tab4), null, null);
        btTabNews.setTextColor(getColorFromRes(R.color.gray2));

        btTabProfile.setEnabled(true);
        btTabProfile.setCompoundDrawablesWithIntrinsicBounds(null,
                getIcon(R.drawable.tab5), null, null);
        btTabProfile.setTextColor(getColorFromRes(R.color.gray2));

        selectTab(2);

    }

    /**
     * Same pattern with news highlighted, selecting index 3.
     */
    private void switchToNews() {

        btTabChat.setEnabled(true);
        btTabChat.setCompoundDrawablesWithIntrinsicBounds(null,
                getIcon(R.drawable.tab1), null, null);
        btTabChat.setTextColor(getColorFromRes(R.color.gray2));

        btTabFriends.setEnabled(true);
        btTabFriends.setCompoundDrawablesWithIntrinsicBounds(null,
                getIcon(R.drawable.tab2), null, null);
        btTabFriends.setTextColor(getColorFromRes(R.color.gray2));

        btTabMap.setEnabled(true);
        btTabMap.setCompoundDrawablesWithIntrinsicBounds(null,
                getIcon(R.drawable.tab3), null, null);
        btTabMap.setTextColor(getColorFromRes(R.color.gray2));

        btTabNews.setEnabled(true);
        btTabNews.setCompoundDrawablesWithIntrinsicBounds(null,
                getIcon(R.drawable.tab4_active), null, null);
        btTabNews.setTextColor(getColorFromRes(R.color.blue));

        btTabProfile.setEnabled(true);
        btTabProfile.setCompoundDrawablesWithIntrinsicBounds(null,
                getIcon(R.drawable.tab5), null, null);
        btTabProfile.setTextColor(getColorFromRes(R.color.gray2));

        selectTab(3);

    }

    /**
     * Same pattern with profile highlighted, selecting index 4.
     */
    private void switchToProfile() {

        btTabChat.setEnabled(true);
        btTabChat.setCompoundDrawablesWithIntrinsicBounds(null,
                getIcon(R.drawable.tab1), null, null);
        btTabChat.setTextColor(getColorFromRes(R.color.gray2));

        btTabFriends.setEnabled(true);
        btTabFriends.setCompoundDrawablesWithIntrinsicBounds(null,
                getIcon(R.drawable.tab2), null, null);
        btTabFriends.setTextColor(getColorFromRes(R.color.gray2));

        btTabMap.setEnabled(true);
        btTabMap.setCompoundDrawablesWithIntrinsicBounds(null,
                getIcon(R.drawable.tab3), null, null);
        btTabMap.setTextColor(getColorFromRes(R.color.gray2));

        btTabNews.setEnabled(true);
        btTabNews.setCompoundDrawablesWithIntrinsicBounds(null,
                getIcon(R.drawable.tab4), null, null);
        btTabNews.setTextColor(getColorFromRes(R.color.gray2));

        btTabProfile.setEnabled(true);
        btTabProfile.setCompoundDrawablesWithIntrinsicBounds(null,
                getIcon(R.drawable.tab5_active), null, null);
        btTabProfile.setTextColor(getColorFromRes(R.color.blue));

        selectTab(4);

    }

    /**
     * Opens settings on whichever tab is current rather than switching to the profile tab first.
     */
    private void showProfileSettings() {
        currentController.showProfileSettings();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_tabs_chat:
                switchToChat();
                break;
            case R.id.main_tabs_friends:
                switchToFriends();
                break;
            case R.id.main_tabs_map:
                switchToMap();
                break;
            case R.id.main_tabs_news:
                switchToNews();
                break;
            case R.id.main_tabs_profile:
                switchToProfile();
                break;
            case R.id.main_tv_notification:
                showProfileSettings();
                break;
        }

    }

    @Override
    public void onRequestTab(MenuTabs tabToMove) {
        switch (tabToMove) {
            case MESSAGES:
                switchToChat();
                break;
            case FRIENDS:
                switchToFriends();
                break;
            case MAP:
                switchToMap();
                break;
            case NEWS:
                switchToNews();
                break;
            case PROFILE:
                switchToProfile();
                break;
        }
    }

    /**
     * Reselecting the current tab pops its stack to the root instead of swapping. Otherwise the
     * old controller is detached and the new one attached in one commit, so both changes appear
     * together. Example: with map current, selectTab(3) detaches map, attaches news and makes news
     * current, and a second selectTab(3) calls popAll on news. An index outside 0 to 4 leaves
     * newController null, which detaches the current controller and sets currentController to
     * null.
     */
    private void selectTab(int num) {

        ProfileController newController = null;
        switch (num) {
            case 0:
                newController = messagesTabController;
                break;
            case 1:
                newController = friendsTabController;
                break;
            case 2:
                newController = mapTabController;
                break;
            case 3:
                newController = newsTabController;
                break;
            case 4:
                newController = profileTabController;
                break;
        }

        if (currentController != null && currentController.equals(newController)) {
            currentController.popAll();
        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (currentController != null) {
                currentController.detach(ft);
            }
            if (newController != null) {
                newController.attach(ft);
            }
            // State loss is allowed as in the controllers' pushes: a push's answer can arrive after
            // the activity saved its state.
            ft.commitAllowingStateLoss();
            currentController = newController;
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are handled entirely by the current controller; super is not called, so the
        // activity does not close by itself here.
        currentController.onBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The flag is set before forwarding so that the onResume that follows skips
        // NotificationMgr.load.
        isActivityResult =true;
        Log.d("BaseActivity", "MainActivity onActivityResult");
        currentController.onActivityResult(requestCode, resultCode, data);
        // super runs after the controller and lets the support library pass the result on to its
        // fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onIncomingMessageEvent(String from, final Message message) {
        NotificationMgr.increaseMessages();
        API.getInstance().profile().getShortUserInfo(message.uid, new Callback<FullUserDataResponse>() {
            @Override
            public void success(FullUserDataResponse fullUserDataResponse, Response response) {
                // A response that is not OK posts no notification, although the count was already
                // raised.
                if (fullUserDataResponse.isOK()) {
                    User user = fullUserDataResponse.response;
                    user.anonim = message.anonim;
                    // The text is the sender name plus the first non-empty item from body,
                    // sticker, image, gift or audio name. Example: with an empty body and a
                    // stickerId set, it becomes the name, ": " and the msg_sticker string; with
                    // none of these set, only the name and ": " remain.
                    String text = user.getName() + ": ";
                    if (message.body != null && !message.body.equals("")) {
                        text += message.body;
                    } else if (message.stickerId != null) {
                        text += getString(R.string.msg_sticker);
                    } else if (message.image != null) {
                        text += getString(R.string.msg_image);
                    } else if (message.gift != null) {
                        text += getString(R.string.msg_gift);
                    } else if(message.audio != null){
                        text += message.audio.name;
                    }

                    NotificationMgr.notificationMessages(text, message.uid, user.name, user.getAvatarSmall(), user.anonim);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                retrofitError.printStackTrace();
            }
        });
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        if (WelineApp.TESTBUTTON) {
            getMenuInflater().inflate(R.menu.test, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.test) {

            // Replaces the container's content directly, outside the controllers' attach and
            // detach flow.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, new StubFragment());
            ft.commit();
            handled = true;

        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    /**
     * Resets the map tab to its root so that getCurrentFragment returns the fragment cast here to
     * GMapFragment. A venue takes priority; otherwise the map shows the post's user at the post's
     * coordinates. checkGrayScale is set on the target before navigating.
     */
    public void navigateToMap(Post post) {
        mapTabController.popAll();
        switchToMap();
        GMapFragment gMapFragment = (GMapFragment)mapTabController.getCurrentFragment();
        if (post.venue != null) {
            post.venue.checkGrayScale = true;
            gMapFragment.navigateToVenue(post.venue);
        } else {
            post.user.checkGrayScale = true;
            gMapFragment.navigateToUser(post.user, post.lat, post.lon);
        }
    }

    /**
     * Same reset and cast as the post variant, but centred on the user's own coordinates.
     */
    public void navigateToMap(User user) {
        mapTabController.popAll();
        switchToMap();
        GMapFragment gMapFragment = (GMapFragment)mapTabController.getCurrentFragment();
        gMapFragment.navigateToUser(user, user.lat, user.lon);
    }

    @Override
    public void onKeyboardChange(boolean show) {
        // The bottom tab bar gives way to the keyboard and returns when it closes.
        mainTabs.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
