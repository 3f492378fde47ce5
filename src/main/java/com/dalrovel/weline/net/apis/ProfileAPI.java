/*
 * Wraps the profile calls to the server. Each public method builds a Retrofit service proxy from
 * the inherited restAdapter, usually computes a hash through the inherited getHash, and passes the
 * values and the caller's callback to the proxy, so the result arrives asynchronously through that
 * callback. Most methods send the instance's key along with their own values, and most of them
 * list the getHash arguments in alphabetical order of the parameter names, which often differs
 * from the order sent to the service. The countries and cities lookups differ: they run their
 * request inside a Runnable handed to the inherited sendQueryRequest.
 */
package com.dalrovel.weline.net.apis;

import com.dalrovel.weline.net.model.BaseResponse;
import com.dalrovel.weline.net.model.SimpleResponse;
import com.dalrovel.weline.net.model.profile.CitiesResponse;
import com.dalrovel.weline.net.model.profile.ConnectResponse;
import com.dalrovel.weline.net.model.profile.CountriesResponse;
import com.dalrovel.weline.net.model.profile.FullUserDataResponse;
import com.dalrovel.weline.net.model.profile.PurchasesResponse;
import com.dalrovel.weline.net.model.profile.SmsLoginCodeResponse;
import com.dalrovel.weline.net.model.profile.SmsLoginConfirmResponse;
import com.dalrovel.weline.net.model.profile.UserNotificationsResponse;
import com.dalrovel.weline.net.services.profile.ProfileBlockService;
import com.dalrovel.weline.net.services.profile.ProfileConnectService;
import com.dalrovel.weline.net.services.profile.ProfileDisconnectService;
import com.dalrovel.weline.net.services.profile.ProfileGetCitiesService;
import com.dalrovel.weline.net.services.profile.ProfileGetCountriesService;
import com.dalrovel.weline.net.services.profile.ProfileGetNotificationstService;
import com.dalrovel.weline.net.services.profile.ProfileGetPurchasesService;
import com.dalrovel.weline.net.services.profile.ProfileGetService;
import com.dalrovel.weline.net.services.profile.ProfileLogoutService;
import com.dalrovel.weline.net.services.profile.ProfileNewPasswordService;
import com.dalrovel.weline.net.services.profile.ProfilePurchaseService;
import com.dalrovel.weline.net.services.profile.ProfileRestoreService;
import com.dalrovel.weline.net.services.profile.ProfileSignUpService;
import com.dalrovel.weline.net.services.profile.ProfileSmsLoginCodeService;
import com.dalrovel.weline.net.services.profile.ProfileSmsLoginConfirmService;
import com.dalrovel.weline.net.services.profile.ProfileSuicideService;
import com.dalrovel.weline.net.services.profile.ProfileUpdateService;

import retrofit.Callback;

/**
 * Only smsLoginCode, smsLoginConfirm, signUp and restore never read this.key, so every other
 * method depends on the key the instance was built with.
 */
public class ProfileAPI extends BaseAPI {

    public ProfileAPI() {
        super();
    }

    public ProfileAPI(String key, int uid) {
        super(key, uid);
    }

    /**
     * Sends only the phone and device id, with neither key nor hash, as smsLoginConfirm and signUp
     * also do.
     */
    public void smsLoginCode(String phone, String deviceId, Callback<SmsLoginCodeResponse> listener) {
        this.restAdapter.create(ProfileSmsLoginCodeService.class).smsLoginCode(phone, deviceId, listener);
    }

    public void smsLoginConfirm(String phone, String code, String device, String language, String phone_model, Callback<SmsLoginConfirmResponse> listener) {
        this.restAdapter.create(ProfileSmsLoginConfirmService.class).smsLoginConfirm(phone, code, device, language, phone_model, listener);
    }

    public void signUp(String phone, String password, Callback<BaseResponse> listener) {
        this.restAdapter.create(ProfileSignUpService.class).signUp(phone, password, listener);
    }

    /**
     * The hash input runs access_token, access_token_secret, captcha_key, captcha_sid, key, site,
     * while the service receives the key first and captcha_sid before captcha_key; a change to
     * either list leaves the other as it is.
     */
    public void connect(String site, String access_token, String access_token_secret, String captcha_sid, String captcha_key, Callback<ConnectResponse> cb) {
        String hash = getHash(access_token, access_token_secret, captcha_key, captcha_sid, this.key, site);
        this.restAdapter.create(ProfileConnectService.class).connect(this.key, site, access_token, access_token_secret, captcha_sid, captcha_key, hash, cb);
    }

    public void disconnect(String site, Callback<SimpleResponse> cb) {
        String hash = getHash(this.key, site);
        this.restAdapter.create(ProfileDisconnectService.class).disconnect(this.key, site, hash, cb);
    }

    public void logout(Callback<SimpleResponse> cb) {
        String hash = getHash(this.key);
        this.restAdapter.create(ProfileLogoutService.class).logout(this.key, hash, cb);
    }

    /**
     * Hashes only the mail address, since this call carries no key.
     */
    public void restore(String mail, Callback<SimpleResponse> cb) {
        String hash = getHash(mail);
        this.restAdapter.create(ProfileRestoreService.class).restore(mail, hash, cb);
    }

