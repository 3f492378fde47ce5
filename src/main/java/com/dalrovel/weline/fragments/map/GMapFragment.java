/*
 * Shows nearby users and venues as custom markers on a map, loads them from the server around the
 * camera centre, and opens a slide-up panel with a profile or venue details when a marker is
 * tapped. onResume adds the nested SupportMapFragment, and a Handler polls each second until
 * getMap returns a map; setUpMap then places the camera, redraws the kept items and wires the
 * controls. In browsing mode a Timer and camera moves both request objects, at most one request
 * per three seconds. Results pass through addUser and addVenue, which keep, move or replace
 * markers held in two fixed-size ring buffers. When the arguments carry a venue or a position,
 * only that one marker is shown and the filter controls are hidden.
 */
package com.dalrovel.weline.fragments.map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalrovel.weline.FilterActivity;
import com.dalrovel.weline.R;
import com.dalrovel.weline.base.BaseActivity;
import com.dalrovel.weline.base.BaseFragment;
import com.dalrovel.weline.holders.ProfileHolder;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.SimpleResponse;
import com.dalrovel.weline.net.model.common.Filter;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.net.model.common.Venue;
import com.dalrovel.weline.net.model.map.MapObjectsResponse;
import com.dalrovel.weline.net.model.map.MapVenueResponse;
import com.dalrovel.weline.net.model.map.MapVenueUsersResponse;
import com.dalrovel.weline.net.model.profile.FullUserData;
import com.dalrovel.weline.net.model.profile.FullUserDataResponse;
import com.dalrovel.weline.tools.PicassoLoader;
import com.dalrovel.weline.tools.PrefStorage;
import com.dalrovel.weline.tools.ProfileMgr;
import com.dalrovel.weline.tools.RoundedTransformation;
import com.dalrovel.weline.tools.Utils;
import com.dalrovel.weline.widgets.AvatarView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class GMapFragment extends BaseFragment
        implements
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapClickListener,
        View.OnClickListener, GoogleMap.OnCameraChangeListener {

    /**
     * Zoom used for the first camera placement and again whenever checkNavigation jumps to a venue
     * or user.
     */
    public static final float DEFAULT_ZOOM = 15;
    /**
     * Request code that onActivityResult uses to recognise the filter screen's result.
     */
    private static final int FILTER_CODE = 234;
    /**
     * Minimum gap in milliseconds between two object requests in loadMapObjects. clearMapObjects
     * resets lastLoadMap to 0 so that the next load is not held back.
     */
    private static final int MAX_TIME_LOAD_MAP = 3 * 1000;
    /**
     * Marker picture sizes in dp; Utils.dpToPx converts them before drawing.
     */
    public static final int SIZE_VENUE_BITMAP = 30;
    public static final int SIZE_USER_BITMAP = 30;
    private static final String TAG = "GMapFragment";
    /**
     * Nested map fragment set by addMap and dropped by clear, which runs each time the view is
     * destroyed.
     */
    private SupportMapFragment mMapFragment;
    /**
     * Stays null until setUpMapIfNeeded gets a map from the fragment, and clear sets it back to
     * null, so most methods check it before use.
     */
    private GoogleMap mMap;
    /**
     * Venue waiting to be shown; checkNavigation sets it back to null once its marker is placed.
     */
    private Venue venue;
    /**
     * Position from the arguments, used only by setVenueMap to place the single user marker.
     */
    private double posLat;
    private double posLon;
    private User posUser;
    /**
     * Pin drawable decoded for the most recent marker; each draw overwrites it.
     */
    private Bitmap pin;
    private View mapView;
    private ListView bottomPanel;
    private Spinner timeRangeSpinner;
    private CheckBox mapFriends;
    /**
     * Ring buffer capacities: 200 user slots and 50 venue slots. Once a buffer is full, each new
     * item evicts the marker in the next slot.
     */
    int countUsers = 200;
    int countVenues = 50;
    private Item[] mapUserItems = new Item[countUsers];
    private Item[] mapVenueItems = new Item[countVenues];
    /**
     * The spinner reports the initial selection once after setup; this flag makes that first
     * report only update the label instead of saving the filter and reloading.
     */
    private boolean firstTimeRangeSpinnerSelect = true;
    private View headerView;
    private Button btnCheckin;
    private View venueView;
    private OnGMapFragmentListener onGMapFragmentListener;
    /**
     * Next slot to write in each ring buffer; wraps to 0 at the array length.
     */
    private int curUserItem = 0;
    private int curVenueItem = 0;
    /**
     * Non-null only between onResume and onPause, and only in browsing mode.
     */
    private Timer refreshTimer = null;
    /**
     * Read back from the camera in clear, so a map built again after view recreation keeps the
     * user's zoom.
     */
    float curZoom = DEFAULT_ZOOM;
    /**
     * True when the arguments carry a venue or a non-zero latitude and longitude. In that mode the
     * fragment shows one marker and runs no periodic refresh.
     */
    private boolean isShowPosition;
    private ViewGroup venuePanel;
    /**
     * Full height of the venue panel, measured after layout in showVenueInfo; dragging never makes
     * the panel taller than this.
     */
    private int venueHeight;
    /**
     * Bottom panel height below which releasing a drag closes the panel.
     */
    private int minBottomHeight;
    private ProfileHolder holder;
    /**
     * Raw screen Y of the previous touch event. For the bottom panel, 0 means no drag has started.
     */
    private int prevPos = 0;
    /**
     * Time of the last object request in milliseconds, compared against MAX_TIME_LOAD_MAP.
     */
    long lastLoadMap;
    /**
     * Whether user markers currently show status bubbles; onCameraChange flips it as the zoom
     * crosses 16.
     */
    boolean userWithStatus = false;
    Filter filter;
    /**
     * Keeps each pending venue image Target reachable, keyed by venue id, until Picasso delivers
     * its bitmap; a later load for the same id replaces the entry.
     */
    HashMap<String, Target> venueTargets = new HashMap<>();
    /**
     * Keeps each AvatarView that is still loading reachable, keyed by user id.
     */
    SparseArray<AvatarView> userTargets = new SparseArray<>();
    /**
     * Last camera position seen by onCameraChange; setUpMap restores it instead of the stored user
     * location when the map is rebuilt.
     */
    private CameraPosition curCameraPosition;
    private View rootView;
    /**
     * Set once getMap returns a map, which stops the polling in initMap; clear resets it.
     */
    private AtomicBoolean isMapReady = new AtomicBoolean(false);
    /**
     * Timer period for periodic reloads, and the message code that the Timer posts.
     */
    private int UPDATE_PERIOD = 10 * 1000;
    private final int WHAT_UPDATE = 2;
    /**
     * Polling interval while waiting for the map, and the message code that triggers a check.
     */
    private int CHECK_PERIOD = 1000;
    private final int WHAT_CHECK_MAP_STATE = 1;
    /**
     * Pixel offset of the first list row, saved in onDestroyView and applied once by initUI.
     */
    private int userPosFirstItem = 0;

    /**
     * Both the map polling and the Timer go through this Handler, so setUpMapIfNeeded and
     * loadMapObjects run on the thread that created the fragment, not on the Timer thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_CHECK_MAP_STATE:
                    Log.d(TAG, "checking map state...");
                    setUpMapIfNeeded();
                    break;

                case WHAT_UPDATE:
                    Log.d(TAG, "updating...");
                    loadMapObjects();
                    break;
            }
        }
    };

    /**
     * Reads the navigation target and filter from the arguments and preferences, and makes the
     * nested map fragment's tag unique for this instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            venue = (Venue) args.getSerializable(ARGS.VENUE);
            posLat = args.getDouble(ARGS.LAT, 0);
            posLon = args.getDouble(ARGS.LON, 0);
            posUser = (User) args.getSerializable(ARGS.USER);
            // && binds tighter than ||, so this is venue present, or both coordinates non-zero.
            // For example, lat 0 and lon 30 without a venue gives false, which means browsing
            // mode.
            isShowPosition = venue != null || posLat != 0 && posLon != 0;
        }

        // onResume reads the filter again, so changes saved while the fragment was paused are
        // applied.
        filter = PrefStorage.getInstance(getActivity()).getFilter();

        // Field initialisers run before onCreate, so the tag becomes "primary_map" followed by a
        // random fraction, distinct for each instance.
        mapFragmentTag += Math.random();
    }

    /**
     * The inflated root view is cached across view recreation; onDestroyView detaches it from its
     * old parent so it can be returned again here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_map, null);
        }

        return initUI(rootView);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On the first creation mMap is still null, so this does nothing and setUpMap handles the
        // navigation later.
        checkNavigation();
    }

    // When the map is already on screen, no onViewCreated or setUpMap follows: show the target now.
    public void navigateToVenue(Venue venue) {
        this.venue = venue;
        if (isVisible()) checkNavigation();
    }

    /**
     * Writes the given coordinates into the passed User object itself before storing it as the
     * target.
     */
    public void navigateToUser(User user, double lat, double lon) {
        this.posUser = user;
        this.posUser.lat = lat;
        this.posUser.lon = lon;
        if (isVisible()) checkNavigation();
    }

    /**
     * Looks up the panels and map container and installs the drag handlers; the bottom panel's
     * layout height becomes the initial close threshold.
     */
    private View initUI(View v) {
        venuePanel = (ViewGroup) v.findViewById(R.id.venue_panel);
        venuePanel.setOnTouchListener(onTouchVenuePanel);
        bottomPanel = (ListView) v.findViewById(R.id.bottom_panel);
        minBottomHeight = bottomPanel.getLayoutParams().height;
        bottomPanel.setOnTouchListener(onTouchBottomPanel);
        mapView = v.findViewById(R.id.map);

        // Posting defers the restore until the list has been laid out. setSelectionFromTop(0,
        // offset) puts row 0 at the saved offset, for example -40 px shows it scrolled up by 40
        // px. The offset is then cleared so it applies once.
        if (userPosFirstItem != 0) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    bottomPanel.setSelectionFromTop(0, userPosFirstItem);
                    userPosFirstItem = 0;
                }
            });
        }

        return v;
    }

    /**
     * Lets the user drag the venue panel down to shrink it; releasing it at less than full height
     * closes it. Every event is consumed, so nothing reaches the map underneath.
     */
    private View.OnTouchListener onTouchVenuePanel = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    prevPos = (int) event.getRawY();
                    break;

                case MotionEvent.ACTION_UP:
                    if (venuePanel.getLayoutParams().height < venueHeight) {
                        closeAllPanels();
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    boolean movingDown = event.getRawY() > prevPos;
                    Log.d("gmap", "gmap " + venuePanel.getLayoutParams().height + " " + venueHeight + " " + event.getRawY());

                    // Already at full height and moving up: the panel cannot grow further, so the
                    // event is ignored.
                    if (venuePanel.getLayoutParams().height >= venueHeight && !movingDown) {
                        break;
                    }

                    // Height shrinks by the downward distance and is capped at venueHeight. With
                    // height 300 and venueHeight 300, a 50 px move down gives 250; a later 80 px
                    // move up gives min(330, 300) = 300.
                    venuePanel.getLayoutParams().height = Math.min(venuePanel.getLayoutParams().height - ((int) event.getRawY() - prevPos), venueHeight);
                    venuePanel.requestLayout();
                    prevPos = (int) event.getRawY();
                    break;
            }

            return true;
        }
    };

    /**
     * Resizes the bottom panel by dragging until it fills the map. Once fully open, events go to
     * the list so it can scroll.
     */
    private View.OnTouchListener onTouchBottomPanel = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = true;
            // Fully open means the panel is at least as tall as the map view; this needs
            // mMapFragment and its view to exist.
            boolean isOnTop = bottomPanel.getLayoutParams().height >= mMapFragment.getView().getHeight();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    prevPos = (int) event.getRawY();
                    break;

                case MotionEvent.ACTION_UP:
                    if (bottomPanel.getLayoutParams().height < minBottomHeight) {
                        closeAllPanels();
                    }

                    // Resetting to 0 keeps the next gesture from resizing until a new ACTION_DOWN
                    // records a start point.
                    prevPos = 0;
                    break;

                case MotionEvent.ACTION_MOVE:
                    boolean movingDown = event.getRawY() > prevPos;

                    // resize the panel unless it is fully open and its list is not scrolled to the top
                    if (prevPos != 0 && (!isOnTop || bottomPanel.getChildAt(0).getTop() == 0
                            && bottomPanel.getFirstVisiblePosition() == 0
                            && movingDown)) {
                        Log.d(TAG, bottomPanel.getLayoutParams().height + " " + event.getRawY() + " " + prevPos + " " + ((int) event.getRawY() - prevPos));
                        // Moving up gives a negative delta and grows the panel. At height 256, a
                        // finger going from Y 800 to 760 gives 256 - (-40) = 296.
                        bottomPanel.getLayoutParams().height = bottomPanel.getLayoutParams().height - ((int) event.getRawY() - prevPos);
                        bottomPanel.requestLayout();
                    }

                    prevPos = (int) event.getRawY();
                    break;
            }

            // When fully open the event is not consumed, so the ListView also receives it and
            // scrolls its content.
            return isOnTop ? false : consumed;
        }
    };

    /**
     * One ring-buffer entry. id holds a boxed Long user id or a String venue id, marker becomes
     * null after clear, and user or venue holds the latest data used to detect changes.
     */
    public class Item {

        /**
         * Composed pin bitmap without a status bubble, used to restore the plain icon when zooming
         * out below 16.
         */
        public Bitmap userWithoutStatus;
        public Object id;
        public Marker marker;
        public User user;
        public Venue venue;

        public Item(Object id, Marker marker) {
            this.id = id;
            this.marker = marker;
        }
    }

    /**
     * Tears down the map state with the view, because the cached root view and its map are reused
     * or rebuilt on return.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The cached root view is detached from its parent so that onCreateView can attach it to a
        // new container.
        if (rootView != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        // The map fragment's view, and so its GoogleMap, went with ours: onResume sets the map up again.
        clear();

        // The scroll offset is saved only when the list shows row 0 at the top; otherwise the
        // stored value is left as it is.
        if (bottomPanel != null) {
            if (bottomPanel.getFirstVisiblePosition() == 0) {
                View v = bottomPanel.getChildAt(0);
                userPosFirstItem = (v == null) ? 0 : v.getTop();
            }
        }
    }

    /**
     * Reuses a map fragment already in the container and creates one only if none exists. The
     * commit is asynchronous, so getMap is not usable yet; initMap polls for it.
     */
    private void addMap() {
        Log.d(TAG, "addMap");
        FragmentManager fm = getChildFragmentManager();
        mMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
        if (mMapFragment == null) {
            mMapFragment = SupportMapFragment.newInstance();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(R.id.map, mMapFragment, mapFragmentTag);
            fragmentTransaction.commit();
        }
    }

    /**
     * Removes the nested map fragment, except while the activity is finishing.
     */
    private void removeMap() {
        Log.d(TAG, "removeMap");
        if (mMapFragment != null && mMapFragment.isAdded()) {
            if (!getActivity().isFinishing()) {
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.remove(mMapFragment);
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Polls every CHECK_PERIOD. Each run either stops, when the map is ready, by dropping all
     * pending callbacks and messages, including a queued update, or sends a check message and
     * schedules itself again. If the map becomes ready on the check at 2 s, the run at 3 s stops
     * the polling.
     */
    private void initMap() {
        Log.d(TAG, "initMap");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isMapReady.get()) {
                    handler.removeCallbacksAndMessages(null);
                } else {
                    handler.sendEmptyMessage(WHAT_CHECK_MAP_STATE);
                    handler.postDelayed(this, CHECK_PERIOD);
                }
            }
        }, CHECK_PERIOD);
    }

    /**
     * Refreshes the filter, adds the map, starts polling for it and, in browsing mode only, starts
     * the periodic reload.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        setTitle(R.string.map_title);

        filter = PrefStorage.getInstance(getActivity()).getFilter();
        addMap();
        initMap();

        if (!isShowPosition) {
            if (refreshTimer == null) {
                refreshTimer = new Timer();
                // The first message is sent with no delay, but loadMapObjects does nothing until
                // mMap is set. The Timer thread only posts messages, so the map work runs on the
                // Handler's thread.
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(WHAT_UPDATE);
                    }
                }, 0, UPDATE_PERIOD);
            }
        }
    }

    /**
     * Cancels the periodic reload; the next onResume creates a new Timer.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Removes every marker and the map itself, but keeps the items and their data in the buffers
     * so that setUpMap can draw them again on the next map.
     */
    private void clear() {
        Log.d(TAG, "clear");
        for (Item userItem : mapUserItems) {
            if (userItem != null && userItem.marker != null) {
                userItem.marker.remove();
                userItem.marker = null;
            }
        }

        for (Item venueItem : mapVenueItems) {
            if (venueItem != null && venueItem.marker != null) {
                venueItem.marker.remove();
                venueItem.marker = null;
            }
        }

        if (mMap != null) {
            // The zoom is saved before clearing, so the next setUpMap places the camera at the
            // same zoom.
            curZoom = mMap.getCameraPosition().zoom;
            mMap.clear();
            mMap = null;
        }

        mMapFragment = null;
        isMapReady.set(false);
        // Stops map polling and any queued update, since both need the map that was just dropped.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.map_settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (item.getItemId() == R.id.action_map_settings) {
            startFilterActivity();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Sends the current filter; FilterActivity returns the edited filter under the same extra key.
     */
    private void startFilterActivity() {
        Intent intent = new Intent(getActivity(), FilterActivity.class);
        intent.putExtra(FilterActivity.PARAM_FILTER, filter);
        startActivityForResult(intent, FILTER_CODE);
    }

    /**
     * Every result with data goes to the profile holder first. A filter result is also saved, old
     * objects are dropped and the throttle is reset, and new objects are requested at once.
     * Results without data are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            if (holder != null) {
                holder.onActivityResult(requestCode, resultCode, data);
            }

            if (requestCode == FILTER_CODE) {
                filter = (Filter) data.getSerializableExtra(FilterActivity.PARAM_FILTER);
                PrefStorage.getInstance(getActivity()).setFilter(filter);
                clearMapObjects();
                loadMapObjects();
            }
        }
    }

    /**
     * Stores the fetched users on the venue so that the check-in callback can add or remove the
     * current user from the same list.
     */
    private RetrofitTextCallback<MapVenueUsersResponse> getVenueUsersDataCallback(final Venue venue) {
        return new RetrofitTextCallback<MapVenueUsersResponse>() {
            @Override
            public void onSuccess(MapVenueUsersResponse data, Response response) {
                super.onSuccess(data, response);
                venue.users = data.response;
                showVenueUsers(data.response);
            }
        };
    }

    /**
     * is_checkin still holds the state from before the request. The branch applies or undoes the
     * check-in, the button label shows the new state, and the flag is flipped last. With
     * is_checkin 0: the user is added, the count goes up by one, the button shows the cancel
     * label, and the flag becomes 1.
     */
    private RetrofitTextCallback<SimpleResponse> getVenueCheckinCallback(final Venue venue) {
        return new RetrofitTextCallback<SimpleResponse>() {
            @Override
            public void onSuccess(SimpleResponse data, Response response) {
                super.onSuccess(data, response);

                if (venue.is_checkin == 1) {
                    venue.removeUser(ProfileMgr.get());
                    --venue.users_count;
                    showToast(R.string.venue_cancel_checkin_success);
                } else {
                    venue.addUser(ProfileMgr.get());
                    ++venue.users_count;
                    showToast(R.string.venue_checkin_success);
                }

                showVenueUsers(venue.users);
                setVenueCountUsers(venue);
                setCheckinButton(venue.is_checkin != 1);
                venue.is_checkin = (byte) (venue.is_checkin == 1 ? 0 : 1);
            }
        };
    }

    /**
     * Rebuilds the avatar row from scratch: 35 dp squares with a 15 dp right margin each.
     * venueView must already be inflated by showVenueInfo.
     */
    private void showVenueUsers(List<User> users) {
        Log.d(TAG, "showVenueUsers");
        ViewGroup peopleView = (ViewGroup) venueView.findViewById(R.id.people);

        if (peopleView != null) {
            peopleView.removeAllViews();

            for (User user : users) {
                AvatarView avatarView = new AvatarView(getActivity());
                int size = Utils.dpToPx(getActivity(), 35);
                avatarView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                ((LinearLayout.LayoutParams) avatarView.getLayoutParams()).rightMargin = Utils.dpToPx(getActivity(), 15);
                avatarView.requestLayout();
                avatarView.setUser(user, 35);
                peopleView.addView(avatarView);
            }
        }
    }

    /**
     * Replaces the profile panel with a freshly inflated venue card, fetches the venue's users,
     * and fixes the panel height to its natural height once laid out.
     */
    private void showVenueInfo(final Venue venue) {
        Log.d(TAG, "showVenueInfo");
        bottomPanel.setVisibility(View.GONE);
        venuePanel.setVisibility(View.VISIBLE);
        venuePanel.removeAllViews();
        // Wrap-content lets the new card measure its natural height. The posted runnable at the
        // end stores that height in venueHeight, which is the drag limit.
        venuePanel.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        venuePanel.requestLayout();
        venueView = View.inflate(getActivity(), R.layout.map_venue_info, null);
        ((TextView) venueView.findViewById(R.id.name)).setText(venue.name);
        TextView tvLocation = (TextView) venueView.findViewById(R.id.location);

        if (TextUtils.isEmpty(venue.address)) {
            tvLocation.setVisibility(View.GONE);
        } else {
            tvLocation.setVisibility(View.VISIBLE);
            tvLocation.setText(venue.address);
        }

        btnCheckin = (Button) venueView.findViewById(R.id.btn_checkin);
        setCheckinButton(venue.is_checkin == 1);
        setVenueCountUsers(venue);

        if (venue.isImage()) {
            ImageView venueImage = (ImageView) venueView.findViewById(R.id.venue_image);

            // An 80 dp image with a 40 dp corner radius is drawn as a circle.
            PicassoLoader.load(venue.image)
                    .resize(Utils.dpToPx(getActivity(), 80), Utils.dpToPx(getActivity(), 80))
                    .transform(new RoundedTransformation(Utils.dpToPx(getActivity(), 40), 0))
                    .placeholder(R.drawable.venue_none)
                    .into(venueImage);
        }

        // Users are requested only when the count is non-zero, starting at 0 with a page size of
        // 20.
        if (venue.users_count != 0) {
            API.getInstance().map().getVenueUsers(venue.getId(), 0, 20, getVenueUsersDataCallback(venue));
        }

        // is_checkin is read at click time, so after a successful toggle the next click sends the
        // opposite request.
        btnCheckin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (venue.is_checkin == 1) {
                    API.getInstance().map().cancelCheckin(venue.getId(), getVenueCheckinCallback(venue));
                } else {
                    API.getInstance().map().checkin(venue.getId(), getVenueCheckinCallback(venue));
                }
            }
        });

        venueView.findViewById(R.id.btn_write_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onGMapFragmentListener != null) {
                    onGMapFragmentListener.onSendPostToVenue(venue);
                }
            }
        });

        venueView.findViewById(R.id.people).setOnClickListener(getVenueUsersClickListener(venue));
        venueView.findViewById(R.id.people_count).setOnClickListener(getVenueUsersClickListener(venue));

        // The height is read after a layout pass has measured the card, which is why it is posted
        // and not read right away.
        venuePanel.addView(venueView);
        venuePanel.post(new Runnable() {
            @Override
            public void run() {
                venueHeight = venuePanel.getHeight();
                venuePanel.getLayoutParams().height = venueHeight;
                venuePanel.requestLayout();
            }
        });
    }

    private void setVenueCountUsers(Venue venue) {
        ((TextView) venueView.findViewById(R.id.people_count)).setText(getString(R.string.map_venue_count_people, venue.users_count));
    }

    /**
     * The same listener is used for the avatar row and the count label.
     */
    public View.OnClickListener getVenueUsersClickListener(final Venue venue) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onGMapFragmentListener != null) {
                    onGMapFragmentListener.onVenueUsers(venue);
                }
            }
        };
    }

    /**
     * true shows the cancel label, false shows the check-in label.
     */
    private void setCheckinButton(boolean isCheckin) {
        btnCheckin.setText(isCheckin ? R.string.venue_cancel_checkin : R.string.venue_checkin);
    }

    /**
     * Argument keys read in onCreate; they are private, so only this class can fill them.
     */
    public static class ARGS {
        private static final String VENUE = "VENUE";
        private static final String LAT = "LAT";
        private static final String LON = "LON";
        private static final String USER = "USER";
    }

    /**
     * One shared callback for all user marker taps; each response replaces the bottom panel's
     * content.
     */
    private RetrofitTextCallback<FullUserDataResponse> userDataCallback = new RetrofitTextCallback<FullUserDataResponse>() {
        @Override
        public void onSuccess(FullUserDataResponse data, Response response) {
            super.onSuccess(data, response);

            showUserInfo(data);
        }
    };

    /**
     * Shows the venue as returned by the server rather than the copy cached in the marker item.
     */
    private RetrofitTextCallback<MapVenueResponse> venueDataCallback = new RetrofitTextCallback<MapVenueResponse>() {
        @Override
        public void onSuccess(MapVenueResponse data, Response response) {
            super.onSuccess(data, response);

            showVenueInfo(data.response);
        }
    };

    /**
     * Replaces the venue card with a profile header built by the listener's ProfileHolder. Without
     * a listener nothing is shown.
     */
    private void showUserInfo(FullUserDataResponse data) {
        Log.d(TAG, "showUserInfo");
        if (onGMapFragmentListener != null) {
            venuePanel.setVisibility(View.GONE);
            bottomPanel.setVisibility(View.VISIBLE);

            // The previous header is removed first, so the list never holds more than one profile
            // header.
            if (headerView != null) {
                bottomPanel.removeHeaderView(headerView);
            }

            holder = onGMapFragmentListener.getProfileHolder(act(), data.response);
            headerView = holder.initUI(LayoutInflater.from(getActivity()).inflate(R.layout.fragment_profile, null));
            // Clearing the adapter before addHeaderView matters because older ListView versions
            // refuse to add a header once an adapter is set.
            bottomPanel.setAdapter(null);
            bottomPanel.addHeaderView(headerView);
            holder.fill(data.response, bottomPanel, true);
            // 360 dp when the user has a status and 256 dp otherwise; this value is both the
            // opening height and the close threshold.
            minBottomHeight = data.response.isStatus() ? Utils.dpToPx(360) : Utils.dpToPx(256);
            bottomPanel.getLayoutParams().height = minBottomHeight;
            bottomPanel.requestLayout();
        }
    }

    /**
     * Initialised before onCreate, which appends a random suffix to it.
     */
    private String mapFragmentTag = "primary_map";

    /**
     * getMap returns null until the nested fragment's map is created. The first non-null result
     * marks the map ready, which ends the polling, and runs setUpMap once.
     */
    private void setUpMapIfNeeded() {
        Log.d(TAG, "setUpMapIfNeeded");
        if (mMapFragment != null) {
            mMap = mMapFragment.getMap();

            if (mMap != null) {
                Log.d(TAG, "map is ready. filling content...");
                isMapReady.set(true);
                setUpMap();
            }
        }
    }

    /**
     * Configures a newly obtained map: camera, UI settings, tap listeners, then either the
     * browsing controls with the kept markers or the single-marker view.
     */
    private void setUpMap() {
        Log.d(TAG, "setUpMap");

        // On the device named "vbox86p" the my-location layer is not enabled, and the camera is
        // moved to a fixed coordinate at the current zoom instead.
        if (!android.os.Build.DEVICE.equals("vbox86p")) {
            mMap.setMyLocationEnabled(true);
        } else {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.657614, 39.192262), curZoom));
        }

        // The built-in buttons are off; the layout's own zoom and location views handle these
        // through onClick.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);

        timeRangeSpinner = (Spinner) rootView.findViewById(R.id.time_range_spinner);
        mapFriends = (CheckBox) rootView.findViewById(R.id.map_friends);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapClickListener(this);

        if (!isShowPosition) {

            // On the first setup the camera starts at the last stored user location and jumps once
            // to the first real location fix, then unregisters. Later setups restore the saved
            // camera.
            if (curCameraPosition == null) {

                PrefStorage pref = PrefStorage.getInstance(getActivity());

                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pref.getLastUserLatitude(), pref.getLastUserLongitude()), curZoom));
                mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                    @Override
                    public void onMyLocationChange(Location location) {
                        if (mMap != null && location != null) {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), curZoom));
                            mMap.setOnMyLocationChangeListener(null);
                        }
                    }
                });

            } else {
                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(curCameraPosition));
            }

            // Items kept by clear are drawn again on the new map. addUser and addVenue find the
            // old entry by id and replace it.
            for (Item userItem : mapUserItems) {
                if (userItem != null) {
                    addUser(userItem.user, true);
                }
            }

            for (Item venueItem : mapVenueItems) {
                if (venueItem != null) {
                    addVenue(venueItem.venue, true);
                }
            }

            // From here on, each camera move saves the position and may trigger a load.
            mMap.setOnCameraChangeListener(this);

            final TextView timeRangeView = (TextView) rootView.findViewById(R.id.time_range);
            timeRangeView.setOnClickListener(this);

            rootView.findViewById(R.id.zoomin).setOnClickListener(this);
            rootView.findViewById(R.id.zoomout).setOnClickListener(this);
            rootView.findViewById(R.id.my_location).setOnClickListener(this);

            // Checked means show everyone, so the checkbox is the inverse of onlyFriends.
            mapFriends.setChecked(!filter.onlyFriends);
            mapFriends.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    filter.onlyFriends = !isChecked;
                    PrefStorage.getInstance(getActivity()).setFilter(filter);
                    clearMapObjects();
                    loadMapObjects();
                }
            });

            final String[] timeRangesData = getResources().getStringArray(R.array.map_time_range);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, timeRangesData);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            timeRangeSpinner.setAdapter(adapter);
            // timeRange is 1-based and spinner positions are 0-based: timeRange 1 selects position
            // 0.
            timeRangeSpinner.setSelection(filter.timeRange - 1);
            // Reset on each setup because the new adapter causes one more initial selection
            // report.
            firstTimeRangeSpinnerSelect = true;

            timeRangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Position 2 gives timeRange 3.
                    filter.timeRange = (byte) (pos + 1);
                    timeRangeView.setText(timeRangesData[pos]);

                    if (firstTimeRangeSpinnerSelect) {
                        firstTimeRangeSpinnerSelect = false;
                    } else {
                        PrefStorage.getInstance(getActivity()).setFilter(filter);
                        clearMapObjects();
                        loadMapObjects();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Navigation requested before the map was ready is handled now.
            checkNavigation();

        } else {
            setVenueMap();
        }

        if (mapView != null) {
            mapView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Consumes the pending venue and user targets: each is added as a tracked marker, the camera
     * jumps to it at the default zoom, and the target is cleared. When both are set, the user's
     * camera move comes last and wins.
     */
    private void checkNavigation() {
        Log.d(TAG, "checkNavigation#START");

        if (mMap != null && mMapFragment != null) {
            if (venue != null) {
                Log.d(TAG, "checkNavigation by venue");
                curZoom = DEFAULT_ZOOM;
                addVenue(venue, true);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(venue.lat, venue.lon), curZoom));
                venue = null;
            }

            if (posUser != null) {
                Log.d(TAG, "checkNavigation by user");
                curZoom = DEFAULT_ZOOM;
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(posUser.lat, posUser.lon), curZoom));
                addUser(posUser, true);
                posUser = null;
            }

            Log.d(TAG, "checkNavigation#END");
        }
    }

    /**
     * Single-marker mode: filters are hidden and the marker is drawn with add false, so it is not
     * stored in a ring buffer and onMarkerClick finds no item for it.
     */
    private void setVenueMap() {
        Log.d(TAG, "setVenueMap");
        timeRangeSpinner.setVisibility(View.GONE);
        mapFriends.setVisibility(View.GONE);

        if (venue != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(venue.lat, venue.lon), curZoom));
            addVenue(venue, false);
        } else {
            // When there is no venue, posUser must be non-null; it takes the coordinates from the
            // arguments.
            posUser.lat = posLat;
            posUser.lon = posLon;
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(posLat, posLon), curZoom));
            addUser(posUser, false);
        }
    }

    /**
     * Maps the screen corners (0,0) and (width-1, height-1) to coordinates and returns the larger
     * of the latitude and longitude spans in degrees. Corners at (10.10, 20.00) and (10.00, 20.30)
     * give spans of 0.10 and 0.30, so the range is 0.30. Falls back to 1.0 when the map, view or
     * projection is missing or the span is not positive.
     */
    private double calculateRange() {
        double range = 1.00;

        if (mMap != null && mMapFragment != null && mMapFragment.getView() != null && mMap.getProjection() != null) {
            LatLng topLeft = mMap.getProjection().fromScreenLocation(
                    new android.graphics.Point(0, 0)
            );

            LatLng botRight = mMap.getProjection().fromScreenLocation(
                    new android.graphics.Point(
                            mMapFragment.getView().getWidth() - 1,
                            mMapFragment.getView().getHeight() - 1
                    )
            );
            range = Math.max(
                    Math.abs(botRight.latitude - topLeft.latitude),
                    Math.abs(botRight.longitude - topLeft.longitude)
            );
        }

        range = (range > 0) ? range : 1.00;

        return range;
    }

    /**
     * Requests objects around the camera target using the current filter; the answer arrives later
     * in mapObjectsResponseCallback.
     */
    private void loadMapObjects() {
        if (mMap != null) {
            double lat = mMap.getCameraPosition().target.latitude;
            double lon = mMap.getCameraPosition().target.longitude;

            // No request is made when either coordinate of the target is exactly 0.
            if (lat != 0 && lon != 0) {
                // Throttle: after a request at 10000 ms, a call at 12000 is skipped (10000 > 9000)
                // and a call at 13500 goes ahead (10000 <= 10500).
                if (lastLoadMap <= System.currentTimeMillis() - MAX_TIME_LOAD_MAP) {
                    lastLoadMap = System.currentTimeMillis();
                    double range = calculateRange();
                    API.getInstance().map().getObjects(
                            lat,
                            lon,
                            range,
                            filter.timeRange,
                            filter.getCityID(),
                            filter.getSex(),
                            filter.getAgeFrom(),
                            filter.getAgeTo(),
                            filter.onlyFriends ? 1 : 0,
                            20,
                            mapObjectsResponseCallback
                    );
                }
            }
        }
    }

    /**
     * Drops all items by replacing the arrays and removes all markers with one map clear.
     * Resetting lastLoadMap lets the following load run immediately.
     */
    private void clearMapObjects() {
        Log.d(TAG, "map clearMapObjects");

        lastLoadMap = 0;
        mapUserItems = new Item[countUsers];
        mapVenueItems = new Item[countVenues];
        if (mMap != null) mMap.clear();
    }

    /**
     * With add true, an existing marker is kept and only moved when the venue's user count is
     * unchanged, because the count is painted into the icon; otherwise the old item is removed and
     * a new marker drawn. Exceptions are caught, so one bad venue does not stop the loop that
     * feeds this method.
     */
    private void addVenue(final Venue venue, final boolean add) {
        Log.d(TAG, "addVenue");

        try {
            if (add) {
                Item mapItem = getVenueItem(venue.getId());

                if (mapItem != null) {
                    if (mapItem.marker != null && mapItem.venue.users_count == venue.users_count) {
                        mapItem.marker.setPosition(new LatLng(venue.lat, venue.lon));
                        mapItem.venue = venue;
                        return;
                    }
                }

                // removeVenueItem accepts null, which covers a venue seen for the first time.
                removeVenueItem(mapItem);
            }

            if (venue.isImage()) {
                final int size = Utils.dpToPx(getActivity(), SIZE_VENUE_BITMAP);

                // Both a loaded and a failed image produce a marker; a failure draws the default
                // picture.
                Target venueTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                        showVenueOnMap(venue, bitmap, add);
                    }

                    @Override
                    public void onBitmapFailed(Drawable drawable) {
                        showVenueOnMap(venue, null, add);
                    }

                    @Override
                    public void onPrepareLoad(Drawable drawable) {

                    }
                };

                venueTargets.put(venue.getId(), venueTarget);

                PicassoLoader.load(venue.image)
                        .resize(size, size)
                        .transform(new RoundedTransformation(size / 2, 0))
                        .into(venueTarget);
            } else {
                showVenueOnMap(venue, null, add);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws a venue marker only while the fragment is visible; otherwise nothing is drawn or
     * stored. The icon is a canvas as high as the pin and 5 dp wider, with the venue picture at (3
     * dp, 3 dp), the pin on top, and the user count painted in.
     */
    public void showVenueOnMap(final Venue venue, Bitmap venueBitmap, boolean add) {
        Log.d(TAG, "showVenueOnMap");

        try {
            if (isVisible()) {
                boolean isDefault = false;
                if (venueBitmap == null) {
                    venueBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.venue_none_small);
                    isDefault = true;
                }

                pin = BitmapFactory.decodeResource(getResources(), R.drawable.location_place);
                pin.setDensity(getResources().getDisplayMetrics().densityDpi);
                Bitmap b = Bitmap.createBitmap(
                        pin.getWidth() + Utils.dpToPx(getActivity(), 5),
                        pin.getHeight(),
                        Bitmap.Config.ARGB_8888
                );
                Canvas c = new Canvas(b);

                venueBitmap = Bitmap.createBitmap(venueBitmap);
                c.drawBitmap(venueBitmap, Utils.dpToPx(getActivity(), 3), Utils.dpToPx(getActivity(), 3), new Paint());
                venueBitmap.recycle();

                c.drawBitmap(pin, 0, 0, new Paint());
                // With a real image, the count sits in a 9 dp circle centred at (28 dp, 25 dp).
                // The text is centred by subtracting half its width: with a width of 12 px and a
                // centre of 84 px, it starts at x 78.
                if (!isDefault) {
                    Paint countPaint = new Paint();
                    countPaint.setColor(getResources().getColor(R.color.venue_count));
                    c.drawCircle(
                            Utils.dpToPx(getActivity(), 28),
                            Utils.dpToPx(getActivity(), 25),
                            Utils.dpToPx(getActivity(), 9),
                            countPaint
                    );

                    Paint countTextPaint = new Paint();
                    countTextPaint.setColor(getResources().getColor(R.color.white));
                    countTextPaint.setTextSize(Utils.dpToPx(getActivity(), 10));

                    float widthText = countTextPaint.measureText(venue.users_count + "");

                    c.drawText(venue.users_count + "",
                            Utils.dpToPx(getActivity(), 28) - widthText / 2,
                            Utils.dpToPx(getActivity(), 29),
                            countTextPaint
                    );
                } else {
                    // With the default picture there is no circle; larger 14 dp text is centred at
                    // 19 dp horizontally.
                    Paint countTextPaint = new Paint();
                    countTextPaint.setColor(getResources().getColor(R.color.white));
                    countTextPaint.setTextSize(Utils.dpToPx(getActivity(), 14));

                    float widthText = countTextPaint.measureText(venue.users_count + "");

                    c.drawText(venue.users_count + "",
                            Utils.dpToPx(getActivity(), 19) - widthText / 2,
                            Utils.dpToPx(getActivity(), 22),
                            countTextPaint
                    );
                }

                // Grey only when the venue asks for it and has no users.
                if (venue.checkGrayScale && venue.users_count == 0) {
                    b = Utils.toGrayscale(b);
                }

                // Anchor (0.5, 1.0) puts the bottom centre of the icon, the pin's tip, on the
                // venue's coordinate.
                MarkerOptions mapVenue = new MarkerOptions()
                        .position(new LatLng(venue.lat, venue.lon))
                        .anchor(0.5f, 1.0f)
                        .icon(BitmapDescriptorFactory.fromBitmap(b));

                Marker marker = mMap.addMarker(mapVenue);

                // Stored so that later updates and marker taps can find this venue.
                if (add) {
                    putVenueItem(venue.getId(), marker, venue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With add true, an existing marker is kept when movement and avatar_date match: it is
     * animated to a new position if the user moved, and then the method returns. A new user, a
     * missing marker, or a changed movement or avatar causes the old item to be removed and a new
     * marker drawn, since these pick the pin and the picture.
     */
    private void addUser(final User user, final boolean add) {
        Log.d(TAG, "addUser " + user.uid);

        try {
            if (add) {
                Item mapItem = getUserItem(user.uid);

                if (mapItem != null) {
                    if (mapItem.marker != null) {
                        if (mapItem.user.movement == user.movement && mapItem.user.avatar_date == user.avatar_date) {
                            if (user.lat != mapItem.user.lat || user.lon != mapItem.user.lon) {
                                Utils.animateMarker(mMap.getProjection(), mapItem.marker, new LatLng(user.lat, user.lon), false);
                                mapItem.user = user;
                                Log.d(TAG, "animate user " + user.uid);
                            }

                            return;
                        }
                    }
                }

                Log.d(TAG, "remove user from map " + user.uid);
                removeUserItem(mapItem);
            }

            if (user.isAvatar()) {
                AvatarView avatarView = new AvatarView(getActivity());
                // Keeps the AvatarView reachable by user id while its avatar loads; onLoad then
                // draws the marker.
                userTargets.put(user.uid, avatarView);
                avatarView.loadAvatar(getActivity(), user, Utils.dpToPx(getActivity(), SIZE_USER_BITMAP), new AvatarView.OnLoadAvatar() {
                    @Override
                    public void onLoad(final Bitmap b) {
                        showUserOnMap(user, b, add);
                    }
                });
            } else {
                showUserOnMap(user, null, add);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws a user marker only while the fragment is visible: the avatar, or the default picture,
     * scaled to 30 dp and placed at (3 dp, 3 dp) under a pin chosen by sex and movement.
     */
    public void showUserOnMap(User user, Bitmap userBitmap, boolean add) {
        Log.d(TAG, "showUserOnMap " + user.uid);

        try {
            if (isVisible()) {
                if (userBitmap == null) {
                    userBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ava_default);
                }

                int size = Utils.dpToPx(getActivity(), SIZE_USER_BITMAP);
                userBitmap = Bitmap.createScaledBitmap(
                        userBitmap,
                        size,
                        size,
                        true
                );

                int pinRes;
                // sex 1 selects the man pins and any other value the woman pins; movement 1
                // selects the speed variant.
                if (user.sex == 1) {
                    if (user.movement != null && user.movement == 1) {
                        pinRes = R.drawable.location_man_speed;
                    } else {
                        pinRes = R.drawable.lacation_man;
                    }
                } else {
                    if (user.movement != null && user.movement == 1) {
                        pinRes = R.drawable.location_woman_speed;
                    } else {
                        pinRes = R.drawable.location_woman;
                    }
                }

                pin = BitmapFactory.decodeResource(getResources(), pinRes);
                pin.setDensity(getResources().getDisplayMetrics().densityDpi);
                Bitmap b = Bitmap.createBitmap(pin.getWidth(), pin.getHeight(), Bitmap.Config.ARGB_4444);
                Canvas c = new Canvas(b);

                userBitmap = Bitmap.createBitmap(userBitmap);
                c.drawBitmap(userBitmap, Utils.dpToPx(getActivity(), 3), Utils.dpToPx(getActivity(), 3), new Paint());
                userBitmap.recycle();
                c.drawBitmap(pin, 0, 0, new Paint());

                if (user.checkGrayScale) {
                    b = Utils.toGrayscale(b);
                }

                MarkerOptions mapUser = new MarkerOptions()
                        .position(new LatLng(user.lat, user.lon))
                        .anchor(0.5f, 1.0f)
                        .icon(BitmapDescriptorFactory.fromBitmap(b));

                Marker marker = mMap.addMarker(mapUser);

                if (add) {
                    // The plain composed icon is stored so that onCameraChange can switch between
                    // it and the status version.
                    putUserItem(user.uid, marker, user, b);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns b itself when the short status is empty. Otherwise it puts a speech bubble above the
     * pin: the bubble is as wide as the larger of 10 dp plus the text width and the pin width, and
     * 40 dp high. Example at 3 px per dp: text 100 px, pin 90 px gives a bubble 130 px wide, with
     * the pin drawn at x (130 - 90) / 2 = 20.
     */
    private Bitmap getUserBitmapWithStatus(User user, Bitmap b) {
        Bitmap bWithStatus = b;

        if (!user.getShortStatus().equals("")) {
            Paint pStatus = new Paint();
            pStatus.setTextSize(Utils.dpToPx(14));
            pStatus.setColor(getResources().getColor(R.color.black));
            int width = (int) pStatus.measureText(user.getShortStatus());
            Bitmap statusBmp = Utils.getNinepatch(
                    getActivity(),
                    R.drawable.message_bubble_map,
                    Math.max(Utils.dpToPx(10) + width, b.getWidth()),
                    Utils.dpToPx(40)
            );

            bWithStatus = Bitmap.createBitmap(
                    Math.max(statusBmp.getWidth(), b.getWidth()),
                    statusBmp.getHeight() + b.getHeight(),
                    Bitmap.Config.ARGB_4444);

            Canvas cStatus = new Canvas(bWithStatus);

            cStatus.drawBitmap(statusBmp, 0, 0, new Paint());
            cStatus.drawBitmap(
                    b,
                    (statusBmp.getWidth() - b.getWidth()) / 2,
                    statusBmp.getHeight(),
                    new Paint()
            );
            // Text starts 5 dp from the left with its baseline 20 dp down, inside the bubble.
            cStatus.drawText(
                    user.getShortStatus(),
                    Utils.dpToPx(5),
                    Utils.dpToPx(20),
                    pStatus
            );
            statusBmp.recycle();
            if (user.checkGrayScale) {
                bWithStatus = Utils.toGrayscale(bWithStatus);
            }
        }

        return bWithStatus;
    }

    /**
     * Looks for the tapped marker among users and then venues. A user tap fetches the full profile
     * and a venue tap fetches the venue details, and either one moves the camera. It returns true
     * in every case, so the map's default marker behaviour does not run.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        for (Item userItem : mapUserItems) {
            if (userItem != null && userItem.marker != null) {
                if (userItem.marker.equals(marker)) {
                    API.getInstance().profile().get(userItem.user.uid, userDataCallback);
                    navigateToOpenMarker(marker);
                    return true;
                }
            }
        }

        for (Item venueItem : mapVenueItems) {
            if (venueItem != null && venueItem.marker != null) {
                if (venueItem.marker.equals(marker)) {
                    API.getInstance().map().getVenue(venueItem.venue.getId(), venueDataCallback);
                    navigateToOpenMarker(marker);
                    return true;
                }
            }
        }

        return true;
    }

    /**
     * Works out how many degrees 120 dp of screen height covers at the current zoom, by projecting
     * the centre and a point 120 dp below it, then moves the camera so the marker sits 120 dp
     * above the centre. With p1 at latitude 10.000 and p2 at 9.998, a marker at 10.5 gives a
     * target of 10.498.
     */
    private void navigateToOpenMarker(Marker marker) {
        if (mMap != null && mMap.getProjection() != null && mapView != null) {
            LatLng p1 = mMap.getProjection().fromScreenLocation(
                    new Point(mapView.getWidth() / 2, mapView.getHeight() / 2)
            );

            LatLng p2 = mMap.getProjection().fromScreenLocation(
                    new Point(mapView.getWidth() / 2, mapView.getHeight() / 2 + Utils.dpToPx(120))
            );
            LatLng p = new LatLng(
                    marker.getPosition().latitude - (p1.latitude - p2.latitude),
                    marker.getPosition().longitude - (p1.longitude - p2.longitude));
            mMap.animateCamera(CameraUpdateFactory.newLatLng(p));
        }
    }

    /**
     * Adds or updates each returned user and venue. Objects missing from a response are not
     * removed; they leave only when their ring slot is reused or the objects are cleared. Failures
     * are ignored, and a later timer tick or camera move requests again.
     */
    private retrofit.Callback<MapObjectsResponse> mapObjectsResponseCallback = new retrofit.Callback<MapObjectsResponse>() {

        @Override
        public void success(MapObjectsResponse data, Response response) {
            if (data.isOK()) {
                for (User user : data.response.users) {
                    addUser(user, true);
                }

                for (Venue venue : data.response.venues) {
                    addVenue(venue, true);
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {

        }
    };

    private boolean isOpenPanel() {
        return bottomPanel.getVisibility() == View.VISIBLE || venuePanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Tapping empty map closes whichever panel is open.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        if (isOpenPanel()) {
            closeAllPanels();
        }
    }

    /**
     * Slides out whichever panels are visible. When the animation ends, both panels are hidden and
     * the venue card is removed whichever one moved. Nothing happens when the fragment has no
     * activity.
     */
    private void closeAllPanels() {
        if (getActivity() != null) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.move_to_bottom);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bottomPanel.setVisibility(View.GONE);
                    venuePanel.setVisibility(View.GONE);
                    venuePanel.removeAllViews();
                }
            });

            if (venuePanel.getVisibility() == View.VISIBLE) {
                venuePanel.startAnimation(anim);
            }

            if (bottomPanel.getVisibility() == View.VISIBLE) {
                bottomPanel.startAnimation(anim);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.time_range:
                // The visible label opens the spinner's dropdown.
                timeRangeSpinner.performClick();
                break;

            case R.id.zoomin:
                mMap.animateCamera(CameraUpdateFactory.zoomIn());
                break;

            case R.id.zoomout:
                mMap.animateCamera(CameraUpdateFactory.zoomOut());
                break;

            case R.id.my_location:
                // Uses the map's current location fix; does nothing while there is none.
                Location me = mMap.getMyLocation();
                if (me != null) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(me.getLatitude(), me.getLongitude())));
                }
                break;
        }
    }

    /**
     * Linear scan by id. The long is boxed to Long for equals, so only user ids match. All buffer
     * methods are synchronized on the fragment.
     */
    private synchronized Item getUserItem(long uid) {
        for (Item userItem : mapUserItems) {
            if (userItem != null && userItem.id.equals(uid)) {
                return userItem;
            }
        }

        return null;
    }

    // items are kept in a ring buffer; the oldest marker is removed when its slot is reused
    private synchronized void putUserItem(long uid, Marker marker, User user, Bitmap userWithoutStatus) {
        // With 200 slots, the 201st new user overwrites slot 0 and removes that slot's marker,
        // even if that user is still on screen.
        if (mapUserItems != null) {
            Item item = mapUserItems[curUserItem];
            if (item != null) {
                if (item.marker != null) {
                    item.marker.remove();
                }
            }

            mapUserItems[curUserItem] = new Item(uid, marker);
            mapUserItems[curUserItem].user = user;
            mapUserItems[curUserItem].userWithoutStatus = userWithoutStatus;

            ++curUserItem;

            if (curUserItem >= mapUserItems.length) {
                curUserItem = 0;
            }
        }
    }

    /**
     * Item does not override equals, so this matches the same object. An entry whose marker is
     * already null is left in place.
     */
    private synchronized void removeUserItem(Item removeItem) {
        if (removeItem != null) {
            for (int i = 0; i < mapUserItems.length; i++) {
                Item item = mapUserItems[i];

                if (item != null && item.marker != null && item.equals(removeItem)) {
                    item.marker.remove();
                    mapUserItems[i] = null;
                }
            }
        }
    }

    /**
     * Same removal rule as for users, applied to the venue buffer.
     */
    private synchronized void removeVenueItem(Item removeItem) {
        if (removeItem != null) {
            for (int i = 0; i < mapVenueItems.length; i++) {
                Item item = mapVenueItems[i];

                if (item != null && item.marker != null && item.equals(removeItem)) {
                    item.marker.remove();
                    mapVenueItems[i] = null;
                }
            }
        }
    }

    /**
     * Venue ids are Strings, so only venue entries can match.
     */
    private synchronized Item getVenueItem(String id) {
        for (Item venueItem : mapVenueItems) {
            if (venueItem != null && venueItem.id.equals(id)) {
                return venueItem;
            }
        }

        return null;
    }

    /**
     * Same ring rule as putUserItem, over 50 venue slots.
     */
    private synchronized void putVenueItem(String id, Marker marker, Venue venue) {
        if (mapVenueItems != null) {
            Item item = mapVenueItems[curVenueItem];
            if (item != null) {
                if (item.marker != null) {
                    item.marker.remove();
                }
            }

            mapVenueItems[curVenueItem] = new Item(id, marker);
            mapVenueItems[curVenueItem].venue = venue;

            ++curVenueItem;

            if (curVenueItem >= mapVenueItems.length) {
                curVenueItem = 0;
            }
        }
    }

    /**
     * Supplied by the host. Without it, the venue user list, writing to a venue and user profiles
     * do nothing.
     */
    public interface OnGMapFragmentListener {

        void onVenueUsers(Venue venue);

        void onSendPostToVenue(Venue venue);

        ProfileHolder getProfileHolder(BaseActivity act, FullUserData user);
    }

    public OnGMapFragmentListener getOnGMapFragmentListener() {
        return onGMapFragmentListener;
    }

    public void setOnGMapFragmentListener(OnGMapFragmentListener onGMapFragmentListener) {
        this.onGMapFragmentListener = onGMapFragmentListener;
    }

    /**
     * Saves the camera and zoom, asks for a throttled load, and switches user icons only when the
     * zoom crosses 16. Going from 15.5 to 16.2 rebuilds every icon with its status bubble; going
     * from 16.2 to 17 changes nothing.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        this.curCameraPosition = cameraPosition;
        curZoom = curCameraPosition.zoom;
        loadMapObjects();

        if (curZoom >= 16.0f) {
            if (!userWithStatus) {
                Log.d(TAG, "showUsersWithStatus");
                userWithStatus = true;

                for (Item item : mapUserItems) {
                    if (item != null && item.marker != null) {
                        Bitmap b = getUserBitmapWithStatus(item.user, item.userWithoutStatus);
                        item.marker.setIcon(BitmapDescriptorFactory.fromBitmap(b));
                    }
                }
            }
        } else {
            if (userWithStatus) {
                Log.d(TAG, "showUsersWithoutStatus");
                userWithStatus = false;

                for (Item item : mapUserItems) {
                    if (item != null && item.marker != null) {
                        // Restores the plain icon stored by putUserItem.
                        item.marker.setIcon(BitmapDescriptorFactory.fromBitmap(item.userWithoutStatus));
                    }
                }
            }
        }
    }

    /**
     * After the base handling, calls Utils.checkGPSEnabled with the host activity each time this
     * tab is entered.
     */
    @Override
    public void navigateFromTab() {
        super.navigateFromTab();
        Utils.checkGPSEnabled(getActivity());
    }
}
