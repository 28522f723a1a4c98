/*
 * Builds Directions API request URLs, parses the reply into Route, Leg and step data, draws the
 * routes and totals the selected one. parseBody runs through BaseResponse.parseResponse, replaces
 * routes and selects the first route. drawRoutes and the total getters then read selectedRoute, so
 * changing it changes both the highlight and the totals.
 */
package app.api.model;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mideto.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.map.MapHolder;

// Data for the whole collection of routes from a Trip Planner query
public final class TripPlannerResponse extends BaseResponse {

    public static final int SELECTED_COLOR = Color.parseColor("#05b1fb");

    public ArrayList<Route> routes;
    public Route selectedRoute;

    public TripPlannerResponse() {
        this.messageResIds = new int[] {
            R.string.trip_planner_success, R.string.trip_planner_loading,
            R.string.trip_planner_no_data, R.string.trip_planner_invalid
        };
        this.routes = new ArrayList<>(3);
        this.selectedRoute = null;
    }

    public TripPlannerResponse(String json) {
        this();
        this.parseResponse(json);
    }

    // Build the URL to send to the Directions API
    public static String buildDirectionsUrl(List<LatLng> waypoints, ArrayList<Boolean> interpolation, boolean alternatives, boolean optimizeWaypoints, boolean avoidTolls, boolean avoidHighways, boolean avoidFerries, String apiKey) {
        // Fewer than two points gives null rather than a URL.
        if (waypoints.size() < 2) return null;
        // At most 25 points are used: with 30, the destination is point 24 and points 25 to 29 are
        // dropped.
        final int count = Math.min(waypoints.size(), 25);
        final LatLng origin = waypoints.get(0);
        final LatLng destination = waypoints.get(count - 1);
        final ArrayList<String> parts = new ArrayList<>();

        for (int i = 1; i < count - 1; ++i) {
            final LatLng waypoint = waypoints.get(i);
            // interpolation is indexed like waypoints: true makes a stop, and false adds the
            // "via:" prefix for a pass-through point. Locale.US keeps a dot as the decimal
            // separator.
            parts.add(String.format(
                    Locale.US,
                    interpolation.get(i) ? "%.4f,%.4f" : "via:%.4f,%.4f",
                    waypoint.latitude,
                    waypoint.longitude));
        }

        final String avoid;

        if (avoidTolls || avoidHighways || avoidFerries) {
            final ArrayList<String> warningIds = new ArrayList<>();
            if (avoidTolls) warningIds.add("tolls");
            if (avoidHighways) warningIds.add("highways");
            if (avoidFerries) warningIds.add("ferries");
            // "%7C" is the URL-encoded "|", so tolls and ferries give "&avoid=tolls%7Cferries".
            avoid = "&avoid=" + TextUtils.join("%7C", warningIds);
        }
        else {
            avoid = "";
        }

        // The waypoints parameter is left out only for exactly two points; otherwise it starts
        // with optimize:true or optimize:false. %b prints alternatives the same way, and the key
        // is inserted as given.
        return String.format(
                Locale.ENGLISH,
                "https://maps.googleapis.com/maps/api/directions/json?origin=%.6f,%.6f&destination=%.6f,%.6f%s%s&sensor=false&mode=driving&alternatives=%b&key=%s",
                origin.latitude,
                origin.longitude,
                destination.latitude,
                destination.longitude,
                waypoints.size() == 2 ? "" : "&waypoints=optimize:" + optimizeWaypoints + "%7C" + TextUtils.join("%7C", parts),
                avoid,
                alternatives,
                apiKey);
    }

    public final void drawRoutes(MapHolder map) {
        // Show the available routes, the selected one highlighted
        for (Route route : this.routes) {
            // Route does not override equals, so this is an identity match with selectedRoute.
            int color = route.equals(this.selectedRoute) ? SELECTED_COLOR : Color.GRAY;
            int zIndex = route.equals(this.selectedRoute) ? 1 : 0;
            ArrayList<LatLng> points = new ArrayList<>(1024);
            // Each call passes one new PolylineOptions per route to map.addPolyline and empties
            // each leg's polylines list; nothing here removes lines drawn before.
            for (Leg leg : route.legs) leg.polylines.clear();
            points.clear();
            // decodePolyline needs a non-null string, and overviewPolyline stays null when the
            // route had no overview_polyline.
            decodePolyline(route.overviewPolyline, points);

            // zIndex 1 puts the highlighted route above the gray ones; clickable lets a tap be
            // matched back to its route.
            final PolylineOptions options = new PolylineOptions()
                    .addAll(points)
                    .color(color)
                    .zIndex(zIndex)
                    .geodesic(true)
                    .clickable(true);
            map.addPolyline(options);
        }
    }

