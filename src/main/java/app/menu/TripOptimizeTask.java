/*
 * Posts to an optimization URL in the background and parses the answer as a TripPlannerResponse.
 * For a TripPlannerActivity input, it stores the selected route's waypoint order, then shows one
 * of three dialogs. A changed order shows the lettered stop sequence with distance and duration.
 * An unchanged order shows the already-optimal notice. A failed answer shows a data error with the
 * resolved message. Loading is then turned off; result slot 0 is cleared even without such an
 * activity.
 */
package app.menu;

import androidx.fragment.app.DialogFragment;

import com.mideto.android.R;
import com.mideto.android.TripPlannerActivity;

import app.api.model.Route;
import app.api.model.TripPlannerResponse;
import app.data.AppUtils;
import app.dialog.MessageDialogFragment;
import app.net.request.ExecutorTask;
import app.common.HttpHelper;

import java.util.ArrayList;
import java.util.Locale;

public final class TripOptimizeTask extends ExecutorTask {

    public final String url;

    public TripOptimizeTask(String url) {
        this.url = url;
    }

    @Override
    public Object doInBackground(Object[] objArr) {
        return new TripPlannerResponse(HttpHelper.sendRequest(url, null, null, null, "POST"));
    }

    @Override
    public void onPostExecute(Object obj) {
        DialogFragment messageDialogFragment;
        TripPlannerResponse response = (TripPlannerResponse) obj;

        if (input instanceof TripPlannerActivity) {
            TripPlannerActivity activity = (TripPlannerActivity) input;

            if (response.isOk()) {
                // The activity keeps a copy of the order, or null when no route was selected.
                activity.waypoints = response.selectedRoute != null ? new ArrayList<>(response.selectedRoute.waypointOrder) : null;
                boolean roundTrip = activity.trip.roundTrip;
                String totalTrip = "";
                // optimized starts true and turns false only when some waypoint has moved. Without
                // a route or an order it stays true, which leads to the optimal dialog.
                boolean optimized = true;

                Route route = response.selectedRoute;

                if(route != null && route.waypointOrder != null){
                    totalTrip = "A";
                    optimized = true;
                    int index = 0;     
                    
                    // waypoints are lettered from B on, A being the start
                    while(index < response.selectedRoute.waypointOrder.size()){
                        
                        // Waypoint indexes map to letters from B. For order [1, 0], the text
                        // becomes "A  C  B", and optimized turns false because 1 is not 0.
                        totalTrip += String.format(Locale.US, "  %c", response.selectedRoute.waypointOrder.get(index) + 'B');
                        if(optimized){
                            optimized = response.selectedRoute.waypointOrder.get(index) == index;
                        }
                        ++index;
                    }

                    if(!roundTrip){
                        // A one-way trip ends at the stop after the last waypoint. With two
                        // waypoints, "  D" is added, giving "A  C  B  D".
                        totalTrip += String.format(Locale.US, "  %c", response.selectedRoute.waypointOrder.size() + 'B');
                    }
                } 

                if (optimized) {
                    totalTrip = null;
                }

                if (totalTrip != null) {
                    String tripDetails = totalTrip + "\n\n";
                    int totalDistance = response.getTotalDistance();
                    // This is integer division: a total of 5430 gives 90.
                    int totalDuration = response.getTotalDuration() / 60;
                    Integer speed = activity.filters.speed.getSelectedValue();
                    int showDistance = 129;
                    tripDetails += AppUtils.formatTripDescription(totalDistance, totalDuration, speed, showDistance, activity.filters.metric.isFlagSet());
                    String[] arrayResources = activity.getResources().getStringArray(R.array.dialog_trip_optimization);
                    messageDialogFragment = MessageDialogFragment.fromFormat(arrayResources, tripDetails);
                } else {
                    String[] arrayResources = activity.getResources().getStringArray(R.array.dialog_optimal_trip);
                    messageDialogFragment = MessageDialogFragment.fromArray(arrayResources);
                }
            } else {
                String[] arrayResources = activity.getResources().getStringArray(R.array.dialog_trip_data_error);
                // A parsed answer that is not OK keeps state 0; its status names the failure.
                String message = response.resolveMessage(activity.self, null);
                messageDialogFragment = MessageDialogFragment.fromFormat(arrayResources, message);
            }

            messageDialogFragment.show(activity.getSupportFragmentManager(), "OptimizeYourTrip");
            activity.setLoading(false);
        }
        TripPlannerActivity.resultHandler.clearTask(0);
    }
}
