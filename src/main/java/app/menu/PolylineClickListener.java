/*
 * Highlights the route whose line was tapped. It first searches for the route that has a leg
 * holding the clicked polyline. It then recolors every line of every route: the found route in
 * SELECTED_COLOR at z-index 1, all others gray at z-index 0. If no leg holds the polyline,
 * targetRoute stays null and every route turns gray.
 */
package app.menu;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;
import com.mideto.android.DirectionsActivity;

import app.api.model.Leg;
import app.api.model.Route;
import app.api.model.TripPlannerResponse;

import java.util.Iterator;

public final class PolylineClickListener implements GoogleMap.OnPolylineClickListener {

    public final DirectionsActivity activity;

    public PolylineClickListener(DirectionsActivity directionsActivity) {
        this.activity = directionsActivity;
    }

    @Override
    public void onPolylineClick(Polyline polyline) {
        TripPlannerResponse calc = activity.directionsCalculator;
        Iterator<Route> routeIterator = calc.routes.iterator();
        
        // find the route owning the clicked polyline
        Route targetRoute = null;
        // The labeled loop lets a route whose legs are exhausted move on to the next route. The
        // first route with a matching leg wins.
        search:
        while (true) {
            if (!routeIterator.hasNext()) {
                targetRoute = null;
                break;
            }

            Route route = routeIterator.next();
            Iterator<Leg> legIterator = route.legs.iterator();
            // Legs are checked one by one. next() is called only after hasNext() confirms another
            // leg, so a route without legs is skipped.
            do {
                if (!legIterator.hasNext()) {
                    continue search;
                }
            } while (!legIterator.next().polylines.contains(polyline));

            targetRoute = route;
            break;
        }

        for (Route route : calc.routes) {
            int color = route.equals(targetRoute) ? TripPlannerResponse.SELECTED_COLOR : Color.GRAY;
            // The higher z-index draws the selected route above any overlapping gray lines.
            int zIndex = route.equals(targetRoute) ? 1 : 0;
            
            Iterator<Leg> legIterator = route.legs.iterator();
            while (legIterator.hasNext()) {
                Leg leg = legIterator.next();
                Iterator<Polyline> polylineIterator = leg.polylines.iterator();
                while (polylineIterator.hasNext()) {
                    Polyline poly = polylineIterator.next();
                    poly.setColor(color);
                    poly.setZIndex(zIndex);
                }
            }
        }
    }

}
