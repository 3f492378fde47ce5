/*
 * Stand-in for the GCM client library (gcm.jar, com.google.android.gcm): the receiver the manifest
 * declares for the GCM intents (com.google.android.c2dm.intent.RECEIVE and REGISTRATION). It
 * passes each one to the app's <package>.GCMIntentService, so a push reaches its onMessage.
 */
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GCMRegistrar.startIntentService(context, new Intent(intent));
        setResult(Activity.RESULT_OK, null, null);
    }
}
