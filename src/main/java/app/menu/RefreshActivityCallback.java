package app.menu;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mideto.android.TripPlannerActivity;

/*
 * Listener that re-orders the trip stops and refreshes the trip data of the parent Activity
 */
public final class RefreshActivityCallback implements SwipeRefreshLayout.OnRefreshListener {
    
    // Class Members...
    public final TripPlannerActivity activity;        // Callback function handler
    
// *********************************************************************************************************
// Public Methods
// *********************************************************************************************************
    public RefreshActivityCallback(@NonNull TripPlannerActivity activity) { this.activity = activity; }
    
    // Both variants behave the same, the index argument is ignored
    public RefreshActivityCallback(@NonNull TripPlannerActivity activity, int index) { this(activity); }
    
    // Implement SwipeRefreshLayout.OnRefreshListener
    @Override
    public void onRefresh() {
        // The stop order is recomputed before directions are fetched, so the request sees the
        // current lettered stops, origin and destination.
        activity.trip.updateStopOrder();
        // This fetch always runs. It ignores the activity's autoRefresh flag, which
        // TripPlannerAdapter.refreshActivity checks.
        activity.fetchDirections(false);
    }   // end onRefresh()
}
