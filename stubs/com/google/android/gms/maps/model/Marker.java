// Stand-in for Google Maps' Marker: a marker kept by the GoogleMap stand-in with its position, title,
// snippet and info window; nothing is drawn, so its looks are not kept. remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private String title;
    private String snippet;
    private boolean infoWindowShown;

    /** Made by the GoogleMap stand-in, which passes its marker list. */
    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
    }

    public void setAnchor(float u, float v) {
    }

    public void setAlpha(float alpha) {
    }

    public void setZIndex(float zIndex) {
    }

    public void setDraggable(boolean draggable) {
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** Shows this marker's info window; the map's other markers hide theirs (one at a time, as on the map). */
    public void showInfoWindow() {
        for (Marker m : owner) {
            m.infoWindowShown = false;
        }
        // A removed marker is off the list, so it shows nothing; the library leaves every call on
        // a removed marker undefined.
        infoWindowShown = owner.contains(this);
    }

    public void remove() {
        infoWindowShown = false;
        owner.remove(this);
    }
}
