/*
 * Runs one of four jobs off the UI thread through ExecutorTask, then applies the result to the
 * activity held in the inherited input field. The mode set by the constructor picks both the
 * background work in doInBackground and the UI handling in onPostExecute and onProgressUpdate. A
 * trip fetch (the default mode) posts the request and parses the reply. When the plan is good and
 * new, it starts a mode 2 task that publishes an empty batch and then draws routes through a
 * ResultHandler bound to that task. Each mode clears its own task slot when it finishes.
 */
package app.menu;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import app.api.model.TripPlannerResponse;
import app.api.model.UserProfileResponse;
import app.customtabs.ResultHandler;
import app.data.AppUtils;
import app.net.request.ExecutorTask;
import app.common.HttpHelper;
import com.mideto.android.AddPlaceActivity;
import com.mideto.android.ProfileActivity;
import com.mideto.android.TripPlannerActivity;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class BackgroundTask extends ExecutorTask
{
	/**
	 * mode picks the job: 0 reverse geocode, 1 read profile file, 2 draw routes, anything else
	 * fetch a trip. The meaning of argument and extra changes with the mode.
	 */
	public final int mode;
	public Object argument;
	public Object extra;

	/**
	 * Generic form. In the default mode, argument is the request string. In mode 2, argument is an
	 * already parsed TripPlannerResponse and extra stays null.
	 */
	public BackgroundTask(Object argument, int mode)
	{
		this.mode = mode;
		this.argument = argument;
	}

	/**
	 * Mode 2 from raw response text. doInBackground parses the text into argument before drawing.
	 */
	public BackgroundTask(String response)
	{
		this.mode = 2;
		this.extra = response;
	}

	/**
	 * Mode 1: argument holds the Context and extra the name passed to AppUtils.readTextFile.
	 */
	public BackgroundTask(Context context, String uri)
	{
		this.mode = 1;
		this.argument = context;
		this.extra = uri;
	}

	/**
	 * Mode 0: the Geocoder is built here, on the creating thread, and used later by
	 * doInBackground.
	 */
	public BackgroundTask(Context context, LatLng position)
	{
		this.mode = 0;
		this.argument = position;
		this.extra = new Geocoder(context, Locale.getDefault());
	}

	@Override
	public Object doInBackground(final Object[] args)
	{
		Object result;

		switch (mode) {
			case 0:
			{
				List<Address> addressList = null;

				try {
					// Asks for at most one address. An IOException is swallowed and leaves the
					// list null, and onPostExecute then leaves the fields as they are.
					addressList = ((Geocoder) extra).getFromLocation(((LatLng) argument).latitude, ((LatLng) argument).longitude, 1);
				} catch (IOException ignored) {
				}

				result = addressList;
				break;
			}
			case 1:
			{
				result = new UserProfileResponse(AppUtils.readTextFile((Context) argument, (String) extra, false));
				break;
			}
			case 2:
			{
				// Only the String constructor leaves argument null. The parsed response is stored
				// back into argument so that onProgressUpdate can read it.
				if (argument == null) {
					argument = new TripPlannerResponse((String) extra);
				}

				// An empty batch tells the activity that drawing starts
				publishProgress(new PolylineOptions[0]);

				// Routes are drawn only for a successful plan. For a failed one, the empty batch
				// above lets onProgressUpdate show the summary instead.
				if (((TripPlannerResponse) argument).isOk()) {
					((TripPlannerResponse) argument).drawRoutes(new ResultHandler(this, 4));
				}

				// Mode 2 has no result. Its UI work happens in onProgressUpdate.
				result = null;
				break;
			}
			default:
			{
				// The raw reply is kept in extra so that onPostExecute can compare it with the
				// response the activity already holds.
				extra = HttpHelper.sendRequest((String) argument, null, null, null, "POST");
				result = new TripPlannerResponse((String) extra);
				break;
			}
		}

		return result;
	}

	@Override
	public void onPostExecute(Object result)
	{
		switch (mode) {
			case 0: {
				List<Address> addressList = (List<Address>) result;

				Object owner = super.input;

				if (owner instanceof AddPlaceActivity) {
					AddPlaceActivity activity = (AddPlaceActivity) owner;

					// Only the first address is used. A null or empty list leaves the city and
					// state fields untouched.
					if (addressList != null && addressList.size() > 0) {
						Address address = addressList.get(0);

						if (address != null) {
							activity.cityField.setText(address.getLocality());
							activity.stateField.setText(address.getAdminArea());
						}
					}
				}
				// The slot is cleared even when the owner is gone or the lookup failed.
				AddPlaceActivity.taskRunner.clearTask(1);
				break;
			}
			case 1: {
				UserProfileResponse response = (UserProfileResponse) result;

				Object owner = super.input;

				if (owner instanceof ProfileActivity) {
					ProfileActivity parent = (ProfileActivity) owner;

					// A profile already on the activity wins, so a late file read never replaces
					// it. The three calls that follow rely on profileData being set first.
					if (parent.profileData == null && response.isOk()) {
						parent.profileData = response;
						parent.cachePlaceNames();
						parent.updateHeader();
						parent.refreshContent();
					}
				}
				ProfileActivity.RESULTS.clearTask(1);
				break;
			}
			case 2: {
				TripPlannerActivity.resultHandler.clearTask(1);
				break;
			}
			default:
			{
				TripPlannerResponse tripResponse = (TripPlannerResponse) result;

				Object owner = super.input;

				if (owner instanceof TripPlannerActivity) {
					TripPlannerActivity activity = (TripPlannerActivity) owner;
					String response = (String) extra;

					// Only a successful response that differs from the stored one sets routePlan,
					// starts the drawing task in slot 1, and saves the text to the file named
					// response. An identical reply skips all of these, but stop times and the
					// summary still refresh.
					if (tripResponse.isOk() && !response.equals(activity.response)) {
						activity.routePlan = tripResponse;
						TripPlannerActivity.resultHandler.executeTask(new BackgroundTask(tripResponse, 2), 1);
						activity.response = response;
						AppUtils.writeTextFile(activity.context, "response", response);
					}

					activity.updateStopTimes();
					activity.showRouteSummary(tripResponse);
					activity.setLoading(false);
				}

				// The fetch uses slot 0, separate from the drawing task's slot 1.
				TripPlannerActivity.resultHandler.clearTask(0);
				break;
			}
		}
	}

	@Override
	public void onProgressUpdate(Object[] values)
	{
		switch (mode) {
			case 2: {
				PolylineOptions[] polyOptions = (PolylineOptions[]) values;
				Object owner = super.input;

				if (owner instanceof TripPlannerActivity) {
					TripPlannerActivity activity = (TripPlannerActivity) owner;
					TripPlannerResponse response = (TripPlannerResponse) argument;

					// An empty batch is the start signal from doInBackground: a good plan resets
					// the map, and a failed one shows its summary. Non-empty batches skip this and
					// are only added as polylines.
					if (polyOptions.length == 0) {
						if (response.isOk()) {
							activity.routePlan = response;
							activity.resetMap();
						} else {
							activity.showRouteSummary(response);
						}
						activity.updateStopTimes();
					}

					// Polylines are dropped while the activity has no map.
					if (activity.map != null) {
						for (PolylineOptions options : polyOptions) {
							activity.map.addPolyline(options);
						}
					}
				}
				break;
			}
			default:
			{
				super.onProgressUpdate(values);
				break;
			}
		}
	}

	/**
	 * Lets other code that holds a task send a batch of polylines into onProgressUpdate.
	 */
	public static void publishUpdate(BackgroundTask task, Object[] polyOptions)
	{
		task.publishProgress(polyOptions);
	}
}
