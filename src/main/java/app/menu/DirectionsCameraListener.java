/*
 * On the first camera change after the map is set up, fits the map to the activity's bounds. It
 * then clears the first-load flag, so later camera moves leave the view alone.
 */
package app.menu;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.mideto.android.DirectionsActivity;

public final class DirectionsCameraListener implements GoogleMap.OnCameraChangeListener {

    public final DirectionsActivity activity;

    public DirectionsCameraListener(DirectionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (activity.isFirstLoad) {
            activity.fitBounds(activity.bounds);
            // Cleared after the fit, so the fit runs only once per load.
            activity.isFirstLoad = false;
        }
    }
}
