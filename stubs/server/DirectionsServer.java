// Stand-in for the Google Directions web service (maps.googleapis.com/maps/api/directions/json): a
// small working replacement served by LocalServer, reached through LocalRouting.
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Computes one driving route through the points it is sent (origin, waypoints, destination), in the
 * JSON of the Directions API as TripPlannerResponse reads it. The road between two points is taken
 * as the great circle, lengthened by a road factor of 1.25 (1.35 with avoid=tolls or ferries, 1.3
 * with only highways avoided), driven at 90 km/h, or at 60 km/h with avoid=highways. Every
 * stopover waypoint starts a new leg; "via:" waypoints only bend the leg. With
 * waypoints=optimize:true the stopovers are put in the order of the shortest route (every order
 * tried for up to 8 of them, else nearest neighbour) and that order is returned as waypoint_order.
 * The overview polyline and each step's polyline follow the great circle, encoded in Google's
 * polyline format. No route (ZERO_RESULTS) when a road part is longer than 5000 km; INVALID_REQUEST
 * without origin and destination. The key is not checked.
 */
public final class DirectionsServer {
    static final double EARTH_RADIUS_M = 6371008.8;
    static final double MAX_PART_M = 5000000;

    private DirectionsServer() {}

    static void register() {
        LocalServer.register("/maps.googleapis.com/maps/api/directions/", exchange -> {
            LocalServer.body(exchange);
            String json;
            try {
                json = route(LocalServer.query(exchange)).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            LocalServer.send(exchange, 200, "application/json; charset=UTF-8", json);
        });
    }

    /** A point of the request; a "via:" point is passed through without a stop. */
    static final class Point {
        final double lat, lng;
        final boolean via;

        Point(String text) {
            via = text.startsWith("via:");
            String[] ll = (via ? text.substring(4) : text).split(",");
            lat = Double.parseDouble(ll[0].trim());
            lng = Double.parseDouble(ll[1].trim());
        }
    }

    static JSONObject route(Map<String, String> q) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("routes", new JSONArray());
        Point origin, destination;
        List<Point> waypoints = new ArrayList<>();
        boolean optimize = false;
        try {
            origin = new Point(q.get("origin"));
            destination = new Point(q.get("destination"));
            String w = q.get("waypoints");
            if (w != null && !w.isEmpty()) {
                List<String> parts = new ArrayList<>(Arrays.asList(w.split("\\|")));
                if (parts.get(0).startsWith("optimize:")) optimize = Boolean.parseBoolean(parts.remove(0).substring(9));
                for (String p : parts) waypoints.add(new Point(p));
            }
        } catch (RuntimeException e) {
            // Any origin, destination or waypoint that is not a lat,lng pair ends up here as
            // INVALID_REQUEST. The real service also geocodes addresses and place IDs. It also
            // answers MAX_WAYPOINTS_EXCEEDED above its waypoint limit, which nothing here checks.
            return out.put("status", "INVALID_REQUEST").put("error_message", "origin and destination are required");
        }
        List<String> avoid = Arrays.asList(q.getOrDefault("avoid", "").split("\\|"));
        boolean highways = avoid.contains("highways");
        double factor = avoid.contains("tolls") || avoid.contains("ferries") ? 1.35 : highways ? 1.3 : 1.25;
        // The mode parameter is never read, so every route is a driving route, unlike the real
        // service, which also plans walking, bicycling and transit routes.
        double speed = (highways ? 60 : 90) / 3.6;

        int[] order = new int[waypoints.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        if (optimize) order = bestOrder(origin, waypoints, destination);

        List<Point> path = new ArrayList<>();
        path.add(origin);
        for (int i : order) path.add(waypoints.get(i));
        path.add(destination);
        for (int i = 1; i < path.size(); i++) {
            if (distance(path.get(i - 1), path.get(i)) > MAX_PART_M) return out.put("status", "ZERO_RESULTS");
        }

        JSONArray legs = new JSONArray();
        List<double[]> overview = new ArrayList<>();
        JSONObject leg = null;
        JSONArray steps = null;
        double legMeters = 0;
        for (int i = 1; i < path.size(); i++) {
            Point a = path.get(i - 1), b = path.get(i);
            if (leg == null) {
                leg = new JSONObject().put("start_address", address(a)).put("start_location", location(a));
                steps = new JSONArray();
                legMeters = 0;
            }
            List<double[]> line = greatCircle(a, b);
            if (overview.isEmpty()) overview.add(line.get(0));
            overview.addAll(line.subList(1, line.size()));
            double meters = distance(a, b) * factor;
            legMeters += meters;
            // Steps here have no html_instructions or travel_mode, both of which real Directions
            // steps include.
            steps.put(new JSONObject()
                    .put("start_location", location(a)).put("end_location", location(b))
                    .put("distance", value(meters)).put("duration", value(meters / speed))
                    .put("polyline", new JSONObject().put("points", encode(line))));
            if (!b.via || i == path.size() - 1) {
                leg.put("end_address", address(b)).put("end_location", location(b))
                        .put("distance", value(legMeters)).put("duration", value(legMeters / speed))
                        .put("steps", steps).put("via_waypoint", new JSONArray());
                legs.put(leg);
                leg = null;
            }
        }

        double north = -90, south = 90, east = -180, west = 180;
        for (double[] p : overview) {
            north = Math.max(north, p[0]);
            south = Math.min(south, p[0]);
            east = Math.max(east, p[1]);
            west = Math.min(west, p[1]);
        }
        JSONArray waypointOrder = new JSONArray();
        for (int i : order) waypointOrder.put(i);
        // summary is a fixed text here, while the real service names the main roads of the route.
        JSONObject route = new JSONObject()
                .put("bounds", new JSONObject()
                        .put("northeast", new JSONObject().put("lat", north).put("lng", east))
                        .put("southwest", new JSONObject().put("lat", south).put("lng", west)))
                .put("legs", legs)
                .put("overview_polyline", new JSONObject().put("points", encode(overview)))
                .put("summary", "Local route")
                .put("warnings", new JSONArray())
                .put("waypoint_order", waypointOrder);
        out.put("routes", new JSONArray().put(route));
        return out.put("status", "OK");
    }

    /** The order of the waypoints that makes the shortest route from origin to destination. */
    static int[] bestOrder(Point origin, List<Point> waypoints, Point destination) {
        int n = waypoints.size();
        int[] current = new int[n];
        for (int i = 0; i < n; i++) current[i] = i;
        if (n <= 8) {
            int[] best = current.clone();
            double bestLength = length(origin, waypoints, best, destination);
            while (nextPermutation(current)) {
                double l = length(origin, waypoints, current, destination);
                if (l < bestLength - 1e-6) {
                    bestLength = l;
                    best = current.clone();
                }
            }
            return best;
        }
        boolean[] used = new boolean[n];
        Point at = origin;
        for (int k = 0; k < n; k++) {
            int next = -1;
            for (int i = 0; i < n; i++) {
                if (!used[i] && (next < 0 || distance(at, waypoints.get(i)) < distance(at, waypoints.get(next)))) next = i;
            }
            used[next] = true;
            current[k] = next;
            at = waypoints.get(next);
        }
        return current;
    }

    static double length(Point origin, List<Point> waypoints, int[] order, Point destination) {
        double sum = 0;
        Point at = origin;
        for (int i : order) {
            sum += distance(at, waypoints.get(i));
            at = waypoints.get(i);
        }
        return sum + distance(at, destination);
    }

    static boolean nextPermutation(int[] a) {
        int i = a.length - 2;
        while (i >= 0 && a[i] >= a[i + 1]) i--;
        if (i < 0) return false;
        int j = a.length - 1;
        while (a[j] <= a[i]) j--;
        int t = a[i]; a[i] = a[j]; a[j] = t;
        for (int l = i + 1, r = a.length - 1; l < r; l++, r--) {
            t = a[l]; a[l] = a[r]; a[r] = t;
        }
        return true;
    }

    /** Great-circle distance in meters. */
    static double distance(Point a, Point b) {
        double p1 = Math.toRadians(a.lat), p2 = Math.toRadians(b.lat);
        double dp = p2 - p1, dl = Math.toRadians(b.lng - a.lng);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Points along the great circle from a to b, about one every 10 km (at least the two ends). */
    static List<double[]> greatCircle(Point a, Point b) {
        double d = distance(a, b) / EARTH_RADIUS_M;
        int n = Math.max(1, (int) Math.ceil(d * EARTH_RADIUS_M / 10000));
        double p1 = Math.toRadians(a.lat), l1 = Math.toRadians(a.lng), p2 = Math.toRadians(b.lat), l2 = Math.toRadians(b.lng);
        List<double[]> line = new ArrayList<>(n + 1);
        for (int i = 0; i <= n; i++) {
            double f = (double) i / n;
            if (d < 1e-12) {
                line.add(new double[] {a.lat, a.lng});
                continue;
            }
            double s1 = Math.sin((1 - f) * d) / Math.sin(d), s2 = Math.sin(f * d) / Math.sin(d);
            double x = s1 * Math.cos(p1) * Math.cos(l1) + s2 * Math.cos(p2) * Math.cos(l2);
            double y = s1 * Math.cos(p1) * Math.sin(l1) + s2 * Math.cos(p2) * Math.sin(l2);
            double z = s1 * Math.sin(p1) + s2 * Math.sin(p2);
            line.add(new double[] {Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y))), Math.toDegrees(Math.atan2(y, x))});
        }
        return line;
    }

    /** Google's encoded polyline format (1e-5 degrees, zig-zag, 5-bit chunks + 63). */
    static String encode(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    static JSONObject location(Point p) throws JSONException {
        return new JSONObject().put("lat", p.lat).put("lng", p.lng);
    }

    static String address(Point p) {
        // Addresses are the coordinates to four decimals, not the reverse-geocoded street
        // addresses the real service returns.
        return String.format(java.util.Locale.US, "%.4f, %.4f", p.lat, p.lng);
    }

    static JSONObject value(double v) throws JSONException {
        long r = Math.round(v);
        // text is just the rounded number of meters or seconds, whereas the real service gives
        // readable text such as a distance in km or a duration in minutes.
        return new JSONObject().put("value", r).put("text", String.valueOf(r));
    }
}
