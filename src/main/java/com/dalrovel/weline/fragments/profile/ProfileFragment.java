/*
 * Shows a user's profile as a list whose header holds the profile data and a small map, filled
 * from the profile API by uid. Loading and the map run side by side: two AtomicBoolean flags
 * record when the user data and the GoogleMap are each ready, and a Handler checks them every
 * CHECK_PERIOD ms until both are set, then draws the user on the map and reveals it. A local
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, refreshes the data
 * when images, avatar, gifts, friends or player state change. Listener setters must be called
 * before onCreate, since the ProfileHolder copies the listeners only at that point.
 */
package com.dalrovel.weline.fragments.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.dalrovel.weline.R;
import com.dalrovel.weline.base.BaseListPersistentFragment;
import com.dalrovel.weline.holders.ProfileHolder;
import com.dalrovel.weline.logic.listeners.PostListener;
import com.dalrovel.weline.logic.listeners.PurchasesListener;
import com.dalrovel.weline.logic.listeners.UserListener;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.profile.FullUserData;
import com.dalrovel.weline.net.model.profile.FullUserDataResponse;
import com.dalrovel.weline.player.PlayerControls;
import com.dalrovel.weline.player.PlayerStatus;
import com.dalrovel.weline.tools.MapUtils;
import com.dalrovel.weline.tools.Notifier;
import com.dalrovel.weline.tools.PrefStorage;
import com.dalrovel.weline.tools.ProfileMgr;
import com.dalrovel.weline.tools.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * fragment with profile
 */
public class ProfileFragment extends BaseListPersistentFragment {

    /**
     * Base tag for the child map fragment; onCreate appends a random number to it once per
     * instance.
     */
    private String map_fragment_tag = "map";
    private View header;
    /**
     * True only when the loaded profile's uid equals the signed-in user's uid; set in
     * dataCallback.onSuccess and read by the receiver and the options menu.
     */
    private boolean isMy = false;
    private FullUserData user;
    private ProfileHolder holder;
    /**
     * uid is the profile shown (from arguments, 0 if absent); myUid is the signed-in user from
     * PrefStorage.
     */
    private int uid, myUid;
    private int listIndex = 0;
    private int listTop = 0;
    private View mapView;
    /**
     * Top offset in pixels of the header, kept across view recreation; 0 means nothing to restore.
     */
    private int posFirstItem = 0;

