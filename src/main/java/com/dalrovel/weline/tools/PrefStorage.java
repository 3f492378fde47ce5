/*
 * Keeps the app's per-user settings and session values in one private SharedPreferences file,
 * reached through a lazily built, process-wide instance. Each setter opens an editor, writes one
 * key (two for the last location) and calls commit(), so the value is on disk when the call
 * returns. Each getter reads its key back with a fixed default that applies when the key was never
 * written. The login key and uid can only be written through setup, which also hands them to the
 * API singleton, and the filter object is stored as a Gson JSON string.
 */
package com.dalrovel.weline.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.model.common.Filter;

public class PrefStorage {

    /**
     * Name of the preferences file; every key below lives in it, so clear() resets all of them
     * together.
     */
    private static final String STORAGE = "weline_prefs";

    private static final String USER_KEY = "user_key";
    private static final String USER_UID = "user_uid";

    private static final String USER_SETTINGS_GPS_ALLOW = "user_settings_gps_allow";
    private static final String USER_SETTINGS_GPS_TIME = "user_settings_gps_time";
    private static final String USER_SETTINGS_AUTOLOGIN= "user_settings_autologin";
    private static final String USER_SETTINGS_GPS_ACCURATE = "user_settings_gps_accurate";
    private static final String USER_SETTINGS_GPS_BLOCK_TIME = "user_settings_gps_block_time";

    private static final String USER_LAST_LOC_LAT = "user_last_loc_lat";
    private static final String USER_LAST_LOC_LON = "user_last_loc_lon";

    private static final String PHONES_HASH = "PHONES_HASH";

    private static final String FILTER = "filter";

    private static final String PLAYER_IS_REPEAT = "player_is_repeat";
    private static final String PLAYER_IS_SHUFFLE = "player_is_shuffle";

    private static final String PIN = "pin";
    private static final String PIN_ENABLED = "pin_enabled";

    private static final String FIRST_LAUNCH = "first_launch";

    private static final String MAP_FRIENDS = "map_friends";
    private static final String MAP_TIME_RANGE = "map_time_range";

    /**
     * Built on the first getInstance call; later calls ignore their Context argument and return
     * the same object.
     */
    private static PrefStorage mInstance = null;

    /**
     * The outer null check skips locking once the instance exists; the inner check, made under the
     * class lock, stops two threads that both saw null from each building an instance.
     */
    public static PrefStorage getInstance(Context context) {
        if (mInstance == null) {
            synchronized (PrefStorage.class) {
                if (mInstance == null)
                    mInstance = new PrefStorage(context);
            }
        }
        return mInstance;
    }

    private SharedPreferences mPreferences;

    private Context mContext;

    private PrefStorage (Context context) {
        this.mContext = context;
        // MODE_PRIVATE makes the file readable only by this app.
        this.mPreferences = mContext.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
    }

