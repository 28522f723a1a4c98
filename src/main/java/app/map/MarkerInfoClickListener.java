/*
 * Opens the detail screen when a park marker's info window is tapped. It looks up the park for the
 * marker, builds search results from the activity's candidates for that park and the current
 * request, and sets their position to the tapped park. Taps on markers with no park do nothing.
 */
package app.map;

import android.content.Intent;

import com.google.android.gms.maps.model.Marker;
import com.mideto.android.DetailViewActivity;

import app.auth.SearchOptions;
import app.fenlenix.Park;
import app.fenlenix.SearchResults;

import java.util.List;

public final class MarkerInfoClickListener implements com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener {
   public final BaseMapActivity activity;

   public MarkerInfoClickListener(BaseMapActivity activity) {
      this.activity = activity;
   }

   public final void onInfoWindowClick(Marker marker) {
      Park park = activity.findCampground(marker);
      if (park != null) {
         List candidates = activity.getCandidates(park);
         SearchOptions request = activity.markerManager.buildRequest(activity.filters, activity.searchMarker);
         SearchResults results = new SearchResults(activity.context, candidates, request);
         // indexOf gives -1 if the park is not among the collected candidates.
         int position = candidates.indexOf(park);
         results.setPosition(position);
         Intent intent = DetailViewActivity.createIntent(activity.context, results);
         activity.startActivity(intent);
         // Passing 0 for both animations turns off the transition animation.
         activity.overridePendingTransition(0, 0);
      }

   }
}
