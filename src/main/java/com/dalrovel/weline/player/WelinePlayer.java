/*
 * Runs an Android service that streams a playlist of audio URLs through a single MediaPlayer. The
 * UI sends commands and playlists as local broadcasts. The receiver hands them to processCommand
 * or processPlayList, which move the track position and call playStream. playStream prepares the
 * track asynchronously, and onPrepared then takes audio focus, starts playback and launches a
 * once-a-second thread that posts status updates through the Handler. The current track id and the
 * pause and stop flags are static, so the static getters can read them without an instance;
 * completion advances through doNext, and audio-focus changes pause, stop, duck or resume
 * playback.
 */
package com.dalrovel.weline.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitEmptyCallback;
import com.dalrovel.weline.net.model.common.Audio;
import com.dalrovel.weline.tools.PrefStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WelinePlayer extends Service implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnSeekCompleteListener {

    public static final String TAG = " = WeLinePlayer";

    /**
     * Action and extras of the broadcast that sendChangePlayerStatus sends after every play, pause
     * or stop.
     */
    public static final String ACTION_CHANGE_STATUS = "ACTION_CHANGE_STATUS";
    public static final String PARAM_CURRENT_ID = "PARAM_CURRENT_ID";
    public static final String PARAM_IS_PLAYING = "PARAM_IS_PLAYING";

    private PlayerCache pCache;

    /**
     * Playlist in its received order; mTrackListShuffled is a shuffled copy built only when a
     * playlist arrives, and it is the list read whenever mIsShuffle is set.
     */
    private List<Audio> mTrackList;
    private List<Audio> mTrackListShuffled;


    private boolean debug = true;
    private MediaPlayer mPlayer;

    /**
     * Stays -1 until a track is selected, and sendLastAudio skips ids that are not positive.
     */
    private static int currentTrackId = -1;
    private static String currentTrackTitle = null;
    /**
     * Index into whichever list is active (shuffled or not), so toggling shuffle keeps the index
     * but changes the track it points to.
     */
    private int currentTrackPos = 0;
    private static Audio currentTrack = null;

    /**
     * Last buffering percentage reported by onBufferingUpdate, passed along in each status.
     */
    private int currentBuffer = 0;

    private AudioManager am;
    private WifiManager.WifiLock wifiLock;

    // state of player
    private static boolean isPaused = true;
    // stopped (end of the list, focus lost): not paused, yet nothing plays until a track is loaded
    private static boolean isStopped = false;
    /**
     * Set when audio-focus loss interrupted playback, so that regaining focus may resume it.
     */
    private boolean isPauseAutoFocus = false;

    private boolean mIsRepeat = false;
    private boolean mIsShuffle = false;

    // is currently preparing audio track for playback
    private boolean isPreparing = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws; clients reach the service only through the local broadcasts registered
        // in register().
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mTrackList = new ArrayList<>();

        if (debug) Log.d(TAG, "CREATED!");

        pCache = PlayerCache.getInstance(this);

        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The player is created once here and recreated only on focus gain if it was released.
        initMediaPlayer();

        // restore repeat & shuffle settings
        PrefStorage prefs = PrefStorage.getInstance(this);
        // Repeat and shuffle come from stored preferences; the REPEAT and SHUFFLE commands below
        // change only these in-memory fields.
        mIsRepeat = prefs.getPlayerIsRepeat();
        mIsShuffle = prefs.getPlayerIsShuffle();

        // Register BroadcastReceiver
        register();
    }

    private void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PlayerControls.UI2SRV_EVENT_CMD);
        intentFilter.addAction(PlayerControls.UI2SRV_EVENT_PL);

        // Local broadcasts are delivered only within this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);

        if (mPlayer != null) {
            // Released players cannot be reused, so the field is nulled to match.
            mPlayer.release();
            mPlayer = null;
        }

        releaseAudioFocus();
        releaseWiFiLock();

        if (debug) Log.d(TAG, "DESTROYED!");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                case PlayerControls.UI2SRV_EVENT_CMD:
                    // PlayerCommand is carried as a Serializable extra under the shared
                    // MESSAGE_EXTRA key, as is TrackList below.
                    processCommand((PlayerCommand) intent.getSerializableExtra(PlayerControls.MESSAGE_EXTRA));
                    break;
                case PlayerControls.UI2SRV_EVENT_PL:
                    processPlayList((TrackList) intent.getSerializableExtra(PlayerControls.MESSAGE_EXTRA));
                    break;
            }
        }
    };

    /**
     * Created during construction on the service's thread, so sendCurrentPlayerStatus runs there
     * instead of on the background update thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sendCurrentPlayerStatus();
        }
    };

    /**
     * Each call starts a new thread that posts a status message every second while the player is
     * playing and ends once it pauses or stops, so callers invoke it again after each start.
     */
    private void startUpdateThread() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                if (debug) Log.d(TAG, "update thread STARTED");
                while (mPlayer != null && mPlayer.isPlaying()) {
                    mHandler.sendMessage(Message.obtain());
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (debug) Log.d(TAG, "update thread STOPED");
            }
        };
        thread.start();
    }

    private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (mPlayer == null) initMediaPlayer();
                    // Resumes only playback that a focus loss paused, not playback the user
                    // paused.
                    if (isPaused && isPauseAutoFocus) {
                        mPlayer.start();
                        startUpdateThread();
                        isPaused = false;
                        isPauseAutoFocus = false;
                    }
                    // Restores full volume after ducking.
                    mPlayer.setVolume(1.0f, 1.0f);
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    doStop();
                    if (!isPaused) isPauseAutoFocus = true;
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // A transient loss pauses only running playback and marks it for automatic
                    // resume on focus gain.
                    if (!isPaused) {
                        doPause();
                        isPauseAutoFocus = true;
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Ducks to 10% volume instead of pausing.
                    if (mPlayer.isPlaying()) mPlayer.setVolume(0.1f, 0.1f);
                    break;
            }
        }
    };

    /**
     * Returns true only when the request is granted.
     */
    private boolean requestAudioFocus() {
        int result = am.requestAudioFocus(afChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return false;
        }
        return true;
    }

    private void releaseAudioFocus() {
        am.abandonAudioFocus(afChangeListener);
    }

    private void acquireWiFiLock() {
        // The lock is created once and reused; not reference counted, so one release drops it
        // however many plays acquired it.
        if (wifiLock == null) {
            wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "AKuPlayerWiFiLock");
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    private void releaseWiFiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    private void initMediaPlayer() {
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnSeekCompleteListener(this);

        // Keeps the CPU awake while streaming with the screen off.
        mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    }

    /**
     * Duration and position are sent in whole seconds, e.g. 215,400 ms becomes 215; both stay 0
     * when not playing, and nothing is sent until a track has been selected.
     */
    private void sendCurrentPlayerStatus() {
        int duration, currentPos;
        duration = currentPos = 0;

        if (mPlayer != null && mPlayer.isPlaying()) {
            duration = mPlayer.getDuration() / 1000;
            currentPos = mPlayer.getCurrentPosition() / 1000;
        }

        if (currentTrack != null) {
            PlayerStatus ps = new PlayerStatus(currentTrack, currentPos, currentBuffer);
            ps.setCurrentTrackId(currentTrackId);
            if (mPlayer != null && mPlayer.isPlaying()) {
                ps.setPlaying(true);
            } else {
                ps.setPlaying(false);
            }
            PlayerControls.sendStatus(ps);
        }
    }

    /**
     * Replaces the playlist and rebuilds the shuffled copy. Clearing isPaused makes the next PLAY
     * load a track by id instead of resuming, and reset drops whatever the player held.
     */
    private void processPlayList(TrackList tl) {
        mTrackList = tl.getTracks();
        makeRandomList();
        isPaused = false;
        mPlayer.reset();
    }

    private void doSeek(PlayerCommand cmd) {
        if (cmd.isFlag() && !isPreparing) {
            // The command value is a percentage of the duration: 25 on a 200,000 ms track seeks to
            // 50,000 ms. It is skipped while preparing, when no duration is available yet.
            int pos = (int) (cmd.getValue() / 100.f * mPlayer.getDuration());
            mPlayer.seekTo(pos);
        }
    }

    private void processCommand(PlayerCommand cmd) {
        switch (cmd.getType()) {
            case PlayerCommand.PLAY:
                doPlay(cmd);
                break;

            case PlayerCommand.PAUSE:
                doPause();
                break;

            case PlayerCommand.PREV:
                doPrev();
                break;

            case PlayerCommand.NEXT:
                doNext();
                break;

            case PlayerCommand.REPEAT:
                mIsRepeat = cmd.isFlag();
                if (debug) Log.d(TAG, "repeat=" + mIsRepeat);
                break;

            case PlayerCommand.SHUFFLE:
                mIsShuffle = cmd.isFlag();
                if (debug) Log.d(TAG, "shuffle=" + mIsShuffle);
                break;

            case PlayerCommand.SEEK: {
                doSeek(cmd);
            }
        }
    }

    /**
     * Linear search of the active list. On a match it sets currentTrackPos and the current track;
     * with no match it returns null, and playStream then loads nothing.
     */
    private String getTrackById(long id) {

        List<Audio> tracks;

        if (mIsShuffle) {
            tracks = mTrackListShuffled;
        } else {
            tracks = mTrackList;
        }

        String file = null;

        for (int i = 0; i < tracks.size(); i++) {
            Audio track = tracks.get(i);
            if (track.audio_id == id) {
                currentTrackPos = i;
                updateAndCache(track);
                file = track.file;
                break;
            }
        }

        return file;
    }

    /**
     * Returns the file at an index of the active list and records it as current, or null when the
     * index is out of range.
     */
    private String getTrack(int pos) {

        String file = null;

        Audio audio = getAudio(pos);
        if (audio != null) {
            updateAndCache(audio);
            file = currentTrack.file;
        }

        return file;
    }

    private Audio getAudio(int pos) {

        if (mIsShuffle) {
            if (pos >= 0 && pos < mTrackListShuffled.size()) {
                return mTrackListShuffled.get(pos);
            }
        } else {
            if (pos >= 0 && pos < mTrackList.size()) {
                return mTrackList.get(pos);
            }
        }

        return null;
    }

    /**
     * Static fields feed getCurrentTrackId and the status broadcasts; the track is also stored in
     * PlayerCache.
     */
    private void updateAndCache(Audio audio) {
        currentTrack = audio;
        currentTrackId = audio.audio_id;
        currentTrackTitle = audio.name;
        pCache.put(currentTrack);
    }

    /**
     * Two paths: a paused player is simply restarted, ignoring url; otherwise a non-empty url is
     * loaded and prepared asynchronously, and onPrepared starts it.
     */
    private void playStream(String url) {

        if (debug) Log.d(TAG, "playStream[#" + currentTrackId + "]: " + url);

        acquireWiFiLock();

        if (isPaused) {
            // if player is just paused
            mPlayer.start();
            startUpdateThread();
        } else if (!TextUtils.isEmpty(url)) {
            // setDataSource needs an idle player, so a prepare still in progress is stopped and
            // reset first.
            if (isPreparing) {
                mPlayer.stop();
                mPlayer.reset();
                isPreparing = false;
            }

            try {
                mPlayer.setDataSource(url);
                mPlayer.prepareAsync();
                isPreparing = true;

                // The played track is reported to the server as soon as loading starts.
                sendLastAudio();

            } catch (Exception e) {
                isPreparing = false;
                e.printStackTrace();
            }
        }

        // The flags are cleared on every path, so isPlaying() reports true as soon as play is
        // requested, before onPrepared starts the audio.
        isPaused = false;
        isStopped = false;

        sendChangePlayerStatus();
    }

    /**
     * For PLAY the command value is a track id, used only when not paused.
     */
    private void doPlay(PlayerCommand cmd) {
        if (isPaused) {
            // play paused music
            playStream(null);
        } else {
            // play new track
            playStream(getTrackById(cmd.getValue()));
        }
    }

    /**
     * Audio focus is kept while paused; only the Wi-Fi lock is given up.
     */
    private void doPause() {
        if (debug) Log.d(TAG, "doPause");
        isPaused = true;
        mPlayer.pause();

        releaseWiFiLock();

        sendChangePlayerStatus();
    }

    /**
     * Leaves the player idle and clears isPaused, so the next PLAY loads a track instead of
     * restarting the idle player.
     */
    private void doStop() {
        if (debug) Log.d(TAG, "doStop");

        isPaused = false;
        isStopped = true;
        mPlayer.stop();
        mPlayer.reset();
        releaseAudioFocus();

        sendCurrentPlayerStatus();
        sendChangePlayerStatus();

        releaseWiFiLock();
    }

    /**
     * With repeat on at position 3, the increment gives 4 and the decrement below returns to 3, so
     * the same track replays. Without repeat, position 0 does nothing.
     */
    private void doPrev() {
        if (debug) Log.d(TAG, "doPrev");

        if (mIsRepeat) {
            // with repeat on, the increment is undone by the decrement below,
            // so the current track is played again
            currentTrackPos++;
            if (debug) Log.d(TAG, "repeat is ON, currentPos=" + currentTrackPos);
        }

        if (currentTrackPos > 0) {
            isPaused = false;
            mPlayer.stop();
            mPlayer.reset();
            playStream(getTrack(--currentTrackPos));
        }
    }

    private void doNext() {
        if (debug) Log.d(TAG, "doNext");

        if (mIsRepeat) {
            // Check function 'doPrev' for details
            currentTrackPos--;
            if (debug) Log.d(TAG, "repeat is ON, currentPos=" + currentTrackPos);
        }

        // Both lists have the same size, so this bound fits shuffled mode too. With 5 tracks at
        // position 4, playback stops; with repeat on, 4 first drops to 3, passes the test and is
        // played again.
        if (currentTrackPos < mTrackList.size() - 1) {
            isPaused = false;
            mPlayer.stop();
            mPlayer.reset();
            playStream(getTrack(++currentTrackPos));
        } else {
            doStop();
        }
    }

    // send update of played track
    private void sendLastAudio() {
        if (currentTrackId > 0) {
            if (debug)
                Log.d(TAG, "update last audio = " + currentTrackId);
            // Fire-and-forget call; the empty callback ignores the response.
            API.getInstance()
                    .profile()
                    .updateAudio(currentTrackId, new RetrofitEmptyCallback<>());
        }
    }

    // MediaPlayer callbacks
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A finished track advances like NEXT, so the end of the list stops playback.
        doNext();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The focus request's result is not checked here.
        isPreparing = false;
        requestAudioFocus();
        // Paused while preparing: the prepared track waits for the next play, which starts it.
        if (isPaused) return;
        mediaPlayer.start();
        startUpdateThread();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        currentBuffer = percent;
    }

    private void makeRandomList() {
        // Same tracks in an independent random order, reshuffled only when a new playlist arrives.
        mTrackListShuffled = new ArrayList<>(mTrackList);
        Collections.shuffle(mTrackListShuffled);
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        if (mPlayer != null && mPlayer.isPlaying()) {
            sendCurrentPlayerStatus();
        }
    }

    public static int getCurrentTrackId() {
        return currentTrackId;
    }

    /**
     * Derived from the service's flags rather than from MediaPlayer, so it is true while a track
     * is still preparing.
     */
    public static boolean isPlaying() {
        return !isPaused && !isStopped;
    }

    private void sendChangePlayerStatus() {
        Intent intent = new Intent(ACTION_CHANGE_STATUS);
        intent.putExtra(PARAM_CURRENT_ID, currentTrackId);
        intent.putExtra(PARAM_IS_PLAYING, isPlaying());

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
