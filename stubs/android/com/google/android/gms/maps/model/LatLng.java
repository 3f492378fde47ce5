/*
 * Stand-in for Google Maps Android API v2 (play-services-maps): a point on the earth in degrees.
 * The latitude is kept within -90..90 and the longitude is wrapped into -180..180.
 */
package com.google.android.gms.maps.model;

public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.longitude = longitude >= -180 && longitude < 180 ? longitude : ((longitude + 180) % 360 + 360) % 360 - 180;
    }
}