    private BroadcastReceiver updater = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            // Uploads, profile edits and gifts refresh quietly through update(); friend changes
            // reload fully, but only on one's own profile, where the friend count is shown.
            switch (action) {
                case Notifier.EVENT_IMAGE_UPLOADED:
                case Notifier.EVENT_AVATAR_UPLOADED:
                case Notifier.EVENT_PROFILE_UPDATE:
                case Notifier.EVENT_GIFT_SENT:
                    update();
                    break;
                case Notifier.EVENT_FRIEND_ADDED:
                case Notifier.EVENT_FRIEND_REMOVED:
                    if (isMy)
                        load(uid);
                    break;
                case PlayerControls.SRV2UI_EVENT:
                    if(holder!=null && isMy){
                        PlayerStatus ps = (PlayerStatus) intent.getSerializableExtra(PlayerControls.MESSAGE_EXTRA);
                        // Passes the player's current audio to the header, again only for one's
                        // own profile.
                        holder.setLastAudio(ps.audio);
                    }
                    break;
            }
        }
    };

    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;
    /**
     * Latest saved state seen in onCreate, onCreateView or onViewStateRestored; addMap skips
     * adding a map when it is non-null.
     */
    Bundle savedInstanceState;

    /**
     * Both start false; the map is drawn only once both are true, and each is reset when its
     * source goes away (load, onDestroyView, removeMap).
     */
    private AtomicBoolean isMapReady = new AtomicBoolean(false), isUserReady = new AtomicBoolean(false);

    /**
     * period to check if all data is ready (needed for synchronization)
     */
    private int CHECK_PERIOD = 1000;

    /**
     * message handler constants
     */
    private final int WHAT_READY = 1;


    /**
     * callbacks
     */
    private ProfileFragmentListener listener;
    private UserListener userListener;
    private PostListener postListener;
    private ProfileHolder.ProfileListener holderListener;
    private PurchasesListener purchasesListener;

    private IntentFilter updaterFilter;

    public static ProfileFragment newInstance(int uid) {
        Bundle args = new Bundle();
        args.putInt(ProfileFragment.ARGS.UID, uid);
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Stored before super.onCreate so base-class code called from there already sees it.
        this.savedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            uid = args.getInt(ARGS.UID, 0);
        }

        // cont is the context used later for strings and inflation.
        cont = getActivity();
        myUid = PrefStorage.getInstance(cont).getUserUid();

        // A random suffix keeps each instance's map fragment tag distinct. addMap looks the map up
        // by its place in this fragment's own manager, where a restored one keeps its old tag.
        map_fragment_tag += Math.random();
        register();
        // Built here, so postListener, userListener, purchasesListener and holderListener must be
        // set before onCreate runs; changes made later never reach the holder.
        holder = new ProfileHolder(act(), false)
                .postListener(postListener)
                .userListener(userListener)
                .purchasesListener(purchasesListener)
                .listener(holderListener)
        ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Posted rather than run now so the list exists when the header offset is reapplied; e.g.
        // a header scrolled to -120 px comes back at -120 px, and the reset makes this happen
        // once.
        if (posFirstItem != 0) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    list.setSelectionFromTop(0, posFirstItem);
                    posFirstItem = 0;
                }
            });
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Only the header's own offset is recorded, so position 0 must be on screen; otherwise
        // posFirstItem keeps its value.
        if (list != null && list.getFirstVisiblePosition() == 0) {
            View v = list.getChildAt(0);
            posFirstItem = v != null ? v.getTop() : 0;
        }
        // The map goes with the view: the polling stops, and initMap starts it again with the new view.
        handler.removeCallbacksAndMessages(null);
        isMapReady.set(false);

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Overwrites the state stored in onCreate and onCreateView with the one given for view
        // restoration.
        this.savedInstanceState = savedInstanceState;
    }

    private void register() {
        //register updater
        updaterFilter = new IntentFilter(Notifier.EVENT_IMAGE_UPLOADED);
        updaterFilter.addAction(Notifier.EVENT_AVATAR_UPLOADED);
        updaterFilter.addAction(Notifier.EVENT_FRIEND_ADDED);
        updaterFilter.addAction(Notifier.EVENT_FRIEND_REMOVED);
        updaterFilter.addAction(Notifier.EVENT_GIFT_SENT);
        updaterFilter.addAction(Notifier.EVENT_PROFILE_UPDATE);
        updaterFilter.addAction(PlayerControls.SRV2UI_EVENT);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updater, updaterFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with register() from onCreate, so the receiver lives for the fragment's whole
        // life, not just its view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updater);
        removeMap();
    }

    private void addMap() {
        // Looks the map up by container id in the child manager, so a map added earlier or
        // restored by the system is reused instead of added twice.
        mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.profile_map);

        // Add the map fragment only if it isn't there yet and nothing is being restored.
        if (mMapFragment == null && savedInstanceState==null) {
            mMapFragment = SupportMapFragment.newInstance();
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.profile_map, mMapFragment, map_fragment_tag);
            // Allows state loss so the add can commit even after state has been saved.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void removeMap() {
        try {
            // Removes the map only while it is attached and the activity keeps running; failures
            // are printed and ignored.
            if (mMapFragment != null && mMapFragment.isAdded() && !getActivity().isFinishing()) {
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.remove(mMapFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
            isMapReady.set(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showUserLocation() {
        if (mMapFragment != null) {
            // Null while the map is not yet available, in which case isMapReady stays as it was
            // and the next poll tries again.
            mMap = mMapFragment.getMap();
            if (mMap != null) {
                // The only place isMapReady turns true, so map readiness is found only through
                // these polls.
                isMapReady.set(true);

                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mMap.getUiSettings().setZoomControlsEnabled(false);
                mMap.getUiSettings().setRotateGesturesEnabled(false);
            }

        }

        if (isMapReady.get() && isUserReady.get()) {
            Log.d("BaseFragment", "Map & user are ready! filling content...");
            // Draws the user with 30 dp of padding; the map view becomes visible only from this
            // callback, which keeps it hidden until something is drawn.
            MapUtils.show(getActivity(), mMap, user, Utils.dpToPx(30), new MapUtils.onShowUserOnMap() {
                @Override
                public void onShowUser() {
                    mapView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Created as a field, so it uses the looper of the thread that builds the fragment; initMap's
     * runnable and WHAT_READY both run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case WHAT_READY:
                    Log.d("BaseFragment", "checking map & user state...");
                    showUserLocation();
                    break;

            }
        }
    };

    private void initMap() {
        Log.d("BaseFragment", "initMap");

        // First check after 1000 ms; while either flag is false, each run sends WHAT_READY (which
        // may set isMapReady) and reschedules itself.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isMapReady.get() && isUserReady.get()) {
                    Log.d("BaseFragment", "All is ready! removing updates...");
                    handler.sendEmptyMessage(WHAT_READY);
                    showUserLocation();
                    // Runs on the same thread as handleMessage, so the WHAT_READY just sent is
                    // still queued and is dropped here along with the runnable; the map is filled
                    // once, by the call above.
                    handler.removeCallbacksAndMessages(null);
                } else {
                    handler.sendEmptyMessage(WHAT_READY);
                    handler.postDelayed(this, CHECK_PERIOD);
                }
            }
        }, CHECK_PERIOD);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Records the scroll position each time the fragment pauses.
        saveList();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.ab_title_profile);
    }

    @Override
    protected void onCreateRoot(View root) {
        super.onCreateRoot(root);

        // The list may survive view recreation, so the header is added only once; the header view
        // itself is inflated once and reused.
        if (list.getHeaderViewsCount() == 0) {
            if (header == null) {
                header = holder.initUI(LayoutInflater.from(cont).inflate(R.layout.fragment_profile, null));
            }

            mapView = header.findViewById(R.id.profile_map);
            list.addHeaderView(header);
        }
        // With cached data the header is filled at once without a network call; otherwise load()
        // fetches it and dataCallback marks the user ready.
        if (user != null) {
            holder.fill(user, list, false);
            isUserReady.set(true);
            setLoading(false);
        } else {
            load(uid);
        }

        addMap();
        initMap();

        // hide map until all data got ready in holder
        mapView.setVisibility(View.GONE);
    }

    private RetrofitTextCallback<FullUserDataResponse> dataCallback = new RetrofitTextCallback<FullUserDataResponse>() {
        @Override
        public void onSuccess(FullUserDataResponse data, Response response) {
            super.onSuccess(data, response);
            user = data.response;
            // isMy is decided only here, so it stays false until the first successful load.
            isMy = user.uid == myUid;
            if (isMy) {
                ProfileMgr.set(user);
            }

            holder.fill(user, list, false);
            // Called after fill so the empty-state check sees the header content.
            checkListForEmpty();

            isUserReady.set(true);
            if(getActivity() != null) {
                // Rebuilds the options menu so the settings item follows the new isMy.
                ActivityCompat.invalidateOptionsMenu(getActivity());
            }
        }

        @Override
        protected void onComplete(boolean success) {
            super.onComplete(success);
            // Runs on success and failure alike, so the loading state always ends.
            setLoading(false);
        }
    };

    private void load(int uid) {
        setLoading(true);
        setNoItemsTextVisibility(false);
        // Cleared so a pending map poll waits for the new data instead of drawing the old user.
        isUserReady.set(false);
        API.getInstance().profile().get(uid, dataCallback);
    }

    private void update(){
        // Quiet refresh: no loading indicator, only OK responses are applied, failures are just
        // printed, and isMy and isUserReady stay as they are.
        API.getInstance().profile().get(uid, new retrofit.Callback<FullUserDataResponse>() {
            @Override
            public void success(FullUserDataResponse fullUserDataResponse, Response response) {
                if(fullUserDataResponse.isOK()) {
                    user = fullUserDataResponse.response;
                    if(holder!=null){
                        // updateData changes the existing header content rather than refilling the
                        // list as load() does.
                        holder.updateData(fullUserDataResponse.response);
                    }
                    if(isMy){
                        ProfileMgr.set(user);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
            }
        });
    }

    @Override
    public void navigateFromTab() {
        super.navigateFromTab();
        // Coming back to this fragment through a tab or the back stack refreshes the data without
        // a full reload.
        update();
    }

    @Override
    public void navigateFromPopStack() {
        super.navigateFromPopStack();
        update();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (holder != null) {
            // Forwards results to the holder, which starts the activities the header needs.
            holder.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void showSettings() {
        // With no listener set, the settings action does nothing; user may be null if no load has
        // succeeded.
        if (listener != null)
            listener.onProfileEdit(user);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile, menu);
        MenuItem settings = menu.findItem(R.id.menu_profile_settings);
        if (settings != null) {
            // Hidden until a successful load shows this is one's own profile.
            settings.setVisible(isMy);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.menu_profile_settings) {
            showSettings();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void saveList() {
        if (list != null) {
            // Example: first visible item 3 with its top at -40 px and a holder info height of 200
            // gives listIndex 3 and listTop 160.
            listIndex = list.getFirstVisiblePosition();
            View v = list.getChildAt(0);
            listTop = (v == null) ? 0 : v.getTop();
            if (holder != null)
                listTop += holder.getInfoHeight();
        }
    }

    @Override
    protected String getNoItemsMessage() {
        return cont.getString(R.string.profile_err_no_data);
    }

    @Override
    public View.OnClickListener getOnNoDataClickListener() {
        // Tapping the empty-state message retries the full load for the same uid.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                load(uid);
            }
        };
    }


    /**
     * Host callback for opening the profile editor with the loaded user.
     */
    public interface ProfileFragmentListener {
        void onProfileEdit(FullUserData user);
    }

    /**
     * Setters return this so they can be chained after newInstance.
     */
    public ProfileFragment postListener(PostListener postListener) {
        this.postListener = postListener;
        return this;
    }

    public ProfileFragment userListener(UserListener userListener) {
        this.userListener = userListener;
        return this;
    }

    public ProfileFragment purchasesListener(PurchasesListener purchasesListener) {
        this.purchasesListener = purchasesListener;
        return this;
    }

    public ProfileFragment holderListener(ProfileHolder.ProfileListener holderListener) {
        this.holderListener = holderListener;
        return this;
    }

    public ProfileFragment listener(ProfileFragmentListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Argument keys; newInstance writes UID and onCreate reads it with a default of 0.
     */
    public static class ARGS {
        public static final String UID = "uid";
    }
}
