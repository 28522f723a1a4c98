/*
 * One alternative route: its legs, waypoint order, bounds and encoded overview line.
 * findNearestLeg matches a map point to the leg whose start lies nearest.
 */
package app.api.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

// Data for a single route
public final class Route {
    public final ArrayList<Leg> legs;
    public final ArrayList<Integer> waypointOrder;
    public LatLngBounds bounds;
    public String overviewPolyline;

    public Route() {
        this.legs = new ArrayList<>();
        this.waypointOrder = new ArrayList<>();
        this.bounds = null;
        this.overviewPolyline = null;
    }

    // Returns the leg whose start is closest, within 5 miles
    public final Leg findNearestLeg(LatLng latLng) {
        float[] result = new float[1];
        Leg leg = null;
        float distance = 8046.6997f;
        for (Leg l : this.legs) {
            Location.distanceBetween(latLng.latitude, latLng.longitude, l.startLocation.latitude, l.startLocation.longitude, result);
            // distanceBetween writes meters to result[0]. The strict comparison keeps the earlier
            // leg on a tie, and null comes back when there are no legs or none is within the
            // limit.
            if (result[0] < distance) {
                leg = l;
                distance = result[0];
            }
        }

        return leg;
    }
}
