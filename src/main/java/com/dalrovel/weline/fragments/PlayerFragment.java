/*
 * Drives a music player screen: one ListView shows one of three lists, which are a paged server
 * list, the local cache and server search results. Taps and buttons become PlayerControls calls,
 * and status broadcasts redraw the controls. Tab changes and local broadcasts decide which list is
 * rebuilt and whether it is put on screen. The fields mode and isSearch, together with the
 * ListView's current adapter, say which list is active. A track tap first sends the active list as
 * the playlist and then the track id; isInit remembers that a playlist was sent until a
 * non-playing status arrives. The host activity wires the navigation drawer toggle by calling
 * setUp.
 */
package com.dalrovel.weline.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrovel.weline.R;
import com.dalrovel.weline.WelineApp;
import com.dalrovel.weline.adapters.player.PlayerAdapter;
import com.dalrovel.weline.adapters.player.PlayerEndlessAdapter;
import com.dalrovel.weline.logic.listeners.AudioListener;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.audio.AudiosResponse;
import com.dalrovel.weline.net.model.common.Audio;
import com.dalrovel.weline.player.PlayerCache;
import com.dalrovel.weline.player.PlayerControls;
import com.dalrovel.weline.player.PlayerStatus;
import com.dalrovel.weline.player.TrackList;
import com.dalrovel.weline.player.WelinePlayer;
import com.dalrovel.weline.tools.KeyboardMgr;
import com.dalrovel.weline.tools.Notifier;
import com.dalrovel.weline.tools.PrefStorage;
import com.dalrovel.weline.tools.UploadService;
import com.dalrovel.weline.tools.Utils;
import com.dalrovel.weline.widgets.PlayerSeekBarWidget;
import com.dalrovel.weline.widgets.PlayerSwitcher;

import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;

/**
 * Player screen with two tabs: mode PlayerSwitcher.ALL lists all audio from the server and mode
 * PlayerSwitcher.CACHE lists the locally cached tracks. A non-empty search box overrides both tabs
 * and shows its own list. The three adapters are kept separately so a tab can be refreshed in the
 * background without replacing the list on screen.
 */
public class PlayerFragment extends Fragment implements View.OnClickListener, KeyboardMgr.OnKeyboardChange {

