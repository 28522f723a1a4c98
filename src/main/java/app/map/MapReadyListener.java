/*
 * Receives the map requested in bindViews and stores it on the activity before anything else,
 * since the activity's methods check that field. With a map present it turns on the my-location
 * layer when permission is held and registers MapLoadedListener. It enables zoom controls, hides
 * the built-in my-location button and disables rotation. It then moves the camera to the
 * activity's stored cameraPosition and finally calls onMapSetup, so listeners and the marker
 * refresh run only once the map exists.
 */
package app.map;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

public final class MapReadyListener implements OnMapReadyCallback {

    public final BaseMapActivity activity;

    public MapReadyListener(BaseMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onMapReady(GoogleMap map) {

        activity.map = map;
        if (map != null) {

            if (activity.hasLocationPermission()) {
                try {
                    activity.map.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                }
            }
            activity.map.setOnMapLoadedCallback(new MapLoadedListener(activity));
            activity.map.getUiSettings().setZoomControlsEnabled(true);
            activity.map.getUiSettings().setMyLocationButtonEnabled(false);
            activity.map.getUiSettings().setRotateGesturesEnabled(false);

            activity.map.moveCamera(CameraUpdateFactory
                    .newLatLngZoom(activity.cameraPosition.target, activity.cameraPosition.zoom));

            activity.onMapSetup();
        }
    }

}
