// Stand-in for Google Maps' Projection: the visible region computed from the camera and the view
// size in dp, in Web Mercator with a 256 dp world at zoom 0 (tilt and bearing are not modelled).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Only the visible region is offered; the library's Projection also converts between LatLng values
 * and screen points.
 */
public final class Projection {
    private final VisibleRegion region;

    Projection(CameraPosition camera, float widthDp, float heightDp) {
        double world = worldSize(camera.zoom);
        double cx = x(camera.target.longitude, world), cy = y(camera.target.latitude, world);
        double south = lat(Math.min(world, cy + heightDp / 2.0), world);
        double north = lat(Math.max(0.0, cy - heightDp / 2.0), world);
        double west, east;
        if (widthDp >= world) {
            west = -180.0;
            east = 179.999999;
        } else {
            west = lng(cx - widthDp / 2.0, world);
            east = lng(cx + widthDp / 2.0, world);
        }
        LatLng nearLeft = new LatLng(south, west), farRight = new LatLng(north, east);
        region = new VisibleRegion(nearLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    public VisibleRegion getVisibleRegion() {
        return region;
    }

    static double worldSize(double zoom) {
        return 256.0 * Math.pow(2.0, zoom);
    }

    static double x(double lng, double world) {
        return (lng + 180.0) / 360.0 * world;
    }

    static double y(double lat, double world) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
    }

    static double lng(double x, double world) {
        return x / world * 360.0 - 180.0;
    }

    static double lat(double y, double world) {
        return 90.0 - 360.0 * Math.atan(Math.exp((y / world - 0.5) * 2 * Math.PI)) / Math.PI;
    }
}