    /**
     * Page size for both the full list and search requests; each request asks for 20 items from
     * offset 0, so only the first page is fetched here.
     */
    private final int COUNT = 20;
    private final static int REQ_CODE_PICK_SOUNDFILE = 212;
    public static final String TAG = "PlayerFragment";
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Each adapter stays null until its list is first built; highlight, clearHighlight and play
     * all check for null before use.
     */
    private PlayerAdapter adapterCached;
    private PlayerEndlessAdapter adapterAll;
    private PlayerEndlessAdapter adapterSearch;
    private PlayerSeekBarWidget pswSeekBar;
    private PlayerSwitcher psSwitcher;
    private int colorBlue, colorWhite;
    private TextView tvRepeat, tvShuffle, tvTitle;
    private LinearLayout llControls;
    private ImageButton ibPrev, ibPlayPause, ibNext;
    private ListView lvTracks;
    private EditText etSearch;
    private ProgressBar pbLoading;
    /**
     * Current tab id, set by the switcher listener and read when choosing which adapter to show or
     * send as the playlist.
     */
    private int mode = PlayerSwitcher.ALL;
    private PrefStorage prefs;
    /**
     * True once a playlist has been sent to the player; processStatus resets it on any non-playing
     * status, so the next play() sends the list again.
     */
    private boolean isInit = false;
    private Button bUpload;
    private PlayerCache pCache;
    /**
     * True while the search box holds text; it keeps broadcast-driven reloads from replacing the
     * search list on screen.
     */
    private boolean isSearch = false;
    private boolean clearSearchOnTabChange = true;

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    /**
     * Read from the default shared preferences here and set to true, and saved, the first time the
     * drawer opens.
     */
    private boolean mUserLearnedDrawer;
    private boolean mFromSavedInstanceState;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both are obtained before any view exists, because initUI reads the stored repeat and
        // shuffle flags through prefs.
        prefs = PrefStorage.getInstance(getActivity());
        pCache = PlayerCache.getInstance(getActivity());

        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) mFromSavedInstanceState = true;

        // register broadcast receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(PlayerControls.SRV2UI_EVENT);
        filter.addAction(Notifier.EVENT_AUDIO_UPLOADED);
        filter.addAction(Notifier.EVENT_AUDIO_ADDED);
        filter.addAction(Notifier.EVENT_AUDIO_CACHED);
        // The service's status stops while paused, so a pause started elsewhere comes only here.
        filter.addAction(WelinePlayer.ACTION_CHANGE_STATUS);
        // The receiver and the keyboard listener are registered here and removed in onDestroy, so
        // they stay active across view recreation.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);

        KeyboardMgr.addListener(this);

        // Colours are resolved here, before onCreateView, because initUI uses them to tint the
        // repeat and shuffle labels.
        colorBlue = getResources().getColor(R.color.blue);
        colorWhite = getResources().getColor(R.color.white);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reselects the current tab; the second argument is true only while no full
        // list has been built yet.
        psSwitcher.setSelected(mode, adapterAll == null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        }
        KeyboardMgr.removeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initUI(inflater.inflate(R.layout.fragment_player, container, false));
    }

    @Override
    public void onKeyboardChange(boolean isKeyboardShowed) {
        // The listener is registered in onCreate, before the view exists, so llControls may still
        // be null here.
        if (llControls != null) {
            llControls.setVisibility(isKeyboardShowed ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Looks up every view, attaches listeners, and tints repeat and shuffle from the stored flags;
     * the view is returned for onCreateView.
     */
    private View initUI(View view) {
        bUpload = (Button) view.findViewById(R.id.player_btn_upload);
        bUpload.setOnClickListener(uploadListener);

        pbLoading = (ProgressBar) view.findViewById(R.id.player_loading_progress);

        psSwitcher = (PlayerSwitcher) view.findViewById(R.id.player_switch);
        psSwitcher.setOnChangeSelectedItemListener(onSwitchListener);

        etSearch = (EditText) view.findViewById(R.id.player_search);
        etSearch.addTextChangedListener(searchTextWatcher);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter arrives as IME_NULL and fires on both key down and up, so only
                // the down event searches; returning true consumes the action.
                if (actionId == EditorInfo.IME_NULL  && event.getAction() == KeyEvent.ACTION_DOWN) {
                    search();
                } else if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                } else {
                    return false;
                }
                return true;
            }
        });

        lvTracks = (ListView) view.findViewById(R.id.player_track_list);

        llControls = (LinearLayout) view.findViewById(R.id.player_controls);

        pswSeekBar = (PlayerSeekBarWidget) view.findViewById(R.id.player_seek_bar);

        tvTitle = (TextView) view.findViewById(R.id.player_song_title);

        ibPrev = (ImageButton) view.findViewById(R.id.player_prev);
        ibPrev.setOnClickListener(this);

        ibNext = (ImageButton) view.findViewById(R.id.player_next);
        ibNext.setOnClickListener(this);

        ibPlayPause = (ImageButton) view.findViewById(R.id.player_play_pause);
        ibPlayPause.setOnClickListener(this);

        tvRepeat = (TextView) view.findViewById(R.id.player_repeat);
        tvRepeat.setOnClickListener(this);
        tvRepeat.setTextColor(prefs.getPlayerIsRepeat() ? colorBlue : colorWhite);

        tvShuffle = (TextView) view.findViewById(R.id.player_shuffle);
        tvShuffle.setOnClickListener(this);
        tvShuffle.setTextColor(prefs.getPlayerIsShuffle() ? colorBlue : colorWhite);

        return view;
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Must be called by the host once the drawer exists; until then mDrawerToggle is null, and
     * onConfigurationChanged and onOptionsItemSelected dereference it.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, final FrameLayout container) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                mDrawerLayout,
                R.drawable.ic_drawer,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can fire after the fragment is detached, when getActivity()
                // would be null, so they return early in that case.
                if (!isAdded()) return;

                // The content container is re-enabled when the drawer closes and disabled while it
                // is open.
                if (container!=null) {
                    container.setEnabled(true);
                }

                getActivity().supportInvalidateOptionsMenu();
                Utils.hideKeyboard(getActivity());
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) return;

                if (container!=null) {
                    container.setEnabled(false);
                }

                // The preference is written only on the first opening; later openings skip the
                // write.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the drawer is open the action bar shows its standard title bar.
        if (mDrawerLayout != null && isDrawerOpen()) {
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button first; other items fall through to the default
        // handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick from this fragment's own chooser request that carries a content
        // Uri goes on to upload.
        if (requestCode == REQ_CODE_PICK_SOUNDFILE && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            uploadFile(data.getData());
        }
    }

    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    private ActionBar getActionBar() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    private void uploadFile(Uri audioFileUri) {
        // Files failing the extension check are not uploaded and only produce an error toast;
        // otherwise UploadService receives the resolved path as an audio upload.
        if (Utils.checkAudioExtension(getActivity(), audioFileUri)) {
            Intent intent = new Intent(getActivity(), UploadService.class);
            intent.putExtra(UploadService.TYPE, UploadService.TYPE_AUDIO);
            intent.putExtra(UploadService.EXTRA, WelineApp.resolve(audioFileUri));
            getActivity().startService(intent);
        } else {
            WelineApp.toast(R.string.file_load_error);
        }
    }

    private void chooseMp3File() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser is limited to the MPEG audio MIME type; the result returns through
        // onActivityResult under REQ_CODE_PICK_SOUNDFILE.
        intent.setType("audio/mpeg");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.player_choose_file_dlg)), REQ_CODE_PICK_SOUNDFILE);
    }


    //
    //  ======================= Interaction =================================================
    //

    private PlayerSwitcher.OnChangeSelectedItemListener onSwitchListener = new PlayerSwitcher.OnChangeSelectedItemListener() {
        @Override
        public void OnChangeSelectedItem(int id) {
            // The mode is stored before loading so that the callbacks and the broadcast handler
            // see the new tab.
            mode = id;
            switch (id) {
                case PlayerSwitcher.ALL:
                    loadAll(true);
                    break;
                case PlayerSwitcher.CACHE:
                    loadCached(true);
                    break;
            }
            // The search text is cleared on every tab change, using clearSearch so the watcher
            // does not start a search; clearSearch ends the search itself.
            if (clearSearchOnTabChange) clearSearch();
        }
    };

    /**
     * The id is marked in every adapter that exists, so the playing track stays marked whichever
     * list is switched to later.
     */
    private void highlight(int id) {
        if (adapterAll!=null) {
            adapterAll.highlightItem(id);
        }
        if (adapterCached!=null) {
            adapterCached.highlightItem(id);
        }
        if (adapterSearch!=null) {
            adapterSearch.highlightItem(id);
        }
    }

    private void clearHighlight() {
        if (adapterAll!=null) {
            adapterAll.clearHighlight();
        }
        if (adapterCached!=null) {
            adapterCached.clearHighlight();
        }
        if (adapterSearch!=null) {
            adapterSearch.clearHighlight();
        }
    }

    private void showLoading(boolean show) {
        if (pbLoading != null) {
            pbLoading.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The adapter is always rebuilt, but it replaces the list on screen only when fillOnComplete
     * is true, so a background refresh does not disturb another tab or a search.
     */
    private void fillAll(List<Audio> list, boolean fillOnComplete) {
        adapterAll = new PlayerEndlessAdapter(
                getActivity(),
                new PlayerAdapter(getActivity(), list, audioListener, false, false),
                null
        );
        if (fillOnComplete) {
            lvTracks.setAdapter(adapterAll);
        }
    }

    /**
     * A search result always goes on screen; the query is passed along with the list.
     */
    private void fillSearch(String query, List<Audio> list) {
        adapterSearch = new PlayerEndlessAdapter(
                getActivity(),
                new PlayerAdapter(getActivity(), list, audioListener, false, true),
                query
        );
        lvTracks.setAdapter(adapterSearch);
    }

    private void loadAll(boolean fillOnComplete) {
        showLoading(true);
        // Loading starts with the spinner shown; the callback hides it when the request completes,
        // whether or not it succeeded.
        API.getInstance().audio().get(COUNT, 0, makeDataCallback(fillOnComplete));
    }

    private void loadCached(boolean fillOnComplete) {
        showLoading(true);
        // The cache is read synchronously, so the spinner is shown and hidden within this call.
        adapterCached = new PlayerAdapter(getActivity(), pCache.getCache(), audioListener, true, false);
        if (fillOnComplete) {
            lvTracks.setAdapter(adapterCached);
        }
        showLoading(false);
    }

    private void sendPlaylistToPlayer() {
        List<Audio> list;
        // The playlist comes from whichever list is on screen: the search's list while it is
        // shown, else the current tab's (which stays on screen until a search's answer comes).
        if (adapterSearch != null && lvTracks.getAdapter() == adapterSearch) {
            list = adapterSearch.getItems();
        } else if (mode==PlayerSwitcher.ALL) {
            list = adapterAll.getItems();
        } else {
            list = adapterCached.getItems();
        }
        // isInit is set here, so play() after a track tap resumes without resending the list.
        PlayerControls.sendPlaylist(new TrackList(list, true));
        isInit = true;
    }

    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            // Every edit, including deleting the last character, reruns search(); clearSearch
            // detaches this watcher when it empties the box itself.
            search();
        }
    };

    private AudioListener audioListener = new AudioListener() {
        @Override
        public void onAudio(Audio audio) {
            // The playlist is sent before highlighting, so the tapped id belongs to the list the
            // player now holds.
            sendTrackToPlayer(audio);
            highlight(audio.audio_id);
        }
    };

    private View.OnClickListener uploadListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            chooseMp3File();
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case PlayerControls.SRV2UI_EVENT:
                    processStatus((PlayerStatus) intent.getSerializableExtra(PlayerControls.MESSAGE_EXTRA));
                    break;
                case Notifier.EVENT_AUDIO_UPLOADED:
                case Notifier.EVENT_AUDIO_ADDED:
                    // For example, an upload finishing while the cache tab is shown calls
                    // loadAll(false): the full list is requested but the cache list stays on
                    // screen.
                    loadAll(mode==PlayerSwitcher.ALL && !isSearch);
                    break;
                case Notifier.EVENT_AUDIO_CACHED:
                    // A newly cached track rebuilds the cache list and shows it only when the
                    // cache tab is active and no search is running.
                    loadCached(mode==PlayerSwitcher.CACHE && !isSearch);
                    break;
                case WelinePlayer.ACTION_CHANGE_STATUS:
                    // A missing extra counts as playing, so only an explicit false resets the
                    // button and highlights.
                    if (!intent.getBooleanExtra(WelinePlayer.PARAM_IS_PLAYING, true)) {
                        setButtonToPlay(false);
                        clearHighlight();
                    }
                    break;
            }
        }
    };

    private void loadSearch(final String query) {
        API.getInstance().audio().search(COUNT, 0, query, new RetrofitTextCallback<AudiosResponse>(true) {
            @Override
            public void onSuccess(AudiosResponse audiosResponse, Response response) {
                super.onSuccess(audiosResponse, response);
                // The query is captured in the callback so the result is labelled with the text
                // that produced it, even if the box has changed since.
                fillSearch(query, audiosResponse.response);
            }

            @Override
            protected void onComplete(boolean success) {
                super.onComplete(success);
                showLoading(false);
            }
        });
    }

    /**
     * Empties the search box without triggering a new search.
     */
    private void clearSearch() {
        if (etSearch != null) {
            // The watcher is detached around setText so that clearing the box does not call
            // search(); the search is ended here instead, and its pending request cancelled.
            etSearch.removeTextChangedListener(searchTextWatcher);
            etSearch.setText("");
            etSearch.addTextChangedListener(searchTextWatcher);
            // The search flag is cleared here because the detached watcher will not call search()
            // for this change.
            isSearch = false;
            API.getInstance().audio().cancelQueryRequest();
        }
    }

    private void sendTrackToPlayer(Audio audio) {
        // Sending the playlist first ensures that the id passed to play belongs to the list the
        // player holds.
        sendPlaylistToPlayer();
        PlayerControls.play(audio.audio_id);
        setButtonToPlay(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.player_prev:
                PlayerControls.prev();
                break;
            case R.id.player_play_pause:
                playOrPause();
                break;
            case R.id.player_next:
                PlayerControls.next();
                break;
            case R.id.player_repeat:
                repeat();
                break;
            case R.id.player_shuffle:
                shuffle();
                break;
        }
    }

    private void playOrPause() {
        boolean isPlaying = false;
        // The tag is the Boolean set by setButtonToPlay; before the first call it is null,
        // unboxing throws, and the catch leaves isPlaying false, so the first press plays.
        try {
            isPlaying = (Boolean) ibPlayPause.getTag();
        } catch (Exception e) {
        }
        if (isPlaying) {
            pause();
        } else {
            play();
        }
    }

    private void pause() {
        PlayerControls.pause();
        setButtonToPlay(false);
        clearHighlight();
    }

    /**
     * Starts playback from the first item of the active list, or resumes the current playlist if
     * one was already sent.
     */
    private void play() {
        int first = -1;
        // Without a sent playlist the active list must be non-empty; for example, if the cache tab
        // has zero items the method returns without telling the player anything.
        if (!isInit) {
            if (isSearch) {
                if (adapterSearch == null || adapterSearch.getCount() <= 0) return;
                sendPlaylistToPlayer();
                first = adapterSearch.getFirstId();
            } else {
                if (mode == PlayerSwitcher.ALL) {
                    if (adapterAll == null || adapterAll.getCount() <= 0) return;
                    sendPlaylistToPlayer();
                    first = adapterAll.getFirstId();
                } else {
                    if (adapterCached == null || adapterCached.getCount() <= 0) return;
                    sendPlaylistToPlayer();
                    first = adapterCached.getFirstId();
                }
            }
        }
        // When isInit is already true, first stays -1 and no track id is chosen here.
        PlayerControls.play(first);
        setButtonToPlay(true);
    }

    /**
     * Flips the stored flag, recolours the label (blue for on, white for off) and passes the new
     * value to the player.
     */
    private void repeat() {
        boolean isSet = prefs.getPlayerIsRepeat();
        isSet = !isSet;
        prefs.setPlayerIsRepeat(isSet);
        tvRepeat.setTextColor(isSet ? colorBlue : colorWhite);
        PlayerControls.repeat(isSet);
    }

    private void shuffle() {
        boolean isSet = prefs.getPlayerIsShuffle();
        isSet = !isSet;
        prefs.setPlayerIsShuffle(isSet);
        tvShuffle.setTextColor(isSet ? colorBlue : colorWhite);
        PlayerControls.shuffle(isSet);
    }



    /**
     * Applies a status snapshot from the service to the button, seek bar and title.
     */
    private void processStatus(PlayerStatus status) {
        setButtonToPlay(status.isPlaying());
        pswSeekBar.setTime(status.getDuration(), status.getCurrentPos());
        pswSeekBar.setBuffer(status.getBuffer());
        tvTitle.setText(status.getSongTitle());
        if (status.isPlaying()) {
            highlight(status.getCurrentTrackId());
        } else {
            clearHighlight();
            // A non-playing status marks the playlist as unsent, so the next play() resends the
            // active list and starts from its first item.
            isInit = false;
            tvTitle.setText("");
        }
    }


    private void setButtonToPlay(Boolean play) {
        // The state is stored in the button's tag so that playOrPause can read it back without any
        // other field.
        ibPlayPause.setTag(play);
        if (play) ibPlayPause.setImageResource(R.drawable.player_pause);
        else ibPlayPause.setImageResource(R.drawable.player_play);
    }

    private Callback<AudiosResponse> makeDataCallback(final boolean fillOnComplete) {
        return new RetrofitTextCallback<AudiosResponse>(true) {
            @Override
            public void onSuccess(AudiosResponse audiosResponse, Response response) {
                super.onSuccess(audiosResponse, response);
                // As in the other callbacks here, an answer for a drawer that is gone is dropped.
                if (!isAdded()) return;
                // An answer is applied only while the switcher still shows ALL; if the user moves
                // to the cache tab before the answer arrives, adapterAll is left as it was.
                if (psSwitcher.getSelected() == PlayerSwitcher.ALL) {
                    fillAll(audiosResponse.response, fillOnComplete);
                }
            }

            @Override
            protected void onComplete(boolean success) {
                super.onComplete(success);
                showLoading(false);
            }
        };
    }

    private void search() {
        String query = etSearch.getText().toString();
        // An empty box ends the search: the current tab's adapter goes back on screen and any
        // pending search request is cancelled.
        if (TextUtils.isEmpty(query)) {
            isSearch = false;
            lvTracks.setAdapter((mode==PlayerSwitcher.ALL) ? adapterAll : adapterCached);
            API.getInstance().audio().cancelQueryRequest();
        } else {
            // Each non-empty edit sends a new request; the answer's callback puts its list on
            // screen when it arrives.
            isSearch = true;
            loadSearch(query);
        }
    }
}
