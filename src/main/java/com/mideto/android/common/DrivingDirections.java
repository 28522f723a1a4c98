/*
 * Fetches driving routes from the Directions web service, parses the JSON reply into routes made
 * of legs and steps, and draws them on a map. A caller builds a request with getURL, fetches it
 * with getJSONFromUrl, and hands the text to parseJSON, which replaces the route list and selects
 * the first route as current. drawAllRoutes decodes encoded polylines into PolylineOptions and
 * passes each to the listener. drawPolylineOptions adds options to a map and records each
 * resulting Polyline in the legs that own those options, so highlightPolyline can map a tapped
 * line back to its route. Distance, duration, bounds and optimization queries read the current
 * route.
 */
package com.mideto.android.common;

import android.graphics.Color;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class DrivingDirections implements Parcelable {
   protected static final String TAG = "DrivingDirections";
   /**
    * Highlight colour for the selected route; every other route is drawn gray.
    */
   protected static final int LTBLUE = Color.parseColor("#05b1fb");
   /**
    * Holds "OK" after a successful parse, otherwise the JSON error message or the text given to
    * clear; isFailure is decided from it.
    */
   protected String status = null; // Summary of status
   /**
    * Replaced as a whole by parseJSON; the Polyline objects held by its legs are how drawn map
    * lines are linked back to routes.
    */
   protected ArrayList<RouteData> routes = new ArrayList<RouteData>(3);
   /**
    * The selected route, either null or an element of routes; the per-route getters return 0 or
    * null while it is null.
    */
   protected RouteData current = null;

   public static final float LOCATION_ACCURACY = 8046.6997F; // about five miles in meters

   public DrivingDirections() {
   }

   /**
    * Only the selected route index is stored in the parcel, and routes are still empty here, so
    * setRouteIndex leaves current null until directions are parsed again.
    */
   public DrivingDirections(Parcel in) {
      this();

      int index = in.readInt();
      setRouteIndex(index);
   }

   /**
    * Empties every leg's polyline lists before dropping the routes, and stores msg as the status,
    * so isFailure is true unless msg is exactly "OK".
    */
   public void clear(String msg) {
      for (RouteData route : routes) {
         for (RouteLegs leg : route.legs) {
            leg.polylines.clear();
            leg.polyline_options.clear();
            leg.polylines_lat_lng.clear();
            leg.encoded_polylines.clear();
         }
      }
      status = msg;
      current = null;
      routes.clear();
   }

   /**
    * An out-of-range index, which includes any index while routes is empty, deselects instead of
    * throwing.
    */
   public void setRouteIndex(int index) {
      current = (index >= 0 && index < routes.size()) ?
            routes.get(index) : null;
   }

   /**
    * Linear search by equals; returns 0 both for the first route and when nothing is selected, so
    * callers cannot tell those cases apart.
    */
   public int getRouteIndex() {
      int index = 0;
      for (RouteData route : routes) {
         if (route.equals(current))
            return index;
         index++;
      }
      return 0;
   }

   public int getDistance() {
      return current != null ? current.getDistance() : 0;
   }

   public int getDuration() {
      return current != null ? current.getDuration() : 0;
   }

   /**
    * Uses the leg whose start location is nearest to latlng within LOCATION_ACCURACY, and returns
    * 0 when no leg starts that close.
    */
   public int getLegDistance(LatLng latlng) {
      if (current != null) {
         RouteLegs leg = current.getClosestLeg(latlng, LOCATION_ACCURACY);
         if (leg != null)
            return leg.distance;
      }
      return 0;
   }

   public int getLegDuration(LatLng latlng) {
      if (current != null) {
         RouteLegs leg = current.getClosestLeg(latlng, LOCATION_ACCURACY);
         if (leg != null)
            return leg.duration;
      }
      return 0;
   }

   /**
    * Builds the stop sequence as letters: A is the origin, each reordered intermediate becomes 'B'
    * plus its input index, and on a one-way trip the destination letter follows. For
    * waypoint_order [1, 0] one-way it yields "A  C  B  D". Returns null when the order is the
    * identity, when it is empty, or when no route is selected.
    */
   public String getOptimizationResults(boolean round_trip) {
      String result = "";
      boolean optimal = true;

      if (current != null && current.waypoint_order != null) {
         result = "A";
         for (int i = 0; i < current.waypoint_order.size(); i++)
         {
            result += String.format(Locale.US, "  %c", current.waypoint_order.get(i) + 'B');
            optimal &= current.waypoint_order.get(i) == i;
         }
         if (!round_trip)
            result += String.format(Locale.US, "  %c", current.waypoint_order.size() + 'B');
      }
      return optimal ? null : result;
   }

   public ArrayList<Integer> getOptimizationWaypoints() {
      return current != null ? current.waypoint_order : null;
   }

   public String getStatus() {
      return (status != null ? status : "");
   }

   /**
    * Any status other than exactly "OK", including null, counts as failure.
    */
   public boolean isFailure() {
      return !"OK".equals(status);
   }

   public boolean isSuccess() {
      return !isFailure();
   }

   /**
    * Builds a driving request URL from the first point as origin and uses at most 25 points; fewer
    * than two points gives null. stopovers is indexed in parallel with waypoints and needs an
    * entry for every intermediate index used.
    */
   public static String getURL(List<LatLng> waypoints, List<Boolean> stopovers, boolean alternatives,
                               boolean optimization, boolean avoid_tolls, boolean avoid_highways,
                               boolean avoid_ferries, String api_key) {
      String result = null;

      if (waypoints.size() < 2)
         return null; // minimum waypoints from app side

      // Calculate last waypoint (may not be last one in list)
      int last = Math.min(waypoints.size(), 25) - 1; // Limited to 25 waypoints

      // Calculate origin & destination
      LatLng loc_org = waypoints.get(0); // origin
      // With 30 points, last is 24, so point 24 becomes the destination, points 1 to 23 are
      // intermediates, and points 25 to 29 are dropped.
      LatLng loc_end = waypoints.get(last); // destination

      // Calculate waypoints
      List<String> location_dst = new ArrayList<>();

      // Set each destination with via if only passing through, use just lat,lng if stopping
      for (int i = 1; i < last; i++) {
         boolean is_stopping = stopovers.get(i);
         // Stopping points are sent as bare coordinates and pass-through points get the via:
         // prefix; intermediates use four decimals, while origin and destination use six.
         String dst = String.format(Locale.US, is_stopping ? "%.4f,%.4f" : "via:%.4f,%.4f",
               waypoints.get(i).latitude, waypoints.get(i).longitude);
         location_dst.add(dst);
      }

      // Create avoid options
      String strAvoid = "";
      // "%7C" is the percent-encoded pipe that separates list items, giving for example
      // "&avoid=tolls%7Cferries".
      if (avoid_tolls || avoid_highways || avoid_ferries) {
         List<String> avoid = new ArrayList<>();

         if (avoid_tolls)
            avoid.add("tolls");
         if (avoid_highways)
            avoid.add("highways");
         if (avoid_ferries)
            avoid.add("ferries");

         // Advanced URL encoding
         strAvoid = "&avoid=" + TextUtils.join("%7C", avoid);
      }
      // Create the URL
      result = String.format(Locale.ENGLISH, "https://maps.googleapis.com/maps/api/" +
                  "directions/json?origin=%.6f,%.6f&destination=%.6f,%.6f%s%s&sensor=false&" +
                  "mode=driving&alternatives=%b&key=%s",
            loc_org.latitude, loc_org.longitude, loc_end.latitude, loc_end.longitude,
            (waypoints.size() == 2 ? "" : "&waypoints=optimize:" + optimization +
                  // Advanced URL encoding
                  "%7C" + TextUtils.join("%7C", location_dst)),
            strAvoid, alternatives, api_key );
      // Log the URL without the API key
      Log.d(TAG, "URL:" + result.substring(0, result.indexOf("&key=")));

      return result;
   }

   /**
    * Parses into a fresh list, so routes and current change only when the whole reply parses. Any
    * JSONException, such as a missing "legs", "steps" or "status" key, sets status to the
    * exception message and drops all routes. On success the first route becomes current.
    */
   public void parseJSON(String json) {
      ArrayList<RouteData> new_routes = new ArrayList<RouteData>();

      try {
         JSONObject json_dict = new JSONObject(json);

         // Check for "routes" key in JSON object
         JSONArray json_routes = json_dict.getJSONArray("routes");
         for (int r = 0; r < json_routes.length(); r++) {
            JSONObject json_route = json_routes.getJSONObject(r);
            RouteData route = new RouteData();

            // key name: bounds
            if (json_route.has("bounds")) {
               JSONObject json_bounds = json_route.getJSONObject("bounds");
               JSONObject json_northeast = json_bounds.getJSONObject("northeast");
               JSONObject json_southwest = json_bounds.getJSONObject("southwest");
               try {
                  // LatLngBounds takes the southwest corner first; an IllegalArgumentException
                  // leaves the route with null bounds, and getRouteBounds then returns null.
                  route.bounds = new LatLngBounds(
                        new LatLng(json_southwest.getDouble("lat"), json_southwest.getDouble("lng")),
                        new LatLng(json_northeast.getDouble("lat"), json_northeast.getDouble("lng"))
                        );
               } catch (IllegalArgumentException ex) {
                  // Ignore invalid bounds
               }
            }

            // key name: overview_polyline
            if (json_route.has("overview_polyline")) {
               JSONObject json_overview = json_route.getJSONObject("overview_polyline");
               route.encoded_overview = json_overview.getString("points");
            }

            // key name: warnings
            if (json_route.has("warnings"))
                route.warnings = json_route.getString("warnings");

            // key name: waypoint_order
            if (json_route.has("waypoint_order")) {
               // Entries are input indexes of the intermediate points in the service's chosen
               // order; getOptimizationResults turns them into letters.
               JSONArray json_order = json_route.getJSONArray("waypoint_order");
               // Iterate over waypoint order
               for (int o = 0; o < json_order.length(); o++)
                  route.waypoint_order.add(json_order.getInt(o));
            }

            // key name: legs
            JSONArray json_legs = json_route.getJSONArray("legs");
            // Iterate over all legs
            for (int l = 0; l < json_legs.length(); l++) {
               JSONObject json_leg = json_legs.getJSONObject(l);
               // Create the RouteLegs object and save distance, duration, and location
               RouteLegs leg = new RouteLegs(json_leg.getJSONObject("distance").getInt("value"),
                     json_leg.getJSONObject("duration").getInt("value"),
                     json_leg.getString("start_address"),
                     json_leg.getJSONObject("start_location").getDouble("lat"),
                     json_leg.getJSONObject("start_location").getDouble("lng") );
               // Each step adds one start point and one encoded polyline, so polylines_lat_lng and
               // encoded_polylines stay parallel by step.
               JSONArray json_steps = json_leg.getJSONArray("steps");
               // Iterate over all steps
               for (int s = 0; s < json_steps.length(); s++) {
                  JSONObject json_step = json_steps.getJSONObject(s);
                  JSONObject json_line = json_step.getJSONObject("polyline");
                  JSONObject json_start = json_step.getJSONObject("start_location");
                  // Create polyline lat/lng list
                  leg.polylines_lat_lng.add(new LatLng(json_start.getDouble("lat"), json_start.getDouble("lng")));
                  // Create encoded polyline list
                  leg.encoded_polylines.add(json_line.getString("points"));
               }

               route.legs.add(leg);
            }
            // Add route to list
            new_routes.add(route);
         }

         // Get status and copy routes on success
         status = json_dict.getString("status");
         routes = new_routes;
         // A reply with status "OK" but no routes leaves current null.
         current = routes.size() > 0 ? routes.get(0) : null;
      } catch (JSONException ex) {
         // Failure, clear routes
         status = ex.getMessage();
         routes.clear();
         current = null;
      }
      Log.d(TAG, "Status: " + status);
   }

   /**
    * One leg of a route; polyline_options and polylines are filled by drawRoute and
    * drawPolylineOptions and emptied on each redraw or clear.
    */
   private class RouteLegs {
      public int distance;
      public int duration;
      public String address;
      public LatLng location;
      public ArrayList<Polyline> polylines = new ArrayList<Polyline>();
      public ArrayList<PolylineOptions> polyline_options = new ArrayList<PolylineOptions>();
      public ArrayList<LatLng> polylines_lat_lng = new ArrayList<LatLng>();
      public ArrayList<String> encoded_polylines = new ArrayList<String>();

      public RouteLegs(int aDistance, int aDuration, String str, double lat, double lng) {
         distance = aDistance;
         duration = aDuration;
         address = str;
         location = new LatLng(lat, lng);
      }
   }

   private class RouteData {
      public ArrayList<RouteLegs> legs = new ArrayList<RouteLegs>();
      public LatLngBounds bounds = null;
      public String encoded_overview = null;
      public String warnings = null;
      public ArrayList<Integer> waypoint_order = new ArrayList<Integer>();

      /**
       * Sums the per-leg integers; a route without legs gives 0.
       */
      public int getDistance() {
         int dist = 0;
         for (RouteLegs leg : legs)
            dist += leg.distance;
         return dist;
      }

      public int getDuration() {
         int duration = 0;
         for (RouteLegs leg : legs)
            duration += leg.duration;
         return duration;
      }

      /**
       * Lowers accuracy to each closer distance it finds, so it returns the leg whose start is
       * nearest to latlng and strictly within the initial accuracy; ties keep the earlier leg, and
       * null means no leg start was close enough.
       */
      public RouteLegs getClosestLeg(LatLng latlng, float accuracy) {
         RouteLegs leg_closest = null;
         float[] distance_between = new float[1];

         for (RouteLegs leg : legs) {
            Location.distanceBetween(latlng.latitude, latlng.longitude,
                  leg.location.latitude, leg.location.longitude, distance_between);
            if (distance_between[0] < accuracy) {
               accuracy = distance_between[0];
               leg_closest = leg;
            }
         }
         return leg_closest;
      }
   }

   /**
    * Gives every drawn line of the route owning user_polyline the highlight colour and z-index 1,
    * and all other lines gray at 0; an unknown polyline leaves everything gray. current is not
    * changed.
    */
   public void highlightPolyline(Polyline user_polyline) {
      RouteData user_route = getRouteByPolyline(user_polyline);

      for (RouteData route : routes) {
         int color = route.equals(user_route) ? LTBLUE : Color.GRAY;
         int z_index = route.equals(user_route) ? 1 : 0;

         for (RouteLegs leg : route.legs) {
            for (Polyline polyline : leg.polylines) {
               polyline.setColor(color);
               polyline.setZIndex(z_index);
            }
         }
      }
   }
   /**
    * Matches against the Polyline objects recorded by drawPolylineOptions, so it finds nothing
    * before lines are drawn.
    */
   private RouteData getRouteByPolyline(Polyline polyline) {
      // Lookup to find route polyline belongs
      for (RouteData route : routes) {
         for (RouteLegs leg : route.legs) {
            if (leg.polylines.contains(polyline))
               return route;
         }
      }
      return null;
   }

   /**
    * Adds each options object to the map and attaches the returned Polyline to every leg whose
    * polyline_options contains those options. In overview mode all legs of a route share one
    * options object, so each leg gets the same Polyline.
    */
   public void drawPolylineOptions(GoogleMap map, PolylineOptions []polyline_options) {
      for (PolylineOptions options : polyline_options) {
         Polyline polyline = map.addPolyline(options);
         // Keep the drawn polyline in the legs it was made for, so its route can be found
         for (RouteData route : routes)
            for (RouteLegs leg : route.legs)
               if (leg.polyline_options.contains(options))
                  leg.polylines.add(polyline);
      }
   }

   /**
    * Resets the route's drawn state, then emits options either once for the whole route from the
    * overview polyline or once per step; steps that decode to fewer than two points are skipped.
    * The listener is called synchronously for each options object.
    */
   private void drawRoute(onPostExecuteListener callback, RouteData route, int color, int z_index,
                          boolean overview) {
      // One buffer reused for every decode, cleared before each.
      final ArrayList<LatLng> latList = new ArrayList<LatLng>(1024);

      // Clear leg list
      for (RouteLegs leg : route.legs) {
         leg.polylines.clear();
         leg.polyline_options.clear();
      }

      if (overview) {
         // Process overview polyline only
         latList.clear();
         DrivingDirections.decodePoly(route.encoded_overview, latList);
         PolylineOptions options = new PolylineOptions()
                     .addAll(latList)
                     .color(color)
                     .zIndex(z_index)
                     .geodesic(true)
                     .clickable(true);
         for (RouteLegs leg : route.legs)
            leg.polyline_options.add(options);
         callback.onPostExecute(options);
      } else {
         // Process each legs
         for (RouteLegs leg : route.legs) {
            // Process each polyline
            for (String encoded_polyline : leg.encoded_polylines) {
               // Decode polyline
               latList.clear();
               decodePoly(encoded_polyline, latList);

               if (latList.size() > 1) {
                  PolylineOptions options = new PolylineOptions()
                              .addAll(latList)
                              .color(color)
                              .zIndex(z_index)
                              .geodesic(true)
                              .clickable(true);
                  leg.polyline_options.add(options);
                  callback.onPostExecute(options);
               }
            }
         }
      }
   }

   /**
    * Draws every route, with current in LTBLUE at z-index 1 above the gray alternatives at 0.
    */
   public void drawAllRoutes(onPostExecuteListener callback, boolean overview) {
      // Currently selected route is highlighted
      for (RouteData route : routes) {
         int color = route.equals(current) ? LTBLUE : Color.GRAY;
         int z_index = route.equals(current) ? 1 : 0;

         drawRoute(callback, route, color, z_index, overview);
      }
   }

   @Nullable
   public LatLngBounds getRouteBounds() {
      return current != null ? current.bounds : null;
   }

   /**
    * Unites all route bounds through their corners and skips routes with null bounds; returns null
    * when no route had bounds, because build throws on an empty builder.
    */
   @Nullable
   public LatLngBounds getAlternativeBounds() {
      LatLngBounds.Builder builder = new LatLngBounds.Builder();
      LatLngBounds bounds = null;

      // Include all bounds in a collective bounds
      for (RouteData route : routes) {
         if (route.bounds != null) {
            builder.include(route.bounds.northeast);
            builder.include(route.bounds.southwest);
         }
      }

      try {
         bounds = builder.build();
      } catch (IllegalStateException ex) {
         // empty bounds
      }

      return bounds;
   }

   /*
      Class methods
    */
   public static String getJSONFromUrl(String url) {
      // Sends the URL as a POST; returns the response text only for HTTP 200, and null for any
      // other code or on IOException.
      DefaultHttpClient httpClient = new DefaultHttpClient();
      String json = null;

      HttpPost httpPost = new HttpPost(url);
      try {
         HttpResponse httpResponse = httpClient.execute( httpPost );

         // Only read the body on HTTP 200
         if(httpResponse.getStatusLine().getStatusCode() == 200) {

            HttpEntity httpEntity = httpResponse.getEntity();
            json = EntityUtils.toString(httpEntity);
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      return json; // json may be null
   }

   /**
    * Decodes the encoded polyline format and appends the points to poly. Each coordinate is a run
    * of characters; each minus 63 gives five data bits, low bits first, and a value of 32 or more
    * means another character follows. Values are deltas from the previous point.
    */
   public static void decodePoly(String encoded, ArrayList<LatLng> poly){
      int len = encoded.length();
      int index = 0;
      int lat = 0, lng = 0;

      while (index < len) {
         int b, shift = 0, result = 0;

         do {
            b = encoded.charAt(index++) - '?';
            result |= (b & 0x1f) << shift;
            shift += 5;
         } while (b >= 0x20);
         // The low bit is the sign: a result of 3 gives ~1 = -2, and 4 gives 2.
         int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
         lat += dlat;

         shift = 0;
         result = 0;
         do {
            b = encoded.charAt(index++) - '?';
            result |= (b & 0x1f) << shift;
            shift += 5;
         } while (b >= 0x20);
         int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
         lng += dlng;

         // Running totals are in units of 1e-5 degrees, so 3850000 becomes 38.5.
         LatLng p = new LatLng(lat/100000d, lng/100000d);
         poly.add(p);

      }
   }


   /*
      Parcelable implementation
    */
   public static final Parcelable.Creator<DrivingDirections> CREATOR = new Parcelable.Creator<DrivingDirections>() {
      public DrivingDirections createFromParcel(Parcel in) {
         return new DrivingDirections(in);
      }

      public DrivingDirections[] newArray(int size) {
         return new DrivingDirections[size];
      }
   };
   @Override
   public int describeContents() {
      return 0;
   }
   @Override
   public void writeToParcel(Parcel out, int flags) {
      // Only the selected index is written; routes are not parcelled.
      out.writeInt(getRouteIndex());
   }

   /*
      Callback interfaces
    */
   public interface onPostExecuteListener {
      /**
       * Receives each PolylineOptions built by drawRoute, in drawing order.
       */
      void onPostExecute(PolylineOptions result);
   }
}