    @Override
    public final void parseBody(JSONObject json) throws JSONException {
        // Routes are collected locally and assigned at the end, so a JSONException partway through
        // leaves the previous routes and selection in place.
        final ArrayList<Route> rs = new ArrayList<>();
        final JSONArray jRoutes = json.getJSONArray("routes");
        for (int i = 0; i < jRoutes.length(); ++i) {
            final JSONObject jRoute = jRoutes.getJSONObject(i);
            final Route route = new Route();

            // Get route bounds
            if (jRoute.has("bounds")) {
                final JSONObject jBounds = jRoute.getJSONObject("bounds");
                final JSONObject ne = jBounds.getJSONObject("northeast");
                final JSONObject sw = jBounds.getJSONObject("southwest");

                try {
                    // LatLngBounds throws IllegalArgumentException when the southwest latitude is
                    // above the northeast one; the catch leaves bounds null.
                    route.bounds = new LatLngBounds(new LatLng(sw.getDouble("lat"), sw.getDouble("lng")), new LatLng(ne.getDouble("lat"), ne.getDouble("lng")));
                }
                catch (IllegalArgumentException e) {
                }
            }

            // Get route polyline
            if (jRoute.has("overview_polyline")) {
                route.overviewPolyline = jRoute.getJSONObject("overview_polyline").getString("points");
            }

            // Parse any warnings
            if (jRoute.has("warnings")) {
                final String message = jRoute.getString("warnings");
            }

            // Get waypoint order
            if (jRoute.has("waypoint_order")) {
                // Indexes of the intermediate waypoints, in the order the service chose.
                final JSONArray array = jRoute.getJSONArray("waypoint_order");
                for (int j = 0; j < array.length(); ++j) {
                    route.waypointOrder.add(array.getInt(j));
                }
            }

            // Get legs
            final JSONArray jLegs = jRoute.getJSONArray("legs");
            for (int j = 0; j < jLegs.length(); ++j) {
                final JSONObject jLeg = jLegs.getJSONObject(j);

                // Get leg details
                final int distanceMeters = jLeg.getJSONObject("distance").getInt("value");
                final int durationSeconds = jLeg.getJSONObject("duration").getInt("value");
                final String startAddress = jLeg.getString("start_address");
                final Leg leg = new Leg(
                        distanceMeters,
                        durationSeconds,
                        jLeg.getJSONObject("start_location").getDouble("lat"),
                        jLeg.getJSONObject("start_location").getDouble("lng"));

                // Get steps
                final JSONArray jSteps = jLeg.getJSONArray("steps");
                for (int k = 0; k < jSteps.length(); ++k) {
                    final JSONObject jStep = jSteps.getJSONObject(k);
                    final JSONObject jPolyline = jStep.getJSONObject("polyline");
                    final JSONObject jStartLocation = jStep.getJSONObject("start_location");

                    // Save this step
                    leg.stepStarts.add(new LatLng(
                            jStartLocation.getDouble("lat"),
                            jStartLocation.getDouble("lng")));
                    // Both lists are filled in the same loop, so index k of stepStarts and of
                    // stepPolylines describes the same step.
                    leg.stepPolylines.add(jPolyline.getString("points"));
                }

                // Save this leg
                route.legs.add(leg);
            }

            // Save this route
            rs.add(route);
        }

        // Save routes
        this.routes = rs;
        // An empty "routes" array leaves no selection, and both totals become 0.
        this.selectedRoute = rs.size() > 0 ? rs.get(0) : null;
    }

    // Decode a Google Maps encoded polyline into a list of LatLng objects
    public static void decodePolyline(String encoded, ArrayList<LatLng> out) {
        int len = encoded.length();
        int result, shift, chunk, index = 0, lat = 0, lng = 0;

        while (index < len) {
            for (result = 0, shift = 0; ; shift += 5) {
                chunk = (int)encoded.charAt(index++) - 63;
                result |= (chunk & 0x1f) << shift;
                if (chunk < 0x20) break;
            }
            lat += (result & 1) != 0 ? ~(result >> 1) : result >> 1;

            for (result = 0, shift = 0; ; shift += 5) {
                chunk = (int)encoded.charAt(index++) - 63;
                result |= (chunk & 0x1f) << shift;
                if (chunk < 0x20) break;
            }
            lng += (result & 1) != 0 ? ~(result >> 1) : result >> 1;

            out.add(new LatLng(lat / 1e5, lng / 1e5));
        }
    }

    public final int getTotalDistance() {
        int sum = 0;

        if (this.selectedRoute != null)
            for (Leg leg : this.selectedRoute.legs)
                sum += leg.distanceMeters;

        return sum;
    }

    public final int getTotalDuration() {
        int sum = 0;

        if (this.selectedRoute != null)
            for (Leg leg : this.selectedRoute.legs)
                sum += leg.durationSeconds;

        return sum;
    }
}
