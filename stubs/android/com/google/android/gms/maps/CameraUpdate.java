/*
 * Stand-in for Google Maps Android API v2 (play-services-maps): a change of the camera, worked
 * out from the camera it is applied to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    abstract CameraPosition apply(CameraPosition current);
}
