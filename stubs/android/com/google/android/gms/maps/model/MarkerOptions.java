/*
 * Stand-in for Google Maps Android API v2 (play-services-maps): what a new marker looks like and
 * where it stands. The anchor is the point of the image placed on the position, as fractions of
 * its width and height (by default the middle of the bottom edge).
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {

    LatLng position;
    BitmapDescriptor icon;
    float anchorU = 0.5f;
    float anchorV = 1.0f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
