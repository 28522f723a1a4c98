// Stand-in for Google Maps' StreetViewPanoramaLocation: the position of the panorama shown.
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaLocation {
    public final LatLng position;

    public StreetViewPanoramaLocation(LatLng position) {
        this.position = position;
    }
}
