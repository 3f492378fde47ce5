package com.dalrovel.weline.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.dalrovel.weline.net.API;
import com.dalrovel.weline.net.callbacks.RetrofitEmptyCallback;
import com.dalrovel.weline.net.model.SimpleResponse;
import com.dalrovel.weline.tools.PrefStorage;

/**
 * Reports the user's position in the background while the user allows GPS. A fix is asked for
 * every GPS-time seconds, from the GPS provider when the accurate setting is on, else from the
 * network. Each fix is kept as the last location; it goes to the server (with the speed and the
 * interval) when at least block-time seconds passed since the last one sent. Starting the service
 * again applies changed settings.
 */
public class LocationTracker extends Service implements LocationListener {

    private LocationManager locationManager;
    private long lastSent;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PrefStorage prefs = PrefStorage.getInstance(this);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationManager.removeUpdates(this);

        if (!prefs.getUserSettingsGpsAllow()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String provider = prefs.getUserSettingsGps() ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            locationManager.requestLocationUpdates(provider, prefs.getUserSettingGpsTime() * 1000L, 0, this);
        } catch (SecurityException e) {
            // no location permission
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        PrefStorage prefs = PrefStorage.getInstance(this);
        if (!prefs.getUserSettingsGpsAllow()) {
            // turned off in the settings since the start
            stopSelf();
            return;
        }
        prefs.setLastUserLocation((float) location.getLatitude(), (float) location.getLongitude());

        if (location.getTime() - lastSent >= prefs.getUserSettingGpsBlockTime() * 1000L) {
            lastSent = location.getTime();
            API.getInstance().map().setPosition(location.getLatitude(), location.getLongitude(),
                    location.getSpeed(), prefs.getUserSettingGpsTime(), new RetrofitEmptyCallback<SimpleResponse>());
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
