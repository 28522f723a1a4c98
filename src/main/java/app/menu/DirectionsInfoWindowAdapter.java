/*
 * Supplies the inner contents of a marker's info window. It inflates the info_window layout and
 * leaves the window frame to the map. The marker's place in the activity's marker list picks a
 * stored forecast set from a fresh NwsProvider. When there is no weather text, no stored sets, or
 * no set at that index, the bare layout is returned. A found forecast may show its icon and its
 * formatted date in the layout's picture and title views.
 */
package app.menu;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.weather.ForecastBuckets;
import app.weather.ForecastPeriod;
import app.weather.NwsProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.mideto.android.DirectionsActivity;
import com.mideto.android.R;

import java.util.ArrayList;

public final class DirectionsInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    public final DirectionsActivity activity;

    public DirectionsInfoWindowAdapter(DirectionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the map's default window frame, so the map asks getInfoContents for
        // the inner view instead.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View view = activity.self.getLayoutInflater().inflate(R.layout.info_window, null);
        if (activity.weatherText == null) {
            return view;
        }

        // The marker's position in activity.markers is the index into the provider's sets. An
        // index beyond the stored sets lands in the catch below, which leaves noForecast true.
        int weatherIndex = activity.markers.indexOf(marker);

        boolean noForecast = true;
        NwsProvider provider = new NwsProvider(activity.getBaseContext());

        // With an empty set list the lookup is skipped entirely and the marker shows no forecast.
        if (provider.parameterSets.size() != 0) {
            try {
                provider.parsed = (ForecastBuckets)provider.parameterSets.get(weatherIndex);
                noForecast = false;
            } catch (IndexOutOfBoundsException e){
                // no forecast stored for this marker
            }
        }

        if (!noForecast) {
            ArrayList<ForecastPeriod> currentForecast = new ArrayList<ForecastPeriod>();
            if (currentForecast.size() > 0) {
                ForecastPeriod forecast = currentForecast.get(0);
                ImageView picture = view.findViewById(R.id.info_window_picture);
                // Without an image loader, the picture is hidden instead of loaded.
                if (activity.imageLoader != null) {
                    picture.setVisibility(View.VISIBLE);
                    picture.setTag(marker);
                    activity.imageLoader.loadImage(forecast.iconUrl, picture);
                } else {
                    picture.setVisibility(View.GONE);
                }
                ((TextView)view.findViewById(R.id.info_window_title)).setText(forecast.formatDate());
            }
        }
        return view;
    }
}
