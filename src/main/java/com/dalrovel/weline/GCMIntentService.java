/*
 * Connects the app to push messaging: it registers the device, sends the registration id to the
 * server, and turns incoming messages into notifications. registerService is the entry point. If
 * no id is stored yet it starts registration, and the later onRegistered callback uploads the id.
 * If an id already exists, it uploads that id straight away.
 */
package com.dalrovel.weline;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitTextCallback;
import com.dalrovel.weline.net.model.common.Push;
import com.dalrovel.weline.tools.NotificationMgr;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public GCMIntentService() {
        super(SENDER_ID);
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e("GCMBaseIntentService", errorId);
    }

    @Override
    protected void onMessage(Context context, Intent data) {
        // The intent's extras are parsed into a Push, which is logged and then passed to the
        // notification manager.
        Push push = Push.fromIntent(data);
        Log.d("GCMBaseIntentService", "Push received: " + push.toString());
        NotificationMgr.notification(push);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        sendPushToken(registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        sendPushToken(registrationId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }

    public static void registerService(Context context) {
        // The device and manifest checks may throw. Any exception is printed and swallowed, so the
        // app continues without push.
        try {
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);
            String regId = GCMRegistrar.getRegistrationId(context);
            // An empty id means this device has not registered yet.
            if (regId.equals("")) {
                GCMRegistrar.register(context, SENDER_ID);
            } else {
                sendPushToken(regId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void sendPushToken(String token) {
        API.getInstance().profile().updatePushToken(token, new RetrofitTextCallback<>(true));
    }
}
