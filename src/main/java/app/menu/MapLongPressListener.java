/*
 * Turns a long press on the map into a new trip stop: while the activity's trip adapter is
 * enabled, it builds a place at the pressed coordinate, adds it through the activity, then
 * resolves its address.
 */
package app.menu;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.mideto.android.TripPlannerActivity;

import app.data.MapPlace;

public final class MapLongPressListener implements GoogleMap.OnMapLongClickListener {
    
    // Class Members...
    public final TripPlannerActivity activity;     // Parent activity reference
    
// *********************************************************************************************************
// Public Methods
// *********************************************************************************************************
    public MapLongPressListener(@NonNull TripPlannerActivity activity) { this.activity = activity; }
    
    // Implement interface contract
    @Override
    public void onMapLongClick(@NonNull LatLng latLng) {
        final TripPlannerAdapter adapter = activity.trip;
        
        // New stops are only added while the planner is enabled
        if(adapter.enabled) {
            // The first argument is the current stop count, so with 3 stops the new place gets 3,
            // one past the last index; title and address start empty.
            final MapPlace item = new MapPlace(adapter.stops.size(), "", "", latLng.latitude, latLng.longitude);
            activity.addStop(item, false);
            // The address lookup starts only after the stop has been added, using the activity's
            // context.
            item.lookupAddress(activity.context);
        }
    }   // end onMapLongClick()
}
