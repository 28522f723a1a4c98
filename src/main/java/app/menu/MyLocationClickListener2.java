package app.menu;

import com.google.android.gms.maps.GoogleMap;
import com.mideto.android.DirectionsActivity;

public final class MyLocationClickListener2 implements GoogleMap.OnMyLocationButtonClickListener {

    public final DirectionsActivity activity;

    public MyLocationClickListener2(DirectionsActivity directionsActivity) {
        this.activity = directionsActivity;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        DirectionsActivity directionsActivity = this.activity;
        directionsActivity.fitBounds(directionsActivity.bounds);
        // Returning true consumes the click, so the map does not jump to the user. It fits the
        // route bounds instead.
        return true;
    }
}
