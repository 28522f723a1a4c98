// Stand-in for Google Maps' Polyline: a line kept by the GoogleMap stand-in with its color and
// clickability; nothing is drawn, so its points and looks are not kept.
package com.google.android.gms.maps.model;

public final class Polyline {
    private int color;
    private final boolean clickable;

    /** Made by the GoogleMap stand-in. */
    public Polyline(PolylineOptions options) {
        this.color = options.color;
        this.clickable = options.clickable;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setZIndex(float zIndex) {
    }

    public boolean isClickable() {
        return clickable;
    }
}
