/*
 * One HttpTask serves two roles, picked by state. In the route role (state 0), it posts to a
 * directions URL and has the activity's calculator parse the answer. It then posts an empty
 * polyline batch through the shared handler and asks the calculator to draw routes. In any other
 * state, it runs an image cache command on its owner. In the route role, onProgressUpdate adds
 * each published PolylineOptions to the map and attaches the line to the legs of the next route,
 * counted by drawn.
 */
package app.menu;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mideto.android.DirectionsActivity;

import app.api.model.Leg;
import app.callback.RouteCallback;
import app.common.HttpHelper;
import app.images.ImageFetcher;
import app.images.BitmapCache;
import app.images.HttpTask;
import app.images.ImageLoader;
import app.images.TaskResult;

public final class DirectionsRouteTask extends HttpTask {

    /**
     * A DirectionsActivity in the route role. In the command role it is an ImageLoader or an
     * ImageFetcher, depending on the command.
     */
    public final Object owner;

    /**
     * 0 selects the route role; any other value selects the command role in both callbacks.
     */
    public int state;
    // Route lines added to the map so far (route role).
    public int drawn;
    public static final int defaultState = 0;

    public DirectionsRouteTask(Object owner, int i) {
        this.owner = owner;
        this.state = i;
    }

    /**
     * Creates a task in the route role for the given activity.
     */
    public DirectionsRouteTask(DirectionsActivity activity) {
        this(activity, defaultState);
        this.state = defaultState;
    }

    @Override
    public Object doInBackground(Object[] objArr) {
        Object output;
        switch(state){
            case 0:
                String url = ((String[])objArr)[0]; 
                // The request blocks the background thread. After parsing, the raw response string
                // becomes the task's result.
                String response = HttpHelper.sendRequest(url, null, null, null, "POST");
                DirectionsActivity activity = (DirectionsActivity)this.owner;
                activity.directionsCalculator.parseResponse(response);
                PolylineOptions[] polylines = new PolylineOptions[0];
                // The empty batch is posted only while the task is not cancelled; drawRoutes below
                // runs either way.
                if(!this.isCancelled()){
                    TaskResult result = new TaskResult(this, polylines);
                    HttpTask.handler.obtainMessage(2, result).sendToTarget();
                }
                activity.directionsCalculator.drawRoutes(new RouteCallback(this, 3));
                return response;

            default:
                output = null;
                // Commands: 0 pauses, 1 clears the cache and releases the helper, 2 resumes, 3
                // cancels all. The owner must be the matching ImageLoader or ImageFetcher. Other
                // values do nothing and return null.
                int command = (Integer)objArr[0];
                switch(command){
                    case 0:
                        ((ImageLoader)this.owner).pause();
                        break;
                    case 1:
                        ImageFetcher helper = (ImageFetcher)owner;
                        BitmapCache cache = helper.cache;
                        if(cache != null){
                            cache.clear();
                        }
                        helper.release();
                        break;
                    case 2:
                        ((ImageLoader)this.owner).resume();
                        break;
                    case 3:
                        ((ImageLoader)this.owner).cancelAll();
                        break;
                }
        }

        return output;
    }

    @Override
    public void onProgressUpdate(Object[] objArr) {
        switch(state) {
            case 0:
                PolylineOptions[] polylines = (PolylineOptions[])objArr;
                DirectionsActivity activity = (DirectionsActivity)owner;
                // An empty batch switches the activity to mode 6 and refreshes the summary. The
                // loop below then has nothing to add.
                if (polylines.length == 0) {
                    activity.updateMode(6);
                    activity.updateSummary();
                }

                GoogleMap map = activity.map;

                for (PolylineOptions options : polylines) {
                    // Each batch is one route, in the order drawRoutes walks them. Its line is kept
                    // in the route's legs, so PolylineClickListener finds the route of a tapped line.
                    Polyline line = map.addPolyline(options);
                    // drawn advances once per line, so the nth line ever added belongs to
                    // routes.get(n). Batches therefore must not outnumber the calculator's routes,
                    // or get throws IndexOutOfBoundsException.
                    for (Leg leg : activity.directionsCalculator.routes.get(drawn++).legs) leg.polylines.add(line);
                }
        }
    }
}
