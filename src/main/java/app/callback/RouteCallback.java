/*
 * Bridges MapHolder to a DirectionsRouteTask: whoever draws routes calls addPolyline, and each
 * line reaches the task's progress handling. The class only forwards; the drawing happens wherever
 * the task handles its progress.
 */
package app.callback;

import com.google.android.gms.maps.model.PolylineOptions;

import app.map.MapHolder;
import app.menu.DirectionsRouteTask;

/**
 * Hands each route line to its DirectionsRouteTask as one progress batch, so the line is added to
 * the map on the main thread.
 */
public final class RouteCallback implements MapHolder {
    public final DirectionsRouteTask task;
    /** The kind is the caller's own tag for the route lines; nothing reads it. */
    public RouteCallback(DirectionsRouteTask task, int kind) {
        this.task = task;
    }

    @Override
    public void addPolyline(PolylineOptions options) {
        // The one-element array matches the varargs of publishProgress, so each line is delivered
        // as its own update.
        task.publishProgress(new PolylineOptions[] {options});
    }
}
