// Stand-in for Google Maps' BitmapDescriptor: names a marker image (a drawable resource or a default marker hue).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    /** Drawable resource id, or 0 for a default marker. */
    public final int resourceId;
    /** Hue of a default marker (meaningful when resourceId is 0). */
    public final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
