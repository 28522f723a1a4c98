/*
 * Once the map is ready, stores it on the activity, clears it and sets its gestures. It then wires
 * the camera, my-location button and polyline click listeners before applying the activity's
 * current map mode. The my-location layer is turned on only when fine location permission is
 * granted.
 */
package app.menu;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.mideto.android.DirectionsActivity;

import androidx.core.content.ContextCompat;

public final class DirectionsMapReadyCallback implements OnMapReadyCallback {

    public final DirectionsActivity activity;

    public DirectionsMapReadyCallback(DirectionsActivity activity) {
        this.activity = activity;
    }

    @Override 
    public void onMapReady(GoogleMap googleMap) {
        activity.map = googleMap;
        if (activity.map != null) {
            activity.map.clear();
            // 0 is PackageManager.PERMISSION_GRANTED. setMyLocationEnabled requires location
            // permission, so it is only called when the permission is held.
            if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == 0)
                activity.map.setMyLocationEnabled(true);

            activity.map.getUiSettings().setRotateGesturesEnabled(false);
            activity.map.getUiSettings().setZoomControlsEnabled(true);
            activity.map.setOnCameraChangeListener(new DirectionsCameraListener(activity));
            activity.map.setOnMyLocationButtonClickListener(new DirectionsMyLocationClickListener(activity));
            activity.map.setOnPolylineClickListener(new PolylineClickListener(activity));
            // The mode is applied last, on a map that already has all of its listeners.
            activity.updateMode(activity.mapState);
        }
    }
}
