/*
 * Stand-in for Google Maps Android API v2 (play-services-maps): where the map's camera looks (the
 * point in the centre of the view) and its zoom level.
 */
package com.google.android.gms.maps.model;

public class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
