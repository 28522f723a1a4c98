/*
 * Implemented by RouteCallback, which forwards each line to a route task.
 */
package app.map;

import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Receives the route lines TripPlannerResponse.drawRoutes builds, one call per route.
 */
public interface MapHolder {
    void addPolyline(PolylineOptions options);
}
