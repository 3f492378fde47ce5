/*
 * Stand-in for Google Maps Android API v2 (play-services-maps): turns screen pixels of the map
 * view into points on the earth and back, for the camera at the time it was taken. It uses the
 * Web Mercator projection: at zoom z the whole world is 256 * 2^z density-independent pixels wide,
 * with the camera's target in the centre of the view.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class Projection {

    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        worldSize = 256 * density * Math.pow(2, camera.zoom);
        centerX = worldX(camera.target);
        centerY = worldY(camera.target);
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (centerX + point.x - width / 2.0) / worldSize;
        double y = (centerY + point.y - height / 2.0) / worldSize;
        double lat = 90 - 360 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
        return new LatLng(lat, x * 360 - 180);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point(
                (int) Math.round(worldX(location) - centerX + width / 2.0),
                (int) Math.round(worldY(location) - centerY + height / 2.0));
    }

    private double worldX(LatLng p) {
        return (p.longitude + 180) / 360 * worldSize;
    }

    private double worldY(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