    private void saveUserKey(String key) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(USER_KEY, key);
        // commit() writes synchronously on the calling thread, unlike apply(), so a caller on the
        // main thread waits for the disk write.
        editor.commit();
    }

    /**
     * Stores the key and uid locally before passing them to API, so both copies are set in one
     * call; this is the only public way to write either value.
     */
    public void setup(String user_key, int user_id) {
        // storing locally
        saveUserKey(user_key);
        saveUserUid(user_id);
        // storing in API
        API.getInstance().setup(user_key, user_id);
    }

    public String getUserKey() {
        // null means no key was ever stored, or clear() has run since.
        return mPreferences.getString(USER_KEY, null);
    }

    private void saveUserUid(int id) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(USER_UID, id);
        editor.commit();
    }

    public Integer getUserUid() {
        // Returns 0 when no uid is stored.
        return mPreferences.getInt(USER_UID, 0);
    }

    public void saveUserSettingsAutologin(boolean autologin) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(USER_SETTINGS_AUTOLOGIN, autologin);
        editor.commit();
    }

    public Boolean getUserSettingsAutologin() {
        return mPreferences.getBoolean(USER_SETTINGS_AUTOLOGIN, false);
    }

    public void saveUserSettingsGpsAllow(boolean allow) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(USER_SETTINGS_GPS_ALLOW, allow);
        editor.commit();
    }

    public Boolean getUserSettingsGpsAllow() {
        // Location is allowed by default until false is saved.
        return mPreferences.getBoolean(USER_SETTINGS_GPS_ALLOW, true);
    }

    public Integer getUserSettingGpsTime() {
        // Defaults to 60 when unset; the unit is not fixed here.
        return mPreferences.getInt(USER_SETTINGS_GPS_TIME, 60);
    }

    public void saveUserSettingGpsTime(int gps_time) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(USER_SETTINGS_GPS_TIME, gps_time);
        editor.commit();
    }

    public Integer getUserSettingGpsBlockTime() {
        return mPreferences.getInt(USER_SETTINGS_GPS_BLOCK_TIME, 60);
    }

    public void saveUserSettingGpsBlockTime(int gps_block_time) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(USER_SETTINGS_GPS_BLOCK_TIME, gps_block_time);
        editor.commit();
    }

    public void saveUserSettingsGps(boolean accurate) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(USER_SETTINGS_GPS_ACCURATE, accurate);
        editor.commit();
    }

    /**
     * Accurate mode is on by default until false is saved.
     */
    public Boolean getUserSettingsGps() {
        return mPreferences.getBoolean(USER_SETTINGS_GPS_ACCURATE, true);
    }

    public void setPlayerIsRepeat(boolean is_repeat) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PLAYER_IS_REPEAT, is_repeat);
        editor.commit();
    }

    public Boolean getPlayerIsRepeat() {
        return mPreferences.getBoolean(PLAYER_IS_REPEAT, false);
    }

    public void setPlayerIsShuffle(boolean is_shuffle) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PLAYER_IS_SHUFFLE, is_shuffle);
        editor.commit();
    }

    public Boolean getPlayerIsShuffle() {
        return mPreferences.getBoolean(PLAYER_IS_SHUFFLE, false);
    }

    /**
     * Both coordinates go through one editor and one commit, so a completed call never leaves a
     * new latitude next to an old longitude.
     */
    public void setLastUserLocation(float lat, float lon) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putFloat(USER_LAST_LOC_LAT, lat);
	    editor.putFloat(USER_LAST_LOC_LON, lon);
        editor.commit();
    }

    /**
     * The stored float is widened to double, so precision is only that of a float; an unset value
     * reads as 0, which cannot be told apart from a stored 0.
     */
    public Double getLastUserLatitude() {
        return (double)mPreferences.getFloat(USER_LAST_LOC_LAT, 0);
    }

    public Double getLastUserLongitude() {
        return (double)mPreferences.getFloat(USER_LAST_LOC_LON, 0);
    }

	public String getPhonesHash() {
		// Returns an empty string rather than null when no hash is stored.
		return mPreferences.getString(PHONES_HASH, "");
	}

	public void setPhonesHash(String hash) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(PHONES_HASH, hash);
		editor.commit();
	}

    /**
     * Gson uses Filter's field names as the JSON keys, so after a field is renamed, older stored
     * JSON no longer fills that field when read back.
     */
    public void setFilter(Filter filter) {
        Gson gson = new Gson();
        String json = gson.toJson(filter);

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(FILTER, json);
        editor.commit();
    }

    public Filter getFilter() {
        Gson gson = new Gson();
        String json = mPreferences.getString(FILTER, "");

        // A fresh Filter is the fallback when nothing is stored, so the unset case never yields
        // null.
        Filter filter = new Filter();
        if (!json.equals(""))
            filter = gson.fromJson(json, Filter.class);

        return filter;
    }

    public void setPin(String pin) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(PIN, pin);
        editor.commit();
    }

    public String getPin() {
        // null when no PIN was ever stored.
        return mPreferences.getString(PIN, null);
    }

    public void setPinEnabled(boolean pin_enabled) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PIN_ENABLED, pin_enabled);
        editor.commit();
    }

    public boolean isPinEnabled() {
        return mPreferences.getBoolean(PIN_ENABLED, false);
    }

    public void saveFirstLaunch(boolean first_launch) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(FIRST_LAUNCH, first_launch);
        editor.commit();
    }

    public Boolean getFirstLaunch() {
        // true until saveFirstLaunch(false) is called.
        return mPreferences.getBoolean(FIRST_LAUNCH, true);
    }

    public void clear() {
        // Removes every key, including the user key, uid, PIN and filter, in one synchronous
        // commit.
        mPreferences.edit().clear().commit();
    }
}