    public void newPassword(String oldpass, String newpass, Callback<SimpleResponse> cb) {
        // The hash lists newpass before oldpass, the reverse of the order passed to the service.
        String hash = getHash(this.key, newpass, oldpass);
        this.restAdapter.create(ProfileNewPasswordService.class).newPassword(this.key, oldpass, newpass, hash, cb);
    }

    public void suicide(Callback<SimpleResponse> cb) {
        String hash = getHash(this.key);
        this.restAdapter.create(ProfileSuicideService.class).suicide(this.key, hash, cb);
    }

    public void getNotifications(Callback<UserNotificationsResponse> cb) {
        String hash = getHash(this.key);
        this.restAdapter.create(ProfileGetNotificationstService.class).getNotifications(this.key, hash, cb);
    }

    /**
     * The boxed fields (birthday, city_id, growth, weight, income) may be null, while sex,
     * live_with and privacy_settings are always sent as ints. All fourteen values go into the hash
     * in alphabetical order of their names, so a new field has to be added both to the hash list
     * in its alphabetical slot and to the service call.
     */
    public void updateProfile(String name,
                              String surname,
                              Integer birthday,
                              String about_me,
                              int sex,
                              Integer city_id,
                              Integer growth,
                              Integer weight,
                              Integer income,
                              int live_with,
                              String auto_model,
                              String phone_model,
                              int privacy_settings,
                              Callback<SimpleResponse> cb) {
        String hash = getHash(about_me, auto_model, birthday, city_id, growth, income, this.key, live_with, name, phone_model, privacy_settings, sex, surname, weight);
        this.restAdapter.create(ProfileUpdateService.class).updateProfile(this.key, name, surname, birthday, about_me, sex, city_id, growth, weight, income, live_with, auto_model, phone_model, privacy_settings, hash, cb);
    }

    /**
     * updateStatus, updateAudio, updatePushToken and updateLang all go through
     * ProfileUpdateService, and each hashes the key followed by its one value.
     */
    public void updateStatus(String status, Callback<SimpleResponse> cb) {
        String hash = getHash(this.key, status);
        this.restAdapter.create(ProfileUpdateService.class).updateStatus(this.key, status, hash, cb);
    }

    public void updateAudio(int audioId, Callback<SimpleResponse> cb) {
        String hash = getHash(this.key, audioId);
        this.restAdapter.create(ProfileUpdateService.class).updateAudio(this.key, audioId, hash, cb);
    }

    public void updatePushToken(String push_token, Callback<SimpleResponse> cb) {
        String hash = getHash(this.key, push_token);
        this.restAdapter.create(ProfileUpdateService.class).updatePushToken(this.key, push_token, hash, cb);
    }

    public void updateLang(String lang, Callback<SimpleResponse> cb) {
        String hash = getHash(this.key, lang);
        this.restAdapter.create(ProfileUpdateService.class).updateLang(this.key, lang, hash, cb);
    }

    /**
     * Takes a boxed uid and passes it unchanged to getHash and the service, while getShortUserInfo
     * takes a primitive; both use ProfileGetService and the same hash inputs.
     */
    public void get(Integer uid, Callback<FullUserDataResponse> cb) {
        String hash = getHash(this.key, uid);
        this.restAdapter.create(ProfileGetService.class).get(this.key, uid, hash, cb);
    }

    public void getShortUserInfo(int uid, Callback<FullUserDataResponse> cb) {
        String hash = getHash(this.key, uid);
        this.restAdapter.create(ProfileGetService.class).getShortUserInfo(this.key, uid, hash, cb);
    }

    /**
     * Unlike the other calls, the proxy creation and hashing sit inside the Runnable, so they
     * happen only when sendQueryRequest runs it. The parameters are final so the anonymous class
     * can capture them.
     */
    public void countries(final String query, final int offset, final int count, final Callback<CountriesResponse> cb) {
        sendQueryRequest(new Runnable() {
            @Override
            public void run() {
                // The hash order is count, key, offset, query, which differs from the key, query,
                // offset, count order sent to the service.
                ProfileAPI.this.restAdapter.create(ProfileGetCountriesService.class).getCountries(ProfileAPI.this.key, query, offset, count, getHash(count, ProfileAPI.this.key, offset, query), cb);
            }
        });

    }

    public void cities(final String query, final int country_id, final int offset, final int count, final Callback<CitiesResponse> cb) {
        sendQueryRequest(new Runnable() {
            @Override
            public void run() {
                // Same pattern as countries, with country_id placed alphabetically after count in
                // the hash.
                ProfileAPI.this.restAdapter.create(ProfileGetCitiesService.class).getCities(ProfileAPI.this.key, query, country_id, offset, count, getHash(count, country_id, ProfileAPI.this.key, offset, query), cb);
            }
        });
    }

    public void block(int uid, Callback<SimpleResponse> cb) {
        String hash = getHash(this.key, uid);
        this.restAdapter.create(ProfileBlockService.class).block(this.key, uid, hash, cb);
    }

    public void purchase(String data, String signature, Callback<SimpleResponse> cb) {
        // data and signature are forwarded as given, and the hash puts the key between them in
        // alphabetical order.
        String hash = getHash(data, this.key, signature);
        this.restAdapter.create(ProfilePurchaseService.class).purchase(this.key, data, signature, hash, cb);
    }

    public void getPurchases(int type, Callback<PurchasesResponse> cb) {
        String hash = getHash(this.key, type);
        this.restAdapter.create(ProfileGetPurchasesService.class).getPurchases(this.key, type, hash, cb);
    }


}
