// Stand-in for Google Maps' PolylineOptions: the builder GoogleMap.addPolyline reads (color, clickable).
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    int color = 0xff000000;
    boolean clickable;

    /**
     * This stub drops the points; Google Maps' PolylineOptions keeps them.
     */
    public PolylineOptions addAll(Iterable<LatLng> points) {
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        return this;
    }

    public PolylineOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        return this;
    }
}
