// Stand-in for Google Maps' BitmapDescriptorFactory: makes BitmapDescriptors from resources or marker hues.
package com.google.android.gms.maps.model;

/**
 * Arguments are ignored here; the library builds the marker image from them.
 */
public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;
    public static final float HUE_ORANGE = 30.0f;
    public static final float HUE_YELLOW = 60.0f;
    public static final float HUE_AZURE = 210.0f;

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor();
    }
}
