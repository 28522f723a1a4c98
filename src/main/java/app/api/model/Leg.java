package app.api.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;

// Data for a single leg of a route
public final class Leg {
    /**
     * stepStarts and stepPolylines are filled in parallel, one entry per step, so index i in both
     * refers to the same step.
     */
    public final LatLng startLocation;
    public final int distanceMeters;
    public final int durationSeconds;
    // The map lines drawn for this leg (DirectionsRouteTask), so a tapped line finds its route.
    public final ArrayList<Polyline> polylines;
    public final ArrayList<LatLng> stepStarts;
    public final ArrayList<String> stepPolylines;

    public Leg(int distanceMeters, int durationSeconds, double latitude, double longitude) {
        // polylines starts empty and is not filled by parsing, only by drawing.
        this.polylines = new ArrayList<>();
        this.stepStarts = new ArrayList<>();
        this.stepPolylines = new ArrayList<>();
        this.startLocation = new LatLng(latitude, longitude);
        this.distanceMeters = distanceMeters;
        this.durationSeconds = durationSeconds;
    }
}
