/*
 * Stand-in for Google Maps Android API v2 (play-services-maps): a marker on a map. It belongs to
 * the map's list of markers and redraws the map's view when it changes.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public class Marker {

    private final List<Marker> markers;
    private final View mapView;
    private LatLng position;
    private BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;

    public Marker(MarkerOptions options, List<Marker> markers, View mapView) {
        this.markers = markers;
        this.mapView = mapView;
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
    }

    public void remove() {
        markers.remove(this);
        mapView.postInvalidate();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        mapView.postInvalidate();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        mapView.postInvalidate();
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }
}
