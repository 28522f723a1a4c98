// Stand-in for Google Maps' CameraUpdateFactory: builds CameraUpdates; the bounds updates fit the
// bounds into the map view (or the given size) less the padding, in Web Mercator.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(latLng, c.zoom, c.tilt, c.bearing);
        });
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> CameraPosition.fromLatLngZoom(latLng, zoom));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(c.target, zoom, c.tilt, c.bearing);
        });
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(map -> position);
    }

    /**
     * Before layout the size falls back to the screen's, so this always gives a camera; a real map
     * throws an IllegalStateException while its view has no size yet.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int paddingPx) {
        return new CameraUpdate(map -> fit(bounds, map.widthDp() - 2 * paddingPx / map.density(),
                map.heightDp() - 2 * paddingPx / map.density()));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int widthPx, int heightPx, int paddingPx) {
        return new CameraUpdate(map -> fit(bounds, (widthPx - 2 * paddingPx) / map.density(),
                (heightPx - 2 * paddingPx) / map.density()));
    }

    private static CameraPosition fit(LatLngBounds bounds, double widthDp, double heightDp) {
        double east = bounds.northeast.longitude < bounds.southwest.longitude
                ? bounds.northeast.longitude + 360.0 : bounds.northeast.longitude;
        double x0 = Projection.x(bounds.southwest.longitude, 256.0), x1 = Projection.x(east, 256.0);
        double y0 = Projection.y(bounds.northeast.latitude, 256.0), y1 = Projection.y(bounds.southwest.latitude, 256.0);
        double zx = Math.log(Math.max(1.0, widthDp) / Math.max(1e-9, x1 - x0)) / Math.log(2);
        double zy = Math.log(Math.max(1.0, heightDp) / Math.max(1e-9, y1 - y0)) / Math.log(2);
        LatLng center = new LatLng(Projection.lat((y0 + y1) / 2.0, 256.0), Projection.lng((x0 + x1) / 2.0, 256.0));
        return CameraPosition.fromLatLngZoom(center, (float) Math.min(21.0, Math.min(zx, zy)));
    }
}
