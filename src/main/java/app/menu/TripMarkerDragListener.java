/*
 * Updates a trip stop when the drag of its map marker ends; only the drag end is handled. The
 * matching stop takes the marker's new coordinates and its address gets a " (?)" suffix. The trip
 * list is refreshed, and directions are fetched again for lettered stops when auto refresh is on.
 * A new address lookup then starts for the stop.
 */
package app.menu;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mideto.android.TripPlannerActivity;

import app.data.MapPlace;

public final class TripMarkerDragListener implements GoogleMap.OnMarkerDragListener {

    public final TripPlannerActivity activity;

    public TripMarkerDragListener(TripPlannerActivity tripActivity) {
        this.activity = tripActivity;
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // Only the first stop whose marker equals the dragged one is updated. A marker that
        // belongs to no stop changes nothing.
        for (MapPlace mapPlace : activity.trip.stops) {
            
            if (marker.equals(mapPlace.marker)) {
                LatLng position = marker.getPosition();
                mapPlace.lat = position.latitude;
                mapPlace.lng = position.longitude;
                // mark the address as unconfirmed until it is looked up again
                if (!mapPlace.address.endsWith(" (?)")) {
                    mapPlace.address = mapPlace.address + " (?)";
                    mapPlace.refreshMarker();
                }
                activity.trip.notifyDataSetChanged();
                if (activity.autoRefresh && mapPlace.isLettered()) {
                    activity.fetchDirections(false);
                }

                mapPlace.lookupAddress(activity.self);
                return;
            }
        }
    }
}
