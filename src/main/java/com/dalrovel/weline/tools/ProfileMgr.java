/*
 * Holds the signed-in user's full profile in static fields and tells registered listeners whether
 * the required profile fields are filled. init reads the uid from PrefStorage, then either fetches
 * the profile or re-checks the cached one. load and get(Callback) fetch asynchronously through the
 * API, store the answer with set and run checkValidity, which passes the result of isAllFilled to
 * every listener. refresh drops the cache and fetches again, so get() returns null until that
 * answer arrives.
 */
package com.dalrovel.weline.tools;

import android.text.TextUtils;
import android.util.Log;

import com.dalrovel.weline.R;
import com.dalrovel.weline.WelineApp;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.model.common.User;
import com.dalrovel.weline.net.model.profile.FullUserData;
import com.dalrovel.weline.net.model.profile.FullUserDataResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileMgr {

    public static final String TAG = "ProfileMgr";

    /**
     * Shared by all callers; addListener ignores a listener already present, so each listener is
     * notified once per event.
     */
    private static List<OnProfileMgrListener> listeners = new ArrayList<OnProfileMgrListener>();

    public interface OnProfileMgrListener {
        /**
         * filled_all is true only when unfilled_pref_id is 0; otherwise the id is the string
         * resource naming the first missing field.
         */
        public void onLoaded(FullUserData data, boolean filled_all, int unfilled_pref_id);
        public void onSettingsOpened();
    }

    private static FullUserData data;

    private static int uid;

    public static void init() {
        // uid has to be read before load(), which sends it with the request.
        uid = PrefStorage.getInstance(WelineApp.getContext()).getUserUid();
        if (data==null)
            load();
        else
            checkValidity();
    }

    public static FullUserData get() {
        return data;
    }

    /**
     * When a profile is cached, this answers at once with a null Response; otherwise it fetches
     * with a null id instead of uid, caches the result and runs checkValidity before calling back.
     */
    public static void get(final Callback<FullUserData> cb) {
        if (data==null) {
            API.getInstance().profile().get(null, new Callback<FullUserDataResponse>() {
                @Override
                public void success(FullUserDataResponse r, Response response) {
                    if (r.isOK()) {
                        set(r.response);
                        checkValidity();
                        cb.success(r.response, response);
                    } else {
                        // A non-OK answer reaches the caller as a success with null data.
                        cb.success(null, null);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    cb.success(null, null);
                    cb.failure(error);
                }
            });
        } else {
            cb.success(data, null);
        }
    }

    public static void set(FullUserData _data) {
        data = _data;
        if (data!=null) {
            // Forces is_friend to STATUS_YOU on the user's own profile record and syncs the server clock
            // from it.
            data.is_friend = User.STATUS_YOU;
            Formatter.setServerTime(data.server_time);
        }
    }

    private static void load() {
        API.getInstance().profile().get(uid, new Callback<FullUserDataResponse>() {
            @Override
            public void success(FullUserDataResponse r, Response response) {
                if (r.isOK()) {
                    set(r.response);
                    checkValidity();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed fetch leaves no cached profile, so the next init() fetches again.
                data = null;
            }
        });
    }

    public static void checkValidity() {
        int errRes = isAllFilled(data);
        // -1 means no profile is cached, and then no listener is told anything.
        if (errRes==-1) return;

        boolean filledAll;
        if (errRes == 0) {
            filledAll = true;
        } else {
            filledAll = false;
        }

        Log.d(TAG, "checking profile: " + ((filledAll) ? "ok" : "requires filling"));
        notifyListeners(data, filledAll, errRes);
    }

    public static void refresh() {
        data = null;
        load();
    }

    public static void hideNotification() {
        for (OnProfileMgrListener l : listeners) {
            l.onSettingsOpened();
        }
    }

    /**
     * Checks fields in a fixed order and returns the message for the first gap. For a profile with
     * name and surname set but birthday 0, it returns main_notification_age even if the city is
     * also missing. A sex value of 2 counts as unset. Returns -1 for null and 0 when every check
     * passes.
     */
    public static int isAllFilled(FullUserData data) {
        if (data==null) return -1;

        int errRes;

        if (TextUtils.isEmpty(data.name)) {
            errRes = R.string.main_notification_name;
        } else if (TextUtils.isEmpty(data.surname)) {
            errRes = R.string.main_notification_surname;
        } else if (data.birthday <= 0) {
            errRes = R.string.main_notification_age;
        } else if (data.sex == 2) {
            errRes = R.string.main_notification_sex;
        } else if (data.country_id <= 0) {
            errRes = R.string.main_notification_country;
        } else if (data.city_id <= 0) {
            errRes = R.string.main_notification_city;
        } else {
            errRes = 0;
        }

        return errRes;
    }

    protected static void notifyListeners(FullUserData data, boolean filled_all, int unfilled_pref_id) {
        for (OnProfileMgrListener l : listeners) {
            l.onLoaded(data, filled_all, unfilled_pref_id);
        }
    }

    public static void addListener(OnProfileMgrListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public static void removeListener(OnProfileMgrListener l) {
        if (listeners.contains(l)) {
            listeners.remove(l);
        }
    }

    /**
     * The int uid is widened to long.
     */
    public static long getUid() { return uid; }
}
