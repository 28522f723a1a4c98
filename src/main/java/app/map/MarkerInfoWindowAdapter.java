/*
 * Supplies the contents of map info windows. A park marker gets a view built from the park, its
 * refreshed distance and a trip text. The search marker gets only its title, and any other marker
 * gets null, which leaves the map's default contents.
 */
package app.map;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.mideto.android.R;

import app.auth.SearchOptions;
import app.fenlenix.Park;
import app.data.AppUtils;

import app.ui.InfoWindowBuilder;

public final class MarkerInfoWindowAdapter implements com.google.android.gms.maps.GoogleMap.InfoWindowAdapter {
   public final BaseMapActivity activity;

   public MarkerInfoWindowAdapter(BaseMapActivity activity) {
      this.activity = activity;
   }

   /**
    * Returning null keeps the map's default window frame, so the map then asks getInfoContents for
    * the inner view.
    */
   public final View getInfoWindow(Marker marker) {
      return null;
   }

   public final View getInfoContents(Marker marker) {
      View window;
      Park park = activity.findCampground(marker);
      if (park != null) {
         SearchOptions request = activity.markerManager.buildRequest(activity.filters, activity.searchMarker);
         // The park's distance is refreshed against the location resolved from the current request
         // before it is read below.
         park.updateDistance(request.resolveLocation(activity.context));
         int speed = activity.filters.speed.getSelectedValue();
         int distanceMode = activity.filters.distance1.getSelectedValue();
         boolean useMetric = activity.filters.metric.isFlagSet();
         int distance = park.distance;
         String distanceText;
         if (distance == 0) {
            distanceText = "";
         } else {
            // The distance is raised by a quarter before formatting: distance >> 2 is distance / 4
            // rounded down, so 400 becomes 500. A zero distance gives an empty text instead.
            distanceText = AppUtils.formatTripDescription(distance + (distance >> 2), 0, speed, distanceMode, useMetric);
         }

         window = InfoWindowBuilder.createInfoView(activity.self, marker, park, activity.imageLoader, distanceText, activity.filters.userId, request);
      } else if (marker.equals(activity.searchMarker)) {
         String title = activity.searchTitle;
         window = activity.self.getLayoutInflater().inflate(R.layout.info_window_marker, null);
         TextView windowLabel = window.findViewById(R.id.info_window_marker_title);
         TextView details = window.findViewById(R.id.info_window_marker_details);
         windowLabel.setText(title);
         details.setVisibility(View.GONE);
      } else {
         window = null;
      }

      return window;
   }
}
