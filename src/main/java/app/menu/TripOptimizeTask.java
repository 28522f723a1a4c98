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

/**
 * Posts the optimize URL, then shows the reordered waypoints, or an "already optimal" or error
 * dialog.
 */
public final class TripOptimizeTask extends ExecutorTask {

    public final String url;

    public TripOptimizeTask(String url) {
        this.url = url;
    }

    @Override
    public Object doInBackground(Object[] objArr) {
        String executeRequest = HttpHelper.sendRequest(url, null, null, null, "POST");
        
        return new TripPlannerResponse(executeRequest);
    }

    @Override
    public void onPostExecute(Object obj) {
        DialogFragment messageDialogFragment;
        TripPlannerResponse response = (TripPlannerResponse) obj;

        if (input instanceof TripPlannerActivity) {
            TripPlannerActivity activity = (TripPlannerActivity) input;

            if (response.isOk()) {
                activity.waypoints = response.selectedRoute != null ? new ArrayList<>(response.selectedRoute.waypointOrder) : null;
                boolean roundTrip = activity.trip.roundTrip;
                String summary = null;
                String totalTrip = "";
                boolean optimized = true;

                Route route = response.selectedRoute;

                if(route != null && route.waypointOrder != null){
                    totalTrip = "A";
                    optimized = true;
                    int index = 0;     
                    
                    // waypoints are lettered from B on, A being the start
                    while(index < response.selectedRoute.waypointOrder.size()){
                        
                        String index_char = String.format(Locale.US, "  %c", new Object[] {
                            (Integer) response.selectedRoute.waypointOrder.get(index) + 'B'
                        });
                        totalTrip = new StringBuilder(totalTrip).append(index_char).toString();
                        if(optimized){
                            optimized = (Integer)response.selectedRoute.waypointOrder.get(index) == index;
                        }
                        ++index;
                    }

                    // One-way trips end with the letter after the last waypoint. With two
                    // waypoints the text becomes "A  C  B  D".
                    if(!roundTrip){
                        int order_size = response.selectedRoute.waypointOrder.size();
                        String add_suffix = String.format(Locale.US, "  %c", new Object[] {
                            order_size + 'B'
                        });
                        totalTrip = new StringBuilder(totalTrip).append(add_suffix).toString();
                    }
                } 

                // An unchanged order, or no route order at all, sets the text to null. That
                // selects the optimal-trip dialog below.
                if (optimized) {
                    totalTrip = summary;
                }

                if (totalTrip != null) {
                    String trip_details = new StringBuilder(totalTrip).append("\n\n").toString();
                    int total_distance = response.getTotalDistance();
                    // Duration in seconds becomes whole minutes by integer division: 3599 s gives
                    // 59.
                    int total_duration = response.getTotalDuration() / 60;
                    Integer speed = activity.filters.speed.getSelectedValue();
                    int showDistance = 129;
                    String format_trip = AppUtils.formatTripDescription(total_distance, total_duration, speed, showDistance, activity.filters.metric.isFlagSet());
                    trip_details = new StringBuilder(trip_details).append(format_trip).toString();
                    int trip_optimization = R.array.dialog_trip_optimization;
                    String[] arrayResources = activity.getResources().getStringArray(trip_optimization);
                    DialogFragment fragment = MessageDialogFragment.fromFormat(arrayResources, trip_details);
                    messageDialogFragment = fragment;
                } else {
                    int optimal_trip = R.array.dialog_optimal_trip;
                    String[] arrayResources = activity.getResources().getStringArray(optimal_trip);
                    DialogFragment fragment = MessageDialogFragment.fromArray(arrayResources);
                    messageDialogFragment = fragment;
                }
            } else {
                int trip_data_error = R.array.dialog_trip_data_error;
                String[] arrayResources = activity.getResources().getStringArray(trip_data_error);
                // A parsed answer that is not OK keeps state 0; its status names the failure.
                String activity_string = response.resolveMessage(activity.self, null);
                DialogFragment fragment = MessageDialogFragment.fromFormat(arrayResources, activity_string);
                messageDialogFragment = fragment;
            }

            messageDialogFragment.show(activity.getSupportFragmentManager(), "OptimizeYourTrip");
            activity.setLoading(false);
        }
        // Queue slot 0 is cleared even when input is not a TripPlannerActivity.
        TripPlannerActivity.resultHandler.clearTask(0);
    }
}
