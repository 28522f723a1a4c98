// Stand-in for Google Maps' VisibleRegion: the south-west and north-east corners of the map view and their bounds.
package com.google.android.gms.maps.model;

/**
 * Two corners here; the library keeps four.
 */
public final class VisibleRegion {
    public final LatLng nearLeft;
    public final LatLng farRight;
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng nearLeft, LatLng farRight, LatLngBounds latLngBounds) {
        this.nearLeft = nearLeft;
        this.farRight = farRight;
        this.latLngBounds = latLngBounds;
    }
}
