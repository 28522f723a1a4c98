/*
 * Takes over the my-location button on the directions map so that a click refits the camera to the
 * bounds the activity holds, rather than using the default behaviour.
 */
package app.menu;

import com.google.android.gms.maps.GoogleMap;
import com.mideto.android.DirectionsActivity;

public final class DirectionsMyLocationClickListener implements GoogleMap.OnMyLocationButtonClickListener {

    public final DirectionsActivity activity;

    public DirectionsMyLocationClickListener(DirectionsActivity directionsActivity) {
        this.activity = directionsActivity;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        activity.fitBounds(activity.bounds);
        // Returning true consumes the click, so the map does not jump to the user. It fits the
        // route bounds instead.
        return true;
    }
}
