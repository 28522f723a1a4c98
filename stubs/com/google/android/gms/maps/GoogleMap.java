// Stand-in for Google Maps' GoogleMap: nothing is drawn. It keeps the camera, markers, polylines,
// map type and listeners, moves the camera on CameraUpdates (then posts the camera-change callback
// to the main looper, as the renderer would after a frame), and computes its projection's visible
// region from the camera and the size of its view (Web Mercator, 256 dp world at zoom 0). Like a
// real map, it reports its first camera position once its view is laid out and a listener is set.
// The public methods marked "stand-in" let a test do what a user's touch would.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    private float minZoom = 2f, maxZoom = 21f;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private OnCameraChangeListener cameraChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnPolylineClickListener polylineClickListener;
    private OnMarkerDragListener markerDragListener;

    private boolean firstCameraReported;

    GoogleMap(View view) {
        this.view = view;
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> reportFirstCamera(true));
    }

    private void reportFirstCamera(boolean laidOut) {
        if (!firstCameraReported && cameraChangeListener != null && laidOut) {
            firstCameraReported = true;
            postCameraChange();
        }
    }

    private void postCameraChange() {
        handler.post(() -> {
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(camera);
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(this);
        float zoom = Math.max(minZoom, Math.min(maxZoom, next.zoom));
        camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        postCameraChange();
    }

    /** Without a renderer there is nothing to animate: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(camera, widthDp(), heightDp());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    /**
     * Empty: no my-location layer appears and no permission is checked, while a real map shows the
     * layer and throws a SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
        reportFirstCamera(view.isLaidOut());
    }

    /** The stand-in has loaded as soon as it is asked: the callback is posted to the main looper. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) {
            handler.post(callback::onMapLoaded);
        }
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    /**
     * The listener is never kept, so it is never called, unlike a real map, which calls it when
     * the my-location button is tapped.
     */
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        polylineClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    // ---- stand-in: what a test reads or does in place of a user's eye and touch ----

    /** Stand-in: the markers on the map. */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** Stand-in: the polylines on the map. */
    public List<Polyline> getPolylines() {
        return polylines;
    }

    /**
     * Stand-in: a tap on a marker. Unless the listener consumes it, the marker's info window
     * opens and the camera centres on it, as on the real map. Returns the info window's view
     * (from the InfoWindowAdapter) or null.
     */
    public View clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return null;
        }
        marker.showInfoWindow();
        moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        if (infoWindowAdapter == null) {
            return null;
        }
        View v = infoWindowAdapter.getInfoWindow(marker);
        return v != null ? v : infoWindowAdapter.getInfoContents(marker);
    }

    /** Stand-in: a tap on a marker's open info window. */
    public void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** Stand-in: a long press on the map. */
    public void longClick(LatLng point) {
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(point);
        }
    }

    /** Stand-in: a tap on a polyline. */
    public void clickPolyline(Polyline polyline) {
        if (polylineClickListener != null && polyline.isClickable()) {
            polylineClickListener.onPolylineClick(polyline);
        }
    }

    /** Stand-in: a marker dragged to a new position. */
    public void dragMarker(Marker marker, LatLng to) {
        // Fires even for a marker that is not draggable, which a real map would not let a user
        // drag at all.
        if (markerDragListener != null) {
            markerDragListener.onMarkerDragStart(marker);
        }
        marker.setPosition(to);
        if (markerDragListener != null) {
            markerDragListener.onMarkerDrag(marker);
            markerDragListener.onMarkerDragEnd(marker);
        }
    }

    // ---- view size, in dp; before layout the view is taken to fill the screen ----

    float widthDp() {
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        return (view.getWidth() > 0 ? view.getWidth() : dm.widthPixels) / dm.density;
    }

    float heightDp() {
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        return (view.getHeight() > 0 ? view.getHeight() : dm.heightPixels) / dm.density;
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }
}
